/*
 * Exercises the Personal menu end to end through Phone, which starts the MIDlet fresh for each
 * test, walks the first run and then reads screens and presses commands by their labels. Tests
 * open a Personal row with openPersonal, fill a form, press Save, close the confirming alert with
 * waitPast and check the text of the screen shown next. The helpers measure and project bundle the
 * Body Data and Kcal Projection steps. Expected values start from the first-run profile of 70 kg
 * and 1.75 m that Phone.firstRun enters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PersonalTest {
    /**
     * Opens main-menu cell column 2, row 1 and waits for the Personal list, recognised by its
     * Reset Application row, before selecting a row by its leading text and waiting for the opened
     * screen to show the given text.
     */
    private static void openPersonal(String row, String shown) {
        Phone.openMenu(2, 1);
        Phone.waitFor("Reset Application");
        Phone.select(row);
        Phone.waitFor(shown);
    }

    /**
     * The whole screen text is the assertion message, so a failure prints what was shown.
     */
    private static void contains(String shown, String expected) {
        assertTrue(shown, shown.indexOf(expected) >= 0);
    }

    /** Enters a measurement on the open Body Data list and returns the list shown after Save. */
    private static String measure(String row, String units, String[][] fields) {
        Phone.select(row);
        Phone.waitFor("Enter a measurement value");
        // A null units skips the unit choice, as for Dress Size; otherwise the choice group is
        // labelled with the row name plus " Units".
        if (units != null) {
            Phone.choose(row + " Units", units);
        }
        for (int i = 0; i < fields.length; i++) {
            Phone.setText(fields[i][0], fields[i][1]);
        }
        Phone.press("Save");
        // Save shows an alert; waitPast closes it and returns the Body Data list, recognised by
        // its Thigh row.
        return Phone.waitPast("Thigh:");
    }

    @Test
    public void personalInformationIsStoredAndShownAgain() {
        Phone.startToMainMenu();
        openPersonal("Personal Information", "Name:");
        Phone.setText("Name:", "Ann Smith");
        Phone.setDate(1990, 3, 14);
        Phone.choose("Gender:", "Female");
        Phone.press("Save");
        Phone.waitPast("Reset Application");
        Phone.select("Personal Information");
        contains(Phone.waitFor("Name:"), "Name:Ann Smith");
        Calendar c = Calendar.getInstance();
        c.setTime(Phone.date());
        // Compares the date as one yyyymmdd number, 19900314, adding 1 because Calendar months
        // count from 0.
        assertEquals(1990 * 10000 + 314, c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH));
        assertEquals("Female", Phone.chosen("Gender:"));
    }

    @Test
    public void bodyDataAsksGenderFirstAndStoresValuesInBaseUnits() throws Exception {
        Phone.startToMainMenu();
        // Removing the "personal" store makes Body Data ask for a gender first, while the weight
        // and height entered at first run still show.
        RecordStore.deleteRecordStore("personal");
        openPersonal("Body Data", "Gender not saved");
        Phone.choose("Gender:", "Female");
        Phone.press("Continue");
        String list = Phone.waitFor("Dress Size: 0");
        contains(list, "Weight: 70kg  target: 0kg");
        contains(list, "Height: 1.75m");
        // 176 lb = 79.832 kg and 160 lb = 72.575 kg; 5 ft 10 in = 70 in = 1.778 m, all shown in kg
        // and m once saved.
        measure("Weight", "lb", new String[][] {{"Weight (", "176"}, {"Weight Target", "160"}});
        measure("Height", "ft + in", new String[][] {{"Ft:", "5"}, {"In:", "10"}});
        list = measure("Dress Size", null, new String[][] {{"Dress Size", "12"}});
        contains(list, "Weight: 79.832kg  target: 72.575kg");
        contains(list, "Height: 1.778m");
        contains(list, "Dress Size: 12");
    }

    @Test
    public void bodyDataForMenTakesStonesAndPoundsForValueAndTarget() {
        Phone.startToMainMenu();
        openPersonal("Body Data", "Thigh:");
        // No Dress Size row here, unlike the list after choosing Female above.
        assertFalse(Phone.text(), Phone.text().indexOf("Dress Size") >= 0);
        Phone.select("Weight");
        Phone.waitFor("Enter a measurement value");
        Phone.choose("Weight Units", "st + lb");
        // Fields are set by position and with setString, so the form's listener is not told:
        // positions 2 and 3 take 12 st 7 lb = 175 lb = 79.379 kg, and position 5 takes 10 st = 140
        // lb = 63.503 kg for the target.
        Form f = (Form) Phone.current();
        ((TextField) f.get(2)).setString("12");
        ((TextField) f.get(3)).setString("7");
        ((TextField) f.get(5)).setString("10");
        Phone.press("Save");
        contains(Phone.waitPast("Thigh:"), "Weight: 79.379kg  target: 63.503kg");
    }

    /** Fills the Kcal Projection form (born 1 January thirty years ago) and returns the result. */
    private static String project(String gender, String activity) {
        // Born on 1 January of the year thirty years back, the age is 30 on any day of the current
        // year.
        Phone.setDate(Calendar.getInstance().get(Calendar.YEAR) - 30, 1, 1);
        Phone.choose("Gender:", gender);
        Phone.choose("Activity Level:", activity);
        Phone.press("OK");
        return Phone.waitFor("Your estimated kcal expenditure is");
    }

    @Test
    public void kcalProjectionShowsBasalRateTimesActivity() {
        Phone.startToMainMenu();
        openPersonal("Kcal Projection", "Activity Level:");
        // The 1.65 m height enters the formula as 165 cm.
        Phone.setText("Weight (", "60");
        Phone.setText("Height (", "1.65");
        // (10 * 60 + 6.25 * 165 - 5 * 30 - 161) * 1.2
        contains(project("Female", "Sedentary"), "is 1584.3kcal");
    }

    @Test
    public void kcalProjectionTakesDualUnitsAndRejectsAnEmptyWeight() {
        Phone.startToMainMenu();
        openPersonal("Kcal Projection", "Activity Level:");
        Phone.choose("Weight Units:", "st + lb");
        Phone.choose("Height Units:", "ft + in");
        Phone.setText("St:", "11");
        Phone.setText("Ft:", "6");
        // 11 st = 69.853 kg, 6 ft = 182.88 cm: (698.53 + 1143 - 150 + 5) * 1.725
        contains(project("Male", "Very active"), "is 2926.518kcal");
        // OK on the result returns to the still-filled form, so only the stone field has to be
        // cleared to check the error.
        Phone.press("OK");
        Phone.waitFor("Activity Level:");
        Phone.setText("St:", "");
        Phone.press("OK");
        assertEquals("Error\nPlease enter all values\n", Phone.waitFor("Error\n"));
    }

    @Test
    public void unitsSettingsStoreTheDisplayUnitUsedByFormsAndAnalysis() {
        Phone.startToMainMenu();
        openPersonal("Units Settings", "Blood Glucose");
        // The list holds exactly these rows, in this order.
        assertEquals("Units Settings\nWeight\nHeight\nWaist\nHips\nChest\nNeck\nThigh\nBlood Glucose\n", Phone.text());
        Phone.select("Weight");
        Phone.waitFor("Choose Unit");
        Phone.choose("Units:", "lb");
        Phone.press("Save");
        Phone.waitFor("Display Unit Saved");
        Phone.press("OK");
        Phone.waitFor("Choose Unit");
        Phone.press("Back");
        Phone.waitFor("Blood Glucose");
        Phone.select("Blood Glucose");
        Phone.waitFor("Choose Unit");
        // Blood Glucose is on mmol/L until it is changed.
        assertEquals("mmol/L", Phone.chosen("Units:"));
        Phone.choose("Units:", "mg/dL");
        Phone.press("Save");
        Phone.waitFor("Display Unit Saved");
        Phone.press("OK");
        Phone.waitFor("Choose Unit");
        Phone.press("Back");
        Phone.waitFor("Blood Glucose");
        Phone.press("Back");
        Phone.waitFor("Reset Application");
        Phone.select("Body Data");
        // The weight, stored as 70 kg, is now shown as 70 / 0.45359237 = 154.324 lb; a zero target
        // stays 0.
        contains(Phone.waitFor("Thigh:"), "Weight: 154.324lb  target: 0lb");
        Phone.select("Weight");
        contains(Phone.waitFor("Enter a measurement value"), "Weight (lb):154.324");
        Phone.press("Back");
        Phone.waitFor("Thigh:");
        Phone.press("Back");
        Phone.waitFor("Reset Application");
        Phone.press("Back");
        // Column 2, row 0 opens the diary list holding Insulin and Blood Glucose, whose form must
        // now default to mg/dL.
        Phone.openMenu(2, 0);
        Phone.waitFor("Insulin");
        Phone.select("Blood Glucose");
        Phone.waitFor("Glucose Value");
        assertEquals("mg/dL", Phone.chosen("Glucose Units:"));
        Phone.press("Back");
        Phone.waitFor("Insulin");
        Phone.press("Back");
        // Column 0, row 1 opens Analysis, whose Body Data weight values must also use lb.
        Phone.openMenu(0, 1);
        Phone.waitFor("Nutrient Intake");
        Phone.select("Body Data");
        Phone.waitFor("BMI");
        Phone.select("Weight");
        contains(Phone.waitFor("Values for"), " 154.324lb  target: 0lb");
    }

    /** The rows of Analysis > Nutrient Intake, leaving it for the main menu. */
    private static String nutrientRows() {
        // Returns on the main menu: Back leaves the nutrient list for Analysis, recognised by its
        // Insulin Diary row, and a second Back leaves Analysis.
        Phone.openMenu(0, 1);
        Phone.waitFor("Nutrient Intake");
        Phone.select("Nutrient Intake");
        String rows = Phone.waitFor("Nutrients");
        Phone.press("Back");
        Phone.waitFor("Insulin Diary");
        Phone.press("Back");
        return rows;
    }

    @Test
    public void advancedModeOnListsAllNutrients() {
        Phone.startToMainMenu();
        // With Advanced Mode off, the list holds only these five nutrients.
        assertEquals("Nutrients\nEnergy\nCarbohydrate\nSugars\nProtein\nFat\n", nutrientRows());
        openPersonal("Advanced Mode", "Advanced Mode:");
        assertEquals("off", Phone.chosen("Advanced Mode:"));
        Phone.choose("Advanced Mode:", "on");
        Phone.press("Save");
        Phone.waitFor("Advanced mode is on");
        Phone.press("OK");
        Phone.waitFor("Advanced Mode:");
        Phone.press("Back");
        Phone.waitFor("Reset Application");
        Phone.press("Back");
        String rows = nutrientRows();
        // Title row, Search row and 69 nutrients give 71 lines; split drops the trailing empty
        // string.
        assertEquals(rows, 1 + 1 + 69, rows.split("\n").length);
        assertTrue(rows, rows.startsWith("Nutrients\nSearch...\n"));
        openPersonal("Advanced Mode", "Advanced Mode:");
        // The setting still reads on after leaving and reopening the screen.
        assertEquals("on", Phone.chosen("Advanced Mode:"));
    }

    @Test
    public void resetDeletesEveryStoreAndStartsAgain() {
        Phone.startToMainMenu();
        openPersonal("Personal Information", "Name:");
        Phone.setText("Name:", "Bob");
        Phone.press("Save");
        Phone.waitPast("Reset Application");
        Phone.select("Reset Application");
        Phone.waitFor("Are you sure you want to reset?");
        Phone.press("OK");
        Phone.waitFor("Welcome to Brightleaf");
        // RecordStore.listRecordStores returns null when no record store exists.
        assertEquals(null, RecordStore.listRecordStores());
        // Reset returns to the Welcome screen, so the first run is walked again.
        Phone.firstRun();
        openPersonal("Personal Information", "Name:");
        // The name saved before the reset is gone and the field is empty.
        contains(Phone.text(), "Name:\n");
    }
}
