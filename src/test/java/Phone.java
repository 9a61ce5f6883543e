/*
 * Drives the game from JUnit. start boots the Main MIDlet in headless MicroEmulator and keeps the
 * MIDlet, its canvas and its view in static fields that every helper and test reads. Keys go in
 * through press. The game reacts on its own thread, so tests poll with waitFor or pressUntil, and
 * they read or change its private fields by reflection through field and set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, as the phone's runtime does, and plays the phone's
 * part: keys go through the emulator's display, as a keypad's do.
 */
final class Phone {
    /**
     * Negative codes for the navigation and soft keys; digit keys are passed as their character
     * codes instead, as type does ('8' is 56).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
    static Main midlet;
    static GameCanvas2 canvas;
    static GameView view;

    static void start(String... args) {
        // A game left running by an earlier start in the same JVM is ended before the fields below
        // are replaced.
        if (midlet != null && (Boolean) field(canvas, "running")) {
            GameCanvas2.exitGame();
        }
        // Extra arguments, such as "--rms" "file", go after the fixed options and before the
        // MIDlet class name, which must come last.
        List<String> params = new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--appclassloader", "system"));
        params.addAll(Arrays.asList(args));
        params.add("Main");
        Headless.main(params.toArray(new String[0]));
        // Read as soon as Headless.main returns, so this relies on the MIDlet being current by
        // then.
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        view = canvas.view;
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 s, then fails with a message naming what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what);
            }
            sleep(20);
        }
    }

    /**
     * Presses key until condition holds, each time once the game has settled: a press made while
     * the game animates is dropped.
     */
    static void pressUntil(int keyCode, String what, BooleanSupplier condition) {
        // At most 50 presses. After each, the condition gets up to 50 polls of 20 ms, about a
        // second, before the next press. The final waitFor allows 20 s more and reports what on
        // failure.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            waitFor("the screen to settle", Phone::settled);
            // Settling can itself bring the condition about; a press then would overshoot, for
            // example past the screen awaited.
            if (condition.getAsBoolean()) {
                break;
            }
            press(keyCode);
            for (int j = 0; j < 50 && !condition.getAsBoolean(); j++) {
                sleep(20);
            }
        }
        waitFor(what, condition);
    }

    private static boolean settled() {
        // && binds tighter than ||, so outside state 20 the game counts as settled at once. In
        // state 20 the view must be neither moving nor scrolling, and pauseTimer must be no longer
        // positive.
        return canvas.state != 20 || !(Boolean) field(view, "moving") && !(Boolean) field(view, "isScrolling")
                && (Integer) field(view, "pauseTimer") <= 0;
    }

    static boolean onMenu(int titleId) {
        // The string entry's equals is called on the title, so a menu whose title is null gives
        // false.
        return canvas.state == 10 && Main.strings[titleId].equals(canvas.menu.title);
    }

    /**
     * The start, as a player goes through it: the language list, loading, the sound question
     * (its first entry, Yes, unless sound is false), the title, the main menu.
     */
    static void toMainMenu(boolean sound) {
        waitFor("the language list", () -> canvas.state == 10 && canvas.menu.title == null);
        pressUntil(SELECT, "loading", () -> canvas.state == 1);
        waitFor("the sound question", () -> onMenu(2));
        // The question opens on its first entry, whatever record 0 holds.
        assertEquals(0, canvas.menu.selectedIndex);
        if (!sound) {
            press(DOWN);
        }
        // The DOWN press is handled on the game's thread, so the new selection is awaited rather
        // than read at once.
        waitFor("the answer", () -> canvas.menu.selectedIndex == (sound ? 0 : 1));
        pressUntil(SELECT, "the title", () -> canvas.state == 30);
        pressUntil(FIRE, "the main menu", () -> onMenu(19));
    }

    /**
     * Moves the current menu's selection to index and selects it.
     */
    static void choose(int index, String what, BooleanSupplier arrived) {
        Menu menu = canvas.menu;
        // One step at a time, awaiting each move, so no press is dropped and the selection never
        // runs past index.
        while (menu.selectedIndex != index) {
            int before = menu.selectedIndex;
            press(before < index ? DOWN : UP);
            waitFor("the selection to move", () -> menu.selectedIndex != before);
        }
        pressUntil(SELECT, what, arrived);
    }

    static int screen() {
        return view.screenState;
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each character's code is used as the key code, so "17711" presses keys 1, 7, 7, 1,
            // 1.
            press(keys.charAt(i));
        }
    }

    /**
     * Solves the round in play with the code that fills in the answer, then closes the tally.
     */
    static void winByCode() {
        waitFor("play", () -> screen() == 0 && canvas.state == 20);
        // '*' first: two codes in a row would also spell 17711, the code that unlocks every theme.
        type("*11771");
        pressUntil(SELECT, "the tally", () -> screen() == 12);
        // What follows the tally depends on the mode, so only leaving screen 12 is awaited.
        pressUntil(SELECT, "the tally's end", () -> screen() != 12);
    }

    /**
     * A field of owner, or a static field when owner is a class.
     */
    static Object field(Object owner, String name) {
        try {
            return declared(owner, name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field declared(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField searches only that exact class, not its superclasses; setAccessible
        // opens private fields.
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
