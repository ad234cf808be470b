/*
 * Runs one free-mode race on track 1, shortened by putting the player on the last lap. Finishing
 * must keep a best time equal to the sum of the lap tick counts, write it to the store, and return
 * the race screen to state 1, track select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreeModeTest {
    @Test
    public void aRaceOnAnOpenTrackKeepsAndSavesTheBestTimeAndReturnsToTheTrackSelect() throws Exception {
        Phone.toMainMenu();
        Object race = Phone.modeRace(2);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(2, Phone.num(race, "state"));
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 4);
        Object kart = Driver.kart();
        synchronized (Phone.display()) {
            // Only the last lap is driven, so the test finishes quickly; ticks counted before this
            // write still stay in lapCounts[0].
            Phone.set(kart, "lapsDone", Integer.valueOf(2));  // the last lap
        }
        Driver.driveWhile(race, 4, 60000);
        // Copied before the next screens run, because a kart reset zeroes this array in place.
        int[] laps = ((int[]) Phone.get(kart, "lapCounts")).clone();
        Phone.waitState(race, 7);
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.num(race, "state"));
        int best = ((int[]) Phone.stat("RaceScreen", "bestTimes"))[1];
        assertTrue(best > 0);
        assertEquals(laps[0] + laps[1] + laps[2], best);
        assertEquals(best, ClearRecordTest.savedTime(1));
    }
}
