/*
 * Checks the main menu: its six entries in order, that DOWN stops at the last entry rather than
 * wrapping, and that UP moves back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownMoveOverTheEntriesAndExitEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Object menu = Phone.current();
        String[] items = (String[]) Phone.get(menu, "items");
        assertEquals("New Game,Continue,Clear Record,Settings,Instructions,About", String.join(",", items));
        for (int i = 0; i < 7; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(5, Phone.num(menu, "selected"));
        // While selected is 5, the cursor sits on row 2 of the menu's rows.
        assertEquals(2, Phone.num(menu, "cursorRow"));
        Phone.tap(Phone.UP);
        assertEquals(4, Phone.num(menu, "selected"));
        Object display = Phone.display();
        Phone.tap(Phone.SOFT_RIGHT);
        // The right soft key on this menu leaves the display with no loop running.
        assertNull(Phone.get(display, "loop"));
    }
}
