/*
 * Opens each notice from the main menu, compares its title and text as Phone.text joins them with
 * bars, and goes back with Back before opening the next.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 11: the copyright and advert notices open from the main menu and Back returns. */
public class NoticesTest {

    @Test
    public void copyrightAndAdvertOpenAndReturn() throws Exception {
        Phone.startToMenu();
        Phone.select("Copyright");
        Phone.waitForScreen(10);
        assertEquals("TC2|Copyright notice:\nthis game, its texts and pictures are protected by copyright.", Phone.text());
        Phone.command("Back");
        // The wait for the menu comes first because select casts the current screen to a List, so
        // it cannot run while the notice is still shown.
        Phone.waitForScreen(1);
        Phone.select("Advert");
        Phone.waitForScreen(11);
        assertEquals("TC2|More games are waiting in your phone's download menu.", Phone.text());
        Phone.command("Back");
        Phone.waitForScreen(1);
    }
}
