/*
 * Checks BodyData's whole-year age from a birth time in epoch seconds, and its basal rate for
 * gender codes 0 and 1 on the same weight, height and age.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class BodyDataTest {
    /** Seconds since 1970 of noon on the day that is the given years and days from today. */
    private static int from(int years, int days) {
        Calendar c = Calendar.getInstance();
        // Noon keeps the instant well inside its day, so adding years and days lands on the
        // intended date.
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.add(Calendar.YEAR, years);
        c.add(Calendar.DAY_OF_MONTH, days);
        return (int) (c.getTime().getTime() / 1000L);
    }

    @Test
    public void ageCountsWholeYearsUpToTheBirthday() {
        assertEquals(30, BodyData.ageInYears(from(-30, 0)));
        // One day past the 30th birthday still counts 30, while one day short of it (next line)
        // counts 29.
        assertEquals(30, BodyData.ageInYears(from(-30, -1)));
        assertEquals(29, BodyData.ageInYears(from(-30, 1)));
        assertEquals(29, BodyData.ageInYears(from(-30, 40)));
        assertEquals(0, BodyData.ageInYears(from(1, 0)));
    }

    @Test
    public void basalRateIsMifflinStJeorByGender() {
        // 10 * 70 + 6.25 * 175 - 5 * 40 = 1593.75
        assertEquals(1598.75, BodyData.basalRate((byte) 0, 70f, 175f, 40), 1e-9);
        // Gender 1 gives 1593.75 - 161 = 1432.75, while gender 0 above gives 1593.75 + 5.
        assertEquals(1432.75, BodyData.basalRate((byte) 1, 70f, 175f, 40), 1e-9);
    }
}
