/*
 * Static helpers for a 128x160 MIDP screen: clipped sprite-sheet drawing, a seeded random
 * generator, integer square root, table-based arctangent and sine, line intersection, image
 * patching, a parallel-array sort and resource reading. atan reads the table that initAtanTable
 * fills, so initAtanTable must run first. Until then atan returns 0. initAtanTable and
 * loadSinTable read their bytes through readResource.
 */
import com.cyreria.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {

  private static byte[] table;

  private static GameMIDlet midlet;
  
  /**
   * Each frame takes sz bytes: width, height, then source x and y in img. When sz is 6, two more
   * bytes give an offset subtracted from x and y. The clip shows only that one frame of the sheet.
   */
  public static void drawSprite( Graphics g, Image img, byte[]sprites, int f, int x, int y, int sz, int a )
  {
		int w,h;
		f *= sz;
		
	    if( sz == 6 ) {
	      x -= sprites[f+4]&255;
	      y -= sprites[f+5]&255;
	    }
	    
		w = sprites[f]&255;
		h = sprites[f+1]&255;

	    // Anchor bits follow the Graphics constants: 8 and 32 align the right or bottom edge, 1
	    // and 2 center the sprite.
	    if( (a&8)!=0 ) x -= w;
	    if( (a&1)!=0 ) x -= w>>1;
	    
		if( (a&32)!=0 ) y -= h;
	    if( (a&2)!=0 ) y -= h>>1;
		 
	    
	    g.setClip( x, y, w, h );
		g.drawImage( img, x-(sprites[f+2]&255), y-(sprites[f+3]&255), Graphics.TOP | Graphics.LEFT );
		// The clip goes back to the full screen so that later draws are not cut to this sprite.
		g.setClip( 0, 0, 128, 160 );
  }
  
  public static void drawImageAt( Graphics g, Image img, int x, int y, int a ) {
    g.setClip( 0, 0, 128, 160 );
	g.drawImage( img, x, y, a );
  }
  
  private static long seed;
  
  public static int nextRandom()
  {
    // A linear congruential step. The bits above the lowest 16 are returned.
    seed = seed * 1103515245 + 12345;
    return (int) ( seed >> 16 );
  }
  
  public static int randomInt( int max )
  {
    // The mask keeps the value non-negative, so the result is in 0..max-1. A max of 0 throws
    // ArithmeticException.
    return (nextRandom() & 0x0FFFFFFF) % max;
  }

	//-------------------------------------------------------------------------

	// Integer square root by Newton's iteration
	public static int sqrt( int x )
	{
	  if( x <= 0 )
	    return 1;
	  
	  int a = x;
	  int prev;
	  
	  // For x=10, a goes 10, 5, 3, then stays at 3, so 3 is returned.
	  do {
	    prev = a;
	  } while( (a = (a + x/prev) >> 1) < prev && a > 0 );
	  
	  return prev;
	}	
	//-------------------------------------------------------------------------

	public static void initAtanTable()
	{
      // Eight blocks of 64 bytes cover the octants, and bytes 512..519 hold the values where
      // |x|==|y|.
      table = new byte[520]; 

      byte[] temp = readResource( "/atan.bin", 32 );
      System.arraycopy( temp, 24, table, 512, 8 );

      for( int _i=0, _j=0; _i<16; _i+=2, _j+=0x40 )
      {
        // Bytes 0..15 hold a start value and a step for each block. Every block uses the same
        // 64-bit mask.
        pfillAtanSq(temp,temp[_i+0],_j,temp[_i+1]);
      	
      }
      System.gc();
	}
  private static void pfillAtanSq(byte b[],int a,int off,int add)
  {
    // The mask lives in bytes 16..23 and is read from the top bit down. Each set bit adds the step
    // after the current entry is written.
    int idx = 16;
    int _b=7;

    for( int _j=0; _j<64; _j++ )
    {
      table[_j+off] = (byte)a;
      if( (b[idx]&(1<<_b)) != 0 ) a += add;
      if( --_b < 0 ){ _b=7; idx++; }
    }
    
  }
  /**
   * Sign bits choose 0x100 and 0x80, and swapping so that x<y adds 64. For x=3, y=-6 the index is
   * 128+(3<<6)/6=160.
   */
  public static int atan( int x, int y )
  {
	int offs=0, z=0, t;
	
	try {
	  if( x<0 )
		{
		  offs |= 0x100;
		  x = -x;
		}
	  if( y<0 )
		{
		  offs |= 0x80;
		  y = -y;
		}
	  if( x == y ) z = (table[512 + (offs >> 6)] & 0xFF);
	  else
		{
		  if( y < x )
			{
			  offs |= 64;

			  t = x;
			  x = y;
			  y = t;
			}
		  if( y == 0 ) z = table[offs] & 0xFF;
		  else
		  	z = table[ ((x<<6)/ y ) + offs ] & 0xFF;
	  
		}
	} catch( Exception e ) {}
	return z;
  }

	// Builds a 256-entry sine table from the quarter wave stored in /sintab.bin
	public static int[] loadSinTable()
	{
		int ptr1[] = new int[256];
		byte ptr[] = null;
		int k, idx;
		
		ptr = Util.readResource( "/sintab.bin", 128 );
		idx = 0;
		// Each half has 128 entries: entries 0..63 of the file, then 65536 as the peak, then the
		// file's entries 63 down to 1. The second half is negated. Values are 16.16 fixed point.
		for( int i=0; i<2; i++ ) {
		 for( int j=0, jptr=0, add = 2; j<128; j++, jptr += add )
			{
			  if( j==64 ) {
			    add=-add;
				k = 65536;
			  } else {
				k = (ptr[jptr+0] & 0x00FF)
                   |((ptr[jptr+1] & 0x00FF)<<8);
			  }
			  if( i==1 ) k = -k;

  		     ptr1[idx] = k;
			 idx++;
			}
	    }
        System.gc();
		return ptr1;
	}

	public static boolean intersect( int[][] pt,  int[] res )
	{
		int t, nom, denom, zp=0;

		zp = (pt[3][0] - pt[2][0])*(pt[0][1]-pt[2][1]) - (pt[3][1]-pt[2][1])*(pt[0][0]-pt[2][0]);
		if(( denom = (pt[3][1] - pt[2][1])*(pt[1][0]-pt[0][0]) - (pt[3][0] - pt[2][0])*(pt[1][1]-pt[0][1]) )==0) {
		   return false;
		}
		nom = zp;
		// t is the 8.8 position along pt0→pt1. For (0,0)-(10,0) against (5,-5)-(5,5):
		// 50<<8/100=128, so res is (5,0).
		t = (nom<<8) / denom;

		res[0] = pt[0][0] + ((t*(pt[1][0] - pt[0][0]))>>8);
		res[1] = pt[0][1] + ((t*(pt[1][1] - pt[0][1]))>>8);
		return true;
	} 

  
    //_________________________________________________________________________

    public static Image createImage( byte[] buf, byte img[], int len, int frm )
    {
		int f, p;

		// Header bytes 4-5 give the frame length and bytes 0-1 give where it goes in buf. Frames
		// start at byte 8, and buf must already hold the rest of the image.
		f = img[4]&255;
		f |= (img[5]&255)<<8;
		
		p = img[0]&255;
		p |= (img[1]&255)<<8;
	
		System.arraycopy( img, 8+f*frm, buf, p, f );
		
		return Image.createImage( buf, 0, len );
	}

  public static void insertionSort(int n,int[] l,int[] m)
  {
  	int a, b, i, j;
  	
  	// Sorts l[1..n-1] ascending and moves m with it. Index 0 is never touched, and equal keys keep
  	// their order.
  	for( i=2; i<n; i++ )
  	{
  		a = l[i];
  		b = m[i];
  		j = i-1;
  		
  		while( (j>0) && (l[j] > a) )
  		{
  	      l[j+1] = l[j];
  	      m[j+1] = m[j];
  		  j--;
  		}
  		l[j+1] = a;
  		m[j+1] = b;
  	}
  }

  public static byte[] readResource(String name, int sz)
  {
    byte[] result;
    try {
      int offs = 0;
      InputStream is = null;
      is = GameMIDlet.getMIDletResourceAsStream(name);
      // If the stream ends early, the remaining bytes stay zero. Any exception yields null.
      result = new byte[sz];
      int i = offs;
      int len = sz;
      readFully(is, result, i, len);
      is.close();
      is = null;
    } catch (Exception e) {
      result = null;
    }
    return result;
  } 

  private static void readFully(InputStream is, byte[] buf, int off, int len) 
      throws Exception
  {
    try {
      int _charsRead = 0;
      // Stops at end of stream. Exceptions are swallowed.
      while (len > 0) { 
        _charsRead = is.read(buf, off, len);
        if (_charsRead < 0) {
          break;
        }
        off += _charsRead;
        len -= _charsRead;
      }
    } catch (Exception e) {
    }
  }
  
  public static Image loadImage(String name) {
    try {
      return GameMIDlet.createMIDletImage(name);
    } catch (Exception e) {
      return null;
    }
  }
  
  public Util(GameMIDlet m) {
    midlet = m;
  }

}
