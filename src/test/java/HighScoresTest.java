/*
 * Checks the empty-table message, then writes two scores into the table on the display thread. The
 * screen must then list just those two, numbered, with their names.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 9: the main menu's high scores show the table, or the message for an empty one. */
public class HighScoresTest {

    @Test
    public void emptyMessageThenTable() throws Exception {
        Phone.startToMenu();
        Phone.select("High scores");
        Phone.waitForScreen(7);
        assertEquals("High scores|No high scores yet.", Phone.text());
        Phone.command("Back");
        Phone.waitForScreen(1);
        Object game = Phone.midlet();
        Phone.onDisplay(() -> {
            // The three zero entries do not appear in the listing checked below.
            Phone.set(game, "highScores", new int[] { 900, 400, 0, 0, 0 });
            Phone.set(game, "highScoreNames", new String[] { "ANN", "BOB", "", "", "" });
        });
        Phone.select("High scores");
        Phone.waitForScreen(7);
        assertEquals("High scores|1. 900 (ANN)\n|2. 400 (BOB)\n", Phone.text());
    }
}
