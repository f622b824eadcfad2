/*
 * Static helpers load raw bytes, little-endian shorts and images from MIDlet resources and build
 * fixed-point tables from packed files. initAtan must run before atanLookup, which reads the
 * static table it fills, while buildSinTable returns its table instead of storing it. The
 * remaining helpers do integer random numbers, square roots and line intersection.
 */
import com.cyreria.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{
	private static GameMIDlet midlet;

        public static String filesPath = "/files.bin";
	/**
	 * Loops because one read may return fewer bytes than asked; it stops once nothing remains or
	 * the stream ends.
	 */
	private static void readFully( InputStream i, byte[] d, int dOffset, int len ) throws Exception
	{
		int actual;
		
		try
		{
			while( len > 0 && (actual=i.read(d,dOffset,len))>=0 ) 
			{
				dOffset += actual;
				len     -= actual;
			}
		}catch(Exception e)
		{}
	}
	public static byte[] readBytes( String fileName, int len )
	{
		try
		{
			InputStream i = GameMIDlet.getMIDletResourceAsStream( fileName );
			byte[] data = new byte[ len ];
			int l = len;
			readFully( i, data, 0, l );
			i.close();
	   		return data;
		}
		catch( Exception e )
		{
			return null;
		}
	}
	/**
	 * Reads len/2 little-endian values, so bytes 0x34,0x12 give 0x1234; with an odd len the last
	 * byte is never read.
	 */
	public static short[] readShorts( String fileName, int len )
	{
		InputStream i = null;
		byte[] d = new byte[]{ 0, 0 };
		try
		{
			i = GameMIDlet.getMIDletResourceAsStream( fileName );
			short[] data = new short[len>>1];
			for( int n=0; n<len>>1; ++n )
			{
				readFully( i, d, 0, 2 );
				data[n] = (short)((d[0]&0xFF)|((d[1]&0xFF)<<8));
			}
			i.close();
	   		return data;
		}
		catch( Exception e )
		{
			return null;
		}
	}    
	public static Image loadImage( String fileName, int len )
	{
		try
		{
			Image img = GameMIDlet.createMIDletImage( fileName );
			return img;
		}
		catch( Exception e )
		{
			return null;
		}
	}
	
     private static long seed;
    	public static void seedRandom()
	{	
	seed = -739132197L;
		for( int i = ((int)System.currentTimeMillis()) & 0xFF; i > 0; --i )nextRandom(); 
	}
	public static int nextRandom()
	{
	seed = seed * 0x41C64E6DL + 0x3039L;
	return (int)( seed >> 16 );
		
	} 


	/**
	 * Uses Newton's method from x downward; for x=10 the guesses run 10, 5, 3, 3, so 3 is
	 * returned.
	 */
	public static int isqrt(int x)
	{
        if( x <= 0 )
		return 1;
		int z=x;
		int a;
		do 
		{
			a = z;
			z = (z + x / a)>>1;
            
		} 
		while (z < a && z>0);
		return a;
	}	

	private static byte[] atanTable;

	/**
	 * Eight (start, step) byte pairs each fill one 64-entry segment, all using the same 64 flag
	 * bits at bytes 16..23; bytes 24..31 become the eight diagonal entries at 512..519.
	 */
	public static void initAtan()
	{
		atanTable = new byte[520];
		byte[] n = readBytes( "/atan.bin", 32 );
		System.arraycopy( n, 24, atanTable, 512, 8 );
		int aOffset = 0;
		for( int i=0; i<16; )
		{
			int a=n[i++],delta=n[i++];
			fillAtan( n, a, aOffset, delta );
			aOffset += 64;
		}
		n = null;
		System.gc();
	}
	private static void fillAtan( byte[] n, int a, int aOffset, int delta )
	{
		int nOffset = 16;
		int bit = 7;
		for( int i=0; i<64; ++i )
		{
			atanTable[aOffset+i] = (byte)a;
			if( ( n[nOffset] & ( 1 << bit ) ) != 0 )a += delta;
			--bit;
			if( bit < 0 )
			{
				bit = 7;
				++nOffset;
			}
		}
	}
	
	/**
	 * The sign bits and the swap bit pick a 64-entry segment, and 64*smaller/larger picks the
	 * entry within it; for x=1, y=2 the index is 0+64/2=32.
	 */
	public static int atanLookup( int x, int y )
	{
		try
		{
			int b=0;
			if( x < 0 ) { b |= 0x100; x = -x; }
			if( y < 0 ) { b |= 0x80;  y = -y; }
			if( x == y ) // == 45 deg
				return atanTable[512+(b>>6)] & 0xFF;
			if( y < x ) 
			{
				b |= 0x40;
				int a = x;
				x = y;
				y = a;
			}
			if(y==0)
				return (atanTable[b] & 0xff);
                        else
                            return (atanTable[b+((x<<6)/y)] & 0xff);
		}catch(Exception e)
		{
		}
		return 0;
	}
	


	// 256-entry sine table in 16.16 fixed point, built from the stored quarter wave
	public static int[] buildSinTable()
	{
		int[] i = new int[256];
		byte[] j = ResourceLoader.readBytes( "/sintab.bin", 128 );
		int n = 0;
		for( int  q= 0; q < 2; q++ )
		{
			int dX=2,k=0,i1=0;
			for( int cnt=0; cnt < 128; cnt++, i1+=dX )
			{
				// Entries 0..63 come from the file, entry 64 is the peak 0x10000, and the reversed
				// step makes 65..127 mirror entries 63 down to 1.
				if( cnt == 64 ) 
				{
					k = 0x10000;
					dX = -dX;
				}
				else
				{
					
					k = ((j[i1+0]&0xFF)|((j[i1+1]&0xFF)<<8));
				}
				if(q==1)
					k = -k;
									    
				i[n++] = k;
			}
		}
		
		j = null;
		System.gc();
		    
		return i;
	}
	public static boolean intersect(int[][] A,int[] AB)
	{
		int n =(A[3][0]-A[2][0])*(A[0][1]-A[2][1])-(A[3][1]-A[2][1])*(A[0][0]-A[2][0]);
		int d=(A[3][1]-A[2][1])*(A[1][0]-A[0][0])-(A[3][0]-A[2][0])*(A[1][1]-A[0][1]);
		if (d==0)
			return false;		
		 
		// t is the position along A[0] to A[1] in 8.8 fixed point, with 256 meaning A[1]; it is
		// not clamped, so the point may lie past either end.
		int t=(n<<8)/d; 
		 AB[0] = A[0][0] + ((t*(A[1][0]-A[0][0])) >> 8);
		 AB[1] = A[0][1] + ((t*(A[1][1]-A[0][1])) >> 8);
		return true;
		}	
	// copies frame f's bytes into the image data and decodes it
	public static Image loadFrame(byte[] data,byte[] cdata, int maxSize, int f)
	{
		// Frames start at byte 8; with frameSize 100, frame 2 is copied from byte 208 to the
		// offset given by bytes 0-1.
		int frameSize=(cdata[4]&0xFF)|((cdata[5]&0xFF)<<8);
		System.arraycopy(cdata,8+(frameSize)*f,data,(cdata[0]&0xFF)|((cdata[1]&0xFF)<<8),frameSize);
		return Image.createImage(data,0,maxSize);
	}

	public ResourceLoader( GameMIDlet pGameMIDlet )
	{
		midlet = pGameMIDlet;
	}
}
