import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 2: a new game shows the briefing, whose OK loads the level behind the gauge; Cancel there
 * returns to the main menu, and with a save the confirmation comes first.
 */
public class NewGameTest {

    @Test
    public void briefingLoadingCancelAndConfirmation() throws Exception {
        Phone.startToMenu();
        Phone.select("New game");
        Phone.waitForScreen(15);
        assertTrue(Phone.text(), Phone.text().startsWith("Mission 1: Outpost|"));
        // OK, and Cancel while the gauge shows: the Cancel queues behind at most a load step or two.
        Displayable briefing = Phone.current();
        Displayable gauge = Phone.get(Phone.midlet(), "loadingForm");
        Command ok = Phone.find(briefing, "OK");
        Command cancel = Phone.find(gauge, "Cancel");
        Phone.onDisplay(() -> {
            Phone.displayAccess().commandAction(ok, briefing);
            Phone.displayAccess().getDisplay().callSerially(() -> Phone.displayAccess().commandAction(cancel, gauge));
        });
        Phone.waitForScreen(1);
        assertFalse((Boolean) Phone.get(Phone.level(), "loadRequested"));
        // The game is saved now, so the menu offers Continue and New game asks first.
        assertTrue(Phone.text(), Phone.text().contains("|Continue|"));
        Phone.select("New game");
        Phone.waitForScreen(8);
        assertTrue(Phone.text(), Phone.text().contains("saved game will be lost"));
        Phone.command("Yes");
        Phone.waitForScreen(15);
        Phone.command("OK");
        Phone.waitForScreen(0);
        assertEquals(100, Phone.<javax.microedition.lcdui.Gauge>get(Phone.midlet(), "progressGauge").getValue());
        assertTrue((Boolean) Phone.get(Phone.midlet(), "inGame"));
    }
}
