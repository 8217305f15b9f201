/*
 * Covers the Food menu's meal plan, nutrient limits and tracked foods screens in one session
 * started once. Before each test, home goes to the main menu and opens Food. setLimits fills Max
 * and Target on an open Set Limits form, saves, and dismisses the confirmation. The tracked-food
 * test also consumes coffee through FoodConsumeTest.openCoffee to set off the limit alert.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Food > View Meal Plan, Nutrient Limits and Tracked Foods. */
public class FoodLimitsTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    @Before
    public void home() {
        Phone.home();
        Phone.openMenu(1, 0);
        Phone.waitFor("Tracked Foods");
    }

    static void setLimits(String max, String target) {
        Phone.setText("Max", max);
        Phone.setText("Target", target);
        Phone.press("Save");
        Phone.closeAlert("Limits Saved");
    }

    @Test
    public void mealPlanIsEmptyUntilDownloaded() {
        Phone.go("View Meal Plan", "No Meal Plan has been downloaded.");
    }

    @Test
    public void nutrientLimitsAreChosenEditedAndDeleted() {
        Phone.go("Nutrient Limits", "Choose Nutrient...");
        Phone.go("Choose Nutrient...", "Carbohydrate");
        Phone.go("Fat", "Set Limits");
        Phone.setText("Min", "50");
        // A max of 10 below a min of 50 is refused, and the form keeps the entered min.
        Phone.setText("Max", "10");
        Phone.press("Save");
        Phone.waitFor("Max limit is greater than min limit");
        Phone.press("OK");
        Phone.waitFor("Min Limit (g): 50");
        // With both fields empty and no target, every limit is zero, which is refused too.
        Phone.setText("Min", "-");   // a lone sign reads as an empty field
        Phone.setText("Max", "-");
        Phone.press("Save");
        Phone.waitFor("Min, Max and Target limits are all zero");
        Phone.press("OK");
        Phone.waitFor("Min Limit (g): -");
        // With min 0, max 70 and target 60 the limit saves, and Fat becomes item 1.
        Phone.setText("Min", "0");
        setLimits("70", "60");
        Phone.waitFor("1. Fat");
        Phone.go("Choose Nutrient...", "Carbohydrate");
        Phone.go("Energy", "Set Limits");
        setLimits("2000", "1800");
        // Energy is numbered ahead of Fat once both exist, so Fat moves to item 2.
        Phone.waitFor("1. Energy\n2. Fat");
        Phone.go("2. Fat", "Set Limits");
        assertTrue(Phone.text(), Phone.text().indexOf("Max Limit (g): 70\nTarget Limit (g): 60") >= 0);
        // Saving Fat again replaces its max of 70 with 80 rather than adding a second Fat row.
        setLimits("80", "60");
        Phone.waitFor("2. Fat");
        Phone.go("2. Fat", "Max Limit (g): 80");
        Phone.press("Back");
        Phone.waitFor("2. Fat");
        Phone.highlight("2. Fat");
        Phone.press("Delete");
        Phone.waitFor("Are you sure you want to delete this item?");
        Phone.press("OK");
        String left = Phone.waitFor("1. Energy");
        assertTrue(left, left.indexOf("Fat") < 0);
    }

    @Test
    public void trackedFoodIsChosenEditedWarnedAboutAndDeleted() {
        Phone.go("Tracked Foods", "Choose food...");
        Phone.go("Choose food...", "Enter a food name");
        Phone.setText("Search", "coffee brewed");
        Phone.press("Search");
        Phone.waitFor("Search Results:");
        Phone.go("Tea & Coffee(1)", "Coffee, brewed, black");
        Phone.go("Coffee, brewed, black", "Set Limits");
        // Tracked-food limits show no gram unit: max 3 and target 2.
        setLimits("3", "2");
        Phone.waitFor("1. Coffee, brewed, black");
        Phone.go("1. Coffee", "Max Limit: 3");
        Phone.chooseElement("Alert when outside limit bounds");
        setLimits("4", "2");
        Phone.waitFor("1. Coffee, brewed, black");

        Phone.home();
        FoodConsumeTest.openCoffee();
        // Three coffees pass the target of 2 but not the max of 4, so only the target line may
        // appear.
        Phone.setText("How Many", "3");
        Phone.press("Consume");
        Phone.waitFor("Consumed");
        Phone.press("OK");
        String warning = Phone.closeAlert("Limits Warning");
        assertTrue(warning, warning.indexOf("Exceeded target limit for Coffee, brewed, black") >= 0
                && warning.indexOf("Exceeded maximum limit") < 0);

        Phone.home();
        Phone.openMenu(1, 0);
        Phone.waitFor("Tracked Foods");
        Phone.go("Tracked Foods", "1. Coffee");
        Phone.highlight("1. Coffee");
        Phone.press("Delete");
        Phone.waitFor("Are you sure");
        Phone.press("OK");
        String left = Phone.waitFor("Choose food...");
        assertTrue(left, left.indexOf("Coffee") < 0);
    }
}
