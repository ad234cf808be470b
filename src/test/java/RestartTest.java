/*
 * starts the game with file-backed record stores, changes several progress arrays, saves, and then
 * starts a second MIDlet in the same JVM. The second start must report a save and show each
 * changed value, so the progress survives a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RestartTest {
    @Test
    public void savedProgressIsThereAfterTheGameIsStartedAgain() throws Exception {
        // record stores in files, under a home of the test's own
        java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        // user.home points at a fresh temporary directory, so each run begins with no earlier
        // records
        System.setProperty("user.home", home.getPath());
        Phone.toMainMenu("--rms", "file");
        // a first start: the first-run progress, no saved game
        assertEquals(false, ((Boolean) Phone.stat("Assets", "hasSave")).booleanValue());
        assertArrayEquals(new boolean[] {true, false, true, false, false, false, false, false},
                (boolean[]) Phone.stat("RaceScreen", "unlockedKarts"));
        boolean[] cleared = (boolean[]) Phone.stat("RaceScreen", "trackCleared");
        // tracks 1 and 5 start cleared while 2 and 9 do not; track 2 is set below so that its
        // change can be seen after the restart
        assertTrue(cleared[1] && cleared[5] && !cleared[2] && !cleared[9]);

        ((int[]) Phone.stat("RaceScreen", "bestTimes"))[3] = 1234;
        cleared[2] = true;
        ((boolean[]) Phone.stat("RaceScreen", "taskDone"))[7] = true;
        ((boolean[]) Phone.stat("RaceScreen", "unlockedKarts"))[4] = true;
        Phone.type("Assets").getMethod("saveProgress").invoke(null);
        Object first = Phone.display();
        Phone.tap(Phone.SOFT_RIGHT);

        Phone.start("--rms", "file");
        // a different GameDisplay, so every value checked below comes from the second MIDlet's
        // static fields
        assertNotSame(first, Phone.display());
        assertEquals(true, ((Boolean) Phone.stat("Assets", "hasSave")).booleanValue());
        assertEquals(1234, ((int[]) Phone.stat("RaceScreen", "bestTimes"))[3]);
        assertTrue(((boolean[]) Phone.stat("RaceScreen", "trackCleared"))[2]);
        assertTrue(((boolean[]) Phone.stat("RaceScreen", "taskDone"))[7]);
        assertTrue(((boolean[]) Phone.stat("RaceScreen", "unlockedKarts"))[4]);
    }
}
