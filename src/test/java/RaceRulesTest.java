/*
 * a single race, started once for all tests, is kept racing. Each test places karts or sets their
 * fields while holding the display's monitor, lets one tick run, and then reads the outcome under
 * the same lock. The tests share the race and the static karts array. Before each test the race
 * goes back to state 4 with trackUnlocked cleared, because opensTrack leaves the race in state 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the rules a race rests on, checked on a championship race of track 1
public class RaceRulesTest {
    static Object race;
    static Object[] karts;

    @BeforeClass
    public static void race() throws Exception {
        Phone.toMainMenu();
        race = Phone.modeRace(0);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 4);
        karts = (Object[]) Phone.stat("RaceScreen", "karts");
    }

    @Before
    public void racing() throws Exception {
        synchronized (Phone.display()) {
            Phone.set(race, "state", Integer.valueOf(4));
            Phone.set(race, "trackUnlocked", Boolean.FALSE);
        }
    }

    static void put(Object kart, int x, int y, int heading, int speed) throws Exception {
        // fx and fy are set to a hundred times x and y so that both position fields name the same
        // point, e.g. x 300 gives fx 30000
        Phone.set(kart, "fx", Integer.valueOf(x * 100));
        Phone.set(kart, "fy", Integer.valueOf(y * 100));
        Phone.set(kart, "x", Integer.valueOf(x));
        Phone.set(kart, "y", Integer.valueOf(y));
        Phone.set(kart, "heading", Integer.valueOf(heading));
        Phone.set(kart, "speed", Integer.valueOf(speed));
    }

    static void set(Object target, String field, int value) throws Exception {
        Phone.set(target, field, Integer.valueOf(value));
    }

    // lets one race tick run; the caller then holds the display's lock
    static void oneTick() throws Exception {
        // the three lapCounts of kart 0 are summed, and the wait ends when the sum changes, which
        // is taken as one tick having run; it gives up after two seconds
        final int[] laps = (int[]) Phone.get(karts[0], "lapCounts");
        final int before = laps[0] + laps[1] + laps[2];
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return laps[0] + laps[1] + laps[2] != before;
            }
        }, 2000);
    }

    static int middle(Object kart, String ends, int gate) throws Exception {
        int[][] e = (int[][]) Phone.get(kart, ends);
        return (e[gate][0] + e[gate][1]) / 2;
    }

    @Test
    public void aLapCountsAtTheFinishLineOnlyAfterAllGates() throws Exception {
        Object kart = karts[0];
        synchronized (Phone.display()) {
            // the point 300,180 (12 * 24 + 12 and 7 * 24 + 12); with nextGate 5 the gates are not
            // all passed, so no lap may count there
            put(kart, 12 * 24 + 12, 7 * 24 + 12, 12, 0);
            set(kart, "nextGate", 5);
            set(kart, "lapsDone", 0);
        }
        oneTick();
        synchronized (Phone.display()) {
            assertEquals(0, Phone.num(kart, "lapsDone"));
            assertEquals(5, Phone.num(kart, "nextGate"));
            set(kart, "nextGate", 20);
        }
        // with nextGate at 20 the same spot completes the lap, so lapsDone rises to 1 and nextGate
        // wraps to 0
        oneTick();
        synchronized (Phone.display()) {
            assertEquals(1, Phone.num(kart, "lapsDone"));
            assertEquals(0, Phone.num(kart, "nextGate"));
        }
    }

    @Test
    public void placesGoByLapsThenGatesThenDistanceAndAMissedGateIsLast() throws Exception {
        synchronized (Phone.display()) {
            for (int i = 0; i < 4; i++) {
                set(karts[i], "lapsDone", i < 2 ? 1 : 2);
                Phone.set(karts[i], "skipCheckpoint", Boolean.valueOf(i == 3));
            }
            set(karts[0], "nextGate", 5);
            put(karts[0], middle(karts[0], "gateX", 5), middle(karts[0], "gateY", 5), 8, 0);
            set(karts[1], "nextGate", 5);
            put(karts[1], middle(karts[1], "gateX", 2), middle(karts[1], "gateY", 2), 4, 0);
            set(karts[2], "nextGate", 1);
            set(karts[3], "nextGate", 8);
        }
        oneTick();
        synchronized (Phone.display()) {
            // kart 2 leads on two laps. Karts 0 and 1 tie on laps and next gate, and kart 0,
            // placed at gate 5 against kart 1 at gate 2, is ahead on distance. Kart 3 also has two
            // laps but carries skipCheckpoint, so it ranks behind kart 0 and shares place 3 with
            // kart 1.
            assertEquals(1, Phone.num(karts[2], "place"));
            assertEquals(2, Phone.num(karts[0], "place"));
            assertEquals(3, Phone.num(karts[1], "place"));
            assertEquals(3, Phone.num(karts[3], "place"));
        }
    }

    @Test
    public void aWallStopsTheKartOutsideIt() throws Exception {
        Object kart = karts[0];
        synchronized (Phone.display()) {
            // 492,156 at speed 12 with heading 0; after one tick the kart must still be at y 144
            // or more, be bouncing, and have kept at most half its speed
            put(kart, 20 * 24 + 12, 6 * 24 + 12, 0, 12);
        }
        oneTick();
        synchronized (Phone.display()) {
            assertTrue(Phone.num(kart, "y") >= 6 * 24);
            assertTrue(((Boolean) Phone.get(kart, "bouncing")).booleanValue());
            assertTrue(Phone.num(kart, "speed") <= 6);
        }
    }

    @Test
    public void coalDrainsAnEmptyKartCrawlsAndACoalItemRefills() throws Exception {
        Object kart = karts[0];
        synchronized (Phone.display()) {
            put(kart, 20 * 24, 6 * 24 + 12, 4, 0);
            set(kart, "coal", 1);
        }
        // three seconds of UP burn the single unit of coal, after which the kart keeps to speed 2
        // or less
        Phone.press(Phone.UP);
        Thread.sleep(3000);
        Phone.release(Phone.UP);
        int[] boxes = (int[]) Phone.stat("GameAssets", "hitBoxes");
        int[] taken = (int[]) Phone.stat("GameAssets", "hitCounters");
        synchronized (Phone.display()) {
            assertEquals(0, Phone.num(kart, "coal"));
            assertTrue(Phone.num(kart, "speed") <= 2);
            int coal = 0;
            // hitBoxes holds five ints per box: a kind, two x bounds and two y bounds. hitCounters
            // holds one entry per box, hence coal / 5. The kart is moved to the centre of the
            // first kind-43 box whose counter is 0.
            while (boxes[coal] != 43 || taken[coal / 5] != 0) {
                coal += 5;
            }
            put(kart, (boxes[coal + 1] + boxes[coal + 2]) / 2, (boxes[coal + 3] + boxes[coal + 4]) / 2, 4, 0);
        }
        oneTick();
        synchronized (Phone.display()) {
            assertEquals(Phone.num(kart, "maxCoal"), Phone.num(kart, "coal"));
        }
    }

    /**
     * sets the track and kart 0's points, jumps the race to state 7, waits 300 ms, and then reads
     * whether the race set trackUnlocked
     */
    static boolean opensTrack(int track, int points) throws Exception {
        synchronized (Phone.display()) {
            Phone.setStat("RaceScreen", "trackId", Integer.valueOf(track));
            set(karts[0], "points", points);
            Phone.set(race, "trackUnlocked", Boolean.FALSE);
            set(race, "state", 7);
        }
        Thread.sleep(300);
        synchronized (Phone.display()) {
            return ((Boolean) Phone.get(race, "trackUnlocked")).booleanValue();
        }
    }

    @Test
    public void theNextTrackOpensAtItsClearanceScoreAndACupsLastForTheHighest() throws Exception {
        // track 1 opens at 4 points, track 2 at 12 and track 11 at 26, and one point less fails
        // each time
        assertFalse(opensTrack(1, 3));
        assertTrue(opensTrack(1, 4));
        assertFalse(opensTrack(2, 11));
        assertTrue(opensTrack(2, 12));
        assertFalse(opensTrack(11, 25));
        assertTrue(opensTrack(11, 26));
        synchronized (Phone.display()) {
            for (int i = 1; i < 4; i++) {
                set(karts[i], "points", 30);
            }
        }
        // with the other three karts at 30, track 4 needs 30 as well, 29 failing, so the score
        // must reach the highest among the karts
        assertFalse(opensTrack(4, 29));
        assertTrue(opensTrack(4, 30));
    }
}
