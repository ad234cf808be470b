/*
 * walks the start-up path: screen 0 right after launch, SOFT_LEFT turning sound on and opening
 * screen 1, then screen 2, where DOWN counts as any key and opens the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void soundPromptLoadingLogoAndAnyKeyOpenTheMainMenu() throws Exception {
        Phone.start();
        assertEquals(0, Phone.screen());
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitForScreen(1);
        // the loading screen loaded the sprites outside the tracks' blocks
        Object[] sprites = (Object[]) Phone.get(Phone.call(Phone.display(), "getGraphics"), "sprites");
        assertTrue(sprites[0] != null && sprites[62] != null && sprites[200] != null && sprites[255] != null);
        assertTrue(((Boolean) Phone.type("SoundManager").getMethod("isSoundOn").invoke(null)).booleanValue());
        Phone.waitForScreen(2);
        Phone.tap(Phone.DOWN);
        Phone.waitForScreen(15);
    }
}
