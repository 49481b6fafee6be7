import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The HUD as the level canvas paints it: health and shield bars filled in proportion at the
 * bottom right, the ammo box green or dark red while reloading, the facing-lock label top right.
 */
public class HudTest {

    private static final int BAR = 0x20C020;

    private static Image paint() throws Exception {
        Image image = Image.createImage(176, 220);
        Phone.onDisplay(() -> Phone.call(Phone.level(), "paint", image.getGraphics()));
        return image;
    }

    /** How many pixels of the column, counted up from the bottom edge, have the bar's colour. */
    private static int filled(Image image, int x) {
        int y = 219;
        while (y >= 0 && Phone.pixel(image, x, y) == BAR) {
            y--;
        }
        return 219 - y;
    }

    @Test
    public void barsAmmoBoxAndLockLabel() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        Object game = Phone.midlet();
        Image image = paint();
        assertEquals(40, filled(image, 164));
        assertEquals(0, filled(image, 171));
        assertEquals(0x2C8D00, Phone.pixel(image, 2, 214));
        Phone.onDisplay(() -> {
            ((short[]) Phone.get(game, "unitHealth"))[0] = 150;
            Phone.set(game, "levelShield", (short) 75);
            // Reloading weapon 0 for the next three seconds.
            ((boolean[][]) Phone.get(game, "weaponTimerActive"))[0][0] = true;
            ((int[][]) Phone.get(game, "weaponTimerEnd"))[0][0] = (Integer) Phone.get(game, "gameTime") + 3000;
            ((byte[][]) Phone.get(game, "unitClipAmmo"))[0][0] = 0;
            ((boolean[]) Phone.get(game, "unitFacingLocked"))[0] = true;
        });
        image = paint();
        assertEquals(20, filled(image, 164));
        assertEquals(10, filled(image, 171));
        assertEquals(0x680000, Phone.pixel(image, 2, 214));
        assertEquals(0xFF0000, Phone.pixel(image, 148, 5));
    }
}
