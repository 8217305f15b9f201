/*
 * Checks main menu navigation, step-by-step Back, and that Advanced Mode survives a restart. The
 * menu is a grid with three columns, addressed as openMenu(column, row). nutrientIntake opens
 * Analysis > Nutrient Intake, keeps the list text and backs out two screens to the menu, so the
 * caller continues from there.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    private static final String MENU = StartScreen.class.getName();

    @Test
    public void everyCellOpensItsScreenAndBackReturnsToTheMenu() {
        Phone.startToMainMenu();
        String[] titles = {"Health Summary", "Food", "Diabetic", "Analysis", "Charts", "Personal",
            "Brightleaf Connect", "Help"};
        for (int i = 0; i < titles.length; i++) {
            // i % 3 and i / 3 walk the grid row by row; for example, i = 4 opens column 1, row 1,
            // Charts.
            Phone.openMenu(i % 3, i / 3);
            String shown = Phone.waitFor(titles[i] + "\n");
            assertTrue(shown, shown.startsWith(titles[i] + "\n"));
            Phone.press("Back");
            Phone.waitForScreen(MENU);
        }
        // Back from a deeper screen steps back one screen at a time.
        Phone.openMenu(1, 2);
        Phone.waitFor("Help\n");
        Phone.select("About");
        Phone.waitFor("For support");
        Phone.press("Back");
        Phone.waitFor("Help\n");
        Phone.press("Back");
        Phone.waitForScreen(MENU);
    }

    private static String nutrientIntake() {
        Phone.openMenu(0, 1);
        Phone.waitFor("Nutrient Intake");
        Phone.select("Nutrient Intake");
        String list = Phone.waitFor("Nutrients\n");
        Phone.press("Back");
        Phone.waitFor("Analysis\n");
        Phone.press("Back");
        Phone.waitForScreen(MENU);
        return list;
    }

    @Test
    public void exitEndsAndASecondStartOpensTheMenuWithTheStoredAdvancedMode() {
        Phone.startToMainMenu();
        String list = nutrientIntake();
        assertTrue(list, list.indexOf("Search...") < 0);
        // "on" stores basicMode = false: every nutrient, with a Search row.
        Phone.openMenu(2, 1);
        Phone.waitFor("Advanced Mode");
        Phone.select("Advanced Mode");
        Phone.waitFor("Advanced Mode:");
        Phone.choose("Advanced Mode:", "on");
        Phone.press("Save");
        Phone.waitFor("Advanced mode is on");
        Phone.press("OK");
        Phone.waitFor("Advanced Mode:");
        Phone.press("Back");
        Phone.waitFor("Personal\n");
        Phone.press("Back");
        // Column 2, row 2 is the cell after Help, and choosing it leaves the app for the launcher.
        Phone.openMenu(2, 2);
        Phone.waitFor("Launcher");
        Phone.startAgain();
        Phone.waitForScreen(MENU);
        list = nutrientIntake();
        assertTrue(list, list.startsWith("Nutrients\nSearch...\n"));
    }
}
