/*
 * Drives a new game into its first level and checks the starting HUD text and player state. It
 * then checks that moving, firing, locking the facing and one more key press each take effect;
 * that last press should pause the level on screen 2. Effects of held keys are awaited with
 * waitFor instead of asserted at once.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 3: in a level the keys move the player, fire, lock the facing and open the menu, and the
 * HUD shows ammo, health, shield and score.
 */
public class PlayTest {

    @Test
    public void keysMoveFireLockAndOpenTheMenu() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        Object level = Phone.level();
        assertEquals("8/16", Phone.get(level, "ammoText"));
        assertEquals("0", Phone.get(level, "scoreText"));
        // Unit 0 is the player; it starts the level at 300 health with no shield.
        assertEquals(300, ((short[]) Phone.get(Phone.midlet(), "unitHealth"))[0]);
        assertEquals(0, (short) (Short) Phone.get(Phone.midlet(), "levelShield"));
        // The middle argument of walk picks which coordinate of the tile is awaited (1 the row, 0
        // the column), so these two calls end on tile (3, 3).
        Phone.walk(Canvas.KEY_NUM8, 1, 3);
        Phone.walk(Canvas.KEY_NUM6, 0, 3);
        assertEquals(3, Phone.tile(0)[0]);
        assertEquals(3, Phone.tile(0)[1]);
        Phone.hold(Canvas.KEY_NUM5, 50);
        // The HUD text is clip over the rest of the total: 8 in the clip of 24 reads 8/16, and one
        // shot makes it 7/16.
        Phone.waitFor("a shot", () -> "7/16".equals(Phone.get(level, "ammoText")));
        Phone.hold(Canvas.KEY_NUM3, 50);
        Phone.waitFor("the facing lock", () -> ((boolean[]) Phone.get(Phone.midlet(), "unitFacingLocked"))[0]);
        // Key code -7 is expected to bring up screen 2 with the level's paused flag set and a
        // non-empty screen text.
        Phone.hold(-7, 50);
        Phone.waitForScreen(2);
        assertTrue((Boolean) Phone.get(level, "paused"));
        assertFalse(Phone.text().isEmpty());
    }
}
