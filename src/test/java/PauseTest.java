/*
 * takes one race out through each exit and back in: the pause menu, its second row, its third row
 * to the title menu, the race's own SOFT_LEFT and a system hideNotify. Every return to screen 13
 * checks that it is the same race object and that it is racing again, so nothing along the way
 * restarted it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import org.junit.Test;

public class PauseTest {
    static Object race;

    static void back(int screen) throws Exception {
        Phone.waitForScreen(screen);
        if (screen == 13) {
            assertSame("the same race", race, Phone.current());
            assertEquals(4, Phone.num(race, "state"));
        }
    }

    @Test
    public void pauseMenuSettingsBackToTitleAndHidingKeepTheRaceToResume() throws Exception {
        Phone.toMainMenu();
        race = Phone.modeRace(0);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.waitState(race, 4);
        Phone.press(Phone.UP);
        Thread.sleep(1000);
        Phone.release(Phone.UP);

        Phone.tap(Phone.SOFT_RIGHT);
        back(6);
        int x = Phone.num(Driver.kart(), "x");
        int time = ((int[]) Phone.get(Driver.kart(), "lapCounts"))[0];
        Thread.sleep(500);
        // lapCounts[0] of the player's kart serves as the race clock; half a second in the pause
        // menu must leave it unchanged
        assertEquals("the race stands still", time, ((int[]) Phone.get(Driver.kart(), "lapCounts"))[0]);
        Phone.tap(Phone.FIRE);
        back(13);
        // between pause and resume the kart may drift at most 30 on x
        assertEquals(x, Phone.num(Driver.kart(), "x"), 30);

        Phone.tap(Phone.SOFT_RIGHT);
        back(6);
        // choose counts DOWN taps from the top row, so the pause menu's cursor must be on its top
        // row every time it opens
        Phone.choose(1);
        back(5);
        Phone.tap(Phone.SOFT_RIGHT);
        back(6);
        Phone.choose(2);
        back(15);
        assertEquals("Resume Game", ((String[]) Phone.get(Phone.current(), "items"))[0]);
        Phone.tap(Phone.FIRE);
        back(13);

        Phone.tap(Phone.SOFT_LEFT);
        back(15);
        Phone.tap(Phone.FIRE);
        back(13);

        Method hide = Phone.type("ScreenCanvas").getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(Phone.display());
        back(6);
    }
}
