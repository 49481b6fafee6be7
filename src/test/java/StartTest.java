import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the intro plays, then the main menu; an interrupted intro shows the help first. */
public class StartTest {

    /** Whether the runnable waits in the display's event queue, where callSerially puts it. */
    private static boolean queued(Object runnable) throws Exception {
        Object dispatcher = Phone.get(Display.getDisplay(Phone.midlet()), "eventDispatcher");
        boolean[] found = new boolean[1];
        Phone.onDisplay(() -> {
            synchronized (dispatcher) {
                for (Object event = Phone.get(dispatcher, "head"); event != null; event = Phone.get(event, "next")) {
                    found[0] |= event.getClass().getName().endsWith("RunnableEvent") && Phone.get(event, "runnable") == runnable;
                }
            }
        });
        return found[0];
    }

    @Test
    public void introThenMainMenuAndHelpWhenInterrupted() throws Exception {
        Phone.start();
        Phone.waitForScreen(9);
        assertTrue(Phone.current() instanceof Canvas);
        Object intro = Phone.current();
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
        // The finished intro stops running.
        Phone.waitFor("the intro to stop", () -> !queued(intro));
        // Once the intro is gone, the help screen's OK leads to a main menu that answers.
        Phone.onDisplay(() -> Phone.call(Phone.midlet(), "showScreen", 3));
        Phone.waitForScreen(3);
        Phone.command("Yes");
        Phone.waitForScreen(1);
        Phone.select("Sound");
        Phone.waitForScreen(13);
    }
}
