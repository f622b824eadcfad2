/*
 * Plays sound effects and music from one array of media players, with all state static and shared.
 * load creates WAV players for effects and MIDI players for music from resources, prefetches them,
 * then records both counts; playEffect and playMusic map an index into that array and go through
 * playPlayer. Sound starts disabled after construction, so setEnabled(true) is needed before
 * anything plays. stopCurrent stops the last started sound and release stops and closes every
 * player.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class FifaSound {
    private static GameMIDlet midlet;
    /**
     * Checked only in playPlayer, so stopping and releasing work while disabled.
     */
    private static boolean enabled;
    private static int effectCount;
    private static int musicCount;
    /**
     * Slot of the last sound started, or -1 when none.
     */
    private static int currentIndex;
    /**
     * Effects fill slots 0..effectCount-1 and music follows, so music track j sits in slot
     * effectCount + j.
     */
    private static Player[] players;
    public static void setEnabled(boolean bl) {
        enabled = bl;
    }
    public static boolean isEnabled() {
        return enabled;
    }
    /**
     * A failing effect leaves only its own slot null, but one failure in the music loop discards
     * all music.
     */
    public static void load(String[] effectNames, int effectCount, String[] musicNames, int musicCount) {
        try {
            FifaSound.players = new Player[effectCount + musicCount];
            for (int j = 0; j < effectCount; ++j) {
                try {
                    // fails when no midlet has been set
                    FifaSound.midlet.getClass();
                    FifaSound.players[j] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream(new StringBuffer().append("/").append(effectNames[j]).append(".wav").toString()), "audio/x-wav");
                }
                catch (Exception exception) {
                    FifaSound.players[j] = null;
                }
            }
            try {
                for (int j = 0; j < musicCount; ++j) {
                    FifaSound.midlet.getClass();
                    FifaSound.players[effectCount + j] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream(new StringBuffer().append("/").append(musicNames[j]).append(".mid").toString()), "audio/midi");
                }
            }
            catch (Exception exception) {
                for (int j = effectCount; j < FifaSound.players.length; ++j) {
                    if (FifaSound.players[j] != null) {
                        FifaSound.players[j].close();
                        FifaSound.players[j] = null;
                    }
                }
                musicCount = 0;
            }
            // Each prefetch failure, including the exception from an empty slot, is ignored so the
            // remaining slots are still prefetched.
            for (int j = 0; j < effectCount + musicCount; ++j) {
                try {
                    FifaSound.players[j].prefetch();
                }
                catch (Exception exception) {
                    // empty catch block
                }

            }
            // Counts are stored last, so the play methods reject every index until load has
            // finished.
            FifaSound.effectCount = effectCount;
            FifaSound.musicCount = musicCount;
        }
        catch (Exception exception) {
            // empty catch block
        }
    }
    public static boolean hasMusic() {
        if (FifaSound.musicCount > 0) return true;
        return false;
    }
    /**
     * Before load both counts are zero, so these calls return at once; a true flag makes the sound
     * loop.
     */
    public static void playEffect(int n, boolean bl) {
        if (n < 0) return;
        if (n >= FifaSound.effectCount) return;
        FifaSound.playPlayer(n, bl);
    }
    public static void playMusic(int n, boolean bl) {
        if (n < 0) return;
        if (n >= FifaSound.musicCount) return;
        FifaSound.playPlayer(n + FifaSound.effectCount, bl);
    }
    /**
     * If stop throws, the index keeps its old value.
     */
    public static void stopCurrent() {
        try {
            if (FifaSound.currentIndex >= 0) {
                FifaSound.players[FifaSound.currentIndex].stop();
            }
            FifaSound.currentIndex = -1;
        }
        catch (Exception exception) {
            // empty catch block
        }
    }
    public static void release() {
        try {
            // Skips null slots; players are kept, not cleared.
            for (int j = 0; j < FifaSound.effectCount + FifaSound.musicCount; ++j) {
                if (FifaSound.players[j] == null) continue;
                FifaSound.players[j].stop();
                FifaSound.players[j].close();
            }
        }
        catch (Exception exception) {
            // empty catch block
        }
    }
    /**
     * A request arriving while the recorded sound is STARTED is dropped, not queued; a null slot
     * is ignored.
     */
    private static void playPlayer(int n, boolean bl) {
        if (!FifaSound.enabled) return;
        Player player = FifaSound.players[n];
        if (player != null) {
            try {
                // do not interrupt a sound that is still playing
                if (FifaSound.currentIndex < 0 || FifaSound.players[FifaSound.currentIndex].getState() != Player.STARTED) {
                    if (bl) {
                        // A loop count of -1 repeats until stopped; 1 plays once.
                        player.setLoopCount(-1);
                    }
                    else {
                        player.setLoopCount(1);
                    }
                    player.start();
                    // Recorded only when started, so later calls check the sound actually playing.
                    FifaSound.currentIndex = n;
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Clears counts and current index but leaves the players array as it was.
     */
    public FifaSound(GameMIDlet midlet) {
        FifaSound.midlet = midlet;
        FifaSound.currentIndex = -1;
        FifaSound.effectCount = 0;
        FifaSound.musicCount = 0;
        FifaSound.enabled = false;
    }
}
