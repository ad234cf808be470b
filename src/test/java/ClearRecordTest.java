/*
 * Checks the Clear Record entry. After its confirmation screen (10), the right soft key returns to
 * screen 15 with the best times untouched. The left soft key zeroes them in memory and also in the
 * stored record, which is read straight back from the record store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClearRecordTest {
    static int savedTime(int track) throws Exception {
        byte[] r = (byte[]) Phone.type("RecordStoreUtil").getMethod("readRecord", String.class, int.class)
                .invoke(null, "StoneAgeRacing", Integer.valueOf(1));
        // Rebuilds a track's time from its 4 bytes at track * 4, with the first byte as the most
        // significant.
        return (r[track * 4] & 0xFF) << 24 | (r[track * 4 + 1] & 0xFF) << 16 | (r[track * 4 + 2] & 0xFF) << 8 | (r[track * 4 + 3] & 0xFF);
    }

    @Test
    public void yesZeroesAndWritesTheBestTimesNoLeavesThem() throws Exception {
        Phone.toMainMenu();
        int[] times = (int[]) Phone.stat("RaceScreen", "bestTimes");
        times[2] = 700;
        times[16] = 900;
        // Writes 700 and 900 to the store first, so the final check shows the zero was really
        // written and did not just stay in memory.
        Phone.type("Assets").getMethod("saveProgress").invoke(null);
        Phone.choose(2);
        Phone.waitForScreen(10);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForScreen(15);
        assertEquals(700, times[2]);

        Phone.choose(2);
        Phone.waitForScreen(10);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitForScreen(15);
        assertEquals(0, times[2]);
        assertEquals(0, times[16]);
        assertEquals(0, savedTime(16));
    }
}
