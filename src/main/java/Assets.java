// the fonts' glyph tables and the saved progress, kept in one record store
public final class Assets {
    // glyphs ' '..'~' of the font sprites, each one cell wide: 230 large, 231 score, 232 time, 233 small, 234 medium
    public static final byte[] largeFontWidths = cells(8);
    /**
     * Each glyph starts where the previous ones end, so with 8-pixel cells glyph 'A' (index 33)
     * starts at 33 * 8 = 264 in the sprite strip.
     */
    public static final short[] largeFontPixels = offsets(largeFontWidths);
    public static final byte[] scoreFontWidths = cells(9);
    public static final short[] scoreFontPixels = offsets(scoreFontWidths);
    public static final byte[] timeFontWidths = cells(6);
    public static final short[] timeFontPixels = offsets(timeFontWidths);
    public static final byte[] smallFontWidths = cells(8);
    public static final short[] smallFontPixels = offsets(smallFontWidths);
    public static final byte[] mediumFontWidths = cells(9);
    public static final short[] mediumFontPixels = offsets(mediumFontWidths);

    private static final String STORE = "StoneAgeRacing";
    /**
     * All progress lives in this one record of the store.
     */
    private static final int RECORD = 1;

    public static boolean hasSave;
    public static boolean tutorialMode;

    public Assets() {
        // Loads progress into RaceScreen's static arrays. A record of 0 or 1 bytes counts as no
        // save, and first-run progress is set in memory without writing anything.
        byte[] data = RecordStoreUtil.readRecord(STORE, RECORD);
        hasSave = data.length > 1;
        if (hasSave) {
            int p = 0;
            // Bytes 0..67: one 4-byte time per track, 17 tracks.
            for (int i = 0; i < 17; i++, p += 4) {
                RaceScreen.bestTimes[i] = RecordStoreUtil.bytesToInt(data[p], data[p + 1], data[p + 2], data[p + 3]);
            }
            for (int i = 0; i < 17; i++) {
                // Bytes 68..101: two flags per track, cleared first and task second; a flag counts
                // as set only when its byte is 1.
                RaceScreen.trackCleared[i] = data[p++] == 1;
                RaceScreen.taskDone[i] = data[p++] == 1;
            }
            for (int i = 0; i < 8; i++) {
                // Bytes 102..109: one unlock flag per kart.
                RaceScreen.unlockedKarts[i] = data[p++] == 1;
            }
        } else {
            firstRunProgress();
        }
    }

    private static byte[] cells(int width) {
        // 95 entries, one per character from ' ' to '~'.
        byte[] widths = new byte[95];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = (byte) width;
        }
        return widths;
    }

    private static short[] offsets(byte[] widths) {
        // offsets[0] stays 0. The largest start, 94 * 9 = 846, fits easily in a short.
        short[] offsets = new short[widths.length];
        for (int i = 1; i < widths.length; i++) {
            offsets[i] = (short) (offsets[i - 1] + widths[i - 1]);
        }
        return offsets;
    }

    // karts Shield and Armour, cups 1 and 5 open, no times, no tasks
    private static void firstRunProgress() {
        // Sets memory only: nothing is written to the store, and hasSave is left as it was.
        for (int i = 0; i < 17; i++) {
            RaceScreen.bestTimes[i] = 0;
            RaceScreen.trackCleared[i] = i == 1 || i == 5;
            RaceScreen.taskDone[i] = false;
        }
        for (int i = 0; i < 8; i++) {
            RaceScreen.unlockedKarts[i] = i == 0 || i == 2;
        }
    }

    private static void writeProgress() {
        // 68 + 34 + 8 = 110 bytes, in the same layout the constructor reads.
        byte[] data = new byte[17 * 4 + 17 * 2 + 8];
        int p = 0;
        for (int i = 0; i < 17; i++, p += 4) {
            System.arraycopy(RecordStoreUtil.intToBytes(RaceScreen.bestTimes[i]), 0, data, p, 4);
        }
        for (int i = 0; i < 17; i++) {
            data[p++] = (byte) (RaceScreen.trackCleared[i] ? 1 : 0);
            data[p++] = (byte) (RaceScreen.taskDone[i] ? 1 : 0);
        }
        for (int i = 0; i < 8; i++) {
            data[p++] = (byte) (RaceScreen.unlockedKarts[i] ? 1 : 0);
        }
        if (!RecordStoreUtil.recordStoreExists(STORE)) {
            RecordStoreUtil.createRecordStore(STORE);
        }
        // If setRecord reports failure, for example before any record exists, the data is added as
        // a new record.
        if (!RecordStoreUtil.setRecord(STORE, RECORD, data)) {
            RecordStoreUtil.addRecord(STORE, data);
        }
    }

    public static void saveProgress() {
        writeProgress();
        // Set after the write, so code that checks hasSave later sees the saved progress.
        hasSave = true;
    }

    // YES to "erase all saved game records": first-run progress, tutorial on
    public void tutorialStart() {
        // Only memory changes here; the store keeps the old progress until clearSaveData writes.
        firstRunProgress();
        tutorialMode = true;
    }

    public static void clearSaveData() {
        // Stores the in-memory progress exactly as it stands and resets nothing itself, so the
        // caller must reset the progress first if the store is to be erased.
        tutorialMode = false;
        writeProgress();
    }
}
