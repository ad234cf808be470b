/*
 * Runs the active GameScreen on one background thread started by showNotify. Each pass ticks and
 * paints screens[currentScreen] into an off-screen Graphics while holding the canvas lock, then
 * requests a repaint that copies the buffer to the device. Key events and hideNotify take the same
 * lock, so they never run during a tick or paint. exitGame clears loop, so run() ends after its
 * current pass.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the full-screen canvas that runs the current screen: one tick and one paint every 100 ms
public abstract class ScreenCanvas
        extends Canvas implements Runnable {

    protected GameScreen[] screens;
    protected byte currentScreen;
    private final MIDlet game;
    /**
     * The game's own Graphics class, not the lcdui one that paint() receives.
     */
    private final Graphics graphics;
    private Thread loop;

    protected ScreenCanvas(MIDlet game, short width, short height) {
        this.game = game;
        setFullScreenMode(true);
        graphics = new Graphics(width, height);
        // Set here because SoundManager keeps the Display statically.
        SoundManager.display = Display.getDisplay(game);
    }

    public final Graphics getGraphics() {
        return graphics;
    }

    public final int getCurrentScreen() {
        return currentScreen;
    }

    public final String getAppProperty(String key) {
        return game.getAppProperty(key);
    }

    public final void exitGame() {
        loop = null;
        SoundManager.stop();
        game.notifyDestroyed();
    }

    public final void run() {
        Thread self = Thread.currentThread();
        // The loop ends once loop no longer refers to this thread.
        while (loop == self) {
            long started = System.currentTimeMillis();
            synchronized (this) {
                screens[currentScreen].tick();
                screens[currentScreen].paint(graphics);
                graphics.flush();
            }
            repaint();
            // Sleeps for the rest of the 100 ms, and at least 1 ms. A 30 ms pass sleeps 70 ms, and
            // a 120 ms pass sleeps 1 ms.
            long rest = 100 - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected final void paint(javax.microedition.lcdui.Graphics g) {
        graphics.copyTo(g);
    }

    protected final void showNotify() {
        // Starts a thread only when none is running.
        if (loop == null) {
            loop = new Thread(this);
            loop.start();
        }
    }

    protected final synchronized void hideNotify() {
        screens[currentScreen].stopAudio();
    }

    protected final synchronized void keyPressed(int keyCode) {
        screens[currentScreen].handleKey(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode) {
        screens[currentScreen].cancelPending(keyCode);
    }
}
