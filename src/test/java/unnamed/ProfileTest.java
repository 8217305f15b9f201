/*
 * Drives the profile form through the Phone helper: each test starts the app, dismisses the
 * welcome alert, sets a date, then works the unit choices and entries. The first test checks that
 * switching weight or height units swaps only that quantity's fields, and that stones and feet
 * entries reach the health summary converted to kilograms. The second checks which entries raise
 * the missing-values alert and which ones save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest {
    /**
     * Shared start: both tests begin on the empty form with its date already set.
     */
    private static void openProfileForm() {
        Phone.start();
        Phone.waitFor("Welcome");
        Phone.press("OK");
        Phone.waitFor("Please enter all values.");
        Phone.setDate(1985, 5, 20);
    }

    @Test
    public void unitSwitchesSwapTheFieldsAndSaveStoresConvertedValues() {
        openProfileForm();
        Phone.choose("Weight Units", "st + lb");
        String form = Phone.waitFor("Weight (st + lb):");
        assertTrue(form, form.indexOf("Weight (kg)") < 0 && form.indexOf("St:") >= 0 && form.indexOf("Lb:") >= 0);
        Phone.choose("Height Units", "ft + in");
        form = Phone.waitFor("Height (ft + in):");
        assertTrue(form, form.indexOf("Height (m)") < 0 && form.indexOf("Ft:") >= 0 && form.indexOf("In:") >= 0);
        // Switching height back to cm removes the feet field but must leave the stones field from
        // the earlier weight switch in place.
        Phone.choose("Height Units", "cm");
        form = Phone.waitFor("Height (cm):");
        assertTrue(form, form.indexOf("Ft:") < 0 && form.indexOf("St:") >= 0);
        Phone.choose("Height Units", "ft + in");
        Phone.waitFor("Height (ft + in):");
        Phone.choose("Weight Units", "lb");
        form = Phone.waitFor("Weight (lb):");
        assertTrue(form, form.indexOf("St:") < 0 && form.indexOf("Ft:") >= 0);
        Phone.choose("Weight Units", "st + lb");
        Phone.waitFor("Weight (st + lb):");
        Phone.setText("St:", "11");
        Phone.setText("Lb:", "0");
        Phone.setText("Ft:", "5");
        Phone.setText("In:", "9");
        Phone.saveProfile();
        Phone.waitFor("Information Saved");
        Phone.press("OK");
        // 11 st = 69.853 kg and 5 ft 9 in = 1.7526 m, stored in base units.
        Phone.openMenu(0, 0);
        String summary = Phone.waitFor("Health Summary");
        assertTrue(summary, summary.indexOf("Current Weight: 69.853kg") >= 0);
        // 22.742 is 69.853 / 1.7526², about 69.853 / 3.0716.
        assertTrue(summary, summary.indexOf("Current BMI: 22.742") >= 0);
    }

    @Test
    public void missingOrZeroEntriesGetTheAlert() {
        openProfileForm();
        Phone.setText("Height (m)", "1.75");
        Phone.press("Save");
        // The alert text ends in a newline and has no full stop, which is how these waits tell it
        // apart from the form's "Please enter all values." line.
        assertEquals("Error\nPlease enter all values\n", Phone.waitFor("Please enter all values\n"));
        Phone.press("OK");
        Phone.waitFor("Please enter all values.");
        Phone.setText("Weight (kg)", "0");
        Phone.press("Save");
        Phone.waitFor("Please enter all values\n");
        Phone.press("OK");
        Phone.waitFor("Please enter all values.");
        Phone.choose("Weight Units", "st + lb");
        Phone.choose("Height Units", "ft + in");
        Phone.setText("In:", "69");
        Phone.press("Save");
        Phone.waitFor("Please enter all values\n");
        Phone.press("OK");
        Phone.waitFor("Please enter all values.");
        // Empty stones and feet fields still save once pounds and inches are filled, here 154 lb
        // and 69 in.
        Phone.setText("Lb:", "154");
        Phone.saveProfile();
        Phone.waitFor("Information Saved");
    }
}
