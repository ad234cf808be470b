/*
 * plays Task Mode races that must fail. On track 4 a trap box brings the retry prompt, where LEFT,
 * FIRE restarts the race with the clock at 0. Forcing the clock to 500 brings the prompt again,
 * where RIGHT, FIRE gives the results with the task not done. On track 2 every egg is taken away
 * first, so the race ends with none collected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskFailTest {
    @Test
    public void aTrapOrTheTimeRunningOutOffersRetryYesRestartsNoGivesTheResults() throws Exception {
        Phone.toMainMenu();
        ((boolean[]) Phone.stat("RaceScreen", "trackCleared"))[4] = true;
        Object race = TaskModeTest.toTrack(4);
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 4);
        Object kart = Driver.kart();
        assertEquals(2, Phone.num(kart, "taskKind"));

        int[] boxes = (int[]) Phone.stat("GameAssets", "hitBoxes");
        int trap = 0;
        // the kind is the first of each box's five ints, and the first box of kind 44 is the trap
        // the kart is moved onto
        while (boxes[trap] != 44) {
            trap += 5;
        }
        synchronized (Phone.display()) {
            RaceRulesTest.put(kart, (boxes[trap + 1] + boxes[trap + 2]) / 2, (boxes[trap + 3] + boxes[trap + 4]) / 2, 4, 0);
        }
        Phone.waitState(race, 6);
        Thread.sleep(600);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 3);
        assertTrue(((Boolean) Phone.get(kart, "inRace")).booleanValue());
        assertEquals(0, ((int[]) Phone.get(kart, "lapCounts"))[0]);

        Phone.waitState(race, 4);
        // once the race is running again, lapCounts[0] is set to 500 under the display's lock,
        // which is enough for the task's time to run out
        synchronized (Phone.display()) {
            ((int[]) Phone.get(kart, "lapCounts"))[0] = 500;
        }
        Phone.waitState(race, 6);
        Thread.sleep(600);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 7);
        assertFalse(((Boolean) Phone.get(race, "taskAccomplished")).booleanValue());
        assertFalse(((boolean[]) Phone.stat("RaceScreen", "taskDone"))[4]);
    }

    @Test
    public void tooFewEggsAtTheFinishFailTheTask() throws Exception {
        Phone.toMainMenu();
        ((boolean[]) Phone.stat("RaceScreen", "trackCleared"))[2] = true;
        Object race = TaskModeTest.toTrack(2);
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 4);
        int[] boxes = (int[]) Phone.stat("GameAssets", "hitBoxes");
        int[] taken = (int[]) Phone.stat("GameAssets", "hitCounters");
        synchronized (Phone.display()) {
            // 60 boxes of five ints each are scanned; hitCounters is indexed per box, so taken[i]
            // belongs to boxes[i * 5]
            for (int i = 0; i < 60; i++) {
                if (boxes[i * 5] == 40) {
                    taken[i] = 8;  // every egg gone
                }
            }
        }
        Driver.driveWhile(race, 4, 70000);
        assertEquals(0, Phone.num(Driver.kart(), "eggCount"));
        Phone.waitState(race, 7);
        assertFalse(((Boolean) Phone.get(race, "taskAccomplished")).booleanValue());
        assertFalse(((boolean[]) Phone.stat("RaceScreen", "taskDone"))[2]);
    }
}
