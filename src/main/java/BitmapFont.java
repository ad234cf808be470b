/*
 * Draws and measures strings in a bitmap font cut from one sprite strip. Each printable ASCII
 * character maps to a glyph index, and that index selects the glyph's width and strip offset from
 * the parallel arrays passed in, such as those built in Assets. drawString paints glyph after
 * glyph with Graphics.paintRegion and moves x on by each width. wrapText uses stringWidth to split
 * text into lines that fit a given pixel width.
 */
import java.util.Vector;

// text drawn from a font sprite: a strip of the glyphs ' '..'~', glyph i at offsets[i], widths[i] wide
public final class BitmapFont {
    private final short spriteId;
    private final byte[] widths;
    private final byte height;
    private final short[] offsets;

    public BitmapFont(short spriteId, byte[] widths, byte height, short[] offsets) {
        this.spriteId = spriteId;
        this.widths = widths;
        this.height = height;
        this.offsets = offsets;
    }

    public int getHeight() {
        return height;
    }

    private int glyph(char c) {
        // Characters outside ' '..'~' fall back to glyph 0, the space, so a tab or an accented
        // letter draws as a blank one space wide.
        return (c < ' ' || c > '~') ? 0 : c - ' ';
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += widths[glyph(s.charAt(i))];
        }
        return w;
    }

    public void drawString(Graphics g, int x, int y, String s) {
        drawString(g, x, y, s, (byte) 0);
    }

    // anchor: 0 starts at x, 1 centred on x, 2 ends at x
    public void drawString(Graphics g, int x, int y, String s, byte anchor) {
        if (anchor == 1) {
            // Integer halving: "Hi" in an 8-pixel font is 16 wide, so it starts at x - 8; with an
            // odd total the extra pixel falls to the right.
            x -= stringWidth(s) / 2;
        } else if (anchor == 2) {
            x -= stringWidth(s);
        }
        for (int i = 0; i < s.length(); i++) {
            int c = glyph(s.charAt(i));
            g.paintRegion(spriteId, x, y, widths[c], height, offsets[c], 0);
            x += widths[c];
        }
    }

    // lines of at most width pixels, broken at '\n' and between words
    public String[] wrapText(char[] text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Running to i == text.length lets the final word, which has no separator after it, be
        // flushed like the others.
        for (int i = 0; i <= text.length; i++) {
            if (i < text.length && text[i] != ' ' && text[i] != '\n') {
                continue;
            }
            String word = new String(text, start, i - start);
            // The check only applies when the line already holds text, so a single word wider than
            // width still goes on a line of its own, unbroken.
            if (line.length() > 0 && stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // A '\n' closes the line even when it is short, and an empty line from "\n\n" is kept.
            // Two spaces in a row give an empty word, which adds an extra space.
            if (i == text.length || text[i] == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = i + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
