package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main application controller handling the UI, storage and navigation.
 */
public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener {
    // References
    private Display display; // The current display
    private Application app; // References the MIDlet(this is passed from the MIDlet)
    
    // Commands
    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
    private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    private static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
    private static final Command addNewFoodCommand;
    private static final Command backCommand;
    private static final Command continueCommand;
    private static final Command cancelCommand;
    private static final Command backCommand2;
    private static final Command doneCommand;
    
    
    // Screens
    private MainMenu mainMenu;
    private List menuList;
    private Form form;
    private Alert alert;
    
    // Navigation System
    private byte screenState; // Current screen state
    private Stack screenStack; // This is a stack of all forward navigation screens
    private Stack forwardStack;
    
    // Application Data
    private NutrientDatabase data;
    private FoodRecordStore accountStore;
    private BodyData bodyData;
    
    // Saved Screens
    private static Displayable pausedScreen;
    public boolean advancedMode = true;
    
    private void showMainMenu() {
        menuList = createList("Brightleaf Connect", new String[]{
            "Help", "Username", "Upload Diaries", "Download Plans/Limits", "Update My Foods"}, new String[]{
            "help_s.png", "myitem.png", "up.png", "down.png", "updown.png"}, new Command[]{
            selectCommand, backCommand2}, false, false);
        screenState = 51;
        display.setCurrent(menuList);
    }
    
    private void handleMainMenu(byte index) {
        pushScreen(menuList);
        switch(index){
            case 0: // Help
                showConnectHelp();
                break;
            case 1: // Username
                showLoginForm();
                break;
            case 2: // Upload Diaries
                uploadDiaries();
                break;
            case 3: // Download Plans/Limits
                downloadPlans();
                break;
            case 4: // Update My Foods
                updateFoods();
                break;
        }
    }
    
    private void showConnectHelp() {
        form = new Form("Connect Help");
        form.append("Go to www.brightleaf.example to get your username/web account and to save your data for more detailed analysis.");
        form.addCommand(backCommand2);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    private void showLoginForm() {
        form = new Form("Username/Password");
        
        // Check if username is already saved
        String[] clinicInfo = accountStore.loadClinic();
        String username = "";
        if(clinicInfo != null) username = clinicInfo[0];
        
        // Add fields
        form.append("Please enter your Brightleaf username and password below\n");
        form.append(new TextField("Username:", username, 30, TextField.ANY));
        form.append(new TextField("Password:", "", 30, TextField.PASSWORD));
        
        // Add commands
        form.addCommand(saveCommand);
        form.addCommand(backCommand2);
        form.setCommandListener(this);
        screenState = 52;
        display.setCurrent(form);
    }
    
    private void saveCredentials(Form form) {
        String username = ((TextField)form.get(1)).getString();
        String password = ((TextField)form.get(2)).getString();
        
        if(username.equals("") || password.equals("")){
            showAlert("Username/Password", "Please enter both username and password", AlertType.INFO, false, null, true);
            return;
        }
        
        // Save credentials
        accountStore.saveClinic(username, password);
        
        // Check which operation to continue with
        byte index = (byte)menuList.getSelectedIndex();
        if(index == 1){
            Displayable target = navigateBack((byte)-1);
            showAlert("Username/Password", "Username & Password saved", AlertType.INFO, false, target, true);
        }else if(index == 2){
            startSync((byte)0);
        }else if(index == 3){
            startSync((byte)1);
        }else if(index == 4){
            startSync((byte)2);
        }
    }
    
    private void uploadDiaries() {
        String[] clinicInfo = accountStore.loadClinic();
        if(clinicInfo == null){
            showLoginForm();
            return;
        }
        
        // Start sync
        startSync((byte)0);
    }
    
    private void downloadPlans() {
        String[] clinicInfo = accountStore.loadClinic();
        if(clinicInfo == null){
            showLoginForm();
            return;
        }
        
        // Start sync
        startSync((byte)1);
    }
    
    private void updateFoods() {
        String[] clinicInfo = accountStore.loadClinic();
        if(clinicInfo == null){
            showLoginForm();
            return;
        }
        
        // Start sync
        startSync((byte)2);
    }
    
    private SyncTask syncTask;
    private Thread syncThread;
    private void startSync(byte code) {
        LoadingScreen ls = new LoadingScreen();
        ls.addCommand(cancelCommand);
        ls.setCommandListener(this);
        syncTask = new SyncTask(this, accountStore, bodyData, data, ls, code);
        screenState = 69;
        display.setCurrent(ls);
        syncThread = new Thread(syncTask);
        syncThread.start();
    }
    
    public final void onConnectResult(String message) {
        navigateBack((byte)51);
        showAlert("Connect Result", message, AlertType.INFO, false, menuList, true);
        screenState = 51;
        System.gc();
    }
    
    private void cancelSync() {
        if(syncTask != null) syncTask.cancel();
        if(syncThread != null) syncThread.interrupt();
        syncTask = null;
        syncThread = null;
        System.gc();
        navigateBack((byte)-1);
    }
    
    private void showHelpMenu() {
        String[] imageNames = {"help_s.png"};
        String[] listItems = {"Abbreviations", "About", "Menu Options", "Measurements", "Nutrients", "Portions"};
        Command[] commands = {selectCommand, backCommand2};
        menuList = createList("Help", listItems, imageNames, commands, false, false);
        screenState = 87;
        display.setCurrent(menuList);
    }
    
    private void handleHelpMenu(byte index) {
        pushScreen(menuList);
        switch(index){
            case 0: // Abbreviations
                showAbbreviations();
                break;
            case 1: // About
                showAbout();
                break;
            case 2: // Menu Options
                showMenuOptions();
                break;
            case 3: // Measurements
                showMeasurements();
                break;
            case 4: // Nutrients
                showNutrients();
                break;
            case 5: // Portions
                showSamplePortions(true);
                break;
        }
    }
    
    private void showMeasurements() {
        String[] groupNames = data.loadMeasures();
        form = new Form("Measurements");
        StringItem item;
        
        String[] options;
        for(byte i=0; i<groupNames.length; i++){
            item = new StringItem("", groupNames[i]+":\n");
            item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.append(item);
            
            options = data.getMeasureOptions(i);
            for(byte ii=0; ii<options.length; ii++){
                form.append(options[ii]+"\n");
            }
        }
        form.addCommand(backCommand2);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    private void showNutrients() {
        byte[] codes = data.loadGdaValues();
        String[] nutrients = new String[(short)codes.length];
        
        short length = (short)data.nutrientNames.length;
        for(byte i=0; i<nutrients.length; i++){
            for(byte ii=1; ii<=length; ii++){
                if(ii == codes[i]){
                    nutrients[i] = data.nutrientNames[ii-1];
                    break;
                }
            }
        }
        
        // Create menu
        String[] imageNames = {"help_s.png"};
        Command[] commands = {selectCommand, backCommand2};
        menuList = createList("Nutrients", nutrients, imageNames, commands, false ,false);
        screenState = 88;
        display.setCurrent(menuList);
    }
    
    private void showNutrientInfo(byte index) {
        pushScreen(menuList); // Add current screen to navigation stack
        
        // Load data
        data.loadGdaFiltered((short)data.gdaCodes[index]);
        
        String nutrientName = menuList.getString(index);
        form = new Form(nutrientName);
        form.append("These are guidelines only and not a substitute for professional advice.");
        
        String[] titles = {"GDA:\n", "Information:\n", "Sources:\n"};
        String[] content = {data.gdaDetail, data.gdaLabel, data.gdaNote};
        StringItem item;
        for(byte i=0; i<3; i++){
            // Add spacer
            form.append(new Spacer(form.getWidth(), 5));
            
            // Add title
            item = new StringItem("", titles[i]);
            item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            form.append(item);
            
            // Add content
            form.append(content[i]);
        }
        
        // Add spacer
        form.append(new Spacer(form.getWidth(), 5));
        form.append("Consult a health professional for advice.");
        
        form.addCommand(backCommand2);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    private void showAbbreviations() {
        String[] titles = {"Avg", "BMI", "BMR", "cm", "ft", "g", "in", "kg", "m", "Max", "mg", "Min", "Oz", "Tgt"};
        String[] messages = {"Average.",
                "Body Mass Index. \nUnderweight = <18.5 \nNormal weight = 18.5-24.9 \nOverweight = 25-29.9 \nObesity = BMI of 30 or greater",
                "Basal Metabolic Rate.",
                "Centimetre. There are 100 centimetres in a metre.",
                "Foot. There are 12 inches in a foot.",
                "Gram or gramme. There are one thousand grammes in a kilogram. Converting ml to g depends on the density of the liquid. Mass = Density x Volume. For example density of Coke=1.040. so for 40ml coke the mass = 40x1.04 = 41.6g",
                "Inch. There are 12 inches in a foot.",
                "Kilogram. There are one thousand grammes in a kilogram.",
                "Metre. There are 100 centimetres in a metre.",
                "Maximum.",
                "Milligram. There are one thousand milligrams in a gram.",
                "Minimum.",
                "Ounces, 10oz is 283.5g",
                "Target."
        };
        showInfoForm("Abbreviations", titles, messages);
    }
    
    private void showAbout() {
        form = new Form("About");
        form.append(getTitle()+" version "+getVersion()+" \u00A9 2007 Brightleaf Wellness Labs. Patents Pending.");
        form.append(new Spacer(form.getWidth(), 10));
        form.append("For support go to "+getInfoUrl());
        form.append(new Spacer(form.getWidth(), 10));
        form.append("The Composition of Foods 6th Edition -FSA-C Crown copyright. ");
        form.append("Reproduced with the permission of the Controller of HMSO and Queen's Printer for Scotland. ");
        form.append("Users of this product have no right to supply, publish or sell the Crown copyright material to others without the written consent of the Controller.");
        form.addCommand(backCommand2);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    private void showMenuOptions() {
        String[] titles = {"Health Summary", "Food", "Diabetic", "Analysis", "Chart", "Personal", "Connect"};
        String[] description = {
                "Provides a quick overview of your current and average nutrition and health data.",
                "Enables you to input your food and nutrient intake, view downloaded food plans and set nutrient limits.",
                "Enables you to record your Insulin dosage and Blood Glucose readings",
                "Lets you analyse your progress over time so you can manage your nutrition and fitness with greater precision.",
                "Lets you chart your progress over time so you can easily visualise any data trends.",
                "Allows you to enter body measurement data and set application settings.",
                "Enables you to upload / backup your data to your Brightleaf account where more sophisticated analysis tools are available. Use the username and password provided to backup your data and also to login online to your account at "+getInfoUrl()+". Connect also lets you download plans and limits set by your Health Professional."
        };
        showInfoForm("Menu Options", titles, description);
    }
    
    private void showInfoForm(String title, String[] topics, String[] descriptions) {
        form = new Form(title);
        for(byte i=0; i<topics.length; i++){
            form.append(new StringItem(topics[i]+": ", descriptions[i]+"\n"));
        }
        
        form.addCommand(backCommand2);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    private void showAlert(String title, String text, AlertType type, boolean confirmation, Displayable returnTo, boolean modal) {
        if(alert == null) alert = new Alert(title);
        alert.setTitle(title);
        alert.setType(type);
        alert.setString(text);
        alert.setTimeout(Alert.FOREVER);
        
        if(confirmation){
            alert.addCommand(okCommand);
            alert.addCommand(cancelCommand);
            alert.setCommandListener(this);
        }else{
            alert.removeCommand(cancelCommand);
            alert.removeCommand(okCommand);
            alert.addCommand(okCommand);
            alert.setCommandListener(null);
        }
        
        if(!modal) alert.removeCommand(cancelCommand);
        
        if(returnTo != null){
            display.setCurrent(alert, returnTo);
        }else{
            display.setCurrent(alert);
        }
    }
    
    private void pushScreen(Displayable screen) {
        int index = screenStack.search(screen);
        if(index == -1){
            screenStack.push(screen);
            forwardStack.push(new Byte(screenState));
        }
    }
    
    private List createList(String title, String[] listItems, String[] imageNames, Command[] commands, boolean fit, boolean small) {
        Image[] images = null;
        
        try{
            if(imageNames != null && imageNames.length != 0){ //If an array of image names is present
                short length = (short)imageNames.length;
                short length2 = (short)listItems.length;
                if(length == length2 || length == 1){ // One image per list item, or one image shared by all
                    Image prelode = null;
                    if(length == 1) prelode = Image.createImage("/images/"+imageNames[0]);
                    
                    images = new Image[length2];
                    for(short i=0; i<length2; i++){
                        if(length == 1){
                            images[i] = prelode;
                        }else{
                            if(imageNames[i].equals("")){
                                images[i] = null;
                            }else{
                                images[i] = Image.createImage("/images/"+imageNames[i]);
                            }
                        }
                    }
                }
            }
        }catch(IOException ioe){
            ioe.printStackTrace();
            images = null;
        }
        
        List list = new List(title,  List.IMPLICIT, listItems, images);
        if(fit) list.setFitPolicy(List.TEXT_WRAP_ON);
        
        if(small){
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int length = list.size();
            for(int i=0; i<length; i++){
                list.setFont(i, font);
            }
        }
        
        if(commands != null && commands.length > 0){
            for(short i=0; i<commands.length; i++){
                list.addCommand(commands[i]);
            }
        }
        
        list.setCommandListener(this);
        
        return list;
    }
    
    private static List insertListItem(List list, int index, String title, Image image, boolean small) {
        list.insert(index, title, image);
        
        if(small){
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int length = list.size();
            for(int i=0; i<length; i++){
                list.setFont(i, font);
            }
        }
        
        return list;
    }
    
    private static String formatDate(long timestamp, boolean series, boolean write) {
        // Get the date from the given timestamp
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp*1000));
        
        // Append day
        StringBuffer buffer = new StringBuffer();
        String str = String.valueOf(calendar.get(Calendar.DATE));
        if(str.length() == 1) buffer.append("0");
        buffer.append(str);
        
        if(write){
            buffer.append(" ");
        }else{
            buffer.append("/");
        }
        
        // Append month
        byte month = (byte)calendar.get(Calendar.MONTH);
        if(write){
            String[] months = {
                    "January", "February", "March", "April", "May", "June",
                    "July", "August", "September", "October", "November", "December"
            };
            str = months[month];
        }else{
            str = String.valueOf(month+1);
            if(str.length() == 1) buffer.append("0");
        }
        buffer.append(str);
        
        if(series){
            if(write){
                buffer.append(" ");
            }else{
                buffer.append("/");
            }
            buffer.append(calendar.get(Calendar.YEAR));
        }
        
        return buffer.toString();
    }
    
    private static String formatTime(long timestamp, boolean seconds) {
        Calendar calendar = Calendar.getInstance();
        if(seconds){
            int second = calendar.get(Calendar.SECOND);
            int minute = calendar.get(Calendar.MINUTE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            
            int sec = hour*60*60 + minute*60 + second;
            int date = (int)(calendar.getTime().getTime()/1000);
            int start = date-sec;
            timestamp = start+timestamp;
        }
        calendar.setTime(new Date(timestamp*1000));
        
        StringBuffer buffer = new StringBuffer();
        String str = String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if(str.length() == 1) buffer.append("0");
        buffer.append(str);
        buffer.append(":");
        str = String.valueOf(calendar.get(Calendar.MINUTE));
        if(str.length() == 1) buffer.append("0");
        buffer.append(str);
        
        return buffer.toString();
    }
    
    private String formatNumber(double number, byte digits) {
        int divisor = 1;
        for(byte i=0; i<digits; i++){
            divisor *= 10;
        }
        
        long temp = (long)((number * divisor) + 0.5);
        number = temp;
        number = number/divisor;
        
        String str = trimDecimal(number);
        return str;
    }
    
    private static String trimDecimal(double number) {
        String str = String.valueOf(number);
        if(str.endsWith(".0")) str = str.substring(0, str.length()-2);
        return str;
    }
    
    public final String getVersion() {
        return ((MIDlet)app).getAppProperty("MIDlet-Version");
    }
    
    public final String getTitle() {
        return ((MIDlet)app).getAppProperty("App-Title");
    }
    
    public final String getInfoUrl() {
        return ((MIDlet)app).getAppProperty("MIDlet-Info-URL");
    }
    
    public static void logDestroyed() {
        System.out.println("**** App destoyed ****");
    }
    
    public final void pause() {
        System.out.println("**** App paused ****");
        pausedScreen = display.getCurrent();
    }
    
    public final void startUp() {
        System.out.println("**** App starting ****");
        Displayable screen;
        
        // Choose the first screen
        if(accountStore.hasFlagOne()){
            screen = createWelcomeScreen();
        }else{
            mainMenu.load();
            screen = mainMenu;
            advancedMode = accountStore.hasFlagTwo();
        }
        
        if(display == null){
            display = Display.getDisplay(app);
            new SplashScreen(display, screen, this);
        }else if(pausedScreen != null){
            display.setCurrent(pausedScreen);
        }else{
            display.setCurrent(screen);
        }
    }
    
    
    private void exit() {
        display.setCurrent(null);
        logDestroyed();
        ((MIDlet)app).notifyDestroyed();
    }
}
