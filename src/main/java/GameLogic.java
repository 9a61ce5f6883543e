/*
 * Holds one looping MIDI player per track in a static array. load builds players from the
 * /musicN.mid resources, and play stops the current track before it starts its own. current
 * records the track that started, or -1 for none. Failures at any step are swallowed and leave a
 * null player or current at -1.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music: nine MIDI tracks, one playing at a time. GameCanvas.runCommand calls it.
 */
public final class GameLogic {
    private static final Player[] players = new Player[9];
    private static int current = -1;

    /**
     * Prepares the players of all tracks.
     */
    public static void load() {
        for (int i = 0; i < players.length; i++) {
            load(i);
        }
    }

    public static void load(int track) {
        try {
            Player player = Manager.createPlayer(GameLogic.class.getResourceAsStream("/music" + track + ".mid"),
                    "audio/midi");
            player.realize();
            player.prefetch();
            // A loop count of -1 repeats the track without end.
            player.setLoopCount(-1);
            players[track] = player;
        } catch (Exception e) {
        }
    }

    /**
     * Plays track, stopping the one before.
     */
    public final void play(int track) {
        stop();
        if (players[track] == null || players[track].getState() == Player.CLOSED) {
            load(track);
        }
        try {
            players[track].start();
            // current is set only after start succeeds, so a track that fails leaves -1 and
            // isPlaying false.
            current = track;
        } catch (Exception e) {
        }
    }

    /**
     * Whether a track is playing.
     */
    public static boolean isPlaying() {
        return current >= 0 && players[current].getState() == Player.STARTED;
    }

    public static void stop() {
        if (current >= 0) {
            try {
                players[current].stop();
            } catch (Exception e) {
            }
            current = -1;
        }
    }

    /**
     * Whether the music has ended: no track is playing.
     */
    public final boolean isStopped() {
        return !isPlaying();
    }
}
