/*
 * Runs the screens of a MIDP food, diabetes and body-data diary: it builds each List, Form and
 * Alert, receives their commands and field changes, and moves the user between them. The byte
 * screenState names the screen on show, and commandAction uses it, together with the identity of
 * the command, to pick a show, handle or save method. Before leaving a screen, the show methods
 * push it and its state onto two parallel stacks; navigateBack pops them in pairs and rebuilds
 * screens whose contents may have changed. Screens pass data to each other through fields of the
 * shared NutrientDatabase and BodyData objects, which FoodRecordStore's load calls fill and the
 * screens then read by row index, so a load must run before the screen that reads it. Sync and
 * preset loading run on separate threads that are handed this controller.
 */
package unnamed;

import com.wirefile.Application;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Stack;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * One instance listens for the commands of the lists, forms and confirmation alerts it builds, and
 * for the item commands and field changes on its forms. Every handler therefore branches on
 * screenState, and often on the command's identity, rather than on the screen object that sent the
 * event.
 */
public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener
{
    // constants
    private static final byte MAIN_MENU             = 1;
    /**
     * Named screen states. Many other states appear only as bare numbers in the switches below and
     * in the show methods (3, 6, 7, 8, 9, 11 and so on), so a new state must avoid both sets.
     * SCREEN_LIMIT_PICKER, SCREEN_LIMIT_FORM and SCREEN_MEAL_PICKER are declared further down as
     * ints and cast to byte where they are assigned.
     */
    private static final byte FOOD_MENU             = 2;
    private static final byte FOOD_DIARY_DAYS       = 10;
    private static final byte FOOD_DIARY_ENTRIES    = 12;
    private static final byte CONFIRM_DELETE_FOOD_ENTRY = 14;
    private static final byte CONSUME_FOOD          = 15;
    private static final byte ENTER_INSULIN_INFORMATION = 17;
    private static final byte ENTER_GLUCOSE_INFORMATION = 18;
    private static final byte INSULIN_DIARY_DAYS    = 19;
    private static final byte GLUCOSE_DIARY_DAYS    = 20;
    private static final byte INSULIN_DIARY_ENTRIES = 21;
    private static final byte GLUCOSE_DIARY_ENTRIES = 22;
    private static final byte CONFIRM_DELETE_INSULIN_ENTRY = 23;
    private static final byte CONFIRM_DELETE_GLUCOSE_ENTRY = 24;
    private static final byte BODY_DETAILS          = 28;
    private static final byte MEASUREMENT_INPUT_FORM= 29;
    private static final byte NUTRIENT_LIMITS       = 31;
    private static final byte FOOD_ITEM_FORM        = 41;
    private static final byte WELCOME_SCREEN        = 53;
    private static final byte ANALYSIS_PROFILE_FORM = 55;
    private static final byte MY_FOODS_MENU         = 56;
    private static final byte CONFIRM_DELETE_MY_FOOD = 58;
    private static final byte SYNC_PROGRESS         = 69;
    private static final byte CONFIRM_DELETE_FOOD_PART = 76;
    private static final byte TRACKED_FOODS         = 89;
    private static final byte CONFIRM_DELETE_TRACKED_FOOD = 101;
    private static final byte KCAL_PROJECTION_FORM  = 110;
    private static final byte MY_FOODS_MEAL_LIST    = 112;
    
    /**
     * Commands are shared static objects, and commandAction tells them apart by identity, not by
     * label. Select is also the default command of the Consume button on food forms, which is why
     * commandAction(Command, Item) checks for it.
     */
    private static final Command selectCommand       = new Command("Select",        Command.SCREEN, 1);
    private static final Command okCommand           = new Command("OK",            Command.OK, 1);
    private static final Command searchCommand       = new Command("Search",        Command.SCREEN, 1);
    private static final Command saveCommand         = new Command("Save",          Command.SCREEN, 1);
    private static final Command consumeCommand      = new Command("Consume",       Command.SCREEN, 1);
    /**
     * Same label as saveCommand but a separate object. Forms that change an existing record add
     * this one, so the same visible 'Save' reaches the edit branch of each save method (the
     * boolean edit argument true).
     */
    private static final Command saveEditCommand     = new Command("Save",          Command.SCREEN, 1);
    private static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
    private static final Command addNewFoodCommand   = new Command("Add New Food",  Command.SCREEN, 1);
    /**
     * An ITEM command on diary lists and My Foods lists; commandAction maps it per state to the
     * matching edit form.
     */
    private static final Command editCommand         = new Command("Edit",          Command.ITEM, 1);
    private static final Command continueCommand     = new Command("Continue",      Command.SCREEN, 1);
    private static final Command addFoodCommand      = new Command("Add Food",      Command.SCREEN, 1);

    /**
     * Used both on lists (diary entries, limit lists, My Foods meal lists) and on the part buttons
     * of the food editor; the two commandAction overloads handle those cases separately.
     */
    private static final Command deleteCommand       = new Command("Delete",        Command.ITEM, 2);
    /**
     * Cancel is a separate command from Back: on the sync progress screen it cancels the task,
     * everywhere else commandAction treats it like Back.
     */
    private static final Command cancelCommand       = new Command("Cancel",        Command.CANCEL, 2);
    private static final Command portionSizesCommand = new Command("Portion Sizes",          Command.ITEM, 2);
    private static final Command measurementsCommand = new Command("Measurements",  Command.ITEM, 2);
    private static final Command editItemCommand     = new Command("Edit Item",     Command.ITEM, 2);
    private static final Command showNutrientsCommand = new Command("Show Nutrients", Command.ITEM, 2);

    /**
     * Back, and Cancel outside the sync screen, both end in navigateBack(-1) at the foot of
     * commandAction, which pops exactly one screen.
     */
    private static final Command backCommand         = new Command("Back",          Command.BACK, 3);

    private static final Command exitCommand         = new Command("Exit",          Command.EXIT, 4);

    
    /**
     * Null until the first startUp call, which also uses the null value to tell a first start
     * (splash screen) from a resume after pause.
     */
    private Display display;
    /**
     * The hosting MIDlet; it is cast to MIDlet to read application properties and to call
     * notifyDestroyed on exit.
     */
    private Application app;

    // References to UI components
    private static Displayable pausedScreen;

    /**
     * Custom main-menu screen; commandAction recognises it by identity and reads its grid position
     * instead of a list index.
     */
    private StartScreen mainMenu;
    /**
     * The list most recently built or returned to. Handlers read its selected row after a
     * confirmation alert, and pushScreen stores it before leaving, so it must stay in step with
     * what is on show; navigateBack updates it whenever it returns a List.
     */
    private List menuList;
    /**
     * The form most recently built or returned to. The Consume button handler and setQuantityText
     * read its fields by position, so it must be the food form at those moments.
     */
    private Form form;
    /**
     * One Alert reused by every showAlert call; commandAction compares the event's displayable
     * with it to recognise OK on a confirmation.
     */
    private Alert alert;
    
    /**
     * State of the screen on show. Listener methods branch on it, and pushScreen saves it with the
     * screen being left, so show methods push that screen before they set the new state.
     */
    private byte screenState;
    /**
     * State of the last food quantity form (CONSUME_FOOD or 75), kept so setQuantityText can pop
     * back to that form after a portion or measurement has been picked from a list in between.
     */
    private byte foodFormState;
    
    // Navigation tracking for back navigation
    private Stack screenStack;
    /**
     * Runs parallel to screenStack: pushScreen adds one entry to each and navigateBack pops one
     * from each, so the k-th state belongs to the k-th screen.
     */
    private Stack stateStack;
    
    // Application logic and storage
    private NutrientDatabase data;
    /**
     * Wraps the persistent records. Most of its load calls write their results into fields of data
     * or bodyData, which the screens then read.
     */
    private FoodRecordStore accountStore;
    /**
     * Shared body measurements; load calls fill it and several screens copy values out and then
     * call clear().
     */
    private BodyData bodyData;
    private UnitConverter unitConverter;
    /**
     * Background sync task; startSync sets it and cancelSync asks it to stop.
     */
    private SyncTask syncTask;
    /**
     * Thread of the current background task, set both by startSync and startAnalysis; cancelSync
     * interrupts it and drops the reference.
     */
    private Thread syncThread;

    // Configuration
    public boolean basicMode = true;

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
        // Both stacks must exist before any screen is pushed; initMainMenu, called just before,
        // builds the menu but pushes nothing.
        stateStack = new Stack();

        // Initialize data stores
        unitConverter = new UnitConverter();
        // The converter is created first because the database, the body data and the record store
        // all receive the same instance.
        data = new NutrientDatabase(unitConverter);
        bodyData = new BodyData(unitConverter);
        // The record store is given the database, this controller and the body data, and its load
        // methods write results into those shared objects. The display is not fetched here;
        // startUp does that later.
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
        // Back always navigates back. Cancel does too, except on the sync progress screen, where
        // it falls through to the cancelSync branch below. Any other command is dispatched by its
        // identity.
        if (c != backCommand && (c != cancelCommand || screenState == AppController.SYNC_PROGRESS))
        {
            // Implicit lists fire List.SELECT_COMMAND when a row is chosen, so both it and the
            // Select soft key arrive here.
            if (c == selectCommand || c == List.SELECT_COMMAND) 
            {
                // Check if this is the main menu
                if (d == mainMenu)
                {
                    // The main menu is not a List, so its selection is read by its own handler.
                    handleMainMenuSelection();
                }
                else
                {
                    byte itemIndex = 0;
                    // States 64 and 66 read the row themselves as a short in their cases below;
                    // everywhere else the row is cast to a byte here, which holds rows 0 to 127.
                    if (screenState != 64 && screenState != 66)
                    {
                        itemIndex = (byte)(((List)d).getSelectedIndex());
                    }

                    // Each case hands the chosen row to the method for the list shown in that
                    // state. The bare numbers are states set by the show methods, for example 3 by
                    // showItemList when handleFoodMenu opens the consume menu.
                    switch (screenState)
                    {
                        case FOOD_MENU:
                            handleFoodMenu(itemIndex);
                            break;

                        // Consume menu: the row text is passed as well, because rows after the
                        // three fixed entries are food group names that showFoodGroup looks up by
                        // name.
                        case 3:
                            handleConsumeMenu(itemIndex, ((List)d).getString(itemIndex), (byte)0);
                            break;

                        // Food list reached from a full search over all foods; the row opens the
                        // consume form for that food.
                        case 6:
                            showFoodForm(itemIndex, false, false);
                            break;

                        // Group list above the food level: the row text names the subgroup to list
                        // next.
                        case 7:
                            showFoodGroup(((List)d).getString(itemIndex));
                            break;

                        // Search results from state 4. Row 0 is the 'Search Results:' header, and
                        // showFoodList returns at once for row 0; row r lists group r - 1.
                        case 8:
                            showFoodList(itemIndex, (byte)0, (byte)6, null, false);
                            break;

                        // Analysis menu rows: diaries, nutrient intake, body data.
                        case 9:
                            onAnalysisSelected(itemIndex);
                            break;

                        // Food diary day list; the last argument 0 selects the food diary and true
                        // marks a first opening that pushes the day list.
                        case FOOD_DIARY_DAYS:
                            showDiaryItems(itemIndex, true, (byte)0);
                            break;

                        // Nutrient list opened from Analysis: show the saved values as text
                        // (asChart false).
                        case 11:
                            selectNutrient(itemIndex, false);
                            break;

                        // Selecting a diary row shows the entry read-only; Edit and Delete are
                        // separate commands handled below.
                        case FOOD_DIARY_ENTRIES:
                            showFoodConsumed((byte) ((List)d).getSelectedIndex());
                            break;

                        // Diabetic menu: row 0 opens the insulin form, row 1 the blood glucose
                        // form.
                        case 16:
                            handleDiabetesMenu(itemIndex);
                            break;

                        // Insulin and glucose day lists share showDiaryItems with the food diary;
                        // the last argument picks the diary (5 insulin, 6 glucose).
                        case INSULIN_DIARY_DAYS:
                            showDiaryItems(itemIndex, true, (byte)5);
                            break;

                        case GLUCOSE_DIARY_DAYS:
                            showDiaryItems(itemIndex, true, (byte)6);
                            break;

                        case INSULIN_DIARY_ENTRIES:
                            showInsulinEntry((byte) ((List)d).getSelectedIndex());
                            break;

                        case GLUCOSE_DIARY_ENTRIES:
                            showGlucoseEntry((byte) ((List)d).getSelectedIndex());
                            break;

                        // Personal menu rows go to handlePersonalMenu.
                        case 25:
                            handlePersonalMenu(itemIndex);
                            break;

                        // Body Data list: open the input form for the measurement on that row.
                        case BODY_DETAILS:
                            showMeasurementForm(itemIndex);
                            break;

                        // Body Data list opened from Analysis: rows are body data categories
                        // (isBodyData true), shown as text.
                        case 30:
                            showNutrientDetail((short)itemIndex, BodyData.labels, null, (byte)0, true, false);
                            break;

                        // Nutrient Limits list: row 0 adds a limit, row 1 is a blank spacer, rows
                        // from 2 edit a saved limit (foodType 2).
                        case NUTRIENT_LIMITS:
                            navigateLimits(itemIndex, (byte)2);
                            break;

                        // Nutrient picker for a new limit; the row is a nutrient, mapped through
                        // the basic-mode subset inside showLimitsForm.
                        case SCREEN_LIMIT_PICKER:
                            showLimitsForm((short)itemIndex, false, (byte)2);
                            break;

                        // Charts menu rows: nutrient intake chart and body data chart.
                        case 45:
                            onChartsSelected(itemIndex);
                            break;

                        // Nutrient chart list: the same selection as state 11 but drawn as a
                        // chart.
                        case 46:
                            selectNutrient(itemIndex, true);
                            break;

                        // Body data chart list: as state 30, with asChart true.
                        case 48:
                            showNutrientDetail((short)itemIndex, BodyData.labels, null, (byte)0, true, true);
                            break;

                        // Units Settings: the list size lets showDefaultUnitChooser recognise the
                        // Blood Glucose row, which showUnitsSettings appends last.
                        case 49:
                            String itemTitle = ((List)d).getString(itemIndex);
                            showDefaultUnitChooser(itemTitle, itemIndex, (byte)(((List)d).size()));
                            break;

                        // Connect menu rows go to handleConnectMenu.
                        case 51:
                            handleConnectMenu(itemIndex);
                            break;

                        // My Foods menu: row 0 searches My Foods, later rows are meal groups.
                        case MY_FOODS_MENU:
                            handleMyFoodsMenu(itemIndex, (byte)0);
                            break;

                        // Nutrient search results (searched from state 60, or 62 when charting);
                        // row 0 is the header.
                        case 61:
                            selectNutrientMatch(itemIndex, false);
                            break;

                        case 63:
                            selectNutrientMatch(itemIndex, true);
                            break;

                        // Sample portions list (state 64) and portion search results (66): the
                        // chosen portion weight goes into the food form's quantity field.
                        case 64:
                            selectSamplePortion((short)((List)d).getSelectedIndex(), false, false);
                            break;

                        case 66:
                            selectSamplePortion((short)((List)d).getSelectedIndex(), true, false);
                            break;

                        // Common measurement groups, then the options of one group (68), whose
                        // value fills the quantity field.
                        case 67:
                            showMeasurementGroup(itemIndex);
                            break;

                        case 68:
                            selectMeasurement(itemIndex);
                            break;

                        // Search results while adding a part to a combined food (searched from
                        // state 72); a row opens food list 74.
                        case 73:
                            showFoodList(itemIndex, (byte)0, (byte)74, null, false);
                            break;

                        // Food list for a new food part: the form opens in My Foods mode
                        // (editMyFoods true), whose Save adds the part to the combined food.
                        case 74:
                            showFoodForm(itemIndex, false, true);
                            break;

                        // Search results from Add New Food (state 81); the next list (83) offers
                        // only Add to My Foods.
                        case 82:
                            showFoodList(itemIndex, (byte)0, (byte)83, null, false);
                            break;

                        // Try to add the chosen food to My Foods; tryAddItem checks for duplicates
                        // and the size limit.
                        case 83:
                            tryAddItem(itemIndex, (byte)0);
                            break;

                        // Help menu rows go to handleHelpMenu; state 88 is its nutrient list.
                        case 87:
                            handleHelpMenu(itemIndex);
                            break;

                        case 88:
                            showNutrientInfo(itemIndex);
                            break;

                        // Tracked Foods list; the same row layout as the nutrient limits list,
                        // with foodType 0.
                        case TRACKED_FOODS:
                            navigateLimits(itemIndex, (byte)0);
                            break;

                        // Search results when adding a tracked food (from state 91); the next list
                        // is 95.
                        case 93:
                            showFoodList(itemIndex, (byte)0, (byte)95, null, false);
                            break;

                        // Chosen food for a new tracked limit; index is its row in list 95.
                        case 95:
                            showLimitsForm((short)itemIndex, false, (byte)0);
                            break;

                        // My Foods search results; selectMyFoodsMatch maps the row through
                        // data.matchIndexes.
                        case 106:
                            selectMyFoodsMatch(itemIndex, (byte)0);
                            break;

                        // Sample portions opened from Help: only the search row does anything, as
                        // there is no food form to fill.
                        case 108:
                            selectSamplePortion((short)((List)d).getSelectedIndex(), false, true);
                            break;

                        // Meal group list in My Foods; its rows line up with data.foodIds after
                        // the sort in showFoodsByGroup.
                        case MY_FOODS_MEAL_LIST:
                            showFoodForm(itemIndex, false, false);
                            break;

                        // Meal plan: row 0 is Plan Details, each later row a day of the plan.
                        case 115:
                            showPlanDetails(itemIndex, ((List)d).getString(itemIndex), (byte)0);
                            break;

                        default:
                            break;
                    }

                }
            }
            else if (c == searchCommand)
            {
               // Search forms built by showSearchForm have the prompt at item 0 and the search
               // TextField at item 1.
               String searchTerms = ((TextField)((Form)d).get(1)).getString();

                // Each search form state maps to a search kind (0 foods, 2 nutrients, 4 portions)
                // and to the state the result list will take.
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

                    // Searching My Foods: its results state 106 also selects the My Foods branch
                    // inside performSearch.
                    case 104:
                        performSearch(searchTerms, (byte)0, (byte)106);
                        break;

                    // Portion search opened from Help stays in state 109, whose results list
                    // carries only Back.
                    case 109:
                        performSearch(searchTerms, (byte)4, (byte)109);
                        break;

                    default:
                    break;
                }
            }
            else if (c == editCommand)
            {   
                // Edit on a list row: diary entries open their form in edit mode; My Foods rows go
                // to editItem, with isMatch true for search results so the header row is skipped.
                switch (screenState)
                {
                    case FOOD_DIARY_ENTRIES:
                        showFoodForm((byte) ((List)d).getSelectedIndex(), true, false);
                        break;
                        
                    case INSULIN_DIARY_ENTRIES:
                        showInsulinForm((byte) ((List)d).getSelectedIndex(), true);
                        break;

                    case GLUCOSE_DIARY_ENTRIES:
                        showBloodGlucoseForm((byte) ((List)d).getSelectedIndex(), true);
                        break;

                    case 106:
                        editItem((byte)0, (byte) ((List)d).getSelectedIndex(), true);
                        break;

                    case MY_FOODS_MEAL_LIST:
                        editItem((byte)0, (byte) ((List)d).getSelectedIndex(), false);
                        break;
                }
            }
            else if (c == deleteCommand)
            {
                // Delete from a list; confirmDelete checks that a deletable row is selected and
                // switches to the matching confirm state.
                confirmDelete((byte)(((List)d).getSelectedIndex()));
            }
            else if (c == consumeCommand)
            {
                // Consume is added only to new consumption forms, whose state is CONSUME_FOOD.
                if (screenState == CONSUME_FOOD)
                {
                    saveConsumption((Form)d, false);
                }
            }
            else if (c == saveCommand)
            {
                // Save on a form: the state names the form, and each save method reads that form's
                // items by position.
                switch (screenState)
                {
                    case ENTER_INSULIN_INFORMATION:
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

                    case SCREEN_LIMIT_FORM:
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

                    // Meal group picker for a new My Foods item (113) or for moving an existing
                    // one (SCREEN_MEAL_PICKER).
                    case 113:
                        addToMealGroup((Form)d, false);
                        break;

                    case SCREEN_MEAL_PICKER:
                        addToMealGroup((Form)d, true);
                        break;
                        
                    default:
                }
            }
            else if (c == saveEditCommand)
            {
                // The edit variant of Save, added by forms that change an existing record.
                switch (screenState)
                {
                    case CONSUME_FOOD:
                        saveConsumption((Form)d, true);
                        break;

                    case ENTER_INSULIN_INFORMATION:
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
                // OK on the shared alert. The method that raised the alert replaced the state with
                // a confirm state, so the state tells which action was confirmed.
                if (d.equals(alert))
                {
                    if (screenState == CONFIRM_DELETE_FOOD_PART)
                    {
                        // data.noteTitle holds the label ('n:') of the food part whose Delete was
                        // chosen.
                        removeFoodPart(data.noteTitle);
                    }
                    else if (screenState == 99)
                    {
                        // State 99 is set while the consumption summary is up; OK goes on to check
                        // limits and return.
                        showLimitWarnings((byte)0);
                    }
                    else if (screenState == 103)
                    {
                        // State 103 is set by confirmReset; OK wipes the stored data.
                        resetData();
                    }
                    else
                    {
                        // The row to delete is the selection of menuList, still the list under the
                        // alert because confirmDelete pushed it without replacing it; 0 when there
                        // is no list.
                        byte value = 0;
                        if (menuList != null)
                        {
                            value = (byte)(menuList.getSelectedIndex());
                        }

                        switch (screenState)
                        {
                            case CONFIRM_DELETE_FOOD_ENTRY:
                                deleteFoodDiaryEntry(value);
                                break;

                            case CONFIRM_DELETE_INSULIN_ENTRY:
                                deleteInsulinDiaryEntry(value);
                                break;
                            
                            case CONFIRM_DELETE_GLUCOSE_ENTRY:
                                deleteGlucoseDiaryEntry(value);
                                break;

                            case 34:
                                // State 34: delete a nutrient limit; resetLimits subtracts the two
                                // header rows from the row.
                                resetLimits(value, (byte)2);
                                break;

                            // Delete an item from a My Foods meal list.
                            case CONFIRM_DELETE_MY_FOOD:
                                deleteItem(value, (byte)0);
                                break;
                                
                            case CONFIRM_DELETE_TRACKED_FOOD:
                                resetLimits(value, (byte)0);
                                break;

                            default:
                        }

                    }

                }
                else if (screenState == WELCOME_SCREEN)
                {
                    showPersonalForm();
                }
                else if (screenState == KCAL_PROJECTION_FORM)
                {
                    readProfileInput((Form)d, true);
                }
            }
            else if (c == continueCommand)
            {
                // Continue on the gender prompt saves the gender and opens Body Data.
                if (screenState == 27)
                {
                    saveGender((Form)d, true);
                }
            }
            else if (c == addToMyFoodsCommand)
            {
                // Add to My Foods on a food list uses that list's selected row.
                tryAddItem((byte) menuList.getSelectedIndex(), (byte)0);
            }
            else if (c == addNewFoodCommand)
            {
                // Add New Food: includeLimit true makes the search form state 81.
                showSearchForm((byte)0,
                               false, 
                               false, 
                               true, 
                               false,
                               false,
                               false);
            }
            else if (c == portionSizesCommand)
            {
                // Portion Sizes, Measurements and Show Nutrients are commands on food forms; each
                // pushes the form so Back returns to it.
                showSamplePortions(false);
            }
            else if (c == measurementsCommand)
            {
                showCommonMeasurements();
            }
            else if (c == showNutrientsCommand)
            {
                showNutrientsForQuantity((Form)d);
            }
            else if (c == cancelCommand)
            {
                // Reached only on the sync screen, because Cancel elsewhere took the Back branch
                // at the top.
                if (screenState == SYNC_PROGRESS) 
                {
                    cancelSync();
                }
            }
            else if (c == exitCommand)
            {
                exit();
            }
        }
        else
        {
            // Back, or Cancel outside sync: pop exactly one screen.
            navigateBack((byte)-1);
        }
    }

    /**
     * Item commands come from buttons inside forms: the Add Food Parts button and the part buttons
     * in the food editor, and the Consume button on food forms.
     */
    public final void commandAction(Command c, Item item)
    {
        if (c == addFoodCommand)
        {
            // includeCurrent true makes showSearchForm push the food editor form and use state 72.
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
            if (screenState == FOOD_ITEM_FORM)
            {
                // Remembers the part label so the OK handler can find the part after the
                // confirmation; confirmDelete ignores the index in this state.
                data.noteTitle = item.getLabel();
                confirmDelete((byte)0);
            }
        }
        else if (c == editItemCommand)
        {
            if (screenState == FOOD_ITEM_FORM)
            {
                // The label 'n:' identifies the part; selectFoodPart opens its quantity form.
                selectFoodPart(item.getLabel());
            }
        }
        else if (c == selectCommand)
        {
            // Consume button: the food form is the current form, so it is saved as the Consume
            // command would save it.
            if ((screenState == CONSUME_FOOD) || (screenState == 75))
            {
                saveConsumption(form, false);
            }
        }
    }
    

    
    /**
     * Keeps forms in step with their choices. Unit changes rebuild value fields (one field, or a
     * heading and two fields for split units), and changes in the food editor are copied into data
     * so the editor can be rebuilt later.
     */
    public final void itemStateChanged(Item source)
    {
        // Update the unit fields when a unit choice changes
        if (screenState == MEASUREMENT_INPUT_FORM && source instanceof ChoiceGroup)
        {
            int unitIndex = ((ChoiceGroup)source).getSelectedIndex();
            switch (bodyData.mode)
            {
                case (byte)0:
                {
                    // Get item index of weight source
                    int i = replaceUnitFields(form, 1, "Weight",
                                              bodyData.weightUnits, 
                                              (byte)12, 
                                              (byte)2);
                    // Four items before the end lands on the target heading when the target is
                    // split; otherwise it lands on 0 or on one of the split value fields, and two
                    // more reach the single target field. Example: value split, target single
                    // gives prompt, heading, field, field, target, choice; size 6 minus 4 is 2, a
                    // TextField, so the target is found at 4.
                    int iTemp = i - 4;
                    if (iTemp == 0 || !(form.get(iTemp) instanceof StringItem))
                    {
                        iTemp += 2;
                    }
                    // The target fields are followed directly by the choice, so the increment is
                    // 1.
                    replaceUnitFields(form, iTemp, "Weight Target",
                                      bodyData.weightUnits, 
                                      (byte)12, 
                                      (byte)1);
                    break;
                }
                // Height: one value, then the choice.
                case (byte)1:
                    replaceUnitFields(form, 1, "Height",
                                      bodyData.heightUnits, 
                                      (byte)11, 
                                      (byte)1);
                    break;
                default:
                    // Other measurements keep one field; only its label changes to 'name
                    // (symbol):' for the chosen unit.
                    String s = formatLabel(BodyData.labels[bodyData.mode], unitConverter.unitSymbols[bodyData.otherUnits[unitIndex]]);
                    ((TextField)form.get(1)).setLabel(s);
            }
        }
        else if ((screenState == ANALYSIS_PROFILE_FORM) ||
                 (screenState == KCAL_PROJECTION_FORM))
        {
            // Profile forms: the weight choice is item 6, or 7 when Kcal Projection has inserted
            // the activity choice at item 1.
            if (source instanceof ChoiceGroup) 
            {
                int iTemp = 6;
                if (screenState == KCAL_PROJECTION_FORM) 
                {
                    iTemp = 7;
                }
                
                // After the weight fields are swapped, the height choice and its field or fields
                // are the last items of the form.
                int i = swapUnitField(form, iTemp, "Weight", 
                                      bodyData.weightUnits, 
                                      (byte)12);
                // If the last two items are the choice and a single field, size - 2 is the height
                // choice; if the height is split, size - 2 is a TextField and the choice is at
                // size - 4.
                iTemp = i - 2;
                if ((form.get(iTemp) instanceof TextField))
                {
                    iTemp = i - 4;
                }
                swapUnitField(form, iTemp, "Height", 
                              bodyData.heightUnits, 
                              (byte)11);
            }
        }
        else if ((screenState == FOOD_ITEM_FORM))
        {
            // Food editor: name and meal are copied into data so showFoodEditor can restore them
            // when it rebuilds the form after a part is added or removed.
            if (source instanceof TextField) 
            {
                data.noteBody = ((TextField)source).getString();
            }
            else if (source instanceof ChoiceGroup)
            {
                data.noteMeal = (byte)((ChoiceGroup)source).getSelectedIndex();
            }
        }

    }
    
    
    /**
     * Builds a field label from a name and a unit symbol; ("Weight", s) gives "Weight (s):".
     */
    private static String formatLabel(String s1, String s2)
    {
        StringBuffer sb = new StringBuffer();

        sb.append(s1);
        sb.append(" (");
        sb.append(s2);
        sb.append("):");
        return sb.toString();
    }
    
    /**
     * Asks for confirmation before a delete. It pushes the screen that stays under the alert and
     * switches screenState to a confirm state; the OK branch of commandAction then performs the
     * delete for that state.
     */
    private void confirmDelete(byte index)
    {
        String title = "Warning";
        String text = "Are you sure you want to delete this item?";
       
        // In the food editor the part has already been named by its item command, so no row check
        // applies.
        if ((screenState == FOOD_ITEM_FORM))
        {
            pushScreen(form);
            showAlert(title, text, AlertType.WARNING, true, null, true);
            screenState = CONFIRM_DELETE_FOOD_PART;
            return;
        }

        // In the limit lists rows 0 and 1 are the add row and a blank spacer, so only rows from 2
        // name a saved limit. Example: selecting row 1 shows 'Select an item'.
        if (((screenState != NUTRIENT_LIMITS) && (screenState != TRACKED_FOODS)) ||
             (index > 1))
        {
            // Row 0 of My Foods is the search entry, not an item.
            if ((screenState != MY_FOODS_MENU) || index >= 1) 
            {
                // The list is pushed unchanged; its selected row is read again when OK arrives.
                pushScreen(menuList);
                showAlert(title, text, AlertType.WARNING, true, null, true);

                // States not listed keep their value, and OK then matches no delete case.
                switch (screenState)
                {
                    case FOOD_DIARY_ENTRIES:
                        screenState = CONFIRM_DELETE_FOOD_ENTRY;
                        break;

                    case INSULIN_DIARY_ENTRIES:
                        screenState = CONFIRM_DELETE_INSULIN_ENTRY;
                        break;

                    case GLUCOSE_DIARY_ENTRIES:
                        screenState = CONFIRM_DELETE_GLUCOSE_ENTRY;
                        break;
                        
                    case NUTRIENT_LIMITS:
                        screenState = 34;
                        break;
                    
                    case TRACKED_FOODS:
                        screenState = CONFIRM_DELETE_TRACKED_FOOD;
                        break;
                    
                    case MY_FOODS_MEAL_LIST:
                        screenState = CONFIRM_DELETE_MY_FOOD;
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
    
    /**
     * Returns to an earlier screen. With targetState -1 it pops one screen; otherwise it pops
     * until that state or the main menu. Screens whose contents may have changed are rebuilt
     * instead of redisplayed, and the displayable shown is returned so callers can put an alert
     * over it.
     */
    public final Displayable navigateBack(byte targetState)
    {
        // The state being left; some rebuilds depend on where the user came from.
        int previousState = screenState;
        Displayable d = null;
        
        if (!screenStack.empty())
        {
            // Screen and state are popped in pairs. Example: with states 1, 2, 3, 56, 112 on the
            // stack, navigateBack(56) pops 112, then 56, and stops in state 56. The main menu
            // entry pushed by handleMainMenuSelection stops a search for a state that is not on
            // the stack.
            do
            {
                d = (Displayable)screenStack.pop();
                screenState = ((Byte)stateStack.pop()).byteValue();
            } while ((targetState != -1 && 
                    screenState != targetState && 
                    screenState != MAIN_MENU));

            // Day lists are rebuilt because days may have been added or emptied since they were
            // shown.
            if (screenState == FOOD_DIARY_DAYS)
            {
                d = showDiaryEntries((byte)0);
            }
            else if ((screenState == FOOD_DIARY_ENTRIES) && 
                     (previousState == CONSUME_FOOD || previousState == 99))
            {
                d = showDiaryItems((byte)data.selectedGroup, false, (byte)0);
            }
            else if (screenState == INSULIN_DIARY_DAYS)
            {
                d = showDiaryEntries((byte)5);
            }
            else if (screenState == GLUCOSE_DIARY_DAYS)
            {
                d = showDiaryEntries((byte)6);
            }
            else if ((screenState == INSULIN_DIARY_ENTRIES) && (previousState == ENTER_INSULIN_INFORMATION))
            {
                d = showDiaryItems((byte)data.selectedGroup, false, (byte)5);
            }
            else if ((screenState == GLUCOSE_DIARY_ENTRIES) && (previousState == ENTER_GLUCOSE_INFORMATION))
            {
                d = showDiaryItems((byte)data.selectedGroup, false, (byte)6);
            }
            else if ((screenState == BODY_DETAILS))
            {
                d = showBodyDataMenu();
            }
            else if (screenState == NUTRIENT_LIMITS)
            {
                d = buildNutrientLimitList((byte)2, "Nutrient", data.nutrientNames, NUTRIENT_LIMITS);
            }
            else if (screenState == TRACKED_FOODS)
            {
                d = buildTrackedFoodList((byte)0, TRACKED_FOODS);
            }
            else if ((screenState == MY_FOODS_MENU) && 
                     (previousState == FOOD_ITEM_FORM || previousState == CONFIRM_DELETE_MY_FOOD || previousState == SCREEN_MEAL_PICKER))
            {
                d = showMyFoodsMenu((byte)0, MY_FOODS_MENU);
            }
            else if (screenState == FOOD_ITEM_FORM)
            {
                // Returning to the food editor: the state below it tells whether it was opened
                // from a My Foods meal list (editing) or from the consume menu (creating); push
                // true keeps the parts already in data.
                byte state = ((Byte)stateStack.peek()).byteValue();
                if (state == MY_FOODS_MEAL_LIST)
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
            // Empty stack: fall back to the main menu.
            d = mainMenu;
            mainMenu.reset();
            display.setCurrent(mainMenu);
        }

        // Back on the main menu, data.reset() clears the lookup state left by the screens.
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
    
    /**
     * Builds the first-run screen with the phone clock on it so the user can check it before dates
     * are recorded; OK leads to showPersonalForm.
     */
    private Displayable createWelcomeScreen()
    {
        form = new Form("Welcome");
        form.append("Welcome to " + getTitle() + ". Please ensure the date and time are set correctly on your phone.");

        // Create the information display with system time
        long currentTime = System.currentTimeMillis();
        // formatDate and formatTime take seconds and multiply by 1000 themselves.
        long timeInSeconds = currentTime / 1000;

        String phoneDate = formatDate(timeInSeconds, true, false);
        String phoneTime = formatTime(timeInSeconds, false);

        StringItem stringItem = new StringItem("Phone time/date:", phoneTime + " " + phoneDate);
        form.append(new Spacer(form.getWidth(), 10));
        form.append(stringItem);
        form.append(new Spacer(form.getWidth(), 10));
        // getInfoUrl reads an application property; it is null if the property is absent.
        form.append("By moving to the next screen, you accept the End User Licence Agreement available at " + this.getInfoUrl());

        form.addCommand(okCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        
        screenState = WELCOME_SCREEN;
        
        return form;
    }
    
    /**
     * First-run profile form: birth date 0 makes the date field default to today and gender code 0
     * selects the first choice. Save reaches readProfileInput with isBmr false, which ends in
     * startAnalysis.
     */
    private void showPersonalForm()
    {
        form = (Form)createProfileForm("Personal", 0, (byte)0);
        form.addCommand(saveCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
        form.setItemStateListener(this);

        screenState = ANALYSIS_PROFILE_FORM;
            
        display.setCurrent(form);
    }
    
    /**
     * Stores the first profile and starts loading preset foods. Weight is stored as body data type
     * 0 and height as type 1, the same codes saveBodyData and the measurement form use.
     */
    private void startAnalysis(int birthDate, byte gender, float weight, float height)
    {
        // Save personal info and body measurements
        accountStore.savePersonalInfo("", birthDate, gender);
        // Target 0 and last flag false, the same form of call saveBodyData uses to store an
        // entered value.
        accountStore.saveBodyData(weight, 0.0F, (byte)0, false);
        accountStore.saveBodyData(height, 0.0F, (byte)1, false);
        accountStore.resetSettings();

        // Create and start the task that saves the preset foods
        ProgressScreen progressScreen = new ProgressScreen();

        // The loader gets the controller, store, database and progress screen, and runs on its own
        // thread so the progress screen can repaint meanwhile.
        PresetFoodLoader task = new PresetFoodLoader(
            this,
            accountStore,
            data,
            progressScreen
        );

        // The progress screen is shown before the thread starts.
        display.setCurrent(progressScreen);

        // syncThread is shared with the sync task; one background thread reference is kept at a
        // time.
        syncThread = new Thread(task);
        syncThread.start();
    }
    
    /**
     * Shows a saved notice over a reset main menu. The state is set first so the next command is
     * handled as a main-menu one, and the alert returns to the menu.
     */
    public final void showSavedMessage()
    {
        screenState = MAIN_MENU;
        mainMenu.reset();
        showAlert("Saved", "Information Saved", AlertType.INFO, false, mainMenu, true);
        
        // Request garbage collection
        System.gc();
    }
    
    /**
     * Creates the grid menu with this controller; Select on it comes back to commandAction.
     */
    private void initMainMenu()
    {
        mainMenu = new StartScreen(this);
        
        screenState = MAIN_MENU;
        mainMenu.addCommand(selectCommand);
        mainMenu.setCommandListener(this);
    }

    /**
     * Runs the action of the chosen grid cell. The main menu is pushed first with MAIN_MENU, and
     * that entry is what stops navigateBack from popping further.
     */
    public final void handleMainMenuSelection()
    {
        // Push the main menu to the navigation stack before navigating
        pushScreen(mainMenu);

        // select() sets selectedX (column) and selectedY (row), which are read next.
        mainMenu.select();

        final int x = mainMenu.selectedX;
        final int y = mainMenu.selectedY;

        // Cells map row by row: top row health summary, food, diabetic; middle row analysis,
        // charts, personal; bottom row connect, help, exit.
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
            showHelpMenu();
        }
        else if (x == 2 && y == 2)
        {
            exit();
        }

    }

    /**
     * Rows 0 to 3 go to handleFoodMenu in this order: consume, meal plan, nutrient limits, tracked
     * foods.
     */
    private void showFoodMenu()
    {
        Command[] c = new Command[] {selectCommand, backCommand};
        menuList = createList("Food", new String[] {"Consume", "View Meal Plan", "Nutrient Limits", "Tracked Foods"}, new String[] {"12.png", "binoc_s.png", "myitem.png", "myitem.png"}, c, false, false);

        screenState = FOOD_MENU;
        display.setCurrent(menuList);

    }
    
	/**
	 * Declared as ints, unlike the constants above; they are cast to byte where assigned to
	 * screenState.
	 */
	private static final int SCREEN_LIMIT_PICKER = 32;
	private static final int SCREEN_LIMIT_FORM   = 33;
	private static final int SCREEN_MEAL_PICKER = 114;

	/**
	 * Lists nutrients to add a limit for. Only screen 2 is set up; for any other value maxAllowed
	 * stays 0 and the warning below shows. The count of saved limits comes from data.pageCodes, as
	 * left by buildNutrientLimitList.
	 */
	private void showNutrientPicker(final byte screen) {
		String[] items = null;
		String name = "";
		short nextScreen = 0;
		int maxAllowed = 0;

		if (screen == 2) {
			maxAllowed = 10;
			name = "Choose Nutrient";
			if (basicMode) {
				// Basic mode lists a subset; showLimitsForm maps its row back through
				// NutrientDatabase.selectedIndexes.
				items = data.getSelectedNutrientNames();
			} else {
				items = data.nutrientNames;
			}
			nextScreen = SCREEN_LIMIT_PICKER;
		}

		int currentSaved = 0;
		if (data.pageCodes != null) {
			currentSaved = data.pageCodes.length;
		}

		// Example: with 10 limits saved, 10 >= 10 and the list is not shown.
		if (currentSaved >= maxAllowed) {
			String msg = "Only up to " + maxAllowed + " limits can be saved, please delete an item to proceed";
			showAlert("Warning", msg, AlertType.WARNING, false, null, true);
			return;
		}

		menuList = createList(name, items, null, new Command[]{selectCommand, backCommand}, false, false);
		screenState = (byte) nextScreen;
		display.setCurrent(menuList);
	}

	/**
	 * Starts adding a tracked food after checking the cap of 5 (foodType 0); other types leave
	 * maxAllowed at 0 and always warn. The search that follows uses state 91.
	 */
	private void addTrackedItem(byte foodType) {
		int maxAllowed = 0;
		if (foodType == 0) {
			maxAllowed = 5;
		}

		int currentSaved = 0;
		if (data.pageCodes != null) {
			currentSaved = data.pageCodes.length;
		}

		if (currentSaved >= maxAllowed) {
			String msg = "Only up to " + maxAllowed + " tracked items can be saved, please delete an item to proceed";
			showAlert("Warning", msg, AlertType.WARNING, false, null, true);
			return;
		}

		boolean fromDay = false;
		boolean fromSettings = false;
		boolean showDefaults = false;
		showSearchForm(foodType, fromDay, fromSettings, showDefaults, true, false, false);
	}

	/**
	 * Shows the min, max and target form for a limit. For a new limit index is the chosen list
	 * row; when editing it is the position in data's page arrays, whose values prefill the fields.
	 */
	private void showLimitsForm(short index, boolean edit, final byte foodType) {
		pushScreen(menuList);
		String minVal = "0";
		String maxVal = "0";
		String targetVal = "0";
		boolean alert = false;

		short code = index;
		short code2 = 0;

		// Basic-mode nutrient rows are positions in the subset, not nutrient codes.
		if (basicMode && foodType == 2) {
			code = (short) NutrientDatabase.selectedIndexes[code];
		}

		if (edit) {
			// Editing reads the saved limit: pageWeights is min, pageAmounts max, pageValues
			// target and pageFlags the alert flag.
			code = data.pageCodes[index];

			if (foodType == 0) {
				code2 = data.pageGroups[index];
			}

			minVal = formatNumber(data.pageWeights[index], (byte) 3);
			maxVal = formatNumber(data.pageAmounts[index], (byte) 3);
			targetVal = formatNumber(data.pageValues[index], (byte) 3);
			alert = data.pageFlags[index];
		}

		// data.cursor carries the nutrient code to saveLimits.
		data.cursor = code;
		String title = "";
		String suffix = "";
		short nextScreen = 0;

		if (foodType == 2) {
			title = data.nutrientNames[code];
			suffix = " (" + data.nutrientUnits[code] + ")";
			nextScreen = SCREEN_LIMIT_FORM;
		} else if (foodType == 0) {
			// When editing, data.foodNames holds the tracked names set by buildListScreen, so
			// index is a tracked row; otherwise it is a search result row and the id comes from
			// data.foodIds.
			if (edit) {
				title = data.foodNames[index];
				// lastQuery, currentFoodId and currentFoodGroup carry the food to saveLimits and
				// to the limit warnings.
				data.lastQuery = title;
				data.currentFoodId = code;
				data.currentFoodGroup = code2;
			} else {
				title = data.foodNames[code];
				data.lastQuery = title;
				data.currentFoodId = data.foodIds[code];
				data.currentFoodGroup = data.getGroupId(code);
			}

			if (foodType == 0) {
				nextScreen = 97;
			}
		}

		form = new Form("Set Limits");
		form.append("Set min/max and target limits for \"" + title + "\".");

		// Items 1, 2 and 3 are min, max and target and item 4 the alert choice; saveLimits reads
		// them by these positions.
		TextField minText = new TextField("Min Limit" + suffix + ": ", minVal, 8, TextField.DECIMAL);
		form.append(minText);

		TextField maxText = new TextField("Max Limit" + suffix + ": ", maxVal, 8, TextField.DECIMAL);
		form.append(maxText);

		TextField targetText = new TextField("Target Limit" + suffix + ": ", targetVal, 8, TextField.DECIMAL);
		form.append(targetText);

		String[] c = {"Alert when outside limit bounds"};
		ChoiceGroup cg = new ChoiceGroup("", Choice.MULTIPLE, c, null);

		cg.setSelectedIndex(0, alert);
		form.append(cg);

		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);

		screenState = (byte) nextScreen;
		display.setCurrent(form);
	}

	/**
	 * Reads and checks a limit form, saves it and returns to the limits list, which navigateBack
	 * rebuilds so the change shows.
	 */
	private void saveLimits(final Form f, byte foodType) {
		String msg = "";
		boolean err = false;

		float min = 0.0f;
		float max = 0.0f;
		float target = 0.0f;

		String minStr = ((TextField) f.get(1)).getString();

		// Empty fields count as 0; parseDecimal also gives 0 for text it cannot read.
		if (!minStr.equals("")) {
			min = parseDecimal(minStr);
		}

		String maxStr = ((TextField) f.get(2)).getString();

		if (!maxStr.equals("")) {
			max = parseDecimal(maxStr);
		}

		String targetStr = ((TextField) f.get(3)).getString();

		if (!targetStr.equals("")) {
			target = parseDecimal(targetStr);
		}

		boolean alert = ((ChoiceGroup) f.get(4)).isSelected(0);
		String fieldName = "";

		// Each negative field overwrites fieldName, so the message names the last one found; for
		// example min -1 and target -2 report Target Limit.
		if (min < 0.0f) {
			fieldName = "Min Limit";
			err = true;
		}

		if (max < 0.0f) {
			fieldName = "Max Limit";
			err = true;
		}

		if (target < 0.0f) {
			fieldName = "Target Limit";
			err = true;
		}

		if (err) {
			msg = "Value for \"" + fieldName + "\" must be greater than 0";
		}

		if (!err && max < min) {
			msg = "Max limit is greater than min limit";
			err = true;
		}

		// At least one of the three values must be non-zero.
		if (!err && min == 0.0f && max == 0.0f && target == 0.0f) {
			err = true;
			msg = "Min, Max and Target limits are all zero";
		}

		if (err) {
			showAlert("Error", msg, AlertType.ERROR, false, null, true);
		} else {
			// Nutrient limits are keyed by the nutrient code in data.cursor, food limits by the
			// food id and group set in showLimitsForm.
			short returnState = 0;
			int code = 0;
			short code2 = 0;

			if (foodType == 2) {
				returnState = NUTRIENT_LIMITS;
				code = data.cursor;
			} else if (foodType == 0) {
				returnState = TRACKED_FOODS;
				code = data.currentFoodId;
				code2 = data.currentFoodGroup;
			}

			accountStore.saveLimit(code, code2, min, max, target, alert, false, foodType);
			// Popping back to the list state rebuilds that list, and the alert is shown over it.
			Displayable previous = navigateBack((byte) returnState);
			showAlert("Limits Saved", "Limits Saved", AlertType.INFO, false, previous, true);
		}
	}

	/**
	 * Clears the limit on the confirmed row with a zeroed saveLimit call whose seventh argument is
	 * true, then returns to the rebuilt list. Rows 0 and 1 are the add row and spacer, so row 3
	 * names data.pageCodes[1].
	 */
	private void resetLimits(byte index, byte foodType) {
		accountStore.saveLimit(data.pageCodes[index - 2], (short) 0, 0.0f, 0.0f, 0.0f, false, true, foodType);

		short returnState = 0;
		if (foodType == 2) {
			returnState = NUTRIENT_LIMITS;
		} else if (foodType == 0) {
			returnState = TRACKED_FOODS;
		}

		navigateBack((byte) returnState);
	}

	/**
	 * Shows a downloaded meal plan. loadFoodPlan fills data.pageIndexes with the plan's start and
	 * end, data.pageLevel with its day count and data.pageSize with its first day in seconds;
	 * without exactly two page indexes a message form is shown instead.
	 */
	private void showMealPlan(final String type, byte from) {
		boolean ok = accountStore.loadFoodPlan(from);
		if (!ok || data.pageIndexes == null || data.pageIndexes.length != 2) {
			form = new Form(type);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			String msg = "";

			if (from == 0) {
				msg = "No Meal Plan has been downloaded. Go to the V-Clinic Menu and select Download Plans.";
			}

			form.append(msg);
			display.setCurrent(form);
			// -1 matches no case, so Select on the message form does nothing.
			screenState = -1;
			return;
		}

		final Command[] cmds = {selectCommand, backCommand};
		String[] items = new String[data.pageLevel + 1];
		System.out.println(new StringBuffer().append("fact.planNumDays: ").append(data.pageLevel).toString());
		items[0] = "Plan Details";

		// Each day row is the start plus 86400 seconds per day; for i = 2 that is pageSize +
		// 172800.
		for (byte i = 0; i < data.pageLevel; i++) {
			items[i + 1] = formatDate(data.pageSize + 86400 * i, false, true);
		}

		if (from == 0) {
			// State 115 sends the row to showPlanDetails.
			screenState = 115;
		}
		menuList = createList(type, items, null, cmds, false, false);
		display.setCurrent(menuList);
	}

	/**
	 * Shows plan detail for a row: row 0 the title and validity period, row n the text of plan day
	 * n - 1. The first parameter receives the list row.
	 */
	private void showPlanDetails(byte from, final String type, byte group) {
		pushScreen(menuList);
		form = new Form("");

		if (from == 0 && data.pageIndexes != null && data.pageIndexes.length == 2) {
			form.setTitle("Info");
			StringItem title = new StringItem("Title", data.pageTitle);
			form.append(title);
			form.append("\n");
			StringItem startEnd = new StringItem("Validity Period", new StringBuffer().append(formatDate(data.pageIndexes[0], true, true)).append(" - ").append(formatDate(data.pageIndexes[1], true, true)).toString());
			form.append(startEnd);
		} else {
			form.setTitle(type);
			String text = accountStore.loadFoodPlanDay((byte) (from - 1), group);
			form.append(text);
		}

		form.addCommand(backCommand);
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	/**
	 * Shows the My Foods menu after mergeFoodLists has loaded the saved foods. Row 0 is search and
	 * row k the meal group k - 1, which handleMyFoodsMenu undoes; the from argument becomes the
	 * screen state.
	 */
	private Displayable showMyFoodsMenu(byte existing, byte from) {
		accountStore.mergeFoodLists(existing);
		byte count = (byte) NutrientDatabase.mealNames.length;
		String[] mealList = new String[count + 1];
		mealList[0] = "Search My Foods";

		String[] icons = new String[count + 1];
		icons[0] = "binoc_s.png";

		for (short i = 0; i < count; i++) {
			mealList[i + 1] = NutrientDatabase.mealNames[i];
			icons[i + 1] = "12.png";
		}

		menuList = createList("", mealList, icons, new Command[]{selectCommand, backCommand}, false, false);

		screenState = from;
		display.setCurrent(menuList);

		return menuList;
	}

	// Lists the foods of one meal group, sorted by name; a non-empty name2 selects the group by its name.
	private Displayable showFoodsByGroup(byte mealId, final String name2) {
		// Called with a name, the group is looked up by name and the saved foods reloaded, without
		// pushing; called with '' the given meal id is used and the current list is pushed.
		if (!name2.equals("")) {
			for (byte i = 0; i < NutrientDatabase.mealNames.length; i++) {
				if (NutrientDatabase.mealNames[i].equals(name2)) {
					mealId = i;
					break;
				}
			}

			accountStore.mergeFoodLists((byte) 0);
		} else {
			pushScreen(menuList);
		}

		// matches collects the positions in data.mealCodes that belong to the meal; counts are
		// bytes, so at most 127 foods are handled.
		byte count = 0;
		byte total = (byte) data.mealCodes.length;
		byte[] matches = new byte[total];

		for (byte i = 0; i < total; i++) {
			if (data.mealCodes[i] == mealId) {
				matches[count] = i;
				count++;
			}
		}

		short[] codes = new short[count];
		short[] subcodes = new short[count];
		short[] ids = new short[count];
		short[] subids = new short[count];
		String[] names2 = new String[count];
		String[] names = new String[count];
		String[] icons = new String[count];
		byte[] indices = new byte[count];

		for (byte j = 0; j < count; j++) {
			ids[j] = data.nutrientCodes[matches[j]];
			subids[j] = data.nutrientSubCodes[matches[j]];

			// A stored custom name wins; otherwise the name comes from the database by code and
			// subcode.
			if (data.measureNames[matches[j]].equals("")) {
				names[j] = data.getFoodName(data.nutrientCodes[matches[j]], data.nutrientSubCodes[matches[j]], false, (byte) 0, true);
			} else {
				names[j] = data.measureNames[matches[j]];
			}

			names2[j] = names[j].toLowerCase();
			indices[j] = j;
			icons[j] = "12.png";

			// Portion codes are copied only when data.foodCategories holds exactly one entry;
			// otherwise they stay 0.
			if (data.foodCategories != null && data.foodCategories.length == 1) {
				codes[j] = data.foodCategories[0];
				subcodes[j] = data.foodSubIds[0];
			}
		}

		try {
			// Sorting lower-cased copies orders names regardless of case. indices is permuted
			// alongside, so sortedIndices[i] is the unsorted position of the i-th name. With count
			// 0 the bounds are 0 and -1 and nothing is sorted.
			byte[] sortedIndices = quickSort(names2, indices, (short) 0, (short) (count - 1));

			// The food arrays are replaced with sorted copies, so list row i and data index i
			// refer to the same food, as editItem, deleteItem and showFoodForm expect.
			data.foodNames = new String[count];
			data.foodIds = new short[count];
			data.currentGroupIds = new short[count];
			data.foodCategories = new short[count];
			data.foodSubIds = new short[count];

			for (byte i = 0; i < count; i++) {
				data.foodNames[i] = names[sortedIndices[i]];
				data.foodIds[i] = ids[sortedIndices[i]];
				data.currentGroupIds[i] = subids[sortedIndices[i]];
				data.foodCategories[i] = codes[sortedIndices[i]];
				data.foodSubIds[i] = subcodes[sortedIndices[i]];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// selectedMeal presets the group when this food is later moved (showMealGroupPicker) or
		// edited (showFoodEditor).
		data.selectedMeal = mealId;
		Command[] cc = {selectCommand, backCommand, deleteCommand, editCommand};
		menuList = createList(NutrientDatabase.mealNames[mealId], data.foodNames, icons, cc, false, false);

		screenState = MY_FOODS_MEAL_LIST;
		display.setCurrent(menuList);

		return menuList;
	}

	// Sorts query2[l1..h1] in place and moves the entries of indices along with it.
	private byte[] quickSort(final String[] query2, byte[] indices, short l1, short h1) throws Exception {
		// Each pass takes the middle element as pivot and parks it at h, then walks l up and h
		// down, swapping pairs that sit on the wrong side.
		short l = l1;
		short h = h1;

		// Zero or one element needs nothing; two are put in order with one compare.
		if (l >= h) {
			return indices;
		} else if (l == h - 1) {
			if (query2[l].compareTo(query2[h]) > 0) {
				String tempString = query2[l];
				query2[l] = query2[h];
				query2[h] = tempString;
				byte tempInt = indices[l];
				indices[l] = indices[h];
				indices[h] = tempInt;
			}
		} else {
			String pivot = query2[(l + h) / 2];
			query2[(l + h) / 2] = query2[h];
			query2[h] = pivot;
			byte pivotIndex = indices[(l + h) / 2];
			indices[(l + h) / 2] = indices[h];
			indices[h] = pivotIndex;

			// Trace for ['c','a','b'], l = 0, h = 2: pivot 'a' swaps to the end giving
			// ['c','b','a']; l stays 0 as 'c' > 'a'; h falls to 0; the pivot then returns to
			// position 0 giving ['a','b','c'], and the right part ['b','c'] is already in order.
			while (l < h) {
				while (query2[l].compareTo(pivot) <= 0 && l < h) {
					l++;
				}

				while (pivot.compareTo(query2[h]) <= 0 && l < h) {
					h--;
				}

				if (l < h) {
					String tempString = query2[l];
					query2[l] = query2[h];
					query2[h] = tempString;
					byte tempInt = indices[l];
					indices[l] = indices[h];
					indices[h] = tempInt;
				}
			}

			// l and h meet at the pivot's final place; what was there moves to h1, the pivot takes
			// its slot, and both sides are sorted recursively.
			query2[h1] = query2[h];
			query2[h] = pivot;
			indices[h1] = indices[h];
			indices[h] = pivotIndex;
			quickSort(query2, indices, l1, (short) (l - 1));
			quickSort(query2, indices, (short) (h + 1), h1);
		}

		return indices;
	}

	/**
	 * Row 0 searches My Foods (isNotLimit true gives state 104); row k lists meal group k - 1.
	 * Only command 0 is handled.
	 */
	private void handleMyFoodsMenu(byte menuIndex, byte command) {
		if (menuIndex == 0) {
			showSearchForm(command, false, false, false, false, true, false);
			return;
		}

		byte mealId = (byte) (menuIndex - 1);

		if (command == 0) {
			showFoodsByGroup(mealId, "");
		}
	}

	private void selectMyFoodsMatch(byte selectedIndex, byte command) {
		// Row 0 of the results is the header; row r maps through matchIndexes[r - 1] to a position
		// in data's food arrays.
		if (selectedIndex > 0) {
			byte stateCode = (byte) data.matchIndexes[selectedIndex - 1];

			if (command == 0) {
				showFoodForm(stateCode, false, false);
			}
		}
	}

	/**
	 * Offers to add the food on row i of the current list to My Foods. An item already saved is
	 * skipped silently; otherwise the saved count is checked against 60 before the meal picker
	 * opens.
	 */
	private void tryAddItem(byte i, byte group) {
		short savedCode = data.foodIds[i];
		StringBuffer item = new StringBuffer();
		item.append(data.foodNames[i]);

		if (accountStore.savedFoodExists(savedCode, group)) {
			return;
		}

		boolean hasItems = false;

		if (group == 0) {
			// mergeFoodLists reports whether saved foods exist and leaves them in
			// data.nutrientCodes, which is counted next.
			hasItems = accountStore.mergeFoodLists(group);
		}

		int currentSaved = 0;

		if (hasItems && data.nutrientCodes != null) {
			currentSaved = data.nutrientCodes.length;
		}

		// Example: 60 saved foods gives 60 >= 60, so the warning shows and nothing is added.
		if (currentSaved != 0 && currentSaved >= 60) {
			String message = "My Activities";

			if (group == 0) {
				message = "My Foods";
			}

			String msg = new StringBuffer().append("Only up to ").append(60).append(" items can be saved, please delete an item from ").append(message).append(" to proceed").toString();
			showAlert("Warning", msg, AlertType.WARNING, false, null, true);
			return;
		}

		if (group == 0) {
			showMealGroupPicker(i, false);
		}
	}

	/**
	 * Meal picker for adding (preset group 4) or moving (preset to the current group) a food; the
	 * row is kept in data.selectedCode for addToMealGroup.
	 */
	private void showMealGroupPicker(byte index, boolean edit) {
		pushScreen(menuList);
		data.selectedCode = index;
		form = new Form("Select Meal");
		byte current = 4;
		if (edit) {
			current = data.selectedMeal;
		}

		form.append(new StringBuffer().append("Select a meal group for '").append(data.foodNames[index]).append("'.").toString());
		ChoiceGroup cg = new ChoiceGroup("Meal:", Choice.EXCLUSIVE, NutrientDatabase.mealNames, null);
		cg.setSelectedIndex(current, true);
		form.append(cg);
		form.addCommand(backCommand);
		form.addCommand(saveCommand);
		form.setCommandListener(this);
		if (edit) {
			screenState = SCREEN_MEAL_PICKER;
		} else {
			screenState = 113;
		}

		display.setCurrent(form);
	}

	/**
	 * Saves the food remembered in data.selectedCode to the chosen meal group (item 1 of the
	 * picker) with quantity 100. Moving returns to the My Foods menu, which navigateBack rebuilds;
	 * adding pops one screen.
	 */
	private void addToMealGroup(final Form f, boolean edit) {
		ChoiceGroup cg = (ChoiceGroup) f.get(1);
		byte mealId = (byte) cg.getSelectedIndex();
		short code = data.foodIds[data.selectedCode];
		short code2 = data.getGroupId(data.selectedCode);
		accountStore.saveSavedFood(code, code2, mealId, 100.0f, (byte) 0, false, true);
		StringBuffer message = new StringBuffer();
		message.append(data.foodNames[data.selectedCode]).append(" has been added to the ").append(NutrientDatabase.mealNames[mealId]).append(" group in My Foods.");
		Displayable previous = null;
		if (edit) {
			previous = navigateBack(MY_FOODS_MENU);
		} else {
			previous = navigateBack((byte) -1);
		}

		showAlert("Added", message.toString(), AlertType.INFO, false, previous, true);
	}

	/**
	 * Deletes a My Foods entry by its row. Negative ids are user-made foods: they are deleted only
	 * if no diary uses them, and group id -2 (combined food) is passed on to deleteFood. Other ids
	 * are removed from the saved list through saveSavedFood with its sixth argument true.
	 */
	private void deleteItem(byte items, byte group) {
		if (items <= 0) {
			if (group != 0) {
				return;
			}
		}
		int selectedIndex = items;
		boolean containedInDiary;
		Displayable previous;
		if (data.foodIds[selectedIndex] < 0) {
			boolean excludeBack = false;
			if (data.currentGroupIds[selectedIndex] == -2) {
				excludeBack = true;
			}

			short userCode = data.foodIds[selectedIndex];

			if (!accountStore.containsItem(userCode, group)) {
				accountStore.deleteFood(userCode, group, excludeBack);
				containedInDiary = false;
			} else {
				containedInDiary = true;
			}
		} else {
			accountStore.saveSavedFood(data.foodIds[selectedIndex], (short) 0, (byte) 0, 0.0f, group, true, true);
			containedInDiary = false;
		}

		previous = null;

		// Returning to MY_FOODS_MENU rebuilds it, because the state left is
		// CONFIRM_DELETE_MY_FOOD; a warning then shows over it.
		if (group == 0) {
			previous = navigateBack(MY_FOODS_MENU);
		}

		if (containedInDiary) {
			StringBuffer message = new StringBuffer();
			message.append(data.foodNames[selectedIndex]);
			message.append(" has been saved in a Diary and cannot be deleted.");
			showAlert("Warning", message.toString(), AlertType.WARNING, false, previous, true);
		}
	}

	/**
	 * Edits a My Foods entry. In search results (isMatch) row 0 is the header and row r maps
	 * through matchIndexes; in a meal list each row is a food. Database foods can only change meal
	 * group; user foods used in a diary are refused; combined foods (group -2) open the editor.
	 */
	private void editItem(byte edit_mode, byte index, boolean isMatch) {
		// && binds tighter than ||: a row above 0 always qualifies, and row 0 only in a meal list
		// with edit_mode 0.
		if (index > 0 || edit_mode == 0 && !isMatch) {
			byte stateIndex = index;

			if (isMatch) {
				stateIndex = (byte) data.matchIndexes[index - 1];
			}

			if (data.foodIds[stateIndex] > 0) {
				if (edit_mode == 0) {
					showMealGroupPicker(stateIndex, true);
					return;
				}
			} else {
				if (accountStore.containsItem(data.foodIds[stateIndex], edit_mode)) {
					StringBuffer message = new StringBuffer();
					message.append("\"");
					message.append(data.foodNames[stateIndex]);
					message.append("\" has been saved in a Diary and cannot be edited.");
					showAlert("Warning", message.toString(), AlertType.WARNING, false, null, true);
					return;
				}

				pushScreen(menuList);

				if (edit_mode == 0 && data.currentGroupIds[stateIndex] == -2) {
					showFoodEditor(true, stateIndex, false);
				}
			}
		}
	}

	/**
	 * Saves a named user food from a form with the name at item 1; an edit passes
	 * data.currentFoodId as the code.
	 */
	private void saveItemName(final Form form, byte screen, boolean edit) {
		String name = ((TextField) form.get(1)).getString();
		if (name.equals("")) {
			showAlert("Error", "Enter a name", AlertType.ERROR, false, null, true);
		} else {
			String action = "Saved";
			String title = new StringBuffer().append("\"").append(name).append("\" saved.").toString();
			short code = 0;

			if (edit) {
				action = "Edited";
				title = new StringBuffer().append("\"").append(name).append("\" edited.").toString();
				code = data.currentFoodId;
			}

			accountStore.saveUserFood(name, code, screen, edit, false, false);
			Displayable previous = navigateBack((byte) -1);
			showAlert(action, title, AlertType.INFO, false, previous, true);
		}
	}
	/**
	 * Shows the screen used to edit/add a combined food.
	 * 
	 * @param edit true if editing an existing food, false if creating a new food
	 * @param food the position of the food to edit
	 * @param push true to keep the food parts already loaded instead of
	 *        loading the stored food
	 * @return the food editor form
	 */
	private Displayable showFoodEditor(
		boolean edit, byte food, boolean push) 
	{
		// Before the editor is built, saveCreatedFood is called with blank arguments, and
		// data.measureIds is then counted as the number of combined foods; at 50 a warning shows
		// instead of the editor.
		int maxCombined = 50;
		accountStore.saveCreatedFood(
			"", (byte)0, null, null, null, 0, false, true, false, false);
		byte totalCombined = 0;
		if (data.measureIds != null) {
			totalCombined = (byte)data.measureIds.length;
		}
		if (totalCombined >= maxCombined) {
			showAlert(
				"Warning", "Only up to " + maxCombined + 
				" combined items can be saved, please delete a combined" +
				" item from My Foods to proceed", AlertType.WARNING, false, 
				null, true);
		} else {
			TextField textName = null;
			ChoiceGroup groupMeals = null;
			// push true means returning from adding or editing a part, so the meal picked earlier
			// (data.noteMeal) is kept; otherwise meal group 4 is preset.
			byte mealType = push ? data.noteMeal : 4;
			String title;
			if (edit) {
				title = "Edit food";
				// Opening a stored combined food loads its parts into data through loadEntries and
				// remembers its id in data.editedFoodId for saveFood.
				if (!push) {
					String name = data.foodNames[food];
					short measureId = data.foodIds[food];
					data.editedFoodId = measureId;
					data.loadEntries(measureId);
					data.noteBody = name;
					mealType = data.selectedMeal;
				}
			} else {
				title = "Create New Food";
			}
			form = new Form(title);
			// The name comes from data.noteBody, which itemStateChanged keeps current, so a
			// rebuilt form keeps unsaved typing.
			String name = data.noteBody;
			textName = new TextField("Name: ", name, 30, 0x200000);
			// Items 0 (name) and 1 (meal) are read by saveFood by position.
			form.append(textName);
			groupMeals = new ChoiceGroup(
				"Meal:", ChoiceGroup.EXCLUSIVE, NutrientDatabase.mealNames, null);
			groupMeals.setSelectedIndex(mealType, true);
			data.noteMeal = mealType;
			form.append(groupMeals);
			// A button item: its default command goes to commandAction(Command, Item), which opens
			// the part search.
			StringItem stringItem = new StringItem("", "Add Food Parts...\n", 
				Item.BUTTON);
			stringItem.setDefaultCommand(addFoodCommand);
			stringItem.setItemCommandListener(this);
			form.append(stringItem);	
			form.append(new Spacer(form.getWidth(), 10));
			StringItem stringItemName = new StringItem("", "Food Parts:" , StringItem.PLAIN);
			form.append(stringItemName);
			form.append(new Spacer(form.getWidth(), 2));
			if (data.noteTexts != null && data.noteTexts.size() != 0 ) {
				StringItem stringItemFoodPart = null;
				String shortName = "";
				String stringMeasure = "";
				int noteTextsSize = data.noteTexts.size();
				for (int i = 0; i < noteTextsSize; i++) {
					shortName = (String)data.noteTexts.elementAt(i);
					stringMeasure = "(" + 
						formatNumber((
							(Float)(data.noteAmounts.elementAt(i))).floatValue(), 
								(byte)3 ) + "g) ";
					shortName = stringMeasure + (shortName);
					// Each part is labelled 'n:' with n counted from 1, and parseItemIndex turns
					// the label back into the Vector index. Example: '(150g) Rice' under label
					// '2:' is index 1.
					stringItemFoodPart = new StringItem(
						(i+1) + ":", shortName, Item.BUTTON);
					stringItemFoodPart.setDefaultCommand(editItemCommand);
					stringItemFoodPart.addCommand(deleteCommand);
					stringItemFoodPart.setItemCommandListener(this);
					form.append(stringItemFoodPart);
					form.append(new Spacer(form.getWidth(), 1));
				}
			} else {
				form.append("No foods have been added.");
			}
			// Set whether or not parts exist, so item commands and Save are handled as the
			// editor's.
			screenState = FOOD_ITEM_FORM;
			form.addCommand(backCommand);
			if (edit) {
				form.addCommand(saveEditCommand);
			} else {
				form.addCommand(saveCommand);
			}
			form.setCommandListener(this);
			form.setItemStateListener(this);
			display.setCurrent(form);
		}
		return form;
	}
	
	/**
	 * Saves a food part of the combined food.
	 * 
	 * @param form the form to save
	 * @param edit true if in edit mode, false if saving a new entry
	 */
	private void saveFoodPart(Form form, boolean edit) {
		// Saves food part when adding a new or updating an existing entry
		String textQuantity;
		// The quantity TextField is item 2 of the part form built by showFoodForm in My Foods
		// mode.
		float quantity = 0.0f;
		if ( !(textQuantity = ((TextField)form.get(2)).getString()).equals("") ) 
		{
			quantity = parseDecimal(textQuantity);
		}
		// Zero, empty or unreadable input is refused.
		if (quantity <= 0.0f) {
			showAlert("Error", "Quantity must be greater than 0", 
				AlertType.ERROR, false, null, true);
			return;
		} else {
			// Editing replaces the quantity of note data.selectedCode and keeps its text; adding
			// appends the food chosen in the result list under data.selectedCode with the ids set
			// by showFoodForm.
			if (edit) {
				data.updateNote(data.selectedCode, 
					(String)data.noteTexts.elementAt(data.selectedCode), 
					quantity, data.currentFoodId, data.currentFoodGroup);
			} else {
				data.addNote(data.foodNames[data.selectedCode], 
					quantity, data.currentFoodId, data.currentFoodGroup);
			}
			// Pops back past the part form, list and search screens to the editor, which
			// navigateBack rebuilds with the updated parts. Example: states 41, 72, 73, 74 on top;
			// navigateBack(41) pops down to 41.
			navigateBack(FOOD_ITEM_FORM);
		}
	}
	
	/**
	 * Removes the food part named by the given label from the combined food
	 * and returns to the food editor.
	 * 
	 * @param s the label of the chosen food part
	 */
	private void removeFoodPart(String s) {
		if (s != "") {
			// parseItemIndex turns the label into the index of the note to remove.
			data.removeNote(parseItemIndex(s));
			navigateBack(FOOD_ITEM_FORM);
		}
	}
	
	/**
	 * Selects a food item to edit.
	 * 
	 * @param s the label of the chosen food part
	 */
	private void selectFoodPart(String s) {
		// The editor form is pushed so the quantity form returns to it; an index outside the parts
		// list opens nothing.
		pushScreen(form);
		if (s != "") {
			int i = parseItemIndex(s);
			data.selectedCode = (short)i;
			if (i >= 0 && i < data.noteTexts.size()) {
				showFoodForm((byte)0, true, true);
			}
		}
	}
	
	/**
	 * Finds the selected item's index.
	 * 
	 * @param s a label starting with the 1-based item number and a colon
	 * @return the 0-based index, or -1 if it cannot be read
	 */
	private static byte parseItemIndex(String s) {
		// Reads the number before the colon and subtracts one, so '3:' gives 2; a prefix that is
		// not a number leaves -1.
		byte i = -1;
		if (s != "") {
			String index = s.substring(0, s.indexOf(":"));
			try {
				i = (byte)( Byte.parseByte(index) - 1 );
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return i;
	}
	
	/**
	 * Reads a decimal field's text. A phone lets a lone point or sign stand in the field; like
	 * an empty field, it reads 0, which the forms' checks then report.
	 * 
	 * @param s the field's text
	 * @return the value, or 0 if it cannot be read
	 */
	private static float parseDecimal(String s) {
		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return 0.0f;
		}
	}
	
	/**
	 * Saves a new combined food entry.
	 * @param form the food editor form
	 * @param edit true if an existing food is being edited
	 */
	private void saveFood(Form form, boolean edit) {
		// Saves the combined food being edited. It needs a name (item 0) and at least one part;
		// then each part not yet stored is saved as a user food, and the food is saved with the
		// part codes, types and amounts.
		String title;
		String message;
		String foodName = ((TextField)form.get(0)).getString();
		ChoiceGroup groupMeals = (ChoiceGroup)form.get(1);
		byte mealType = (byte)(groupMeals.getSelectedIndex());
		int totalNoteEntries = 0;
		if (data.noteTexts != null) {
			totalNoteEntries = data.noteTexts.size();
		}
		if (foodName.equals("")) {
			showAlert(
				"Error", "Enter a food name.", AlertType.ERROR, false, null, 
					true);
			return;
		} else if (totalNoteEntries == 0) {
			showAlert("Error", "No items have been added to this food.", 
				AlertType.ERROR, false, null, true);
			return;
		} else {
			short noteCode;
			short noteType;
			for (byte i = 0; i < totalNoteEntries; i++) {
				noteCode = ((Short)data.noteCodes.elementAt(i)).shortValue();
				noteType = ((Short)data.noteTypes.elementAt(i)).shortValue();
				String shortName = (String)data.noteTexts.elementAt(i);
				// A part with code <= 0 and type 0 is stored by name through saveUserFood, and the
				// returned id replaces its code so the saved food refers to it.
				if (noteCode <= 0 && noteType == 0) {
					short measureId = accountStore.saveUserFood(
						shortName, 0, (byte)0, false, false, false);
					data.noteCodes.setElementAt(new Short(measureId), i);
				}
			}
			short entryId = 0;
			// An edit passes data.editedFoodId as the entry id; a new food passes 0.
			if (edit) {
				entryId = data.editedFoodId;
			}
			accountStore.saveCreatedFood(
				foodName, mealType, data.noteCodes, data.noteTypes, 
				data.noteAmounts, entryId, false, false, false, edit);
			Displayable displayable = null;
			title = "Saved";
			message = "\"" + foodName + 
				"\" saved and can be consumed from \"My Foods\".";
			// An edit returns to the rebuilt My Foods menu; a new food returns to the consume menu
			// (state 3).
			if (edit) {
				title = "Edited";
				message = "\"" + foodName + 
					"\" edited and can be consumed from \"My Foods\".";
				displayable = navigateBack(MY_FOODS_MENU);
			} else {
				displayable = navigateBack((byte)3);
			}
			showAlert(title, message, AlertType.INFO, false, displayable, true);
		}
	}
	
	/**
	 * Rows 0 to 5 go to handlePersonalMenu in this order.
	 */
	private void showPersonalMenu() {
		String title = "Personal";
		String lists[] = new String[] {
			"Personal Information", "Body Data","Kcal Projection", 
				"Units Settings", "Advanced Mode", "Reset Application"};
		String listImages[] = new String[] {
			"house.png", "person.png", "binoc_s.png", "spanner_s.png", 
				"spanner_s.png", "myitem.png"};
		Command cmds[] = new Command[] { selectCommand, backCommand };
		menuList = 
			createList(title, lists, listImages, cmds, false, false);
		screenState = 25;
		display.setCurrent(menuList);
	}
	
	private void handlePersonalMenu(byte selection) {
		// The menu is pushed once here so each form below returns to it.
		pushScreen(menuList);
		switch (selection) {
			case 0:
				showPersonalInfoForm();
				break;
			case 1:
				showBodyDataMenu();
				break;
			case 2:
				showKcalProjection();
				break;
			case 3:
				showUnitsSettings();
				break;
			case 4:
				showAdvancedMode();
				break;
			case 5:
				confirmReset();
		}
	}
	
	/**
	 * Shows the personal section that includes a user's name, birth date, 
	 * and gender.
	 */
	private void showPersonalInfoForm() {

		// loadPersonalInfo fills bodyData.name, birthDate and gender; they are copied and the
		// cache cleared. Items 0 name, 1 birth date and 2 gender are read back by savePersonalInfo
		// by position.
		form = new Form("Personal");		
		accountStore.loadPersonalInfo(); // load personal information
		String userName = bodyData.name;
		int userBirthDate = bodyData.birthDate; // seconds since Jan 1 1970
		byte userGender = bodyData.gender;
		bodyData.clear();
			
		// Creates and append a new TextField for the name input
		TextField textName = new TextField(
			"Name:", userName, 50, TextField.ANY);
		form.append(textName);
		
		// Creates and append a new DateField for the date of birth input
		DateField dateField = new DateField(
			"Date of birth: ", DateField.DATE);
		// Stored birth dates are seconds since the epoch; 0 means none and leaves the field empty.
		if (userBirthDate != 0) {
			Date date = new Date((long)userBirthDate * 1000);
			dateField.setDate(date);
		}
		form.append(dateField);
		
		// Creates and append a new ChoiceGroup for the gender input
		ChoiceGroup groupGender = new ChoiceGroup(
			"Gender:", ChoiceGroup.EXCLUSIVE, BodyData.genderNames, null);
		// Gender code 0 selects the first choice, any other value the second.
		if (userGender == 0) {
			groupGender.setSelectedIndex(0, true);
		} else {
			groupGender.setSelectedIndex(1, true);
		}
		form.append(groupGender);
		
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		screenState = 26;
		display.setCurrent(form);
	}
	
	/**
	 * Saves the personal information entered in the form.
	 * 
	 * @param form the personal information form
	 */
	private void savePersonalInfo(Form form) 
	{
		// Saves the information for the Personal section
		Date date = null;
		String name;
		int birthDate = 0;	
		
		// An empty date field gives null and stores birth date 0; gender is 1 for the second
		// choice and 0 otherwise.
		name = ((TextField)form.get( 0 )).getString();		

		if ( (date = ((DateField)form.get(1)).getDate()) != null) {
			birthDate = (int)(date.getTime() / 1000L);
		} else {
			birthDate = 0;
		}
		
		int choiceIndex = ((ChoiceGroup) form.get(2)).getSelectedIndex();
		byte gender = 0;
		if (choiceIndex == 1) {
			gender = 1;
		}
		
		accountStore.savePersonalInfo(name, birthDate, gender);
				
		Displayable displayable = this.navigateBack((byte)-1);
		showAlert("Saved", "Information Saved", AlertType.INFO, false, 
		displayable, true);
	}
	
	/**
	 * Shows Body Data with current values in the row labels, or the gender prompt when
	 * loadPersonalInfo returns true, in which case it returns null. Type 2 rows show for everyone
	 * and type 0 or 1 rows only for the matching gender.
	 */
	private Displayable showBodyDataMenu() {
		Displayable displayable;
		boolean showPrompt = accountStore.loadPersonalInfo();
		byte gender = bodyData.gender;
		bodyData.clear();		
		if (showPrompt) {
			showGenderPrompt();
			displayable = null;
		} else {
			// Called with its last flag true before bodyData.values is read, as the summary and
			// projection screens also do.
			accountStore.saveBodyData(0.0f, 0.0f, (byte)0, true);
			byte count = 0;
			byte i;
			// Counts the rows shown so the arrays are sized exactly; the fill loop below uses the
			// same conditions.
			for (i = 0; i < BodyData.types.length; i++) {
				if (BodyData.types[i] == 2) {
					count++;
				} else if (BodyData.types[i] == gender) {
					count++;
				}
			}
			String lists[] = new String[count];
			bodyData.itemIndexes = new byte[count];
			boolean showItem = false;
			byte listIndex = 0;
			StringBuffer labelBuffer = new StringBuffer();
			float values[] = null;
			byte selectedUnit;
			// bodyData.values holds each measurement at label index + 1 and the weight target at
			// 0, so label 0 shows values[1] and, below, its target values[0].
			for (i = 0; i < BodyData.labels.length; i++) {
				byte type;
				if ((type = BodyData.types[i]) == 2) {
					showItem = true;
				} else {
					if (type == 0 && gender == 0) {
						showItem = true;
					} else if (type == 1 && gender == 1) {
						showItem = true;
					}
				}
				if (showItem) {
					// Unit per measurement: the saved unit, or the default when loadUnit returns
					// -1.
					selectedUnit = 
						accountStore.loadUnit((int)i);
					if (selectedUnit == -1) {
						selectedUnit = bodyData.defaultUnits[i];
					}
					// itemIndexes records the label index for each list row.
					bodyData.itemIndexes[listIndex] = i;
					labelBuffer.append(BodyData.labels[i]);
					labelBuffer.append(": ");
					values = unitConverter.splitValue(
						bodyData.values[i + 1], selectedUnit);
					// Units 11 and 12 are split into two parts (feet and inches, stones and
					// pounds, going by their field labels) and formatted by formatDualUnit;
					// splitValue converts the stored value into the unit first.
					if (selectedUnit == 12 || 
						selectedUnit == 11) 
					{
						labelBuffer.append(
							this.formatDualUnit(
								values, selectedUnit));
					} else {
						labelBuffer.append(
							this.formatNumber(values[0], (byte)3));
						labelBuffer.append(
							unitConverter.unitSymbols[selectedUnit]);
					}
					if (i == 0) {
						values = unitConverter.splitValue(
							bodyData.values[0], selectedUnit);
						labelBuffer.append("  target: ");
						if (selectedUnit == 12 || 
							selectedUnit == 11) 
						{
							labelBuffer.append(
								this.formatDualUnit(
									values, selectedUnit));
						} else {
							labelBuffer.append(
								this.formatNumber(values[0], (byte)3));
							labelBuffer.append(
								unitConverter.unitSymbols[selectedUnit]);
						}
					} 
					lists[listIndex++] = labelBuffer.toString();
					// The buffer is emptied and reused for the next row.
					labelBuffer.delete(0, labelBuffer.length());
					showItem = false;
				}
			}
			Command cmds[] = new Command[] { selectCommand, backCommand };
			String title = "Body Data";
			String listImages[] = new String[] { "person.png" };
			menuList = 
				createList(title, lists, listImages, cmds, false, false);
			display.setCurrent(menuList);
			screenState = BODY_DETAILS;
			displayable = menuList;
		}
		return displayable;
	}
	
	/**
	 * Shows the input form for one measurement. Item 0 is a prompt; a split unit (11 or 12) adds a
	 * bold heading and two fields, other units one field. Weight (label 0) repeats this for its
	 * target, and each label but 6 ends with a unit choice. saveBodyData and itemStateChanged
	 * depend on this order.
	 */
	private void showMeasurementForm(byte item) {
		pushScreen(menuList);
		String name;
		String value = "";
		String target = "";
		String valueInch = "";
		String targetInch = "";
		StringBuffer labelBuffer = new StringBuffer();
		byte i = bodyData.getIndex(item);
		byte selectedUnit;
		// The unit saved for this measurement, or its default.
		if ( (selectedUnit = accountStore.loadUnit((int)i)) == -1) {
			selectedUnit = bodyData.defaultUnits[i];
		}
		float[] values = 
			unitConverter.splitValue(bodyData.values[(i + 1)], selectedUnit);
		// values[0] fills the first field and values[1] the second field of a split unit.
		value = formatNumber(values[0], (byte)3);
		if (selectedUnit == 11 || 
			selectedUnit == 12) 
		{
			valueInch = formatNumber(values[1], (byte)3);
		}
		if (i == 0) {
			values = unitConverter.splitValue(bodyData.values[0], selectedUnit);
			target = formatNumber(values[0], (byte)3);
			if (selectedUnit == 11 || 
				selectedUnit == 12) 
			{
				targetInch = formatNumber(values[1], (byte)3);
			}
		}
		name = BodyData.labels[i];
		form = new Form(name);
		form.append("Enter a measurement value:\n");
		labelBuffer.append(BodyData.labels[i]);
		labelBuffer.append(" (");
		labelBuffer.append(unitConverter.unitSymbols[selectedUnit]);
		labelBuffer.append("):");
		if (selectedUnit != 11 && 
			selectedUnit != 12) 
		{
			TextField textValue = new TextField(
				labelBuffer.toString(), value, 20, TextField.DECIMAL);
			form.append(textValue);
		} else {
			String label1 = "Ft:";
			String label2 = "In:";
			// Unit 12 uses St/Lb fields, unit 11 Ft/In.
			if (selectedUnit == 12) {
				label1 = "St:";
				label2 = "Lb:";
			}
			StringItem stringItem = new StringItem(
				"", labelBuffer.toString() + "\n");
			stringItem.setFont(Font.getFont(
				Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			form.append(stringItem);
			TextField textFeet = new TextField(
				label1, value, 10, TextField.DECIMAL);
			form.append(textFeet);
			TextField textInches = new TextField(
				label2, valueInch, 10, TextField.DECIMAL);
			form.append(textInches);
		}
		if (i == 0) {
			labelBuffer.delete(0, labelBuffer.length());
			labelBuffer.append("Weight Target");
			labelBuffer.append(" (");
			labelBuffer.append(unitConverter.unitSymbols[selectedUnit]);
			labelBuffer.append("):");
			if (selectedUnit != 11 && 
				selectedUnit != 12) 
			{
				TextField textTarget = new TextField(
					labelBuffer.toString(), target, 10, TextField.DECIMAL);
				form.append(textTarget);
			} else {
				String label1 = "Ft:";
				String label2 = "In:";
				if (selectedUnit == 12) {
					label1 = "St:";
					label2 = "Lb:";
				}
				StringItem title = 
					new StringItem("", labelBuffer.toString() + "\n");
				title.setFont(Font.getFont(
					Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				form.append(title);
				TextField text1 = 
					new TextField(label1, target, 10, TextField.DECIMAL);
				form.append(text1);
				TextField text2 = 
					new TextField(label2, targetInch, 10, TextField.DECIMAL);
				form.append(text2);
			}
			ChoiceGroup groupUnits = 
				createUnitChoice(BodyData.labels[i], bodyData.weightUnits, 
					selectedUnit);
			form.append(groupUnits);	
		} else if (i == 1) {
			ChoiceGroup groupUnits = 
				createUnitChoice(BodyData.labels[i], bodyData.heightUnits, 
					selectedUnit);
			form.append(groupUnits);
		} else if (i != 6) {
			ChoiceGroup groupUnits = 
				createUnitChoice(BodyData.labels[i], bodyData.otherUnits, 
					selectedUnit);
			form.append(groupUnits);
		} 
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.setItemStateListener(this);
		form.setCommandListener(this);
		screenState = MEASUREMENT_INPUT_FORM;
		display.setCurrent(form);
	}
	
	/**
	 * Creates a unit choice group
	 * @param name  name of unit group
	 * @param index the units offered in the group
	 * @param key   the unit to select
	 * @return ChoiceGroup unit group selected
	 */
	private ChoiceGroup createUnitChoice(String name, byte[] index, byte key) {
		// Lists the names of the given unit codes and selects the position of key; if key is not
		// among them, position 0 stays selected.
		byte selected = 0;
		String lists[] = new String[index.length];
		for (byte i = 0; i < index.length; i++) {
			lists[i] = unitConverter.unitNames[index[i]];
			if (index[i] == key) {
				selected = i;
			} 
		}
		ChoiceGroup group = new ChoiceGroup(
			(name +  " Units:"), ChoiceGroup.EXCLUSIVE, lists, null);
		group.setSelectedIndex(selected, true);
		return group;
	}
	
	/**
	 * Reads the measurement form back. A StringItem at item 1 marks a split unit with two fields;
	 * weight (mode 0) then has its target in the same shape, and the unit choice follows. Both
	 * parts are combined into one stored value in the chosen unit.
	 */
	private void saveBodyData(Form form) {
		float target1 = 0.0f;
		float target2 = 0.0f;
		float value = 0.0f;
		float valueInch = 0.0f;
		int valueIndex = 1;
		String text;
		byte unitSaved;
		byte type = bodyData.mode;
		if (form.get(1) instanceof StringItem) {
			// a heading item precedes the two value fields
			valueIndex = 2;
			if (! (text = ((TextField)form.get(valueIndex++)).getString()).equals(
				"")) 
			{
				value = parseDecimal(text);
			}
			if (! (text = ((TextField)form.get(valueIndex++)).getString()).equals(
				"")) 
			{
				valueInch = parseDecimal(text);
			}
		} else {
			text = ((TextField)form.get(valueIndex++)).getString();
			if (!text.equals("")) {
				value = parseDecimal(text);
			}
		}
		// Only weight has a target; its fields start where the value fields ended.
		if (type == 0) {
			if (form.get(valueIndex) instanceof StringItem) {
				valueIndex++;
				if (! (text = ((TextField)form.get(valueIndex++)).getString()).equals
					("")) 
				{
					target1 = parseDecimal(text);
				}
				if (! (text = ((TextField)form.get(valueIndex++)).getString()).equals
					("")) 
				{
					target2 = parseDecimal(text);
				}
			} else {
				String targetString = 
					((TextField)form.get(valueIndex++)).getString();
				if (!targetString.equals("")) 
				{
					target1 = parseDecimal(targetString);
				}
			}
		}
		// Measurement 6 has no unit choice on its form and is saved with unit 10.
		if (type == 6) {
			// this measurement has no unit choice
			unitSaved = 10;
		} else {
			if (type == 0) {
				unitSaved = 
					(byte)(bodyData.weightUnits[((ChoiceGroup)form.get(valueIndex)).getSelectedIndex()]);
			} else if (type == 1) {
				unitSaved = (byte)
					(bodyData.heightUnits[((ChoiceGroup)form.get(valueIndex)).getSelectedIndex()]);
			} else {
				unitSaved = (byte)
					(bodyData.otherUnits[((ChoiceGroup)form.get(valueIndex)).getSelectedIndex()]);
			}
		}
		// combineValue merges the two parts (the second is 0 for a single field) using the chosen
		// unit code.
		float weight = unitConverter.combineValue(value, valueInch, unitSaved);
		float target = unitConverter.combineValue(target1, target2, unitSaved);
		accountStore.saveBodyData(weight, target, type, false);
		Displayable displayable = navigateBack((byte)-1);
		showAlert("Body Data Saved", "Information Saved", AlertType.INFO, false, 
			displayable, true);
	}
	
	/** 
	 * Prompts the user to enter a gender for use in other Body Data items.
	 */
	private void showGenderPrompt() {
		// Item 1 is the gender choice read by saveGender; Continue leads there, Back returns.
		form = new Form("Gender not saved");
		form.append("Please enter your gender before continuing:\n");
		ChoiceGroup groupGender = new ChoiceGroup(
		"Gender:", ChoiceGroup.EXCLUSIVE, BodyData.genderNames, null);
		form.append(groupGender);
		form.addCommand(continueCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		screenState = 27;
		display.setCurrent(form);
	}
	
	/**
	 * Saves the gender index.
	 * 
	 * @param form the gender prompt form
	 * @param updateScreen true if the Body Data screen is to be shown afterwards
	 */
	private void saveGender(Form form, boolean updateScreen) {
		int choiceIndex = ((ChoiceGroup) form.get(1)).getSelectedIndex();
		byte gender = 0;
		if (choiceIndex == 1) {
			gender = 1;
		}
		// Passes an empty name and birth date 0 along with the gender.
		accountStore.savePersonalInfo("", 0, gender);
		if (updateScreen) {
			showBodyDataMenu();
		}
	}
	
	/**
	 * Reuses the body data list with removeAll and the spanner icon, then appends Blood Glucose as
	 * the last row; showDefaultUnitChooser recognises that row by its position. If the icon fails
	 * to load the row is not appended.
	 */
	private void showUnitsSettings() {
		try {
			showBodyDataList("Units Settings", (byte)49, 
				true, true, false);
			menuList.append("Blood Glucose", Image.createImage("/images/reader.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Rows 0 to 4 are handled by handleConnectMenu; state 51 is also where onConnectResult
     * returns.
     */
    private void showSyncMenu() {
        menuList = createList("Brightleaf Connect", new String[]{
            "Help", "Username", "Upload Diaries", "Download Plans/Limits", "Update My Foods"}, new String[]{
            "help_s.png", "myitem.png", "up.png", "down.png", "updown.png"}, new Command[]{
            selectCommand, backCommand}, false, false);
        screenState = 51;
        display.setCurrent(menuList);
    }
    
    private void handleConnectMenu(byte index) {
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
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    /**
     * Items 1 and 2 (username and password) are read by saveCredentials; loadClinic gives null
     * when nothing is stored, otherwise the username at element 0.
     */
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
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = 52;
        display.setCurrent(form);
    }
    
    /**
     * Both fields are required. The connect row still selected in menuList decides what follows:
     * row 1 only saves, rows 2 to 4 go on with the upload, download or update that asked for a
     * login.
     */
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
    
    /**
     * Without stored credentials the login form opens first; its Save then starts this sync.
     */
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
    
    /**
     * Runs a sync on its own thread behind a progress screen. Code 0 uploads diaries, 1 downloads
     * plans and limits, 2 updates My Foods, as chosen in the connect menu.
     */
    private void startSync(byte code) {
        ProgressScreen ls = new ProgressScreen();
        // Cancel here is the one Cancel that commandAction passes to cancelSync.
        ls.addCommand(cancelCommand);
        ls.setCommandListener(this);
        syncTask = new SyncTask(this, accountStore, bodyData, data, ls, code);
        screenState = SYNC_PROGRESS;
        display.setCurrent(ls);
        syncThread = new Thread(syncTask);
        syncThread.start();
    }
    
    /**
     * Called with the outcome of a sync: pops back to the connect menu (state 51), which
     * navigateBack makes menuList, and shows the message over it.
     */
    public final void onConnectResult(String message) {
        navigateBack((byte)51);
        showAlert("Connect Result", message, AlertType.INFO, false, menuList, true);
        screenState = 51;
        System.gc();
    }
    
    /**
     * Asks the task to stop, interrupts its thread, drops both references and pops back to the
     * screen pushed before the sync, the connect menu.
     */
    private void cancelSync() {
        if(syncTask != null) syncTask.cancel();
        if(syncThread != null) syncThread.interrupt();
        syncTask = null;
        syncThread = null;
        System.gc();
        navigateBack((byte)-1);
    }
    
    /**
     * Rows 0 to 5 go to handleHelpMenu in this order.
     */
    private void showHelpMenu() {
        String[] imageNames = {"help_s.png"};
        String[] listItems = {"Abbreviations", "About", "Menu Options", "Measurements", "Nutrients", "Portions"};
        Command[] commands = {selectCommand, backCommand};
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
    
    /**
     * For each measurement group, a bold heading followed by its options, one per line.
     */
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
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    /**
     * loadGdaValues returns nutrient codes counted from 1; each is matched to nutrientNames[code -
     * 1], so code 4 names nutrientNames[3].
     */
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
        Command[] commands = {selectCommand, backCommand};
        menuList = createList("Nutrients", nutrients, imageNames, commands, false ,false);
        screenState = 88;
        display.setCurrent(menuList);
    }
    
    private void showNutrientInfo(byte index) {
        pushScreen(menuList); // Add current screen to navigation stack
        
        // Load data
        data.loadGdaFiltered((short)data.gdaCodes[index]);
        
        // The row index also indexes data.gdaCodes, as the list was built in that order;
        // loadGdaFiltered fills gdaDetail, gdaLabel and gdaNote, shown under the three headings.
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
        
        form.addCommand(backCommand);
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
        // titles and messages are parallel arrays; showInfoForm pairs them by position.
        showInfoForm("Abbreviations", titles, messages);
    }
    
    private void showAbout() {
        form = new Form("About");
        // Title, version and support address come from application properties.
        form.append(getTitle()+" version "+getVersion()+" \u00A9 2007 Brightleaf Wellness Labs. Patents Pending.");
        form.append(new Spacer(form.getWidth(), 10));
        form.append("For support go to "+getInfoUrl());
        form.append(new Spacer(form.getWidth(), 10));
        form.append("The Composition of Foods 6th Edition -FSA-C Crown copyright. ");
        form.append("Reproduced with the permission of the Controller of HMSO and Queen's Printer for Scotland. ");
        form.append("Users of this product have no right to supply, publish or sell the Crown copyright material to others without the written consent of the Controller.");
        form.addCommand(backCommand);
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
    
    /**
     * Writes 'topic: description' per entry; descriptions must be at least as long as topics.
     */
    private void showInfoForm(String title, String[] topics, String[] descriptions) {
        form = new Form(title);
        for(byte i=0; i<topics.length; i++){
            form.append(new StringItem(topics[i]+": ", descriptions[i]+"\n"));
        }
        
        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }
    
    /**
     * Shows the shared alert after pending screen changes. A confirmation alert gets OK and Cancel
     * and this controller as listener, so OK reaches commandAction with the alert as displayable;
     * an information alert keeps only OK and no listener, so the platform's default listener
     * dismisses it. modal false removes Cancel even from a confirmation.
     */
    private void showAlert(String title, String text, AlertType type, boolean confirmation, Displayable returnTo, boolean modal) {
        if(alert == null) alert = new Alert(title);
        alert.setTitle(title);
        alert.setType(type);
        alert.setString(text);
        alert.setTimeout(Alert.FOREVER);
        
        if(confirmation){
            // addCommand ignores a command the displayable already has, so repeated calls do not
            // stack buttons.
            alert.addCommand(okCommand);
            alert.addCommand(cancelCommand);
            alert.setCommandListener(this);
        }else{
            // Removed then added again so an information alert ends with OK only.
            alert.removeCommand(cancelCommand);
            alert.removeCommand(okCommand);
            alert.addCommand(okCommand);
            alert.setCommandListener(null);
        }
        
        if(!modal) alert.removeCommand(cancelCommand);
        
        // after the screen changes already queued, which would otherwise cover the alert
        final Displayable next = returnTo;
        display.callSerially(new Runnable() {
            public void run() {
                // With a next screen the alert returns there when dismissed; without one it
                // returns to the screen current before it.
                if(next != null){
                    display.setCurrent(alert, next);
                }else{
                    display.setCurrent(alert);
                }
            }
        });
    }
    
    /**
     * Saves the screen being left with the current screenState, unless it is already on the stack
     * (search gives -1 when absent), so a list reached again is not stored twice. Callers push
     * before changing screenState; pushing afterwards would store the new state.
     */
    private void pushScreen(Displayable screen) {
        int index = screenStack.search(screen);
        if(index == -1){
            screenStack.push(screen);
            stateStack.push(new Byte(screenState));
        }
    }
    
    /**
     * Builds an implicit list with this controller as listener. Images: one name per item, or one
     * name shared by all; any other count, or a failed load, gives no images, and an empty name
     * leaves that row without one. Example: four items with ['12.png'] load the image once and use
     * it four times.
     */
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
        // fit wraps long rows; small sets a small font on each row.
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
    
    /**
     * Inserting rows does not apply the font, so the small font is set again on each row.
     */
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
    
    /**
     * Formats a time in seconds as a date. write false gives 'dd/mm' with zero padding, write true
     * 'dd MonthName'; series appends the year with the same separator. Example: day 5 of month
     * index 2 gives '05/03', or '05 March'.
     */
    private static String formatDate(long timestamp, boolean series, boolean write) {
        // Get the date from the given timestamp
        Calendar calendar = Calendar.getInstance();
        // Seconds times 1000 gives the milliseconds Date expects.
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
            // Calendar months count from 0, so one is added for the number.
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
    
    /**
     * Formats 'HH:mm'. With seconds true the value is seconds into today and is added to today's
     * midnight first; otherwise it is seconds since the epoch. Example: 34200 with seconds true
     * gives '09:30'.
     */
    private static String formatTime(long timestamp, boolean seconds) {
        Calendar calendar = Calendar.getInstance();
        if(seconds){
            int second = calendar.get(Calendar.SECOND);
            int minute = calendar.get(Calendar.MINUTE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            
            // sec is the time since midnight now; subtracting it from now gives midnight.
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
    
    /**
     * Rounds to the given number of decimals by adding 0.5 and truncating, then trims a trailing
     * '.0'. Example: 2.34567 with 3 digits gives 2345.67 + 0.5, truncated to 2346, so '2.346'; 5.0
     * gives '5'. Truncation is toward zero, so -1.2345 gives -1.234.
     */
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
        // String.valueOf prints whole doubles with '.0', which is cut off.
        String str = String.valueOf(number);
        if(str.endsWith(".0")) str = str.substring(0, str.length()-2);
        return str;
    }
    
    public final String getVersion() {
        // getAppProperty reads the application descriptor or manifest and returns null when the
        // key is missing.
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
        // Remembers the current screen so startUp can restore it on resume.
        pausedScreen = display.getCurrent();
    }
    
    /**
     * Chooses the first screen: the welcome screen on a first run, otherwise the main menu with
     * the saved basic-mode flag. On the first call display is null, so the display is fetched and
     * a splash screen leads to that screen; on later calls the paused screen is restored if there
     * is one.
     */
    public final void startUp() {
        System.out.println("**** App starting ****");
        Displayable screen;
        
        // Choose the first screen
        if(accountStore.isFirstRun()){
            screen = createWelcomeScreen();
        }else{
            mainMenu.load();
            screen = mainMenu;
            basicMode = accountStore.isBasicMode();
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
        // Clears the display, logs, and tells the platform the MIDlet has ended.
        display.setCurrent(null);
        logDestroyed();
        ((MIDlet)app).notifyDestroyed();
    }

    /**
     * Runs a Food menu row after pushing the menu: consume (the state 3 list of groups), meal
     * plan, nutrient limits, tracked foods.
     */
    private void handleFoodMenu(byte code) {
        pushScreen(menuList);

        switch (code) {
            case 0:
                showItemList(data.getTopGroupNames(), "Food", "Foods", (byte)3, (byte)0);
                return;

            case 1:
                showMealPlan("Meal Plan", (byte)0);
                return;

            case 2:
                buildNutrientLimitList((byte)2, "Nutrient", data.nutrientNames, NUTRIENT_LIMITS);
                return;

            case 3:
                buildTrackedFoodList((byte)0, TRACKED_FOODS);
                break;

            default:
                break;
        }
    }



    // Description
    // -----------
    // Shows a list of foods in the currently selected food group.

    private void showFoodGroup(String name) {
        // Lists the foods for a group name. After a search over all foods (data.searchedAllFoods)
        // the list is state 6 and offers Add to My Foods; otherwise state 7, whose rows are
        // subgroups opened by name again. An empty group shows a placeholder row.
        pushScreen(menuList);
        String[] names;

        // Load the names for the food level.
        names = data.getFoodsForGroup(name);
        if (names == null || names.length == 0) names = new String[] { "No foods in group" };

        String[] imageURLs = null;
        int state = 7;
        Command[] groupCommands;

        if (data.searchedAllFoods) {
            state = 6;
            groupCommands = new Command[] { selectCommand, addToMyFoodsCommand, backCommand };
        }
        else {
            groupCommands = new Command[] { selectCommand, backCommand };
            imageURLs = new String[] { data.levels[0] + ".png" };
        }

        menuList = createList("Food", names, imageURLs, groupCommands, false, false);
        screenState = (byte)state;
        display.setCurrent(menuList);
    }


    // Description
    // -----------
    // Shows a form for entering an amount and quantity of a food, either to consume it,
    // to edit a consumed food, or to add or edit a food in "My Foods".

    private void showFoodForm(byte index, boolean editScreen, boolean editMyFoods) {
        // Pushes the screen under the form: the food editor when editing a part's quantity,
        // otherwise the current list.
        if (editScreen && editMyFoods) pushScreen(form);
        else pushScreen(menuList);

        // Three modes: edit a diary entry (editScreen only; index is the diary row), edit a part's
        // quantity (both flags; the part is data.selectedCode), or new (index is a row of
        // data.foodIds), which consumes or, with editMyFoods, adds a part.
        String amountValue = "1", quantityValue = "100";
        String noteText = "";
        long mealTime = 0;
        int timeUnit = 0;
        boolean compositeFood = false, partsFood = false;
        short foodCode, groupCode;
        String formTitle, itemName;

        if (editScreen && !editMyFoods) {
            // Editing a consumed food.
            data.selectedFood = (short)index;
            foodCode = data.nutrientCodes[index];
            groupCode = data.nutrientSubCodes[index];
            formTitle = "Edit Food";

            if (data.nutrientCodes[index] > 0) {
                // Load the nutrient values for the selected food item.
                data.loadNutrientValues(data.nutrientCodes[index]);
            }
            amountValue = formatNumber(data.minAmounts[index], (byte)3);
            quantityValue = formatNumber(data.maxAmounts[index], (byte)3);
            // sortKeys are seconds; Date needs milliseconds.
            mealTime = data.sortKeys[index] * 1000;
            itemName = data.getFoodName(foodCode, groupCode, true, (byte)0, false);
            timeUnit = DateField.TIME;
        }
        else if (editScreen && editMyFoods) {
            // Editing the quantity of the selected entry.
            foodCode = (Short)data.noteCodes.elementAt(data.selectedCode);

            if (foodCode > 0) {
                data.loadNutrientValues(foodCode);
            }
            groupCode = (Short)data.noteTypes.elementAt(data.selectedCode);
            quantityValue = formatNumber(((Float)data.noteAmounts.elementAt(data.selectedCode)).floatValue(), (byte)3);
            itemName = (String)data.noteTexts.elementAt(data.selectedCode);
            formTitle = "Edit Quantity";
        }
        else {
            foodCode = data.foodIds[index];
            groupCode = data.getGroupId((short)index);
            // The quantity saved for this food earlier, formatted like the defaults so the strings
            // can be compared.
            String savedValue = formatNumber(accountStore.getSavedFoodValue(foodCode, (byte)0), (byte)3);

            // Portion choice: group -1 takes the saved value; group -2 (combined) only when adding
            // a part; others compare the saved value with 100 and with the standard portion in
            // foodCategories. Example: saved '100' and standard '30' give quantity 30 with the
            // note '* ' plus the portion name.
            if (groupCode != -1) {
                if (groupCode != -2 || groupCode == -2 && editMyFoods) {
                    String defaultValue = "";

                    if (data.foodCategories != null) {
                        defaultValue = formatNumber(data.foodCategories[index], (byte)3);
                    }

                    // A saved value that is neither 100 nor the standard is shown as the user's
                    // own portion.
                    if (!savedValue.equals("100") && !savedValue.equals(defaultValue)) {
                        // The user has saved an own portion for this food.
                        noteText = "* User Portion";
                        quantityValue = savedValue;
                    }
                    else if (groupCode != -2 &&
                             (quantityValue.equals("0") ||
                              quantityValue.equals("") ||
                              quantityValue.equals("100")) &&
                             data.foodSubIds != null) {
                        // Use the standard portion of the food.
                        quantityValue = defaultValue;
                        noteText = "* " + portionName(data.foodSubIds[index]);
                    }
                }
            }
            else {
                quantityValue = savedValue;
            }

            if (editMyFoods) formTitle = "Add food to my food";
            else formTitle = "Consume Food";

            // getAmounts loads amounts for this row, and selectedCode remembers the row for
            // saveFoodPart.
            data.getAmounts(index);
            data.selectedCode = (short)index;
            itemName = data.foodNames[index];
            mealTime = System.currentTimeMillis();
            timeUnit = DateField.DATE_TIME;
        }
        // These three fields carry the food to saveConsumption, saveFoodPart,
        // showNutrientsForQuantity and the limit warnings.
        data.lastQuery = itemName;
        data.currentFoodId = foodCode;
        data.currentFoodGroup = groupCode;

        // Negative ids are user foods; group -2 marks a food made of parts.
        if (foodCode < 0) compositeFood = true;
        if (groupCode == -2) partsFood = true;

        // Create a new screen.
        form = null;
        // Layout read by position elsewhere: 0 name, 1 How Many (a spacer in My Foods mode), 2
        // quantity (a spacer for part foods), 3 note (a spacer for part foods), 4 consume time
        // (not in My Foods mode), then the My Foods choice or notice.
        form = new Form(formTitle);

        // Food's name.
        form.append(itemName + "\n");

        if (editMyFoods) {
            form.append(new Spacer(form.getWidth(), 1));
        }
        else {
            // Form field for the amount of food to be consumed.
            TextField amountField = new TextField("How Many?", amountValue, 8, TextField.DECIMAL);
            form.append(amountField);
        }

        if (partsFood) {
            // Spacers take the place of the quantity field.
            form.append(new Spacer(form.getWidth(), 1));
            form.append(new Spacer(form.getWidth(), 1));
        }
        else {
            // Form field for the quantity of food.
            String quantityName = "Quantity (g)";

            // Drinks are entered in ml, other foods in g.
            if (NutrientDatabase.isDrinkGroup(groupCode)) quantityName = "Quantity (ml)";
            TextField quantityField = new TextField(quantityName, quantityValue, 8, TextField.NUMERIC);
            form.append(quantityField);
            form.append(noteText + "\n");
        }

        if (editMyFoods == false) {
            // Form field for the time of consumption.
            DateField timeField = new DateField("Consume Time: ", timeUnit);
            timeField.setDate(new Date(mealTime));
            form.append(timeField);
        }

        // Only plain database foods being consumed can be added to My Foods from this form.
        if (editMyFoods == false && partsFood == false && compositeFood == false) {
            if (accountStore.savedFoodExists(foodCode, (byte)0)) {
                form.append("This food is currently in My Foods.\n");
            }
            else {
                // Let the user choose whether to add the food to "My Foods" as well.
                ChoiceGroup addGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] { "Also add to My Foods" }, null);
                addGroup.setSelectedIndex(0, false);
                form.append(addGroup);
            }
        }

        if (partsFood) {
            // This call with the food's code and the true flag is made before data's entry arrays
            // are read, here by appendFoodParts and later by saveConsumption.
            accountStore.saveCreatedFood("", (byte)0, null, null, null, foodCode, true, false, false, false);

            // Show the "Food Parts" of the selected food.
            appendFoodParts(form);
        }

        // Portion, measurement and nutrient commands show for new forms and part edits, except for
        // user foods; their screens return a value into item 2.
        if (editScreen == false || editMyFoods) {
            if (compositeFood == false) {
                form.addCommand(portionSizesCommand);
                form.addCommand(measurementsCommand);
                form.addCommand(showNutrientsCommand);
            }

            if (editMyFoods == false) {
                // "Consume" button.
                form.append(new Spacer(form.getWidth(), 5));
                // A button so Consume can be pressed on the form itself; its Select default
                // command reaches commandAction(Command, Item).
                Item consumeItem = new StringItem("","Consume", Item.BUTTON | Item.PLAIN);
                consumeItem.setDefaultCommand(selectCommand);
                consumeItem.setItemCommandListener(this);
                form.append(consumeItem);
            }
        }
        // Edit forms get the Save variant that the save methods read as an edit.
        if (editScreen) form.addCommand(saveEditCommand);
        if (editMyFoods) {
            screenState = 75;

            if (editScreen == false) form.addCommand(saveCommand);
        }
        else {
            screenState = CONSUME_FOOD;

            if (editScreen == false) form.addCommand(consumeCommand);
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        // Remembered so setQuantityText can return to this form.
        foodFormState = screenState;
        display.setCurrent(form);
    }


    // Description
    // -----------
    // Shows the nutrient values for the amount and quantity entered in the given form.

    private void showNutrientsForQuantity(Form sourceForm) {
        // Shows the nutrients for the amount on the food form. The consume form has How Many at
        // item 1; part forms use 1. A total of 0 or less shows values for 100. Example: 2 x 50 g
        // shows values for 100 g.
        pushScreen(form);

        float amount = 0, quantity = 0;
        String nutrientValues;

        if (screenState == CONSUME_FOOD) {
            // See if there is a value in the "How Many?" form field.
            nutrientValues = ((TextField)sourceForm.get(1)).getString();

            if (nutrientValues.equals("") == false) {
                amount = parseDecimal(nutrientValues);
            }
        }
        else {
            amount = 1;
        }
        // Get the quantity for the selected food.
        nutrientValues = ((TextField)sourceForm.get(2)).getString();

        if (nutrientValues.equals("") == false) {
            quantity = parseDecimal(nutrientValues);
        }
        // Total quantity is the amount of food times the quantity.
        float total = amount * quantity;

        if (total <= 0) total = 100;
        String unit = "g";

        if (NutrientDatabase.isDrinkGroup(data.currentFoodGroup)) unit = "ml";
        form = new Form(data.lastQuery);

        appendNutrientItems(form, data.nutrientValues, total, unit, true);

        form.addCommand(backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }


    // Description
    // -----------
    // Appends the parts of the current food to the given form. The current food and group
    // arrays are copied first and restored afterwards.

    private void appendFoodParts(Form form) {
        // Adds 'Food Parts:' and one row per part (amount in g and name) from data's entry arrays.
        // data.foodIds, foodNames and currentGroupIds are copied first and written back
        // afterwards, so the rows of the list under this form keep their values whatever
        // getFoodName does.
        short groupCount = 0;

        if (data.currentGroupIds != null) groupCount = (short)data.currentGroupIds.length;
        short[] groups = new short[groupCount];

        // Copy the IDs of the currently shown groups.
        for (short group = 0; group < groupCount; ++group) {
            groups[group] = data.currentGroupIds[group];
        }

        short foodCount = 0;

        if (data.foodIds != null) foodCount = (short)data.foodIds.length;
        short[] foodIds = new short[foodCount];
        String[] foodNames = new String[foodCount];

        // Copy the IDs and names of the currently shown foods.
        for (short food = 0; food < foodCount; ++food) {
            foodIds[food] = data.foodIds[food];
            foodNames[food] = data.foodNames[food];
        }

        // The spacer width is taken from the form field, which holds the form being built.
        form.append(new Spacer(this.form.getWidth(), 10));
        form.append(new StringItem("", "Food Parts:\n", Item.PLAIN));

        for (byte code = 0; code < data.entryCodes.length; ++code) {
            String marker = formatNumber(data.entryAmounts[code], (byte)3) + "g ";
            String component = data.getFoodName(data.entryCodes[code], data.entryParents[code], false, (byte)0, true) + "\n";

            form.append(new StringItem(marker, component, Item.PLAIN));
        }

        // Restore the foods and groups.
        data.foodIds = new short[foodCount];
        data.foodNames = new String[foodCount];

        for (short food = 0; food < foodCount; ++food) {
            data.foodIds[food] = foodIds[food];
            data.foodNames[food] = foodNames[food];
        }
        data.currentGroupIds = new short[groupCount];

        for (short group = 0; group < groupCount; ++group) {
            data.currentGroupIds[group] = groups[group];
        }
    }


    /**
     * Names the standard portion kinds 1 to 8; any other code gives an empty name.
     */
    private static String portionName(short portion) {
        String portionName;

        switch (portion) {
            case 1:
                portionName = "Average Tablespoon";
                break;

            case 2:
                portionName = "Average Portion";
                break;

            case 3:
                portionName = "Average, Each";
                break;

            case 4:
                portionName = "Metric Portion";
                break;

            case 5:
                portionName = "Average Glass";
                break;

            case 6:
                portionName = "Average Cup";
                break;

            case 7:
                portionName = "Average Teaspoon";
                break;

            case 8:
                portionName = "Pint, Each";
                break;

            default:
                portionName = "";
                break;
        }
        return portionName;
    }


    /**
     * Appends a bold, centred heading and one row per nutrient. -1 shows 'Trace' and -2
     * 'Unreliable'. With showAmount the stored per-100 values are scaled to amount; otherwise they
     * are shown as given. Basic mode lists only NutrientDatabase.selectedIndexes.
     */
    private void appendNutrientItems(Form form, float[] values, float amount, String unit, boolean showAmount) {
        String nutrientName;
        StringItem header;
        Item heading;

        // Text for the section header.
        heading =
          header = new StringItem("", "\nValues for " + formatNumber(amount, (byte)3) + unit + "\n");

        header.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
            Font.SIZE_MEDIUM));
        heading.setLayout(Item.LAYOUT_CENTER);
        form.append(heading);

        StringBuffer buffer = new StringBuffer();

        short arrayLength;

        if (basicMode) {
            arrayLength = (short)NutrientDatabase.selectedIndexes.length;
        }
        else {
            // Display all the nutrients.
            arrayLength = (short)values.length;
        }

        short nutrient;
        for (short index = 0; index < arrayLength; ++index) {
            nutrient = index;

            if (basicMode) nutrient = (short)NutrientDatabase.selectedIndexes[index];
            buffer.append(data.nutrientNames[nutrient]);
            buffer.append(": ");

            // Text for the field label.
            nutrientName = buffer.toString();
            buffer.delete(0, buffer.length());

            if (values[nutrient] == -1) {
                buffer.append("Trace");
            }
            else if (values[nutrient] == -2) {
                buffer.append("Unreliable");
            }
            else {
                // Example: 12 per 100 g with amount 250 gives 12 / 100 * 250 = 30.
                float nutrientValue = values[nutrient];

                if (showAmount) {
                    // Values are stored per 100 units.
                    nutrientValue = values[nutrient] / 100 * amount;
                }
                buffer.append(formatNumber(nutrientValue, (byte)3));
                buffer.append(data.nutrientUnits[nutrient]);
            }
            buffer.append("\n");

            StringItem item = new StringItem(nutrientName, buffer.toString());
            item.setLayout(Item.LAYOUT_LEFT);
            form.append(item);
            buffer.delete(0, buffer.length());
        }
    }


    // Description
    // -----------
    // Saves the food consumption details entered in the form.

    private void saveConsumption(Form form, boolean editing) {
        // Saves a consumption from the food form, updates the day's nutrient totals and shows a
        // summary. Editing uses the diary entry in data.selectedFood; a new entry uses the food
        // set by showFoodForm.
        short itemCode;
        short foodGroup;
        float amount = 0, quantity = 0;

        boolean savingFoodPart = false, compositeFood = false, addToMyFoods = false;

        if (editing) {
            itemCode = data.nutrientCodes[data.selectedFood];
            foodGroup = data.nutrientSubCodes[data.selectedFood];
        }
        else {
            itemCode = data.currentFoodId;
            foodGroup = data.currentFoodGroup;
        }

        if (foodGroup == -2) savingFoodPart = true;

        if (itemCode < 0) {
            compositeFood = true;

            // A combined food's quantity is the sum of its parts; parts of 40 and 60 g give 100.
            if (savingFoodPart) {
                // The quantity is the sum of the parts.
                for (byte part = 0; part < data.entryAmounts.length; ++part) {
                    quantity += data.entryAmounts[part];
                }
            }
        }

        String nutrients;

        // Get the amount.
        nutrients = ((TextField)form.get(1)).getString();

        if (nutrients.equals("") == false) {
            amount = parseDecimal(nutrients);
        }

        if (savingFoodPart == false) {
            nutrients = ((TextField)form.get(2)).getString();

            if (nutrients.equals("") == false) {
                quantity = parseDecimal(nutrients);
            }
        }
        // Item 4 is the consume time; item 5 is the My Foods choice only when the form added one.
        long time = ((DateField)form.get(4)).getDate().getTime();
        int dayStamp = 0;

        if (compositeFood == false && form.get(5) instanceof ChoiceGroup) {
            addToMyFoods = ((ChoiceGroup)form.get(5)).isSelected(0);
        }

        int timeValue;

        // An edit's TIME field is stored as its seconds; a new entry stores the hour and minute as
        // seconds into the day (14:05 gives 50700) and the full time as dayStamp.
        if (editing) {
            timeValue = (int)(time / 1000L);
        }
        else {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(time));
            // Seconds into the day.
            timeValue = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 + cal.get(Calendar.MINUTE) * 60;
            dayStamp = (int)(time / 1000L);
        }

        boolean invalid = false;
        String numberError = "";

        if (amount <= 0) {
            numberError = "How Many";
            invalid = true;
        }

        // The quantity check comes second, so its name wins when both fail.
        if (quantity <= 0 && savingFoodPart == false) {
            numberError = "Quantity";
            invalid = true;
        }

        if (invalid) {
            showAlert("Error",
                    "Value for \"" + numberError + "\" must be greater than 0",
                    AlertType.ERROR, false, null, true);
            return;
        }
        float[] amounts = null, updatedNutrients = null;

        // Editing sends the new and old nutrient amounts so the store can adjust totals by the
        // difference; a user food without parts has no nutrient amounts.
        if (editing) {
            short entry = data.selectedFood;

            if (savingFoodPart) {
                float[] oldAmounts = sumPartNutrients(data.minAmounts[entry]);
                amounts = sumPartNutrients(amount);

                if (oldAmounts != null && amounts != null) {
                    // The totals change by the difference between the old and new values.
                    updatedNutrients = accountStore.updateNutrients(amounts, oldAmounts);
                }
            }
            else if (compositeFood == false) {
                float[] baseValues = data.loadNutrientValues(itemCode);
                amounts = scaleNutrients(baseValues, amount, quantity);
                float[] oldAmounts = scaleNutrients(baseValues, data.minAmounts[entry], data.maxAmounts[entry]);
                updatedNutrients = accountStore.updateNutrients(amounts, oldAmounts);
            }
            // The old amount, quantity and time identify the record being replaced.
            accountStore.updateFoodEntry(amount, quantity, timeValue, itemCode,
                    foodGroup, data.minAmounts[entry], data.maxAmounts[entry],
                    data.sortKeys[entry]);
            nutrients = data.selectedName;
        }
        else {
            if (savingFoodPart) {
                amounts = sumPartNutrients(amount);

                if (amounts != null) {
                    updatedNutrients = accountStore.addNutrients(amounts, dayStamp);
                }
            }
            else if (compositeFood == false) {
                amounts = scaleNutrients(data.nutrientValues, amount, quantity);
                updatedNutrients = accountStore.addNutrients(amounts, dayStamp);
            }

            accountStore.addFoodEntry(amount, quantity, timeValue, itemCode,
                    foodGroup, dayStamp);

            // The quantity just eaten is passed to saveSavedFood with the food's saved type.
            if (savingFoodPart == false) {
                byte foodType = accountStore.getSavedFoodType(itemCode);

                accountStore.saveSavedFood(itemCode, foodGroup, foodType, quantity,
                        (byte)0, false, false);
            }
            nutrients = data.lastQuery;
        }

        // The user has chosen to add it to My Foods.
        if (addToMyFoods) accountStore.saveSavedFood(itemCode, foodGroup, (byte)4, quantity,
        (byte)0, false, true);

        // The updated totals stay in data.nutrientValues for showLimitWarnings; consumedDay is
        // derived from dayStamp, which stays 0 for an edit.
        data.nutrientValues = updatedNutrients;
        data.consumedDay = FoodRecordStore.dayStamp(dayStamp);

        StringBuffer buffer = new StringBuffer();
        buffer.append(nutrients);

        if (addToMyFoods) {
            buffer.append("\n\n");
            buffer.append("Added to My Foods");
        }
        buffer.append("\n\nHow Many: ");
        buffer.append(formatNumber(amount, (byte)3));
        buffer.append("\nQuantity: ");
        buffer.append(formatNumber(quantity, (byte)3));

        String unit;

        if (NutrientDatabase.isDrinkGroup(foodGroup)) unit = "ml";
        else unit = "g";
        buffer.append(unit);
        buffer.append("\nTime: ");
        // For a new entry timeValue is seconds into the day, so formatTime adds today's midnight.
        buffer.append(formatTime(timeValue, true));

        if (editing == false) {
            buffer.append("\nDate: ");
            buffer.append(formatDate(dayStamp, true, false));
        }

        // The summary lists the nutrient subset from selectedIndexes, already scaled.
        if (amounts != null) {
            buffer.append("\n\n");
            buffer.append(
            "Nutrients for " + formatNumber(amount * quantity, (byte)3) + unit + ":\n");

            byte[] selection = NutrientDatabase.selectedIndexes;

            for (byte nutrient = 0; nutrient < selection.length; ++nutrient) {
                buffer.append(data.nutrientNames[selection[nutrient]]);
                buffer.append(": ");

                if (amounts[selection[nutrient]] == -1) {
                    buffer.append("Trace");
                }
                else if (amounts[selection[nutrient]] == -2) {
                    buffer.append("Unreliable");
                }
                else {
                    buffer.append(
                        formatNumber(amounts[selection[nutrient]], (byte)3));
                    buffer.append(data.nutrientUnits[selection[nutrient]]);
                }
                buffer.append("\n");
            }
        }

        String alertType = "Consumed";

        if (editing) {
            alertType = "Edited";

            // Reload the entries after editing.
            accountStore.loadEntries((byte)data.selectedGroup, (byte)0, null);
        }

        // State 99 with a confirmation alert that keeps only OK (modal false removes Cancel); its
        // OK runs showLimitWarnings.
        screenState = 99;
        showAlert(alertType, buffer.toString(), AlertType.INFO,
        true, null, false);
    }


    // Scales per-100 nutrient values to the given amount and quantity; negative values count as 0.
    private static float[] scaleNutrients(float[] values, float amount, float quantity) {
        // Negative values in the given array are set to 0 in that array before scaling. Example: 8
        // per 100 g, quantity 50, amount 2 gives 8 / 100 * 50 * 2 = 8.
        int length = values.length;
        float[] scaled = new float[values.length];

        for (short nutrient = 0; nutrient < length; ++nutrient) {
            if (values[nutrient] < 0) values[nutrient] = 0;

            scaled[nutrient] = values[nutrient] / 100 * quantity * amount;
        }
        return scaled;
    }


    // Sums the nutrients of all food parts for the given amount; null if no part has nutrients.
    private float[] sumPartNutrients(float amount) {
        float[] nutrients = null, foodValues;

        // Parts with negative codes (user foods) add nothing. Each part is scaled by its own grams
        // and the shared amount.
        for (byte part = 0; part < data.entryCodes.length; ++part) {
            if (data.entryCodes[part] >= 0) {
                if (nutrients == null) {
                    nutrients = new float[data.nutrientNames.length];
                }
                foodValues = scaleNutrients(
                    data.loadNutrientValues(data.entryCodes[part]), amount, data.entryAmounts[part]);

                for (short nutrient = 0; nutrient < nutrients.length; ++nutrient) {
                    nutrients[nutrient] += foodValues[nutrient];
                }
            }
        }
        return nutrients;
    }


    /**
     * Lists sample portions with 'Search...' inserted as row 0, so portion p sits on row p + 1.
     * From Help it pushes the help list and uses state 108; from a food form it pushes the form
     * and uses 64.
     */
    private void showSamplePortions(boolean fromHelp) {
        if (fromHelp) pushScreen(menuList);
        else pushScreen(form);

        String[] portionNames;
        Command[] portionCommands;
        String[] portionItems;

        portionNames = data.loadPortions();

        portionCommands = new Command[] { selectCommand, backCommand };
        portionItems = new String[] { "knifefork_s.png" };
        menuList = createList("Sample Portions", portionNames, portionItems, portionCommands, false, false);

        // Add a search item at the top of the list.
        try {
            menuList = insertListItem(menuList, 0, "Search...",
                    Image.createImage("/images/binoc_s.png"), false);
        }
        catch (IOException e) {}

        if (fromHelp) screenState = 108;
        else screenState = 64;
        display.setCurrent(menuList);
    }


    // Entry 0 opens the search; other entries set the quantity to the chosen portion.
    private void selectSamplePortion(short entry, boolean fromMatches, boolean fromHelp) {
        // Row r of the portion list is portion r - 1; in match lists row r maps through
        // matchIndexes[r - 1]. Example: row 3 sets the quantity to portionWeights[2]. From Help
        // nothing is filled in, and row 0 of a match list is the header.
        if (entry != 0 || fromMatches) {
            if (entry > 0 && fromHelp == false) {
                entry = (short)(entry - 1);

                // Map the entry to a portion index when the list shows matches.
                if (fromMatches) entry = data.matchIndexes[entry];

                setQuantityText(data.portionWeights[entry]);
            }
        }
        else {
            showSearchForm((byte)4, false, false, false, false, false, fromHelp);
        }
    }


    /**
     * Lists measurement groups (state 67) above the food form, which is pushed so the chosen value
     * can be returned to it.
     */
    private void showCommonMeasurements() {
        pushScreen(form);

        String[] commonMeasures;
        Command[] generateCommands;
        String[] mealPlanItems;

        commonMeasures = data.loadMeasures();

        generateCommands = new Command[] { selectCommand, backCommand };
        mealPlanItems = new String[] { "knifefork_s.png" };
        menuList = createList("Common Measurements", commonMeasures, mealPlanItems,
                generateCommands, false, false);

        screenState = 67;
        display.setCurrent(menuList);
    }


    /**
     * Lists the options of one group (state 68); the group list is pushed.
     */
    private void showMeasurementGroup(byte index) {
        pushScreen(menuList);

        String[] groupNames;
        Command[] groupCommands;
        String[] linkItems;

        groupNames = data.getMeasureOptions(index);

        groupCommands = new Command[] { selectCommand, backCommand };
        linkItems = new String[] { "knifefork_s.png" };
        menuList = createList(data.measureLabels[index], groupNames, linkItems, groupCommands, false, false);

        screenState = 68;
        display.setCurrent(menuList);
    }


    private void selectMeasurement(byte index) {
        // Set the quantity text field to the value of the selected measurement.
        pushScreen(menuList);
        // measureIndexes[0] selects the group and measureIndexes[index + 1] the chosen option
        // within data.measureValues.
        setQuantityText(data.measureValues[data.measureIndexes[0]][data.measureIndexes[index + 1]]);
    }


    // Description
    // -----------
    // Returns to the food form and sets its quantity field.

    private void setQuantityText(String gramsText) {
        // Popping to the food form's state also makes form point at that form, so item 2 is its
        // quantity field.
        navigateBack(foodFormState);
        ((TextField)form.get(2)).setString(gramsText);
    }


    /**
     * Row 0 insulin, row 1 blood glucose, dispatched by handleDiabetesMenu.
     */
    private void showDiabetesMenu() {
        String[] menuText = new String[]{"Insulin", "Blood Glucose"};
        String[] insulinImages = new String[]{"pill_s.png", "reader.png"};
        this.menuList = this.createList("Diabetic", menuText, insulinImages, new Command[]{selectCommand, backCommand}, false, false);
        this.screenState = 16;
        this.display.setCurrent(this.menuList);
    }

    private void handleDiabetesMenu(byte menuSelect) {
        // handleDiabetesMenu pushes the menu and the form methods push it again; pushScreen
        // ignores the second push.
        pushScreen(menuList);
        switch (menuSelect) {
            case 0:
                showInsulinForm((byte) 0, false);
                break;
            case 1:
                showBloodGlucoseForm((byte) 0, false);
                break;
        }
    }

    /**
     * Layout read by saveInsulinEntry: 0 prompt, 1 type, 2 dosage, 3 notes, 4 time. For an edit
     * the row's type (nutrientCodes), dosage (minAmounts), note (portionNames) and time (sortKeys,
     * in seconds) prefill the form, and a TIME-only field is used.
     */
    private void showInsulinForm(byte selectedId, boolean isEditing) {
        pushScreen(menuList);
        short selectedInsulinType = 0;
        String insulinDosage = "";
        String insulinNote = "";
        long dateTime = 0;
        int insulinType = 0;
        String formTitle;
        if (isEditing) {
            data.selectedFood = (short) selectedId;
            formTitle = "Edit Insulin";
            selectedInsulinType = data.nutrientCodes[selectedId];
            insulinDosage = formatNumber(data.minAmounts[selectedId], (byte) 3);
            insulinNote = data.portionNames[selectedId];
            dateTime = data.sortKeys[selectedId] * 1000;
            insulinType = DateField.TIME;
        } else {
            formTitle = "Insulin";
            dateTime = System.currentTimeMillis();
            insulinType = DateField.DATE_TIME;
        }
        form = null;
        form = new Form(formTitle);
        form.append("Enter your Insulin dosage below\n");
        ChoiceGroup cInsulinType = new ChoiceGroup("Insulin Type", ChoiceGroup.POPUP, data.insulinData, null);
        cInsulinType.setSelectedIndex(selectedInsulinType, true);
        form.append(cInsulinType);
        TextField tInsulinDosage = new TextField("Dosage", insulinDosage, 8, TextField.DECIMAL);
        form.append(tInsulinDosage);
        TextField tInsulinNote = new TextField("Notes", insulinNote, 50, TextField.ANY);
        form.append(tInsulinNote);
        DateField dInsulinDateTime = new DateField("Time: ", insulinType);
        dInsulinDateTime.setDate(new Date(dateTime));
        form.append(dInsulinDateTime);
        if (isEditing) {
            form.addCommand(saveEditCommand);
        } else {
            form.addCommand(saveCommand);
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = ENTER_INSULIN_INFORMATION;
        display.setCurrent(form);
    }

    /**
     * Validates and saves an insulin entry, then shows the saved values over the screen below the
     * form. Times are handled as in saveConsumption.
     */
    private void saveInsulinEntry(final Form fForm, final boolean edit) {
        float fDosage = 0;
        String sDosage = "";
        String note = "";
        short insulinType = 0;
        int insulinTime = 0;
        int insulinDate = 0;
        long dateTime = 0;
        insulinType = (short) ((ChoiceGroup) fForm.get(1)).getSelectedIndex();
        sDosage = ((TextField) fForm.get(2)).getString();
        if (!sDosage.equals("")) {
            fDosage = parseDecimal(sDosage);
        }
        note = ((TextField) fForm.get(3)).getString();
        dateTime = ((DateField) fForm.get(4)).getDate().getTime();
        if (edit) {
            insulinTime = (int) ((long) dateTime / (long) 1000);
        } else {
            //convert to date and time
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(dateTime));
            insulinTime = (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (cal.get(Calendar.MINUTE) * 60);
            insulinDate = (int) ((long) dateTime / (long) 1000);
        }

        //check for required fields
        boolean formError = false;
        String fieldError = "";
        if (fDosage <= 0) {
            fieldError = "Dosage";
            formError = true;
        }
        if (formError) {
            showAlert("Error", "Value for \"" + fieldError + "\" must be great than 0", AlertType.ERROR, false, null, true);
            return;
        }
        // An edit passes the old type, dosage, note and time so the store can find the record.
        if (edit) {
            short entryId = data.selectedFood;
            short unit = data.nutrientCodes[entryId];
            float amount = data.minAmounts[entryId];
            String name = data.portionNames[entryId];
            int group = data.sortKeys[entryId];
            accountStore.updateInsulinEntry(insulinType, fDosage, note, insulinTime, unit, amount, name, group);
        } else {
            //if new item
            accountStore.addInsulinEntry(insulinType, fDosage, note, insulinTime, insulinDate);
        }

        //confirm
        StringBuffer alertConfirm = new StringBuffer();
        alertConfirm.append("Insulin dosage saved.");
        alertConfirm.append("\n\nType: ");
        alertConfirm.append(data.insulinData[insulinType]);
        alertConfirm.append("\nDosage: ");
        alertConfirm.append(formatNumber(fDosage, (byte) 3));
        alertConfirm.append("\nNote: ");
        alertConfirm.append(note);
        alertConfirm.append("\nTime: ");
        alertConfirm.append(formatTime(insulinTime, true));
        if (!edit) {
            alertConfirm.append("\nDate: ");
            alertConfirm.append(formatDate(insulinDate, true, false));
        }
        String confirmTitle = "Insulin Saved";
        if (edit) {
            confirmTitle = "Insulin Edited";
            // Reloads the entries so the rebuilt list shows the change.
            accountStore.loadEntries((byte) data.selectedGroup, (byte) 5, null);
        }

        //display alert and return to previous screen
        Displayable dNext = navigateBack((byte) -1);
        showAlert(confirmTitle, alertConfirm.toString(), AlertType.INFO, false, dNext, false);
    }

    /**
     * Glucose is stored in a base unit and shown in the saved display unit (slot 10, or
     * data.defaultLevel). Layout for saveBloodGlucoseEntry: 0 prompt, 1 value, 2 unit choice, 3
     * notes, 4 time.
     */
    private void showBloodGlucoseForm(byte selectedId, boolean isEditing) {
        pushScreen(menuList);
        String bloodGlucose = "";
        String bloodNote = "";
        long dateTime = 0;
        int bloodType = 0;
        String formTitle;
        byte currentBloodUnit = accountStore.loadUnit(10);
        if (currentBloodUnit == -1) {
            currentBloodUnit = data.defaultLevel;
        }

        if (isEditing) {
            data.selectedFood = (short) selectedId;
            formTitle = "Edit Blood Glucose";
            bloodGlucose = formatNumber(UnitConverter.convertAmount(data.minAmounts[selectedId], currentBloodUnit, true), (byte) 3);
            bloodNote = data.portionNames[selectedId];
            dateTime = data.sortKeys[selectedId] * 1000;
            bloodType = DateField.TIME;
        } else {
            formTitle = "Blood Glucose";
            dateTime = System.currentTimeMillis();
            bloodType = DateField.DATE_TIME;
        }
        form = null;
        form = new Form(formTitle);
        form.append("Enter your Blood Glucose below\n");
        TextField tBloodGlucose = new TextField("Glucose Value", bloodGlucose, 8, TextField.DECIMAL);
        form.append(tBloodGlucose);
        form.append(this.createUnitChoice("Glucose", data.typeCodes, currentBloodUnit));
        TextField tBloodNote = new TextField("Notes", bloodNote, 50, TextField.ANY);
        form.append(tBloodNote);
        DateField dBloodDateTime = new DateField("Time: ", bloodType);
        dBloodDateTime.setDate(new Date(dateTime));
        form.append(dBloodDateTime);
        if (isEditing) {
            form.addCommand(saveEditCommand);
        } else {
            form.addCommand(saveCommand);
        }
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = ENTER_GLUCOSE_INFORMATION;
        display.setCurrent(form);
    }

    /**
     * The entered value is converted from the chosen unit to the base unit before saving; the
     * summary shows it as entered.
     */
    private void saveBloodGlucoseEntry(final Form fForm, final boolean edit) {
        float fGlucose = 0;
        String sGlucose = "";
        byte glucoseUnit = 0;
        String note = "";
        int bloodTime = 0;
        int bloodDate = 0;
        long dateTime = 0;
        sGlucose = ((TextField) fForm.get(1)).getString();
        if (!sGlucose.equals("")) {
            fGlucose = parseDecimal(sGlucose);
        }
        glucoseUnit = (byte) ((ChoiceGroup) fForm.get(2)).getSelectedIndex();
        note = ((TextField) fForm.get(3)).getString();
        dateTime = ((DateField) fForm.get(4)).getDate().getTime();
        if (edit) {
            bloodTime = (int) ((long) dateTime / (long) 1000);
        } else {
            //convert to date and time
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(dateTime));
            bloodTime = (cal.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (cal.get(Calendar.MINUTE) * 60);
            bloodDate = (int) ((long) dateTime / (long) 1000);
        }

        //check for required fields
        boolean formError = false;
        String fieldError = "";
        if (fGlucose <= 0) {
            fieldError = "Glucose";
            formError = true;
        }
        if (formError) {
            showAlert("Error", "Value for \"" + fieldError + "\" must be great than 0", AlertType.ERROR, false, null, true);
            return;
        }
        //convert value to base unit
        float baseGlucose = UnitConverter.convertAmount(fGlucose, data.typeCodes[glucoseUnit], false);

        if (edit) {
            short entryId = data.selectedFood;
            float amount = data.minAmounts[entryId];
            String name = data.portionNames[entryId];
            int group = data.sortKeys[entryId];
            accountStore.updateBloodGlucoseEntry(baseGlucose, note, bloodTime, amount, name, group);
        } else {
            //if new item
            accountStore.addBloodGlucoseEntry(baseGlucose, note, bloodTime, bloodDate);
        }

        //confirm
        StringBuffer alertConfirm = new StringBuffer();
        alertConfirm.append("Blood Glucose saved.");
        alertConfirm.append("\n\nGlucose: ");
        alertConfirm.append(formatNumber(fGlucose, (byte) 3));
        alertConfirm.append(unitConverter.unitNames[data.typeCodes[glucoseUnit]]);
        alertConfirm.append("\nNote: ");
        alertConfirm.append(note);
        alertConfirm.append("\nTime: ");
        alertConfirm.append(formatTime(bloodTime, true));
        if (!edit) {
            alertConfirm.append("\nDate: ");
            alertConfirm.append(formatDate(bloodDate, true, false));
        }
        String confirmTitle = "Blood Glucose Saved";
        if (edit) {
            confirmTitle = "Blood Glucose Edited";
            accountStore.loadEntries((byte) data.selectedGroup, (byte) 6, null);
        }

        //display alert and return to previous screen
        Displayable dNext = navigateBack((byte) -1);
        showAlert(confirmTitle, alertConfirm.toString(), AlertType.INFO, false, dNext, false);
    }

    /**
     * Builds a list of three fixed rows (search, My items, create new) followed by the given
     * items, each given the icon named by data.levels at the same position.
     */
    private void showItemList(String[] headerList, String query, String type, byte onlySelectState, byte conditionFlag) {
        String[] headerListText = {"Search", "My " + type, "Create New " + query};
        String[] headerListIcons = {"binoc_s.png", "myitem.png", "myitem.png"};
        int headerCount = 0;

        if (headerList != null) {
            headerCount = headerList.length;
        }

        //fixed entries first, then the given items
        String[] itemListText = new String[headerListText.length + headerCount];
        String[] itemListIcons = new String[headerListText.length + headerCount];
        byte i;
        byte x;
        for (i = 0; i < headerListText.length; i++) {
            itemListText[i] = headerListText[i];
            itemListIcons[i] = headerListIcons[i];
        }

        //items
        if (conditionFlag == 0) {
            for (x = 0; i < itemListText.length; x++, i++) {
                itemListText[i] = headerList[x];
                itemListIcons[i] = data.levels[x] + ".png";
            }
        }

        //build list
        menuList = this.createList(query, itemListText, itemListIcons, new Command[]{selectCommand, backCommand}, false, false);
        screenState = onlySelectState;
        display.setCurrent(menuList);
    }

    /**
     * Rows of the consume menu: 0 search, 1 My Foods, 2 create a combined food (its parts cleared
     * first), later rows are groups opened by name. Only menuState 0 is handled.
     */
    private void handleConsumeMenu(byte foodMenuSelect, String foodText, byte menuState) {
        if (foodMenuSelect == 0) {
            showSearchForm(menuState, false, false, false, false, false, false);
        } else if (foodMenuSelect == 1) {
            pushScreen(menuList);
            if (menuState == 0) {
                showMyFoodsMenu(menuState, MY_FOODS_MENU);
            }
        } else if (foodMenuSelect == 2) {
            pushScreen(menuList);
            if (menuState == 0) {
                data.clearNotes();
                showFoodEditor(false, (byte) 0, false);
            }
        } else if (foodMenuSelect > 2) {
            if (foodMenuSelect <= menuList.size() - 1) {
                if (menuState == 0) {
                    showFoodGroup(foodText);
                }
            }
        }
    }

    /**
     * Builds a search form and picks its state from the flags: foods give 72 (adding a part), 81
     * (add new food), 91 (tracked food), 104 (My Foods) or 4; nutrients 62 or 60; portions 109 or
     * 65. When adding a part the food editor form is pushed, otherwise the current list.
     */
    private void showSearchForm(final byte searchOption, final boolean includeCurrent, final boolean includePrevious, final boolean includeLimit, final boolean includeNoLimit, final boolean isNotLimit, final boolean includePreset) {
        //remember the screen to return to
        if (!includeCurrent && menuList != null) {
            pushScreen(menuList);
        } else {
            pushScreen(form);
        }
        String countQuery = "";
        String foodTitle = "Search";
        int newState = 0;
        if (searchOption == 0) {
            if (includeCurrent) {
                newState = 72;
            } else if (includeLimit) {
                newState = 81;
            } else if (includeNoLimit) {
                newState = 91;
            } else if (isNotLimit) {
                newState = 104;
                foodTitle = "Search My Foods";
            } else {
                newState = 4;
            }
            countQuery = "a food";
        } else if (searchOption == 2) {
            if (includePrevious) {
                newState = 62;
            } else {
                newState = 60;
            }
            countQuery = "a nutrient";
        } else if (searchOption == 4) {
            if (includePreset) {
                newState = 109;
            } else {
                newState = 65;
            }

            countQuery = "a food";
            foodTitle = "Portion Search";
        }

        form = null;
        form = new Form(foodTitle);
        form.append("Enter " + countQuery + " name and press Search");
        TextField tSearch = new TextField("Search:", "", 50, TextField.ANY);
        form.append(tSearch);
        form.addCommand(searchCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        screenState = (byte) newState;
        display.setCurrent(form);
    }

    /**
     * Runs the search and shows results in searchState. The search form is pushed first so Back
     * from the results returns to it.
     */
    private void performSearch(final String search, final byte lastOption, final byte searchState) {
        String term = search;
        pushScreen(form);

        //empty search term
        term = term.trim();
        // A blank or all-space term shows a hint and keeps the form.
        if (term.equals("")) {
            showAlert("Search", "Enter a search term in the box provided", AlertType.INFO, false, null, true);
            return;
        }

        //otherwise
        String[] screenTitle = null;
        String[] iconList = null;

        // My Foods results get a person icon for user foods (negative ids) and a food icon
        // otherwise; database results use the level icons only when there is one per result.
        if (lastOption == 0) {
            if (searchState == 106) {
                screenTitle = data.filterNames(term, lastOption);
                //icon per result
                iconList = new String[data.matchIndexes.length];
                for (short i = 0; i < iconList.length; i++) {
                    if (data.foodIds[data.matchIndexes[i]] < 0) {
                        iconList[i] = "person.png";
                    } else {
                        iconList[i] = "12.png";
                    }
                }
            } else {
                screenTitle = data.searchFoods(term);

                if (data.levels.length == screenTitle.length) {
                    iconList = new String[data.levels.length];
                    for (short i = 0; i < iconList.length; i++) {
                        iconList[i] = data.levels[i] + ".png";
                    }
                } else {
                    iconList = new String[]{"12.png"};
                }
            }
        } else if (lastOption == 2) {
            //get nutrient names
            screenTitle = data.filterNames(term, lastOption);
            iconList = new String[]{"14.png"};
        } else if (lastOption == 4) {
            //list of filtered portions
            screenTitle = data.filterNames(term, lastOption);
            iconList = new String[]{"knifefork_s.png"};
        }

        showSearchResults("Results", screenTitle, iconList, searchState);
    }

    /**
     * An empty result shows one row with Back only. Otherwise a 'Search Results:' header is
     * inserted at row 0, which is why result handlers subtract one; state 109 results have no
     * Select.
     */
    private void showSearchResults(final String searchName, String[] screenTitle, String[] iconList, final byte searchState) {
        boolean noResults = false;
        Command[] extraCommands;
        if ((screenTitle == null) || (screenTitle.length == 0)) {
            screenTitle = new String[1];
            screenTitle[0] = "No items found";
            iconList = null;
            extraCommands = new Command[]{backCommand};
            noResults = true;
        } else {
            if (searchState != 109) {
                extraCommands = new Command[]{selectCommand, backCommand};
            } else {
                extraCommands = new Command[]{backCommand};
            }
        }

        String screenName;
        screenName = searchName;
        menuList = this.createList(screenName, screenTitle, iconList, extraCommands, true, false);
        if (!noResults) {
            menuList = insertListItem(menuList, 0, "Search Results:", null, true);
        }

        display.setCurrent(menuList);
        screenState = (byte) searchState;
    }

    /**
     * Lists the foods of a search result row: foodListState is that row, so row 0 (the header)
     * does nothing and row r queries group r - 1. The commands depend on the next state: 74 and 95
     * select, 83 only adds to My Foods, others do both.
     */
    private void showFoodList(byte foodListState, byte setGroup, byte setSubGroup, String[] set, final boolean lastSearch) {
        String screenName = "";
        if (!lastSearch) {
            pushScreen(menuList);
        }

        if (foodListState == 0) {
            return;
        } else {
            Command[] searchresultCommands;

            searchresultCommands = new Command[]{backCommand};

            if (setGroup == 0) {
                screenName = "Food";
                if (setSubGroup == 74 || setSubGroup == 95) {
                    searchresultCommands = new Command[]{selectCommand, backCommand};
                } else if (setSubGroup == 83) {
                    searchresultCommands = new Command[]{addToMyFoodsCommand, backCommand};
                } else {
                    searchresultCommands = new Command[]{selectCommand, addToMyFoodsCommand, backCommand};
                }
            }
            byte useGroup = (byte) (foodListState - 1);

            if (set == null) {
                set = data.getFoodsForQuery(useGroup, setGroup);
            }

            if ((set == null) || (set.length == 0)) {
                set = new String[1];
                set[0] = "No items found";
                searchresultCommands = new Command[]{backCommand};
            }

            menuList = this.createList(screenName, set, null, searchresultCommands, true, true);
            screenState = setSubGroup;
            display.setCurrent(menuList);
        }
    }

    /**
     * After a consumption on today's date, checks the tracked-food limit and the nutrient limits,
     * then pops back and shows any warnings over the screen returned to. Nutrient totals come from
     * data.nutrientValues as set by saveConsumption; only limits with their alert flag set count.
     */
    private void showLimitWarnings(final byte limitSearchOption) {
        boolean showWarning = false;
        StringBuffer displayMessage = new StringBuffer();

        if (data.consumedDay == accountStore.todayStamp()) {
            boolean itemLoaded = accountStore.loadLimit(data.currentFoodId, limitSearchOption);
            //if item found
            if (itemLoaded) {
                // The food's limit is used only if exactly one record was loaded.
                if ((data.pageCodes != null) && (data.pageCodes.length == 1)) {
                    boolean maxFound = data.pageFlags[0];
                    if (maxFound) {
                        float itemConsumed = accountStore.sumValues(data.currentFoodId, limitSearchOption);
                        float itemMax = data.pageAmounts[0];
                        float itemMin = data.pageValues[0];

                        //check max
                        if (itemConsumed > itemMax) {
                            displayMessage.append("Exceeded maximum limit for ").append(data.lastQuery).append("\n");
                            showWarning = true;
                        }

                        //check target
                        if (itemConsumed > itemMin) {
                            displayMessage.append("Exceeded target limit for ").append(data.lastQuery).append("\n");
                            showWarning = true;
                        }
                    }
                }
            }

            //load all nutrition limits
            boolean loaded = accountStore.loadLimits((byte) 2);
            //if limits were found
            if (loaded) {
                if (data.pageCodes != null) {
                    StringBuffer maxNutrients = new StringBuffer();
                    StringBuffer minNutrients = new StringBuffer();
                    boolean maxFound = false;
                    boolean minFound = false;
                    maxNutrients.append("Exceeded maximum limit for ");
                    minNutrients.append("Exceeded target limit for ");

                    //for each nutrient code included
                    byte i;
                    final String[] nutrientList = data.nutrientNames;
                    for (i = 0; i < data.pageCodes.length; i++) {
                        //check each flagged item
                        boolean notCurrent = data.pageFlags[i];
                        if (notCurrent) {
                            short itemCodeId = data.pageCodes[i];
                            float value = 0;
                            float max = data.pageAmounts[i];
                            float min = data.pageValues[i];

                            value = data.nutrientValues[itemCodeId];

                            if (value > max) {
                                maxNutrients.append(nutrientList[itemCodeId]).append(", ");
                                maxFound = true;
                            }
                            if ((value) > min) {
                                minNutrients.append(nutrientList[itemCodeId]).append(", ");
                                minFound = true;
                            }
                        }
                    }

                    //pack all into main message
                    if (minFound) {
                        // Trims the final ', ' from the list; '... for A, B, ' becomes '... for A,
                        // B'.
                        String minNutrChopped = minNutrients.toString();
                        minNutrChopped = minNutrChopped.substring(0, minNutrChopped.length() - 2);
                        displayMessage.append(minNutrChopped).append("\n");
                        showWarning = true;
                    }
                    if (maxFound) {
                        String maxNutrChopped = maxNutrients.toString();
                        maxNutrChopped = maxNutrChopped.substring(0, maxNutrChopped.length() - 2);
                        displayMessage.append(maxNutrChopped).append("\n");
                        showWarning = true;
                    }
                }
            }
        }

        if (showWarning) {
            Displayable dNext = navigateBack((byte) -1);
            showAlert("Limits Warning", displayMessage.toString(), AlertType.INFO, false, dNext, true);
        } else {
            display.setCurrent(navigateBack((byte) -1));
        }
    }

    /**
     * Loads tracked foods and lists their names through buildListScreen.
     */
    private Displayable buildTrackedFoodList(byte trackedFoodType, byte addTrackedFoodState) {
        String[] trackedFoodList = null;
        String foodTitle = "";
        String heading = "";
        if (trackedFoodType == 0) {
            foodTitle = "Choose food...";
            heading = "Tracked Food";
        }
        boolean loaded = accountStore.loadLimits(trackedFoodType);
        short[] trackedIds = data.pageCodes;
        short[] trackedGroups = data.pageGroups;

        if (loaded) {
            if (trackedIds != null) {
                trackedFoodList = new String[(byte) trackedIds.length];
                for (byte i = 0; i < (byte) trackedFoodList.length; i++) {
                    trackedFoodList[i] = data.getFoodName(trackedIds[i], trackedGroups[i], false, trackedFoodType, false);
                }
            }
        }

        return buildListScreen(heading, foodTitle, loaded, trackedFoodList, addTrackedFoodState);
    }

    /**
     * Loads saved nutrient limits and names each by its code in menuText.
     */
    private Displayable buildNutrientLimitList(byte nutrientLimitType, String screenTitle, String[] menuText, byte addTrackedFoodState) {
        String heading = screenTitle + " Limits";
        String trackNutrientTitle = "";
        if (nutrientLimitType == 2) {
            trackNutrientTitle = "Choose Nutrient...";
        }

        boolean loaded = accountStore.loadLimits(nutrientLimitType);
        short[] trackedNutrientIds = data.pageCodes;
        String[] trackedNutrientList = null;

        if (loaded) {
            if (trackedNutrientIds != null) {
                trackedNutrientList = new String[(byte) trackedNutrientIds.length];
                for (byte i = 0; i < (byte) trackedNutrientList.length; i++) {
                    trackedNutrientList[i] = menuText[trackedNutrientIds[i]];
                }
            }
        }
        return buildListScreen(heading, trackNutrientTitle, loaded, trackedNutrientList, addTrackedFoodState);
    }

    /**
     * Rows: 0 the add title, 1 a blank spacer, then '1. name', '2. name' and so on. Example: two
     * items give ['Choose...', ' ', '1. A', '2. B']. data.foodNames is set to the names so
     * showLimitsForm can title an edit by row; Delete is offered only when items exist.
     */
    private Displayable buildListScreen(String screenTitle, String selectFoodTitle, boolean loaded, String[] listContents, byte trackedFoodState) {
        String[] trackedList = null;
        int listLimit = 0;
        if (loaded) {
            listLimit = listContents.length;
        }
        Command[] menuCommands = null;

        if (listLimit > 0) {
            data.foodNames = listContents;
            trackedList = new String[listLimit + 2];
            trackedList[1] = " ";
            menuCommands = new Command[]{selectCommand, backCommand, deleteCommand};
        } else {
            trackedList = new String[1];
            menuCommands = new Command[]{selectCommand, backCommand};
        }

        trackedList[0] = selectFoodTitle;
        for (byte i = 0; i < listLimit; i++) {
            trackedList[i + 2] = (i + 1) + ". " + listContents[i];
        }

        menuList = this.createList(screenTitle, trackedList, null, menuCommands, false, false);

        screenState = trackedFoodState;
        display.setCurrent(menuList);

        return menuList;
    }

    private void navigateLimits(byte selectedMenuItem, byte trackingState) {
        // Row 0 adds, row 1 (blank) does nothing and is not pushed, rows from 2 edit item row - 2.
        if (selectedMenuItem != 1) {
            pushScreen(menuList);
        }
        if (selectedMenuItem == 0) {
            if (trackingState == 2) {
                showNutrientPicker(trackingState);
            } else {
                addTrackedItem(trackingState);
            }
        } else if (selectedMenuItem > 1) {
            short countFoodItem = (short) (selectedMenuItem - 2);
            showLimitsForm(countFoodItem, true, trackingState);
        }
    }

	/**
	 * Form to pick the default display unit for a Units Settings row. The last row (mapped == size
	 * - 1) is Blood Glucose, using unit slot 10 and data.typeCodes; other rows map to a body data
	 * slot and its unit list. The slot is kept in bodyData.unitSlot for saveDisplayUnit.
	 */
	private void showDefaultUnitChooser(String slotLabel, byte mapped, byte selectedUnit) {
		//create the form
		pushScreen(menuList);
		form = new Form("Choose Unit");

		//find the unit list, the unit slot and the fallback default unit for the chosen entry
		byte[] baseUnit;
		byte defaultUnit;
		if (mapped == selectedUnit - 1) {
			baseUnit = this.data.typeCodes;
			this.bodyData.unitSlot = 10;
			defaultUnit = this.data.defaultLevel;
		} else {
			byte defaultSlot = this.bodyData.getIndex(mapped);
			this.bodyData.unitSlot = defaultSlot;
			if (defaultSlot == 0) {
				baseUnit = this.bodyData.weightUnits;
			} else {
				if (defaultSlot == 1) {
					baseUnit = this.bodyData.heightUnits;
				} else {
					baseUnit = this.bodyData.otherUnits;
				}
			}
			defaultUnit = this.bodyData.defaultUnits[defaultSlot];
		}
		byte storedUnit = this.accountStore.loadUnit((int) this.bodyData.unitSlot);
		int i = 0;

		// No saved unit: preselect the default; a unit not in the list leaves position 0.
		if (storedUnit == -1) {
			storedUnit = defaultUnit;
		}

		//add the appropriate choicegroup
		form.append("Choose a default display unit for " + slotLabel);
		form.append(new Spacer(form.getWidth(), 10));
		String[] groupItems = new String[baseUnit.length];
		for (int a = 0; a < baseUnit.length; a++) {
			groupItems[a] = this.unitConverter.unitNames[baseUnit[a]];

			if (baseUnit[a] == storedUnit) {
				i = a;
			}
		}
		ChoiceGroup group = new ChoiceGroup("Units:", Choice.EXCLUSIVE, groupItems, null);
		group.setSelectedIndex(i, true);
		this.form.append(group);

		//save this screen to the stack
		this.screenState = (byte) 50;

		this.form.addCommand(saveCommand);
		this.form.addCommand(backCommand);
		this.form.setCommandListener(this);

		this.display.setCurrent(this.form);
	}

	private void saveDisplayUnit(Form form) {
		//get the unit conversion space slot and the unit picked in the choice group
		byte slot = this.bodyData.unitSlot;
		// Item 2 is the unit choice, after the prompt and spacer; its position is mapped back to a
		// unit code with the list for the slot, and that code is saved.
		int index = ((ChoiceGroup) form.get(2)).getSelectedIndex();
		byte saveUnit;
		if (slot == 10) {
			saveUnit = this.data.typeCodes[index];
		} else if (slot == 0) {
			saveUnit = this.bodyData.weightUnits[index];
		} else if (slot == 1) {
			saveUnit = this.bodyData.heightUnits[index];
		} else {
			saveUnit = this.bodyData.otherUnits[index];
		}
		// Save the unit as the default value
		this.accountStore.saveUnit(slot, saveUnit);
		// show a confirmation alert
		showAlert("Saved", "Display Unit Saved", AlertType.INFO, false, null, true);
	}

	/**
	 * Switches one measurement between a single field and a heading plus two fields when the unit
	 * choice crosses to or from unitType. index is the first value item; the choice is increment
	 * items later, or 2 x increment more when the value is already split. Example: single weight
	 * and target put the choice at 1 + 2 = 3; both split put it at 1 + 2 + 4 = 7. Returns the new
	 * form size.
	 */
	private int replaceUnitFields(Form form, int index, String unitLabel, byte[] unitNames, byte unitType, byte increment) {
		String label;
		String fieldLabel2;
		String fieldLabel1;
		StringItem info;
		// find the choice group, skipping the two extra fields when the entry is already split in two
		int choiceIndex = index + increment;
		if ((form.get(index) instanceof StringItem)) {
			choiceIndex += (increment * 2);
		}
		// get the unit name and total label
		int unitIndex = ((ChoiceGroup) form.get(choiceIndex)).getSelectedIndex();
		label = formatLabel(unitLabel, this.unitConverter.unitSymbols[unitNames[unitIndex]]);
		// change the corresponding entry methods if necessary
		if ((unitNames[unitIndex] == unitType) && ((form.get(index)) instanceof TextField)) {
			fieldLabel1 = "Ft:";
			fieldLabel2 = "In:";
			if (unitType == 12) {
				fieldLabel1 = "St:";
				fieldLabel2 = "Lb:";
			}

			info = new StringItem("", label + "\n");
			info.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			form.set(index++, info);
			form.insert(index++, new TextField(fieldLabel1, "", 10, TextField.DECIMAL));
			form.insert(index, new TextField(fieldLabel2, "", 10, TextField.DECIMAL));
		} else if (unitNames[unitIndex] != unitType && ((form.get(index)) instanceof StringItem)) {
			form.set(index++, new TextField(label, "", 10, TextField.DECIMAL));
			form.delete(index);
			form.delete(index);
		}
		// return the size of the form so we can increment through it properly in a wrapper function
		return form.size();
	}
	/**
	 * The same switch for the profile forms, where the unit choice comes before its field or
	 * fields: index is the choice and the value starts at index + 1.
	 */
	private int swapUnitField(Form form, int index, String unitLabel, byte[] unitNames, byte unitType) {
		String label;
		String fieldLabel2;
		String fieldLabel1;
		StringItem info;
		// get the unit from the choice group
		int unitIndex = ((ChoiceGroup) form.get(index)).getSelectedIndex();
		label = formatLabel(unitLabel, this.unitConverter.unitSymbols[unitNames[unitIndex]]);
		index++;
		if ((unitNames[unitIndex] == unitType) && ((form.get(index)) instanceof TextField)) {
			fieldLabel1 = "Ft:";
			fieldLabel2 = "In:";
			if (unitType == 12) {
				fieldLabel1 = "St:";
				fieldLabel2 = "Lb:";
			}

			info = new StringItem("", label + "\n");
			info.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			form.set(index++, info);
			form.insert(index++, new TextField(fieldLabel1, "", 10, TextField.DECIMAL));
			form.insert(index, new TextField(fieldLabel2, "", 10, TextField.DECIMAL));
		} else if ((unitNames[unitIndex] != unitType) && ((form.get(index)) instanceof StringItem)) {
			form.set(index++, new TextField(label, "", 10, TextField.DECIMAL));
			form.delete(index);
			form.delete(index);
		}
		// return the size of the form so we can use it in a while loop
		return form.size();
	}
	/**
	 * Formats a split value: unit 12 as 'a' + 'st ' + 'b' + 'lbs', other units with ' and ".
	 * Example: [5, 11] with unit 11 gives 5' 11".
	 */
	private String formatDualUnit(float[] dualUnitValue, byte unitType) {
		// create the labels and string buffer
		String unitLabel1 = "' ";
		String unitLabel2 = "\"";
		StringBuffer buffer;
		// check if we have stone and pound units
		if (unitType == 12) {
			unitLabel1 = "st ";
			unitLabel2 = "lbs";
		}
		buffer = new StringBuffer();
		buffer.append(this.formatNumber(dualUnitValue[0], (byte) 3));
		buffer.append(unitLabel1);

		buffer.append(this.formatNumber(dualUnitValue[1], (byte) 3));
		buffer.append(unitLabel2);

		return buffer.toString();
	}

	private void showAdvancedMode() {
		//create the form
		this.form = new Form("Advanced Mode");
		this.form.append("Use Advanced Mode to view more nutrients.\n");

		//add the choicegroups
		ChoiceGroup group = new ChoiceGroup("Advanced Mode:", Choice.EXCLUSIVE, new String[]{"on", "off"}, null);
		// Row 0 'on' means advanced mode, row 1 'off' means basic mode.
		if (this.accountStore.isBasicMode()) {
			group.setSelectedIndex(1, true);
		} else {
			group.setSelectedIndex(0, true);
		}
		this.form.append(group);

		//add commands and show screen
		this.form.addCommand(saveCommand);
		this.form.addCommand(backCommand);
		this.form.setCommandListener(this);

		this.screenState = (byte) 111;
		this.display.setCurrent(this.form);
	}

	private void saveAdvancedMode(Form form) {
		// create variables
		boolean basicMode;
		String selectedItem;

		//get the stored flag value and the text of the selected item
		basicMode = false;
		selectedItem = "on";
		// The flag is stored and also set on this controller, whose list builders read it
		// directly.
		if (((ChoiceGroup) form.get(1)).getSelectedIndex() == 1) {
			basicMode = true;
			selectedItem = "off";
		}

		//save the change to the recordstore and our controller class
		this.basicMode = basicMode;
		this.accountStore.saveBasicMode(this.basicMode);
		// show a confirmation alert
		showAlert("Saved", "Advanced mode is " + selectedItem,
				AlertType.INFO, false, null, true);
	}

	private void confirmReset() {
		// create the alert
		pushScreen(menuList);
		// The menu is pushed under the confirmation; state 103 makes OK run resetData.
		showAlert("Reset?", "Are you sure you want to reset? All saved data will be deleted.", AlertType.WARNING, true, null, true);
		this.screenState = 103;
	}

	private void resetData() {
		// delete all stores in the recordstore database
		this.accountStore.deleteAllStores();
		// reset the stacks
		this.screenStack = new Stack();
		// After the stored data is deleted the stacks are replaced so Back cannot reach old
		// screens, and the app starts again at the welcome screen.
		this.stateStack = new Stack();
		// garbage collect
		System.gc();
		// show the welcome screen to restart the user
		this.display.setCurrent(createWelcomeScreen());
	}

	/**
	 * Kcal Projection form, prefilled with the stored birth date and gender. The activity choice
	 * is inserted at item 1, shifting the profile items by one, which readProfileInput (isBmr) and
	 * itemStateChanged allow for.
	 */
	private void showKcalProjection() {
		//load info from the recordstore
		this.accountStore.loadPersonalInfo();

		// Called with the last flag true, as elsewhere before body data is read.
		this.accountStore.saveBodyData(0.0F, 0.0F, (byte) 0, true);
		//keep the stored birthday and gender for the form
		int birthday = this.bodyData.birthDate;
		byte gender = this.bodyData.gender;

		//clear out the bodyData class cache
		this.bodyData.clear();

		//create the form
		this.form = (Form) createProfileForm("Kcal Projection", birthday, gender);

		//add the choice group
		String[] items = new String[]{"Sedentary", "Lightly active", "Mod. active", "Very active", "Extremely active"};
		ChoiceGroup group = new ChoiceGroup("Activity Level:", Choice.EXCLUSIVE, items, null);
		this.form.insert(1, group);

		//add itemstatelistener and commands
		this.form.setItemStateListener(this);
		this.form.setCommandListener(this);
		this.form.addCommand(backCommand);
		this.form.addCommand(okCommand);

		//set the screenstate and show screen
		this.screenState = KCAL_PROJECTION_FORM;
		this.display.setCurrent(this.form);
	}

	/**
	 * Profile layout: 0 text, 1 spacer, 2 birth date, 3 spacer, 4 gender, 5 spacer, 6 weight unit
	 * choice, 7 weight field, 8 spacer, 9 height unit choice, 10 height field. A birth date of 0
	 * shows today. Units start at the defaults.
	 */
	private Displayable createProfileForm(String title, int dateLong, byte genderCode) {
		// create profile form
		Form profileForm = new Form(title);

		profileForm.append("Please enter all values.");
		profileForm.append(new Spacer(profileForm.getWidth(), 10));

		// add selections to the form
		DateField dateField = new DateField("Date of birth: ", DateField.DATE);
		if (dateLong != 0) {
			dateField.setDate(new Date(((long) dateLong) * 1000));
		} else {
			dateField.setDate(new Date());
		}
		profileForm.append(dateField);

		profileForm.append(new Spacer(profileForm.getWidth(), 10));
		ChoiceGroup genderChoice = new ChoiceGroup("Gender:", Choice.EXCLUSIVE, BodyData.genderNames, null);
		if (genderCode == 0) {
			genderChoice.setSelectedIndex(0, true);
		} else {
			genderChoice.setSelectedIndex(1, true);
		}
		profileForm.append(genderChoice);

		profileForm.append(new Spacer(profileForm.getWidth(), 10));
		String weightLabel = formatLabel("Weight",
				this.unitConverter.unitSymbols[this.bodyData.defaultUnits[0]]);
		profileForm.append(createUnitChoice(BodyData.labels[0], this.bodyData.weightUnits,
				this.bodyData.defaultUnits[0]));
		TextField weightFloatField = new TextField(weightLabel, "", 10, TextField.DECIMAL);
		profileForm.append(weightFloatField);

		profileForm.append(new Spacer(profileForm.getWidth(), 10));
		String heightLabel = formatLabel("Height",
				this.unitConverter.unitSymbols[this.bodyData.defaultUnits[1]]);
		profileForm.append(createUnitChoice(BodyData.labels[1], this.bodyData.heightUnits,
				this.bodyData.defaultUnits[1]));
		TextField heightFloatField = new TextField(heightLabel, "", 10, TextField.DECIMAL);
		profileForm.append(heightFloatField);

		return profileForm;
	}

	/**
	 * Reads a profile form by position, skipping spacers, and allows for split units. Without a
	 * date nothing is saved; weight and height must be entered. isBmr adds one to each index for
	 * the activity choice and leads to the kcal estimate; otherwise the first-run analysis starts.
	 */
	private void readProfileInput(Form form, boolean isBmr) {
		// create variables
		int dateLong = 0;
		float weight1Float = 0;
		float weight2Float = 0;
		float height1Float = 0;
		float height2Float = 0;
		int genderInt = 0;
		byte weightUnit;
		byte heightUnit;
		int currentIndex = 2;

		//load all the values into their variables
		if (isBmr) {
			currentIndex++;
		}
		//save the birthday
		Date birthtime = ((DateField) form.get(currentIndex++)).getDate();
		if (birthtime != null) {
			dateLong = (int) (birthtime.getTime() / 1000);
		}

		//save the selected gender
		currentIndex++;
		if (((ChoiceGroup) form.get(currentIndex++)).getSelectedIndex() == 1) {
			genderInt = 1;
		}

		//load the weight stuff
		String weightValue = null;
		currentIndex++;
		weightUnit = this.bodyData.weightUnits[(byte)
				((ChoiceGroup) form.get(currentIndex++)).getSelectedIndex()];

		//if we're using dual measurements
		if (form.get(currentIndex) instanceof StringItem) {
			currentIndex++;
			weightValue = ((TextField) form.get(currentIndex++)).getString();
			if (!weightValue.equals("")) {
				weight1Float = parseDecimal(weightValue);
			}

			weightValue = ((TextField) form.get(currentIndex++)).getString();
			if (!weightValue.equals("")) {
				weight2Float = parseDecimal(weightValue);
			}
		}
		//if this is single units
		else {
			weightValue = ((TextField) form.get(currentIndex++)).getString();
			if (!weightValue.equals("")) {
				weight1Float = parseDecimal(weightValue);
			}
		}

		//load the height stuff
		String heightValue = null;
		currentIndex++;
		heightUnit = this.bodyData.heightUnits[(byte)
				((ChoiceGroup) form.get(currentIndex++)).getSelectedIndex()];

		//if we're using dual values
		if (form.get(currentIndex) instanceof StringItem) {
			currentIndex++;
			heightValue = ((TextField) form.get(currentIndex++)).getString();
			if (!heightValue.equals("")) {
				height1Float = parseDecimal(heightValue);
			}

			heightValue = ((TextField) form.get(currentIndex)).getString();
			if (!heightValue.equals("")) {
				height2Float = parseDecimal(heightValue);
			}
		}
		//single values
		else {
			heightValue = ((TextField) form.get(currentIndex)).getString();
			if (!heightValue.equals("")) {
				height1Float = parseDecimal(heightValue);
			}
		}

		//make sure we have all values that are necessary for a calculation
		if (dateLong != 0) {
			//single-unit values must not be blank
			if (weight1Float == 0 && weightUnit != 12) {
				// Single units need a non-zero value; split units (12 for weight, 11 for height)
				// need at least one non-zero part.
				showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
				return;
			}
			if (height1Float == 0 && heightUnit != 11) {
				showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
				return;
			}
			//dual-unit values need at least one non-blank part
			if (weight1Float == 0 && weight2Float == 0 && weightUnit == 12) {
				showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
				return;
			}
			if (height1Float == 0 && height2Float == 0 && heightUnit == 11) {
				showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
				return;
			}

			// convert weight and height to metric space before saving
			weight1Float = this.unitConverter.combineValue(weight1Float, weight2Float, weightUnit);
			// combineValue joins the parts in the chosen unit.
			height1Float = this.unitConverter.combineValue(height1Float, height2Float, heightUnit);

			if (isBmr) {
				// Height is converted once more with unit code 0 before the estimate.
				height1Float = UnitConverter.convertAmount(height1Float, (byte) 0, true);
				//show the result if this is kcal projection
				byte bmrActivity = (byte) ((ChoiceGroup) form.get(1)).getSelectedIndex();
				// Item 1 is the activity choice inserted by showKcalProjection.
				showKcalResult(dateLong, (byte) genderInt, weight1Float, height1Float, bmrActivity);
			} else {
				//otherwise start the analysis
				startAnalysis(dateLong, (byte) genderInt, weight1Float, height1Float);
			}
		} else {
			//show an alert if we are missing data
			showAlert("Error", "Please enter all values", AlertType.ERROR, false, null, true);
		}
	}

	/**
	 * Estimate = basal rate times the activity factor chosen by row, from 1.2 for sedentary to 1.9
	 * for extremely active. Example: basal 1500 at 'Mod. active' gives 1500 x 1.55 = 2325.
	 */
	private void showKcalResult(int bmrDate, byte bmrGender, float bmrWeight, float bmrHeight, byte bmrLevel) {
		// find out the age
		int bmrYears = BodyData.ageInYears(bmrDate);
		// make the double multiplication factors to determine level of activity
		double[] bmrFactors = {1.2, 1.375, 1.55, 1.725, 1.9};
		// create the results alert to show Estimated kcal
		double basalKcal = BodyData.basalRate(bmrGender, bmrWeight, bmrHeight, bmrYears);
		String energyString = formatNumber(basalKcal * bmrFactors[bmrLevel], (byte) 3);
		showAlert("Kcal Projection", "Your estimated kcal expenditure is " + energyString + "kcal", AlertType.INFO, false, null, true);
	}

	private void showAnalysisMenu() {
		// create the menu items and save the menu
		this.menuList = createList("Analysis", new String[]{"Insulin Diary", "Blood Glucose Diary", "Food Diary", "Nutrient Intake", "Body Data"},
				new String[]{"pill_s.png", "reader.png", "12.png", "14.png", "person.png"}, new Command[]{selectCommand, backCommand}, false, false);

		// Rows go to onAnalysisSelected.
		this.screenState = (byte) 9;
		this.display.setCurrent(this.menuList);
	}

	/**
	 * Diary codes are 5 insulin, 6 blood glucose, 0 food; rows 3 and 4 open the nutrient and body
	 * data lists for text display.
	 */
	private void onAnalysisSelected(byte index) {
		pushScreen(this.menuList);

		//perform an action based on what was selected
		switch (index) {
		case 0:
			this.showDiaryEntries((byte) 5);
			break;
		case 1:
			this.showDiaryEntries((byte) 6);
			break;
		case 2:
			this.showDiaryEntries((byte) 0);
			break;
		case 3:
			this.showNutrientList("Nutrients", (byte) 11);
			break;
		case 4:
			this.showBodyDataList("Body Data", (byte) 30, false, false, true);
			break;
		}
	}

	/**
	 * Lists the days of one diary. After loadRecordIndex, data.counts holds the day stamps and
	 * data.portionCodes the entry count per day, so a row reads 'dd/mm/yyyy (n items)'. With no
	 * days a message form is shown.
	 */
	private Displayable showDiaryEntries(byte diaryType) {
		//get the records associated with the current diary type
		boolean isClosed = this.accountStore.loadRecordIndex(diaryType, 0);
		// The local screenState shadows the field; the field is set only when the list is shown,
		// so the empty-diary form keeps the previous state.
		byte screenState;
		String title = "";
		String[] items = null;
		if (diaryType == 0) {
			title = "Food Diary";
			screenState = FOOD_DIARY_DAYS;
		} else if (diaryType == 5) {
			title = "Insulin Diary";
			screenState = INSULIN_DIARY_DAYS;
		} else if (diaryType == 6) {
			title = "Blood Glucose Diary";
			screenState = GLUCOSE_DIARY_DAYS;
		} else {
			screenState = 0;
		}
		//create a list of the appropriate size based on that information
		int size = 0;
		if (isClosed && this.data.counts != null) {
			size = this.data.counts.length;
		}

		if (size == 0) {
			//show an empty screen
			String message = "";
			if (diaryType == 0) {
				message = "No Foods have been saved.";
			} else if (diaryType == 5) {
				message = "No Insulin data has been saved.";
			} else if (diaryType == 6) {
				message = "No Blood Glucose data has been saved.";
			}

			this.form = null;
			form = new Form(title);
			form.append(message);
			form.addCommand(backCommand);
			form.setCommandListener(this);

			this.display.setCurrent(this.form);

			return form;
		} else {
			//list the items in a list
			items = new String[size];
			StringBuffer buffer = new StringBuffer();

			for (short i = 0; i < this.data.counts.length; i++) {
				//parse out the date
				buffer.append(formatDate(this.data.counts[i], true, false));

				//add on the number of items
				buffer.append(" (");
				buffer.append(this.data.portionCodes[i]);
				buffer.append(" items)");

				items[i] = buffer.toString();
				buffer.delete(0, buffer.length());
			}

			this.menuList = createList(title, items, null,
					new Command[]{selectCommand, backCommand}, false, false);
			this.display.setCurrent(this.menuList);
			this.screenState = screenState;

			return this.menuList;
		}
	}

	/**
	 * Lists the entries of one day. loadEntries returning true, or no sortKeys, gives a single 'No
	 * items' row with Back and state -1. Rows start with the time; food rows add 'name: amount
	 * (quantity g or ml)', insulin rows the type and dosage, glucose rows the value in the display
	 * unit.
	 */
	private Displayable showDiaryItems(byte dataType, boolean isFull, byte diaryType) {
		// create the screen
		if (isFull) {
			// isFull is true when opened from the day list, which is then pushed; navigateBack
			// passes false when rebuilding.
			pushScreen(this.menuList);
		}
		byte screenState;
		String title;
		if (diaryType == 0) {
			title = "Food Diary";
			screenState = FOOD_DIARY_ENTRIES;
		} else if (diaryType == 5) {
			title = "Insulin Diary";
			screenState = INSULIN_DIARY_ENTRIES;
		} else if (diaryType == 6) {
			title = "Blood Glucose Diary";
			screenState = GLUCOSE_DIARY_ENTRIES;
		} else {
			title = "";
			screenState = 0;
		}
		boolean isClosed = this.accountStore.loadEntries(dataType, diaryType, null);
		String[] items;
		Command[] commands;
		StringBuffer buffer = new StringBuffer();

		//create the initial list; if the data could not be loaded or the resulting
		//file is blank, show an empty screen
		int length = 0;
		if (!isClosed && this.data.sortKeys != null) {
			length = this.data.sortKeys.length;
		}

		if (length > 0) {
			items = new String[length];
			for (short i = 0; i < this.data.sortKeys.length; i++) {
				//parse out the date
				buffer.append(formatTime(this.data.sortKeys[i], true));

				//add the name and amounts of the entry
				buffer.append(" ");

				if (diaryType == 0) {
					buffer.append(this.data.getFoodName(this.data.nutrientCodes[i],
							this.data.nutrientSubCodes[i], false, diaryType, false));
					buffer.append(": ");
					buffer.append(formatNumber(this.data.minAmounts[i], (byte) 3));
					buffer.append(" (");
					buffer.append(formatNumber(this.data.maxAmounts[i], (byte) 3));
					if (NutrientDatabase.isDrinkGroup(this.data.nutrientSubCodes[i])) {
						buffer.append("ml");
					} else {
						buffer.append("g");
					}

					buffer.append(")");
				} else if (diaryType == 5) {
					//insulin diary items have codes, not sub codes within the nutrientCodes variable.
					//we use that code to show the insulin text
					buffer.append(this.data.insulinData[this.data.nutrientCodes[i]]);
					buffer.append(": ");
					buffer.append(formatNumber(this.data.minAmounts[i], (byte) 3));
					buffer.append(" ");
				} else if (diaryType == 6) {
					//get the value of the default unit
					byte defaultUnit = this.accountStore.loadUnit(10);
					if (defaultUnit == -1) {
						defaultUnit = this.data.defaultLevel;
					}

					//add the converted value and the default unit
					buffer.append(formatNumber(UnitConverter.convertAmount(this.data.minAmounts[i], defaultUnit, true), (byte) 3));
					buffer.append(this.unitConverter.unitSymbols[defaultUnit]);
					buffer.append(" ");
				}
				//add the formatted string to the list.

				items[i] = buffer.toString();
				buffer.delete(0, buffer.length());
			}

			//create the commands
			commands = new Command[]{deleteCommand, editCommand,
					selectCommand, backCommand};
			this.screenState = screenState;
		} else {
			items = new String[]{"No items in diary"};
			commands = new Command[]{backCommand};
			this.screenState = -1;
		}

		this.menuList = createList(title, items, null, commands, false, false);
		this.display.setCurrent(this.menuList);
		return menuList;
	}

	/**
	 * Read-only view of a food entry. For a combined food (negative code, group -2) its parts are
	 * loaded, listed and summed; for a database food (positive code) the stored values are scaled.
	 * Both results are totals, so appendNutrientItems is told not to scale again; user foods
	 * without parts show no nutrients.
	 */
	private void showFoodConsumed(byte index) {
		//create the entry form
		pushScreen(this.menuList);
		this.form = new Form("Food Consumed");

		//show the food name
		String description = this.data.getFoodName(this.data.nutrientCodes[index],
				this.data.nutrientSubCodes[index], false, (byte) 0, false);
		StringItem info = new StringItem("", description + "\n");
		info.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		form.append(info);

		//add a spacer
		this.form.append(new Spacer(this.form.getWidth(), 4));

		//add the reported amount
		info = new StringItem("How Many: ",
				formatNumber(this.data.minAmounts[index], (byte) 3) + "\n");
		form.append(info);

		String unitLabel = "g";
		if (NutrientDatabase.isDrinkGroup(this.data.nutrientSubCodes[index])) {
			unitLabel = "ml";
		}

		//add the quantity
		info = new StringItem("Quantity: ",
				formatNumber(this.data.maxAmounts[index], (byte) 3) + unitLabel + "\n");
		form.append(info);

		//add the time
		info = new StringItem("Time: ", formatTime(this.data.sortKeys[index], true) + "\n");
		form.append(info);

		//create the nutrients array from the saved information
		float[] nutrients = null;
		boolean canSave = true;
		if (this.data.nutrientCodes[index] < 0 &&
				this.data.nutrientSubCodes[index] == -2) {
			//load the item's parts, show them and sum up their nutrients
			this.accountStore.saveCreatedFood("", (byte) 0, null, null, null,
					this.data.nutrientCodes[index], true, false, false, false);
			this.appendFoodParts(form);
			nutrients = this.sumPartNutrients(
							this.data.minAmounts[index]);
			canSave = false;
		} else if (this.data.nutrientCodes[index] > 0) {
			//load the stored nutrient values and scale them to the consumed amount
			nutrients = this.data.loadNutrientValues(this.data.nutrientCodes[index]);
			nutrients = this.scaleNutrients(nutrients,
							this.data.minAmounts[index], this.data.maxAmounts[index]);
			canSave = false;
		}

		//show the nutrients
		if (nutrients != null) {
			appendNutrientItems(form, nutrients, this.data.minAmounts[index] *
					this.data.maxAmounts[index], unitLabel, canSave);
		}

		this.form.addCommand(backCommand);
		this.form.setCommandListener(this);

		this.display.setCurrent(this.form);
	}


    private void showInsulinEntry(byte nutrientIndex) {
    	pushScreen(menuList);
    	form = new Form("Insulin");
    	// Insulin entries keep the type in nutrientCodes, the dosage in minAmounts, the note in
    	// portionNames and the time in sortKeys.
    	form.append(new StringItem("Type: ", data.insulinData[data.nutrientCodes[nutrientIndex]] + "\n"));
    	form.append(new StringItem("Dosage: ", formatNumber(data.minAmounts[nutrientIndex], (byte) 3) + "\n"));
    	form.append(new StringItem("Note: ", data.portionNames[nutrientIndex] + "\n"));
    	form.append(new StringItem("Time: ", formatTime(data.sortKeys[nutrientIndex], true) + "\n"));
    	form.addCommand(backCommand);
    	form.setCommandListener(this);
    	display.setCurrent(form);
    }
    
    private void showGlucoseEntry(byte nutrientIndex) {
    	pushScreen(menuList);
    	form = new Form("Blood Glucose");

        // Glucose is stored in the base unit and converted to the saved display unit, or to
        // data.defaultLevel.
        byte bgUnit = data.defaultLevel;
        byte unitCode = accountStore.loadUnit(10);
        if(unitCode != -1) {
            bgUnit = unitCode;
        }
        float glucose = data.minAmounts[nutrientIndex];
        glucose = unitConverter.convertAmount(glucose, bgUnit, true);
    	form.append(new StringItem("Glucose; ", formatNumber(glucose, (byte) 3) + unitConverter.unitNames[bgUnit] + "\n"));
    	form.append(new StringItem("Note: ", data.portionNames[nutrientIndex] + "\n"));
    	form.append(new StringItem("Time: ", formatTime(data.sortKeys[nutrientIndex], true) + "\n"));
    	form.addCommand(backCommand);
    	form.setCommandListener(this);
    	display.setCurrent(form);
    }

    /**
     * Deletes the food entry from the record store. Also adjusts the daily nutrient
     * totals accordingly.
     */
    private void deleteFoodDiaryEntry(byte nutrientIndex) {
    	// Deletes the confirmed entry. Its values are read before loadEntries replaces data's
    	// arrays, and the nutrient amounts it added (scaled, or summed over parts) are taken off
    	// the day's totals. The row is deleted from the list, the confirm screen popped, and the
    	// list shown again in its own state.
    	boolean deleted = accountStore.deleteFoodEntry(data.minAmounts[nutrientIndex], data.maxAmounts[nutrientIndex], data.sortKeys[nutrientIndex], data.nutrientCodes[nutrientIndex], data.nutrientSubCodes[nutrientIndex]);
    	if(deleted) {
    		if(data.nutrientCodes[nutrientIndex] > 0) {
    			float[] totals = data.loadNutrientValues(data.nutrientCodes[nutrientIndex]);
    			totals = scaleNutrients(totals, data.minAmounts[nutrientIndex], data.maxAmounts[nutrientIndex]);
    			accountStore.removeNutrients(totals, menuList.size()-1);
    		}
    		else if(data.nutrientCodes[nutrientIndex] < 0) {
        		if(data.nutrientSubCodes[nutrientIndex] == -2) {
        			accountStore.saveCreatedFood("", (byte) 0, null, null, null, data.nutrientCodes[nutrientIndex], true, false, false, false);
            		float[] totals = sumPartNutrients(data.minAmounts[nutrientIndex]);
        			accountStore.removeNutrients(totals, menuList.size()-1);        			
        		}
    		}
    		accountStore.loadEntries((byte) data.selectedGroup, (byte) 0, null);
    	}
    	if(deleted) {
    		this.menuList.delete(nutrientIndex);    	    
    	}
    	// navigateBack pops the list pushed by confirmDelete; the list itself, already updated, is
    	// then shown.
    	navigateBack((byte) -1);
		display.setCurrent(menuList);
    	screenState = FOOD_DIARY_ENTRIES;
    }

    /** Deletes an insulin entry */
    private void deleteInsulinDiaryEntry(byte rowIndex) {
    	// The same pattern for insulin: the old type, dosage, note and time identify the record.
    	boolean deleted = accountStore.deleteInsulinEntry(data.nutrientCodes[rowIndex], data.minAmounts[rowIndex], data.portionNames[rowIndex], data.sortKeys[rowIndex]);
    	if(deleted) {
    		accountStore.loadEntries((byte) data.selectedGroup, (byte) 5, null);
    	}
    	if(deleted) {
    		this.menuList.delete(rowIndex);    	    
    	}
    	navigateBack((byte) -1);
		display.setCurrent(menuList);
    	screenState = INSULIN_DIARY_ENTRIES;
    }
    
    /** Deletes a blood glucose entry */
    private void deleteGlucoseDiaryEntry(byte rowIndex) {
    	// The same pattern for glucose, without a type.
    	boolean deleted = accountStore.deleteBloodGlucoseEntry(data.minAmounts[rowIndex], data.portionNames[rowIndex], data.sortKeys[rowIndex]);
    	if(deleted) {
    		accountStore.loadEntries((byte) data.selectedGroup, (byte) 6, null);
    	}
    	if(deleted) {
    		this.menuList.delete(rowIndex);    	    
    	}
    	navigateBack((byte) -1);
		display.setCurrent(menuList);
    	screenState = GLUCOSE_DIARY_ENTRIES;
    }

    /**
     * Displays a summary of all data that is recorded for health maintenance.
     */
    private void showHealthSummary() {
    	// Summary of the latest insulin and glucose entries, body data, and today's nutrients
    	// against their averages.
    	form = new Form("Health Summary");
    	appendInsulinSummary(form);
    	form.append(new Spacer(form.getWidth(), 10));
    	appendGlucoseSummary(form);
    	form.append(new Spacer(form.getWidth(), 10));
    	appendBodyDataSummary(form);
    	form.append(new Spacer(form.getWidth(), 10));
    	int todayStamp = accountStore.todayStamp();
    	appendNutrientSummary(form, todayStamp);
    	form.append(new Spacer(form.getWidth(), 10));

    	form.addCommand(backCommand);
    	form.setCommandListener(this);
    	display.setCurrent(form);
    }
    
    /**
     * Appends data about insulin intake to the health summary.
     */
    private void appendInsulinSummary(Form form) {
    	String time = "No Value";
    	String type = "No Value";
    	String dose = "No Value";
    	
        // loadRecordIndex, then loadEntries(0, 5): the final element of sortKeys is taken as the
        // latest entry; 'No Value' stays when nothing loads.
        accountStore.loadRecordIndex((byte) 5, 0);
        if(data.counts != null) {
        	boolean emptyStore = accountStore.loadEntries((byte) 0, (byte) 5, null);
        	if(!emptyStore) {
        		byte lastEntry = (byte) (data.sortKeys.length - 1);
            	time = formatTime(data.sortKeys[lastEntry], true);        		
            	dose = trimDecimal(data.minAmounts[lastEntry]);
            	type = data.insulinData[data.nutrientCodes[lastEntry]];
        	}
        }

        StringItem label = new StringItem("", "Insulin\n");
        label.setFont(Font.getFont(0, Font.STYLE_UNDERLINED, 16));
        form.append(label);
        form.append(new StringItem("Time: ", time + "\n"));
        form.append(new StringItem("Type: ", type + "\n"));
        form.append(new StringItem("Dosage: ", dose + "\n"));
    }
    
    private void appendGlucoseSummary(Form form) {
    	String time = "No Value";
    	String glucose = "No Value";
    	
        // As the insulin summary; the stored value is converted to the display unit.
        accountStore.loadRecordIndex((byte) 6, 0);
        if(data.counts != null) {
        	boolean emptyStore = accountStore.loadEntries((byte) 0, (byte) 6, null);
        	if(!emptyStore) {
            	byte lastEntry = (byte) (data.sortKeys.length - 1);
            	time = formatTime(data.sortKeys[lastEntry], true);
            	float orig = data.minAmounts[lastEntry];
            	float value = orig;
            	trimDecimal(orig);

                byte bgUnit = data.defaultLevel;
                byte unitCode = accountStore.loadUnit(10);
                if(unitCode != -1) {
                    bgUnit = unitCode;
                }
            	value = unitConverter.convertAmount(value, bgUnit, true);
            	glucose = formatNumber(value, (byte) 3) + unitConverter.unitNames[bgUnit];
        	}
        }

        StringItem label = new StringItem("", "Blood Glucose\n");
        label.setFont(Font.getFont(0, Font.STYLE_UNDERLINED, 16));
        form.append(label);
        form.append(new StringItem("Time: ", time + "\n"));
        form.append(new StringItem("Glucose: ", glucose + "\n"));
    }
    
    private void appendBodyDataSummary(Form form) {
    	String noValue = "no value";
    	String weight = null;
    	String bmi = null;
    	
    	// Weight is shown in the saved unit (split for unit 12). BMI uses the stored weight and
    	// height, values[1] / values[2]^2; 70 and 1.75 give 22.857. Either value 0 shows 'no
    	// value'.
    	accountStore.saveBodyData(0, 0, (byte) 0, true);
    	
        byte units = accountStore.loadUnit(0);
        if(units == -1) {
            units = bodyData.defaultUnits[0];
        }
    	float currentWeight = bodyData.values[1];

    	// the weight is shown in the user's units; the BMI uses the stored value
    	float displayWeight = unitConverter.convertAmount(currentWeight, units, true);
    	float height = bodyData.values[2];

    	StringBuffer buffer = new StringBuffer();
    	if(displayWeight == 0) {
    		weight = noValue;
    	}
    	else {
        	if(units == 12) {
        		buffer.append(formatDualUnit(unitConverter.splitValue(currentWeight, units), units));       		
        	}
        	else {
        		buffer.append(formatNumber(displayWeight, (byte) 3));
        		buffer.append(unitConverter.unitNames[units]);
        	}
    		buffer.append("\n");
        	weight = buffer.toString();
        	buffer.delete(0, buffer.length());
    	}

    	if(height == 0 || currentWeight == 0) {
    		bmi = noValue;
    	}
    	else {
    		float bodyMassIndex = currentWeight/(height*height);
        	buffer.append(formatNumber(bodyMassIndex, (byte) 3));
        	buffer.append("\n");
        	bmi = buffer.toString();
        	buffer.delete(0, buffer.length());
    	}

    	StringItem label = new StringItem("", "Body Data\n");
    	label.setFont(Font.getFont(0, Font.STYLE_UNDERLINED, 16));
    	form.append(label);
        form.append(new StringItem("Current Weight: ", weight));
        form.append(new StringItem("Current BMI: ", bmi));
    }
    
    private float appendNutrientSummary(Form form, int todayStamp) {
    	float carbCount = 0;
    	StringItem label = new StringItem("", "Nutrients\n");
    	label.setFont(Font.getFont(0, Font.STYLE_UNDERLINED, 16));
    	form.append(label);
    	
        // Five fixed nutrient codes. For each, today's value is the amount at the day stamp equal
        // to todayStamp after loadValueAt, and the average is read at position n of
        // averageNutrients' result. Returns the value found for code 6.
        byte[] nutrientIndexes = {9, 6, 5, 4, 3};
        float[] totals = accountStore.averageNutrients(null, null, true, (byte) 2);
        boolean success;
        float[] values = new float[nutrientIndexes.length];
        for(byte n=0; n<nutrientIndexes.length; n++) {
            label = new StringItem("", data.nutrientNames[nutrientIndexes[n]] + ":\n");
            label.setFont(Font.getFont(0, Font.STYLE_BOLD, 0));
            form.append(label);
            success = accountStore.loadValueAt((short) nutrientIndexes[n], (byte) 2, false);
            if(success) {
                for(byte i=0; i<data.weights.length; i++) {
                    if(data.weights[i] == todayStamp) {
                        values[n] = data.amounts[i];
                        break;
                    }
                }
            }
    		if(nutrientIndexes[n] == 6) {
    			carbCount = values[n];
    		}
            form.append(new StringItem("", formatSummaryLine("Today", values[n], data.nutrientUnits[nutrientIndexes[n]])));
            float average = 0;
            if(totals != null) {
                average = totals[n];
            }
            form.append(new StringItem("", formatSummaryLine("Avg", average, data.nutrientUnits[nutrientIndexes[n]])));
        }
        
        return carbCount;
    }
    
    /**
     * Builds a line such as 'Today: 12.5g' ending in a newline.
     */
    private String formatSummaryLine(String time, float value, String unit) {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(time);
    	buffer.append(": ");
    	buffer.append(formatNumber(value, (byte) 3));
    	buffer.append(unit);
    	buffer.append("\n");
    	return buffer.toString();
    }

    /**
     * Rows go to onChartsSelected.
     */
    private void showCharts() {
        String[] list = {"Nutrient Intake", "Body Data"};
        String[] iconPaths = {"14.png", "person.png"};
        Command[] commands = {selectCommand, backCommand};
        menuList = createList("Charts", list, iconPaths, commands, false, false);
        this.screenState = 45;
        display.setCurrent(menuList);
    }
    
    private void onChartsSelected(byte rowIndex) {
    	pushScreen(menuList);
    	switch(rowIndex) {
    	case 0:
    		showNutrientList("Nutrient Chart", (byte) 46);
    		break;
    	case 1:
    		showBodyDataList("Body Data Chart", (byte) 48, false, false, true);
    		break;
    	}
    }
    
    /** Shows up to seven of the given values as a chart. */
    private void showChart(String title, float[] values, int[] days, String unit, byte unitCode, float goal, boolean isWeek, boolean isConversionSupported) {
        // Values and days are reversed first. With seven values they fill the chart; with more,
        // the last seven input values are used; with fewer they are right-aligned and the empty
        // slots show 0 and '-'. Example: three values fill slots 4 to 6.
        float[] chartValues = null;
        String[] labels = null;
        float maxValue = 0;
        String label2 = "";
        String label3 = "";

    	if(isWeek) {
    		short valuesSize = (short) values.length;
    		float[] orderedValues = new float[valuesSize];
    		int[] orderedIndexes = new int[valuesSize];
    		for(short i=0, j = (short) (valuesSize-1); i<valuesSize; i++, j--) {
    			orderedValues[j] = values[i];
    			orderedIndexes[j] = days[i];
    		}
    		
            // the chart has room for seven values
            if(valuesSize == 7) {
                chartValues = orderedValues;
                labels = new String[7];
                for(int i=0; i<labels.length; i++) {
                    labels[i] = formatDate(orderedIndexes[i], false, false);
                }
            }
            else {
                chartValues = new float[7];
                labels = new String[7];
                if(valuesSize > 7) {
                	valuesSize = 7;
                }

                byte n = 6;
                for(byte i=(byte) (valuesSize-1); i>=0; n--, i--) {
                    chartValues[n] = orderedValues[i];
                    labels[n] = formatDate(orderedIndexes[i], false, false);
                }
                for(; n>=0; n--) {
                    chartValues[n] = 0;
                    labels[n] = "-";
                }
            }

            for(int i=0; i<chartValues.length; i++) {
                if(chartValues[i] > maxValue) {
                    maxValue = chartValues[i];
                }
            }
            // The maximum and the goal are labelled in the display unit, as split units or
            // converted where the data supports it.
            if(unitCode == 12 || unitCode == 11) {
            	label2 = formatDualUnit(unitConverter.splitValue(maxValue, unitCode), unitCode);
            	label3 = formatDualUnit(unitConverter.splitValue(goal, unitCode), unitCode);
            }
            else {
		    	if(isConversionSupported) {
			    	label2 = formatNumber(unitConverter.convertAmount(maxValue, unitCode, true), (byte) 3);
			    	label3 = formatNumber(unitConverter.convertAmount(goal, unitCode, true), (byte) 3);        	
		    	}
		    	else {
			    	label2 = formatNumber(maxValue, (byte) 3);
			    	label3 = formatNumber(goal, (byte) 3);
		    	}
            }
    	}

    	String fullTitle = title + " (" + unit + ")";
    	ChartScreen chart = new ChartScreen(this);
    	// isWeek is passed on; when false the values and labels stay null.
    	chart.setData(fullTitle, chartValues, labels, goal, isWeek, unit, maxValue, label2, label3, this);
    	display.setCurrent(chart);    	
    }
    
    /**
     * Presents a list of nutrients so that the user can choose one.
     *
     * @param description the label that describes the list
     * @param  rowState  the screen state to set
     */
    private void showNutrientList(String description, byte rowState) {
        // Basic mode lists the selected nutrient subset; advanced mode lists all and inserts
        // 'Search...' at row 0, which selectNutrient allows for.
        Command[] commands = {selectCommand, backCommand};
        String[] names = null;
        String[] icons = null;
        if(basicMode) {
        	names = data.getSelectedNutrientNames();
        }
        else {
        	names = data.nutrientNames;
        }
        icons = new String[] {"14.png"};
        menuList = createList(description, names, icons, commands, false, false);
        
        if(!basicMode) {
        	try {
	        	menuList = insertListItem(menuList, 0, "Search...", Image.createImage("/images/binoc_s.png"), false);
        	} catch(IOException ioe) {
        	}

        }
        display.setCurrent(menuList);
        this.screenState = rowState;
    }

    /** Shows the saved values of the selected nutrient; in basic mode the first
    row opens the search form instead.
    @param nutrientIndex the selected row of the nutrient list */
    private void selectNutrient(byte nutrientIndex, boolean asChart) {
    	// Basic mode maps the row through selectedIndexes; in advanced mode row 0 opens the
    	// nutrient search (includePrevious carries asChart, picking state 62 or 60) and row r is
    	// nutrient r - 1.
    	if(basicMode) {
    		showNutrientDetail((short) NutrientDatabase.selectedIndexes[nutrientIndex], data.nutrientNames, data.nutrientUnits, (byte) 2, false, asChart);
    	}
    	else {
    		if(nutrientIndex == 0) {
        		showSearchForm((byte) 2, false, asChart, false, false, false, false);
    		}
    		else {
    			nutrientIndex = (byte)(nutrientIndex - 1);
    			showNutrientDetail((short) nutrientIndex, data.nutrientNames, data.nutrientUnits, (byte) 2, false, asChart);
    		}
    	}
    }

    private void selectNutrientMatch(byte parentIndex, boolean asChart) {
    	// Row 0 is the header; matchIndexes maps result r to a nutrient.
    	if(parentIndex > 0) {
    		short nutrientIndex = data.matchIndexes[parentIndex - 1];
    		showNutrientDetail(nutrientIndex, data.nutrientNames, data.nutrientUnits, (byte) 2, false, asChart);
    	}
    }

    /**
     * Shows a list of the body data categories that match the plan level.
     *
     * @param title the title of the screen
     * @param state the state code of the screen
     * @param removeAll <b>true</b> = leave out the item at index 6
     * for the intermediate level
     * @param useMainRecords <b>true</b> = show the spanner icon
     * @param includeTypes <b>true</b> = add a BMI item
     */
    private void showBodyDataList(String title, byte state,
            boolean removeAll, boolean useMainRecords, boolean includeTypes) {
        // Rows are the labels of type 2 and of the stored gender's type, minus label 6 when
        // removeAll is set for gender 1, plus a BMI row with code 8 when includeTypes. itemIndexes
        // maps each row to its label index for showNutrientDetail.
        accountStore.loadPersonalInfo();
        byte level = bodyData.gender;
        bodyData.clear();
        
        // calculate the number of categories that match the selection
        short categories = 0;
        for(byte i=0; i<bodyData.types.length; i++) {
            if(bodyData.types[i] == 2 || bodyData.types[i] == level) {
                categories++;
            }
        }

        // The loop below skips label 6 in the gender-1 branch when removeAll is set, so one row is
        // taken off the count.
        if(level == 1 && removeAll) {
            categories--;
        }
        if(includeTypes) {
            categories++;
        }

        String[] options = new String[categories];
        bodyData.itemIndexes = new byte[categories];
        StringBuffer buffer = new StringBuffer();
        boolean selected = false;
        byte n = 0;
        for(byte i=0; i<bodyData.labels.length; i++) {
            byte type = bodyData.types[i];
            if(type == 2) {
                selected = true;
            }
            else if(type == 0 && level == 0) {
                selected = true;
            }
            else if(type == 1 && level == 1) {
            	selected = true;
                if(i == 6 && removeAll) {
                	selected = false;
                }
            }

            if(selected) {
                bodyData.itemIndexes[n] = i;
                options[(n++)] = bodyData.labels[i];
                selected = false;
            }
        }

        final byte BMI_INDEX = 8;
        if(includeTypes) {
        	options[n] = "BMI";
        	bodyData.itemIndexes[n] = BMI_INDEX;
        }

        String[] icons = new String[1];
        icons[0] = "person.png";
        Command[] commands = new Command[2];
        commands[0] = backCommand;
        // Both branches add Select; only the icon differs.
        if(useMainRecords) {
            commands[1] = selectCommand;
            icons[0] = "spanner_s.png";
        }
        else {
            commands[1] = selectCommand;
        }

        menuList = createList(title, options, icons, commands, false, false);
        display.setCurrent(menuList);
        this.screenState = state;
    }
    
    /*
     * Shows the saved values of a nutrient or body data category, as a chart
     * or as a text form.
     * @param index the selected row
     * @param isBodyData true = the row is a body data category
     * @param asChart true = show a chart
     */
    private void showNutrientDetail(short index, String[] names, String[] units, byte availability,
            boolean isBodyData, boolean asChart) {
        // Shows saved history for a nutrient or body data row, as a chart or as text. Body data
        // rows map to a label index; values are stored one slot up (the weight target at 0), hence
        // specialIndex = index + 1.
        final byte BMI_INDEX = 8;
        pushScreen(menuList);

        short specialIndex = index;
        if(isBodyData) {
            index = (short) bodyData.itemIndexes[index];
            specialIndex = (short) (index+1);
        }

        float target = 0;
        String title = "";
        boolean success = false;
        // BMI (8) has no stored values of its own and is computed below.
        if(index != BMI_INDEX || (index == BMI_INDEX && !isBodyData) ) {
            success = accountStore.loadValueAt(specialIndex, availability, isBodyData);
            title = names[index];
        }
        else {
            if(isBodyData) {
                title = "BMI";
            }
        }

        int[] dates = null;
        float[] values = null;
        String label = null;
        byte unitCode = 10;
        boolean isConversionSupported = false;
        if(isBodyData) {
            dates = bodyData.recordIds;
            values = bodyData.recordValues;
            if(index != BMI_INDEX) {
                unitCode = accountStore.loadUnit(index);
                if(unitCode == -1) {
                    unitCode = bodyData.defaultUnits[index];
                }
                isConversionSupported = true;
            }
            
        	// Weight: the values are copied before loading slot 0 (the targets), since that load
        	// replaces bodyData.recordValues; the first target is used.
        	if(index == 0) {
                if(bodyData.recordValues == null || values.length == 0) {
                }
                else {
                    values = new float[bodyData.recordValues.length];
                    for(short i=0; i<values.length; i++) {
                    	values[i] = bodyData.recordValues[i];
                    }

                	accountStore.loadValueAt((short) 0, availability, isBodyData);
                	float[] goalValues = bodyData.recordValues;

                	if(goalValues != null) {
                        target = goalValues[0];
                    }
                }
            }
            else if(index == BMI_INDEX) {
            	// BMI pairs weight (slot 1) and height (slot 2) by position, only where the record
            	// ids match and the height is non-zero; 80 and 1.8 give 24.69.
            	boolean weightLoaded = accountStore.loadValueAt((short) 1, availability, isBodyData);
            	float[] weightValues = bodyData.recordValues;
            	int[] weightIndexes = bodyData.recordIds;

            	boolean heightLoaded = accountStore.loadValueAt((short) 2, availability, isBodyData);
            	float[] heightValues = bodyData.recordValues;
            	int[] heightIndexes = bodyData.recordIds;

            	if(weightLoaded && heightLoaded) {
            		success = true;
            		values = new float[weightValues.length];
            		for(byte i=0; i<weightValues.length; i++) {
            			float bmi = 0;
            			if(weightIndexes[i] == heightIndexes[i] && heightValues[i] != 0) {
            				bmi = weightValues[i]/(heightValues[i]*heightValues[i]);
            			}
            			values[i] = bmi;
            		}
            	}
            	
            	dates = bodyData.recordIds;
            	unitCode = 10;
            }
            label = unitConverter.unitNames[unitCode];
        }
        else {
            // Nutrient history is in data.weights (day stamps) and data.amounts, with the saved
            // limit as target.
            dates = data.weights;
            values = data.amounts;
            target = accountStore.getNutrientLimit(index, availability);
            label = units[index];
        }

        if(asChart) {
        	showChart(title, values, dates, label, unitCode, target, success, isConversionSupported);
        }
        else {

            this.form = null;
            this.form = new Form(title);
            StringBuffer buffer = new StringBuffer();
            buffer.append("Values for \"");
            buffer.append(title);
            buffer.append("\"\n\n");
            
            if(index == BMI_INDEX && isBodyData) {
        		buffer.append("Underweight = <18.5 \n");
        		buffer.append("Normal weight = 18.5-24.9 \n");
        		buffer.append("Overweight = 25-29.9 \n");
        		buffer.append("Obesity = BMI of 30 or greater\n\n");
            }

            // One line per saved value: date, value in the display unit and, for weight, the
            // target.
            if(success && values != null && values.length != 0) {
                for(short i=0; i<values.length; i++) {
                	buffer.append(formatDate(dates[i], true, false));
                    buffer.append(" ");
		        	if(unitCode == 12 || unitCode == 11) {
		        		float[] value = unitConverter.splitValue(values[i], unitCode);
		        		buffer.append(formatDualUnit(value, unitCode));
		        	}
		        	else {
				    	if(isConversionSupported && (!isBodyData || index != BMI_INDEX)) {
				        	float value = unitConverter.convertAmount(values[i], unitCode, true);
				        	buffer.append(formatNumber(value, (byte) 3));
				        	buffer.append(label);
				    	}
				    	else {
				        	buffer.append(formatNumber(values[i], (byte) 3));
				        	buffer.append(label);
				    	}
		        	}
                			                        
                    if(isBodyData && index == 0) {
                    	buffer.append("  target: ");
                    	
                    	if(unitCode == 12) {
                    		float[] value = unitConverter.splitValue(target, unitCode);
                    		buffer.append(formatDualUnit(value, unitCode));
                    	}
                    	else {
                    		buffer.append(formatNumber(unitConverter.convertAmount(target, unitCode, true), (byte) 3));
                    		buffer.append(label);
                    	}
                    }

                    buffer.append("\n");
                }
            }
            else {
                buffer.append("No values have been saved");
            }

            this.form.append(buffer.toString());
            this.form.addCommand(backCommand);
            this.form.setCommandListener(this);
            display.setCurrent(form);
        }
    }
}
