/*
 * Wraps an lcdui off-screen image as the game's drawing surface. Drawing calls go to that screen
 * image, or, once buffering is on, to a second image that flush copies across. copyTo paints the
 * screen image onto a real device Graphics. Sprites load lazily from /<id>.png into a 256-slot
 * cache on first use and stay there until freeSprite clears the slot. blendSprite fills a slot
 * with a colour-tinted copy instead.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

// the game's drawing surface (240x320) and its bank of 256 sprite images, /<id>.png
public final class Graphics {
    private static final int TOP_LEFT = javax.microedition.lcdui.Graphics.TOP
            | javax.microedition.lcdui.Graphics.LEFT;
    // flags 1 mirror left-right, 2 top-bottom, 3 both -> lcdui.game.Sprite transforms
    private static final int[] TRANSFORMS = new int[] {0, 2, 1, 3};

    private final Image screen;
    private Image buffer;
    private javax.microedition.lcdui.Graphics g;
    /**
     * Sprite ids index this cache directly, so an id outside 0..255 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final Image[] sprites = new Image[256];

    public Graphics(int width, int height) {
        screen = Image.createImage(width, height);
        g = screen.getGraphics();
    }

    public void setBuffered(boolean buffered) {
        // Every call with true makes a fresh blank buffer. False drops the buffer, so drawing goes
        // straight to the screen image and flush does nothing.
        buffer = buffered ? Image.createImage(screen.getWidth(), screen.getHeight()) : null;
        g = buffered ? buffer.getGraphics() : screen.getGraphics();
    }

    // shows what was drawn since the last flush
    public void flush() {
        // Without a buffer, drawing has already landed on the screen image.
        if (buffer != null) {
            screen.getGraphics().drawImage(buffer, 0, 0, TOP_LEFT);
        }
    }

    void copyTo(javax.microedition.lcdui.Graphics target) {
        target.drawImage(screen, 0, 0, TOP_LEFT);
    }

    public void loadSprite(int id) {
        sprite(id);
    }

    public void freeSprite(int id) {
        sprites[id] = null;
    }

    private Image sprite(int id) {
        // A failed load throws a RuntimeException naming the id, so a missing sprite stops the
        // game rather than drawing nothing.
        if (sprites[id] == null) {
            try {
                sprites[id] = Image.createImage("/" + id + ".png");
            } catch (IOException ex) {
                throw new RuntimeException("sprite " + id);
            }
        }
        return sprites[id];
    }

    public int spriteWidth(int id) {
        return sprite(id).getWidth();
    }

    public int spriteHeight(int id) {
        return sprite(id).getHeight();
    }

    public void drawImage(int id, int x, int y) {
        g.drawImage(sprite(id), x, y, TOP_LEFT);
    }

    public void drawRegion(int id, int x, int y, int w, int h, int srcX, int srcY, int flags) {
        // Empty or negative regions are skipped and never reach lcdui drawRegion. Only the low two
        // flag bits pick the transform, so any higher bits are ignored.
        if (w > 0 && h > 0) {
            g.drawRegion(sprite(id), srcX, srcY, w, h, TRANSFORMS[flags & 3], x, y, TOP_LEFT);
        }
    }

    public void paintRegion(int id, int x, int y, int w, int h, int srcX, int srcY) {
        drawRegion(id, x, y, w, h, srcX, srcY, 0);
    }

    // sprite dst becomes sprite src blended percent% toward the colour (r, g, b)
    public void blendSprite(int src, int dst, int percent, int r, int gr, int b) {
        // The source is read fresh from its resource, not from the cache, so blending into the
        // same dst again never compounds a tint and the src cache slot stays as it is.
        Image original;
        try {
            original = Image.createImage("/" + src + ".png");
        } catch (IOException ex) {
            throw new RuntimeException("sprite " + src);
        }
        int w = original.getWidth();
        int h = original.getHeight();
        int[] rgb = new int[w * h];
        original.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            int pr = (p >> 16) & 0xFF;
            int pg = (p >> 8) & 0xFF;
            int pb = p & 0xFF;
            // Each channel moves percent% of the way toward the target. For red 200 toward 0 at
            // 50%, 200 + (0 - 200) * 50 / 100 = 100; 0% leaves the pixel unchanged and 100% gives
            // the target colour.
            pr += (r - pr) * percent / 100;
            pg += (gr - pg) * percent / 100;
            pb += (b - pb) * percent / 100;
            // The alpha byte is kept from the original pixel, and createRGBImage is told the data
            // has alpha, so transparent areas stay transparent.
            rgb[i] = (p & 0xFF000000) | (pr << 16) | (pg << 8) | pb;
        }
        sprites[dst] = Image.createRGBImage(rgb, w, h, true);
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setColor(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }
}
