/*
 * Runs one first-level game, shared by all four tests, in method-name order, each test building on
 * the ammo and weapons the earlier ones left. Reload timing, item effects, held fire of weapon 2
 * and an enemy's weapon drop under a forced negative roll are checked. collect() places an item
 * and calls collectItem directly on the display thread instead of walking onto it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reloading, switching weapons, continuous fire, and what each item gives. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WeaponTest {

    private static Object game;
    private static Object level;

    @BeforeClass
    public static void firstLevel() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        game = Phone.midlet();
        level = Phone.level();
    }

    private static String hud() throws Exception {
        return Phone.get(level, "ammoText");
    }

    /**
     * The player's (unit 0) total ammo, indexed by weapon kind.
     */
    private static byte[] total() throws Exception {
        return ((byte[][]) Phone.get(game, "unitAmmo"))[0];
    }

    /** Places the item on a free tile and lets the player collect it there; true if it was taken. */
    private static boolean collect(int type) throws Exception {
        boolean[] taken = new boolean[1];
        Phone.onDisplay(() -> {
            // Column 2, row 12 is taken as a free tile; collectItem on the same tile picks the
            // item up at once.
            Phone.call(level, "placeItem", (byte) type, 2, 12);
            Phone.call(level, "collectItem", 2, 12);
            byte[][] items = Phone.get(game, "mapItems");
            // mapItems is indexed [row][column] and holds -1 for an empty tile, otherwise the
            // item's slot in slotType.
            taken[0] = items[12][2] == -1;
            if (!taken[0]) {
                // An item that stays is cleared for the next one.
                ((byte[]) Phone.get(game, "slotType"))[items[12][2]] = -1;
                items[12][2] = -1;
            }
        });
        return taken[0];
    }

    @Test
    public void holdingOneEmptiesTheClipAndReloadsAfterThreeSeconds() throws Exception {
        Phone.hold(Canvas.KEY_NUM5, 50);
        // The total drops from 24 to 23 and the HUD, clip over the rest, reads 7/16.
        Phone.waitFor("a shot", () -> total()[0] == 23);
        assertEquals("7/16", hud());
        // Holding 1 for 700 ms starts a reload: the clip is emptied, so all 23 count as the rest.
        Phone.hold(Canvas.KEY_NUM1, 700);
        assertEquals("0/23", hud());
        // After the reload the clip holds 8 of the 23, which reads 8/15.
        Phone.waitFor("the reload", () -> "8/15".equals(hud()));
    }

    @Test
    public void itemsGiveAmmoShieldHealthAndPoints() throws Exception {
        // Walking onto a first ammo box of weapon 1 gives the weapon with a full clip.
        int[] player = Phone.tile(0);
        Phone.onDisplay(() -> Phone.call(level, "placeItem", (byte) 33, player[0], player[1] + 1));
        Phone.walk(Canvas.KEY_NUM8, 1, player[1] + 1);
        // Bits 0 and 1 of the owned mask: weapon 0, and weapon 1 from item 33.
        assertEquals(3, ((byte[]) Phone.get(game, "unitOwnedWeapons"))[0] & 3);
        // The first box of weapon 1 brings a full clip of 7 as its total.
        assertEquals(7, total()[1]);
        assertEquals(-1, ((byte[][]) Phone.get(game, "mapItems"))[player[1] + 1][player[0]]);
        // A tap of 1 switches to it.
        Phone.hold(Canvas.KEY_NUM1, 50);
        Phone.waitFor("weapon 1", () -> ((byte[]) Phone.get(game, "unitWeapon"))[0] == 1);
        // All 7 rounds are in the clip, so the rest is 0.
        assertEquals("7/0", hud());

        // Ammo adds a clip up to the weapon's most; at the most the box stays.
        Phone.onDisplay(() -> total()[0] = 60);
        // Item 32, ammo for weapon 0, raises 60 to the cap of 64 rather than 68. At 64 the next
        // box is refused and stays.
        assertTrue(collect(32));
        assertEquals(64, total()[0]);
        assertEquals(false, collect(32));
        // A second weapon 1 box adds another clip: 7 + 7 = 14.
        assertTrue(collect(33));
        assertEquals(14, total()[1]);
        // The shield fills to 300, and stays when full; health is capped by the maximum.
        assertTrue(collect(35));
        // Starting from 0, item 35 brings the level shield to 300.
        assertEquals(300, (short) (Short) Phone.get(game, "levelShield"));
        assertEquals(false, collect(35));
        // Health item 37 is refused at full health.
        assertEquals(false, collect(37));
        Phone.onDisplay(() -> ((short[]) Phone.get(game, "unitHealth"))[0] = 100);
        // At 100 health the item is taken and health ends at the 300 maximum.
        assertTrue(collect(37));
        assertEquals(300, ((short[]) Phone.get(game, "unitHealth"))[0]);
        // Item 36 is the collectible; after it the score text reads 100.
        assertTrue(collect(36));
        assertEquals("100", Phone.get(level, "scoreText"));
    }

    @Test
    public void weaponTwoFiresWhileTheKeyIsHeld() throws Exception {
        assertTrue(collect(34));
        // Taps of 1 step through the owned weapons until kind 2. Each tap waits for the weapon to
        // change so that a tap is not lost.
        while (((byte[]) Phone.get(game, "unitWeapon"))[0] != 2) {
            byte kind = ((byte[]) Phone.get(game, "unitWeapon"))[0];
            Phone.hold(Canvas.KEY_NUM1, 50);
            Phone.waitFor("the next weapon", () -> ((byte[]) Phone.get(game, "unitWeapon"))[0] != kind);
        }
        // The weapon 2 box gives a full clip of 30 and nothing beyond it.
        assertEquals("30/0", hud());
        // Holding 5 for 1.3 s keeps firing. The accepted 26..28 left in the clip means 2 to 4
        // shots, which leaves room for frame timing.
        Phone.hold(Canvas.KEY_NUM5, 1300);
        byte[] clip = ((byte[][]) Phone.get(game, "unitClipAmmo"))[0];
        assertTrue("clip " + clip[2], clip[2] <= 28 && clip[2] >= 26);
    }

    @Test
    public void whenAnArmedEnemyDiesANegativeRollStillDropsItsWeapon() throws Exception {
        Object random = Phone.get(level, "random");
        // A nextInt of -50 forces the negative roll named in the test; the level's own Random is
        // put back once the drop appears.
        Phone.set(level, "random", new Random() {
            @Override
            public int nextInt() {
                return -50;
            }
        });
        int[] tile = Phone.tile(1);
        byte kind = ((byte[]) Phone.get(game, "unitWeapon"))[1];
        // Unit 1's tile and weapon are read before it is shot, since the drop lands on that tile.
        Phone.shoot(1, 100);
        Phone.waitFor("the drop", () -> ((byte[][]) Phone.get(game, "mapItems"))[tile[1]][tile[0]] != -1);
        Phone.set(level, "random", random);
        byte item = ((byte[][]) Phone.get(game, "mapItems"))[tile[1]][tile[0]];
        // The dropped item's type is 32 plus the enemy's weapon kind, the ammo box type of that
        // weapon.
        assertEquals(32 + kind, ((byte[]) Phone.get(game, "slotType"))[item]);
    }
}
