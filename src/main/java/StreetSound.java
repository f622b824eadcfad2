/*
 * Plays sound effects and music from a single static array of media players. load builds WAV
 * players for the effect names and MIDI players for the music names, prefetches them and stores
 * both counts; playEffect and playMusic translate an index into that array and call playPlayer,
 * which starts the sound only if the last one started is not still playing. Sound is enabled from
 * construction, so effects play as soon as load has run. release stops, closes and empties every
 * slot, after which play calls find nothing to start.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class StreetSound {
    private static GameMIDlet midlet;

    /**
     * Consulted only by playPlayer; stop and release ignore it.
     */
    private static boolean enabled;
    private static int effectCount;
    private static int musicCount;
    /**
     * Slot of the last started player, -1 when nothing has started or after stopCurrent.
     */
    private static int currentIndex;

    /**
     * Effects occupy the low slots and music follows, so music track i is slot effectCount + i.
     */
    private static Player[] players;
    public static void setEnabled(boolean bl) {
        enabled = bl;
    }
    public static boolean isEnabled() {
        return enabled;
    }
    /**
     * An effect that cannot be created leaves just its slot null and loading continues.
     */
    public static void load(String[] effectNames, int effectCount, String[] musicNames, int musicCount) {
        try {
            StreetSound.players = new Player[effectCount + musicCount];
            for (int i = 0; i < effectCount; ++i) {
                try {
                    // fails when no midlet has been set
                    StreetSound.midlet.getClass();
                    StreetSound.players[i] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream("/" + effectNames[i] + ".wav"), "audio/x-wav");
                }
                catch (Exception exception) {
                    StreetSound.players[i] = null;
                }
            }
            try {
                for (int i = 0; i < musicCount; ++i) {
                    StreetSound.midlet.getClass();
                    StreetSound.players[effectCount + i] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream("/" + musicNames[i] + ".mid"), "audio/midi");
                }
            }
            catch (Exception exception) {
                // Music loading is all or nothing; music players already created are closed and the
                // counts exclude the music range.
                for (int i = effectCount; i < StreetSound.players.length; ++i) {
                    if (StreetSound.players[i] != null) {
                        StreetSound.players[i].close();
                        StreetSound.players[i] = null;
                    }
                }
                musicCount = 0;
            }
            // A prefetch failure, including on an empty slot, is ignored so the others still
            // prefetch.
            for (int i = 0; i < effectCount + musicCount; ++i) {
                try {
                    StreetSound.players[i].prefetch();
                }
                catch (Exception exception) {
                    // empty catch block
                }

            }
            // The counts are set only at the end, so the play methods refuse every index until
            // this point.
            StreetSound.effectCount = effectCount;
            StreetSound.musicCount = musicCount;
        }
        catch (Exception ex) { }
    }
    public static boolean hasMusic() {
        if (StreetSound.musicCount > 0) return true;
        return false;
    }
    /**
     * Out-of-range indexes return silently; with zero counts before load, every call does.
     */
    public static void playEffect(int n, boolean bl) {
        if (n < 0) return;
        if (n >= StreetSound.effectCount) return;
        StreetSound.playPlayer(n, bl);
    }
    public static void playMusic(int n, boolean bl) {
        if (n < 0) return;
        if (n >= StreetSound.musicCount) return;
        StreetSound.playPlayer(n + StreetSound.effectCount, bl);
    }
    /**
     * When stop throws, the index is not reset.
     */
    public static void stopCurrent() {
        try {
            if (StreetSound.currentIndex >= 0) {
                StreetSound.players[StreetSound.currentIndex].stop();
            }
            StreetSound.currentIndex = -1;
        }
        catch (Exception exception) {
            // empty catch block
        }
    }
    /**
     * Counts are left unchanged, so later play calls still reach playPlayer and stop at the null
     * slot.
     */
    public static void release() {
        try {
            // Null slots are skipped so later players are still closed.
            for (int i = 0; i < StreetSound.effectCount + StreetSound.musicCount; ++i) {
                if (StreetSound.players[i] == null) continue;
                StreetSound.players[i].stop();
                StreetSound.players[i].close();
                StreetSound.players[i] = null;
            }
            return;
        }
        catch (Exception ex) {
            return;
        }
    }
    /**
     * While the recorded player is STARTED, the request is dropped rather than queued.
     */
    private static void playPlayer(int index, boolean loop) {
        Player tempPlayer;
        if (!StreetSound.enabled) return;
        if ((tempPlayer = StreetSound.players[index]) != null) {
            try {
                // do not interrupt a sound that is still playing
                if (StreetSound.currentIndex < 0 || StreetSound.players[StreetSound.currentIndex].getState() != Player.STARTED) {
                    if (loop) {
                        // A loop count of 2 plays the sound twice, not endlessly.
                        tempPlayer.setLoopCount(2);
                    } else {
                        tempPlayer.setLoopCount(1);
                    }
                    tempPlayer.start();
                    // The index is recorded only when the sound is started.
                    StreetSound.currentIndex = index;
                }
            }
            catch (Exception exception) {
                // empty catch block
            }
        }
    }

    /**
     * Resets counts and current index; the players array is not touched.
     */
    public StreetSound(GameMIDlet midlet) {
        StreetSound.midlet = midlet;
        StreetSound.currentIndex = -1;
        StreetSound.effectCount = 0;
        StreetSound.musicCount = 0;
        StreetSound.enabled = true;
    }
}
