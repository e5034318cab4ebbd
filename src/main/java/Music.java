import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects through MMAPI. A sound plays only while GameCanvas.soundLevel is 1 (the menus and
 * the start-up question set it); where the device cannot play, the game stays silent.
 */
public final class Music {
    public static boolean muted;

    private static final String[] FILES = { "/sound/0.wav" };
    /**
     * One player per file; id indexes both arrays.
     */
    private static final Player[] players = new Player[FILES.length];

    public static void play(byte id) {
        // Only soundLevel decides whether a sound plays here.
        if (GameCanvas.soundLevel != 1) {
            return;
        }
        try {
            Player p = players[id];
            // The player is created on first use and kept. A failed creation leaves the slot null,
            // so the next call tries again.
            if (p == null) {
                p = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(FILES[id]), "audio/x-wav");
                p.realize();
                p.prefetch();
                players[id] = p;
            } else {
                // Rewinds a sound that is still playing so it starts over.
                p.stop();
                p.setMediaTime(0);
            }
            p.start();
        } catch (Exception e) {
        }
    }

    public static void stop(int id) {
        if (players[id] != null) {
            try {
                players[id].stop();
            } catch (Exception e) {
            }
        }
    }

    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }

    /** Level 0 mutes and stops every sound; level 1 lets sounds play again. */
    public static void setLevel(int level) {
        muted = level == 0;
        if (muted) {
            stopAll();
        }
    }
}
