/*
 * Static helpers for loading resources, drawing sprites and doing integer math. drawFrame cuts one
 * frame out of a sheet image by clipping to a record from a frame table, positions it by anchor
 * bits, and restores a 176 by 208 clip that drawImage also sets before drawing. Resource loaders
 * go through the midlet stored by the constructor and return null on failure; loadTables must run
 * before atanLookup, whose table it fills. Also provided: a linear congruential generator with a
 * bounded variant, integer square root, a mirrored wave table, line intersection, chunk patching
 * into an image buffer and a paired insertion sort.
 */
import com.cyreria.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
    private static GameMIDlet midlet;
    private static long randomSeed;

    /**
     * Eight 64-entry blocks at 0..511 selected by atanLookup's sign and swap flags, plus eight
     * equal-magnitude entries at 512..519.
     */
    private static byte[] atanTable;
    private static boolean ready = false;
    
    /**
     * read may return short counts, so it repeats until n2 bytes arrive or the stream ends;
     * exceptions are swallowed and unread bytes stay zero.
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
     * Returns null when the midlet is unset or the resource cannot be read.
     */
    public static byte[] loadBytes(String string, int n) {
        InputStream inputStream;
        byte[] byArray;
        try {
            // fails when no midlet has been set
            midlet.getClass();
            inputStream = GameMIDlet.getMIDletResourceAsStream(string);
            byArray = new byte[n];
            GraphicsUtil.readFully(inputStream, byArray, 0, n);
            inputStream.close();
        } catch (Exception exception) {
            byArray = null;
        }
        return byArray;
    }
    /**
     * The second argument is ignored; failures give null.
     */
    public static Image loadImage(String string, int n) {
        try {
            return GameMIDlet.createMIDletImage(string);
        } catch (Exception exception) {
            return null;
        }
    }
    /**
     * flipH is the record size in the frame table, so frame 3 with size 4 starts at byte 12. Bytes
     * 0-1 are width and height, 2-3 the frame's position inside the sheet, and with size 6 bytes
     * 4-5 an extra offset subtracted from x and y.
     */
    public static void drawFrame(Graphics graphics, Image image, byte[] frameData, int index, int x, int y, int flipH, int flipV) {
        int n7 = index * flipH;
        if (flipH == 6) {
            x -= (int)(frameData[n7 + 4] & 0xFF);
            y -= (int)(frameData[n7 + 5] & 0xFF);
        }
        int w = (int)(frameData[n7 + 0] & 0xFF);
        int h = (int)(frameData[n7 + 1] & 0xFF);
        // Bits 8 and 1 shift left by the full or half width, bits 0x20 and 2 shift up by the full
        // or half height.
        if ((flipV & 8) != 0) {
            x -= w;
        }
        if ((flipV & 1) != 0) {
            x -= w / 2;
        }
        if ((flipV & 0x20) != 0) {
            y -= h;
        }
        if ((flipV & 2) != 0) {
            y -= h / 2;
        }
        // The clip exposes only the w by h frame; the sheet is drawn shifted back by the frame's
        // sheet position with top-left anchoring (20).
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - (int)(frameData[n7 + 2] & 0xFF), y - (int)(frameData[n7 + 3] & 0xFF), 20);
        // Resets to the full 176 by 208 area so later drawing is not cut to this frame.
        graphics.setClip(0, 0, 176, 208);
    }
    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        // Clears any clip left by an earlier drawFrame.
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(image, x, y, anchor);
    }
    /**
     * Linear congruential step on the wrapping 64-bit seed; returns bits 16..47, possibly
     * negative.
     */
    public static int nextRandom() {
        randomSeed = 0x41C64E6DL * randomSeed + 12345L;
        return (int)(randomSeed >> 16);
    }
    /**
     * Masking to 28 bits makes the value non-negative before the remainder: -1 becomes 268435455,
     * and with bound 10 gives 5. A bound of 0 throws ArithmeticException.
     */
    public static int randomBelow(int bound) {
        return (nextRandom() & 0xFFFFFFF) % bound;
    }
    /**
     * Newton iteration from x = n, stopping when x no longer shrinks and returning the value
     * before that last step; n <= 0 gives 1. n = 10 runs 10, 5, 3, 3 and gives 3; n = 3 runs 3, 2,
     * 1, 2 and gives 1.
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
        return n3;
    }
    public static void loadTables() {
        GraphicsUtil.atanTable = new byte[520];
        // Bytes 0..15 are eight (start, step) pairs, 16..23 a mask shared by all blocks, 24..31
        // copied straight to the equal-magnitude entries.
        byte[] byArray = GraphicsUtil.loadBytes("/atan.bin", 32);
        System.arraycopy(byArray, 24, GraphicsUtil.atanTable, 512, 8);
        int n = 0;
        int n2 = 0;
        while (n < 16) {
            GraphicsUtil.fillAtanTable(byArray, byArray[n], n2, byArray[n + 1]);
            n += 2;
            n2 += 64;
        }
        byArray = null;
        Runtime.getRuntime().gc();
    }
    /**
     * Writes 64 entries at offset n2, adding the step after each entry whose mask bit, read most
     * significant first from byte 16, is set.
     */
    private static void fillAtanTable(byte[] byArray, int n, int n2, int n3) {
        int n4 = n;
        int n5 = 16;
        int n6 = 7;
        int n7 = 0;
        while (n7 < 64) {
            GraphicsUtil.atanTable[n7 + n2] = (byte)n4;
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
     * Builds the block from a negative first input (256), negative second input (128) and swapping
     * to put the larger magnitude second (64), then adds (smaller << 6) / larger, 0..63. For (3,
     * -6): flags 128, index 128 + 192/6 = 160. Exceptions give 0.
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
                // No swap happens on this path, so only even entries 512..518 are used.
                n3 = GraphicsUtil.atanTable[512 + (n4 >> 6)] & 0xFF;
            } else {
                if (n2 < n) {
                    n4 |= 64;
                    int n5 = n;
                    n = n2;
                    n2 = n5;
                }
                if (n2 == 0) {
                    n3 = GraphicsUtil.atanTable[n4] & 0xFF;
                } else {
                    n3 = GraphicsUtil.atanTable[(n << 6) / n2 + n4] & 0xFF;
                }
            }
        } catch (Exception exception) {
            n3 = 0;
        }
        return n3;
    }
    /**
     * Returns 256 values: two halves of v0..v63, 65536, v63..v1 read as little-endian pairs from
     * 128 bytes, the second half negated.
     */
    public static int[] loadSinTable() {
        int[] nArray = new int[256];
        byte[] byArray = GraphicsUtil.loadBytes("/sintab.bin", 128);
        int n = 0;
        int n2 = 0;
        while (n2 < 2) {
            int n3 = 2;
            int n4 = 0;
            int n5 = 0;
            while (n4 < 128) {
                int n6;
                // After 64 reads the offset is 128; reversing the step to -2 reads 126 down to 2.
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
     * The result is the crossing of the infinite lines through points 0-1 and 2-3, found with a
     * parameter carrying 8 fractional bits; parallel lines, with n2 zero, return false and leave
     * nArray2 untouched.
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
     * Copies chunk index, sized by bytes 4-5 and stored from byte 8 on, into outData at the offset
     * in bytes 0-1, then decodes the first length bytes of outData.
     */
    public static Image createImageFromBuffer(byte[] outData, byte[] inData, int length, int index) {
        int imageByteSize = (inData[4] & 0xFF) | ((inData[5] & 0xFF) << 8);
        System.arraycopy(inData, 8 + imageByteSize * index, outData, (inData[0] & 0xFF) | ((inData[1] & 0xFF) << 8), imageByteSize);
        return Image.createImage(outData, 0, length);
    }
    /**
     * Orders slots 1..arrayLength-1 ascending by key, moving value entries alongside; slot 0 is
     * never read or moved, and the strict comparison keeps equal keys in their order.
     */
    public static void insertionSort(int arrayLength, int[] key, int[] value) {
        for (int i = 2; i < arrayLength; ++i) {
            int k = key[i];
            int v = value[i];
            int j;
            for (j = i - 1; j > 0 && key[j] > k; --j) {
                key[j + 1] = key[j];
                value[j + 1] = value[j];
            }
            key[j + 1] = k;
            value[j + 1] = v;
        }
    }

    /**
     * Sets the static midlet used by every loader; construct one before loading.
     */
    public GraphicsUtil(GameMIDlet midlet) {
        this.midlet = midlet;
    }
}
