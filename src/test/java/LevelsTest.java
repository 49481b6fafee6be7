/*
 * Plays all twenty levels from a new game and meets each goal through the game's own methods. A
 * level is won by a 100-damage shot at its target unit, by collecting every collectible on the
 * map, or by a shot at every unit but the player. The test confirms each won screen, 36 plus the
 * index, and finally expects the victory screen.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every level loads and is won by its goal: its target unit's death, every collectible taken, or
 * every enemy dead. A non-target's death does not end a target level.
 */
public class LevelsTest {

    /** Target unit by level index, or 0 where the goal is another. */
    private static final int[] TARGETS = { 0, 1, 0, 10, 0, 0, 0, 7, 8, 0, 0, 0, 0, 11, 7, 0, 0, 6, 0, 15 };

    @Test
    public void everyLevelLoadsAndIsWonByItsGoal() throws Exception {
        Phone.startToMenu();
        Object game = Phone.midlet();
        Phone.select("New game");
        for (int index = 0; index < 20; index++) {
            // Each level's briefing is screen 15 plus its index, and the won screen's OK leads to
            // the next briefing.
            Phone.waitForScreen(15 + index);
            Phone.command("OK");
            Phone.waitForScreen(0);
            assertEquals(index, (byte) (Byte) Phone.get(game, "levelIndex"));
            byte[] types = Phone.get(game, "slotType");
            int units = (Byte) Phone.get(game, "unitCount");
            assertEquals(0, types[0]);
            if (TARGETS[index] > 0) {
                assertTrue("level " + index, TARGETS[index] < units);
                // On level index 1, unit 2, which is not the target, is shot first. Once its state
                // reaches 6 and 100 ms have passed, the level must still be running.
                if (index == 1) {
                    int other = TARGETS[index] + 1;
                    Phone.shoot(other, 100);
                    Phone.waitFor("the enemy to go", () -> ((byte[]) Phone.get(game, "unitState"))[other] == 6);
                    Thread.sleep(100);
                    assertEquals(0, Phone.screen());
                }
                Phone.shoot(TARGETS[index], 100);
            } else if (index == 4 || index == 16) {
                byte[][] items = Phone.get(game, "mapItems");
                int collectibles = 0;
                for (int row = 0; row < items.length; row++) {
                    for (int column = 0; column < items[row].length; column++) {
                        // Cells holding -1 are skipped, and type 36 marks a collectible. Screen 0
                        // is checked before each collection, so the level must not end before the
                        // last item is taken.
                        if (items[row][column] != -1 && types[items[row][column]] == 36) {
                            collectibles++;
                            assertEquals(0, Phone.screen());
                            // Copies are needed because the lambda needs effectively final values.
                            int r = row;
                            int c = column;
                            Phone.onDisplay(() -> Phone.call(Phone.level(), "collectItem", c, r));
                        }
                    }
                }
                assertTrue(collectibles > 0);
            } else {
                assertTrue("level " + index, units > 1);
                for (int unit = 1; unit < units; unit++) {
                    Phone.shoot(unit, 100);
                }
            }
            Phone.waitForScreen(36 + index);
            Phone.command("OK");
        }
        Phone.waitForScreen(35);
        assertTrue(Phone.text(), Phone.text().startsWith("Victory|"));
    }
}
