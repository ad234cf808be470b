/*
 * From a fresh main menu, Continue opens screen 3 listing Championship, Task Mode and Free Mode,
 * and the right soft key leads to screen 15.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeMenuTest {
    @Test
    public void continueWithoutASavedGameOpensTheModeMenu() throws Exception {
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.waitForScreen(3);
        assertEquals("Championship,Task Mode,Free Mode", String.join(",", (String[]) Phone.get(Phone.current(), "items")));
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForScreen(15);
    }
}
