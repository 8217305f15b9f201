/*
 * Walks the Help menu's entries and checks the text each one shows. open waits for the Help list,
 * selects an entry and waits for a phrase found only on that entry's screen, so the Help list
 * itself cannot satisfy the wait. It then asserts that the first line is the given title, and
 * contains asserts a substring. After each entry the tests press Back to return to the Help list
 * before the next open.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    /** Opens a Help entry and waits for a text that only the entry shows; checks its title. */
    private static String open(String entry, String title, String shows) {
        Phone.waitFor("Help\n");
        Phone.select(entry);
        String shown = Phone.waitFor(shows);
        assertTrue(shown, shown.startsWith(title + "\n"));
        return shown;
    }

    private static void contains(String shown, String expected) {
        assertTrue(shown, shown.indexOf(expected) >= 0);
    }

    @Test
    public void abbreviationsAboutMenuOptionsAndMeasurements() {
        Phone.startToMainMenu();
        Phone.openMenu(1, 2);
        String shown = open("Abbreviations", "Abbreviations", "BMI: ");
        contains(shown, "BMI: Body Mass Index.");
        contains(shown, "Tgt: Target.");
        Phone.press("Back");
        shown = open("About", "About", "For support");
        contains(shown, "Brightleaf version 1.0.0 \u00A9 2007");
        contains(shown, "For support go to http://www.brightleaf.example");
        Phone.press("Back");
        shown = open("Menu Options", "Menu Options", "Connect: ");
        contains(shown, "Health Summary: Provides");
        contains(shown, "Connect: Enables you to upload");
        Phone.press("Back");
        shown = open("Measurements", "Measurements", "1 cup");
        // Measurement rows are separated by blank lines, so the expected text uses doubled line
        // breaks.
        contains(shown, "Flour, plain:\n\n1 cup: 125g\n\n1 tbsp: 8g\n\n1 tsp: 3g\n\nFlour, wholemeal:");
        // A "-" in the data leaves that option out.
        contains(shown, "Rice, uncooked:\n\n1 cup: 185g\n\n1 tbsp: 12g\n\nOats, rolled:");
        contains(shown, "Raisins:\n\n1 cup: 145g\n\n1 tbsp: 9g\n");
    }

    @Test
    public void nutrientsShowTheirGuidanceAndPortionsSearch() {
        Phone.startToMainMenu();
        Phone.openMenu(1, 2);
        String shown = open("Nutrients", "Nutrients", "Energy");
        assertTrue(shown, shown.startsWith("Nutrients\nEnergy"));
        Phone.select("Carbohydrate");
        shown = Phone.waitFor("GDA:");
        // The nutrient page holds its GDA, Information and Sources sections in that order; (?s)
        // lets the pattern span lines.
        assertTrue(shown, shown.matches("(?s)Carbohydrate.*\nGDA:\n\nWomen about 230g.*\nInformation:\n\n"
            + "Carbohydrates are the main source.*\nSources:\n\nBread, rice, pasta.*"));
        Phone.press("Back");
        Phone.waitFor("Nutrients\n");
        Phone.press("Back");
        // Portions opens a screen titled Sample Portions whose first row is Search..., so its
        // title differs from the entry name.
        shown = open("Portions", "Sample Portions", "Bagel");
        assertTrue(shown, shown.startsWith("Sample Portions\nSearch...\nBagel, plain (85g)\n"));
        Phone.select("Search...");
        Phone.waitFor("Portion Search\n");
        // Searching with an empty box gives a prompt instead of results.
        Phone.press("Search");
        Phone.waitFor("Enter a search term in the box provided");
        Phone.press("OK");
        Phone.waitFor("Portion Search\n");
        Phone.setText("Search:", "bread roll");
        Phone.press("Search");
        shown = Phone.waitFor("Results\n");
        // equals pins the results to exactly the two 50 g bread rolls.
        assertTrue(shown, shown.equals("Results\nSearch Results:\nBread roll, white (50g)\nBread roll, wholemeal (50g)\n"));
    }
}
