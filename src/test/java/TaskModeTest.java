/*
 * completes the egg task of track 2 in Task Mode while the cup's other three tasks are already
 * done, then checks the result, the kart unlock and the saved record. toTrack is shared with
 * TaskFailTest to reach any track of the first cup's grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskModeTest {
    // Task Mode, the first kart, the first cup's grid, then RIGHT/DOWN to the track
    static Object toTrack(int track) throws Exception {
        Object race = Phone.modeRace(1);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(2, Phone.num(race, "state"));
        // the grid is two by two: track 1 needs no key, 2 needs RIGHT, 3 needs DOWN, 4 needs DOWN
        // then RIGHT; any other track fails the selectedTrack check
        if (track > 2) {
            Phone.tap(Phone.DOWN);
        }
        if (track % 2 == 0) {
            Phone.tap(Phone.RIGHT);
        }
        assertEquals(track, Phone.num(race, "selectedTrack"));
        return race;
    }

    @Test
    public void anEggTaskAccomplishedIsMarkedSavedAndTheCupsFourTasksUnlockItsKart() throws Exception {
        Phone.toMainMenu();
        ((boolean[]) Phone.stat("RaceScreen", "trackCleared"))[2] = true;
        // tasks 1, 3 and 4 are marked done, so finishing task 2 completes all four and unlocks
        // kart 1
        boolean[] done = (boolean[]) Phone.stat("RaceScreen", "taskDone");
        done[1] = true;
        done[3] = true;
        done[4] = true;
        Object race = toTrack(2);
        assertEquals("Get 20 eggs and", ((String[]) Phone.get(race, "taskLines"))[1]);
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 3);
        Object kart = Driver.kart();
        assertEquals(1, Phone.num(kart, "taskKind"));
        assertEquals(20, Phone.num(kart, "targetEggs"));
        Phone.waitState(race, 4);

        Driver.driveWhile(race, 4, 70000);
        assertTrue("eggs taken: " + Phone.num(kart, "eggCount"), Phone.num(kart, "eggCount") >= 20);
        assertTrue(((Boolean) Phone.get(race, "taskAccomplished")).booleanValue());
        assertTrue(done[2]);
        assertTrue(((boolean[]) Phone.stat("RaceScreen", "unlockedKarts"))[1]);
        assertEquals("Kart Axe Unlocked!", Phone.get(race, "unlockMessage"));
        Phone.waitState(race, 7);
        Phone.tap(Phone.FIRE);
        byte[] record = (byte[]) Phone.type("RecordStoreUtil").getMethod("readRecord", String.class, int.class)
                .invoke(null, "StoneAgeRacing", Integer.valueOf(1));
        // byte 17 * 4 + 2 * 2 + 1, which is 73, of record 1 must read 1
        assertEquals("task 2 saved", 1, record[17 * 4 + 2 * 2 + 1]);
        Phone.waitState(race, 1);
    }
}
