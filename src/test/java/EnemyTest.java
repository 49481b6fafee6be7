import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The enemies' searches on the first level's map, and an enemy that notices the player, chases
 * and shoots. Level 1 has the player at (1, 1), enemy 1 at (9, 5) in a walled room with gaps at
 * (9..10, 3), (5, 6) and (14, 6), enemy 2 at (15, 10) and an object that shots pass at (3, 10).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    private static Object level;

    @BeforeClass
    public static void firstLevel() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        level = Phone.level();
    }

    private static boolean straight(int fromX, int fromY, int toX, int toY) throws Exception {
        return Phone.call(level, "hasStraightClearPath", fromX, fromY, toX, toY);
    }

    /** The first step of the path, or -2 when there is none. */
    private static int firstStep(int fromX, int fromY, int toX, int toY) throws Exception {
        byte[] step = new byte[1];
        boolean found = Phone.call(level, "findFirstStep", fromX, fromY, toX, toY, step);
        return found ? step[0] : -2;
    }

    @Test
    public void lineOfSightAndStraightShots() throws Exception {
        Phone.onDisplay(() -> {
            assertTrue(straight(1, 2, 18, 2));
            assertTrue(straight(2, 1, 2, 14));
            assertFalse(straight(4, 4, 15, 4));
            assertFalse(straight(1, 2, 3, 4));
            // The object at (3, 10) lets a shot pass; a wall does not.
            assertTrue(straight(1, 10, 10, 10));
            assertFalse(straight(2, 5, 7, 5));
            // The room's wall stands between the player and enemy 1.
            assertEquals(false, Phone.call(level, "hasClearLine", 0, 1));
        });
    }

    @Test
    public void pathSearchGivesTheFirstStep() throws Exception {
        Phone.onDisplay(() -> {
            assertEquals(0, firstStep(1, 2, 4, 2));
            assertEquals(2, firstStep(2, 1, 2, 4));
            assertEquals(3, firstStep(4, 2, 1, 2));
            // Out of the room by the nearer gap: below on the left, the top one in the middle.
            assertEquals(2, firstStep(4, 4, 6, 4));
            assertEquals(1, firstStep(10, 4, 10, 1));
            // A tile first queued by the longer way left is reached sooner down past the object.
            assertEquals(2, firstStep(4, 1, 3, 11));
            assertEquals(-1, firstStep(2, 2, 2, 2));
            // A blocked goal, and one outside the 12 x 12 window.
            assertEquals(-2, firstStep(1, 2, 5, 3));
            assertEquals(-2, firstStep(1, 2, 18, 2));
        });
    }

    @Test
    public void targetTileInThePlayersLineAndFreeNeighbours() throws Exception {
        Phone.onDisplay(() -> {
            byte[] target = new byte[2];
            // From (15, 10) toward a player at (13, 2): the player's column is walled off, its row
            // is open at (15, 2).
            assertTrue(Phone.call(level, "findFiringTile", 15, 10, 13, 2, target));
            assertArrayEquals(new byte[] { 15, 2 }, target);
            // A free tile beside the player, wherever the player stands.
            int[] player = Phone.tile(0);
            byte[][] map = Phone.get(Phone.midlet(), "mapTiles");
            for (int i = 0; i < 20; i++) {
                assertTrue(Phone.call(level, "pickRandomNeighbor", target));
                assertEquals(Arrays.toString(target), 1, Math.abs(target[0] - player[0]) + Math.abs(target[1] - player[1]));
                assertEquals(0, map[target[1]][target[0]] & 0x20);
            }
        });
    }

    @Test
    public void whenThePlayerComesNearAnEnemyChasesAndShoots() throws Exception {
        Object game = Phone.midlet();
        // Down the left side and along row 9 to two tiles from enemy 2.
        Phone.walk(Canvas.KEY_NUM8, 1, 9);
        Phone.walk(Canvas.KEY_NUM6, 0, 13);
        Phone.walk(Canvas.KEY_NUM8, 1, 10);
        Phone.waitFor("the enemy to chase", () -> ((byte[]) Phone.get(game, "unitAiMode"))[2] == 2);
        Phone.waitFor("a shot", () -> ((short[]) Phone.get(game, "unitHealth"))[0] < 300);
        assertEquals(275, ((short[]) Phone.get(game, "unitHealth"))[0]);
        // Out of its line the enemy searches and moves.
        Phone.walk(Canvas.KEY_NUM2, 1, 9);
        Phone.waitFor("the enemy to search", () -> ((byte[]) Phone.get(game, "unitAiMode"))[2] == 1);
        Phone.waitFor("the enemy to move", () -> !Arrays.equals(new int[] { 15, 10 }, Phone.tile(2)));
    }
}
