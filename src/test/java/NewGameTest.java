/*
 * drives New Game twice. On a fresh start, SOFT_RIGHT at the first prompt goes back to the main
 * menu. After a progress save, SOFT_LEFT at the prompt resets the progress to the first run's
 * before the tutorial question is asked. Declining the tutorial must open the mode menu, with
 * tutorial mode off and the reset progress written to record 1 of the game's store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    /**
     * the text rows of whichever screen is current, read from its items field
     */
    static String[] items() throws Exception {
        return (String[]) Phone.get(Phone.current(), "items");
    }

    @Test
    public void eraseConfirmWithOrWithoutASaveThenDecliningTheTutorialWritesTheProgressAndOpensTheModeMenu() throws Exception {
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitForScreen(16);
        assertEquals("saved game records", items()[1]);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForScreen(15);

        // over a saved game New Game asks before it erases
        ((boolean[]) Phone.stat("RaceScreen", "unlockedKarts"))[5] = true;
        Phone.type("Assets").getMethod("saveProgress").invoke(null);
        Phone.choose(0);
        Phone.waitForScreen(16);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals("start the tutorial?", items()[1]);
        // the progress is back to the first run's
        assertEquals(false, ((boolean[]) Phone.stat("RaceScreen", "unlockedKarts"))[5]);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
        assertEquals(false, ((Boolean) Phone.stat("Assets", "tutorialMode")).booleanValue());
        byte[] record = (byte[]) Phone.type("RecordStoreUtil").getMethod("readRecord", String.class, int.class)
                .invoke(null, "StoneAgeRacing", Integer.valueOf(1));
        assertTrue("progress written", record.length > 1);
        // the record's last eight bytes must read 1,0,1,0,0,0,0,0, the same pattern as the
        // first-run unlockedKarts in RestartTest, so the kart 5 set before the erase is off in
        // storage as well
        assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, 0}, copyOfEnd(record, 8));
    }

    /**
     * the last n bytes of data; n must lie between 0 and data.length, or System.arraycopy throws
     * an IndexOutOfBoundsException
     */
    static byte[] copyOfEnd(byte[] data, int n) {
        byte[] end = new byte[n];
        System.arraycopy(data, data.length - n, end, 0, n);
        return end;
    }
}
