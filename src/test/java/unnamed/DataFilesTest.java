/*
 * Loads each shipped data file through NutrientDatabase and checks exact counts, non-empty
 * entries, distinct group names and codes, numeric portion weights and measures, and GDA indexes
 * in range. It also checks that every leaf food group lists foods with an energy value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** Reads every shipped data file through NutrientDatabase, as the screens do. */
public class DataFilesTest {
    private final NutrientDatabase data = new NutrientDatabase(new UnitConverter());

    /**
     * Fails on a wrong length or on any entry that is null or prints as empty, naming the file and
     * the 1-based line.
     */
    private static void assertFilled(String what, Object[] values, int count) {
        assertEquals(what, count, values.length);
        for (int i = 0; i < count; i++) {
            assertNotNull(what + " line " + (i + 1), values[i]);
            assertTrue(what + " line " + (i + 1), values[i].toString().length() > 0);
        }
    }

    @Test
    public void fixedCountFilesFillEveryEntry() {
        assertFilled("nutrient.txt", data.nutrientNames, 69);
        assertFilled("nutrient.txt units", data.nutrientUnits, 69);
        assertTrue(data.nutrientNames[6].startsWith("Carbohydrate"));
        assertFilled("insulin.txt", data.insulinData, 60);
        assertFilled("food_group.txt", data.groupNames, 110);
        // One table holds names as String keys and codes as Short keys; put returning non-null
        // means that key was already present.
        Hashtable seen = new Hashtable();
        for (int i = 0; i < 110; i++) {
            assertTrue("group code", data.groupCodes[i] != 0);
            assertTrue("duplicate group " + data.groupNames[i], seen.put(data.groupNames[i], "") == null);
            assertTrue("duplicate code " + data.groupCodes[i], seen.put(new Short(data.groupCodes[i]), "") == null);
        }

        assertFilled("portion1.txt + portion2.txt", data.loadPortions(), 200);
        for (int i = 0; i < 200; i++) {
            // parseInt throws for any non-integer weight, which fails the test.
            Integer.parseInt(data.portionWeights[i]);
        }
        assertFilled("meas.txt", data.loadMeasures(), 16);
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 3; j++) {
                String v = data.measureValues[i][j];
                // Each of the 3 columns holds "-" or a positive integer.
                assertTrue("meas.txt line " + (i + 1), v.equals("-") || Integer.parseInt(v) > 0);
            }
        }
        byte[] gda = data.loadGdaValues();
        for (int i = 0; i < 20; i++) {
            // GDA entries must index one of the 69 nutrients, counted from 1; loadGdaFiltered then
            // runs on each to check that it loads.
            assertTrue("gda.txt line " + (i + 1), gda[i] >= 1 && gda[i] <= 69);
            data.loadGdaFiltered(gda[i]);
        }
    }

    @Test
    public void everyLeafGroupListsFoodsWithNutrients() {
        for (int i = 0; i < 110; i++) {
            if (!data.groupIsLeaf[i]) {
                continue;
            }
            String[] foods = data.getFoodsForGroup(data.groupNames[i]);
            assertTrue("no foods in " + data.groupNames[i], foods.length > 0);
            // foodIds is read after getFoodsForGroup and used in step with foods.
            short[] ids = data.foodIds;
            for (int j = 0; j < foods.length; j++) {
                assertNotNull(data.groupNames[i], foods[j]);
                float[] values = data.loadNutrientValues(ids[j]);
                // The food passes if either slot 9 or slot 0 is positive.
                assertTrue("no energy for " + foods[j], values[9] > 0 || values[0] > 0);
            }
        }
    }
}
