/*
 * Static helpers for a 240x320 MIDP screen: loading resources into byte or little-endian short
 * arrays, drawing sprite-sheet frames by clipping, a linear congruential random source, integer
 * square root, table-driven atan2 and sine, line intersection and a paired insertion sort.
 * initAtan must run before atan2Approx, which otherwise returns 0. Reads go through readFully, so
 * a short resource gives a zero-padded array rather than an error.
 */
import com.cyreria.GameMIDlet;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils
{
    private static GameMIDlet midlet;
    /**
     * Starts at the long default 0 and only nextRandom changes it, so the sequence repeats every
     * run.
     */
    private static long seed;
    private static byte[] atanTable;
    private static boolean initialized = false;

    /**
     * Loops because read may return fewer bytes than asked; it stops at end of stream and swallows
     * read errors.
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
     * len counts bytes, giving len/2 little-endian values; bytes 0x34 0x12 become 0x1234.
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

    /**
     * Each frame row holds cols unsigned bytes: width, height, and source x and y in the sheet,
     * plus a hotspot x and y when cols is 6. The flipMode bits match Graphics RIGHT (8), HCENTER
     * (1), BOTTOM (32) and VCENTER (2). The sheet is drawn TOP|LEFT (20), shifted by the source
     * offset and clipped to the frame.
     */
    public static void drawFrame(Graphics g, Image img, byte[] frameData, int frame, int x, int y, int cols, int flipMode)
    {
        int offset = frame * cols;
        if (cols == 6)
        {
            x -= 0xff & frameData[offset + 4];
            y -= 0xff & frameData[offset + 5];
        }
        int w = 0xff & frameData[offset + 0];
        int h = 0xff & frameData[offset + 1];
        if ((flipMode & 0x8) != 0)
        {
            x -= w;
        }
        if ((flipMode & 0x1) != 0)
        {
            x -= w / 2;
        }
        if ((flipMode & 0x20) != 0)
        {
            y -= h;
        }
        if ((flipMode & 0x2) != 0)
        {
            y -= h / 2;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x - (0xff & frameData[offset + 2]), y - (0xff & frameData[offset + 3]), 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Same row layout with signed 16-bit fields; this overload leaves the clip on the frame
     * rectangle.
     */
    public static void drawFrame(Graphics g, Image img, short[] frameData, int frame, int x, int y, int cols, int flipMode)
    {
        int offset = frame * cols;
        if (cols == 6)
        {
            x -= frameData[offset + 4];
            y -= frameData[offset + 5];
        }
        short w = frameData[offset + 0];
        short h = frameData[offset + 1];
        if ((flipMode & 0x8) != 0)
        {
            x -= w;
        }
        if ((flipMode & 0x1) != 0)
        {
            x -= w / 2;
        }
        if ((flipMode & 0x20) != 0)
        {
            y -= h;
        }
        if ((flipMode & 0x2) != 0)
        {
            y -= h / 2;
        }
        g.setClip(x, y, w, h);
        g.drawImage(img, x - frameData[offset + 2], y - frameData[offset + 3], 20);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int flipMode)
    {
        // Resets the clip first so a narrowed clip from drawFrame cannot cut this image.
        g.setClip(0, 0, 240, 320);
        g.drawImage(img, x, y, flipMode);
    }

    public static int nextRandom()
    {
        // Classic LCG step on a 64-bit seed; it returns bits 16 to 47, which may be negative.
        seed = (seed * 1103515245 + 12345);
        return (int) (seed >> 16);
    }

    public static int nextInt(int upperBound)
    {
        // The 28-bit mask keeps the value non-negative, so the result is 0 to upperBound-1.
        return (0xfffffff & nextRandom()) % upperBound;
    }

    public static int isqrt(int val)
    {
        if (val <= 0)
        {
            return 1;
        }
        int result = val;
        int prev;
        // Newton iteration on integers until the estimate stops shrinking; 10 gives 10, 5, 3, 3
        // and returns 3. Inputs of 0 or less return 1.
        do
        {
            prev = result;
            result = (result + val / result) >> 1;
        }
        while (result < prev && result > 0);
        return prev;
    }

    public static void initAtan()
    {
        int baseIdx = 0;
        atanTable = new byte[520];
        // Bytes 0-15 hold eight start/step pairs, bytes 16-23 a 64-bit step mask shared by every
        // block, and bytes 24-31 the tail copied to index 512.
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
        // Mask bits are read high bit first; a set bit raises the value for the next entry.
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
     * Folds the vector into one octant: 256 marks dx negative, 128 marks dy negative, and 64 marks
     * a swap so the smaller divides the larger, giving a low part of 0 to 63. Example: dx -3, dy 6
     * gives 256 + 192/6 = 288.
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
                // Equal sizes skip the division; code >> 6 is 0, 2, 4 or 6 here.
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
        // The resource holds 64 little-endian samples. Each half reads samples 0-63, writes the
        // peak 65536 at count 64, then reads samples 63 down to 1. The second half is negated, so
        // result[64] is 65536 and result[192] is -65536.
        int[] result = new int[256];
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
        // Rows 0-1 and 2-3 define two infinite lines; ratio is the crossing's position along 0 to
        // 1 in 8.8 fixed point. Example: (0,0)-(10,0) and (5,-5)-(5,5) give 50/100, ratio 128 and
        // out (5,0). Parallel lines return false.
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
        // source has an 8-byte header: bytes 0-1 give the dest offset to patch and bytes 4-5 the
        // segment size. Size 48 and index 2 copy from source offset 104; the first len bytes of
        // dest are then decoded.
        int segSize = (0xff & source[4]) | ((0xff & source[5]) << 8);
        System.arraycopy(source, 8 + (index * segSize),
            dest, (0xff & source[0]) | ((0xff & source[1]) << 8), segSize);
        return Image.createImage(dest, 0, len);
    }

    public static void sortPairs(int len, int[] priorities, int[] values)
    {
        // Ascending insertion sort that moves values alongside priorities; starting at 2 and
        // stopping at j > 0 leaves slot 0 untouched. Priorities [9, 5, 3, 4] become [9, 3, 4, 5].
        for (int i = 2; i < len; i++)
        {
            int keyPrio = priorities[i];
            int keyVal = values[i];
            int j = i - 1;
            while (j > 0 && priorities[j] > keyPrio)
            {
                priorities[j + 1] = priorities[j];
                values[j + 1] = values[j];
                j--;
            }
            priorities[j + 1] = keyPrio;
            values[j + 1] = keyVal;
        }
    }

    public GameUtils(GameMIDlet app)
    {
        midlet = app;
    }
}
