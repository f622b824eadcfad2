import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Display;

public class FIFAStreet2 extends GameMIDlet
{
    public static easternKingsnake game;
    public static Display display;

    public void startApp()
    {
        FIFAStreet2 midlet = this;
        display = GameMIDlet.getMIDletDisplay(midlet);
        if (game != null)
        {
            display.setCurrent(game);
            game.if_();
        }
    }

    public void pauseApp()
    {
        if (game != null)
        {
            easternKingsnake.goto_ = true;
            // Only touch whiteHeadedPlover.b while easternKingsnake.o is set.
            if (easternKingsnake.o != null)
            {
                whiteHeadedPlover.b = 10;
            }
        }
    }

    public void destroyApp(boolean unconditional)
    {
        // Stops music without checking game, so this still runs if the constructor never created
        // it.
        MusicPlayer.stopAll();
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
        game = new easternKingsnake(this);
    }
}
