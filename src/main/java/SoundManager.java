/*
 * Plays one sound resource at a time through a single MMAPI Player and vibrates the device through
 * the Display. The sound and vibration settings are kept here. play always closes the current
 * player first, so a new sound cuts off the old one, and while sound is off it stops there and
 * plays nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// the game's sounds /0.wav../5.wav: 0 title, 1 race screen opens, 2 track starts, 3 results, 4 ending, 5 finish line
public final class SoundManager {
    /**
     * Set from outside this class; vibrate does nothing while it is null.
     */
    static Display display;
    private static boolean soundOn;
    private static boolean vibrationOn = true;
    private static Player player;

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setSoundOn(boolean on) {
        soundOn = on;
    }

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void setVibrationOn(boolean on) {
        vibrationOn = on;
    }

    public static void play(int id, boolean loop) {
        stop();
        if (!soundOn) {
            return;
        }
        try {
            player = Manager.createPlayer(SoundManager.class.getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
            // A loop count of -1 repeats until stop() closes the player.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception ex) {
            // Any failure while creating or starting the player closes whatever was made and
            // leaves the game silent instead of throwing.
            stop();
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
    }

    public static void vibrate() {
        if (display != null) {
            display.vibrate(300);
        }
    }
}
