import javax.microedition.midlet.MIDlet;

public final class GameDisplay
        extends ScreenCanvas {

    public GameDisplay(MIDlet game, byte screen,short width, short height) {
        super(game,width,height);
        state = new Assets();
        getGraphics().setBuffered(true);
        // Indexed directly by screen number, so valid screens are 0 to 17, and the same slot is
        // where a screen kept by lock mode 1 stays.
        screens = new GameScreen[18];
        GameAssets.loadSpriteData();
        setScreen(screen);
    }

    /**
     * Flushes the screen being left and drops it unless lock mode 1 keeps it. It then creates the
     * target screen, a RaceScreen for 13 and a MenuScreen for every other listed number, unless
     * lock mode 2 reuses the object already in that slot. Finally it starts the target; the method
     * is synchronized so two switches cannot interleave.
     */
    public final synchronized void setScreen(byte screen) {
        if (screens[currentScreen] != null) {
            screens[currentScreen].flushGraphics();
        }
        if(lockMode!=1) {
            screens[currentScreen]=null;
        }
        currentScreen = screen;
        if (lockMode != 2) {
            switch (screen) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            	screens[screen] = new MenuScreen(this, state);
                break;
            case 13:
                screens[screen] = new RaceScreen(this, state);
                break;
            }
        }
        screens[screen].start();
    }

    // 1 keeps the screen being left, 2 reuses the existing target screen
    private byte lockMode = 0;
    public final void setLockMode(byte mode) {
        lockMode=mode;
    }
    public final int getLockMode() {
        return lockMode;
    }

    private Assets state;
}
