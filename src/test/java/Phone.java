import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Drives the game as it runs in MicroEmulator's Headless host, in this JVM. The game's classes are
 * loaded by MicroEmulator's class loader, so they are reached through the javax.microedition types
 * and by reflection; calls into the game's state run on the display thread.
 */
public final class Phone {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public interface Task {
        void run() throws Exception;
    }

    private Phone() {
    }

    /** Starts the MIDlet the first time; later calls start it again on the same record stores. */
    public static void start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] { "--rms", "memory", "TC2MIDlet" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the MIDlet to start", () -> isGame(MIDletBridge.getCurrentMIDlet()) && Display.getDisplay(midlet()).getCurrent() != null);
    }

    /** Starts the MIDlet and waits for the main menu at the end of the intro. */
    public static void startToMenu() throws Exception {
        start();
        waitForScreen(1);
    }

    public static boolean isGame(MIDlet midlet) {
        return midlet != null && midlet.getClass().getName().equals("TC2MIDlet");
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    public static int screen() throws Exception {
        return (Integer) get(midlet(), "screenState");
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the game is on the screen and the display shows what it set for it. */
    public static void waitForScreen(int state) throws Exception {
        waitFor("screen " + state, () -> screen() == state && current() == get(midlet(), "currentScreen"));
    }

    /** Runs the task on the display thread, as the game's own calls are, and waits for it. */
    public static void onDisplay(Task task) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(midlet()).callSerially(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        assertTrue("display thread", done.await(30, TimeUnit.SECONDS));
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) throws Exception {
        return (T) field(target.getClass(), name).get(target);
    }

    public static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    /** The class of this name as MicroEmulator loaded it for the game. */
    private static Class<?> gameClass(String className) throws Exception {
        return midlet().getClass().getClassLoader().loadClass(className);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getStatic(String className, String name) throws Exception {
        return (T) field(gameClass(className), name).get(null);
    }

    /** Calls the method of this name, public or private, whose parameter count matches. */
    @SuppressWarnings("unchecked")
    private static <T> T invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return (T) m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls the named static method of the game's class with this name. */
    public static <T> T callStatic(String className, String name, Object... args) throws Exception {
        return invoke(gameClass(className), null, name, args);
    }

    /** Calls the named method of the object. */
    public static <T> T call(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    /** A shot that hits the unit for this damage, at the game's clock, on the display thread. */
    public static void shoot(int unit, int damage) throws Exception {
        onDisplay(() -> call(level(), "reduceUnitHealth", (byte) unit, get(midlet(), "gameTime"), damage));
    }

    /** The colour of one pixel of the image. */
    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The game's level canvas. */
    public static Object level() throws Exception {
        return get(midlet(), "gameScreen");
    }

    public static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    /** The command with this label on the screen. */
    public static Command find(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Presses the soft key that carries the command with this label on the current screen. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        Command command = find(screen, label);
        onDisplay(() -> {
            displayAccess().commandAction(command, screen);
        });
    }

    /** Highlights the list item with this text and presses select. */
    public static void select(String item) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                int index = i;
                onDisplay(() -> {
                    list.setSelectedIndex(index, true);
                    displayAccess().commandAction(List.SELECT_COMMAND, list);
                });
                return;
            }
        }
        fail("no item " + item + " in " + text());
    }

    public static void press(int keyCode) {
        displayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        displayAccess().keyReleased(keyCode);
    }

    /** Holds the key for the given time. */
    public static void hold(int keyCode, int millis) throws Exception {
        press(keyCode);
        Thread.sleep(millis);
        release(keyCode);
    }

    /** The title and texts of the current screen, or of a list its items. */
    public static String text() {
        Displayable screen = current();
        StringBuilder text = new StringBuilder(String.valueOf(screen.getTitle()));
        if (screen instanceof Form) {
            Form form = (Form) screen;
            for (int i = 0; i < form.size(); i++) {
                if (form.get(i) instanceof StringItem) {
                    text.append('|').append(((StringItem) form.get(i)).getText());
                }
            }
        } else if (screen instanceof List) {
            List list = (List) screen;
            for (int i = 0; i < list.size(); i++) {
                text.append('|').append(list.getString(i));
            }
        }
        return text.toString();
    }

    /** Goes from the main menu through the first briefing into the running level. */
    public static void newGameToLevel() throws Exception {
        select("New game");
        if (screen() == 8) {
            command("Yes");
        }
        waitForScreen(15);
        command("OK");
        waitForScreen(0);
        waitFor("the level to run", () -> !(Boolean) get(level(), "paused"));
    }

    /** A unit's tile: its column and row. */
    public static int[] tile(int unit) throws Exception {
        byte[] columns = get(midlet(), "slotColumn");
        byte[] rows = get(midlet(), "slotRow");
        return new int[] { columns[unit], rows[unit] };
    }

    /** Holds the direction key until the player reaches the column or row, then lets go. */
    public static void walk(int keyCode, int axis, int target) throws Exception {
        press(keyCode);
        try {
            waitFor("the player to reach " + target, () -> tile(0)[axis] == target);
        } finally {
            release(keyCode);
        }
        waitFor("the player to stop", () -> ((byte[]) get(midlet(), "unitMoveDirection"))[0] == -1);
    }
}
