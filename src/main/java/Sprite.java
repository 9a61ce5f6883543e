/*
 * Wraps a decoded image and can cut it into a grid of tiles. Each tile shares the source image and
 * records where its cell starts. drawClipped shows only a tile's own cell, while draw paints the
 * whole image at the given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{
    private Image image;
    private int anchorX, anchorY;
    public short width, height;

    public Sprite(String resourceName)
    {
        loadImage(GameCanvas2.readResource(resourceName));
    }

    public Sprite(byte[] imageData)
    {
        loadImage(imageData);
    }

    private void loadImage(byte[] imageData)
    {
        // If decoding fails, image stays null and width and height stay 0.
        try {
            image = Image.createImage(imageData, 0, imageData.length);
            width = (short)image.getWidth();
            height = (short)image.getHeight();
        } catch (Exception e) {
        }
    }

    private Sprite(Sprite src, int col, int row, int w, int h)
    {
        width = (short)w;
        height = (short)h;
        image = src.image;
        anchorX = col * width;
        anchorY = row * height;
    }

    public final Sprite[] split(int columns)
    {
        // Width 60 split into 5 columns gives 12-pixel tiles at full height, so one row of 5
        // tiles. Leftover pixels from the integer division are dropped.
        return createTiles(width / columns, height);
    }

    private Sprite[] createTiles(int tileW, int tileH)
    {
        int cols = width / tileW;
        int rows = height / tileH;
        Sprite[] tiles = new Sprite[cols * rows];
        int idx = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                tiles[idx++] = new Sprite(this, col, row, tileW, tileH);
            }
        }
        return tiles;
    }

    public final void drawClipped(Graphics g, int x, int y)
    {
        // This replaces the current clip rather than intersecting with it, and the clip is left in
        // place afterwards.
        g.setClip(x, y, width, height);
        // Shifting by the anchor puts the tile's cell at x, y. For tile 2 of 12-pixel tiles, the
        // image is drawn at x - 24.
        g.drawImage(image, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
