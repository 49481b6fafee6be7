import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 5: when the player dies, the same level loads again. */
public class LoseTest {

    @Test
    public void deathReloadsTheSameLevel() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        Object game = Phone.midlet();
        Phone.walk(Canvas.KEY_NUM8, 1, 4);
        // One enemy shot from death.
        Phone.onDisplay(() -> {
            ((short[]) Phone.get(game, "unitHealth"))[0] = 25;
        });
        Phone.shoot(0, 25);
        assertEquals(5, ((byte[]) Phone.get(game, "unitState"))[0]);
        // Two seconds of dying, then the level loads behind the gauge and runs from its start.
        Phone.waitFor("the level to load again", () -> ((short[]) Phone.get(game, "unitHealth"))[0] == 300);
        Phone.waitForScreen(0);
        assertEquals(0, (byte) (Byte) Phone.get(game, "levelIndex"));
        assertArrayEquals(new int[] { 1, 1 }, Phone.tile(0));
        assertEquals(0, ((byte[]) Phone.get(game, "unitState"))[0]);
    }
}
