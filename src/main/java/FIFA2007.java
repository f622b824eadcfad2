/*
 * Runs the game as a MIDlet. The constructor builds the GameEngine canvas, and startApp shows it
 * and starts its thread. pauseApp flags a full redraw for resume, and destroyApp stops the thread
 * and releases sound.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Display;

public class FIFA2007 extends GameMIDlet
{
    public static GameEngine game;
    public static Display display;

    public void startApp()
    {
        display = GameMIDlet.getMIDletDisplay(this);
        if (game != null)
        {
            display.setCurrent(game);
            game.startThread();
        }
    }

    public void pauseApp()
    {
        if (game != null)
        {
            GameEngine.paintPending = true;
            GameEngine.needRedraw = true;
        }
    }

    public void destroyApp(boolean unconditional)
    {
        if (game != null)
        {
            game.stopThread();
        }
        FifaSound.release();
        // Clearing the static reference makes any later startApp or pauseApp call skip all engine
        // work.
        game = null;
    }

    public void quit()
    {
        destroyApp(true);
        GameMIDlet.notifyDestroyed();
    }

    public FIFA2007()
    {
        System.gc();
        game = new GameEngine(this);
    }
}
