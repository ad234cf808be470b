import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class StoneAgeRacing
        extends MIDlet {

    private GameDisplay display;

    protected void startApp() {
        if (display == null) {
            display = new GameDisplay(this, (byte) 0, (short) 240, (short) 320);
        }
        Display.getDisplay(this).setCurrent(display);
    }

    protected void pauseApp() {
        // the canvas' hideNotify pauses a race and stops the sound
    }

    protected void destroyApp(boolean unconditional) {
        SoundManager.stop();
    }
}
