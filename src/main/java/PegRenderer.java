/*
 * Draws the board's parts from sprites. The markers, submit button states and row bar are shared
 * by all themes and are held statically once loadImages runs. Each instance loads its own theme's
 * board cells and pegs with loadTheme. Both loads must come before the draw methods, which only
 * pick a sprite by index and place it. color reads a theme's colour from COLORS, one column per
 * theme, so theme runs from 0 to 5.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws the board in one of six themes. The images all themes share are loaded once by
 * loadImages; loadTheme loads the theme's own, from pak 0.
 */
public final class PegRenderer {
    /**
     * COLORS[k][theme]: 0 header, 1 header line, 2 selected item, 3 item, 4 selected item edge, 5
     * item edge, 6 divider, 7 selected text, 8 text.
     */
    public static final int[][] COLORS = {
        { 0x1A3A6B, 0x5A3A1A, 0x1E5A2A, 0x6A1010, 0x3A1A5A, 0x202020 },
        { 0x6C9BD2, 0xC89A5A, 0x7ACB8A, 0xE07070, 0xA07AD0, 0x909090 },
        { 0xFFD24A, 0xF0E0B0, 0xE0F5C0, 0xFFE0A0, 0xF0D8FF, 0xE8E8E8 },
        { 0x2F5DA8, 0x8A5A2A, 0x2E8A40, 0xA82020, 0x6A3A9A, 0x505050 },
        { 0xB08A1E, 0x5A3A1A, 0x1E5A2A, 0x6A1010, 0x3A1A5A, 0x202020 },
        { 0x1A3A6B, 0x3A2410, 0x103A18, 0x400808, 0x200A38, 0x101010 },
        { 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000 },
        { 0x1A1A1A, 0x3A2410, 0x103A18, 0x400808, 0x200A38, 0x101010 },
        { 0xFFFFFF, 0xFFF4DC, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF } };
    // Markers: three frames of the exact marker, then three of the colour marker.
    private static Sprite[] markers;
    // The submit button, states -1 to 3.
    private static Sprite[] sliders;
    private static Sprite rowBar;
    private int theme;
    // Cells: left, middle and right board cell, then the markers' cell.
    private Sprite[] cells;
    // Pegs: ten colours in state 0, then ten in state 1.
    private Sprite[] pegs;

    public static void loadImages() {
        markers = new Sprite("markers.png").split(6);
        sliders = new Sprite("slider.png").split(5);
        rowBar = new Sprite("rowbar.png");
    }

    public PegRenderer(int theme) {
        this.theme = theme;
    }

    public final void loadTheme() {
        cells = new Sprite("board" + theme + ".png").split(4);
        pegs = new Sprite("pegs" + theme + ".png").split(20);
    }

    public final int color(int k) {
        return COLORS[k][theme];
    }

    /**
     * A 42 x 42 board cell: kind 0 left, 1 middle, 2 right.
     */
    public final void drawCell(Graphics g, int x, int y, int kind) {
        cells[kind].drawClipped(g, x, y);
    }

    /**
     * A peg centred on (x, y), raised by its drop offset; an empty slot (-1) draws nothing.
     */
    public final void drawSlot(Graphics g, int x, int y, int peg, int offset, int state) {
        if (peg >= 0) {
            // The ten pegs of state 1 follow the ten of state 0. Example: colour 3 in state 1 is
            // sprite 13; subtracting half the sprite's size centres it.
            Sprite sprite = pegs[state * 10 + peg];
            sprite.drawClipped(g, x - (sprite.width >> 1), y - (sprite.height >> 1) - offset);
        }
    }

    public final void drawMarkerCell(Graphics g, int x, int y) {
        cells[3].drawClipped(g, x, y);
    }

    /**
     * The bar under the board, its top right corner at (x, y).
     */
    public final void drawRowBar(Graphics g, int x, int y) {
        // Subtracting the width puts the sprite's right edge at x.
        rowBar.drawClipped(g, x - rowBar.width, y);
    }

    /**
     * type 0 is an exact marker and 1 a colour marker; frame 0 to 2, 2 at rest.
     */
    public static void drawFeedback(Graphics g, int x, int y, int type, int frame) {
        // Example: a colour marker at rest is sprite 1 * 3 + 2 = 5.
        markers[type * 3 + frame].drawClipped(g, x, y);
    }

    public static void drawSlider(Graphics g, int x, int y, int state) {
        // state + 1 maps states -1 to 3 onto sprites 0 to 4.
        sliders[state + 1].drawClipped(g, x, y);
    }
}
