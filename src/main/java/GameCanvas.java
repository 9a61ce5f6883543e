import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends Canvas
{
    public static final int[][] PATTERNS = { { 49, 49, 55, 55, 49 }, { 49, 55, 55, 49, 49 } };
    public static final Font LABEL_FONT = Font.getFont(0, 1, 0);
    public static GameLogic music = new GameLogic();
    private BoardScene scene;

    static {
        GameCanvas2.keyLabels = new String[] { "2", "8", "4", "6", "1", "3", "7", "9" };
    }

    public GameCanvas()
    {
        setFullScreenMode(true);
    }

    /**
     * States 1 and 2 need a scene built by state 0 and not cleared by state 3.
     */
    public final void handleScene(Graphics g, int state)
    {
        switch (state) {
            case 0:
                // An existing scene is kept, so repeating state 0 does not reload its resources.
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
        // showNotify clears only paused, so resumePending survives until handled elsewhere.
        GameCanvas2.resumePending = true;
        GameCanvas2.paused = true;
    }

    public final void showNotify()
    {
        GameCanvas2.paused = false;
    }

    /**
     * Keys 48 to 57 are the digits '0' to '9' and 42 is '*'. Each maps to its own single-bit flag.
     * Keys matched nowhere become 0x2000.
     */
    public final int keyToAction(int keyCode)
    {
        if (keyCode == 53) {
            return 16;
        }
        if (keyCode == -6) {
            // mirrorKeys swaps the two flags these key codes produce.
            return GameCanvas2.mirrorKeys ? 0x80 : 0x40;
        }
        if (keyCode == -7) {
            return GameCanvas2.mirrorKeys ? 0x40 : 0x80;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 52) {
            return 4;
        }
        if (keyCode == 54) {
            return 8;
        }
        if (keyCode == 49) {
            return 256;
        }
        if (keyCode == 51) {
            return 512;
        }
        if (keyCode == 55) {
            return 1024;
        }
        if (keyCode == 57) {
            return 2048;
        }
        if (keyCode == 48) {
            return 32;
        }
        if (keyCode == 42) {
            return 4096;
        }
        if (keyCode == 35) {
            return 35;
        }
        if (keyCode == -8) {
            return 35;
        }
        // The UP, DOWN, LEFT, RIGHT and FIRE game actions reuse the flags of digits 2, 8, 4, 6 and
        // 5.
        int action = getGameAction(keyCode);
        switch (action) {
            case 1: return 1;
            case 6: return 2;
            case 2: return 4;
            case 5: return 8;
            case 8: return 16;
        }
        return 0x2000;
    }

    public static int command(int type)
    {
        return runCommand(type, -1);
    }

    /**
     * An arg of -1 means none. Booleans come back as 1 or 0, and unknown types return 0.
     */
    public static int runCommand(int type, int arg)
    {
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
