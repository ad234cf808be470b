/*
 * Generates the game's data into the directory named by the first argument, in a fixed order:
 * sizes() fills the shared W and H tables first, because writeDat copies them into x.dat and
 * plain() sizes each image from them. writeMap then asks track() for each of the 17 grids and
 * stores them after a shared object block. Each track builds its wall, ground, gate and object
 * grids and packs them into run-length bytes through layer(). Last come one PNG per sprite id and
 * six identical silent WAVs.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into the JAR's resources (run by the build, Java SE, not part of the MIDlet):
 * x.dat (frames, tile groups, animations, sprite sizes, as GameAssets.loadSpriteData reads them),
 * x.map (objects and the 17 tracks, as GameAssets.loadMapData reads them), the sprite images /0.png../255.png
 * and the sounds /0.wav../5.wav. The art is placeholder: every sprite is a plain one-colour rectangle but the
 * five font sprites, which carry the glyphs ' '..'~'; the sounds are silent.
 */
public class MakeData {
    /**
     * Pixel width and height of every sprite id. Every id is filled before anything reads them,
     * and later size() calls for the same id overwrite earlier ones.
     */
    static final int[] W = new int[256];
    static final int[] H = new int[256];
    // font sprites 230..234: cell width and height, matching Assets' glyph tables
    static final int[] FONT_W = {8, 9, 6, 8, 9};
    static final int[] FONT_H = {11, 12, 8, 10, 13};
    // the tracks: sprite blocks of the four worlds (ground, finish line, wall)
    static final int[] GROUND = {63, 91, 135, 168};
    static final int[] FINISH = {64, 98, 136, 171};
    /**
     * Column of the finish line. Every non-wall cell in this column gets ground value 1, on the
     * bottom straight as well as the top one.
     */
    static final int FINISH_COL = 12;

    public static void main(String[] args) throws IOException {
        // The output directory is required: with no argument, args[0] throws before anything is
        // written.
        File out = new File(args[0]);
        out.mkdirs();
        // Must run first; writeDat and the image loop both read W and H.
        sizes();
        writeDat(new File(out, "x.dat"));
        writeMap(new File(out, "x.map"));
        for (int i = 0; i < 256; i++) {
            // Ids 230..234 become font sheets and all other ids solid rectangles, giving 256 files
            // named by id.
            ImageIO.write(i >= 230 && i <= 234 ? font(i - 230) : plain(i), "png", new File(out, i + ".png"));
        }
        for (int i = 0; i < 6; i++) {
            silence(new File(out, i + ".wav"));
        }
    }

    static void size(int id, int w, int h) {
        W[id] = w;
        H[id] = h;
    }

    /**
     * Track 0 is 44 columns; tracks 1..16 cycle through 44, 48, 52, 56 by (map - 1) % 4. For
     * example, map 6 gives 44 + 4 * 1 = 48.
     */
    static int cols(int map) {
        return 44 + (map == 0 ? 0 : 4 * ((map - 1) % 4));
    }

    /**
     * Track 0 is 34 rows; tracks 1..16 step by 4 rows every four maps. For example, map 6 gives 34
     * + 4 * (5 / 4) = 38, so map 6 is 48 x 38.
     */
    static int rows(int map) {
        return 34 + (map == 0 ? 0 : 4 * ((map - 1) / 4));
    }

    /**
     * Gives every id a 24 x 24 default, then overrides the ids that need other sizes.
     */
    static void sizes() {
        for (int i = 0; i < 256; i++) {
            size(i, 24, 24);
        }
        size(23, 120, 60);   // logo
        size(24, 240, 320);  // title backdrop
        size(25, 64, 64);    // frames without art of their own
        size(26, 44, 40);    // track pictures
        size(27, 40, 12);    // stat labels
        size(28, 48, 48);    // kart portraits
        size(30, 10, 12);    // menu cursor
        size(31, 20, 10);    // scroll arrows
        size(32, 120, 20);   // screen titles
        size(35, 240, 104);  // menu box
        size(36, 240, 24);   // race HUD bar
        size(38, 152, 60);   // message panel
        size(39, 16, 16);    // egg
        size(42, 150, 76);   // target box
        size(44, 10, 10);    // driver
        size(45, 24, 8);     // jump / bounce
        size(46, 22, 22);    // kart shadow
        size(47, 16, 16);    // coal
        size(48, 16, 16);    // trap
        for (int k = 0; k < 8; k++) {
            size(50 + k, 20, 20);  // kart bodies
        }
        size(58, 6, 6);      // kart nose, shows the heading
        size(203, 40, 20);   // menu backdrop tile
        size(204, 5, 10);
        size(205, 5, 10);
        size(206, 5, 10);
        size(209, 98, 7);    // coal bar
        size(217, 120, 30);  // countdown banners
        size(218, 120, 30);
        for (int i = 219; i <= 226; i++) {
            size(i, 120, 24);  // finish, clear and retry panels
        }
        size(228, 14, 14);
        size(229, 30, 30);
        for (int f = 0; f < 5; f++) {
            // One row of 95 cells for ' '..'~'. For example, font 0 is 95 * 8 = 760 by 11 pixels.
            size(230 + f, 95 * FONT_W[f], FONT_H[f]);
        }
        for (int m = 0; m < 17; m++) {
            // Each minimap scales its track's cell grid by 24/39, rounded down. Track 0 gives 44 *
            // 24 / 39 = 27 by 34 * 24 / 39 = 20.
            size(235 + m, cols(m) * 24 / 39, rows(m) * 24 / 39);  // minimaps
        }
        for (int i = 252; i <= 255; i++) {
            size(i, 10, 10);
        }
    }

    /**
     * Fills the whole W x H image with one opaque colour chosen from the id.
     */
    static BufferedImage plain(int id) {
        BufferedImage img = new BufferedImage(W[id], H[id], BufferedImage.TYPE_INT_ARGB);
        int rgb;
        if (id >= 63 && id <= 199) {
            // The thresholds 91, 135 and 168 are the starts of GROUND's blocks, so ids 63..199
            // fall into world 0..3 by block.
            int world = id < 91 ? 0 : id < 135 ? 1 : id < 168 ? 2 : 3;
            int[] ground = {0x6A8F3A, 0xC8B070, 0xD8B860, 0x704038};
            // Within a world's block, the finish sprite is white, the wall sprite (GROUND + 2) is
            // dark, and every other id takes the world's ground colour.
            rgb = id == FINISH[world] ? 0xF0F0F0 : id == GROUND[world] + 2 ? 0x3A3020 : ground[world];
        } else if (id == 24) {
            rgb = 0x203860;
        } else if (id == 203) {
            rgb = 0x305078;
        } else {
            // Hue steps by 37/256 per id, so neighbouring ids get far-apart colours. For example,
            // id 1 gets hue 37/256 and id 2 gets 74/256. Alpha is dropped here and forced opaque
            // below.
            rgb = Color.HSBtoRGB((id * 37 % 256) / 256f, 0.6f, 0.85f) & 0xFFFFFF;
        }
        for (int y = 0; y < H[id]; y++) {
            for (int x = 0; x < W[id]; x++) {
                img.setRGB(x, y, 0xFF000000 | rgb);
            }
        }
        return img;
    }

    // white glyphs on dark cells, each centred in its cell
    static BufferedImage font(int f) {
        int cw = FONT_W[f];
        int ch = FONT_H[f];
        BufferedImage img = new BufferedImage(95 * cw, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Font font = null;
        java.awt.geom.Rectangle2D box = null;
        // Tries sans-serif sizes 20 down to 5 and keeps the first where "Hgj|" fits in ch - 1
        // pixels of height and "W" in cw - 1 of width. If none fits, the loop ends holding size 5,
        // so font and box are never null afterwards.
        for (int size = 20; size > 4; size--) {
            font = new Font(Font.SANS_SERIF, Font.PLAIN, size);
            box = font.createGlyphVector(g.getFontRenderContext(), "Hgj|").getVisualBounds();
            java.awt.geom.Rectangle2D wide = font.createGlyphVector(g.getFontRenderContext(), "W").getVisualBounds();
            if (box.getHeight() <= ch - 1 && wide.getWidth() <= cw - 1) {
                break;
            }
        }
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics(font);
        // Baseline that centres the sample's visual height in the cell. box.getY() is the negative
        // ascent, so subtracting it moves the baseline down. For example, ch 11, height 9 and y -7
        // give 1 + 7 = 8.
        int base = (ch - (int) box.getHeight()) / 2 - (int) Math.floor(box.getY());
        for (int i = 0; i < 95; i++) {
            String s = String.valueOf((char) (' ' + i));
            // Centres each glyph by its advance width. A glyph wider than the cell gets a negative
            // offset, which the clip then trims.
            int x = i * cw + (cw - fm.stringWidth(s)) / 2;
            // The clip keeps overhanging glyph pixels out of the neighbouring cells.
            g.setClip(i * cw, 0, cw, ch);
            g.setColor(new Color(0x202020));
            g.fillRect(i * cw, 0, cw, ch);
            g.setColor(Color.WHITE);
            g.drawString(s, x, base);
        }
        g.dispose();
        return img;
    }

    /**
     * Writes a minimal little-endian PCM WAV with 800 unsigned 8-bit mono samples at 8000 Hz,
     * which is 0.1 s. DataOutputStream writes big-endian, hence every reverseBytes.
     */
    static void silence(File file) throws IOException {
        int samples = 800;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("RIFF");
        // RIFF chunk size is the 36 header bytes after it plus the data: 36 + 800 = 836.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Audio format 1 (PCM), then 1 channel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate = 8000 samples * 1 byte; then block align 1 and 8 bits per sample.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
            out.writeByte(0x80);
        }
        out.close();
    }

    // ---- x.dat ----

    static void frame(DataOutputStream out, int sprite, int w, int h) throws IOException {
        // Each frame record is 12 bytes: a sprite short, three zero fields, the width as a short
        // and the height as a single byte. Heights used here are at most 48, so they fit.
        out.writeShort(sprite);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(w);
        out.writeByte(h);
    }

    // an animation: frames of {duration, parts (x, y, w, h)..., subs (sprite, x, y)...}
    static class Anim {
        /**
         * w is written twice per animation record. offX and offY go out as single bytes.
         */
        int w = 24, h = 24, offX, offY;
        List<int[][]> frames = new ArrayList<>();

        Anim(int offX, int offY) {
            this.offX = offX;
            this.offY = offY;
        }

        /**
         * part may be null for a frame without a part. Each sub is {sprite, x, y}, stored after
         * the part in slot 0. Returns this so frames chain.
         */
        Anim frame(int[] part, int[]... subs) {
            int[][] f = new int[1 + subs.length][];
            f[0] = part;
            System.arraycopy(subs, 0, f, 1, subs.length);
            frames.add(f);
            return this;
        }
    }

    static void writeDat(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // Writes 358 frame records whose sprite and size repeat the sizes() entries. For example,
        // records 0..16, one per track, show sprite 26 at 44 x 40.
        for (int i = 0; i < 358; i++) {
            if (i <= 16) {
                frame(out, 26, 44, 40);
            } else if (i <= 20) {
                frame(out, 27, 40, 12);
            } else if (i <= 29) {
                frame(out, 28, 48, 48);
            } else if (i == 140 || i == 141) {
                frame(out, 30, 10, 12);
            } else if (i == 142 || i == 143) {
                frame(out, 31, 20, 10);
            } else if (i >= 343 && i <= 348) {
                frame(out, 32, 120, 20);
            } else {
                frame(out, 25, 16, 16);
            }
        }

        // 149 tile groups: two zero shorts and an entry count. Only groups 101, 102, 110 and 111
        // have an entry, each naming one sprite with zero offsets.
        for (int i = 0; i < 149; i++) {
            int sprite = i == 101 ? 35 : i == 102 ? 36 : i == 110 ? 38 : i == 111 ? 42 : -1;
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(sprite < 0 ? 0 : 1);
            if (sprite >= 0) {
                out.writeByte(0);
                out.writeShort(sprite);
                out.writeShort(0);
                out.writeShort(0);
                out.writeByte(0);
            }
        }

        // Slots left null here are filled with one empty frame below, so all 91 are written.
        Anim[] anims = new Anim[91];
        for (int i = 0; i < 8; i++) {
            // Kart i owns three slots: driver at i, shadow at 14 + i and body at 57 + i, which
            // span 0..7, 14..21 and 57..64.
            anims[i] = new Anim(12, 12).frame(null, new int[] {44, 7, 7});           // driver
            anims[14 + i] = new Anim(12, 12).frame(null, new int[] {46, 3, 3});      // shadow
            Anim kart = new Anim(12, 12);
            // 16 headings 22.5 degrees apart put the nose on a radius-8 circle round (9, 9).
            // Heading 0 gives (9, 1) at the top, and heading 4 gives (17, 9) to the right; y grows
            // downward, so the headings turn clockwise.
            for (int h = 0; h < 16; h++) {
                double a = h * Math.PI / 8;
                kart.frame(new int[] {2, 2, 20, 20}, new int[] {50 + i, 2, 2},
                        new int[] {58, 9 + (int) Math.round(8 * Math.sin(a)), 9 - (int) Math.round(8 * Math.cos(a))});
            }
            anims[57 + i] = kart;
        }
        // Two-frame bobs. These two animations are the only ones written with frame duration 2
        // instead of 5.
        anims[12] = new Anim(12, 12).frame(null, new int[] {45, 0, -6}).frame(null, new int[] {45, 0, -10});
        anims[13] = new Anim(12, 12).frame(null, new int[] {47, 4, -14}).frame(null, new int[] {47, 4, -18});
        anims[40] = new Anim(0, 0).frame(new int[] {4, 4, 16, 16}, new int[] {39, 4, 4});
        anims[41] = new Anim(0, 0);
        for (int f = 0; f < 4; f++) {
            // The egg rises 4 pixels a frame: y goes 4, 0, -4, -8.
            anims[41].frame(null, new int[] {39, 4, 4 - 4 * f});
        }
        anims[43] = new Anim(0, 0).frame(new int[] {4, 4, 16, 16}, new int[] {47, 4, 4});
        // Slot 43 ends with 9 frames: the coal frame, then 8 empty ones.
        for (int f = 1; f <= 8; f++) {
            anims[43].frame(null);  // taken
        }
        for (int t = 44; t <= 46; t++) {
            // Traps alternate the sprite and its part between x 2 and x 6.
            anims[t] = new Anim(0, 0).frame(new int[] {2, 4, 16, 16}, new int[] {48, 2, 4})
                    .frame(new int[] {6, 4, 16, 16}, new int[] {48, 6, 4});
        }
        for (int m = 0; m < 17; m++) {
            anims[74 + m] = new Anim(0, 0).frame(null, new int[] {235 + m, 0, 0});
            // Minimap animations take their sprite's size instead of the 24 x 24 default.
            anims[74 + m].w = W[235 + m];
            anims[74 + m].h = H[235 + m];
        }
        int frames = 0;
        for (int i = 0; i < 91; i++) {
            if (anims[i] == null) {
                anims[i] = new Anim(0, 0).frame(null);
            }
            frames += anims[i].frames.size();
        }
        // Pads slot 70 with empty frames until the total reaches 731. A total already above 731 is
        // left as it is.
        while (frames < 731) {  // the frame tables are sized to 731 frames in all
            anims[70].frame(null);
            frames++;
        }
        for (int i = 0; i < 91; i++) {
            Anim a = anims[i];
            out.writeShort(a.w);
            out.writeShort(a.w);
            out.writeShort(a.h);
            out.writeByte(a.offX);
            out.writeByte(a.offY);
            out.writeShort(a.frames.size());
            for (int[][] f : a.frames) {
                // Frame duration byte.
                out.writeByte(i == 12 || i == 13 ? 2 : 5);
                // Part count (0 or 1), then the part's four shorts.
                out.writeShort(f[0] == null ? 0 : 1);
                if (f[0] != null) {
                    for (int v : f[0]) {
                        out.writeShort(v);
                    }
                }
                // Sub count, then 8 bytes per sub: a zero byte, sprite, x, y and another zero
                // byte.
                out.writeShort(f.length - 1);
                for (int s = 1; s < f.length; s++) {
                    out.writeByte(0);
                    out.writeShort(f[s][0]);
                    out.writeShort(f[s][1]);
                    out.writeShort(f[s][2]);
                    out.writeByte(0);
                }
            }
        }
        // All 256 widths, then all 256 heights, after the animations.
        for (int i = 0; i < 256; i++) {
            out.writeShort(W[i]);
        }
        for (int i = 0; i < 256; i++) {
            out.writeShort(H[i]);
        }
        out.close();
    }

    // ---- x.map ----

    static void writeMap(File file) throws IOException {
        // Built in memory first so its length can go into the header ahead of it. It holds 60
        // identical object records.
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(objects);
        for (int i = 0; i < 60; i++) {
            o.write(new byte[] {0, 0, 0, 0, 0, 1});
            o.writeShort(1);         // one entry: its offsets are the gate ends' (objects 34..53)
            o.writeByte(1);
            o.writeShort(25);
            o.writeByte(12);
            o.writeByte(12);
            o.writeShort(0);
        }
        // Tracks are also built before writing, so their 17 lengths can precede the data.
        byte[][] maps = new byte[17][];
        for (int m = 0; m < 17; m++) {
            maps[m] = track(m);
        }
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // Header is a zero int, the object block length and the 17 track lengths, followed by the
        // blocks in that order. Summing the lengths locates each track.
        out.writeInt(0);
        out.writeInt(objects.size());
        for (int m = 0; m < 17; m++) {
            out.writeInt(maps[m].length);
        }
        out.write(objects.toByteArray());
        for (int m = 0; m < 17; m++) {
            out.write(maps[m]);
        }
        out.close();
    }

    // the cells across the ring at one place on the loop: lane 0..3
    static int[] slotCell(int[] slot, int lane) {
        // Steps across four cells, from end 0 at lane 0 to end 1 at lane 3, rounding down. For
        // example, {14, 6, 14, 9} at lane 2 gives (14, 6 + 3 * 2 / 3) = (14, 8).
        return new int[] {slot[0] + (slot[2] - slot[0]) * lane / 3, slot[1] + (slot[3] - slot[1]) * lane / 3};
    }

    // a ring 4 tiles wide between a 6-tile border and an inner block; driven clockwise from the finish line
    static byte[] track(int m) throws IOException {
        int c = cols(m);
        int r = rows(m);
        int world = m == 0 ? 0 : (m - 1) / 4;
        boolean[] wall = new boolean[c * r];
        for (int y = 0; y < r; y++) {
            for (int x = 0; x < c; x++) {
                // On track 0 (44 x 34) the free ring is columns 6..9 and 34..37 plus rows 6..9 and
                // 24..27.
                wall[y * c + x] = x < 6 || y < 6 || x >= c - 6 || y >= r - 6
                        || (x >= 10 && x < c - 10 && y >= 10 && y < r - 10);
            }
        }
        // places across the straights in driving order, for the objects: {x0, y0, x1, y1} from one wall to the other
        List<int[]> slots = new ArrayList<>();
        // The slots run clockwise: the top from past the finish to the right, down the right,
        // leftward along the bottom, up the left, and back along the top. Corner squares and
        // columns FINISH_COL - 1..FINISH_COL + 1 are skipped. Track 0 gets 20 + 14 + 24 + 14 + 1 =
        // 73 slots.
        for (int x = FINISH_COL + 2; x <= c - 11; x++) {
            slots.add(new int[] {x, 6, x, 9});
        }
        for (int y = 10; y <= r - 11; y++) {
            slots.add(new int[] {c - 10, y, c - 7, y});
        }
        for (int x = c - 11; x >= 10; x--) {
            slots.add(new int[] {x, r - 10, x, r - 7});
        }
        for (int y = r - 11; y >= 10; y--) {
            slots.add(new int[] {6, y, 9, y});
        }
        for (int x = 10; x <= FINISH_COL - 2; x++) {
            slots.add(new int[] {x, 6, x, 9});
        }
        int n = slots.size();

        int[] ground = new int[c * r];
        int[] objects = new int[c * r];
        int[] gates = new int[c * r];
        java.util.Arrays.fill(objects, -1);
        java.util.Arrays.fill(gates, -1);
        for (int i = 0; i < c * r; i++) {
            // Values 0, 1 and 2 index the ground layer's three shapes: ground, finish and wall.
            ground[i] = wall[i] ? 2 : (i % c == FINISH_COL ? 1 : 0);
        }
        // the gates: the start, three more on the top straight, four on each other straight, and the corners
        int[][] places = new int[20][];
        // On track 0, top gates 0..3 fall at x = 14 + k * 19 / 4, which is 14, 18, 23, 28. Right
        // gates 5..8 fall at y = 10 + (k + 1) * 13 / 5, which is 12, 15, 17, 20.
        for (int k = 0; k < 4; k++) {
            int x = FINISH_COL + 2 + k * (c - 13 - FINISH_COL) / 4;
            places[k] = new int[] {x, 6, x, 9};
            int y = 10 + (k + 1) * (r - 21) / 5;
            places[5 + k] = new int[] {c - 10, y, c - 7, y};
            x = c - 11 - (k + 1) * (c - 21) / 5;
            places[10 + k] = new int[] {x, r - 10, x, r - 7};
            y = r - 11 - (k + 1) * (r - 21) / 5;
            places[15 + k] = new int[] {6, y, 9, y};
        }
        // Gates 4, 9, 14 and 19 sit diagonally across the four corner squares.
        places[4] = new int[] {c - 7, 6, c - 10, 9};
        places[9] = new int[] {c - 7, r - 7, c - 10, r - 10};
        places[14] = new int[] {6, r - 7, 9, r - 10};
        places[19] = new int[] {6, 6, 9, 9};
        for (int g = 0; g < 20; g++) {
            // Only a gate's two end cells carry its number; the cells between stay empty.
            gates[places[g][1] * c + places[g][0]] = g;
            gates[places[g][3] * c + places[g][2]] = g;
        }
        // objects: 0 egg (40), 1 coal (43), 2..4 traps (44..46)
        for (int k = 1; k < 8; k += 2) {
            for (int lane = 1; lane < 3; lane++) {
                int[] cell = slotCell(slots.get(k * n / 8), lane);
                objects[cell[1] * c + cell[0]] = 1;
            }
        }
        // Tracks with m % 4 == 2 get 30 eggs and m % 4 == 3 get 40. Track 0 and the rest get none.
        int eggs = m == 0 ? 0 : m % 4 == 2 ? 30 : m % 4 == 3 ? 40 : 0;
        for (int j = 0; j < eggs; j++) {
            // Eggs spread evenly from slot 1, alternating lanes 1 and 2, and never replace a coal
            // cell.
            int[] cell = slotCell(slots.get(1 + j * (n - 1) / eggs), 1 + j % 2);
            if (objects[cell[1] * c + cell[0]] < 0) {
                objects[cell[1] * c + cell[0]] = 0;
            }
        }
        if (m != 0 && m % 4 == 0) {
            for (int t = 0; t < 3; t++) {
                // On tracks with m % 4 == 0 other than 0, traps 2..4 go at n/4, n/2 and 3n/4,
                // overwriting whatever is there.
                int[] cell = slotCell(slots.get((t + 1) * n / 4), 1 + t % 2);
                objects[cell[1] * c + cell[0]] = 2 + t;
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(c);
        out.writeShort(r);
        out.writeShort(24);
        out.writeShort(24);
        out.writeByte(0);
        out.writeShort(255);
        // 5 matches the number of layers written below: the wall layer and four shape layers.
        out.writeShort(5);
        // layer 0: the wall grid, in runs: positive runs of walls, negative of free cells
        out.writeByte(2);
        out.writeByte(1);
        out.writeShort(m);
        for (int i = 0; i < wall.length; ) {
            int run = 1;
            // Runs are capped at 127 so each fits a signed byte. On track 0, the 264 wall cells of
            // the top six rows plus 6 at the start of row 6 give 127, 127, 16.
            while (i + run < wall.length && wall[i + run] == wall[i] && run < 127) {
                run++;
            }
            out.writeByte(wall[i] ? run : -run);
            i += run;
        }
        int[] none = new int[c * r];
        java.util.Arrays.fill(none, -1);
        // Layer numbers m * 4..m * 4 + 3 are distinct across tracks. Object values 0..4 select the
        // five shapes in order.
        layer(out, m * 4, new int[][] {{3, 40}, {3, 43}, {3, 44}, {3, 45}, {3, 46}}, objects);
        // An all-empty layer, encoded as runs of empty cells only.
        layer(out, m * 4 + 1, new int[0][], none);
        layer(out, m * 4 + 2, new int[][] {{0, GROUND[world]}, {0, FINISH[world]}, {0, GROUND[world] + 2}}, ground);
        int[][] gateShapes = new int[20][];
        for (int g = 0; g < 20; g++) {
            // 20 gate shapes, numbered 34..53 in gate order.
            gateShapes[g] = new int[] {0, 34 + g};
        }
        layer(out, m * 4 + 3, gateShapes, gates);
        return bytes.toByteArray();
    }

    // a layer of shapes: -n a run of n empty cells, k one cell of shape k - 1, 0 n k a run of n cells of shape k - 1
    static void layer(DataOutputStream out, int number, int[][] shapes, int[] cells) throws IOException {
        out.writeByte(0);
        out.writeByte(1);
        out.writeShort(number);
        out.writeShort(shapes.length);
        for (int[] s : shapes) {
            out.writeByte(s[0]);
            out.writeShort(s[1]);
        }
        // Packs runs of equal cells, up to 127 long. For example, cells -1, -1, -1, 2, 2, 0 encode
        // as -3, then 0 2 3, then 1.
        for (int i = 0; i < cells.length; ) {
            int v = cells[i];
            int run = 1;
            while (i + run < cells.length && cells[i + run] == v && run < 127) {
                run++;
            }
            if (v < 0) {
                out.writeByte(-run);
            } else if (run == 1) {
                out.writeByte(v + 1);
            } else {
                out.writeByte(0);
                out.writeByte(run);
                out.writeByte(v + 1);
            }
            i += run;
        }
    }
}
