/*
 * Checks the unit conversions on their own: convertAmount for a single value in either direction,
 * and splitValue with combineValue for two-part units such as feet plus inches.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitConverterTest {
    /**
     * One instance serves the split and combine calls, which are instance methods; convertAmount
     * is called statically.
     */
    private final UnitConverter units = new UnitConverter();

    @Test
    public void convertAmountGoesBothWays() {
        // true converts away from the base unit and false converts back to it, as 1.8 → 180 and
        // 180 → 1.8 show.
        assertEquals(180f, UnitConverter.convertAmount(1.8f, (byte) 0, true), 1e-3);
        assertEquals(1.8f, UnitConverter.convertAmount(180f, (byte) 0, false), 1e-5);
        assertEquals(70.866f, UnitConverter.convertAmount(1.8f, (byte) 2, true), 1e-3);
        assertEquals(154.324f, UnitConverter.convertAmount(70f, (byte) 4, true), 1e-3);
        assertEquals(69.853f, UnitConverter.convertAmount(154f, (byte) 4, false), 1e-3);
        assertEquals(90f, UnitConverter.convertAmount(5f, (byte) 14, true), 1e-3);
        assertEquals(5f, UnitConverter.convertAmount(90f, (byte) 14, false), 1e-5);
        // m, kg and mmol/L are the base units.
        assertEquals(1.8f, UnitConverter.convertAmount(1.8f, (byte) 1, true), 0f);
        assertEquals(70f, UnitConverter.convertAmount(70f, (byte) 3, false), 0f);
        assertEquals(5f, UnitConverter.convertAmount(5f, (byte) 13, true), 0f);
    }

    @Test
    public void splitAndCombineFeetInchesAndStonesPounds() {
        assertArrayEquals(new float[] {5f, 9f}, units.splitValue(1.7526f, (byte) 11), 1e-3f);
        assertArrayEquals(new float[] {11f, 0f}, units.splitValue(69.853225f, (byte) 12), 1e-3f);
        // The minor part may keep a fraction: 13.5 lb stays as it is.
        assertArrayEquals(new float[] {10f, 13.5f}, units.splitValue(69.6264f, (byte) 12), 1e-3f);
        // 71.9996 in rounds to 6 ft 0 in, not 5 ft 12 in.
        assertArrayEquals(new float[] {6f, 0f}, units.splitValue(1.82879f, (byte) 11), 1e-3f);
        // A single unit returns a one-element array.
        assertArrayEquals(new float[] {180f}, units.splitValue(1.8f, (byte) 0), 1e-3f);
        assertEquals(1.7526f, units.combineValue(5f, 9f, (byte) 11), 1e-5);
        assertEquals(69.853f, units.combineValue(11f, 0f, (byte) 12), 1e-3);
        // 10 st 13.5 lb is 153.5 lb, about 69.626 kg.
        assertEquals(69.626f, units.combineValue(10f, 13.5f, (byte) 12), 1e-3);
        // Single units ignore the minor part.
        assertEquals(1.8f, units.combineValue(180f, 7f, (byte) 0), 1e-5);
    }
}
