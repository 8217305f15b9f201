/*
 * Drives a fresh start of the app through the welcome screen and the first-run profile form. The
 * first test enters a date of birth, weight and height, saves, and checks three things: setup runs
 * through all 25 steps, the main menu then opens, and preset foods sit under their meal groups.
 * The second test leaves from the welcome screen and checks that the next start shows the welcome
 * again.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

public class FirstRunTest {
    @Test
    public void profileSaveStoresPresetsAndOpensMainMenu() {
        Phone.start();
        Phone.waitFor("Welcome");
        Phone.press("OK");
        Phone.waitFor("Please enter all values.");
        Phone.setDate(1985, 5, 20);
        Phone.setText("Weight (kg)", "70");
        Phone.setText("Height (m)", "1.75");
        // saveProfile waits until the progress screen shows "Initial Setup 1/25".
        Displayable progress = Phone.saveProfile();
        String saved = Phone.waitFor("Information Saved");
        assertTrue(saved, saved.startsWith("Saved\n"));
        // The progress screen was captured at step 1 of 25 and must by now show the last step, 25
        // of 25.
        assertTrue(Phone.text(progress), Phone.text(progress).indexOf("Initial Setup 25/25") >= 0);
        Phone.press("OK");
        Phone.waitForScreen(StartScreen.class.getName());
        // Food > Consume > My Foods: the presets sit under their meals.
        Phone.openMenu(1, 0);
        Phone.waitFor("Consume");
        Phone.select("Consume");
        Phone.waitFor("My Foods");
        Phone.select("My Foods");
        Phone.waitFor("Breakfast");
        Phone.select("Breakfast");
        String breakfast = Phone.waitFor("Black Coffee");
        // The (?s) flag lets .* cross line breaks, so the pattern checks that the presets come in
        // this alphabetical order, not that they are adjacent.
        assertTrue(breakfast, breakfast.matches("(?s).*Coffee with Milk.*Cornflakes with Milk.*Tea with Milk.*Toast with Butter.*"));
        Phone.press("Back");
        Phone.waitFor("Other");
        Phone.select("Other");
        String other = Phone.waitFor("Water");
        assertTrue(other, other.matches("(?s).*Mayonnaise - Low Fat.*Salt.*Sugar.*Tomato Ketchup.*Water.*"));
    }

    @Test
    public void welcomeExitEndsAndTheNextStartWelcomesAgain() {
        Phone.start();
        Phone.waitFor("Welcome to Brightleaf");
        Phone.press("Exit");
        Phone.waitFor("Launcher");
        Phone.startAgain();
        Phone.waitFor("Welcome to Brightleaf");
    }
}
