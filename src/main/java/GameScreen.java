/**
 * Contract for one screen: start, tick, paint, keys, audio stop.
 */
public interface GameScreen {
    void start();

    void flushGraphics();

    void stopAudio();

    void tick();

    void paint(Graphics g);

    void cancelPending(int keyCode);

    void handleKey(int keyCode);
}
