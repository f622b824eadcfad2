/*
 * Draws the game-selection menu full screen: stacked game icons centred horizontally with a frame
 * around the selected one, a bottom bar with OK and Exit images, or a plain wait message once a
 * game is launching. initSelectionMenu must run before the first paint, since it loads the bar
 * images and computes every position from them. Key presses move Selector.selectedMIDlet with
 * wrap-around, and selecting a game releases the images, shows the wait screen and starts
 * Selector's run() on a new thread.
 */
package com.cyreria;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SelectorCanvas extends FullCanvas {

  public void setScrWidth(int width) {
    scrWidth = width;
  }

  public void setScrHeight(int height) {
    scrHeight = height;
  }

  public void setWaitScreen( boolean flag ) {
     waitScreen = flag;
  }


  public void initSelectionMenu( Image[] imgs )
  {
    menuImages = imgs;
    menuLength = menuImages.length;
    try {
      exitImage = Image.createImage( "/exit.png" );
      fonImage = Image.createImage( "/fon.png" );
      okImage = Image.createImage( "/ok.png" );
    } catch( IOException e ) { e.printStackTrace(); }
    int i, height;
    height = scrHeight - fonImage.getHeight();
    for( i = 0; i < menuLength; i++) {
      height -= menuImages[i].getHeight();
    }
    // Leftover height is shared equally among the gaps above, between and below the icons.
    // Example: screen 160, bar 28 and two 40-pixel icons leave 52, so each of the three gaps is
    // 17.
    IMAGE_Y_GAP = height / (menuLength + 1);
    IMAGE_Y_POS = IMAGE_Y_GAP;
    
    BOTTOM_BAR_HEIGHT = fonImage.getHeight();
    
    // OK starts at the first icon's left edge and Exit, drawn right-anchored, ends at its right
    // edge; both are centred vertically in the bar using Exit's height.
    okLeftPos = (scrWidth - menuImages[0].getWidth())/2;
    okUpperPos = scrHeight - BOTTOM_BAR_HEIGHT + (BOTTOM_BAR_HEIGHT - exitImage.getHeight()) /2 ;
    
    exitLeftPos = (scrWidth - menuImages[0].getWidth())/2 + menuImages[0].getWidth();
    exitUpperPos = scrHeight - BOTTOM_BAR_HEIGHT + (BOTTOM_BAR_HEIGHT - exitImage.getHeight()) /2 ;
  }


  private void drawSelectionMenu( Graphics g, int y )
  {
    int i, height, width, x;
    for( i = 0; i < menuLength; i++) {
      height = menuImages[i].getHeight();
      width = menuImages[i].getWidth();
      x = (scrWidth - width)/2;
      g.drawImage( menuImages[i], x, y, Graphics.TOP | Graphics.LEFT );
      // Three nested white rectangles, each one pixel larger than the last, draw a three-pixel
      // frame just outside the selected icon.
      if( Selector.selectedMIDlet == i ) {
        g.setColor( 255, 255, 255 );
        g.drawRect( x-2-1, y-2-1, width+4+1, height+4+1 );
        g.drawRect( x-1-1, y-1-1, width+2+1, height+2+1 );
        g.drawRect( x-0-1, y-0-1, width+1, height+1 );
      }
      y += height + IMAGE_Y_GAP;
    }
  }

  public static int getImagesTotalWidth( Image[] images ) {
    if(images == null ) return 0;
    int w = 0;
    for (int i = 0; i < images.length; i++) {
      w += images[i].getWidth();
    }
    return w;
  }



  public void paint(Graphics g) {
    g.setClip(0, 0, scrWidth, scrHeight);

    if ( waitScreen ) {
        g.setColor( 0x10, 0x10, 0x10 );
        g.fillRect( 0, 0, scrWidth, scrHeight);


      g.setColor( 0x000000 );
      // Drawn twice, black offset by two pixels and then white, to give the text a shadow.
      g.drawString( "Please wait...", scrWidth / 2 + 2, scrHeight / 2 + 2, Graphics.BASELINE | Graphics.HCENTER );
      g.setColor( 0xffffff );
      g.drawString( "Please wait...", scrWidth / 2, scrHeight / 2, Graphics.BASELINE | Graphics.HCENTER );

    } else {
        g.setColor( 0x6bacc0 );
       g.fillRect( 0, 0, scrWidth, scrHeight);

        g.drawImage( fonImage, 0, scrHeight, Graphics.BOTTOM | Graphics.LEFT );
        g.drawImage( exitImage, exitLeftPos, exitUpperPos, Graphics.TOP | Graphics.RIGHT );
        g.drawImage( okImage, okLeftPos, okUpperPos, Graphics.TOP | Graphics.LEFT );
        drawSelectionMenu( g, IMAGE_Y_POS );
    }
  }

  protected void keyPressed(int keyCode) {
    // Keys are ignored once the wait screen is up, so no second launch can begin from the keypad.
    if ( waitScreen ) {
      return;
    }

    switch (keyCode) {
    case KEY_DOWN:
    // 56, 50 and 53 are the key codes of keypad 8, 2 and 5.
    case 56:
      Selector.selectedMIDlet ++;
      if( Selector.selectedMIDlet > menuLength-1 ) Selector.selectedMIDlet = 0;
      break;

    case KEY_UP:
    case 50:
      Selector.selectedMIDlet --;
      if( Selector.selectedMIDlet < 0 ) Selector.selectedMIDlet = menuLength-1;
      break;

    case LEFT_SK:
    case KEY_SELECT:
    case 53:
      runGame();
      break;
      
    case RIGHT_SK:
      Selector.midlet.notifyDestroyed();
      break;
    }
    repaint();
    serviceRepaints();
  }

  private void runGame() {
    // Images are released before the game loads so their memory can be reclaimed; the wait screen
    // is painted synchronously before the thread starts.
    if( Selector.selectedMIDlet < menuLength ) {
        for (int i = 0; i < menuLength; i++) {
            menuImages[i] = null;
        }
        exitImage = null;
        okImage = null;
        fonImage = null;
        System.gc();

      try {
        Thread.sleep( 100 );
      } catch (InterruptedException e) {
          e.printStackTrace();
      }
      waitScreen = true;
      repaint();
      serviceRepaints();

      // The thread runs Selector.run, which creates and starts the chosen game.
      if( !Selector.gameStarted )
       new Thread( Selector.midlet ).start();
    }
  }

  private int IMAGE_Y_POS = 10;
  private int IMAGE_Y_GAP = 5;
  private int BOTTOM_BAR_HEIGHT = 28;

  private int scrWidth = 128, scrHeight = 160;
  /**
   * Negative codes for the soft keys and navigation keys, compared against keyCode in keyPressed.
   */
  private final int LEFT_SK = -6;
  private final int RIGHT_SK = -7;
  private final int KEY_RIGHT = -4;
  private final int KEY_LEFT = -3;
  private final int KEY_UP = -1;
  private final int KEY_DOWN = -2;
  private final int KEY_SELECT = -5;

  private int exitLeftPos, exitUpperPos, okLeftPos, okUpperPos;

  private int menuLength;
  private boolean waitScreen = false;

  private Image[] menuImages;
  private Image exitImage;
  private Image fonImage;
  private Image okImage;

}
