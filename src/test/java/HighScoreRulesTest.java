import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The high-score table: who qualifies, where a score goes, ties, and that the table is saved. */
public class HighScoreRulesTest {

    @Test
    public void qualifyingInsertionAndTies() throws Exception {
        Phone.startToMenu();
        Object game = Phone.midlet();
        Phone.onDisplay(() -> {
            assertEquals(false, Phone.call(game, "qualifiesForHighScore", 0));
            assertEquals(true, Phone.call(game, "qualifiesForHighScore", 1));
            Phone.set(game, "highScores", new int[] { 50, 40, 30, 20, 10 });
            Phone.set(game, "highScoreNames", new String[] { "A", "B", "C", "D", "E" });
            // Tying the fifth place qualifies.
            assertEquals(true, Phone.call(game, "qualifiesForHighScore", 10));
            assertEquals(false, Phone.call(game, "qualifiesForHighScore", 9));
            Phone.call(game, "addHighScore", "X", 35);
            // A tie goes above the older equal score.
            Phone.call(game, "addHighScore", "Y", 40);
        });
        assertArrayEquals(new int[] { 50, 40, 40, 35, 30 }, (int[]) Phone.get(game, "highScores"));
        assertArrayEquals(new String[] { "A", "Y", "B", "X", "C" }, (String[]) Phone.get(game, "highScoreNames"));
        // The table is saved with the settings and read back at the next start.
        Phone.onDisplay(() -> Phone.call(game, "loadSettings"));
        assertArrayEquals(new int[] { 50, 40, 40, 35, 30 }, (int[]) Phone.get(game, "highScores"));
        Phone.onDisplay(() -> Phone.call(game, "addHighScore", "Z", 60));
        assertArrayEquals(new int[] { 60, 50, 40, 40, 35 }, (int[]) Phone.get(game, "highScores"));
        assertEquals("Z", ((String[]) Phone.get(game, "highScoreNames"))[0]);
    }
}
