/*
 * MIDlet entry point: creates a 240 x 320 GameDisplay on first start, shows it again on each
 * resume, and stops sound on pause or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class StoneAgeRacing
        extends MIDlet {

    private GameDisplay display;

    protected void startApp() {
        // Only the first start builds the display, so a resume keeps its state.
        if (display == null) {
            display = new GameDisplay(this, (byte) 0, (short) 240, (short) 320);
        }
        Display.getDisplay(this).setCurrent(display);
    }

    // the canvas' hideNotify pauses a race
    protected void pauseApp() {
        SoundManager.stop();
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.stop();
    }
}
