import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 8: after the last level the final score shows; a qualifying score asks for a name (empty
 * is AAA) and shows the high-score table.
 */
public class FinishTest {

    @Test
    public void lastLevelWonEndsWithScoreNameAndTable() throws Exception {
        Phone.startToMenu();
        Object game = Phone.midlet();
        Phone.select("New game");
        Phone.waitForScreen(15);
        // The game has reached the last level.
        Phone.onDisplay(() -> Phone.set(game, "levelIndex", (byte) 19));
        Phone.command("OK");
        Phone.waitForScreen(0);
        // The general, unit 15, takes a fatal shot, with 500 points gathered on the way.
        Phone.onDisplay(() -> Phone.set(game, "levelScore", 500));
        Phone.shoot(15, 100);
        Phone.waitForScreen(55);
        assertEquals("Mission 20: General|The general is down.", Phone.text());
        Phone.command("OK");
        Phone.waitForScreen(35);
        assertTrue(Phone.text(), Phone.text().startsWith("Victory|All twenty missions"));
        Phone.command("OK");
        Phone.waitForScreen(5);
        assertEquals("TC2|Final score\n500", Phone.text());
        Phone.command("OK");
        Phone.waitForScreen(6);
        ((TextBox) Phone.current()).setString("");
        Phone.command("OK");
        Phone.waitForScreen(7);
        assertEquals("High scores|1. 500 (AAA)\n", Phone.text());
        Phone.command("Back");
        Phone.waitForScreen(1);
        assertEquals("TC2|New game|High scores|Sound|Copyright|Advert|Exit", Phone.text());
    }
}
