/*
 * Plays MIDI music through MMAPI players held in one static array, primary tracks first and
 * secondary tracks after primaryCount. load creates the players from resource names. Each start
 * closes every player and reloads the whole set, so the names in MatchCanvas.soundSlots and
 * musicNames must match the counts. currentIndex tracks the last started slot and is -1 when none.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer
{
    private static GameMIDlet midlet;
    private static boolean enabled;
    private static int primaryCount;
    private static int secondaryCount;
    private static int currentIndex;
    /**
     * Rebuilt on every load; the six slots made by the constructor are replaced.
     */
    private static Player[] players;

    public static void setEnabled(boolean state)
    {
        enabled = state;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void load(String[] primary, int primaryLen, String[] secondary, int secondaryLen)
    {
        try
        {
            players = new Player[primaryLen + secondaryLen];
            int loop1 = 0;
            try
            {
                while (loop1 < primaryLen)
                {
                    players[loop1] = Manager.createPlayer(
                        GameMIDlet.getMIDletResourceAsStream("/" + primary[loop1] + ".mid"), "audio/midi");
                    loop1++;
                }
            }
            catch (Exception e)
            {
                // If any primary track fails, the ones already made are closed and primaryLen
                // becomes 0, so secondary tracks are placed from slot 0.
                for (int j = 0; j < loop1; j++)
                {
                    try { players[j].close(); } catch (Exception ex) {}
                    players[j] = null;
                }
                primaryLen = 0;
            }
            try
            {
                loop1 = 0;
                while (loop1 < secondaryLen)
                {
                    players[primaryLen + loop1] = Manager.createPlayer(
                        GameMIDlet.getMIDletResourceAsStream("/" + secondary[loop1] + ".mid"), "audio/midi");
                    loop1++;
                }
            }
            catch (Exception e)
            {
                // A secondary failure only zeroes the count; players created before it stay in the
                // array.
                secondaryLen = 0;
            }
            primaryCount = primaryLen;
            secondaryCount = secondaryLen;
        }
        catch (Exception e) {}
    }

    public static boolean hasSecondaryTracks()
    {
        if (secondaryCount > 0)
        {
            return true;
        }
        return false;
    }

    public static void playPrimary(int index, boolean loop)
    {
        if (index < 0 || index >= primaryCount)
        {
            return;
        }
        startTrack(index, loop);
    }

    public static void playSecondary(int index, boolean loop)
    {
        if (index < 0 || index >= secondaryCount)
        {
            return;
        }
        startTrack(index + primaryCount, loop);
    }

    public static boolean isPlaying()
    {
        // STARTED is the MMAPI state of a playing player; this returns false when nothing was
        // started.
        return currentIndex >= 0 && players[currentIndex] != null
            && players[currentIndex].getState() == Player.STARTED;
    }

    public static void stopCurrent()
    {
        try
        {
            // Stops and deallocates but keeps the player open, so it can be restarted;
            // currentIndex is cleared only if stop and deallocate succeed.
            if (currentIndex >= 0)
            {
                players[currentIndex].stop();
                players[currentIndex].deallocate();
            }
            currentIndex = -1;
        }
        catch (Exception e) {}
    }

    public static void stopAll()
    {
        try
        {
            // Closes every loaded player; currentIndex is left unchanged.
            for (int idx = 0; idx < primaryCount + secondaryCount; idx++)
            {
                if (players[idx] != null)
                {
                    players[idx].stop();
                    players[idx].close();
                }
            }
        }
        catch (Exception e) {}
    }

    // Closes every player and reloads them all before starting the requested track.
    private static void startTrack(int index, boolean loop)
    {
        // When disabled, or when the slot is empty, nothing is stopped or started.
        if (!enabled)
        {
            return;
        }
        if (players[index] != null)
        {
            try
            {
                MatchCanvas.soundStatus = " ";
                // Frees all players first, then reloads the whole set so the target slot holds a
                // fresh player.
                for (int i = 0; i < players.length; i++)
                {
                    if (players[i] == null) continue;
                    try
                    {
                        players[i].deallocate();
                        players[i].close();
                    }
                    catch (Exception ex) {}
                }
                System.gc();
                load(MatchCanvas.soundSlots, primaryCount, MatchCanvas.musicNames, secondaryCount);
                if (loop)
                {
                    // MMAPI loop counts are totals, so 2 plays the track twice and 1 plays it
                    // once.
                    players[index].setLoopCount(2);
                }
                else
                {
                    players[index].setLoopCount(1);
                }
                players[index].prefetch();
                players[index].start();
                System.gc();
                // Debug status: the slot index and the player's numeric state.
                MatchCanvas.soundStatus = "" + index + " " + players[index].getState();
            }
            catch (Exception e) {}
            // Set even when starting threw.
            currentIndex = index;
        }
    }

    public MusicPlayer(GameMIDlet app)
    {
        midlet = app;
        // Counts start at 0, so the play methods ignore every index until load runs.
        currentIndex = -1;
        primaryCount = 0;
        secondaryCount = 0;
        enabled = true;
        players = new Player[6];
    }
}
