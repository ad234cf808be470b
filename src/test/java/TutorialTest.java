/*
 * starts a new game and accepts the tutorial with two SOFT_LEFT taps, which opens track 0 with the
 * race in state 3. Once the kart reaches its state 4 the race is in state 10. After FIRE the lap
 * is driven until the race leaves 10, passing through 5 to the results at 7. FIRE there clears
 * tutorial mode, leaves a save and opens the mode menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void oneLapDrivenEndsTheTutorialAndOkSavesAndOpensTheModeMenu() throws Exception {
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitForScreen(16);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitForScreen(13);
        final Object race = Phone.current();
        assertEquals(3, Phone.num(race, "state"));
        assertEquals(0, ((Number) Phone.stat("RaceScreen", "trackId")).intValue());
        Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(Driver.kart(), "state") == 4;
            }
        }, 5000);
        assertEquals(10, Phone.num(race, "state"));
        // the controls message holds the kart until a key
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.num(Driver.kart(), "state"));

        Driver.driveWhile(race, 10, 60000);
        assertEquals(5, Phone.num(race, "state"));
        Phone.waitFor(new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.num(race, "state") == 7;
            }
        }, 6000);
        assertEquals("Tutorial Ended!", ((String[]) Phone.get(race, "resultLines"))[1]);
        Phone.tap(Phone.FIRE);
        Phone.waitForScreen(3);
        assertEquals(false, ((Boolean) Phone.stat("Assets", "tutorialMode")).booleanValue());
        assertTrue(((Boolean) Phone.stat("Assets", "hasSave")).booleanValue());
    }
}
