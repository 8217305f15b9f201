/*
 * Tests My Foods: adding database foods to a meal group, moving and deleting them, searching
 * presets and added foods together, and building a new food from parts and consuming it. All tests
 * run in one session started once, and home returns to the main menu before each test.
 * addToMyFoods expects a database list to be open and goes home after saving. addPart adds one
 * searched food with a quantity to the create or edit form and waits until the parts list is back.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Food > Consume > My Foods and Create New Food. */
public class MyFoodsTest {
    @BeforeClass
    public static void start() {
        Phone.startToMainMenu();
    }

    @Before
    public void home() {
        Phone.home();
    }

    static void openMyFoods() {
        FoodConsumeTest.openConsume();
        Phone.go("My Foods", "Search My Foods");
    }

    /** Adds the food highlighted in a database list to My Foods under this meal. */
    static void addToMyFoods(String food, String meal) {
        Phone.highlight(food);
        Phone.press("Add to My Foods");
        Phone.waitFor("Select a meal group for '" + food + "'.");
        Phone.choose("Meal", meal);
        Phone.press("Save");
        Phone.closeAlert(food + " has been added to the " + meal + " group in My Foods.");
        Phone.home();
    }

    @Test
    public void addedFoodIsListedSortedMovedByEditAndDeleted() {
        FoodConsumeTest.openConsume();
        Phone.go("Fruit & Nuts", "Fresh Fruit");
        Phone.go("Fresh Fruit", "Strawberries, raw");
        // Pear, raw is picked from the Fresh Fruit list, whose Strawberries row only confirmed
        // that the list had loaded.
        addToMyFoods("Pear, raw", "Snack");

        openMyFoods();
        Phone.go("Snack", "Danish Pastry");
        // Meal-group lists are alphabetical, so Pear falls between Danish Pastry and Potato Chips.
        assertTrue(Phone.text(), Phone.text().indexOf("Danish Pastry\nPear, raw\nPotato Chips") >= 0);
        Phone.highlight("Pear, raw");
        Phone.press("Edit");
        Phone.waitFor("Select Meal");
        // Editing moves the food to another meal group, and the confirmation uses the same
        // added-to wording.
        Phone.choose("Meal", "Dinner");
        Phone.press("Save");
        Phone.closeAlert("Pear, raw has been added to the Dinner group in My Foods.");
        Phone.waitFor("Search My Foods");
        Phone.go("Dinner", "Chicken Curry");
        assertTrue(Phone.text(), Phone.text().indexOf("Chicken Curry\nPear, raw\nPizza") >= 0);
        Phone.highlight("Pear, raw");
        Phone.press("Delete");
        Phone.waitFor("Are you sure");
        Phone.press("OK");
        Phone.waitFor("Search My Foods");
        Phone.go("Dinner", "Chicken Curry");
        assertTrue(Phone.text(), Phone.text().indexOf("Pear") < 0);
    }

    @Test
    public void searchMyFoodsFindsPresetAndAddedFoodsAndConsumesTheChosenOne() {
        FoodConsumeTest.openConsume();
        Phone.go("Drinks", "Hot Drinks");
        Phone.go("Hot Drinks", "Tea & Coffee");
        Phone.go("Tea & Coffee", "Cappuccino");
        addToMyFoods("Cappuccino with semi-skimmed milk", "Lunch");

        openMyFoods();
        Phone.go("Search My Foods", "Enter a food name");
        Phone.setText("Search", "with milk");
        Phone.press("Search");
        String found = Phone.waitFor("Search Results:");
        // Toast with Butter contains "with" but not "milk" and is left out, so a food matching
        // only part of the query is not listed.
        assertTrue(found, found.indexOf("Coffee with Milk") >= 0 && found.indexOf("Cornflakes with Milk") >= 0
                && found.indexOf("Tea with Milk") >= 0 && found.indexOf("Cappuccino with semi-skimmed milk") >= 0
                && found.indexOf("Toast") < 0);
        Phone.go("Cappuccino with semi-skimmed milk", "Consume Food");
        // The added cappuccino keeps its default of 227 g for an average cup.
        assertTrue(Phone.text(), Phone.text().indexOf("Cappuccino with semi-skimmed milk") >= 0
                && Phone.text().indexOf("Quantity (g)227\n* Average Cup") >= 0);
    }

    static void addPart(String word, String group, String food, String quantity) {
        Phone.pressButton("Add Food Parts", "Add Food");
        Phone.waitFor("Enter a food name");
        Phone.setText("Search", word);
        Phone.press("Search");
        Phone.waitFor("Search Results:");
        Phone.go(group, food);
        Phone.go(food, "Add food to my food");
        Phone.setText("Quantity", quantity);
        Phone.press("Save");
        Phone.waitFor("Food Parts:\n");
    }

    @Test
    public void createdFoodIsSavedEditedAndConsumedWithItsPartsNutrients() {
        FoodConsumeTest.openConsume();
        Phone.go("Create New Food", "No foods have been added.");
        // Saving with no name is refused before any part is needed.
        Phone.press("Save");
        Phone.waitFor("Enter a food name.");
        Phone.press("OK");
        Phone.waitFor("Create New Food");
        Phone.type("Name", "Fruit Bowl");
        Phone.chooseElement("Dinner");
        addPart("apple", "Fresh Fruit(1)", "Apple, eating, raw", "150");
        addPart("banana", "Fresh Fruit(1)", "Banana, raw", "100");
        Phone.pressButton("Add Food Parts", "Add Food");
        Phone.waitFor("Enter a food name");
        Phone.setText("Search", "semi milk");
        Phone.press("Search");
        Phone.waitFor("Search Results:");
        Phone.go("Milk(1)", "Milk, semi-skimmed");
        Phone.go("Milk, semi-skimmed", "Add food to my food");
        // An empty part quantity is refused; 250 g then goes in as part 3.
        Phone.setText("Quantity", "");
        Phone.press("Save");
        Phone.waitFor("Quantity must be greater than 0");
        Phone.press("OK");
        Phone.waitFor("Add food to my food");
        Phone.setText("Quantity", "250");
        Phone.press("Save");
        Phone.waitFor("3:(250g) Milk, semi-skimmed");
        Phone.pressItem("2:", "Edit Item");
        Phone.waitFor("Edit Quantity");
        Phone.setText("Quantity", "120");
        Phone.press("Save");
        Phone.waitFor("2:(120g) Banana, raw");
        // Deleting part 1 renumbers the rest, so the banana becomes 1:.
        Phone.pressItem("1:", "Delete");
        Phone.waitFor("Are you sure");
        Phone.press("OK");
        String parts = Phone.waitFor("1:(120g) Banana, raw");
        assertTrue(parts, parts.indexOf("Apple") < 0 && parts.indexOf("Name: Fruit Bowl") >= 0);
        Phone.press("Save");
        Phone.closeAlert("\"Fruit Bowl\" saved and can be consumed from \"My Foods\".");
        Phone.home();

        openMyFoods();
        Phone.go("Dinner", "Fruit Bowl");
        Phone.highlight("Fruit Bowl");
        Phone.press("Edit");
        Phone.waitFor("Edit food");
        // With the apple gone, part 2 is the milk, now changed from 250 g to 200 g.
        Phone.pressItem("2:", "Edit Item");
        Phone.waitFor("Edit Quantity");
        Phone.setText("Quantity", "200");
        Phone.press("Save");
        Phone.waitFor("2:(200g) Milk, semi-skimmed");
        Phone.press("Save");
        Phone.closeAlert("\"Fruit Bowl\" edited and can be consumed from \"My Foods\".");
        Phone.home();

        openMyFoods();
        Phone.go("Dinner", "Fruit Bowl");
        Phone.go("Fruit Bowl", "Consume Food");
        assertTrue(Phone.text(), Phone.text().indexOf("120g Banana, raw") >= 0 && Phone.text().indexOf("200g Milk, semi-skimmed") >= 0);
        Phone.setText("How Many", "2");
        Phone.press("Consume");
        // Two servings of 120 g banana plus 200 g milk weigh 2 x 320 = 640 g.
        String consumed = Phone.waitFor("Nutrients for 640g:");
        // 2 x (120 g banana at 95 kcal + 200 g milk at 46 kcal per 100 g)
        assertTrue(consumed, consumed.indexOf("Energy: 412kcal") >= 0);
    }
}
