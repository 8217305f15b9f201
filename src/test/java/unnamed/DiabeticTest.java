/*
 * Drives the Diabetic forms for insulin and blood glucose and reads the results back in the
 * Analysis diaries. Most helpers start from the main menu and return to it, so tests chain them,
 * while openForm and openDiary leave their screen open. Entries are dated some days back at minute
 * 30, so diary rows read HH:30 under a dd/MM/yyyy day row. The tests cover empty-value errors,
 * per-day grouping, edits and deletes that touch one entry, and glucose kept in mmol/L but shown
 * in the chosen display unit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class DiabeticTest {
    /**
     * Type names as offered in the Insulin Type choice; diary rows show them in full.
     */
    static final String PEN = "Rapid-acting lispro U-100 pen";
    static final String VIAL = "Rapid-acting aspart U-100 vial";

    /** Diabetic > Insulin: fills the form for daysAgo at hour:30, saves, returns to the main menu. */
    static void insulin(String type, String dose, String note, int daysAgo, int hour) {
        openForm("Insulin", "Enter your Insulin dosage");
        Phone.choose("Insulin Type", type);
        Phone.setText("Dosage", dose);
        Phone.setText("Notes", note);
        // Dates the entry daysAgo days back at hour:30.
        Phone.setDayTime(daysAgo, hour, 30);
        Phone.press("Save");
        Phone.waitPast("Diabetic\n");
        Phone.home();
    }

    static void glucose(String value, String unit, String note, int daysAgo, int hour) {
        openForm("Blood Glucose", "Enter your Blood Glucose");
        Phone.setText("Glucose Value", value);
        // Picks the unit the typed value is in, which decides how it is converted to mmol/L.
        Phone.choose("Glucose Units", unit);
        Phone.setText("Notes", note);
        Phone.setDayTime(daysAgo, hour, 30);
        Phone.press("Save");
        Phone.waitPast("Diabetic\n");
        Phone.home();
    }

    /**
     * Opens a row of the Diabetic menu and waits for its form heading, leaving the form open.
     */
    static void openForm(String row, String heading) {
        Phone.openMenu(2, 0);
        Phone.waitFor("Diabetic\n");
        Phone.select(row);
        Phone.waitFor(heading);
    }

    /** Analysis > diary; returns the day list shown. */
    static String openDiary(String diary) {
        Phone.openMenu(0, 1);
        Phone.waitFor("Analysis\n");
        Phone.select(diary);
        // Waits for the day rows, each ending "(n items)", and returns the whole screen text.
        return Phone.waitFor("items)");
    }

    /** Personal > Units Settings: saves the display unit of a row. */
    static void setDisplayUnit(String row, String unit) {
        Phone.openMenu(2, 1);
        Phone.waitFor("Units Settings");
        Phone.select("Units Settings");
        // The newlines around the row make the wait match a whole list line.
        Phone.waitFor("\n" + row + "\n");
        Phone.select(row);
        Phone.waitFor("Choose Unit");
        Phone.choose("Units:", unit);
        Phone.press("Save");
        Phone.waitFor("Display Unit Saved");
        Phone.home();
    }

    /**
     * Saving an empty form shows the error, and OK returns to the same form.
     */
    static void saveWithoutValueShowsError(String row, String heading, String error) {
        openForm(row, heading);
        Phone.press("Save");
        Phone.waitFor(error);
        Phone.press("OK");
        Phone.waitFor(heading);
        Phone.home();
    }

    @Test
    public void insulinIsSavedInTheRecordOfItsDay() {
        Phone.startToMainMenu();
        saveWithoutValueShowsError("Insulin", "Enter your Insulin dosage", "Value for \"Dosage\" must be great than 0");
        insulin(PEN, "4", "breakfast", 1, 8);
        insulin(VIAL, "6", "lunch", 1, 13);
        insulin(PEN, "5.5", "today", 0, 9);
        String days = openDiary("Insulin Diary");
        // Days are listed newest first, each with its count of entries.
        assertEquals("Insulin Diary\n" + Phone.day(0, "dd/MM/yyyy") + " (1 items)\n"
                + Phone.day(1, "dd/MM/yyyy") + " (2 items)\n", days);
        Phone.select(Phone.day(1, "dd/MM/yyyy"));
        String entries = Phone.waitFor("Insulin Diary\n08:30");
        // A day's entries are in time order, each giving time, type and dose followed by a space.
        assertEquals("Insulin Diary\n08:30 " + PEN + ": 4 \n13:30 " + VIAL + ": 6 \n", entries);
    }

    @Test
    public void insulinDiaryEditsAndDeletesOnlyTheChosenEntry() {
        Phone.startToMainMenu();
        insulin(PEN, "4", "breakfast", 1, 8);
        insulin(VIAL, "6", "lunch", 1, 13);
        insulin(PEN, "5", "today", 0, 9);
        openDiary("Insulin Diary");
        Phone.select(Phone.day(1, "dd/MM/yyyy"));
        Phone.waitFor("Insulin Diary\n08:30");
        Phone.select("13:30");
        String entry = Phone.waitFor("Dosage: ");
        assertTrue(entry, entry.indexOf("Type: " + VIAL + "\n\nDosage: 6\n\nNote: lunch\n\nTime: 13:30") >= 0);
        Phone.press("Back");
        Phone.waitFor("Insulin Diary\n08:30");
        Phone.highlight("13:30");
        Phone.press("Edit");
        String form = Phone.waitFor("Edit Insulin");
        // The form text runs each label into its value, so "Dosage6" is the Dosage field holding
        // 6.
        assertTrue(form, form.indexOf("Dosage6\nNoteslunch") >= 0);
        Phone.setText("Dosage", "7");
        Phone.press("Save");
        // The edited dose replaces the old one at the same time of day.
        Phone.waitPast("13:30 " + VIAL + ": 7");
        Phone.highlight("08:30");
        Phone.press("Delete");
        Phone.waitFor("Are you sure you want to delete this item?");
        Phone.press("OK");
        // Deleting 08:30 leaves only 13:30.
        assertEquals("Insulin Diary\n13:30 " + VIAL + ": 7 \n", Phone.waitFor("Insulin Diary\n13:30"));
        Phone.press("Back");
        // Each day keeps one entry, since the delete removed only yesterday's 08:30.
        assertEquals("Insulin Diary\n" + Phone.day(0, "dd/MM/yyyy") + " (1 items)\n"
                + Phone.day(1, "dd/MM/yyyy") + " (1 items)\n", Phone.waitFor("items)"));
    }

    @Test
    public void glucoseIsStoredInMmolAndShownInTheDisplayUnit() {
        Phone.startToMainMenu();
        saveWithoutValueShowsError("Blood Glucose", "Enter your Blood Glucose", "Value for \"Glucose\" must be great than 0");
        glucose("5.5", "mmol/L", "fasting", 1, 7);
        glucose("144", "mg/dL", "after meal", 1, 14);
        openDiary("Blood Glucose Diary");
        Phone.select(Phone.day(1, "dd/MM/yyyy"));
        // 144 mg/dL is stored as 144 / 18 = 8 mmol/L and shown as 8mmol/L while mmol/L is the
        // display unit.
        assertEquals("Blood Glucose Diary\n07:30 5.5mmol/L \n14:30 8mmol/L \n", Phone.waitFor("Blood Glucose Diary\n07:30"));
        Phone.home();
        // With mg/dL as the display unit, the form preselects it and the diary converts back: 5.5
        // × 18 = 99 and 8 × 18 = 144.
        setDisplayUnit("Blood Glucose", "mg/dL");
        openForm("Blood Glucose", "Enter your Blood Glucose");
        assertEquals("mg/dL", ((ChoiceGroup) Phone.item("Glucose Units")).getString(((ChoiceGroup) Phone.item("Glucose Units")).getSelectedIndex()));
        Phone.home();
        openDiary("Blood Glucose Diary");
        Phone.select(Phone.day(1, "dd/MM/yyyy"));
        assertEquals("Blood Glucose Diary\n07:30 99mg/dL \n14:30 144mg/dL \n", Phone.waitFor("Blood Glucose Diary\n07:30"));
    }

    @Test
    public void glucoseDiaryEditsInTheDisplayUnitAndDeletesOnlyTheChosenEntry() {
        Phone.startToMainMenu();
        setDisplayUnit("Blood Glucose", "mg/dL");
        // 99 mg/dL is stored as 99 / 18 = 5.5 mmol/L.
        glucose("99", "mg/dL", "fasting", 1, 7);
        glucose("144", "mg/dL", "after meal", 1, 14);
        // A reading today keeps today's day row apart from yesterday's two.
        glucose("6", "mmol/L", "bed", 0, 22);
        openDiary("Blood Glucose Diary");
        Phone.select(Phone.day(1, "dd/MM/yyyy"));
        Phone.waitFor("Blood Glucose Diary\n07:30");
        Phone.select("14:30");
        String entry = Phone.waitFor("Glucose; ");
        // The detail screen shows the value in the display unit, mg/dL.
        assertTrue(entry, entry.indexOf("Glucose; 144mg/dL\n\nNote: after meal\n\nTime: 14:30") >= 0);
        Phone.press("Back");
        Phone.waitFor("Blood Glucose Diary\n07:30");
        Phone.highlight("14:30");
        Phone.press("Edit");
        String form = Phone.waitFor("Edit Blood Glucose");
        // The edit form is prefilled with 144 in mg/dL, so saving after changing only the note
        // keeps the value at 144.
        assertTrue(form, form.indexOf("Glucose Value144\n") >= 0);
        Phone.setText("Notes", "after lunch");
        Phone.press("Save");
        Phone.waitPast("Blood Glucose Diary\n07:30 99mg/dL \n14:30 144mg/dL \n");
        Phone.highlight("07:30");
        Phone.press("Delete");
        Phone.waitFor("Are you sure you want to delete this item?");
        Phone.press("OK");
        assertEquals("Blood Glucose Diary\n14:30 144mg/dL \n", Phone.waitFor("Blood Glucose Diary\n14:30"));
        Phone.select("14:30");
        // The note changed by the edit survives the delete of the other entry.
        assertTrue(Phone.waitFor("Note: after lunch").indexOf("Glucose; 144mg/dL") >= 0);
        Phone.press("Back");
        Phone.waitFor("Blood Glucose Diary\n14:30");
        Phone.press("Back");
        // Today's 6 mmol/L entry and yesterday's remaining entry give one item per day.
        assertEquals("Blood Glucose Diary\n" + Phone.day(0, "dd/MM/yyyy") + " (1 items)\n"
                + Phone.day(1, "dd/MM/yyyy") + " (1 items)\n", Phone.waitFor("items)"));
    }
}
