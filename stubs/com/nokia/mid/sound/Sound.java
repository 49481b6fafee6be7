// Stand-in for the phone's Nokia UI API, which no registry serves: the phone's sound device. It
// plays no audio; it keeps the playing or stopped state and tells its listener when that changes.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private final byte[] data;
    private int state;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    /** Loop 0 plays until stop; without audio the sound stays playing for any loop count. */
    public void play(int loop) {
        if (data != null && state != SOUND_UNINITIALIZED) {
            setState(SOUND_PLAYING);
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            setState(SOUND_STOPPED);
        }
    }

    public void release() {
        setState(SOUND_UNINITIALIZED);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.soundStateChanged(this, newState);
            }
        }
    }
}
