/*
 * After a save is written, Continue opens screen 13 with its state 0, and the right soft key leads
 * on to screen 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void withASavedGameContinueOpensTheKartSelect() throws Exception {
        Phone.toMainMenu();
        Phone.type("Assets").getMethod("saveProgress").invoke(null);
        Phone.choose(1);
        Phone.waitForScreen(13);
        assertEquals(0, Phone.num(Phone.current(), "state"));
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForScreen(3);
    }
}
