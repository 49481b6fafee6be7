import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: killing the last enemy wins the level: the level-complete screen, then the next briefing. */
public class WinTest {

    @Test
    public void lastEnemyShotShowsLevelCompleteThenNextBriefing() throws Exception {
        Phone.startToMenu();
        Phone.newGameToLevel();
        Object game = Phone.midlet();
        // Enemy 1 stands at column 9, row 5, below the gap in the room's top wall.
        Phone.walk(Canvas.KEY_NUM6, 0, 9);
        Phone.hold(Canvas.KEY_NUM8, 30);
        Phone.waitFor("the player to face down", () -> ((byte[]) Phone.get(game, "unitFacing"))[0] == 2 && ((byte[]) Phone.get(game, "unitMoveDirection"))[0] == -1);
        // The other enemy is already gone and this one is one hit from death.
        Phone.onDisplay(() -> {
            ((byte[]) Phone.get(game, "unitState"))[2] = 6;
            ((short[]) Phone.get(game, "unitHealth"))[1] = 25;
        });
        Phone.hold(Canvas.KEY_NUM5, 50);
        Phone.waitForScreen(36);
        assertEquals("Mission 1: Outpost|The outpost is clear.", Phone.text());
        assertEquals(1, (byte) (Byte) Phone.get(game, "levelIndex"));
        Phone.command("OK");
        Phone.waitForScreen(16);
        assertTrue(Phone.text(), Phone.text().startsWith("Mission 2: The courier|"));
    }
}
