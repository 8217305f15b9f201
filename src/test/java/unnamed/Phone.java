package unnamed;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet as a user would: started from the built JAD in MicroEmulator's headless
 * runner (record stores in memory, so every start is a first run), it reads the current screen
 * and presses the commands that screen shows, by their labels.
 */
final class Phone {
    static final long TIMEOUT = 60000;

    static void start() {
        Headless.main(new String[] {"target/brightleaf.jad"});
        passSplash();
    }

    /** Starts the MIDlet again from MicroEmulator's Launcher (shown after Exit), on the same record stores. */
    static void startAgain() {
        waitFor("Launcher");
        select("Brightleaf");
        passSplash();
    }

    /**
     * Waits for the splash screen and presses a key that no other screen heeds, as a user may:
     * MicroEmulator can cancel the splash screen's timer while it tears down a MIDlet ended
     * before, and the splash would then stay.
     */
    private static void passSplash() {
        waitForScreen(SplashScreen.class.getName());
        display().keyPressed(Canvas.KEY_NUM0);
        display().keyReleased(Canvas.KEY_NUM0);
    }

    /** Starts the MIDlet and walks the first run (welcome, profile) to the main menu. */
    static void startToMainMenu() {
        start();
        firstRun();
    }

    /** Walks the first run from the Welcome screen (welcome, profile) to the main menu. */
    static void firstRun() {
        waitFor("Welcome");
        press("OK");
        waitFor("Please enter all values.");
        setDate(1985, 5, 20);
        setText("Weight (kg)", "70");
        setText("Height (m)", "1.75");
        press("Save");
        closeAlert("Information Saved");
        waitForScreen(StartScreen.class.getName());
    }

    /**
     * Presses Save on the first-run profile form and returns the progress screen once it shows
     * "Initial Setup 1/25": the presets wait for the created-food store until then, so that the
     * progress screen is seen before the presets are stored.
     */
    static Displayable saveProfile() {
        synchronized (recordStore("created_food")) {
            press("Save");
            waitFor("Initial Setup 1/25");
            return current();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess access = display();
        return access == null ? null : access.getCurrent();
    }

    /** The title and every text the current screen shows. */
    static String text() {
        return text(current());
    }

    /**
     * The title and every text this screen shows; a canvas shows its class name and the status
     * line it keeps in a String field named text (the progress screen), if it has one.
     */
    static String text(Displayable d) {
        if (d == null) {
            return "";
        }
        StringBuffer b = new StringBuffer();
        b.append(d.getTitle()).append('\n');
        if (d instanceof Alert) {
            b.append(((Alert) d).getString()).append('\n');
        } else if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) {
                b.append(l.getString(i)).append('\n');
            }
        } else if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                b.append(item.getLabel() == null ? "" : item.getLabel());
                if (item instanceof StringItem) {
                    b.append(((StringItem) item).getText());
                } else if (item instanceof TextField) {
                    b.append(((TextField) item).getString());
                } else if (item instanceof ChoiceGroup) {
                    ChoiceGroup c = (ChoiceGroup) item;
                    for (int j = 0; j < c.size(); j++) {
                        b.append(' ').append(c.getString(j));
                    }
                }
                b.append('\n');
            }
        } else {
            b.append(d.getClass().getName()).append('\n');
            try {
                b.append(field(d, d.getClass(), "text")).append('\n');
            } catch (RuntimeException noStatusLine) {
            }
        }
        return b.toString();
    }

    /** Waits until the current screen shows the text. */
    static String waitFor(String expected) {
        return waitFor(expected, Displayable.class);
    }

    /** Waits until the current screen is of this type and shows the text. */
    private static String waitFor(String expected, Class type) {
        long end = System.currentTimeMillis() + TIMEOUT;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            shown = text();
            if (type.isInstance(current()) && shown.indexOf(expected) >= 0) {
                return shown;
            }
            pause(50);
        }
        throw new AssertionError("\"" + expected + "\" not shown; the screen shows:\n" + shown);
    }

    /**
     * Waits until an alert on the screen shows the text, checks that it still shows once the
     * emulator has run every screen change queued so far (none covers it), then presses its OK
     * and returns its title and text.
     */
    static String closeAlert(String expected) {
        String shown = waitFor(expected, Alert.class);
        Displayable alert = current();
        settle();
        if (current() != alert) {
            throw new AssertionError("the alert\n" + shown + "was covered by:\n" + text());
        }
        press("OK");
        return shown;
    }

    /** Closes the alert on the screen, as closeAlert does, and waits until the screen it returns to shows the text. */
    static String waitPast(String expected) {
        closeAlert("");
        return waitFor(expected);
    }

    /** Presses Back (OK on an alert) screen by screen until the main menu shows. */
    static void home() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && d.getClass().getName().equals(StartScreen.class.getName())) {
                return;
            }
            String before = text();
            Displayable now = current();
            press(now, now instanceof Alert ? "OK" : "Back");
            // the app reuses one Alert, so an alert may follow an alert on the same object
            while (current() == d && text().equals(before) && System.currentTimeMillis() < end) {
                pause(20);
            }
        }
        waitForScreen(StartScreen.class.getName());
    }

    static void waitForScreen(String className) {
        waitFor(className);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object call(Object target, Class type, String name) {
        try {
            Method m = type.getDeclaredMethod(name, new Class[0]);
            m.setAccessible(true);
            return m.invoke(target, new Object[0]);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses the command with this label on the current screen. */
    static void press(String label) {
        press(current(), label);
    }

    private static void press(Displayable d, String label) {
        Vector commands = (Vector) call(d, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                fire(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on:\n" + text());
    }

    private static void fire(Command c, Displayable d) {
        CommandListener listener = (CommandListener) call(d, Displayable.class, "getCommandListener");
        if (listener == null && d instanceof Alert) {
            display().setCurrent(null);
            return;
        }
        listener.commandAction(c, d);
    }

    /** Selects the row that starts with this text in the current list, as the select key does. */
    static void select(String row) {
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(row)) {
                l.setSelectedIndex(i, true);
                fire(List.SELECT_COMMAND, l);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in:\n" + text());
    }

    /** Selects a list row and waits for the screen it opens to show the text. */
    static void go(String row, String expected) {
        select(row);
        waitFor(expected);
    }

    /** Moves the current list's selection to the row that holds this text, without selecting it. */
    static void highlight(String row) {
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).indexOf(row) >= 0) {
                l.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no row " + row + " in:\n" + text());
    }

    /** The date daysAgo days before today in this SimpleDateFormat pattern, e.g. "dd/MM/yyyy". */
    static String day(int daysAgo, String pattern) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DATE, -daysAgo);
        return new java.text.SimpleDateFormat(pattern).format(cal.getTime());
    }

    static Item item(String label) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            String l = f.get(i).getLabel();
            if (l != null && l.startsWith(label)) {
                return f.get(i);
            }
        }
        throw new AssertionError("no item " + label + " in:\n" + text());
    }

    static void setText(String label, String value) {
        ((TextField) item(label)).setString(value);
    }

    /** Sets a text field and tells the form's listener, as a user's typing does. */
    static void type(String label, String value) {
        TextField t = (TextField) item(label);
        t.setString(value);
        ItemStateListener listener = (ItemStateListener) field(current(), Form.class, "itemStateListener");
        if (listener != null) {
            listener.itemStateChanged(t);
        }
    }


    /** Chooses an element of a choice group and tells the form's listener, as a user's change does. */
    static void choose(String label, String element) {
        ChoiceGroup c = (ChoiceGroup) item(label);
        for (int i = 0; i < c.size(); i++) {
            if (c.getString(i).equals(element)) {
                c.setSelectedIndex(i, true);
                ItemStateListener listener = (ItemStateListener) field(current(), Form.class, "itemStateListener");
                if (listener != null) {
                    listener.itemStateChanged(c);
                }
                return;
            }
        }
        throw new AssertionError("no element " + element + " in " + label);
    }

    /** Chooses an element in the first choice group of the current form that holds it (also unlabelled groups). */
    static void chooseElement(String element) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) {
                ChoiceGroup c = (ChoiceGroup) f.get(i);
                for (int j = 0; j < c.size(); j++) {
                    if (c.getString(j).equals(element)) {
                        choose(c, j);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no element " + element + " in:\n" + text());
    }

    private static void choose(ChoiceGroup c, int i) {
        c.setSelectedIndex(i, true);
        ItemStateListener listener = (ItemStateListener) field(current(), Form.class, "itemStateListener");
        if (listener != null) {
            listener.itemStateChanged(c);
        }
    }


    /** Sets the first date field of the current form. */
    static void setDate(int year, int month, int day) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(year, month - 1, day, 12, 0, 0);
        setDate(cal.getTime().getTime());
    }

    /** Sets the first date field of the current form to this day and time, daysAgo days before today. */
    static void setDayTime(int daysAgo, int hour, int minute) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DATE, -daysAgo);
        cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
        cal.set(java.util.Calendar.MINUTE, minute);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        setDate(cal.getTime().getTime());
    }

    private static void setDate(long millis) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof DateField) {
                ((DateField) f.get(i)).setDate(new Date(millis));
                return;
            }
        }
        throw new AssertionError("no date field in:\n" + text());
    }

    /** The selected element of a choice group of the current form. */
    static String chosen(String label) {
        ChoiceGroup c = (ChoiceGroup) item(label);
        return c.getString(c.getSelectedIndex());
    }

    /** The date of the first date field of the current form (the emulator keeps its label out of getLabel). */
    static Date date() {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof DateField) {
                return ((DateField) f.get(i)).getDate();
            }
        }
        throw new AssertionError("no date field in:\n" + text());
    }

    /** Presses a command that belongs to an item of the current form. */
    static void pressItem(String itemLabel, String commandLabel) {
        fireItem(item(itemLabel), commandLabel);
    }

    /** Presses a command of the string item (a button) whose text starts with this text. */
    static void pressButton(String itemText, String commandLabel) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof StringItem && ((StringItem) f.get(i)).getText().startsWith(itemText)) {
                fireItem(f.get(i), commandLabel);
                return;
            }
        }
        throw new AssertionError("no item " + itemText + " in:\n" + text());
    }

    /** Fires an item command; MicroEmulator keeps a default command (setDefaultCommand) apart from the others. */
    private static void fireItem(Item item, String commandLabel) {
        Vector commands = new Vector();
        Command defaultCommand = (Command) field(item, Item.class, "defaultCommand");
        if (defaultCommand != null) {
            commands.addElement(defaultCommand);
        }
        Vector others = (Vector) field(item, Item.class, "commands");
        for (int i = 0; i < others.size(); i++) {
            commands.addElement(others.elementAt(i));
        }
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(commandLabel)) {
                ((ItemCommandListener) call(item, Item.class, "getItemCommandListener")).commandAction(c, item);
                return;
            }
        }
        throw new AssertionError("no command " + commandLabel + " on item " + item.getLabel());
    }

    private static Object field(Object target, Class type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The MIDlet's record store of this name (created if absent). While a test holds its monitor,
     * the MIDlet's reads and writes of that store wait.
     */
    static Object recordStore(String name) {
        try {
            return MIDletBridge.getRecordStoreManager().openRecordStore(name, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key on the current canvas by its game action. */
    static void key(int gameAction) {
        Canvas canvas = (Canvas) current();
        // the same display both times: a key may end the MIDlet (Exit)
        DisplayAccess access = display();
        access.keyPressed(canvas.getKeyCode(gameAction));
        access.keyReleased(canvas.getKeyCode(gameAction));
    }

    /**
     * Opens a main-menu cell: moves the cursor from where it stands (the keys wrap around, and the
     * cursor stays where it was when the menu shows again) and presses fire.
     */
    static void openMenu(int column, int row) {
        // a screen change queued before (an alert's return to the menu) can cover the cell just
        // opened, so the cell is opened again while the menu stays
        for (int attempt = 0; attempt < 3; attempt++) {
            settle();
            waitForScreen(StartScreen.class.getName());
            Displayable menu = current();
            int x = ((Integer) field(menu, menu.getClass(), "cursorX")).intValue();
            int y = ((Integer) field(menu, menu.getClass(), "cursorY")).intValue();
            for (int i = 0; i < (column - x + 3) % 3; i++) {
                key(Canvas.RIGHT);
            }
            for (int i = 0; i < (row - y + 3) % 3; i++) {
                key(Canvas.DOWN);
            }
            key(Canvas.FIRE);
            long end = System.currentTimeMillis() + 3000;
            while (current() == menu && System.currentTimeMillis() < end) {
                pause(20);
            }
            settle();
            if (current() != menu) {
                return;
            }
        }
    }

    /** Waits until the emulator has run every screen change queued so far. */
    static void settle() {
        DisplayAccess access = display();
        if (access == null) {
            return; // the MIDlet has ended
        }
        final Object lock = new Object();
        final boolean[] ran = new boolean[1];
        access.getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (lock) {
                    ran[0] = true;
                    lock.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (lock) {
            while (!ran[0] && System.currentTimeMillis() < end) {
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
