/*
 * Base canvas that runs in full-screen mode and drives a BoardScene through numbered lifecycle
 * states. It turns key codes into bit flags and sends numbered commands to GameLogic. Visibility
 * changes are reported through static flags on GameCanvas2. Subclasses supply paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas
{
    /**
     * Two fixed five-key sequences built only from the 1 and 7 keys.
     */
    public static final int[][] KEY_SEQUENCES = { { KEY_NUM1, KEY_NUM1, KEY_NUM7, KEY_NUM7, KEY_NUM1 },
            { KEY_NUM1, KEY_NUM7, KEY_NUM7, KEY_NUM1, KEY_NUM1 } };
    public static final Font LABEL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static GameLogic music = new GameLogic();
    private BoardScene scene;

    static {
        // The labels follow ascending flag order: 2, 8, 4 and 6 map to 1, 2, 4 and 8, and 1, 3, 7
        // and 9 map to 256 through 2048.
        GameCanvas2.keyLabels = new String[] { "2", "8", "4", "6", "1", "3", "7", "9" };
    }

    public GameCanvas()
    {
        setFullScreenMode(true);
    }

    /**
     * State 0 creates the scene lazily and keeps an existing one. State 1 advances it, 2 draws it,
     * and 3 discards it. States 1 and 2 need state 0 first, since scene is null until then.
     */
    public final void handleScene(Graphics g, int state)
    {
        switch (state) {
            case 0:
                if (scene == null) {
                    scene = new BoardScene();
                }
                break;
            case 3:
                scene = null;
                break;
            case 1:
                scene.advance();
                break;
            case 2:
                scene.render(g);
                break;
        }
    }

    public final void hideNotify()
    {
        // Hiding also marks a resume as pending. showNotify clears only paused, so the pending
        // flag stays set for other code to handle.
        GameCanvas2.resumePending = true;
        GameCanvas2.paused = true;
    }

    public final void showNotify()
    {
        GameCanvas2.paused = false;
    }

    /**
     * Each digit key and '*' maps to its own single-bit flag. Keys matched nowhere become 0x2000.
     */
    public final int keyToAction(int keyCode)
    {
        if (keyCode == KEY_NUM5) {
            return 16;
        }
        // Codes -6 and -7 give 0x40 and 0x80 normally and swap those values when
        // GameCanvas2.mirrorKeys is set.
        if (keyCode == -6) {
            return GameCanvas2.mirrorKeys ? 0x80 : 0x40;
        }
        if (keyCode == -7) {
            return GameCanvas2.mirrorKeys ? 0x40 : 0x80;
        }
        if (keyCode == KEY_NUM2) {
            return 1;
        }
        if (keyCode == KEY_NUM8) {
            return 2;
        }
        if (keyCode == KEY_NUM4) {
            return 4;
        }
        if (keyCode == KEY_NUM6) {
            return 8;
        }
        if (keyCode == KEY_NUM1) {
            return 256;
        }
        if (keyCode == KEY_NUM3) {
            return 512;
        }
        if (keyCode == KEY_NUM7) {
            return 1024;
        }
        if (keyCode == KEY_NUM9) {
            return 2048;
        }
        if (keyCode == KEY_NUM0) {
            return 32;
        }
        if (keyCode == KEY_STAR) {
            return 4096;
        }
        if (keyCode == KEY_POUND) {
            // Pound and -8 both return 35, which is 32 | 2 | 1, the flags of the 0, 8 and 2 keys
            // combined.
            return 35;
        }
        if (keyCode == -8) {
            return 35;
        }
        // Keys not matched above fall back to the canvas game-action mapping and reuse the flags
        // of the 2, 8, 4, 6 and 5 keys.
        int action = getGameAction(keyCode);
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 16;
        }
        return 0x2000;
    }

    public static int command(int type)
    {
        // Passes -1 as the argument, so type 0 takes the no-argument load and type 3 calls
        // play(-1).
        return runCommand(type, -1);
    }

    public static int runCommand(int type, int arg)
    {
        // Types 2 and 4 return 1 or 0 as a boolean. Every other type returns 0, and types outside
        // 0 to 4 do nothing.
        switch (type) {
            case 0:
                if (arg > -1) {
                    GameLogic.load(arg);
                } else {
                    GameLogic.load();
                }
                return 0;
            case 1:
                GameLogic.stop();
                return 0;
            case 2:
                return music.isStopped() ? 1 : 0;
            case 3:
                music.play(arg);
                return 0;
            case 4:
                return GameLogic.isPlaying() ? 1 : 0;
        }
        return 0;
    }

    public abstract void paint(Graphics g);
}
