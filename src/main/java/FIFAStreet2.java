/*
 * Runs the game as a MIDlet around a MatchCanvas. The constructor creates the canvas, and startApp
 * shows it and starts its game thread. pauseApp marks the canvas suspended, and destroyApp stops
 * all music and drops the canvas.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Display;

public class FIFAStreet2 extends GameMIDlet
{
    public static MatchCanvas game;
    public static Display display;
    public static boolean menuMusicStarted;

    public void startApp()
    {
        display = GameMIDlet.getMIDletDisplay(this);
        if (game != null)
        {
            display.setCurrent(game);
            game.startGameThread();
        }
    }

    public void pauseApp()
    {
        if (game != null)
        {
            MatchCanvas.suspended = true;
            // Only touch MenuSystem.needsRedraw while MatchCanvas.matchState is set.
            if (MatchCanvas.matchState != null)
            {
                MenuSystem.needsRedraw = 10;
            }
        }
    }

    public void destroyApp(boolean unconditional)
    {
        MusicPlayer.stopAll();
        // With game null, a later startApp or pauseApp skips all canvas work.
        game = null;
    }

    public void quit()
    {
        destroyApp(true);
        GameMIDlet.notifyDestroyed();
    }

    public FIFAStreet2()
    {
        System.gc();
        game = new MatchCanvas(this);
    }
}
