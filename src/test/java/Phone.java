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
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;
    static Main midlet;
    static GameCanvas2 canvas;
    static GameView view;

    static void start(String... args)
    {
        List<String> params = new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "--appclassloader", "system"));
        params.addAll(Arrays.asList(args));
        params.add("Main");
        Headless.main(params.toArray(new String[0]));
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        view = canvas.view;
    }

    static void press(int keyCode)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what);
            }
            sleep(20);
        }
    }

    /**
     * Presses key until condition holds: a press made while the game animates is dropped.
     */
    static void pressUntil(int keyCode, String what, BooleanSupplier condition)
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            press(keyCode);
            for (int j = 0; j < 15 && !condition.getAsBoolean(); j++) {
                sleep(20);
            }
        }
        waitFor(what, condition);
    }

    static boolean onMenu(int titleId)
    {
        return canvas.state == 10 && Main.strings[titleId].equals(canvas.menu.title);
    }

    /**
     * The start, as a player goes through it: the language list, loading, the sound question
     * (answered with its first entry unless sound is false), the title, the main menu.
     */
    static void toMainMenu(boolean sound)
    {
        waitFor("the language list", () -> canvas.state == 10 && canvas.menu.title == null);
        pressUntil(SELECT, "loading", () -> canvas.state == 1);
        waitFor("the sound question", () -> onMenu(2));
        if (canvas.menu.selectedIndex != (sound ? 0 : 1)) {
            press(sound ? UP : DOWN);
        }
        waitFor("the answer", () -> canvas.menu.selectedIndex == (sound ? 0 : 1));
        pressUntil(SELECT, "the title", () -> canvas.state == 30);
        pressUntil(FIRE, "the main menu", () -> onMenu(19));
    }

    static Object field(Object owner, String name)
    {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(int ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
