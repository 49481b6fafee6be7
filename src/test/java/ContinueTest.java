/*
 * Plays into level one, moves, fires once, then saves and quits and exits the MIDlet. It then
 * starts the MIDlet again on the same in-memory record stores and checks that Continue restores
 * the tile, clip ammo and facing. A second save, made at a briefing, must continue to that same
 * briefing.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: a game saved mid-level comes back where it was after a restart; one saved between
 * levels goes to the briefing.
 */
public class ContinueTest {

    @Test
    public void savedGameLastsAcrossRestartAndContinues() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        // Down to row 3, then right to column 4, which gives the tile (4, 3) checked after the
        // restart.
        Phone.walk(Canvas.KEY_NUM8, 1, 3);
        Phone.walk(Canvas.KEY_NUM6, 0, 4);
        Phone.hold(Canvas.KEY_NUM5, 50);
        Phone.waitFor("a shot", () -> "7/16".equals(Phone.get(Phone.level(), "ammoText")));
        Phone.hold(-7, 50);
        Phone.waitForScreen(2);
        Phone.select("Save and quit");
        Phone.waitForScreen(1);
        Phone.select("Exit");
        Phone.waitForScreen(14);
        Phone.command("Yes");
        // On later calls Phone.start only re-initialises the MIDlet, so the MIDlet must have ended
        // first.
        Phone.waitFor("the MIDlet to end", () -> !Phone.isGame(Phone.midlet()));

        Phone.startToMenu();
        assertTrue(Phone.text(), Phone.text().contains("|Continue|"));
        Phone.select("Continue");
        Phone.waitForScreen(0);
        assertArrayEquals(new int[] { 4, 3 }, Phone.tile(0));
        assertEquals("7/16", Phone.get(Phone.level(), "ammoText"));
        // The player's facing byte must also come back from the save.
        assertEquals(0, ((byte[]) Phone.get(Phone.midlet(), "unitFacing"))[0]);

        // Saved at the next briefing, between levels.
        Phone.hold(-7, 50);
        Phone.waitForScreen(2);
        Phone.select("Save and quit");
        Phone.waitForScreen(1);
        // With a save present, New game passes through the confirmation, screen 8, before the
        // briefing.
        Phone.select("New game");
        Phone.waitForScreen(8);
        Phone.command("Yes");
        Phone.waitForScreen(15);
        Phone.command("Menu");
        Phone.waitForScreen(2);
        Phone.select("Save and quit");
        Phone.waitForScreen(1);
        Phone.select("Continue");
        Phone.waitForScreen(15);
        assertTrue(Phone.text(), Phone.text().startsWith("Mission 1: Outpost|"));
    }
}
