/*
 * Plays a shot and a facing lock into the first level, saves from the pause screen, reloads, and
 * compares a text snapshot of every listed field from before and after. It also compares unit 1's
 * body and head sprite timing with the game's savedSpriteStates. A second round saves with inGame
 * false and checks what the load then restores and what it leaves alone.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The full save reads back every field of the level; a save between levels keeps the header only. */
public class SaveRulesTest {

    /**
     * Game fields, read through Phone.get, that must come back unchanged after a full save and
     * load.
     */
    private static final String[] FIELDS = {
        "levelIndex", "score", "shield", "maxHealth", "health", "currentWeapon", "ownedWeapons", "levelShield",
        "ammo", "clipAmmo", "mapWidth", "mapHeight", "mapTiles", "mapOccupants", "mapItems",
        "stage", "levelScore", "collectibleCount", "collectedCount", "unitCount", "slotColumn", "slotRow",
        "slotType", "unitState", "unitStateTime", "unitAiMode", "unitAiModeTime", "unitMaxHealth",
        "unitHealth", "unitFacing", "unitMoveDirection", "unitStep", "flashEndTime", "unitX", "unitY",
        "unitWeapon", "unitOwnedWeapons", "unitShown", "unitWeaponShown", "unitFacingLocked", "weaponTimerEnd",
        "unitAmmo", "unitClipAmmo", "weaponTimerActive" };

    /**
     * Wrapping each value in a one-element array lets Arrays.deepToString print primitives, nested
     * arrays and null alike. Arrays are then compared by content, not identity.
     */
    private static String snapshot(Object game) throws Exception {
        StringBuilder text = new StringBuilder();
        for (String field : FIELDS) {
            text.append(field).append('=').append(Arrays.deepToString(new Object[] { Phone.get(game, field) })).append('\n');
        }
        return text.toString();
    }

    @Test
    public void fullSaveRoundTripAndHeaderOnlySave() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        Object game = Phone.midlet();
        Phone.walk(Canvas.KEY_NUM8, 1, 2);
        Phone.hold(Canvas.KEY_NUM5, 50);
        Phone.waitFor("a shot", () -> "7/16".equals(Phone.get(Phone.level(), "ammoText")));
        Phone.hold(Canvas.KEY_NUM3, 50);
        // Saved from the in-game menu, as the game saves.
        Phone.hold(-7, 50);
        Phone.waitForScreen(2);
        String[] saved = new String[1];
        int[][] sprites = new int[1][];
        // The save, the snapshot and the load share one onDisplay block, so all three see the same
        // state.
        Phone.onDisplay(() -> {
            // Non-zero shield and level score make a lost field show up instead of matching a zero
            // default.
            Phone.set(game, "levelShield", (short) 120);
            Phone.set(game, "levelScore", 300);
            assertTrue(Phone.call(game, "saveGame"));
            saved[0] = snapshot(game);
            Object body = ((Object[]) Phone.get(Phone.level(), "unitBodySprites"))[1];
            Object head = ((Object[]) Phone.get(Phone.level(), "unitHeadSprites"))[1];
            // Sequence and start time of unit 1's body and head sprites, in the order the game
            // keeps them in savedSpriteStates[1].
            sprites[0] = new int[] { Phone.get(body, "sequence"), Phone.get(body, "startTime"), Phone.get(head, "sequence"), Phone.get(head, "startTime") };
            assertTrue(Phone.call(game, "loadFullGame"));
        });
        // The snapshot is taken again after the block and must match the one taken just after the
        // save.
        assertEquals(saved[0], snapshot(game));
        assertArrayEquals(sprites[0], ((int[][]) Phone.get(game, "savedSpriteStates"))[1]);

        // Between levels only the header is written: the next load keeps the level data out.
        Phone.onDisplay(() -> {
            // With inGame false saveGame writes only the header. inGame is set back and mapTiles
            // cleared so the load can show what it restores: inGame comes back false and mapTiles
            // stays null.
            Phone.set(game, "inGame", false);
            assertTrue(Phone.call(game, "saveGame"));
            Phone.set(game, "inGame", true);
            Phone.set(game, "mapTiles", null);
            assertTrue(Phone.call(game, "loadFullGame"));
        });
        assertFalse((Boolean) Phone.get(game, "inGame"));
        assertEquals(null, Phone.get(game, "mapTiles"));
    }
}
