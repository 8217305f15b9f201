package unnamed;

import com.wirefile.Application;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class DiaryController implements CommandListener, ItemStateListener, ItemCommandListener {
    private Display menuDisplay;
    private Application epCore;
    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
    private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    private static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
    private static final Command saveEditCommand = new Command("Save", Command.SCREEN, 1);
    private static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
    private Form currentForm;
    private static final Command addNewFoodCommand;
    private static final Command continueCommand;
    private static final Command deleteCommand;
    private List searchresultsList;
    private static Displayable prevScreen;
    private static final Command backCommand;
    private byte screenState;
    private byte previousState;
    private LookupData db;
    private DiaryDatabase epDb;
    private UnitLookup unitLookup;

    private void showDiabetesMenu() {
        String[] menuText = new String[]{"Insulin", "Blood Glucose"};
        String[] insulinImages = new String[]{"pill_s.png", "reader.png"};
        this.searchresultsList = this.buildList("Diabetic", menuText, insulinImages, new Command[]{selectCommand, backCommand}, false, false);
        this.screenState = 16;
        this.menuDisplay.setCurrent(this.searchresultsList);
    }

    private void showEntryMenu(byte menuSelect) {
        savePreviousScreen(searchresultsList);
        switch (menuSelect) {
            case 0:
                showInsulinForm((byte) 0, false);
                break;
            case 1:
                showBloodGlucoseForm((byte) 0, false);
                break;
        }
    }

    private void showInsulinForm(byte selectedId, boolean isEditing) {
        savePreviousScreen(searchresultsList);
        short selectedInsulinType = 0;
        String insulinDosage = "";
        String insulinNote = "";
        long dateTime = 0;
        int insulinType = 0;
        String formTitle;
        if (isEditing) {
            db.selectedFood = (short) selectedId;
            formTitle = "Edit Insulin";
            selectedInsulinType = db.nutrientCodes[selectedId];
            insulinDosage = formatNumber(db.minAmounts[selectedId], (byte) 3);
            insulinNote = db.portionNames[selectedId];
            dateTime = db.sortKeys[selectedId] * 1000;
            insulinType = DateField.TIME;
        } else {
            formTitle = "Insulin";
            dateTime = System.currentTimeMillis();
            insulinType = DateField.DATE_TIME;
        }
        currentForm = null;
        currentForm = new Form(formTitle);
        currentForm.append("Enter your Insulin dosage below\n");
        ChoiceGroup cInsulinType = new ChoiceGroup("Insulin Type", ChoiceGroup.POPUP, db.insulinData, null);
        cInsulinType.setSelectedIndex(selectedInsulinType, true);
        currentForm.append(cInsulinType);
        TextField tInsulinDosage = new TextField("Dosage", insulinDosage, 8, TextField.DECIMAL);
        currentForm.append(tInsulinDosage);
        TextField tInsulinNote = new TextField("Notes", insulinNote, 50, TextField.ANY);
        currentForm.append(tInsulinNote);
        DateField dInsulinDateTime = new DateField("Time: ", insulinType);
        dInsulinDateTime.setDate(new Date(dateTime));
        currentForm.append(dInsulinDateTime);
        if (isEditing) {
            currentForm.addCommand(saveEditCommand);
        } else {
            currentForm.addCommand(saveCommand);
        }
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        screenState = 17;
        menuDisplay.setCurrent(currentForm);
    }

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
            fDosage = Float.parseFloat(sDosage);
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
        if (edit) {
            short entryId = db.selectedFood;
            short unit = db.nutrientCodes[entryId];
            float amount = db.minAmounts[entryId];
            String name = db.portionNames[entryId];
            int group = db.sortKeys[entryId];
            epDb.updateInsulinEntry(insulinType, fDosage, note, insulinTime, unit, amount, name, group);
        } else {
            //if new item
            epDb.addInsulinEntry(insulinType, fDosage, note, insulinTime, insulinDate);
        }

        //confirm
        StringBuffer alertConfirm = new StringBuffer();
        alertConfirm.append("Insulin dosage saved.");
        alertConfirm.append("\n\nType: ");
        alertConfirm.append(db.insulinData[insulinType]);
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
            epDb.loadEntries((byte) db.selectedGroup, (byte) 5, null);
        }

        //display alert and return to previous screen
        Displayable dNext = getReturnScreen((byte) -1);
        showAlert(confirmTitle, alertConfirm.toString(), AlertType.INFO, false, dNext, false);
    }

    private void showBloodGlucoseForm(byte selectedId, boolean isEditing) {
        savePreviousScreen(searchresultsList);
        String bloodGlucose = "";
        String bloodNote = "";
        long dateTime = 0;
        int bloodType = 0;
        String formTitle;
        byte currentBloodUnit = epDb.loadUnit(10);
        if (currentBloodUnit == -1) {
            currentBloodUnit = db.defaultLevel;
        }

        if (isEditing) {
            db.selectedFood = (short) selectedId;
            formTitle = "Edit Blood Glucose";
            bloodGlucose = formatNumber(db.minAmounts[selectedId], (byte) 3);
            bloodNote = db.portionNames[selectedId];
            dateTime = db.sortKeys[selectedId] * 1000;
            bloodType = DateField.TIME;
        } else {
            formTitle = "Blood Glucose";
            dateTime = System.currentTimeMillis();
            bloodType = DateField.DATE_TIME;
        }
        currentForm = null;
        currentForm = new Form(formTitle);
        currentForm.append("Enter your Blood Glucose below\n");
        TextField tBloodGlucose = new TextField("Glucose Value", bloodGlucose, 8, TextField.DECIMAL);
        currentForm.append(tBloodGlucose);
        currentForm.append(this.createUnitChoice("Glucose", db.typeCodes, currentBloodUnit));
        TextField tBloodNote = new TextField("Notes", bloodNote, 50, TextField.ANY);
        currentForm.append(tBloodNote);
        DateField dBloodDateTime = new DateField("Time: ", bloodType);
        dBloodDateTime.setDate(new Date(dateTime));
        currentForm.append(dBloodDateTime);
        if (isEditing) {
            currentForm.addCommand(saveEditCommand);
        } else {
            currentForm.addCommand(saveCommand);
        }
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        screenState = 18;
        menuDisplay.setCurrent(currentForm);
    }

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
            fGlucose = Float.parseFloat(sGlucose);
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
        float baseGlucose = UnitLookup.convertValue(fGlucose, db.typeCodes[glucoseUnit], false);

        if (edit) {
            short entryId = db.selectedFood;
            float amount = db.minAmounts[entryId];
            String name = db.portionNames[entryId];
            int group = db.sortKeys[entryId];
            epDb.updateBloodGlucoseEntry(baseGlucose, note, bloodTime, amount, name, group);
        } else {
            //if new item
            epDb.addBloodGlucoseEntry(baseGlucose, note, bloodTime, bloodDate);
        }

        //confirm
        StringBuffer alertConfirm = new StringBuffer();
        alertConfirm.append("Blood Glucose saved.");
        alertConfirm.append("\n\nGlucose: ");
        alertConfirm.append(formatNumber(fGlucose, (byte) 3));
        alertConfirm.append(unitLookup.unitNames[db.typeCodes[glucoseUnit]]);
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
            epDb.loadEntries((byte) db.selectedGroup, (byte) 6, null);
        }

        //display alert and return to previous screen
        Displayable dNext = getReturnScreen((byte) -1);
        showAlert(confirmTitle, alertConfirm.toString(), AlertType.INFO, false, dNext, false);
    }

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
                itemListIcons[i] = db.levels[x] + ".png";
            }
        }

        //build list
        searchresultsList = this.buildList(query, itemListText, itemListIcons, new Command[]{selectCommand, backCommand}, false, false);
        screenState = onlySelectState;
        menuDisplay.setCurrent(searchresultsList);
    }

    private void handleMenuChoice(byte foodMenuSelect, String foodText, byte menuState) {
        if (foodMenuSelect == 0) {
            showSearchForm(menuState, false, false, false, false, false, false);
        } else if (foodMenuSelect == 1) {
            savePreviousScreen(searchresultsList);
            if (menuState == 0) {
                showFoodSearch(menuState, (byte) 56);
            }
        } else if (foodMenuSelect == 2) {
            savePreviousScreen(searchresultsList);
            if (menuState == 0) {
                db.clearNotes();
                showFoodEditor(false, (byte) 0, false);
            }
        } else if (foodMenuSelect > 2) {
            if (foodMenuSelect <= searchresultsList.size() - 1) {
                if (menuState == 0) {
                    showFoodGroup(foodText);
                }
            }
        }
    }

    private void showSearchForm(final byte searchOption, final boolean includeCurrent, final boolean includePrevious, final boolean includeLimit, final boolean includeNoLimit, final boolean isNotLimit, final boolean includePreset) {
        //remember the screen to return to
        if (!includeCurrent && searchresultsList != null) {
            savePreviousScreen(searchresultsList);
        } else {
            savePreviousScreen((Displayable) currentForm);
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

        currentForm = null;
        currentForm = new Form(foodTitle);
        currentForm.append("Enter " + countQuery + " name and press Search");
        TextField tSearch = new TextField("Search:", "", 50, TextField.ANY);
        currentForm.append(tSearch);
        currentForm.addCommand(searchCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        screenState = (byte) newState;
        menuDisplay.setCurrent(currentForm);
    }

    private void performSearch(final String search, final byte lastOption, final byte searchState) {
        String term = search;
        savePreviousScreen((Displayable) currentForm);

        //empty search term
        term = term.trim();
        if (term.equals("")) {
            showAlert("Search", "Enter a search term in the box provided", AlertType.INFO, false, null, true);
            return;
        }

        //otherwise
        String[] screenTitle = null;
        String[] iconList = null;

        if (lastOption == 0) {
            if (searchState == 106) {
                screenTitle = db.filterNames(term, lastOption);
                //icon per result
                iconList = new String[db.searchResultIds.length];
                for (short i = 0; i < iconList.length; i++) {
                    if (db.foodIds[db.searchResultIds[i]] < 0) {
                        iconList[i] = "person.png";
                    } else {
                        iconList[i] = "12.png";
                    }
                }
            } else {
                screenTitle = db.searchFoods(term);

                if (db.levels.length == screenTitle.length) {
                    iconList = new String[db.levels.length];
                    for (short i = 0; i < iconList.length; i++) {
                        iconList[i] = db.levels[i] + ".png";
                    }
                } else {
                    iconList = new String[]{"12.png"};
                }
            }
        } else if (lastOption == 2) {
            //get nutrient names
            screenTitle = db.filterNames(term, lastOption);
            iconList = new String[]{"14.png"};
        } else if (lastOption == 4) {
            //list of filtered portions
            screenTitle = db.filterNames(term, lastOption);
            iconList = new String[]{"knifefork_s.png"};
        }

        showSearchResults("Results", screenTitle, iconList, searchState);
    }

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
        searchresultsList = this.buildList(screenName, screenTitle, iconList, extraCommands, true, false);
        if (!noResults) {
            searchresultsList = insertListItem(searchresultsList, 0, "Search Results:", null, true);
        }

        menuDisplay.setCurrent(searchresultsList);
        screenState = (byte) searchState;
    }

    private void showFoodList(byte foodListState, byte setGroup, byte setSubGroup, String[] set, final boolean lastSearch) {
        String screenName = "";
        if (!lastSearch) {
            savePreviousScreen(searchresultsList);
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
                set = db.getFoodsForQuery(useGroup, setGroup);
            }

            if ((set == null) || (set.length == 0)) {
                set = new String[1];
                set[0] = "No items found";
                searchresultCommands = new Command[]{backCommand};
            }

            searchresultsList = this.buildList(screenName, set, null, searchresultCommands, true, true);
            screenState = setSubGroup;
            menuDisplay.setCurrent(searchresultsList);
        }
    }

    private void showLimitWarnings(final byte limitSearchOption) {
        boolean showWarning = false;
        StringBuffer displayMessage = new StringBuffer();

        if (db.selectedDay == epDb.todayStamp()) {
            boolean itemLoaded = epDb.loadLimit((int) db.startOffset, limitSearchOption);
            //if item found
            if (itemLoaded) {
                if ((db.pageCodes != null) && (db.pageCodes.length == 1)) {
                    boolean maxFound = db.pageFlags[0];
                    if (maxFound) {
                        float itemConsumed = epDb.sumValues(db.startOffset, limitSearchOption);
                        float itemMax = db.pageAmounts[0];
                        float itemMin = db.pageValues[0];

                        //check max
                        if (itemConsumed > itemMax) {
                            displayMessage.append("Exceeded maximum limit for ").append(db.lastQuery).append("\n");
                            showWarning = true;
                        }

                        //check target
                        if (itemConsumed > itemMin) {
                            displayMessage.append("Exceeded target limit for ").append(db.lastQuery).append("\n");
                            showWarning = true;
                        }
                    }
                }
            }

            //load all nutrition limits
            boolean loaded = epDb.loadLimits((byte) 2);
            //if limits were found
            if (loaded) {
                if (db.pageCodes != null) {
                    StringBuffer maxNutrients = new StringBuffer();
                    StringBuffer minNutrients = new StringBuffer();
                    boolean maxFound = false;
                    boolean minFound = false;
                    maxNutrients.append("Exceeded maximum limit for ");
                    minNutrients.append("Exceeded target limit for ");

                    //for each nutrient code included
                    byte i;
                    final String[] nutrientList = db.nutrientNames;
                    for (i = 0; i < db.pageCodes.length; i++) {
                        //check each flagged item
                        boolean notCurrent = db.pageFlags[i];
                        if (notCurrent) {
                            short itemCodeId = db.pageCodes[i];
                            float value = 0;
                            float max = db.pageAmounts[i];
                            float min = db.pageValues[i];

                            value = db.nutrientValues[itemCodeId];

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
            Displayable dNext = getReturnScreen((byte) -1);
            showAlert("Limits Warning", displayMessage.toString(), AlertType.INFO, false, dNext, true);
        } else {
            menuDisplay.setCurrent(getReturnScreen((byte) -1));
        }
    }

    private Displayable buildTrackedFoodList(byte trackedFoodType, byte addTrackedFoodState) {
        String[] trackedFoodList = null;
        String foodTitle = "";
        String heading = "";
        if (trackedFoodType == 0) {
            foodTitle = "Choose food...";
            heading = "Tracked Food";
        }
        boolean loaded = epDb.loadLimits(trackedFoodType);
        short[] trackedIds = db.pageCodes;
        short[] trackedGroups = db.pageGroups;

        if (loaded) {
            if (trackedIds != null) {
                trackedFoodList = new String[(byte) trackedIds.length];
                for (byte i = 0; i < (byte) trackedFoodList.length; i++) {
                    trackedFoodList[i] = db.getFoodName(trackedIds[i], trackedGroups[i], false, trackedFoodType, false);
                }
            }
        }

        return buildListScreen(heading, foodTitle, loaded, trackedFoodList, addTrackedFoodState);
    }

    private Displayable buildNutrientLimitList(byte nutrientLimitType, String screenTitle, String[] menuText, byte addTrackedFoodState) {
        String heading = screenTitle + " Limits";
        String trackNutrientTitle = "";
        if (nutrientLimitType == 2) {
            trackNutrientTitle = "Choose Nutrient...";
        }

        boolean loaded = epDb.loadLimits(nutrientLimitType);
        short[] trackedNutrientIds = db.pageCodes;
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

    private Displayable buildListScreen(String screenTitle, String selectFoodTitle, boolean loaded, String[] listContents, byte trackedFoodState) {
        String[] trackedList = null;
        int listLimit = 0;
        if (loaded) {
            listLimit = listContents.length;
        }
        Command[] menuCommands = null;

        if (listLimit > 0) {
            db.foodNames = listContents;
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

        searchresultsList = this.buildList(screenTitle, trackedList, null, menuCommands, false, false);

        screenState = trackedFoodState;
        menuDisplay.setCurrent(searchresultsList);

        return searchresultsList;
    }

    private void navigateLimits(byte selectedMenuItem, byte trackingState) {
        if (selectedMenuItem != 1) {
            savePreviousScreen(searchresultsList);
        }
        if (selectedMenuItem == 0) {
            if (trackingState == 2) {
                showNutrientPicker(trackingState);
            } else {
                addTrackedItem(trackingState);
            }
        } else if (selectedMenuItem > 1) {
            short countFoodItem = (short) (selectedMenuItem - 2);
            stepBack(countFoodItem, true, trackingState);
        }
    }
}
