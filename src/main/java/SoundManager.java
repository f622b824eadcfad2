/*
 * Creates one Player per WAV and MIDI resource in a single array, WAVs first and MIDIs after them,
 * and prefetches each so later starts are quick. Playback goes through playSound, which starts a
 * clip only when the tracked current player is not running and then records it for stopCurrent.
 * Constructing an instance resets the shared static counts, so it belongs before load.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
	private static GameMIDlet midlet;
 
	private static boolean enabled;

	private static int
		wavCount,
		midiCount,
                current;

	private static Player[] players;

	public static void setEnabled( boolean e )
	{
		enabled = e;
	}
	public static boolean isEnabled()
	{
		return enabled;
	}
    public static void load( String[] wavs, int numWavs, String[] midis, int numMidis )
	{   
		try
		{
			players = new Player[numWavs+numMidis];            
			for( int i=0; i<numWavs; ++i )
                        {
				try{
				players[i] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream("/"+wavs[i]+".wav"),"audio/x-wav");		    
                                }
				catch(Exception e){players[i]=null;}
			}
			// One failed MIDI player sets numMidis to 0, so playMidi then refuses every index
			// while the WAV players stay usable.
			try {
				for( int i=0; i<numMidis; ++i )
                            {
				players[i+numWavs] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream("/"+midis[i]+".mid"),"audio/midi");
                            }
			}catch(Exception e)
			{	
				numMidis = 0;
			}
			for( int i=0; i<numWavs+numMidis; ++i )
				try {players[i].prefetch();}catch(Exception e){}

			wavCount = numWavs;
			midiCount = numMidis;
		}
		catch( Exception e ) { }
	}

	public static boolean hasMidi()
	{
		if (midiCount>0)
			return true;
		else
			return false;
	}
    public static void playWav( int i, boolean loop )
	{
		 if( i >= 0 && i < wavCount)
                     playSound(i,loop);
	}
	public static void playMidi( int i, boolean loop )
	{
		if( i >= 0 && i < midiCount)
		playSound( i+wavCount, loop );
	}


	public static void stopCurrent()
	{
		try
		{
			if( current >= 0 )
				players[current].stop();
                        current=-1;
		}
		catch( Exception e )
		{
		}
	}
	
	public static void closeAll()
	{
		try
		{  int i;
			for(i=0;i<players.length;i++){
				if(players[i]==null) continue;
				try{
				players[i].stop();
				players[i].close();
				}catch(Exception e){}
                                // Nulled players make later playSound calls for them do nothing.
                                players[i]=null;
                                 }
           	}
		catch( Exception e )
		{
		}
	}

	private static void playSound( int id, boolean loop )
	{
		if( ! enabled ) return;

		if(players[id]!=null)
		{
		try
		{
			// only start if nothing else is currently playing
			if (current<0||players[current].getState()!=Player.STARTED)
			{
			// A loop count of 2 plays the clip twice, not forever.
			if(loop)
			players[id].setLoopCount(2);
                	else
			players[id].setLoopCount(1);
			players[id].start();
			// Remember the player that was started.
			current=id;
			}
		}
		catch( Exception e1 )
		{
		}
		}
        }

	public SoundManager( GameMIDlet pGameMIDlet )
	{
		midlet   = pGameMIDlet;
		current      = -1;
		wavCount = 0;
		midiCount = 0;
		enabled = true;
	}
}
