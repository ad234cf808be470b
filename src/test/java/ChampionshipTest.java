/*
 * Plays a whole championship race through the phone's keys, then checks what follows the finish.
 * The checks are: ticks counted on every lap, points matching the finishing place, track 1 marked
 * cleared, a best time equal to the sum of the three lap counts, a save written, and the move on
 * to track 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {
    @Test
    public void aThreeLapRaceScoresByPlaceOpensTheTrackSavesAndStartsTheNext() throws Exception {
        Phone.toMainMenu();
        Object race = Phone.modeRace(0);
        // kart select: Axe is locked and not taken
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.num(race, "kartIndex"));
        // FIRE on the locked kart leaves the select screen in state 0; only after moving back up
        // does FIRE advance to state 1.
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.num(race, "state"));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.num(race, "state"));
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 4);
        assertEquals(1, ((Number) Phone.stat("RaceScreen", "trackId")).intValue());

        // Allows 150 seconds for Driver to complete all three laps.
        Driver.driveWhile(race, 4, 150000);
        Object kart = Driver.kart();
        int[] laps = (int[]) Phone.get(kart, "lapCounts");
        assertEquals(3, Phone.num(kart, "lapsDone"));
        assertTrue(laps[0] > 0 && laps[1] > 0 && laps[2] > 0);
        Phone.waitState(race, 7);
        int place = Phone.num(kart, "place");
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 8);
        // The place is read at the results state, before FIRE, and the points awarded must match
        // that slot of pointsPerPlace.
        assertEquals(((int[]) Phone.stat("RaceScreen", "pointsPerPlace"))[place], Phone.num(kart, "points"));
        assertTrue(((boolean[]) Phone.stat("RaceScreen", "trackCleared"))[1]);
        // The stored best time is the total of the per-lap tick counts, not a time in seconds.
        assertEquals(laps[0] + laps[1] + laps[2], ((int[]) Phone.stat("RaceScreen", "bestTimes"))[1]);
        assertTrue(((Boolean) Phone.stat("Assets", "hasSave")).booleanValue());
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 3);
        assertEquals(2, ((Number) Phone.stat("RaceScreen", "trackId")).intValue());
    }
}
