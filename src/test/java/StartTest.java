import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the intro plays, then the main menu; an interrupted intro shows the help first. */
public class StartTest {

    @Test
    public void introThenMainMenuAndHelpWhenInterrupted() throws Exception {
        Phone.start();
        Phone.waitForScreen(9);
        assertTrue(Phone.current() instanceof Canvas);
        // Something else takes the display, as an incoming call would.
        Phone.onDisplay(() -> {
            Phone.displayAccess().getDisplay().setCurrent(new Form("call"));
        });
        Phone.waitForScreen(3);
        assertTrue(Phone.text(), Phone.text().contains("5: fire"));
        Phone.command("Yes");
        Phone.waitForScreen(9);
        Phone.waitForScreen(1);
        assertEquals("TC2|New game|High scores|Sound|Copyright|Advert|Exit", Phone.text());
    }
}
