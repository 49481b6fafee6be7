import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12: Exit asks first, shows the exit splash for 3 s or a key, then saves and ends. */
public class ExitTest {

    @Test
    public void exitConfirmsShowsSplashAndEnds() throws Exception {
        Phone.startToMenu();
        Phone.select("Exit");
        Phone.waitForScreen(14);
        Phone.command("No");
        Phone.waitForScreen(1);
        Phone.select("Exit");
        Phone.waitForScreen(14);
        Phone.command("Yes");
        Phone.waitForScreen(12);
        assertTrue(Phone.current() instanceof Canvas);
        Object game = Phone.midlet();
        Phone.waitFor("the MIDlet to end", () -> !Phone.isGame(Phone.midlet()));
        assertTrue((Boolean) Phone.get(game, "destroyed"));
        assertFalse((Boolean) Phone.get(game, "hasSave"));
    }
}
