import javax.microedition.rms.RecordStore;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/**
 * Job 10: the sound screen turns the music off and on, Back saves the setting across a restart,
 * and the music plays on the menus but not during the intro.
 */
public class SoundTest {

    private static int musicState() throws Exception {
        return (Integer) Phone.call(Phone.get(Phone.midlet(), "music"), "getState");
    }

    private static int playing() throws Exception {
        return Phone.getStatic("com.nokia.mid.sound.Sound", "SOUND_PLAYING");
    }

    @Test
    public void toggleSavesAndMusicFollows() throws Exception {
        Phone.start();
        Phone.waitForScreen(9);
        Thread.sleep(600);
        assertEquals(false, musicState() == playing());
        Phone.waitForScreen(1);
        Phone.waitFor("the music", () -> musicState() == playing());
        Phone.select("Sound");
        Phone.waitForScreen(13);
        assertEquals("TC2|Music: on", Phone.text());
        Phone.select("Music: on");
        Phone.waitFor("the label", () -> Phone.text().equals("TC2|Music: off"));
        assertEquals(false, musicState() == playing());
        Phone.command("Back");
        Phone.waitForScreen(1);
        // Saved at once: the settings record starts with the music flag.
        RecordStore settings = RecordStore.openRecordStore("tc2Settings.dat", false);
        assertEquals(0, settings.getRecord(1)[0]);
        settings.closeRecordStore();
        Thread.sleep(600);
        assertEquals(false, musicState() == playing());
        // A pause and resume by the host keep it off.
        Phone.onDisplay(() -> MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp());
        Phone.onDisplay(() -> MIDletBridge.getMIDletAccess(Phone.midlet()).startApp());
        assertEquals(false, (Boolean) Phone.get(Phone.midlet(), "musicOn"));
        Phone.select("Exit");
        Phone.waitForScreen(14);
        Phone.command("Yes");
        Phone.waitFor("the MIDlet to end", () -> !Phone.isGame(Phone.midlet()));

        Phone.startToMenu();
        assertEquals(false, (Boolean) Phone.get(Phone.midlet(), "musicOn"));
        Phone.select("Sound");
        Phone.waitForScreen(13);
        Phone.select("Music: off");
        Phone.waitFor("the music", () -> musicState() == playing());
    }
}
