package unnamed;

import com.wirefile.Application;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener
{
    // constants
    private static final byte MAIN_MENU             = 1;
    private static final byte FOOD_MENU             = 2;
    private static final byte GLUCOSE_CONSUMPTION_FORM = 10;
    private static final byte CONSUMED_FOOD         = 12;
    private static final byte OVERFLOW_MEASUREMENTS = 14;
    private static final byte CONSUME_FOOD          = 15;
    private static final byte ENTER_FOOD_INFORMATION = 17;
    private static final byte ENTER_GLUCOSE_INFORMATION = 18;
    private static final byte DAILY_INSULIN_CHECK   = 19;
    private static final byte DAILY_BLOOD_GLUCOSE_CHECK = 20;
    private static final byte INSULIN_FORM          = 21;
    private static final byte BLOOD_GLUCOSE_FORM    = 22;
    private static final byte SAVE_NUTRIENT_CHANGES = 23;
    private static final byte SAVE_GLUCOSE_CHANGES  = 24;
    private static final byte BODY_DETAILS          = 28;
    private static final byte MEASUREMENT_INPUT_FORM= 29;
    private static final byte NUTRIENT_LIMITS       = 31;
    private static final byte FOOD_ITEM_FORM        = 41;
    private static final byte SETTINGS_PASSPHRASE_PROMPT = 53;
    private static final byte ANALYSIS_PROFILE_FORM = 55;
    private static final byte COMPOSITION_ATTRIBUTE_FORM_SUB1 = 56;
    private static final byte INFO_FORM             = 58;
    private static final byte CANCELLING_SYNC       = 69;
    private static final byte CONFIRMING_MODIFICATION1 = 76;
    private static final byte FOODS_CHOICE          = 89;
    private static final byte FOODS_RESET_CONFIRM   = 101;
    private static final byte SETTINGS_PROFILE_FORM_ALT  = 110;
    private static final byte LOCALIZE_COMPONENT    = 112;
    
    private static final Command selectCommand       = new Command("Select",        Command.SCREEN, 1);
    private static final Command okCommand           = new Command("OK",            Command.OK, 1);
    private static final Command searchCommand       = new Command("Search",        Command.SCREEN, 1);
    private static final Command saveCommand         = new Command("Save",          Command.SCREEN, 1);
    private static final Command consumeCommand      = new Command("Consume",       Command.SCREEN, 1);
    private static final Command saveEditCommand     = new Command("Save",          Command.SCREEN, 1);
    private static final Command addToMyItemsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
    private static final Command addNewFoodCommand   = new Command("Add New Food",  Command.SCREEN, 1);
    private static final Command backCommand         = new Command("Edit",          Command.ITEM, 1);
    private static final Command continueCommand     = new Command("Continue",      Command.SCREEN, 1);
    private static final Command addFoodCommand      = new Command("Add Food",      Command.SCREEN, 1);

    private static final Command deleteCommand       = new Command("Delete",        Command.ITEM, 2);
    private static final Command cancelCommand       = new Command("Cancel",        Command.CANCEL, 2);
    private static final Command editCommand         = new Command("Portion Sizes",          Command.ITEM, 2);
    private static final Command deleteCommand2      = new Command("Measurements",  Command.ITEM, 2);
    private static final Command deleteCommand3      = new Command("Edit Item",     Command.ITEM, 2);
    private static final Command confirmCommand      = new Command("Show Nutrients", Command.ITEM, 2);

    private static final Command backCommand2        = new Command("Back",          Command.BACK, 3);

    private static final Command doneCommand         = new Command("Exit",          Command.EXIT, 4);

    static
    {
        new Command("Add to My Activities", Command.SCREEN, 1);
        new Command("Create", Command.ITEM, 1);
    }
    
    private Display display;
    private Application app;

    // References to UI components
    private static Displayable currentScreen;

    private StartScreen mainMenu;
    private List menuList;
    private Form form;
    private Alert alert;
    
    private byte screenState;
    private byte currentScreen2;
    
    // Navigation tracking for back navigation
    private Stack screenStack;
    private Stack forwardStack;
    
    // Application logic and storage
    private NutrientDatabase data;
    private FoodRecordStore accountStore;
    private BodyData bodyData;
    private UnitConverter unitConverter;
    private SyncTask settings;
    private Thread syncThread;

    // Configuration
    public boolean advancedMode = true;

    /**
     * Initializes the main menu, the navigation stacks
     * and the data stores.
     *
     */
    public AppController(Application app)
    {
        // Save reference to the MIDlet
        this.app = app;

        // Create the main menu
        initMainMenu();

        // Initialize navigation stacks
        screenStack = new Stack();
        forwardStack = new Stack();

        // Initialize data stores
        unitConverter = new UnitConverter();
        data = new NutrientDatabase(unitConverter);
        bodyData = new BodyData(unitConverter);
        accountStore = new FoodRecordStore(data, this, bodyData, unitConverter);
    }

    //
    // Component events
    //
    
    /**
     * Handles command actions
     */
    public final void commandAction(Command c, 
                              Displayable d)
    {
        if (c != backCommand2 && (c != cancelCommand || screenState == AppController.CANCELLING_SYNC))
        {
            if (c == selectCommand || c == List.SELECT_COMMAND) 
            {
                // Check if this is the main menu
                if (d == mainMenu)
                {
                    handleMainMenuSelection();
                }
                else
                {
                    byte itemIndex = 0;
                    if (screenState != 64 && screenState != 66)
                    {
                        itemIndex = (byte)(((List)d).getSelectedIndex());
                    }

                    switch (screenState)
                    {
                        case FOOD_MENU:
                            showMenuItem(itemIndex);
                            break;

                        case 3:
                            showFoodGroup(itemIndex, ((List)d).getString(itemIndex), (byte)0);
                            break;

                        case 6:
                            showFoodForm(itemIndex, false, false);
                            break;

                        case 7:
                            showSubgroup(((List)d).getString(itemIndex));
                            break;

                        case 8:
                            showFoodList(itemIndex, (byte)0, (byte)6, null, false);
                            break;

                        case 9:
                            handleAnalysisMenu(itemIndex);
                            break;

                        case GLUCOSE_CONSUMPTION_FORM:
                            showFoodMenuTarget(itemIndex, true, (byte)0);
                            break;

                        case 11:
                            showEntry(itemIndex, false);
                            break;

                        case CONSUMED_FOOD:
                            showFoodConsumed((byte) ((List)d).getSelectedIndex());
                            break;

                        case 16:
                            handleMeasurementEntryMenu(itemIndex);
                            break;

                        case DAILY_INSULIN_CHECK:
                            showFoodMenuTarget(itemIndex, true, (byte)5);
                            break;

                        case DAILY_BLOOD_GLUCOSE_CHECK:
                            showFoodMenuTarget(itemIndex, true, (byte)6);
                            break;

                        case INSULIN_FORM:
                            viewInsulinEntry((byte) ((List)d).getSelectedIndex());
                            break;

                        case BLOOD_GLUCOSE_FORM:
                            viewBloodGlucoseEntry((byte) ((List)d).getSelectedIndex());
                            break;

                        case 25:
                            handlePersonalMenu(itemIndex);
                            break;

                        case BODY_DETAILS:
                            handleBodyDataMenu(itemIndex);
                            break;

                        case 30:
                            showNutrientDetail((short)itemIndex, BodyData.unitNames, null, (byte)0, true, false);
                            break;

                        case NUTRIENT_LIMITS:
                            selectListItem(itemIndex, (byte)2);
                            break;

                        case 32:
                            showLimitsForm((short)itemIndex, false, (byte)2);
                            break;

                        case 45:
                            handleSyncMenu(itemIndex);
                            break;

                        case 46:
                            showEntry(itemIndex, true);
                            break;

                        case 48:
                            showNutrientDetail((short)itemIndex, BodyData.unitNames, null, (byte)0, true, true);
                            break;

                        case 49:
                            String itemTitle = ((List)d).getString(itemIndex);
                            showDefaultUnitChooser(itemTitle, itemIndex, (byte)(((List)d).size()));
                            break;

                        case 51:
                            selectSubgroupItem(itemIndex);
                            break;

                        case COMPOSITION_ATTRIBUTE_FORM_SUB1:
                            selectSearchResult(itemIndex, (byte)0);
                            break;

                        case 61:
                            selectNutrientResult(itemIndex, false);
                            break;

                        case 63:
                            selectNutrientResult(itemIndex, true);
                            break;

                        case 64:
                            stepBack((short)((List)d).getSelectedIndex(), false, false);
                            break;

                        case 66:
                            stepBack((short)((List)d).getSelectedIndex(), true, false);
                            break;

                        case 67:
                            selectSettingsItem(itemIndex);
                            break;

                        case 68:
                            selectObjectItem(itemIndex);
                            break;

                        case 73:
                            showFoodList(itemIndex, (byte)0, (byte)74, null, false);
                            break;

                        case 74:
                            showFoodForm(itemIndex, false, true);
                            break;

                        case 82:
                            showFoodList(itemIndex, (byte)0, (byte)83, null, false);
                            break;

                        case 83:
                            tryAddItem(itemIndex, (byte)0);
                            break;

                        case 87:
                            handleHelpMenu(itemIndex);
                            break;

                        case 88:
                            handleInfoMenu(itemIndex);
                            break;

                        case FOODS_CHOICE:
                            selectListItem(itemIndex, (byte)0);
                            break;

                        case 93:
                            showFoodList(itemIndex, (byte)0, (byte)95, null, false);
                            break;

                        case 95:
                            showLimitsForm((short)itemIndex, false, (byte)0);
                            break;

                        case 106:
                            handleRemoveAction(itemIndex, (byte)0);
                            break;

                        case 108:
                            stepBack((short)((List)d).getSelectedIndex(), false, true);
                            break;

                        case LOCALIZE_COMPONENT:
                            showFoodForm(itemIndex, false, false);
                            break;

                        case 115:
                            showSearchGroup(itemIndex, ((List)d).getString(itemIndex), (byte)0);
                            break;

                        default:
                            break;
                    }

                }
            }
            else if (c == searchCommand)
            {
               String searchTerms = ((TextField)((Form)d).get(1)).getString();

                switch (screenState)
                {
                    case 4:
                        performSearch(searchTerms, (byte)0, (byte)8);
                        break;

                    case 60:
                        performSearch(searchTerms, (byte)2, (byte)61);
                        break;
                        
                    case 62:
                        performSearch(searchTerms, (byte)2, (byte)63);
                        break;
                    
                    case 65:
                        performSearch(searchTerms, (byte)4, (byte)66);
                        break;
                    
                    case 72:
                        performSearch(searchTerms, (byte)0, (byte)73);
                        break;

                    case 81:
                        performSearch(searchTerms, (byte)0, (byte)82);
                        break;

                    case 91:
                        performSearch(searchTerms, (byte)0, (byte)93);
                        break;

                    case 104:
                        performSearch(searchTerms, (byte)0, (byte)106);
                        break;

                    case 109:
                        performSearch(searchTerms, (byte)4, (byte)109);
                        break;

                    default:
                    break;
                }
            }
            else if (c == backCommand)
            {   
                switch (screenState)
                {
                    case CONSUMED_FOOD:
                        showFoodForm((byte) ((List)d).getSelectedIndex(), true, false);
                        break;
                        
                    case INSULIN_FORM:
                        showInsulinForm((byte) ((List)d).getSelectedIndex(), true);
                        break;

                    case BLOOD_GLUCOSE_FORM:
                        showBloodGlucoseForm((byte) ((List)d).getSelectedIndex(), true);
                        break;

                    case 106:
                        editItem((byte)0, (byte) ((List)d).getSelectedIndex(), true);
                        break;

                    case LOCALIZE_COMPONENT:
                        editItem((byte)0, (byte) ((List)d).getSelectedIndex(), false);
                        break;
                }
            }
            else if (c == deleteCommand)
            {
                confirmDelete((byte)(((List)d).getSelectedIndex()));
            }
            else if (c == consumeCommand)
            {
                if (screenState == CONSUME_FOOD)
                {
                    saveConsumption((Form)d, false);
                }
            }
            else if (c == saveCommand)
            {
                switch (screenState)
                {
                    case ENTER_FOOD_INFORMATION:
                        saveInsulinEntry((Form) d, false);
                        break;

                    case ENTER_GLUCOSE_INFORMATION:
                        saveBloodGlucoseEntry((Form) d, false);
                        break;

                    case 26:
                        savePersonalInfo((Form)d);
                        break;

                    case MEASUREMENT_INPUT_FORM:
                        saveBodyData((Form)d);
                        break;

                    case 33:
                        saveLimits((Form)d, (byte)2);
                        break;

                    case FOOD_ITEM_FORM:
                        saveFood((Form)d, false);
                        break;

                    case 50:
                        saveDisplayUnit((Form)d);
                        break;

                    case 52:
                        saveCredentials((Form)d);
                        break;

                    case ANALYSIS_PROFILE_FORM:
                        readProfileInput((Form)d, false);
                        break;
                        
                    case 75:
                        saveFoodPart((Form)d, false);
                        break;

                    case 79:
                        saveItemName((Form)d, (byte)0, false);
                        break;
                    
                    case 97:
                        saveLimits((Form)d, (byte)0);
                        break;

                    case 111:
                        saveAdvancedMode((Form)d);
                        break;

                    case 113:
                        addToMealGroup((Form)d, false);
                        break;

                    case 114:
                        addToMealGroup((Form)d, true);
                        break;
                        
                    default:
                }
            }
            else if (c == saveEditCommand)
            {
                switch (screenState)
                {
                    case CONSUME_FOOD:
                        saveConsumption((Form)d, true);
                        break;

                    case ENTER_FOOD_INFORMATION:
                        saveInsulinEntry((Form) d, true);
                        break;

                    case ENTER_GLUCOSE_INFORMATION:
                        saveBloodGlucoseEntry((Form) d, true);
                        break;
                        
                    case FOOD_ITEM_FORM:
                        saveFood((Form)d, true);
                        break;
                    
                    case 75:
                        saveFoodPart((Form)d, true);
                        break;                        
                    
                    case 80:
                        saveItemName((Form)d, (byte)0, true);
                        break;
                        
                    default:
                }
            }
            else if (c == okCommand)
            {
                if (d.equals(alert))
                {
                    if (screenState == CONFIRMING_MODIFICATION1)
                    {
                        addFoodFromSearch(data.noteTitle);
                    }
                    else if (screenState == 99)
                    {
                        showLimitWarnings((byte)0);
                    }
                    else if (screenState == 103)
                    {
                        resetData();
                    }
                    else
                    {
                        byte value = 0;
                        if (menuList != null)
                        {
                            value = (byte)(menuList.getSelectedIndex());
                        }

                        switch (screenState)
                        {
                            case OVERFLOW_MEASUREMENTS:
                                deleteCommand2Target(value);
                                break;

                            case SAVE_NUTRIENT_CHANGES:
                                saveNutrientEntry(value);
                                break;
                            
                            case SAVE_GLUCOSE_CHANGES:
                                saveGlucoseEntry(value);
                                break;

                            case 34:
                                resetLimits(value, (byte)2);
                                break;

                            case INFO_FORM:
                                deleteItem(value, (byte)0);
                                break;
                                
                            case FOODS_RESET_CONFIRM:
                                resetLimits(value, (byte)0);
                                break;

                            default:
                        }

                    }

                }
                else if (screenState == SETTINGS_PASSPHRASE_PROMPT)
                {
                    showPersonalForm();
                }
                else if (screenState == SETTINGS_PROFILE_FORM_ALT)
                {
                    readProfileInput((Form)d, true);
                }
            }
            else if (c == continueCommand)
            {
                if (screenState == 27)
                {
                    saveGender((Form)d, true);
                }
            }
            else if (c == addToMyItemsCommand)
            {
                tryAddItem((byte) menuList.getSelectedIndex(), (byte)0);
            }
            else if (c == addNewFoodCommand)
            {
                showSearchForm((byte)0,
                               false, 
                               false, 
                               true, 
                               false,
                               false,
                               false);
            }
            else if (c == editCommand)
            {
                showSamplePortions(false);
            }
            else if (c == deleteCommand2)
            {
                showCommonMeasurements();
            }
            else if (c == confirmCommand)
            {
                showNutrientsForQuantity((Form)d);
            }
            else if (c == cancelCommand)
            {
                if (screenState == CANCELLING_SYNC) 
                {
                    cancelSync();
                }
            }
            else if (c == doneCommand)
            {
                exit();
            }
        }
        else
        {
            navigateBack((byte)-1);
        }
    }

    public final void commandAction(Command c, Item item)
    {
        if (c == addFoodCommand)
        {
            showSearchForm((byte)0,
                            true, 
                            false, 
                            false, 
                            false,
                            false,
                            false);
        }
        else if (c == deleteCommand)
        {
            if (screenState == 41)
            {
                data.noteTitle = item.getLabel();
                confirmDelete((byte)0);
            }
        }
        else if (c == deleteCommand3)
        {
            if (screenState == 41)
            {
                selectFoodPart(item.getLabel());
            }
        }
        else if (c == selectCommand)
        {
            if ((screenState == 15) || (screenState == 75))
            {
                saveConsumption(form, false);
            }
        }
    }
    

    
    public final void itemStateChanged(Item source)
    {
        // Update the unit fields when a unit choice changes
        if (screenState == MEASUREMENT_INPUT_FORM && source instanceof ChoiceGroup)
        {
            int value2 = ((ChoiceGroup)source).getSelectedIndex();
            switch (bodyData.unitIndex)
            {
                case (byte)0:
                {
                    // Get item index of weight source
                    int i = replaceUnitFields(form, 1, "Weight",
                                              bodyData.weightData, 
                                              (byte)12, 
                                              (byte)2);
                    int iTemp = i - 4;
                    if (!(form.get(iTemp) instanceof StringItem))
                    {
                        iTemp += 2;
                    }
                    replaceUnitFields(form, iTemp, "Weight Target",
                                      bodyData.weightData, 
                                      (byte)12, 
                                      (byte)1);
                    break;
                }
                case (byte)1:
                    replaceUnitFields(form, 1, "Height",
                                      bodyData.heightData, 
                                      (byte)11, 
                                      (byte)1);
                    break;
                default:
                    String s = formatLabel(BodyData.unitNames[bodyData.unitIndex], unitConverter.labels[bodyData.choiceIndexes[value2]]);
                    ((TextField)form.get(1)).setLabel(s);
            }
        }
        else if ((screenState == 55) ||
                 (screenState == SETTINGS_PROFILE_FORM_ALT))
        {
            if (source instanceof ChoiceGroup) 
            {
                int iTemp = 6;
                if (screenState == SETTINGS_PROFILE_FORM_ALT) 
                {
                    iTemp = 7;
                }
                
                form.size();
                int i = swapUnitField(form, iTemp, "Weight", 
                                      bodyData.weightData, 
                                      (byte)12);
                iTemp = i - 2;
                if ((form.get(iTemp) instanceof TextField))
                {
                    iTemp = i - 4;
                }
                swapUnitField(form, iTemp, "Height", 
                              bodyData.heightData, 
                              (byte)11);
            }
        }
        else if ((screenState == FOOD_ITEM_FORM))
        {
            if (source instanceof TextField) 
            {
                data.noteBody = ((TextField)source).getString();
            }
        }

    }
    
    
    private static String formatLabel(String s1, String s2)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(s1);
        sb.append(" (");
        sb.append(s2);
        sb.append("):");
        return sb.toString();
    }
    
    private void confirmDelete(byte index)
    {
        String title = "Warning";
        String text = "Are you sure you want to delete this item?";
       
        if ((screenState == FOOD_ITEM_FORM))
        {
            pushScreen(form);
            showAlert(title, text, AlertType.WARNING, true, null, true);
            screenState = CONFIRMING_MODIFICATION1;
        }

        if (((screenState != NUTRIENT_LIMITS) && (screenState != FOODS_CHOICE)) ||
             (index > 1))
        {
            if ((screenState != COMPOSITION_ATTRIBUTE_FORM_SUB1) || index >= 1) 
            {
                pushScreen(menuList);
                showAlert(title, text, AlertType.WARNING, true, null, true);

                switch (screenState)
                {
                    case CONSUMED_FOOD:
                        screenState = OVERFLOW_MEASUREMENTS;
                        break;

                    case INSULIN_FORM:
                        screenState = SAVE_NUTRIENT_CHANGES;
                        break;

                    case BLOOD_GLUCOSE_FORM:
                        screenState = SAVE_GLUCOSE_CHANGES;
                        break;
                        
                    case NUTRIENT_LIMITS:
                        screenState = 34;
                        break;
                    
                    case FOODS_CHOICE:
                        screenState = FOODS_RESET_CONFIRM;
                        break;
                    
                    case LOCALIZE_COMPONENT:
                        screenState = INFO_FORM;
                        break;
                }

            }
            else 
            {
                showAlert("Select an item", "Please select an item to delete", AlertType.WARNING, false, null, true);
            }
            
        }
        else
        {
            showAlert("Select an item", "Please select an item to delete", AlertType.WARNING, false, null, true);
            
        }

    }
    
    public final Displayable navigateBack(byte b)
    {
        int iTemp = screenState;
        Displayable d = null;
        
        if (!screenStack.empty())
        {
            do
            {
                d = (Displayable)screenStack.pop();
                screenState = ((Byte)forwardStack.pop()).byteValue();
            } while ((b != -1 && 
                    screenState != b && 
                    screenState != MAIN_MENU));

            if (screenState == GLUCOSE_CONSUMPTION_FORM)
            {
                d = showDiaryEntries((byte)0);
            }
            else if ((screenState == CONSUMED_FOOD) && 
                     (iTemp == CONSUME_FOOD || iTemp == 99))
            {
                d = showFoodMenuTarget((byte)data.selectedGroup, false, (byte)0);
            }
            else if (screenState == DAILY_INSULIN_CHECK)
            {
                d = showDiaryEntries((byte)5);
            }
            else if (screenState == DAILY_BLOOD_GLUCOSE_CHECK)
            {
                d = showDiaryEntries((byte)6);
            }
            else if ((screenState == INSULIN_FORM) && (iTemp == ENTER_FOOD_INFORMATION))
            {
                d = showFoodMenuTarget((byte)data.selectedGroup, false, (byte)5);
            }
            else if ((screenState == BLOOD_GLUCOSE_FORM) && (iTemp == ENTER_GLUCOSE_INFORMATION))
            {
                d = showFoodMenuTarget((byte)data.selectedGroup, false, (byte)6);
            }
            else if ((screenState == 28))
            {
                d = showBodyDataMenu();
            }
            else if (screenState == NUTRIENT_LIMITS)
            {
                d = buildNutrientLimitList((byte)2, "Nutrient", data.nutrientNames, NUTRIENT_LIMITS);
            }
            else if (screenState == FOODS_CHOICE)
            {
                d = buildTrackedFoodList((byte)0, FOODS_CHOICE);
            }
            else if ((screenState == COMPOSITION_ATTRIBUTE_FORM_SUB1) && 
                     (iTemp == FOOD_ITEM_FORM || iTemp == 58 || iTemp == 114))
            {
                d = showFoodSearch((byte)0, COMPOSITION_ATTRIBUTE_FORM_SUB1);
            }
            else if (screenState == FOOD_ITEM_FORM)
            {
                byte state = ((Byte)forwardStack.peek()).byteValue();
                if (state == COMPOSITION_ATTRIBUTE_FORM_SUB1)
                {
                    d = showFoodEditor(true, (byte)0, true);
                }
                else
                {
                    d = showFoodEditor(false, (byte)0, true);
                }
            }
            else
            {
                if (screenState == MAIN_MENU)
                {
                    mainMenu.reset();
                    display.setCurrent(d);
                    System.out.println("Main Menu");
                }
                else
                {
                    display.setCurrent(d);
                }
            }
            
        }
        else
        {
            d = mainMenu;
            mainMenu.reset();
            display.setCurrent(mainMenu);
        }

        if (screenState == MAIN_MENU)
        {
            data.reset();
        }
        
        // Update instance references based on the displayable type
        if (d instanceof List) {
            menuList = (List) d;
        } else if (d instanceof Form) {
            form = (Form) d;
        }

        return d;
    }
    
    private Displayable createWelcomeScreen()
    {
        form = new Form("Welcome");
        form.append("Welcome to " + getTitle() + ". Please ensure the date and time are set correctly on your phone.");

        // Create the information display with system time
        long currentTime = System.currentTimeMillis();
        long timeInSeconds = currentTime / 1000;

        String phoneDate = formatDate(timeInSeconds, true, false);
        String phoneTime = formatTime(timeInSeconds, false);

        StringItem stringItem = new StringItem("Phone time/date:", phoneTime + " " + phoneDate);
        form.append(new Spacer(form.getWidth(), 10));
        form.append(stringItem);
        form.append(new Spacer(form.getWidth(), 10));
        form.append("By moving to the next screen, you accept the End User Licence Agreement available at " + this.getInfoUrl());

        form.addCommand(okCommand);
        form.addCommand(doneCommand);
        form.setCommandListener(this);
        
        screenState = SETTINGS_PASSPHRASE_PROMPT;
        
        return form;
    }
    
    private void showPersonalForm()
    {
        form = (Form)createProfileForm("Personal", 0, (byte)0);
        form.addCommand(saveCommand);
        form.addCommand(doneCommand);
        form.setCommandListener(this);
        form.setItemStateListener(this);

        screenState = ANALYSIS_PROFILE_FORM;
            
        display.setCurrent(form);
    }
    
    private void startAnalysis(int nutId, byte defaultUnit, float weight, float height)
    {
        // Save personal info and body measurements
        accountStore.savePersonalInfo("", nutId, defaultUnit);
        accountStore.saveBodyData(weight, 0.0F, (byte)0, false);
        accountStore.saveBodyData(height, 0.0F, (byte)1, false);
        accountStore.resetSettings();

        // Create and start the analysis task
        ProgressScreen progressScreen = new ProgressScreen();

        AnalysisTask task = new AnalysisTask(
            this,
            accountStore,
            data,
            progressScreen
        );

        display.setCurrent(progressScreen);

        syncThread = new Thread(task);
        syncThread.start();
    }
    
    public final void showSavedMessage()
    {
        screenState = MAIN_MENU;
        mainMenu.reset();
        showAlert("Saved", "Information Saved", AlertType.INFO, false, (Displayable)mainMenu, true);
        
        // Request garbage collection
        System.gc();
    }
    
    private void initMainMenu()
    {
        mainMenu = new StartScreen(this);
        
        screenState = MAIN_MENU;
        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);
    }

    public final void handleMainMenuSelection()
    {
        // Push the main menu to the navigation stack before navigating
        pushScreen((Displayable)mainMenu);

        mainMenu.select();

        final int x = mainMenu.selectedRow;
        final int y = mainMenu.selectedColumn;

        if (x == 0 && y == 0)
        {
            showHealthSummary();
        }
        else if (x == 1 && y == 0)
        {
            showFoodMenu();
        }
        else if (x == 2 && y == 0)
        {
            showDiabetesMenu();
        }
        else if (x == 0 && y == 1)
        {
            showAnalysisMenu();
        }
        else if (x == 1 && y == 1)
        {
            showCharts();
        }
        else if (x == 2 && y == 1)
        {
            showPersonalMenu();
        }
        else if (x == 0 && y == 2)
        {
            showSyncMenu();
        }
        else if (x == 1 && y == 2)
        {
            showMainMenu();
        }
        else if (x == 2 && y == 2)
        {
            exit();
        }

    }

    private void showFoodMenu()
    {
        Command[] c = new Command[] {selectCommand, backCommand2};
        menuList = createList("Food", new String[] {"Consume", "View Meal Plan", "Nutrient Limits", "Tracked Foods"}, new String[] {"12.png", "binoc_s.png", "myitem.png", "myitem.png"}, c, false, false);

        screenState = FOOD_MENU;
        display.setCurrent(menuList);

    }
    
}
