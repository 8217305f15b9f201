/*
 * Exercises Food > Consume from start to finish: browsing food groups, searching, filling the
 * quantity from portions and measurements, and checking that entries reach the diary and the daily
 * nutrient totals. All tests share one session started once in start, and home returns to the main
 * menu before each test. Diary entries and limits from one test therefore stay visible to later
 * ones. nutrientIntake goes home first and returns the raw per-day text, which floatAfter parses.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Food > Consume: browsing, search, the Consume form's helpers, and the day's entries. */
public class FoodConsumeTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    @Before
    public void home() {
        Phone.home();
    }

    /**
     * Ends on the Consume list, the screen that offers Create New Food, ready for a food group or
     * Search to be chosen.
     */
    static void openConsume() {
        Phone.openMenu(1, 0);
        Phone.waitFor("Tracked Foods");
        Phone.go("Consume", "Create New Food");
    }

    /**
     * Walks Drinks > Hot Drinks > Tea & Coffee to brewed coffee and stops on its Consume Food
     * form, so callers can set How Many or Quantity and then press Consume.
     */
    static void openCoffee() {
        openConsume();
        Phone.go("Drinks", "Hot Drinks");
        Phone.go("Hot Drinks", "Tea & Coffee");
        Phone.go("Tea & Coffee", "Coffee, brewed");
        Phone.go("Coffee, brewed", "Consume Food");
    }

    /**
     * Goes home first so it can be called from any screen, then opens Analysis > Nutrient Intake
     * for one nutrient and returns that screen's per-day values.
     */
    static String nutrientIntake(String nutrient) {
        Phone.home();
        Phone.openMenu(0, 1);
        Phone.waitFor("Nutrient Intake");
        Phone.go("Nutrient Intake", nutrient);
        Phone.go(nutrient, "Values for");
        return Phone.text();
    }

    @Test
    public void browsedFoodIsStoredInDiaryAndWarnsOverNutrientLimit() {
        Phone.openMenu(1, 0);
        Phone.waitFor("Tracked Foods");
        // Sets a Sugars limit of max 20 g and target 15 g with alerts on; the two apples consumed
        // below exceed both.
        Phone.go("Nutrient Limits", "Choose Nutrient...");
        Phone.go("Choose Nutrient...", "Sugars");
        Phone.go("Sugars", "Set Limits");
        Phone.setText("Max", "20");
        Phone.setText("Target", "15");
        Phone.chooseElement("Alert when outside limit bounds");
        Phone.press("Save");
        Phone.closeAlert("Limits Saved");
        Phone.home();

        openConsume();
        Phone.go("Fruit & Nuts", "Fresh Fruit");
        Phone.go("Fresh Fruit", "Apple, eating, raw");
        Phone.go("Apple, eating, raw", "Consume Food");
        // One eating apple defaults to 112 g, the average weight of one.
        assertTrue(Phone.text(), Phone.text().indexOf("Quantity (g)112\n* Average, Each") >= 0);
        Phone.setText("How Many", "2");
        Phone.press("Consume");
        String consumed = Phone.waitFor("Nutrients for 224g:");
        // Two apples at 112 g make 224 g. The asserted values mean 51 kcal and 10.4 g sugars per
        // 100 g, so 224 g gives 114.24 kcal and 23.296 g sugars.
        assertTrue(consumed, consumed.indexOf("Energy: 114.24kcal\nCarbohydrate: 26.432g\nSugars: 23.296g\nProtein: 0.896g\nFat: 0.224g") >= 0);
        Phone.press("OK");
        // 23.296 g is above both the 15 g target and the 20 g maximum, so the warning has both
        // lines.
        String warning = Phone.closeAlert("Limits Warning");
        assertTrue(warning, warning.indexOf("Exceeded target limit for Sugars\nExceeded maximum limit for Sugars") >= 0);

        Phone.home();
        Phone.openMenu(0, 1);
        Phone.waitFor("Food Diary");
        Phone.go("Food Diary", "items)");
        Phone.select("");
        Phone.waitFor("Apple, eating, raw: 2 (112g)");
        Phone.highlight("Apple, eating, raw: 2 (112g)");
        Phone.press("Select");
        String entry = Phone.waitFor("Food Consumed");
        assertTrue(entry, entry.indexOf("Values for 224g") >= 0 && entry.indexOf("Sugars: 23.296g") >= 0);
    }

    @Test
    public void searchedFoodIsConsumedAfterEmptyQuantityError() {
        openConsume();
        Phone.go("Search", "Enter a food name");
        Phone.setText("Search", "");
        Phone.press("Search");
        Phone.waitFor("Enter a search term");
        Phone.press("OK");
        Phone.waitFor("Enter a food name");
        Phone.setText("Search", "semi milk");
        Phone.press("Search");
        Phone.waitFor("Search Results:\nMilk(1)\nBreakfast Cereals(1)");
        Phone.go("Milk(1)", "Milk, semi-skimmed");
        Phone.go("Milk, semi-skimmed", "Consume Food");
        // An empty Quantity is refused with a greater-than-zero error, and OK returns to the same
        // form.
        Phone.setText("Quantity", "");
        Phone.press("Consume");
        Phone.waitFor("Value for \"Quantity\" must be greater than 0");
        Phone.press("OK");
        Phone.waitFor("Consume Food");
        Phone.setText("Quantity", "300");
        Phone.chooseElement("Also add to My Foods");
        Phone.press("Consume");
        String consumed = Phone.waitFor("Added to My Foods");
        // 300 g of semi-skimmed milk gives 138 kcal, that is 46 kcal per 100 g.
        assertTrue(consumed, consumed.indexOf("Quantity: 300g") >= 0 && consumed.indexOf("Energy: 138kcal") >= 0);
    }

    @Test
    public void portionsAndMeasurementsFillQuantityAndNutrientsShowTrace() {
        openCoffee();
        Phone.press("Portion Sizes");
        Phone.waitFor("Sample Portions");
        // Choosing a sample portion copies its grams into the Quantity field of the form that
        // opened the list.
        Phone.go("Bagel, plain (85g)", "Consume Food");
        assertTrue(Phone.text(), Phone.text().indexOf("Quantity (g)85") >= 0);
        Phone.press("Portion Sizes");
        Phone.waitFor("Sample Portions");
        Phone.go("Search...", "Portion Search");
        Phone.setText("Search", "apple");
        Phone.press("Search");
        Phone.waitFor("Apple, medium (112g)");
        Phone.go("Apple, medium", "Consume Food");
        assertTrue(Phone.text(), Phone.text().indexOf("Quantity (g)112") >= 0);
        Phone.press("Measurements");
        Phone.waitFor("Common Measurements");
        // Picking a measurement row copies its grams into Quantity, here 15 for a tablespoon of
        // milk.
        Phone.go("Milk", "1 tbsp: 15g");
        Phone.go("1 tbsp", "Consume Food");
        assertTrue(Phone.text(), Phone.text().indexOf("Quantity (g)15") >= 0);

        Phone.home();
        openConsume();
        Phone.go("Fats & Oils", "Lard & Other Fats");
        Phone.go("Lard & Other Fats", "Ghee, butter");
        Phone.go("Lard", "Consume Food");
        Phone.setText("How Many", "2");
        Phone.setText("Quantity", "50");
        // Even with 2 x 50 g entered, Show Nutrients lists values per 100 g, and a near-zero
        // amount reads Trace instead of a number.
        Phone.press("Show Nutrients");
        String values = Phone.waitFor("Values for 100g");
        assertTrue(values, values.indexOf("Energy: 891kcal") >= 0 && values.indexOf("Protein: Trace") >= 0);
    }

    @Test
    public void editingAndDeletingDiaryEntriesMoveTheDayTotals() {
        openCoffee();
        Phone.setText("Quantity", "100");
        Phone.press("Consume");
        Phone.waitFor("Nutrients for 100g");
        Phone.home();
        openCoffee();
        Phone.setText("Quantity", "200");
        Phone.press("Consume");
        Phone.waitFor("Nutrients for 200g");
        // Today's protein total after the 100 g and 200 g coffees; it is the baseline for the edit
        // and delete checks.
        String before = nutrientIntake("Protein");

        Phone.home();
        Phone.openMenu(0, 1);
        Phone.waitFor("Food Diary");
        Phone.go("Food Diary", "items)");
        Phone.go("", "Coffee, brewed, black: 1 (200g)");
        Phone.highlight("(200g)");
        Phone.press("Edit");
        Phone.waitFor("Edit Food");
        Phone.setText("Quantity", "500");
        Phone.press("Save");
        Phone.closeAlert("Edited");
        // the Sugars limit that browsedFoodIsStoredInDiaryAndWarnsOverNutrientLimit sets, where it ran first, warns here too
        Phone.settle();
        if (Phone.current() instanceof Alert) {
            Phone.closeAlert("Limits Warning");
        }
        Phone.waitFor("Coffee, brewed, black: 1 (500g)");
        String edited = nutrientIntake("Protein");
        // Raising 200 g to 500 g adds 300 g. The 0.29 to 0.31 window matches 0.1 g protein per 100
        // g and allows for float rounding.
        assertTrue(before + edited, floatAfter(edited) - floatAfter(before) > 0.29f
                && floatAfter(edited) - floatAfter(before) < 0.31f);

        Phone.home();
        Phone.openMenu(0, 1);
        Phone.waitFor("Food Diary");
        Phone.go("Food Diary", "items)");
        Phone.go("", "Coffee, brewed, black: 1 (500g)");
        Phone.highlight("(500g)");
        Phone.press("Delete");
        Phone.waitFor("Are you sure");
        Phone.press("OK");
        String left = Phone.waitFor("Food Diary");
        assertTrue(left, left.indexOf("(500g)") < 0 && left.indexOf("Coffee, brewed, black: 1 (100g)") >= 0);
        String deleted = nutrientIntake("Protein");
        // Deleting the 500 g entry removes 0.5 g of protein, while the 100 g entry stays.
        assertTrue(edited + deleted, floatAfter(edited) - floatAfter(deleted) > 0.49f
                && floatAfter(edited) - floatAfter(deleted) < 0.51f);
    }

    /** The first number after the date on a "Values for" screen. */
    static float floatAfter(String screen) {
        // The last slash on the screen belongs to the date of the last row. Skipping the slash,
        // the four-digit year and one more character lands on the value, which trim cleans. The
        // text before the first 'g' is parsed, so a row ending " 0.5g" gives 0.5.
        String s = screen.substring(screen.lastIndexOf("/") + 6).trim();
        return Float.parseFloat(s.substring(0, s.indexOf('g')));
    }
}
