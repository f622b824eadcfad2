/*
 * Static resource and math helpers in the same form as GameUtils, without frame drawing and
 * sorting, plus a clock-based seed and a shared resource path. Without initSeed, nextRandom starts
 * from seed 0. initAtan must run before atan2Approx, and sinTable returns a fresh array on each
 * call.
 */
import com.cyreria.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class MathTables
{
    private static GameMIDlet midlet;
    private static long seed;
    private static byte[] atanTable;
    public static String filesPath = "/files.bin";

    /**
     * Reads until length bytes arrive or the stream ends; read errors are swallowed and the rest
     * of buffer stays as it was.
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws Exception
    {
        int remaining = length;
        try
        {
            while (remaining > 0)
            {
                int bytesRead = stream.read(buffer, offset, remaining);
                if (bytesRead < 0)
                {
                    break;
                }
                offset += bytesRead;
                remaining -= bytesRead;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Returns null if opening or closing the stream throws; a short resource leaves trailing
     * zeros.
     */
    public static byte[] readBytes(String path, int len)
    {
        try
        {
            InputStream is = GameMIDlet.getMIDletResourceAsStream(path);
            byte[] result = new byte[len];
            readFully(is, result, 0, len);
            is.close();
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Converts len bytes into len/2 little-endian shorts, low byte first.
     */
    public static short[] readShorts(String path, int len)
    {
        InputStream is = null;
        byte[] tempBytes = new byte[2];
        try
        {
            is = GameMIDlet.getMIDletResourceAsStream(path);
            short[] result = new short[len >> 1];
            for (int idx = 0; idx < len >> 1; idx++)
            {
                readFully(is, tempBytes, 0, 2);
                result[idx] = (short) ((0xff & tempBytes[0]) | (0xff & tempBytes[1]) << 8);
            }
            is.close();
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static Image loadImage(String path, int dummy)
    {
        try
        {
            return GameMIDlet.createMIDletImage(path);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void initSeed()
    {
        // Starts from a fixed seed, then advances 0 to 255 steps taken from the low byte of the
        // clock, giving one of 256 sequences per run.
        seed = -739132197;
        for (int count = (int) System.currentTimeMillis() & 0xff; count > 0; count--)
        {
            nextRandom();
        }
    }

    public static int nextRandom()
    {
        // Multiplier 1103515245 and increment 12345 on a 64-bit seed; bits 16 to 47 are returned
        // as a possibly negative int.
        seed = (seed * 1103515245 + 12345);
        return (int) (seed >> 16);
    }

    public static int isqrt(int val)
    {
        if (val <= 0)
        {
            return 1;
        }
        int result = val;
        int prev;
        // Newton steps run until the estimate stops shrinking, and the smaller of the last two
        // estimates is returned. For 10 the steps are 10, 5, 3, 3, giving 3; for 0 or less the
        // result is 1.
        do
        {
            prev = result;
            result = (result + val / result) >> 1;
        }
        while (result < prev && result > 0);
        return result > prev ? prev : result;
    }

    public static void initAtan()
    {
        int baseIdx = 0;
        atanTable = new byte[520];
        // Eight start/step pairs in bytes 0-15 each expand into a 64-entry block; bytes 24-31 go
        // straight to indices 512-519.
        byte[] tableData = readBytes("/atan.bin", 32);
        System.arraycopy(tableData, 24, atanTable, 512, 8);
        for (int idx = 0; idx < 16; idx += 2, baseIdx += 64)
        {
            fillAtan(tableData, tableData[idx], baseIdx, tableData[idx + 1]);
        }
        tableData = null;
        System.gc();
    }

    // Expands 64 entries from a start value and step, stepping where the bit mask is set.
    private static void fillAtan(byte[] tableData, int startVal, int baseIdx, int step)
    {
        int value = startVal;
        int byteIdx = 16;
        int bitIdx = 7;
        // One mask bit per entry, from byte 16 bit 7 to byte 23 bit 0, shared by all eight blocks.
        for (int i = 0; i < 64; i++)
        {
            atanTable[i + baseIdx] = (byte) value;
            if ((tableData[byteIdx] & (1 << bitIdx)) != 0)
            {
                value += step;
            }
            if (--bitIdx < 0)
            {
                bitIdx = 7;
                byteIdx++;
            }
        }
    }

    /**
     * The index is the sign bits (256 for dx, 128 for dy), plus 64 if the axes are swapped so the
     * smaller is divided by the larger, plus that ratio scaled to 0-63. dx 5, dy -20 gives 128 +
     * 320/20 = 144. An uninitialized table makes the lookup throw and return 0.
     */
    public static int atan2Approx(int dx, int dy)
    {
        try
        {
            int code = 0;
            if (dx < 0)
            {
                code |= 256;
                dx = -dx;
            }
            if (dy < 0)
            {
                code |= 128;
                dy = -dy;
            }
            if (dx == dy)
            {
                return 0xff & atanTable[(code >> 6) + 512];
            }
            if (dy < dx)
            {
                code |= 64;
                int tmp = dx;
                dx = dy;
                dy = tmp;
            }
            if (dy == 0)
            {
                return 0xff & atanTable[code];
            }
            return 0xff & atanTable[code + ((dx << 6) / dy)];
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    // Builds 256 fixed-point sine values by mirroring and negating the stored quarter wave.
    public static int[] sinTable()
    {
        int[] result = new int[256];
        // 64 little-endian samples feed four quarter waves: forward, then the peak 65536 followed
        // by a mirror, and both again negated. result[0] equals sample 0, result[127] equals
        // sample 1, and result[128] is minus sample 0.
        byte[] tableData = readBytes("/sintab.bin", 128);
        int outIdx = 0;
        for (int phase = 0; phase < 2; phase++)
        {
            int adv;
            int count;
            int inIdx;
            for (adv = 2, count = 0, inIdx = 0; count < 128; outIdx++, count++, inIdx += adv)
            {
                int sample;
                if (count == 64)
                {
                    adv = -adv;
                    sample = 65536;
                }
                else
                {
                    sample = (0xff & tableData[inIdx]) | ((0xff & tableData[inIdx + 1]) << 8);
                }
                if (phase == 1)
                {
                    sample = -sample;
                }
                result[outIdx] = sample;
            }
        }
        tableData = null;
        System.gc();
        return result;
    }

    public static boolean intersect(int[][] line, int[] out)
    {
        // Finds where the line through points 0 and 1 crosses the line through points 2 and 3,
        // holding the position along 0-1 as 8.8 fixed point in ratio. A denom2 of 0 means the
        // lines are parallel and returns false.
        int denom = ((line[3][0] - line[2][0]) * (line[0][1] - line[2][1]))
                - ((line[3][1] - line[2][1]) * (line[0][0] - line[2][0]));
        int denom2 = ((line[3][1] - line[2][1]) * (line[1][0] - line[0][0]))
                - ((line[3][0] - line[2][0]) * (line[1][1] - line[0][1]));
        if (denom2 == 0)
        {
            return false;
        }
        int ratio = (denom << 8) / denom2;
        out[0] = line[0][0] + ((ratio * (line[1][0] - line[0][0])) >> 8);
        out[1] = line[0][1] + ((ratio * (line[1][1] - line[0][1])) >> 8);
        return true;
    }

    public static Image extractImage(byte[] dest, byte[] source, int len, int index)
    {
        // Bytes 0-1 of source are the little-endian patch offset in dest, bytes 4-5 the segment
        // size, and segments start at byte 8; the patched first len bytes of dest are decoded.
        int segSize = (0xff & source[4]) | ((0xff & source[5]) << 8);
        System.arraycopy(source, 8 + (index * segSize),
            dest, (0xff & source[0]) | ((0xff & source[1]) << 8), segSize);
        return Image.createImage(dest, 0, len);
    }

    public MathTables(GameMIDlet app)
    {
        midlet = app;
    }
}
