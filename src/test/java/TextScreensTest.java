/*
 * opens the instructions and holds DOWN for 1.3 s, so the selection must repeat at least three
 * steps and stop once released. It then opens the About screen, where the version line must appear
 * twice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextScreensTest {
    @Test
    public void instructionsScrollWhileHeldAndAboutShowsTheManifestVersion() throws Exception {
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitForScreen(8);
        Object text = Phone.current();
        assertTrue(((String[]) Phone.get(text, "items")).length > 6);
        Phone.press(Phone.DOWN);
        Thread.sleep(1300);
        Phone.release(Phone.DOWN);
        int scrolled = Phone.num(text, "selected");
        assertTrue("repeats while held: " + scrolled, scrolled >= 3);
        Thread.sleep(800);
        // a repeat that outlived the key would move selected during these 800 ms
        assertEquals(scrolled, Phone.num(text, "selected"));
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForScreen(15);

        Phone.choose(5);
        Phone.waitForScreen(9);
        int versions = 0;
        String[] lines = (String[]) Phone.get(Phone.current(), "items");
        for (int i = 0; i < lines.length; i++) {
            versions += lines[i].equals("V.1.0.0") ? 1 : 0;
        }
        assertEquals("the written version and the manifest's", 2, versions);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForScreen(15);
    }
}
