import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 6: the in-game menu continues the level, shows the level text, the sound screen and the
 * copyright notice, and saves and returns to the main menu.
 */
public class GameMenuTest {

    /**
     * Holding key -7 for 50 ms in a running level brings up screen 2, whose exact item list is
     * checked.
     */
    private static void openMenu() throws Exception {
        Phone.hold(-7, 50);
        Phone.waitForScreen(2);
        assertEquals("TC2|Continue|Mission text|Sound|Copyright|Save and quit", Phone.text());
    }

    @Test
    public void menuItemsOpenTheirScreensAndReturn() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        openMenu();
        Phone.select("Mission text");
        Phone.waitForScreen(57);
        assertTrue(Phone.text(), Phone.text().startsWith("Mission 1: Outpost|Two guards"));
        Phone.command("Back");
        Phone.waitForScreen(2);
        Phone.select("Sound");
        Phone.waitForScreen(13);
        Phone.command("Back");
        Phone.waitForScreen(2);
        Phone.select("Copyright");
        Phone.waitForScreen(10);
        assertTrue(Phone.text(), Phone.text().contains("protected by copyright"));
        Phone.command("Back");
        Phone.waitForScreen(2);
        Phone.select("Continue");
        Phone.waitForScreen(0);
        // The level must be unpaused again before the key is held a second time, which proves that
        // Continue resumed it.
        Phone.waitFor("the level to run", () -> !(Boolean) Phone.get(Phone.level(), "paused"));
        openMenu();
        Phone.select("Save and quit");
        Phone.waitForScreen(1);
        assertTrue(Phone.text(), Phone.text().contains("|Continue|"));
        // Save and quit keeps inGame set and raises no criticalError.
        assertTrue((Boolean) Phone.get(Phone.midlet(), "inGame"));
        assertFalse((Boolean) Phone.get(Phone.midlet(), "criticalError"));
    }
}
