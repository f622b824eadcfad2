/*
 * Keeps the same player table layout as SoundManager, but load only creates players; playSound
 * realizes and prefetches a player just before starting it and deallocates the previously current
 * one first, so one clip at a time holds resources. releaseAll frees every player's resources
 * while keeping them open for reuse. Constructing an instance resets the shared static state.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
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
			try {
				for( int i=0; i<numMidis; ++i )
                            {
				players[i+numWavs] = Manager.createPlayer(GameMIDlet.getMIDletResourceAsStream("/"+midis[i]+".mid"),"audio/midi");
                            }
			}catch(Exception e)
			{	
				// One failed MIDI player disables all MIDI playback, while the WAV players stay
				// usable.
				numMidis = 0;
			}
			for( int i=0; i<numWavs+numMidis; ++i )
			{
			}

			wavCount = numWavs;
			midiCount = numMidis;
		}
		catch( Exception e ) { }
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
			// Stops only a running player; current is cleared either way unless stopping throws.
			if( current >= 0 && players[current].getState()==Player.STARTED)
				players[current].stop();
                        current=-1;
		}
		catch( Exception e )
		{
		}
	}
	
	/**
	 * Players stay open, so playSound can realize them again. A stopped player returns to
	 * PREFETCHED, so the second check deallocates it too.
	 */
	public static void releaseAll()
	{
          int i;
	
	  // Null players throw here and are skipped one by one by the catch inside the loop.
	  for(i=0;i<wavCount+midiCount;i++)
	  {
		  	try {
		  		if (players[i].getState()==Player.STARTED)
					players[i].stop();
		  		if (players[i].getState() == Player.PREFETCHED)
					players[i].deallocate();
			}catch(Exception e){}
	  }
                current = -1;            
		System.gc();
	}

	private static void playSound( int id, boolean loop )
	{
		System.out.println( "playiong snd"+id+players.length);
		
                   if( ! enabled ) return;
		if(players[id]!=null)
		{
		try
		{
				// Stopping and then deallocating the old player lets the check below normally
				// pass, so a new sound replaces the running one.
				if (current>=0)
			{if (players[current].getState() == Player.STARTED) players[current].stop();
			if (players[current].getState() == Player.PREFETCHED) players[current].deallocate();}
				players[id].realize();
			players[id].prefetch();
			if (current<0||players[current].getState() != Player.STARTED)
			{
			// A loop count of -1 repeats the clip until it is stopped.
			if(loop) players[id].setLoopCount(-1);
                	else
			players[id].setLoopCount(1);
			players[id].start();
			}
		}
		catch( Exception e1 )
		{
System.out.println("excpetir  play osund  "+e1.toString());
	}
	    // current is updated even when starting failed, so the next call still tries to stop this
	    // player.
	    current=id;
		}
        }

	public SoundPlayer( GameMIDlet pGameMIDlet )
	{
		midlet   = pGameMIDlet;
		current      = -1;
		wavCount = 0;
		midiCount = 0;
		enabled = true;
	}
}
