/*
 * Plays one short MIDI clip at a time from soundNames, creating a fresh prefetched player for each
 * start and closing the previous one. enabled and busy gate every start. current records the id of
 * the clip last started, or -1.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundEffects
{
    private static GameMIDlet midlet;
    private static boolean enabled;
    private static int offset;
    private static int spare;
    private static int current;
    private static Player player;
    /**
     * Ids 0 to 2 map to these names; playEffect adds 1, so effect 0 plays whistle1.
     */
    public static String[] soundNames;
    /**
     * While true, startPlay returns without touching the current clip.
     */
    public static boolean busy;

    public static void setEnabled(boolean state)
    {
        enabled = state;
    }

    public static void load(int index)
    {
        try
        {
            try
            {
                // A creation or prefetch failure leaves player null.
                if (index > 0 && index < soundNames.length)
                {
                    player = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream("/" + soundNames[index] + ".mid"), "audio/midi");
                    player.prefetch();
                    return;
                }
                if (index == 0)
                {
                    player = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream("/" + soundNames[index] + ".mid"), "audio/midi");
                    player.prefetch();
                    return;
                }
            }            
            catch (Exception e)
            {
                player = null;
                return;
            }
        }
        catch (Exception e) {}
    }

    public static void playEffect(int index, boolean priority)
    {
        startPlay(++index, priority);
    }

    public static void playOffset(int index, boolean priority)
    {
        // offset is only ever set to 0, so this plays id index directly.
        startPlay(index + offset, priority);
    }

    public static void stop()
    {
        stopPlayer();
    }

    public static void stopPlayer()
    {
        if (player != null)
        {
            // Rewinding is tried separately, so a failure there still lets the player be stopped
            // and closed.
            try
            {
                player.setMediaTime(0);
            }
            catch (Exception e) {}
            try
            {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
            catch (Exception e) {}
        }
        // Reset even if closing failed.
        current = -1;
    }

    public static int getPlaying()
    {    
        if (player == null)    
        {        
            return -1;    
        }    
        // A clip that has ended or been paused reports -1.
        if (player.getState() == Player.STARTED)    
        {
            return current;    
        }
        return -1;
    }

    private static void startPlay(int id, boolean cancelCurrent)
    {
        System.out.println("SND " + id);
        // Ids outside 0 to 3 are ignored, as are all calls while disabled or busy.
        if ((id < 0) || (id > 3))
        {
            return;
        }
        if (!enabled)
        {
            return;
        }
        if (busy)
        {
            return;
        }
        // The old clip is closed before loading, so only one player exists. If load leaves player
        // null, start throws and current becomes -1.
        stopPlayer();
        load(id);
        try
        {
            player.start();
            current = id;
        }
        catch (Exception e)
        {
            current = -1;
        }
    }

    public SoundEffects(GameMIDlet mainComp)
    {
        midlet = mainComp;
        // enabled defaults to false until this constructor or setEnabled runs.
        current = -1;
        offset = 0;
        spare = 0;
        enabled = true;
    }
    static
    {
        String[] _tmp = new String[3];
        _tmp[0] = "music";
        _tmp[1] = "whistle1";
        _tmp[2] = "whistle2";
        soundNames = _tmp;
        busy = false;
    }
}
