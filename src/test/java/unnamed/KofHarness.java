package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real KOF MIDlet once, in MicroEmulator's headless launcher, and presses the phone's keys. */
class KofHarness {

    /**
     * Codes sent for the arrows, select and soft keys; digit keys use their character codes, so 48
     * is '0'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_5 = 53;

    static synchronized void start() {
        // Starts once per JVM, so both test classes drive the same MIDlet.
        if (Kof.instance == null) {
            // The game is loaded by the tests' own class loader, so the tests read and write the
            // same static fields.
            Headless.main(new String[] {"--usesystemclassloader", "unnamed.Kof"});
            waitFor("the main menu after the splash screens", () -> Kof.menuScreen.initDone);
        }
    }

    /** Presses and releases a key as the phone does: through the display to the canvas on screen. */
    static void press(int key) {
        // Held and then released for 120 ms each, so the game's loop sees the key go down and come
        // up again.
        hold(key, 120);
        sleep(120);
    }

    static void hold(int key, long millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
    }

    /** Holds the key down until the game shows what it does. */
    static void pressUntil(int key, String what, BooleanSupplier seen) {
        display().keyPressed(key);
        waitFor(what, seen);
        display().keyReleased(key);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Kof.instance).getDisplayAccess();
    }

    static void waitForMainMenu() {
        waitFor("the main menu", () -> menuShows(-1) && Kof.menuScreen.itemCount == 7);
    }

    static boolean menuShows(int menuState) {
        return MenuCanvas.menuState == menuState && Kof.menuScreen != null && Kof.menuScreen.menuReady;
    }

    /** From the main menu: moves the cursor down to the row and selects it. */
    static void openMainMenuRow(int row) {
        waitForMainMenu();
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** New game, Normal, then the fighter in that row of the character menu (0 Kyo … 3 Terry). */
    static void startSingleGame(int fighter) {
        openMainMenuRow(0);
        waitFor("the game menu", () -> MenuCanvas.menuState == 0);
        press(SELECT);
        waitFor("the character menu", () -> MenuCanvas.menuState == 50);
        for (int i = 0; i < fighter; i++) {
            press(DOWN);
        }
        press(SELECT);
    }

    static FightCanvas waitForFight() {
        waitFor("a round to start", () -> Kof.fightCanvas != null && FightCanvas.state == 7);
        return Kof.fightCanvas;
    }

    /**
     * Pause, then Quit. The fight's own loop sleeps a second after a quit before it ends;
     * a new game started before then would be driven by the old loop too.
     */
    static void quitFromPause(FightCanvas fight) {
        press(KEY_0);
        press(LEFT_SOFT);
        waitFor("the fight's loop to end", () -> fight.threadDone);
        waitForMainMenu();
    }

    static int readRecord(int id) throws Exception {
        // false: the store must exist already.
        RecordStore store = RecordStore.openRecordStore("kof.records", false);
        try {
            byte[] b = store.getRecord(id);
            // Big-endian int from the first four bytes: 0, 0, 1, 2 gives 258.
            return (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
        } finally {
            store.closeRecordStore();
        }
    }

    static Graphics screen() {
        // An offscreen image, so steps can draw without the display.
        return Image.createImage(FightCanvas.screenWidth, FightCanvas.screenHeight).getGraphics();
    }

    /** Calls one of the game's private steps, as its own loop or paint does. */
    static void call(Object target, String name, Object... args) throws Exception {
        // Only methods declared in the target's own class are searched; the first one with the
        // name is called, whatever its parameters.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitFor(String what, BooleanSupplier done) {
        // One minute at most, checked every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
