/*
 * Static helpers for reading resources through the midlet and for integer math: fixed-size byte
 * and little-endian short loaders, image loading, a linear congruential generator, an integer
 * square root, a table lookup keyed by two signed values, a mirrored wave table and line
 * intersection. The midlet lives in a static field that only the constructor sets, so an instance
 * must exist before loadBytes or loadShorts can succeed. loadTables builds the table that
 * atanLookup reads and has to run first. loadBytes, loadShorts, loadImage and atanLookup catch
 * failures and return null or 0 instead of throwing.
 */
import com.cyreria.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class DataUtil {
    private static GameMIDlet midlet;
    private static long randomSeed;
    /**
     * Eight 64-entry blocks at 0..511, one for each combination of the three flags atanLookup
     * sets, then eight single entries at 512..519 for equal magnitudes.
     */
    private static byte[] atanTable;
    public static String dataFile= "/files.bin";
    
    /**
     * Loops because read may return fewer bytes than asked for; it stops at end of stream, and any
     * exception is swallowed, so a short resource leaves the rest of the buffer zero.
     */
    private static void readFully(InputStream inputStream, byte[] byArray, int n, int n2) throws Exception {
        try {
            int n3;
            while (n2 > 0 && (n3 = inputStream.read(byArray, n, n2)) >= 0) {
                n += n3;
                n2 -= n3;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * n is the exact byte count read; an unset midlet or a missing resource gives null.
     */
    public static byte[] loadBytes(String string, int n) {
        InputStream inputStream;
        byte[] byArray;
        try {
            // fails when no midlet has been set
            midlet.getClass();
            inputStream = GameMIDlet.getMIDletResourceAsStream(string);
            byArray = new byte[n];
            DataUtil.readFully(inputStream, byArray, 0, n);
            inputStream.close();
        } catch (Exception exception) {
            byArray = null;
        }
        return byArray;
    }
    /**
     * n counts bytes, so n>>1 values are read, each low byte first: 0x34, 0x12 gives 0x1234. An
     * odd n drops the last byte.
     */
    public static short[] loadShorts(String string, int n) {
        InputStream inputStream;
        short[] sArray;
        byte[] byArray = new byte[]{0, 0};
        try {
            midlet.getClass();
            inputStream = GameMIDlet.getMIDletResourceAsStream(string);
            sArray = new short[n >> 1];
            int n2 = 0;
            while (n2 < n >> 1) {
                DataUtil.readFully(inputStream, byArray, 0, 2);
                sArray[n2] = (short)(byArray[0] & 0xFF | (byArray[1] & 0xFF) << 8);
                ++n2;
            }
            inputStream.close();
        } catch (Exception exception) {
            sArray = null;
        }
        return sArray;
    }
    /**
     * The second argument is not used.
     */
    public static Image loadImage(String string, int n) {
        try {
            return GameMIDlet.createMIDletImage(string);
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Resets the seed to a fixed value, then advances it 0 to 255 steps taken from the low 8 bits
     * of the clock, so runs start at different points of one sequence.
     */
    public static void seedRandom() {
        randomSeed = -739132197;
        int n = (int)System.currentTimeMillis() & 0xFF;
        while (n > 0) {
            --n;
            DataUtil.nextRandom();
        }
    }
    /**
     * One linear congruential step on the 64-bit seed, wrapping on overflow; the result is bits
     * 16..47 of the new seed and may be negative.
     */
    public static int nextRandom() {
        randomSeed = 0x41C64E6DL * randomSeed + 12345L;
        return (int)(randomSeed >> 16);
    }
    /**
     * Newton iteration x = (x + n/x) >> 1 starting from x = n, stopping once x stops shrinking;
     * returns the newest x. n = 10 runs 10, 5, 3, 3 and gives 3; n = 3 runs 3, 2, 1, 2 and gives
     * 2.
     */
    public static int sqrt(int n) {
        int n2 = n;
        if (n <= 0) {
            return 1;
        }
        int n3;
        do {
            n3 = n2;
            n2 = n3 + n / n3 >> 1;
        } while (n2 < n3 && n2 > 0);
        return n2;
    }
    public static void loadTables() {
        DataUtil.atanTable = new byte[520];
        // atan.bin holds eight (start, step) byte pairs at 0..15, a 64-bit mask at 16..23 shared
        // by every block, and the equal-magnitude entries at 24..31.
        byte[] byArray = DataUtil.loadBytes("/atan.bin", 32);
        System.arraycopy(byArray, 24, DataUtil.atanTable, 512, 8);
        int n = 0;
        int n2 = 0;
        while (n < 16) {
            DataUtil.fillAtanTable(byArray, byArray[n], n2, byArray[n + 1]);
            n += 2;
            n2 += 64;
        }
        byArray = null;
        Runtime.getRuntime().gc();
    }
    /**
     * Each entry is the running value before its own mask bit is applied; bits are read most
     * significant first from byte 16. Start 0, step 1 and mask byte 0xA0 begin the block 0, 1, 1,
     * 2, 2.
     */
    private static void fillAtanTable(byte[] byArray, int n, int n2, int n3) {
        int n4 = n;
        int n5 = 16;
        int n6 = 7;
        int n7 = 0;
        while (n7 < 64) {
            DataUtil.atanTable[n7 + n2] = (byte)n4;
            if ((byArray[n5] & 1 << n6) != 0) {
                n4 += n3;
            }
            if (--n6 < 0) {
                n6 = 7;
                ++n5;
            }
            ++n7;
        }
    }
    /**
     * Takes magnitudes, flags a negative first input (256), a negative second input (128) and a
     * swap (64) to pick the block, then indexes it by (smaller << 6) / larger, which is 0..63. For
     * (-10, 5): flags 320, index 320 + 320/10 = 352. Any exception gives 0.
     */
    public static int atanLookup(int n, int n2) {
        int n3 = 0;
        try {
            int n4 = 0;
            if (n < 0) {
                n4 |= 256;
                n = -n;
            }
            if (n2 < 0) {
                n4 |= 128;
                n2 = -n2;
            }
            if (n == n2) {
                // The swap flag is unset here, so only entries 512, 514, 516 and 518 are reached;
                // (0, 0) uses 512.
                n3 = DataUtil.atanTable[512 + (n4 >> 6)] & 0xFF;
            } else {
                if (n2 < n) {
                    n4 |= 64;
                    int n5 = n;
                    n = n2;
                    n2 = n5;
                }
                if (n2 == 0) {
                    n3 = DataUtil.atanTable[n4] & 0xFF;
                } else {
                    n3 = DataUtil.atanTable[(n << 6) / n2 + n4] & 0xFF;
                }
            }
        } catch (Exception exception) {
            n3 = 0;
        }
        return n3;
    }
    /**
     * The 128 bytes are 64 little-endian values v0..v63; each half of the result is v0..v63,
     * 65536, v63..v1, and the second half is negated.
     */
    public static int[] loadSinTable() {
        int[] nArray = new int[256];
        byte[] byArray = DataUtil.loadBytes("/sintab.bin", 128);
        int n = 0;
        int n2 = 0;
        while (n2 < 2) {
            int n3 = 2;
            int n4 = 0;
            int n5 = 0;
            while (n4 < 128) {
                int n6;
                // The read offset has reached 128, so reversing the step makes the next read 126
                // and the last one 2; v0 is not repeated.
                if (n4 == 64) {
                    n6 = 65536;
                    n3 = -n3;
                } else {
                    n6 = byArray[n5 + 0] & 0xFF | (byArray[n5 + 1] & 0xFF) << 8;
                }
                if (n2 == 1) {
                    n6 = -n6;
                }
                nArray[n++] = n6;
                ++n4;
                n5 += n3;
            }
            ++n2;
        }
        byArray = null;
        Runtime.getRuntime().gc();
        return nArray;
    }
    /**
     * Points 0-1 and 2-3 define two lines; n2 is the cross product of their directions, zero when
     * parallel. The parameter along the first line has 8 fractional bits and is not clamped.
     * (0,0)-(10,0) with (5,-5)-(5,5): n = 50, n2 = 100, parameter 128, result (5,0).
     */
    public static boolean intersectLines(int[][] nArray, int[] nArray2) {
        int n = (nArray[3][0] - nArray[2][0]) * (nArray[0][1] - nArray[2][1]) - (nArray[3][1] - nArray[2][1]) * (nArray[0][0] - nArray[2][0]);
        int n2 = (nArray[3][1] - nArray[2][1]) * (nArray[1][0] - nArray[0][0]) - (nArray[3][0] - nArray[2][0]) * (nArray[1][1] - nArray[0][1]);
        if (n2 == 0) {
            return false;
        }
        int n3 = (n << 8) / n2;
        nArray2[0] = nArray[0][0] + (n3 * (nArray[1][0] - nArray[0][0]) >> 8);
        nArray2[1] = nArray[0][1] + (n3 * (nArray[1][1] - nArray[0][1]) >> 8);
        return true;
    }
    /**
     * inData holds a little-endian target offset at bytes 0-1 and a chunk size at bytes 4-5, with
     * chunks from byte 8; chunk index is patched into outData before decoding. Size 100, index 2
     * copies from byte 208.
     */
    public static Image createImageFromBuffer(byte[] outData, byte[] inData, int length, int index) {
        int imageByteSize = (inData[4] & 0xFF) | ((inData[5] & 0xFF) << 8);
        System.arraycopy(inData, 8 + imageByteSize * index, outData, (inData[0] & 0xFF) | ((inData[1] & 0xFF) << 8), imageByteSize);
        return Image.createImage(outData, 0, length);
    }
    public DataUtil(GameMIDlet midlet) {
        this.midlet = midlet;
    }
}
