/*
 * Checks that the food diary groups consumed foods by day and that editing and deleting entries
 * change the per-day nutrient totals. consume takes the search path of Food > Consume with a day
 * offset and an hour, always at a quarter past; openFoodDay relies on that by waiting for ":15 ".
 * intake reads one nutrient's per-day list from Analysis. Each test starts its own session, and
 * every helper ends on the main menu so the helpers can be chained.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FoodDiaryTest {
    static final String APPLE = "Apple, eating, raw";
    static final String COFFEE = "Coffee, brewed, black";

    /** Food > Consume > Search: consumes a found food on daysAgo at hour:15, back to the main menu. */
    static void consume(String query, String group, String food, String many, String grams, int daysAgo, int hour) {
        Phone.openMenu(1, 0);
        Phone.waitFor("Food\nConsume");
        Phone.select("Consume");
        Phone.waitFor("Create New Food");
        Phone.select("Search");
        Phone.waitFor("Enter a food name");
        Phone.setText("", query);
        Phone.press("Search");
        Phone.waitFor("Search Results:");
        Phone.select(group);
        Phone.waitFor("Food\n" + food);
        Phone.select(food);
        Phone.waitFor("How Many?");
        Phone.setText("How Many?", many);
        Phone.setText("Quantity", grams);
        // The minute is fixed at 15 so diary rows read HH:15 and tests can pick a row by its time.
        Phone.setDayTime(daysAgo, hour, 15);
        Phone.press("Consume");
        Phone.waitFor("Consumed");
        Phone.home();
    }

    static void apple(String many, String grams, int daysAgo, int hour) {
        consume("apple", "Fresh Fruit", APPLE, many, grams, daysAgo, hour);
    }

    static void coffee(String many, String grams, int daysAgo, int hour) {
        consume("coffee", "Tea & Coffee", COFFEE, many, grams, daysAgo, hour);
    }

    /** Analysis > Nutrient Intake > nutrient: the values shown per day. */
    static String intake(String nutrient) {
        Phone.openMenu(0, 1);
        Phone.waitFor("Analysis\n");
        Phone.select("Nutrient Intake");
        Phone.waitFor("Nutrients\n");
        Phone.select(nutrient);
        String shown = Phone.waitFor("Values for \"" + nutrient + "\"");
        Phone.home();
        return shown;
    }

    static void openFoodDay(int daysAgo) {
        DiabeticTest.openDiary("Food Diary");
        // Day rows begin with the dd/MM/yyyy date followed by an item count, so the date alone
        // selects the row.
        Phone.select(Phone.day(daysAgo, "dd/MM/yyyy"));
        Phone.waitFor("Food Diary\n");
        Phone.waitFor(":15 ");
    }

    static void delete(String row) {
        Phone.highlight(row);
        Phone.press("Delete");
        Phone.waitFor("Are you sure you want to delete this item?");
        Phone.press("OK");
    }

    @Test
    public void foodDiaryEditAndDeleteFollowTheDayTotals() {
        Phone.startToMainMenu();
        apple("2", "100", 1, 10);
        coffee("1", "200", 0, 8);
        apple("1", "50", 0, 12);
        // Today holds two entries and yesterday one, and the newest day is listed first.
        String days = DiabeticTest.openDiary("Food Diary");
        assertEquals("Food Diary\n" + Phone.day(0, "dd/MM/yyyy") + " (2 items)\n"
                + Phone.day(1, "dd/MM/yyyy") + " (1 items)\n", days);
        Phone.home();
        openFoodDay(0);
        assertEquals("Food Diary\n08:15 " + COFFEE + ": 1 (200g)\n12:15 " + APPLE + ": 1 (50g)\n", Phone.text());
        Phone.select("12:15");
        String food = Phone.waitFor("Food Consumed");
        assertTrue(food, food.indexOf("How Many: 1\n\nQuantity: 50g\n\nTime: 12:15\n") >= 0);
        // 50 g of apple gives 25.5 kcal and 5.2 g sugars, that is 51 kcal and 10.4 g per 100 g.
        assertTrue(food, food.indexOf("Energy: 25.5kcal\n\nCarbohydrate: 5.9g\n\nSugars: 5.2g\n") >= 0);
        Phone.press("Back");
        Phone.waitFor("Food Diary\n08:15");
        Phone.highlight("08:15");
        Phone.press("Edit");
        Phone.waitFor("Edit Food");
        Phone.setText("How Many?", "3");
        Phone.press("Save");
        Phone.waitPast("Food Diary\n08:15 " + COFFEE + ": 3 (200g)\n12:15");
        Phone.home();
        String today = Phone.day(0, "dd/MM/yyyy");
        String yesterday = Phone.day(1, "dd/MM/yyyy");
        // Today is the 25.5 kcal apple plus 3 x 200 g of coffee, so 600 g of coffee adds 6 kcal.
        // Yesterday's 2 x 100 g of apple at 51 kcal per 100 g makes 102 kcal.
        assertTrue(intake("Energy").endsWith("\n" + today + " 31.5kcal\n" + yesterday + " 102kcal\n\n"));
        openFoodDay(0);
        delete("08:15");
        assertEquals("Food Diary\n12:15 " + APPLE + ": 1 (50g)\n", Phone.waitFor("Food Diary\n12:15"));
        Phone.home();
        assertTrue(intake("Energy").endsWith("\n" + today + " 25.5kcal\n" + yesterday + " 102kcal\n\n"));
        openFoodDay(1);
        delete("10:15");
        Phone.waitFor("Food Diary\n");
        Phone.home();
        // the last entry of a day takes the day's totals with it
        assertTrue(intake("Energy").endsWith("\n" + today + " 25.5kcal\n\n"));
    }

    @Test
    public void editWithoutAmountShowsErrorAndKeepsTheEntry() {
        Phone.startToMainMenu();
        apple("1", "100", 0, 10);
        openFoodDay(0);
        Phone.press("Edit");
        Phone.waitFor("Edit Food");
        // An empty How Many is refused. Back then leaves the entry unchanged at 1 (100g).
        Phone.setText("How Many?", "");
        Phone.press("Save");
        Phone.waitFor("Value for \"How Many\" must be greater than 0");
        Phone.press("OK");
        Phone.waitFor("Edit Food");
        Phone.press("Back");
        assertEquals("Food Diary\n10:15 " + APPLE + ": 1 (100g)\n", Phone.waitFor("Food Diary\n10:15"));
    }
}
