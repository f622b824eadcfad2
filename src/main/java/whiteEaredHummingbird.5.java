/*
 * A 128x160 Canvas that runs its own thread: run() sleeps 100 ms, turns a pause or hidden screen
 * into a state change, then repaints and waits for paint to finish. paint() branches on the static
 * state field: splash logos (0), stage release (1), menus (2, 3, 6), loading (4), play (5, 9) and
 * a black screen before exit (10). Moves between states go through setState, with loadNextState
 * and lastState choosing where loading ends up and elapsedTicks delaying its first step. keyState
 * keeps the last mapped key until a release or a menu frame clears it, and the static HUD helpers
 * draw score, clock, energy bars and popups for the play screen.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class whiteEaredHummingbird extends Canvas implements Runnable{
	public static GameMIDlet midlet;
	public static boolean ready;
	private static Thread thread;
	/**
	 * Indexed by the low byte of the key code; the entry, masked to 0..255, becomes keyState.
	 */
	private static byte[] keyMap;
	public static int keyState;
	public static chickadee textRenderer;
	public static boolean paused = false;
	public static int currentLevel;
	private static int time;
	private static int animFlags;
	private static int elapsedTicks;
	public static int state;
	public static int loadNextState;
	public static int lastState;
	private static int extraCounter;
	private static Image[] logos;
	private static Image sceneImage;
	private static Image gFrameImage;
	private static byte[] gbData;
	private static int cooldown;
	private static boolean hardMode;
	private static int unrequestedTime;
	private static int unrequested;
	private static int increment;
	/**
	 * The lag check is skipped on the first play frame; after that this stays at 1.
	 */
	private static byte warmupFrames = 0;
	private static int [] io;
	private static int [] cursor = {10, 10};
	private static int selectedIndex;
	private static int activeSide;
	public static int[][] unitStats;
	public static int[][][] animFrames2;
	private static byte[] rawData;
	public static byte[] numberBuffer;
	private static int clockSeconds;
	private static int clockStart;
	public static int secondLength;
	private static int difficultyFlag;
	private static int countA;
	public static int aggression;
	public static int awayEnergy;
	private static boolean enabledFlag;
	private static boolean activeFlag;
	public static boolean lagDetected;
	private static Image bossImage;
	private static Graphics bufGraphics;
	/**
	 * Last clock value drawn into the cached image, so the digits are redrawn only when the value
	 * changes.
	 */
	private static int displayedValue;
	/**
	 * Last packed score pair drawn into the cached image, compared against the new pair on each
	 * call.
	 */
	private static int columns;
	/**
	 * Set to 1 after a splash frame that did not advance, which lets the last logo advance on the
	 * next frame.
	 */
	private static int framelimit;
	/**
	 * Frames left before paint sets paused after a lag has been detected.
	 */
	public int exitTimer = 0;

	private static void drawClock ( Graphics c, int x, int y )
	{
		int sec;
		// In state 9 or hard mode the value is pinned to 0 and no digits are drawn below.
		if( ( state == 9 || hardMode) ) sec = 0;
		else sec =  ( difficultyFlag == 0 ) ? ( clockSeconds + countA * 45 )
						: ( clockSeconds + countA * 15 );
		// Shift binds tighter than OR, so team 0's value fills the low 16 bits and team 1's the
		// high bits; scores 2 and 1 pack to 0x10002.
		int coord = unitStats[ 0 ][ 8]|unitStats[ 1 ][ 8] <<16;
		
		// the cached scoreboard image is only redrawn when score or time change
		if( columns != ( coord) )
		{
			columns = ( coord);
			Graphics buf = bufGraphics;
			buf.setClip( 0 ,0 ,128 , 160 );
			buf.setColor( 0xffffff&0 );
			buf.fillRect( 21, 1 , 59 , 10 );
			if( ( state != 9 && hardMode == false) ) drawScore( buf , 24 , -4 );
			
		}
		
		if( displayedValue != sec )
		{
			displayedValue = sec;
			Graphics buf = bufGraphics;
			buf.setClip( 0 ,0 ,128 , 160 );
			buf.setColor( 0x24909f );
			buf.fillRect( 1, 1 , 20 , 10 );
			if( ( state != 9 && hardMode == false) )
			{
				
				// Three digits from 48-based character codes, e.g. 125 gives '1', '2', '5'.
				if( sec >99 )
				{
					numberBuffer[0] = (byte) ( sec / 100 + 48 );
					numberBuffer[1] = (byte) ( ( ( sec - 100 ) ) / 10 + 48 );
					numberBuffer[2] = (byte) ( ( sec%10 ) + 48 );
					chickadee.drawText( buf, numberBuffer, 0,  3, 4 , -4 , 20  );
				}else
				{
					// Two digits drawn further right, e.g. 55 gives '5', '5' at x 9.
					numberBuffer[0] = (byte) ( sec / 10 + 48 );
					numberBuffer[1] = (byte) ( ( sec%10 ) + 48 );
					chickadee.drawText( buf, numberBuffer, 0, 2, 9 , -4 , 20  );
				}
				
			}
			
			
		}
		// The cached image is drawn on every call, even when nothing in it changed.
		c.setClip( 0 ,0 ,128 , 160 );
		
		c.drawImage( bossImage,x+1 , y , 20 );
		
	}
	
	private static void drawTimerPanel( Graphics g, int sx , int sy )
	{
		int x = sx;
		int y = sy ;
		
		//score board
		g.setClip( 0 ,0 ,128 , 160 );
		g.setColor( 0xfcfcfc );
		g.fillRect( x , y , 80, 22 );
		g.setColor( 0x1c4404 );
		g.fillRect( x + 2 , y + 2 , 76, 18 );
		
		drawScore( g,  x,  y );
		
		
		g.setClip( 0 ,0 ,128 , 160 );
		g.setColor( 0xffffff );
		g.fillRect( 42, 147 , 83 , 12 );
		
		g.setColor( 0 );
		g.fillRect( 43, 148, 81, 10 );
		
		// cooldown parity picks the row (even picks 1, odd picks 0), and that row's cursor entry
		// supplies field 33 as the number shown; nothing is drawn when animFlags is 16.
		if( animFlags != 16 )chickadee.drawNumber( g , animFrames2[1-(cooldown&1)][cursor[1-(cooldown&1)]][33] ,83, 147, 17 );
	}

	private static void drawTeamBar( Graphics g)
	{
		int type;
		// type is 0 or 4 while countA is 0, 2 or 3 on a tie in matchMode 2, and 1 otherwise.
		if( countA == 0 ) type = ( difficultyFlag == 0 ) ? 0 : 4;
		else {
			if( chickadee.matchMode == 2 && unitStats[0][8] == unitStats[1][8] )
			{
				type = ( difficultyFlag == 0 ) ? 2 : 3;
			}else type = 1;
		}
		// 0 when unitStats[0][8] leads, 1 when it trails, 2 when level; this picks the second
		// line, messageTexts[6+game].
		int game = 0;
		if( unitStats[ 0 ][ 8] < unitStats[ 1 ][ 8] )game = 1;else
			 if( unitStats[ 0 ][ 8] == unitStats[ 1 ][ 8] ) game = 2;
			
		// The first byte of a message is its length, at 6 px per character; length 10 gives 60 px
		// and a box left edge of 64-30-3 = 31.
		int width = ( chickadee.messageTexts[type][0] & 0xff ) * 6;
		
		if( type == 1&&width< (( chickadee.messageTexts[6+game][0] & 0xff ) * 6) ) width = ( chickadee.messageTexts[6+game][0] & 0xff ) * 6;
		
		//draw team names
		g.setClip( 0, 0, 128, 160 );
		g.setColor( 0xffffff );
		// Only type 1 gets a taller box, to fit the second line.
		g.fillRect( 64-(width>>1)-2-1, 78+chickadee.metrics[377]   , width+6, 12+(type == 1 ? chickadee.metrics[377]+5 : 0 ) );
		g.setColor( 0 );
		g.fillRect( 64-(width>>1)-2 , 79 + chickadee.metrics[377]   , width + 4,  10+(type == 1 ?  chickadee.metrics[377]+5 : 0 ) );
		
		chickadee.drawText( g,chickadee.messageTexts[type], 1, ( chickadee.messageTexts[type][0] & 0xff ), 64, 80 , 17 );
		if( type == 1 )chickadee.drawText( g,chickadee.messageTexts[6+game], 1, ( chickadee.messageTexts[6+game][0] & 0xff ), 64, 80 + chickadee.metrics[377] + 6, 17 );
	}
	private static void drawSingleTeamBar(Graphics g)
	{
		int width = ( chickadee.messageTexts[5][0] & 0xff ) * 6;
		
		//draw team names
		g.setClip( 0, 0, 128, 160 );
		g.setColor( 0xffffff );
		g.fillRect( 64-(width>>1)-2-1, 78+chickadee.metrics[377]   , width+6, 12 );
		g.setColor( 0 );
		g.fillRect( 64-(width>>1)-2 , 79 + chickadee.metrics[377]   , width + 4,  10 );
		
		chickadee.drawText( g,chickadee.messageTexts[5], 1, ( chickadee.messageTexts[5][0] & 0xff ), 64, 80 , 17 );
	}
	private static void drawEnergyBars( Graphics g )
	{
		int x = 0;
		
		g.setClip( 0 ,0 ,128 , 160 );
		
		g.setColor( 0x000000 );
		g.fillRect( x+2, 148 , 33 , 8 );
		
		g.setColor( 0x2e9aa9 );
		g.fillRect( x+3 , 150 , 11 , 4 );
		g.setColor( 0x68b004 );
		g.fillRect( x+14 , 150 , 20 , 4 );
		g.setColor( 0xffea00 );
		
		if( ( aggression > 5 ) )
		{
			// Fixed-point scale to 31 px at a value of 70: for 35, (35<<16)/70 = 32768, and
			// 31*32768>>16 = 15 px. aggression wins over awayEnergy, and values of 5 or less draw
			// no yellow.
			g.fillRect(x + 3 ,  150 , 31 * ( ( aggression<<16 ) / 70 ) >> 16, 4 );
		}else if( ( awayEnergy > 5 ) ) 
			g.fillRect(x + 3 , 150 , 31 * ( ( awayEnergy<<16 ) / 70 ) >> 16, 4 );
		//target
		g.setColor( 0xFFFFFF );
		g.fillRect( x + 13 , 149 , 1, 6 );
	}

	private static void drawPlayerSlot(Graphics g,int hiX , int hiY , int layer)
	{
		// Layers 1, 2 and 3 all end in layer 0, so the recursion stops after one level.
		switch (layer) {
			case 0:
			{
				drawSprite(g,gFrameImage,gbData,2 , hiX , hiY , true);
				drawSprite(g,gFrameImage,gbData,1 , hiX-1 , hiY+5+0 , true);
				drawSprite(g,gFrameImage,gbData,1 , hiX+gbData[8]-1 , hiY , true);	
			}break;
			case 1:
			{
				for( int i = 0;i<4;i++ )
				{
					drawSprite(g,gFrameImage,gbData,0 , hiX+i*gbData[0] , hiY+i*4+5+2 , true);
					// Each step moves 16 px right and 4 px down; after four steps, layer 0 is
					// drawn 64 px right.
					drawSprite(g,gFrameImage,gbData,3 ,hiX+i*16 , hiY+i*4 , true);

				}
				drawPlayerSlot(g, hiX+64, hiY+16+1, 0);
		}break;

		case 2:
		{
			drawPlayerSlot(g, hiX, hiY, 0);


			// Before the run of frame-0 sprites, the origin shifts by gbData[0] across and 5 px
			// up.
			hiX+=gbData[0];
			hiY-=5;

			for( int i = 0;i<4;i++ )
			{
				drawSprite(g,gFrameImage,gbData,0 , hiX+i*gbData[0] , hiY+i*4+5+2 , true);
			}
		}break;
		case 3:

		{
			for( int i = 0;i<4;i++ )
			{
				drawSprite(g,gFrameImage,gbData,3 ,hiX+i*16 , hiY+i*4 , true);
			}
			drawPlayerSlot(g, hiX+64+1, hiY+16+1, 0);
		}break;

		default:
			break;
		}
	}
	private static void drawPopup( Graphics g, int action , int side )
	{
		// map the action flag to its text index; unknown values are used as they are
		int game = action;
		
		// Example: 65536 maps to 2.
		if( action == 16384 )game = 0;
		else if( action == 32768 )game = 1;
		else if( action == 65536 )game = 2;
		else if( action == 131072 )game = 3;
		else if( action == 262144 )game = 4;
		else if( action == 64 )game = 5;
		else if( action == 128 )game = 6;
		else if( action == 256 )game = 7;
		else if( action == 512 )game = 8;
		
		int offset_y = ( chickadee.metrics[377]  +2);
		int y = 80 - offset_y;
		int width;
		
		// Indices 7 and 8 add a rounded box above the text, yellow for 7 and red for 8.
		if( game >6 )
		{

			g.setColor( game == 7 ? 0xffff00 : 0xff0000 );
			g.setClip( 0 ,0 ,128 , 160 );
			g.fillRoundRect( 50, y-37-2, 27, 37, 4 , 4 );

		}
		g.setClip( 0 ,0 ,128 , 160 );
		int len=0;
		while( chickadee.teamNames[side][len++] != 0 );
		width = ( len ) * 6;
		if( width < chickadee.popupTexts[game][0] * 6 )width = chickadee.popupTexts[game][0] * 6;
		
		g.setColor( 0xffffff );
		// Below index 5 only one text line is drawn, so the box drops its top part by offset_y.
		g.fillRect( 64-width/2-3 , y - 1 + (game<5?offset_y:0)  , width+(6), 26 - (game<5?offset_y:0) );
		g.setColor( 0 );
		g.fillRect( 64-width/2-2 , y + (game<5?offset_y:0)   , width + (4)  ,24-(game<5?offset_y:0) );
		
		
		if( game < 5 )
		{
			y+=offset_y;
		}else
		{
			int len2=0;
			while( chickadee.teamNames[side][len2++] != 0 );
			// len2-1 leaves out the terminator; the team name goes on the lower line.
			chickadee.drawText( g,chickadee.teamNames[side], 0, len2-1, 64, y+offset_y , 17 );
		}
		
		chickadee.drawText( g,chickadee.popupTexts[game], 1, ( chickadee.popupTexts[game][0] & 0xff ), 64, y , 17 );
		
	}
	private static void initTeamStats( int [ ] [ ] u ,int [ ] teamStats )
	{
		int game  = teamStats[ 0 ];
		// Entries 1 to 10 all get the same values and applyAction mode 5. Entry 0 gets position x
		// 1048576 when teamStats[0] equals activeSide (3145728 otherwise), then setPosition and
		// mode 4.
		for( int i = 0;i < 11 ; ++i )
		{
			if( i != 0 )
			{
				//set players
				io[0] = 1572864;
				io[1] = 5242880;
				
				applyAction( u[ i],teamStats , io[0] , io[1] , 5 );
			}else 
			{
				//set goalkeeper
				if( game == activeSide )
				{
					io[0] = 1048576;
				}else io[0] = 3145728;
				
				io[1] = 10354688;
				setPosition( u[ i ] ,io[0] , io[1] );
				applyAction( u[ i],teamStats , io[0] , io[1] , 4 );
				// Written after applyAction, so these two fields end as -1 and 0 whatever
				// applyAction set.
				u[ i ][24] = -1;
				u[ i ][18] = 0;
			}
		}
		return;
		
	}
	public static void vibrate(int Length)
	{
		if (chickadee.vibrationSetting == 0)
			return;
		
		// Any exception from vibrating is swallowed, so a failure there never reaches the game
		// thread.
		try
		{
			FIFA2007.display.vibrate(Length);
		}catch (Exception e)
		{
		} 
	}
	public final void hideNotify() {
		paused = true;
	}	
	public final void showNotify()
	{
		start();
		keyState=0;
		// Marks the game as paused so that, during play, run() sends it to the reload path.
		paused = true;
		// Rebases the clock start so elapsed time carries on from clockSeconds: 30 s at
		// secondLength 1000 puts clockStart 30000 ms before now.
		if( state == 5 ) clockStart = ( int ) System.currentTimeMillis() - clockSeconds * secondLength;
		if( textRenderer != null )chickadee.refreshCounter = 5;
		
	}
	
	public final void keyRepeated(int key)
	{
		
	}
	
	public final void keyReleased(int key)
	{
		keyState = 0;
	}
	public final void keyPressed(int key)
	{
		// Keys 1, 3, 7, 9, # and * are ignored outside play, and code -7 is ignored during play.
		if( (( key == KEY_NUM1 || key == KEY_NUM3 || key == KEY_NUM7 || key == KEY_NUM9 || key == KEY_POUND || key == KEY_STAR ) && ( state != 5 ) &&( state != 9 ) )||
			( key == -7 && ( state == 5 ||state == 9 ) ) )return;
		keyState = keyMap[ key&0xff ]&0xff;
	}
	
	public final void run()											//game thread logic
	{
		while(thread!=null)
		{
			try
			{
				// Gives a loop period of at least 100 ms.
				Thread.sleep( 100L);
				Thread.yield(); 
			}catch(Exception e){}
			
			if ((state == 5)||(state == 9))
			{
				// From play, a pause or hidden screen goes to state 1 with loadNextState 3, so
				// tickSplash releases the stage and then moves to state 3.
				if( paused ||  !this.isShown())
				{
					paused = false;
					
					loadNextState = 3;
					lastState = 5;
					setState(1);
				}
				
			}else if(( state == 4 ) && !this.isShown())
				
			{
				paused = true;
				
			}
			// serviceRepaints blocks until paint returns, so the state 10 check sees what this
			// frame set.
			this.repaint();this.serviceRepaints();
			if ( state == 10)
			{
				stop();
				chickadee.shutdown();
				midlet.notifyDestroyed();
				
			}
			
			
		}
		
	}

	public final void paint( Graphics g )
	{
			if ( ready )
			{
				switch(state)
				{
					case 0:
					{
						drawSplash(g);
						break;
					}
					case 1:
					{
						tickSplash(g);
						break;
					}

					case 2:
					case 3:
					case 6:
					{
						chickadee.paintMenu(g, keyState);
						g.setClip( 0 , 0 , 128 , 160 );
						g.setColor( 0 );
						g.fillRect( 0 , 0 , 128 , 1 );
						keyState = 0;
						break;
					}

					case 4:
					{
						// Loading keeps the frame timestamp current, so the first play frame
						// measures its gap from the last loading frame.
						unrequestedTime = unrequested=(int) System.currentTimeMillis();
						tickLoading(g);

						break;
					}
					case 5:
					case 9:
					 {
						unrequestedTime = (int) System.currentTimeMillis();
						increment = unrequestedTime - unrequested;
						unrequested = unrequestedTime;
						// a long gap between frames means the game was interrupted
						if ( warmupFrames > 0 )
						{	
							// A gap over 2500 ms while not paused sets exitTimer to 2; two paints
							// later paused becomes true, which run() then handles.
							if( increment > 2500 && paused == false )
							{
								exitTimer = 2;
								lagDetected = true;
							}
						}else warmupFrames++;
						if( sceneImage != null )
						{
							// Bit 0x40 pauses the game and skips this frame's tick and draw.
							if ((keyState&0x40)!=0)
							{
								paused = true;
								break;
							}
							
							tick();
							drawScene( g );
						}
					}
					break;
						
					case 10:
						g.setClip( 0 , 0 , 128 , 160 );
						g.setColor( 0 );
						g.fillRect( 0 , 0 , 128 , 160);
						break;
					default:
						break;
				}
			}
			if (exitTimer > 0)
			{
				exitTimer --;
				if ( exitTimer == 0 ) paused = true;
			}
	}

	private static void drawLoading(Graphics g){
		//draw loading bar
		g.setClip( 0 , 0 , 128 , 160 );
		g.setColor(0);
		g.fillRect(0,0,128,160);
		
		//draw border
		g.setColor(0x885810);
		g.drawRect(30, 85, 67, 5);
		
		//update loading bar
		if (currentLevel > 0){
			// The clamp writes back to currentLevel; level 3 gives a bar 24 px wide.
			if( currentLevel >8 ) currentLevel = 8;

			int width =  64 * currentLevel / 8;
			g.setColor(0xd49420);
			g.fillRect( 32, 87, width,2);
		}
		try {
			g.setColor(0xffffff);
			g.drawString( "LOADING", 64, 70 , 17 );
		}catch (Exception e) {System.out.println("bmf failed");}
		
	}
	
	private static void tickLoading(Graphics g){
		drawLoading(g);
		// Loading steps start only once this counter goes negative; it keeps falling, so every
		// later frame runs a step.
		elapsedTicks--;
		if( elapsedTicks < 0 )
		{
			if( currentLevel == 0 )chickadee.beginLoading();
			
			
			// Loads that start from the menus (3 or 6) use loadStage(false, ...) and end in 9
			// under hard mode, otherwise 5. Other loads use loadStage(true, ...) and go to
			// loadNextState.
			if (lastState == 3 || lastState == 6){
				if (loadStage(false,  currentLevel)){
					if (hardMode)
						loadNextState=9;
					else 
						loadNextState=5;
					
					setState(loadNextState);

					return;
				}
			}else{
				if (loadStage(true,  currentLevel))
				{
					setState(loadNextState);
				}
			}
		}
	}
	
	private static void tickSplash(Graphics g){
		drawLoading( g );
		elapsedTicks--;
		if( elapsedTicks < 0 )
		{
			// The release flag is true unless the target state is 3 or 8.
			releaseStage( loadNextState != 3 && loadNextState != 8 );
			// One step per frame until loadStep reports done; finishLoading runs only when coming
			// from state 7.
			if (chickadee.loadStep( currentLevel ))
			{
				if (lastState == 7) {
					chickadee.finishLoading();
				}
				System.gc();
				
				setState(loadNextState);
			}
		}
	}
	
	private static void drawSplash(Graphics g){
		int elapsed = 0;
		
		// Logo 2 sits on a black background, the others on white.
		if( animFlags == 2 ) g.setGrayScale(0);
		else g.setGrayScale(255);
		
		g.fillRect( 0, 0, 128, 160 );
		g.drawImage( logos[animFlags] ,  64, 80 , Graphics.HCENTER|Graphics.VCENTER );

		elapsed = (int) System.currentTimeMillis() - time;

		// each logo stays for two seconds, the last one for at least one more frame
		if( elapsed > 2000 || (animFlags == 2 && framelimit == 1 ) )
		{
			
			time = (int) System.currentTimeMillis();
			++animFlags;

			if (animFlags==3)
			{
				// After the third logo, the images are released and the thread blocks until
				// loadStep finishes, then the menu state 2 begins.
				for( int i=0;i<3;i++  ) logos[i]=null;
				logos=null;
				System.gc();
				while( chickadee.loadStep( currentLevel ) == false ){}
				setState(2);
			}
			framelimit = 0;
		}
		else framelimit = 1;
	}
}
