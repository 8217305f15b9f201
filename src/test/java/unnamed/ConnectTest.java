/*
 * Runs the stub sync server as a separate Java process on a free port, waits until it accepts
 * connections, and sets the JVM's HTTP proxy properties to it so the app's requests land there.
 * Each test starts the phone at its main menu, drives the Connect list through helper methods, and
 * checks the result alerts and the per-section files the stub writes for user alice under dataDir.
 * The static stub, dataDir and port are shared by all tests. The cancel test repoints the proxy,
 * stops the stub and starts it again, which gives the stub a new port and data directory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Calendar;
import javax.microedition.lcdui.Alert;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Connect menu against the sync server replacement in stubs/, reached through the HTTP proxy setting. */
public class ConnectTest {
    /**
     * Shared by every test; the cancel test stops it and replaces it with a new process.
     */
    static Process stub;
    /**
     * Receives what the stub stores; the time in its name gives each start of the stub a new,
     * empty directory.
     */
    static File dataDir;
    /**
     * Kept so proxy(port) can point back at the stub after a test sends requests elsewhere.
     */
    static int port;

    @BeforeClass
    public static void startStub() throws Exception {
        dataDir = new File("target/connect-data-" + System.currentTimeMillis());
        port = freePort();
        // Starts the stub with this JVM's own java launcher, which runs a single .java source file
        // directly, passing the port, data directory and accounts file; all its output goes to
        // target/connect-stub.log.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SyncServer.java",
                "" + port, dataDir.getPath(), "stubs/accounts.txt").redirectErrorStream(true)
                .redirectOutput(new File("target/connect-stub.log")).start();
        // Retries a TCP connect every 100 ms for up to 60 seconds, failing early if the stub
        // process has already exited.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !stub.isAlive()) {
                    throw new AssertionError("sync stub did not start");
                }
                Thread.sleep(100);
            }
        }
        // Set only once the stub answers, so no test sends a request before it listens.
        proxy(port);
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.destroy();
        // Waiting for exit means a following startStub begins with the old process gone.
        stub.waitFor();
    }

    @Before
    public void startPhone() {
        Phone.startToMainMenu();
    }

    static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port; this socket is closed before the stub
        // binds that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /**
     * Goes home first so every call starts from the same screen, and waits for a row of the
     * Connect list before selecting the given row.
     */
    static void connect(String row) {
        Phone.home();
        Phone.openMenu(0, 2);
        Phone.waitFor("Update My Foods");
        Phone.select(row);
    }

    /**
     * Waits for the username-and-password prompt, fills it for alice and saves; the tests treat
     * "secret" as the accepted password and "wrong" as a rejected one.
     */
    static void login(String password) {
        Phone.waitFor("Please enter your Brightleaf username and password");
        Phone.setText("Username", "alice");
        Phone.setText("Password", password);
        Phone.press("Save");
    }

    /**
     * Reads alice's stored text for one numbered section as UTF-8; the tests read section 1 for
     * body data, 2 for food, 15 for insulin and 16 for blood glucose.
     */
    static String stored(int section) throws Exception {
        return new String(Files.readAllBytes(new File(dataDir, "alice/section-" + section + ".txt").toPath()), "UTF-8");
    }

    @Test
    public void connectHelpShowsItsText() {
        connect("Help");
        Phone.waitFor("Go to www.brightleaf.example to get your username/web account");
    }

    /**
     * Saving with a username alone is refused with an alert; once both fields are saved, reopening
     * the form shows the username filled in and the password blank.
     */
    @Test
    public void usernameAsksForBothFieldsSavesAndFillsTheFormNextTime() {
        connect("Username");
        Phone.waitFor("Please enter your Brightleaf username");
        Phone.setText("Username", "alice");
        Phone.press("Save");
        Phone.waitFor("Please enter both username and password");
        Phone.press("OK");
        login("secret");
        Phone.closeAlert("Username & Password saved");
        Phone.waitFor("Brightleaf Connect");
        Phone.select("Username");
        String form = Phone.waitFor("Username:alice");
        assertTrue(form, form.indexOf("Password:\n") >= 0);
    }

    @Test
    public void uploadAsksForLoginFirstThenSendsTheDiaries() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // With the apple on 5 March these make the food diary's 2 days and 5 entries checked after
        // the upload.
        consume("Breakfast", "Cornflakes with Milk", 2024, 3, 4);
        consume("Breakfast", "Cornflakes with Milk", 2024, 3, 4);   // its 2 parts, twice
        consume("Snack", "Apple", 2024, 3, 5);
        Phone.home();
        Phone.openMenu(2, 0);
        Phone.waitFor("Blood Glucose");
        // One dose today, on the form's own date, and one yesterday give the insulin count of 2
        // days, 2 entries.
        insulin("8", "before lunch", null);
        insulin("4.5", "evening", yesterday);
        Phone.select("Blood Glucose");
        Phone.waitFor("Glucose Value");
        // A single reading today gives the blood glucose count of 1 day, 1 entry.
        Phone.setText("Glucose Value", "6.2");
        Phone.press("Save");
        Phone.closeAlert("Blood Glucose saved.");

        connect("Upload Diaries");
        login("secret");
        // The closed alert's text is returned so the lines below can check each count in it.
        String result = Phone.closeAlert("Upload received:");
        assertTrue(result, result.indexOf("food diary: 2 days, 5 entries") >= 0);
        assertTrue(result, result.indexOf("insulin: 2 days, 2 entries") >= 0);
        assertTrue(result, result.indexOf("blood glucose: 1 day, 1 entry") >= 0);
        assertTrue(result, result.indexOf("nutrient totals: 2 days") >= 0);
        assertTrue(result, result.indexOf("body data: 1 day") >= 0);
        Phone.waitFor("Brightleaf Connect");
        String food = stored(2);
        assertTrue(food, food.indexOf("2024-03-04^") >= 0 && food.indexOf("2024-03-05^") >= 0);
        assertTrue(food, food.indexOf("^30.0^260^1") >= 0);   // the milk part of the cornflakes
        String insulin = stored(15);
        assertTrue(insulin, insulin.indexOf("^8.0^0^before lunch") >= 0 && insulin.indexOf("^4.5^0^evening") >= 0);
        assertTrue(stored(16), stored(16).indexOf("^6.2^") >= 0);
        assertTrue(stored(1), stored(1).indexOf("^70.0^1.75^") >= 0);
    }

    /**
     * Deleting today's only insulin entry leaves that day listed with 0 items; the upload still
     * sends the day, so the count reads 2 days but 1 entry, and no trace of the morning dose is
     * stored.
     */
    @Test
    public void uploadSendsADayWhoseEntriesWereAllDeletedWithNoEntries() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Phone.home();
        Phone.openMenu(2, 0);
        Phone.waitFor("Blood Glucose");
        insulin("6", "morning", null);
        insulin("4.5", "evening", yesterday);
        Phone.home();
        DiabeticTest.openDiary("Insulin Diary");
        // Opens today's day row and deletes the 6-unit entry, found by its list text.
        Phone.select(Phone.day(0, "dd/MM/yyyy"));
        Phone.waitFor(": 6 ");
        Phone.highlight(": 6 ");
        Phone.press("Delete");
        Phone.waitFor("Are you sure you want to delete this item?");
        Phone.press("OK");
        Phone.waitFor("Insulin Diary\n");
        Phone.press("Back");
        // The emptied day stays in the list with a count of 0.
        Phone.waitFor(Phone.day(0, "dd/MM/yyyy") + " (0 items)");

        connect("Upload Diaries");
        login("secret");
        String result = Phone.closeAlert("Upload received:");
        assertTrue(result, result.indexOf("insulin: 2 days, 1 entry") >= 0);
        String insulin = stored(15);
        assertTrue(insulin, insulin.indexOf("^4.5^0^evening") >= 0 && insulin.indexOf("morning") < 0);
    }

    @Test
    public void downloadBringsThePlanAndLimitsToTheFoodScreens() {
        // The login is saved first, so the download below runs without a prompt.
        connect("Username");
        login("secret");
        Phone.closeAlert("Username & Password saved");
        Phone.waitFor("Brightleaf Connect");
        Phone.select("Download Plans/Limits");
        // One alert reports all three downloads, each line ending with a space and a newline.
        Phone.closeAlert("Food Plan downloaded. \nNutrient Limits downloaded. \nTracked Food Limits downloaded. \n");
        Phone.home();
        Phone.openMenu(1, 0);
        Phone.waitFor("View Meal Plan");
        Phone.select("View Meal Plan");
        String plan = Phone.waitFor("Plan Details");
        assertEquals(plan, 9, plan.split("\n").length);   // title, Plan Details, 7 days
        Phone.select("Plan Details");
        Phone.waitFor("Balanced week, 1800 kcal");
        Phone.press("Back");
        Phone.waitFor("Plan Details");
        // Row 2 of the plan screen is the first day, after the title and Plan Details.
        Phone.select(plan.split("\n")[2]);
        Phone.waitFor("porridge made with semi-skimmed milk");
        Phone.home();
        Phone.openMenu(1, 0);
        Phone.waitFor("Nutrient Limits");
        Phone.select("Nutrient Limits");
        String limits = Phone.waitFor("2. Carbohydrate");
        assertTrue(limits, limits.indexOf("1. Energy") >= 0);
        Phone.select("2. Carbohydrate");
        String carbs = Phone.waitFor("Set min/max and target limits for \"Carbohydrate\"");
        // Carbohydrate limits are shown in grams, as min, max and target in that order.
        assertTrue(carbs, carbs.indexOf("Min Limit (g): 130\nMax Limit (g): 230\nTarget Limit (g): 200") >= 0);
        Phone.home();
        Phone.openMenu(1, 0);
        Phone.waitFor("Tracked Foods");
        Phone.select("Tracked Foods");
        String tracked = Phone.waitFor("2. Milk, semi-skimmed");
        assertTrue(tracked, tracked.indexOf("1. Apple, eating, raw") >= 0);
        Phone.select("2. Milk");
        String milk = Phone.waitFor("Set min/max and target limits for \"Milk, semi-skimmed\"");
        // Tracked food limits carry no unit.
        assertTrue(milk, milk.indexOf("Min Limit: 1\nMax Limit: 4\nTarget Limit: 3") >= 0);
    }

    @Test
    public void updateMyFoodsAddsTheHeldCreatedFoods() throws Exception {
        // The stub holds created foods for alice, and this update adds them to the My Foods lists
        // by meal.
        connect("Update My Foods");
        login("secret");
        Phone.closeAlert("User Food Data Updated. \n");
        Phone.home();
        Phone.openMenu(1, 0);
        Phone.waitFor("Consume");
        Phone.select("Consume");
        Phone.waitFor("Create New Food");
        Phone.select("My Foods");
        Phone.waitFor("Search My Foods");
        Phone.select("Snack");
        String snack = Phone.waitFor("Fruit Salad with Yogurt");
        // The whole Snack list is compared, so its order, alphabetical here, is checked as well.
        assertEquals(snack, "Snack\nApple\nBanana\nDanish Pastry\nFruit Salad with Yogurt\nPotato Chips\nYogurt - Low Fat Fruit\n", snack);
        Phone.press("Back");
        Phone.waitFor("Search My Foods");
        Phone.select("Breakfast");
        String breakfast = Phone.waitFor("Large Milky Coffee");
        assertTrue(breakfast, breakfast.indexOf("Cornflakes with Milk") >= 0);
        Phone.select("Large Milky Coffee");
        String parts = Phone.waitFor("Food Parts:");
        // Each part of a created food is listed with its weight in grams.
        assertTrue(parts, parts.indexOf("300g Coffee, brewed, black\n\n60g Milk, semi-skimmed") >= 0);

        // 30 new foods for the 23 free slots of 50: the phone deletes unused foods to make room
        StringBuilder held = new StringBuilder();
        for (int i = 10; i < 40; i++) {
            held.append("created^Stub Food ").append(i).append("^4^977/67/100.0\n");
        }
        // Puts the 30 foods in alice's created-foods file in the stub's data directory; the update
        // below needs no login because the password was saved earlier in this test.
        Files.write(new File(dataDir, "alice/created-foods.txt").toPath(), held.toString().getBytes("UTF-8"));
        connect("Update My Foods");
        Phone.closeAlert("User Food Data Updated. \n");
        Phone.home();
        MyFoodsTest.openMyFoods();
        // Finding Stub Food 39, the last of the batch, under Other shows the final held food was
        // added too.
        Phone.go("Other", "Stub Food 39");
    }

    @Test
    public void cancelWrongPasswordAndStoppedServerEndTheSync() throws Exception {
        // The wrong password is saved without a check; it is rejected only when a sync runs, after
        // which the app returns to the Connect list.
        connect("Username");
        login("wrong");
        Phone.closeAlert("Username & Password saved");
        Phone.waitFor("Brightleaf Connect");
        Phone.select("Upload Diaries");
        Phone.closeAlert("Invalid username or password");
        Phone.waitFor("Brightleaf Connect");

        // A listening socket that never answers on its own keeps the download waiting, so Cancel
        // can be pressed while it runs; the timeout stops accept from blocking longer than
        // Phone.TIMEOUT.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout((int) Phone.TIMEOUT);
            proxy(silent.getLocalPort());
            Phone.select("Download Plans/Limits");
            try (Socket request = silent.accept()) {
                // The progress screen's text includes its class name, which marks the sync as
                // under way.
                Phone.waitFor(ProgressScreen.class.getName());
                // Found before Cancel so the test can later check that this same thread ends.
                Thread sync = syncThread();
                Phone.press("Cancel");
                Phone.waitFor("Brightleaf Connect");
                try {
                    OutputStream out = request.getOutputStream();
                    // A late 200 reply of 32 zero bytes lets any read still waiting in the sync
                    // finish, so the join below can tell whether the cancelled sync ends.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 32\r\nConnection: close\r\n\r\n".getBytes());
                    out.write(new byte[32]);
                    out.flush();
                } catch (java.io.IOException e) {
                    // the cancelled sync may have closed its connection already
                }
                sync.join(Phone.TIMEOUT);
                assertTrue(!sync.isAlive());
            }
            Phone.waitFor("Brightleaf Connect");
            Phone.settle();
            // With the sync thread gone, the Connect list must still be current, since a cancelled
            // sync shows no alert.
            assertTrue(Phone.text(), !(Phone.current() instanceof Alert));   // no result of its own
        }

        // Back on the stub's port but with the stub stopped, the connection fails and the app
        // shows its connect error.
        proxy(port);
        stopStub();
        try {
            Phone.select("Update My Foods");
            Phone.closeAlert("Error trying to connect to server:\n");
            Phone.waitFor("Brightleaf Connect");
        } finally {
            // Restarting in finally keeps a stub up for later tests even if a check fails;
            // startStub assigns a new port and data directory.
            startStub();
        }
    }

    /** The thread running SyncTask, found by its stack. */
    static Thread syncThread() {
        // Polls every 50 ms, up to Phone.TIMEOUT, for any thread with an unnamed.SyncTask frame on
        // its stack.
        long end = System.currentTimeMillis() + Phone.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement f : e.getValue()) {
                    if (f.getClassName().equals("unnamed.SyncTask")) {
                        return e.getKey();
                    }
                }
            }
            Phone.pause(50);
        }
        throw new AssertionError("no sync thread");
    }

    /**
     * Consumes a meal's My Foods entry on the given date, with the month counted from 1, and
     * closes the confirmation.
     */
    static void consume(String meal, String food, int y, int m, int d) {
        Phone.home();
        Phone.openMenu(1, 0);
        Phone.waitFor("Consume");
        Phone.select("Consume");
        Phone.waitFor("Create New Food");
        Phone.select("My Foods");
        Phone.waitFor("Search My Foods");
        Phone.select(meal);
        Phone.waitFor(food);
        Phone.select(food);
        Phone.waitFor("Consume Food");
        Phone.setDate(y, m, d);
        Phone.press("Consume");
        Phone.waitFor("Consumed");
        Phone.press("OK");
    }

    /**
     * Must be called with the Diabetic list shown, and ends back on it. Adds one dose on the given
     * day or, when day is null, on the form's own date. Calendar months count from 0, so 1 is
     * added.
     */
    static void insulin(String dose, String note, Calendar day) {
        Phone.select("Insulin");
        Phone.waitFor("Dosage");
        Phone.setText("Dosage", dose);
        Phone.setText("Notes", note);
        if (day != null) {
            Phone.setDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        }
        Phone.press("Save");
        Phone.closeAlert("Note: " + note);
        Phone.waitFor("Blood Glucose");
    }
}
