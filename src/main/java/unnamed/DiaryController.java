package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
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

public final class DiaryController implements CommandListener, ItemStateListener, ItemCommandListener {

    private Display display;
    private Application app;

    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private static final Command okCommand = new Command("OK", Command.OK, 1);
    private static final Command searchCommand = new Command("Search", Command.SCREEN, 1);
    private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
    private static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
    private static final Command saveEditCommand = new Command("Save", Command.SCREEN, 1);
    private static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
    private static final Command backCommand;
    private static final Command editCommand;
    private static final Command deleteCommand2;
    private static final Command confirmCommand;
    private static final Command backCommand2;

    // The current list screen.
    private List menuList;

    // The current form screen.
    private Form form;

    private byte screenState;
    private byte currentScreen2;
    private NutrientDatabase data;
    private FoodRecordStore accountStore;
    public boolean advancedMode = true;


    private void showMenuItem(byte code) {
        pushScreen(menuList);

        switch (code) {
            case 0:
                showItemList(data.getTopGroupNames(), "Food", "Foods", (byte)3, (byte)0);
                return;

            case 1:
                showMealPlan("Meal Plan", (byte)0);
                return;

            case 2:
                buildNutrientLimitList((byte)2, "Nutrient", data.nutrientNames, (byte)31);
                return;

            case 3:
                buildTrackedFoodList((byte)0, (byte)89);
                break;

            default:
                break;
        }
    }



    // Description
    // -----------
    // Shows a list of foods in the currently selected food group.

    private void showFoodGroup(String name) {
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
            groupCommands = new Command[] { selectCommand, addToMyFoodsCommand, backCommand2 };
        }
        else {
            groupCommands = new Command[] { selectCommand, backCommand2 };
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
        if (editScreen && editMyFoods) pushScreen(form);
        else pushScreen(menuList);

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
            String savedValue = formatNumber(accountStore.getSavedFoodValue(foodCode, (byte)0), (byte)3);

            if (groupCode != -1) {
                if (groupCode != -2 || groupCode == -2 && editMyFoods) {
                    String defaultValue = "";

                    if (data.foodCategories != null) {
                        defaultValue = formatNumber(data.foodCategories[index], (byte)3);
                    }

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

            data.getAmounts(index);
            data.selectedCode = (short)index;
            itemName = data.foodNames[index];
            mealTime = System.currentTimeMillis();
            timeUnit = DateField.DATE_TIME;
        }
        data.lastQuery = itemName;
        data.startOffset = foodCode;
        data.endOffset = groupCode;

        if (foodCode < 0) compositeFood = true;
        if (groupCode == -2) partsFood = true;

        // Create a new screen.
        form = null;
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

            if (NutrientDatabase.isSpecialGroup(groupCode)) quantityName = "Quantity (ml)";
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
            accountStore.saveCreatedFood("", (byte)0, null, null, null, foodCode, true, false, false, false);

            // Show the "Food Parts" of the selected food.
            showFoodParts(form);
        }

        if (editScreen == false || editMyFoods) {
            if (compositeFood == false) {
                form.addCommand(editCommand);
                form.addCommand(deleteCommand2);
                form.addCommand(confirmCommand);
            }

            if (editMyFoods == false) {
                // "Consume" button.
                form.append(new Spacer(form.getWidth(), 5));
                Item consumeItem = new StringItem("","Consume", Item.BUTTON | Item.PLAIN);
                consumeItem.setDefaultCommand(selectCommand);
                consumeItem.setItemCommandListener(this);
                form.append(consumeItem);
            }
        }
        if (editScreen) form.addCommand(saveEditCommand);
        if (editMyFoods) {
            screenState = 75;

            if (editScreen == false) form.addCommand(saveCommand);
        }
        else {
            screenState = 15;

            if (editScreen == false) form.addCommand(consumeCommand);
        }
        form.addCommand(backCommand2);
        form.setCommandListener(this);
        currentScreen2 = screenState;
        display.setCurrent(form);
    }


    // Description
    // -----------
    // Shows the nutrient values for the amount and quantity entered in the given form.

    private void showNutrientsForQuantity(Form sourceForm) {
        pushScreen(form);

        float amount = 0, quantity = 0;
        String nutrientValues;

        if (screenState == 15) {
            // See if there is a value in the "How Many?" form field.
            nutrientValues = ((TextField)sourceForm.get(1)).getString();

            if (nutrientValues.equals("") == false) {
                amount = Float.parseFloat(nutrientValues);
            }
        }
        else {
            amount = 1;
        }
        // Get the quantity for the selected food.
        nutrientValues = ((TextField)sourceForm.get(2)).getString();

        if (nutrientValues.equals("") == false) {
            quantity = Float.parseFloat(nutrientValues);
        }
        // Total quantity is the amount of food times the quantity.
        float total = amount * quantity;

        if (total <= 0) total = 100;
        String unit = "g";

        if (NutrientDatabase.isSpecialGroup(data.endOffset)) unit = "ml";
        form = new Form(data.lastQuery);

        appendNutrientItems(form, data.nutrientValues, total, unit, true);

        form.addCommand(backCommand2);
        form.setCommandListener(this);
        display.setCurrent(form);
    }


    // Description
    // -----------
    // Appends the parts of the current food to the given form. The current food and group
    // arrays are copied first and restored afterwards.

    private void showFoodParts(Form form) {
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

        if (advancedMode) {
            arrayLength = (short)NutrientDatabase.selectedIndexes.length;
        }
        else {
            // Display all the nutrients.
            arrayLength = (short)values.length;
        }

        short nutrient;
        for (short index = 0; index < arrayLength; ++index) {
            nutrient = index;

            if (advancedMode) nutrient = (short)NutrientDatabase.selectedIndexes[index];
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

    private void saveConsumption(Form form, boolean mealPlanScreen) {
        short itemCode;
        short foodGroup;
        float amount = 0, quantity = 0;

        boolean savingFoodPart = false, compositeFood = false, addToMyFoods = false;

        if (mealPlanScreen) {
            itemCode = data.nutrientCodes[data.selectedFood];
            foodGroup = data.nutrientSubCodes[data.selectedFood];
        }
        else {
            itemCode = data.startOffset;
            foodGroup = data.endOffset;
        }

        if (foodGroup == -2) savingFoodPart = true;

        if (itemCode < 0) {
            compositeFood = true;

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
            amount = Float.parseFloat(nutrients);
        }

        if (savingFoodPart == false) {
            nutrients = ((TextField)form.get(2)).getString();

            if (nutrients.equals("") == false) {
                quantity = Float.parseFloat(nutrients);
            }
        }
        long time = ((DateField)form.get(4)).getDate().getTime();
        int dayStamp = 0;

        if (compositeFood == false && form.get(5) instanceof ChoiceGroup) {
            addToMyFoods = ((ChoiceGroup)form.get(5)).isSelected(0);
        }

        int timeValue;

        if (mealPlanScreen) {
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

        if (mealPlanScreen) {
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

        data.nutrientValues = updatedNutrients;
        data.resultCount = FoodRecordStore.dayStamp(dayStamp);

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

        if (NutrientDatabase.isSpecialGroup(foodGroup)) unit = "ml";
        else unit = "g";
        buffer.append(unit);
        buffer.append("\nTime: ");
        buffer.append(formatTime(timeValue, true));

        if (mealPlanScreen == false) {
            buffer.append("\nDate: ");
            buffer.append(formatDate(dayStamp, true, false));
        }

        if (amounts != null) {
            buffer.append("\n\n");
            buffer.append(
            "Nutrients for " + formatNumber(amount * quantity, (byte)3) + unit + ":\n");

            byte[] selection = NutrientDatabase.selectedIndexes;

            for (byte nutrient = 0; nutrient < selection.length; ++nutrient) {
                buffer.append(data.nutrientNames[selection[nutrient]]);
                buffer.append(": ");

                if (amounts[nutrient] == -1) {
                    buffer.append("Trace");
                }
                else if (amounts[nutrient] == -2) {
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

        if (mealPlanScreen) {
            alertType = "Edited";

            // Reload the entries after editing.
            accountStore.loadEntries((byte)data.selectedGroup, (byte)0, null);
        }

        screenState = 99;
        showAlert(alertType, buffer.toString(), AlertType.INFO,
        true, null, false);
    }


    // Scales per-100 nutrient values to the given amount and quantity; negative values count as 0.
    private static float[] scaleNutrients(float[] values, float amount, float quantity) {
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


    private void showSamplePortions(boolean fromForm) {
        if (fromForm) pushScreen(menuList);
        else pushScreen(form);

        String[] portionNames;
        Command[] portionCommands;
        String[] portionItems;

        portionNames = data.loadPortions();

        portionCommands = new Command[] { selectCommand, backCommand2 };
        portionItems = new String[] { "knifefork_s.png" };
        menuList = createList("Sample Portions", portionNames, portionItems, portionCommands, false, false);

        // Add a search item at the top of the list.
        try {
            menuList = insertListItem(menuList, 0, "Search...",
                    Image.createImage("/images/binoc_s.png"), false);
        }
        catch (IOException e) {}

        if (fromForm) screenState = 108;
        else screenState = 64;
        display.setCurrent(menuList);
    }


    // Entry 0 opens the search; other entries set the quantity to the chosen portion.
    private void stepBack(short entry, boolean emitDate, boolean resultScreen) {
        if (entry != 0 || emitDate) {
            if (entry > 0 && resultScreen == false) {
                entry = (short)(entry - 1);
                short startIndex;

                // Map the entry to a portion index when the list shows matches.
                if (emitDate) entry = data.matchIndexes[entry];

                startIndex = entry;
                setQuantityText(data.portionWeights[startIndex]);
            }
        }
        else {
            showSearchForm((byte)4, false, false, false, false, false, resultScreen);
        }
    }


    private void showCommonMeasurements() {
        pushScreen(form);

        String[] commonMeasures;
        Command[] generateCommands;
        String[] mealPlanItems;

        commonMeasures = data.loadMeasures();

        generateCommands = new Command[] { selectCommand, backCommand2 };
        mealPlanItems = new String[] { "knifefork_s.png" };
        menuList = createList("Common Measurements", commonMeasures, mealPlanItems,
                generateCommands, false, false);

        screenState = 67;
        display.setCurrent(menuList);
    }


    private void showSubgroup(byte index) {
        pushScreen(menuList);

        String[] groupNames;
        Command[] groupCommands;
        String[] linkItems;

        groupNames = data.getMeasureOptions(index);

        groupCommands = new Command[] { selectCommand, backCommand2 };
        linkItems = new String[] { "knifefork_s.png" };
        menuList = createList(data.measureLabels[index], groupNames, linkItems, groupCommands, false, false);

        screenState = 68;
        display.setCurrent(menuList);
    }


    private void selectFoodByIndex(byte index2) {
        // Set the quantity text field to the value of the selected measurement.
        pushScreen(menuList);
        setQuantityText(data.measureValues[data.measureIndexes[0]][data.measureIndexes[index2 + 1]]);
    }


    // Description
    // -----------
    // Returns to the food form and sets its quantity field.

    private void setQuantityText(String gramsText) {
        navigateBack(currentScreen2);
        ((TextField)form.get(2)).setString(gramsText);
    }

}
