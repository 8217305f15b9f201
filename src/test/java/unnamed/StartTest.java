/*
 * Checks the first screen after a fresh start: a welcome alert with the phone's time and a licence
 * note, then OK leading on to the profile form.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsWelcomeWithPhoneTimeAndLicence() {
        Phone.start();
        String welcome = Phone.waitFor("Welcome to Brightleaf");
        assertTrue(welcome, welcome.indexOf("Phone time/date:") >= 0);
        assertTrue(welcome, welcome.matches("(?s).*\\d\\d:\\d\\d.*"));
        assertTrue(welcome, welcome.indexOf("End User Licence Agreement available at http://www.brightleaf.example") >= 0);
        Phone.press("OK");
        Phone.waitFor("Please enter all values.");
    }
}
