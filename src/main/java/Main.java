/*
 * Starts the game. startApp builds the canvas only on its first call, loading the first language
 * before it, and on later calls just shows that canvas again. pauseApp and destroyApp both send
 * command 1, and destroyApp also stops the frame loop. The static strings table that loadStrings
 * fills is what the rest of the game reads by string id, directly or through format.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {
    public static String[] strings;
    GameCanvas2 canvas;

    protected void startApp() {
        if (canvas == null) {
            // The first language is loaded before anything is drawn, the language list included.
            loadStrings(GameCanvas2.LANGUAGES[0]);
            canvas = new GameCanvas2(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        // The music is the one shared resource the game holds while paused.
        GameCanvas.command(1);
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.command(1);
        if (canvas != null) {
            canvas.stop();
        }
    }

    /**
     * A strings file holds one string a line, in UTF-8, each line ending in a newline; line i is
     * string id i.
     */
    static void loadStrings(String language) {
        String text;
        try {
            text = new String(GameCanvas2.readBytes("/" + language + ".txt"), "UTF-8");
        } catch (Exception e) {
            // If the file can't be read, the previous table stays.
            return;
        }
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Text after the last newline is dropped. Example: a file of "Yes", a newline, then "No"
        // with no final newline yields only "Yes".
        while ((end = text.indexOf('\n', start)) >= 0) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] loaded = new String[lines.size()];
        lines.copyInto(loaded);
        strings = loaded;
    }

    /**
     * Replaces every key in text with value. Example: ("%num% left", "%num%", "3") gives "3 left".
     */
    public static String format(String text, String key, String value) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(key, start)) >= 0) {
            result.append(text.substring(start, found)).append(value);
            start = found + key.length();
        }
        return result.append(text.substring(start)).toString();
    }

    /**
     * Fills the numbered places %1%, %2% and so on of string id with parts, in order.
     */
    public static String format(int id, String[] parts) {
        String text = strings[id];
        for (int i = 0; i < parts.length; i++) {
            // Example: "%1% of %2%" with parts 3 and 5 gives "3 of 5". Parts are filled in order,
            // so a part that contains a later place gets filled too.
            text = format(text, "%" + (i + 1) + "%", parts[i]);
        }
        return text;
    }
}
