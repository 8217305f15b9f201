/*
 * Holds the user's profile and body measurements as read from the record stores, plus the fixed
 * tables that describe the 8 body data fields. Field 0 is the weight (base kg), field 1 the
 * height (base m), field 6 a unitless female-only dress size, and the others body lengths
 * (base m). FoodRecordStore fills the profile, values and the record arrays; the controller reads
 * them and keeps the list and unit state here while the user edits.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class BodyData
{
    /** Label of each body data field. */
    public static final String[] labels = {
        "Weight", "Height", "Waist", "Hips", "Chest", "Neck", "Dress Size", "Thigh"
    };

    /** Gender each field applies to: 2 = both, 0 = male only, 1 = female only. */
    public static final byte[] types = { 2, 2, 2, 2, 2, 2, 1, 2 };

    /** Gender names, indexed by gender code. */
    public static final String[] genderNames = { "Male", "Female" };

    /** Unit codes offered for the weight (kg, lb, st + lb). */
    public final byte[] weightUnits = { 3, 4, 12 };

    /** Unit codes offered for the height (m, cm, ft + in). */
    public final byte[] heightUnits = { 1, 0, 11 };

    /** Unit codes offered for the other lengths (cm, in). */
    public final byte[] otherUnits = { 0, 2 };

    /** Display unit of each field when none is saved. */
    public final byte[] defaultUnits = { 3, 1, 0, 0, 0, 0, 10, 0 };

    // Profile, filled by FoodRecordStore.loadPersonalInfo
    public String name = "";
    public int birthDate;
    public byte gender;

    /** Latest values: [0] weight target, [i + 1] field i, in base units. */
    public float[] values = new float[labels.length + 1];

    // History, filled by FoodRecordStore.loadValueAt and loadMatrix (newest first)
    public int[] recordIds;
    public float[] recordValues;
    public float[][] recordMatrix;

    /** Field shown at each row of the current body data list. */
    public byte[] itemIndexes;

    /** Field being edited, set by getIndex. */
    public byte mode;

    /** Units slot being edited: a field, or 10 for blood glucose. */
    public byte unitSlot;

    /**
     * The converter is not needed: values are kept in base units.
     */
    public BodyData(UnitConverter units)
    {
    }

    /**
     * Returns the field shown at a list row and remembers it as the field being edited.
     */
    public byte getIndex(byte row)
    {
        mode = itemIndexes[row];
        return mode;
    }

    /**
     * Forgets the profile and the loaded history; the unit tables stay.
     */
    public void clear()
    {
        name = "";
        birthDate = 0;
        gender = 0;
        recordIds = null;
        recordValues = null;
        recordMatrix = null;
    }

    /**
     * Returns the age in whole years today of someone born at the given time.
     *
     * @param birthSeconds the birth date in seconds since 1 Jan 1970
     */
    public static int ageInYears(int birthSeconds)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(new Date((long)birthSeconds * 1000L));
        int years = year - cal.get(Calendar.YEAR);
        int birthMonth = cal.get(Calendar.MONTH);
        if (month < birthMonth || (month == birthMonth && day < cal.get(Calendar.DAY_OF_MONTH)))
        {
            years--;
        }
        if (years < 0)
        {
            years = 0;
        }
        return years;
    }

    /**
     * Returns the basal metabolic rate in kcal per day (Mifflin-St Jeor).
     *
     * @param gender 0 = male, 1 = female
     * @param kg the weight in kilograms
     * @param cm the height in centimetres
     * @param years the age in years
     */
    public static double basalRate(byte gender, float kg, float cm, int years)
    {
        double rate = 10.0 * kg + 6.25 * cm - 5.0 * years;
        if (gender == 0)
        {
            return rate + 5.0;
        }
        return rate - 161.0;
    }
}
