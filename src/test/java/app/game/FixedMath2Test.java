/*
 * Checks the 16.16 fixed-point helpers against double math, with angles in 256ths of a turn, and
 * the bit helpers over ball masks. The lookup tables come from /math.bin, read once before the
 * tests.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class FixedMath2Test {

    /** Reads /math.bin as the MIDlet's constructor does. */
    @BeforeClass
    public static void loadTables() throws Exception {
        DataInputStream din = new DataInputStream(FixedMath2Test.class.getResourceAsStream("/math.bin"));
        // The file starts with a short count, then that many ints of sine table.
        FixedMath2.sineTable = new int[din.readShort()];
        for (int i = 0; i < FixedMath2.sineTable.length; i++) {
            FixedMath2.sineTable[i] = din.readInt();
        }
        // Two short counts follow, and their sum sizes the single asin table.
        int count = din.readShort() + din.readShort();
        FixedMath2.asinTable = new int[count];
        for (int i = 0; i < count; i++) {
            FixedMath2.asinTable[i] = din.readInt();
        }
        // The stream must end right after the last int.
        assertEquals(-1, din.read());
    }

    private static void near(double expected, int fixed, double tolerance) {
        // A 16.16 value divided by 65536 gives its double.
        assertEquals(expected, fixed / 65536.0, tolerance);
    }

    @Test
    public void sineLookupIsTheSineOfATurnIn256ths() {
        near(0, FixedMath2.sineLookup(0), 1e-4);
        // 64 << 16 is a quarter turn, 192 << 16 three quarters.
        near(1, FixedMath2.sineLookup(64 << 16), 1e-4);
        near(-1, FixedMath2.sineLookup(192 << 16), 1e-4);
        // 256 / 12 is a twelfth of a turn, 30 degrees, whose sine is 0.5; one radian is 256 / 2π ≈
        // 40.74, and adding 64 gives its cosine.
        near(Math.sin(Math.PI / 6), FixedMath2.sineLookup((int) (256.0 / 12 * 65536)), 1e-3);
        near(Math.cos(1.0), FixedMath2.sineLookup((int) ((1.0 / (2 * Math.PI) * 256 + 64) * 65536)), 1e-3);
    }

    @Test
    public void asinLookupInvertsTheSineOnBothSegmentsAndIsOdd() {
        for (int deg = 0; deg <= 90; deg += 5) {
            // Degrees become 256ths, so 90 becomes 64, then shifted into 16.16.
            int angle = (int) (deg / 360.0 * 256 * 65536);
            int sine = FixedMath2.sineLookup(angle);
            assertEquals(deg / 360.0 * 256, FixedMath2.asinLookup(sine) / 65536.0, 0.2);
            assertEquals(-FixedMath2.asinLookup(sine), FixedMath2.asinLookup(-sine));
        }
        // 0x10000 is 1.0 and 0x400000 is 64, a quarter turn; 2.0 gives the same.
        assertEquals(0x400000, FixedMath2.asinLookup(0x10000));
        assertEquals(0x400000, FixedMath2.asinLookup(0x20000));
    }

    @Test
    public void sqrtOfFixedPointValues() {
        assertEquals(2 << 16, FixedMath2.sqrt(4 << 16));
        near(Math.sqrt(2), FixedMath2.sqrt(2 << 16), 1e-4);
        // 1 << 14 is 0.25; 22500 << 16 still fits in an int.
        near(0.5, FixedMath2.sqrt(1 << 14), 1e-4);
        near(150, FixedMath2.sqrt(22500 << 16), 1e-2);
    }

    @Test
    public void parseFixedReadsDecimalsAndSigns() {
        near(0.886, FixedMath2.parseFixed("0.886"), 1e-4);
        assertEquals(-3 << 16, FixedMath2.parseFixed("-3"));
        near(-1.25, FixedMath2.parseFixed("-1.25"), 1e-4);
        assertEquals(20 << 16, FixedMath2.parseFixed("20"));
    }

    @Test
    public void bitWalksOverBallMasks() {
        int mask = (1 << 0) | (1 << 5) | (1 << 15);
        // nextSetBit looks above its start, so -1 begins at bit 0; previousSetBit from -1 begins
        // at the top; -1 means no bit is left.
        assertEquals(0, FixedMath2.nextSetBit(mask, -1));
        assertEquals(5, FixedMath2.nextSetBit(mask, 0));
        assertEquals(15, FixedMath2.nextSetBit(mask, 5));
        assertEquals(-1, FixedMath2.nextSetBit(mask, 15));
        assertEquals(15, FixedMath2.previousSetBit(mask, -1));
        assertEquals(5, FixedMath2.previousSetBit(mask, 15));
        assertEquals(-1, FixedMath2.previousSetBit(mask, 0));
        assertEquals(3, FixedMath2.bitCount(mask));
        assertEquals(32, FixedMath2.bitCount(-1));
        assertTrue(FixedMath2.nextSetBit(0, -1) < 0);
    }
}
