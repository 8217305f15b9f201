/*
 * Checks the read-only views built from diary data: the health summary, the Analysis lists and the
 * seven-day charts. Each test first reaches the main menu, then enters data through static helpers
 * here and in other test classes. The weight and analysis helpers end with Phone.home() so calls
 * can be chained, while openChart leaves the chart open. The chart test reads the chart screen's
 * private fields by reflection, so its assertions depend on those field names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SummaryTest {
    /** A field of the ChartScreen on show, read as the canvas draws it. */
    static Object chart(String name) {
        Object screen = Phone.current();
        try {
            // getDeclaredField looks only in the screen's own class, not its superclasses. A
            // screen lacking the field ends in the RuntimeException below and fails the test.
            java.lang.reflect.Field f = screen.getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object value = f.get(screen);
            // A float[] is not an Object[], so it needs its own branch. Both kinds of array become
            // text such as "[0.0, 80.0]" that assertEquals can compare, while other values, like
            // the boxed Float goal, come back as they are.
            if (value instanceof float[]) {
                return java.util.Arrays.toString((float[]) value);
            }
            return value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Personal > Body Data > Weight: saves the weight and target in kg. */
    static void weight(String kg, String targetKg) {
        Phone.openMenu(2, 1);
        Phone.waitFor("Units Settings");
        Phone.select("Body Data");
        Phone.waitFor("Weight: ");
        Phone.select("Weight");
        Phone.waitFor("Enter a measurement value:");
        Phone.setText("Weight (kg)", kg);
        Phone.setText("Weight Target", targetKg);
        Phone.press("Save");
        Phone.waitPast("Weight: ");
        Phone.home();
    }

    /** Analysis > row > value row: the text shown. */
    static String analysis(String row, String valueRow, String expected) {
        Phone.openMenu(0, 1);
        Phone.waitFor("Analysis\n");
        Phone.select(row);
        // The row name is framed by line breaks so the wait matches a whole list row, not part of
        // a longer one.
        Phone.waitFor("\n" + valueRow + "\n");
        Phone.select(valueRow);
        String shown = Phone.waitFor(expected);
        Phone.home();
        return shown;
    }

    /**
     * Leaves the chart open, so callers press Back and wait for the list before going home.
     */
    static void openChart(String row, String list, String valueRow) {
        Phone.openMenu(1, 1);
        Phone.waitFor("Charts\n");
        Phone.select(row);
        Phone.waitFor(list + "\n");
        Phone.select(valueRow);
        Phone.waitFor("ChartScreen");
    }

    @Test
    public void healthSummaryShowsLastEntriesWeightBmiAndIntake() {
        Phone.startToMainMenu();
        DiabeticTest.insulin(DiabeticTest.PEN, "4", "morning", 0, 7);
        DiabeticTest.insulin(DiabeticTest.VIAL, "6", "later", 0, 9);
        DiabeticTest.glucose("144", "mg/dL", "", 0, 10);
        FoodDiaryTest.apple("1", "100", 0, 10);
        FoodDiaryTest.coffee("1", "200", 0, 11);
        Phone.openMenu(0, 0);
        String summary = Phone.waitFor("Health Summary\n");
        // The summary is expected to show the vial entry of 6, which was made after the pen entry.
        assertTrue(summary, summary.indexOf("Time: 09:30\n\nType: " + DiabeticTest.VIAL + "\n\nDosage: 6\n") >= 0);
        // 144 mg/dL appears as 8 mmol/L: 144 / 18 = 8.
        assertTrue(summary, summary.indexOf("Time: 10:30\n\nGlucose: 8mmol/L\n") >= 0);
        // 22.857 equals 70 / 1.75² = 70 / 3.0625.
        assertTrue(summary, summary.indexOf("Current Weight: 70kg\n\nCurrent BMI: 22.857\n") >= 0);
        // the average over the one stored day is that day's total
        assertTrue(summary, summary.indexOf("Energy:\n\nToday: 53kcal\n\nAvg: 53kcal\n") >= 0);
        assertTrue(summary, summary.indexOf("Carbohydrate:\n\nToday: 11.8g\n\nAvg: 11.8g\n") >= 0);
        assertTrue(summary, summary.indexOf("Protein:\n\nToday: 0.6g\n\nAvg: 0.6g\n") >= 0);
    }

    @Test
    public void nutrientIntakeListsShortOrAllNutrientsWithTheirDays() {
        Phone.startToMainMenu();
        FoodDiaryTest.apple("2", "100", 1, 10);
        FoodDiaryTest.apple("1", "50", 0, 12);
        Phone.openMenu(0, 1);
        Phone.waitFor("Analysis\n");
        Phone.select("Nutrient Intake");
        // Without advanced mode the list holds five nutrients.
        assertEquals("Nutrients\nEnergy\nCarbohydrate\nSugars\nProtein\nFat\n", Phone.waitFor("Nutrients\n"));
        Phone.home();
        String carbs = FoodDiaryTest.intake("Carbohydrate");
        // Newest day comes first. Yesterday's entry ("2", "100") gives four times today's ("1",
        // "50"): 23.6 = 4 × 5.9.
        assertTrue(carbs, carbs.endsWith("\n" + Phone.day(0, "dd/MM/yyyy") + " 5.9g\n" + Phone.day(1, "dd/MM/yyyy") + " 23.6g\n\n"));
        Phone.openMenu(2, 1);
        Phone.waitFor("Advanced Mode");
        Phone.select("Advanced Mode");
        Phone.waitFor("Advanced Mode:");
        Phone.choose("Advanced Mode", "on");
        Phone.press("Save");
        Phone.waitFor("Advanced mode is on");
        Phone.home();
        Phone.openMenu(0, 1);
        Phone.waitFor("Analysis\n");
        Phone.select("Nutrient Intake");
        String all = Phone.waitFor("Nutrients\nSearch...\nWater\n");
        // 71 lines are the heading, Search... and 69 nutrients; split drops the trailing empty
        // string.
        assertEquals(71, all.split("\n").length);
        Phone.select("Search...");
        Phone.waitFor("Enter a nutrient name");
        Phone.setText("", "sugar");
        Phone.press("Search");
        Phone.waitFor("Search Results:\nSugars\n");
        Phone.select("Sugars");
        String sugars = Phone.waitFor("Values for \"Sugars\"");
        // Sugars keep the same 4:1 ratio: 20.8 = 4 × 5.2.
        assertTrue(sugars, sugars.endsWith("\n" + Phone.day(0, "dd/MM/yyyy") + " 5.2g\n" + Phone.day(1, "dd/MM/yyyy") + " 20.8g\n\n"));
    }

    @Test
    public void bodyDataShowsValuesTargetAndBmiInTheDisplayUnit() {
        Phone.startToMainMenu();
        weight("80", "63.5");
        String today = Phone.day(0, "dd/MM/yyyy");
        assertTrue(analysis("Body Data", "Weight", "Values for").endsWith("\n" + today + " 80kg  target: 63.5kg\n\n"));
        // 26.122 is 80 / 1.75² = 80 / 3.0625, rounded to three places.
        assertTrue(analysis("Body Data", "BMI", "Values for").endsWith("Obesity = BMI of 30 or greater\n\n" + today + " 26.122\n\n"));
        DiabeticTest.setDisplayUnit("Weight", "lb");
        // Weight is stored in kg and shown in lb: 80 kg is 176.37 lb and the 63.5 kg target is
        // 139.994 lb, at about 2.2046 lb per kg.
        assertTrue(analysis("Body Data", "Weight", "Values for").endsWith("\n" + today + " 176.37lb  target: 139.994lb\n\n"));
        DiabeticTest.setDisplayUnit("Weight", "st + lb");
        // st + lb splits the pound figure: 176.37 = 12 × 14 + 8.37 and 139.994 = 9 × 14 + 13.994.
        assertTrue(analysis("Body Data", "Weight", "Values for").endsWith("\n" + today + " 12st 8.37lbs  target: 9st 13.994lbs\n\n"));
        Phone.openMenu(0, 0);
        // The summary follows the same display unit, while BMI stays unit-free.
        assertTrue(Phone.waitFor("Health Summary\n").indexOf("Current Weight: 12st 8.37lbs\n\nCurrent BMI: 26.122\n") >= 0);
    }

    @Test
    public void chartsShowUpToSevenDaysWithTheGoal() {
        Phone.startToMainMenu();
        openChart("Nutrient Intake", "Nutrient Chart", "Energy");
        assertEquals("Energy (kcal)", chart("title"));
        // There are no diary entries yet, so the chart reports no data.
        assertEquals(Boolean.FALSE, chart("hasData"));
        Phone.press("Back");
        Phone.waitFor("Nutrient Chart\n");
        Phone.home();
        Phone.openMenu(1, 0);
        Phone.waitFor("Nutrient Limits");
        Phone.select("Nutrient Limits");
        Phone.waitFor("Choose Nutrient...");
        Phone.select("Choose Nutrient...");
        Phone.waitFor("Choose Nutrient\n");
        Phone.select("Energy");
        Phone.waitFor("Set Limits");
        Phone.setText("Min", "1500");
        Phone.setText("Max", "2500");
        Phone.setText("Target", "2000");
        Phone.press("Save");
        Phone.waitPast("1. Energy");
        Phone.home();
        FoodDiaryTest.apple("2", "100", 1, 10);
        FoodDiaryTest.apple("1", "50", 0, 12);
        openChart("Nutrient Intake", "Nutrient Chart", "Energy");
        assertEquals(Boolean.TRUE, chart("hasData"));
        // Seven slots run oldest first. Days without entries hold 0.0 with a "-" label, then come
        // yesterday's 102 kcal and today's 25.5, again 4:1.
        assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 102.0, 25.5]", chart("values"));
        assertEquals("[-, -, -, -, -, " + Phone.day(1, "dd/MM") + ", " + Phone.day(0, "dd/MM") + "]", chart("labels"));
        // The goal line takes the Target of 2000, not Min or Max.
        assertEquals(new Float(2000), chart("goal"));
        Phone.press("Back");
        Phone.waitFor("Nutrient Chart\n");
        Phone.home();
        weight("80", "63.5");
        openChart("Body Data", "Body Data Chart", "Weight");
        assertEquals("Weight (kg)", chart("title"));
        // Only today has a weight, so it sits in the last slot.
        assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 80.0]", chart("values"));
        assertEquals(new Float(63.5f), chart("goal"));
        assertEquals("63.5", chart("goalLabel"));
        Phone.press("Back");
        Phone.waitFor("Body Data Chart\n");
    }
}
