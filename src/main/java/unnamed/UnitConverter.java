/*
 * Converts measurements between the stored base units and the display units. Base units are
 * metres (lengths), kilograms (weights) and mmol/L (blood glucose). Unit codes index unitNames and
 * unitSymbols: 0 cm, 1 m, 2 in, 3 kg, 4 lb, 5-9 unused, 10 none, 11 ft + in, 12 st + lb,
 * 13 mmol/L, 14 mg/dL. Codes 11 and 12 are shown as two parts (feet and inches, stones and
 * pounds).
 */
package unnamed;

public final class UnitConverter
{
    private static final double METRES_PER_INCH = 0.0254;
    private static final double KG_PER_POUND = 0.45359237;
    private static final double MGDL_PER_MMOLL = 18.0;

    /** Name of each unit: ChoiceGroup label and suffix after a number. */
    public final String[] unitNames = {
        "cm", "m", "inches", "kg", "lb", "", "", "", "", "", "",
        "ft + in", "st + lb", "mmol/L", "mg/dL"
    };

    /** Short symbol of each unit: shown in field labels and after a number. */
    public final String[] unitSymbols = {
        "cm", "m", "in", "kg", "lb", "", "", "", "", "", "",
        "ft + in", "st + lb", "mmol/L", "mg/dL"
    };

    public UnitConverter()
    {
    }

    /**
     * Converts one value between its base unit and the given unit. Units 11 and 12 convert to or
     * from the total in inches or pounds.
     *
     * @param value the value to convert
     * @param unit the display unit code
     * @param toDisplay true = base to display, false = display to base
     */
    public static float convertAmount(float value, byte unit, boolean toDisplay)
    {
        double factor;
        switch (unit)
        {
            case 0:
                factor = 0.01;
                break;
            case 2:
            case 11:
                factor = METRES_PER_INCH;
                break;
            case 4:
            case 12:
                factor = KG_PER_POUND;
                break;
            case 14:
                factor = 1.0 / MGDL_PER_MMOLL;
                break;
            default:
                return value;
        }
        if (toDisplay)
        {
            return (float)(value / factor);
        }
        return (float)(value * factor);
    }

    /**
     * Converts a base value for display. Returns {value}, or for units 11 and 12
     * {feet, inches} or {stones, pounds}, the minor part rounded to 3 decimals.
     */
    public float[] splitValue(float value, byte unit)
    {
        float total = convertAmount(value, unit, true);
        if (unit != 11 && unit != 12)
        {
            return new float[] { total };
        }
        long perMajor = (unit == 11) ? 12000L : 14000L;
        long thousandths = (long)(Math.abs(total) * 1000.0 + 0.5);
        float major = (float)(thousandths / perMajor);
        float minor = (float)(thousandths % perMajor) / 1000.0f;
        if (total < 0)
        {
            major = -major;
            minor = -minor;
        }
        return new float[] { major, minor };
    }

    /**
     * Converts an entered value to its base unit. For units 11 and 12 major and minor are feet
     * and inches or stones and pounds; otherwise minor is ignored.
     */
    public float combineValue(float major, float minor, byte unit)
    {
        if (unit == 11)
        {
            return convertAmount(major * 12.0f + minor, unit, false);
        }
        if (unit == 12)
        {
            return convertAmount(major * 14.0f + minor, unit, false);
        }
        return convertAmount(major, unit, false);
    }
}
