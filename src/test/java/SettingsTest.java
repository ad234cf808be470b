/*
 * opens the settings from the main menu and flips sound and vibration with FIRE on the first two
 * rows. The flips must take effect only on SOFT_RIGHT, which also returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
    static boolean is(String method) throws Exception {
        return ((Boolean) Phone.type("SoundManager").getMethod(method).invoke(null)).booleanValue();
    }

    @Test
    public void fireTogglesSoundAndVibrationAndConfirmAppliesBoth() throws Exception {
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.waitForScreen(4);
        boolean vibration = is("isVibrationOn");
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        // nothing applied before Confirm
        assertEquals(false, is("isSoundOn"));
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForScreen(15);
        // toMainMenu had turned sound off, so it reads on here
        assertEquals(true, is("isSoundOn"));
        assertEquals(!vibration, is("isVibrationOn"));
    }
}
