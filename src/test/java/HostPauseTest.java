/*
 * Calls the host's pauseApp and startApp through MicroEmulator's bridge on the display thread.
 * After the pause, the level's paused flag must be set and gameTime must stay still for 300 ms.
 * After the resume, gameTime must advance again while screen 0 is still shown.
 */
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 13: the host's pauseApp pauses a running level and startApp resumes it. */
public class HostPauseTest {

    @Test
    public void pauseAppPausesAndStartAppResumes() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        Object level = Phone.level();
        Phone.onDisplay(() -> MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp());
        assertTrue((Boolean) Phone.get(level, "paused"));
        int clock = Phone.get(Phone.midlet(), "gameTime");
        Thread.sleep(300);
        assertEquals(clock, (int) (Integer) Phone.get(Phone.midlet(), "gameTime"));
        Phone.onDisplay(() -> MIDletBridge.getMIDletAccess(Phone.midlet()).startApp());
        Phone.waitFor("the level to run", () -> (Integer) Phone.get(Phone.midlet(), "gameTime") > clock);
        assertEquals(0, Phone.screen());
    }
}
