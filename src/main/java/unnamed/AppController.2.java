package unnamed;

import com.wirefile.Application;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AppController implements CommandListener, ItemStateListener, ItemCommandListener {
	private static final int SCREEN_QUICK_LIMITS = 31;
	private static final int SCREEN_LIMIT_PICKER = 32;
	private static final int SCREEN_LIMIT_FORM   = 33;
	private static final int SCREEN_MEAL_PICKER = 114;

	private void showNutrientPicker(final byte screen) {
		String[] items = null;
		String name = "";
		short nextScreen = 0;
		int maxAllowed = 0;

		if (screen == 2) {
			maxAllowed = 10;
			name = "Choose Nutrient";
			if (advancedMode) {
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

		if (currentSaved >= maxAllowed) {
			String msg = "Only up to " + maxAllowed + " limits can be saved, please delete an item to proceed";
			showAlert("Warning", msg, AlertType.WARNING, false, null, true);
			return;
		}

		menuList = createList(name, items, null, new Command[]{selectCommand, backCommand2}, false, false);
		screenState = (byte) nextScreen;
		display.setCurrent(menuList);
	}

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

	private void showLimitsForm(short index, boolean edit, final byte foodType) {
		pushScreen(menuList);
		String minVal = "0";
		String maxVal = "0";
		String targetVal = "0";
		boolean alert = false;

		short code = index;
		short code2 = 0;

		if (advancedMode && foodType == 2) {
			code = (short) NutrientDatabase.selectedIndexes[code];
		}

		if (edit) {
			code = data.pageCodes[index];

			if (foodType == 0) {
				code2 = data.pageGroups[index];
			}

			minVal = formatNumber(data.pageWeights[index], (byte) 3);
			maxVal = formatNumber(data.pageAmounts[index], (byte) 3);
			targetVal = formatNumber(data.pageValues[index], (byte) 3);
			alert = data.pageFlags[index];
		}

		data.cursor = code;
		String title = "";
		String suffix = "";
		short nextScreen = 0;

		if (foodType == 2) {
			title = data.nutrientNames[code];
			suffix = " (" + data.nutrientUnits[code] + ")";
			nextScreen = SCREEN_LIMIT_FORM;
		} else if (foodType == 0) {
			if (edit) {
				title = data.foodNames[index];
				data.lastQuery = title;
				data.startOffset = code;
				data.endOffset = code2;
			} else {
				title = data.foodNames[code];
				data.lastQuery = title;
				data.startOffset = data.foodIds[code];
				data.endOffset = data.getGroupId(code);
			}

			if (foodType == 0) {
				nextScreen = 97;
			}
		}

		form = new Form("Set Limits");
		form.append("Set min/max and target limits for \"" + title + "\".");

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
		form.addCommand(backCommand2);
		form.setCommandListener(this);

		screenState = (byte) nextScreen;
		display.setCurrent(form);
	}

	private void saveLimits(final Form f, byte foodType) {
		String msg = "";
		boolean err = false;

		float min = 0.0f;
		float max = 0.0f;
		float target = 0.0f;

		String minStr = ((TextField) f.get(1)).getString();

		if (!minStr.equals("")) {
			min = Float.parseFloat(minStr);
		}

		String maxStr = ((TextField) f.get(2)).getString();

		if (!maxStr.equals("")) {
			max = Float.parseFloat(maxStr);
		}

		String targetStr = ((TextField) f.get(3)).getString();

		if (!targetStr.equals("")) {
			target = Float.parseFloat(targetStr);
		}

		boolean alert = ((ChoiceGroup) f.get(4)).isSelected(0);
		String fieldName = "";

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

		if (!err && min == 0.0f && max == 0.0f && target == 0.0f) {
			err = true;
			msg = "Min, Max and Target limits are all zero";
		}

		if (err) {
			showAlert("Error", msg, AlertType.ERROR, false, null, true);
		} else {
			short dayOfWeek = 0;
			int code = 0;
			short code2 = 0;

			if (foodType == 2) {
				dayOfWeek = SCREEN_QUICK_LIMITS;
				code = data.cursor;
			} else if (foodType == 0) {
				dayOfWeek = 89;
				code = data.startOffset;
				code2 = data.endOffset;
			}

			accountStore.saveLimit(code, code2, min, max, target, alert, false, foodType);
			Displayable previous = navigateBack((byte) dayOfWeek);
			showAlert("Limits Saved", "Limits Saved", AlertType.INFO, false, previous, true);
		}
	}

	private void resetLimits(byte index, byte foodType) {
		accountStore.saveLimit(data.pageCodes[index - 2], (short) 0, 0.0f, 0.0f, 0.0f, false, true, foodType);

		short dayOfWeek = 0;
		if (foodType == 2) {
			dayOfWeek = SCREEN_QUICK_LIMITS;
		} else if (foodType == 0) {
			dayOfWeek = 89;
		}

		navigateBack((byte) dayOfWeek);
	}

	private void showMealPlan(final String type, byte from) {
		boolean ok = accountStore.loadFoodPlan(from);
		if (!ok || data.pageIndexes == null || data.pageIndexes.length != 2) {
			form = new Form(type);
			((Displayable) form).addCommand(backCommand2);
			((Displayable) form).setCommandListener(this);
			String msg = "";

			if (from == 0) {
				msg = "No Meal Plan has been downloaded. Go to the V-Clinic Menu and select Download Plans.";
			}

			form.append(msg);
			display.setCurrent(form);
			screenState = -1;
			return;
		}

		final Command[] cmds = {selectCommand, backCommand2};
		String[] items = new String[data.pageLevel + 1];
		System.out.println(new StringBuffer().append("fact.planNumDays: ").append(data.pageLevel).toString());
		items[0] = "Plan Details";

		for (byte i = 0; i < data.pageLevel; i++) {
			items[i + 1] = formatTime(data.pageSize + 86400 * i, false, true);
		}

		if (from == 0) {
			screenState = 115;
		}
		menuList = createList(type, items, null, cmds, false, false);
		display.setCurrent(menuList);
	}

	private void showPlanDetails(byte from, final String type, byte group) {
		pushScreen(menuList);
		form = new Form("");

		if (from == 0 && data.pageIndexes != null && data.pageIndexes.length == 2) {
			((Displayable) form).setTitle("Info");
			StringItem title = new StringItem("Title", data.pageTitle);
			form.append(title);
			form.append("\n");
			StringItem startEnd = new StringItem("Validity Period", new StringBuffer().append(formatTime(data.pageIndexes[0], true, true)).append(" - ").append(formatTime(data.pageIndexes[1], true, true)).toString());
			form.append(startEnd);
		} else {
			((Displayable) form).setTitle(type);
			String text = accountStore.loadPlanDay((byte) (from - 1), group);
			form.append(text);
		}

		((Displayable) form).addCommand(backCommand2);
		((Displayable) form).setCommandListener(this);
		display.setCurrent(form);
	}

	private Displayable showFoodSearch(byte existing, byte from) {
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

		menuList = createList("", mealList, icons, new Command[]{selectCommand, backCommand2}, false, false);

		screenState = from;
		display.setCurrent(menuList);

		return menuList;
	}

	// Lists the foods of one meal group, sorted by name; a non-empty name2 selects the group by its name.
	private Displayable showFoodsByGroup(byte mealId, final String name2) {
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

			if (data.measureNames[matches[j]].equals("")) {
				names[j] = data.getFoodName(data.nutrientCodes[matches[j]], data.nutrientSubCodes[matches[j]], false, (byte) 0, true);
			} else {
				names[j] = data.measureNames[matches[j]];
			}

			names2[j] = names[j].toLowerCase();
			indices[j] = j;
			icons[j] = "12.png";

			if (data.foodCategories != null && data.foodCategories.length == 1) {
				codes[j] = data.foodCategories[0];
				subcodes[j] = data.foodSubIds[0];
			}
		}

		try {
			byte[] sortedIndices = quickSort(names2, indices, (short) 0, (short) (count - 1));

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

		data.resultType = mealId;
		Command[] cc = {selectCommand, backCommand2, deleteCommand, backCommand};
		menuList = createList(NutrientDatabase.mealNames[mealId], data.foodNames, icons, cc, false, false);

		screenState = 112;
		display.setCurrent(menuList);

		return menuList;
	}

	// Sorts query2[l1..h1] in place and moves the entries of indices along with it.
	private byte[] quickSort(final String[] query2, byte[] indices, short l1, short h1) throws Exception {
		short l = l1;
		short h = h1;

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

			query2[h1] = query2[h];
			query2[h] = pivot;
			indices[h1] = indices[h];
			indices[h] = pivotIndex;
			quickSort(query2, indices, l1, (short) (l - 1));
			quickSort(query2, indices, (short) (h + 1), h1);
		}

		return indices;
	}

	private void handleMenuAction(byte menuIndex, byte command) {
		if (menuIndex == 0) {
			showSearchForm(command, false, false, false, false, true, false);
			return;
		}

		byte mealId = (byte) (menuIndex - 1);

		if (command == 0) {
			showFoodsByGroup(mealId, "");
		}
	}

	private void handleRemoveAction(byte selectedIndex, byte command) {
		if (selectedIndex > 0) {
			byte stateCode = (byte) data.matchIndexes[selectedIndex - 1];

			if (command == 0) {
				showFoodForm(stateCode, false, false);
			}
		}
	}

	private void tryAddItem(byte i, byte group) {
		short savedCode = data.foodIds[i];
		StringBuffer item = new StringBuffer();
		item.append(data.foodNames[i]);

		if (accountStore.savedFoodExists(savedCode, group)) {
			return;
		}

		boolean hasItems = false;

		if (group == 0) {
			hasItems = accountStore.mergeFoodLists(group);
		}

		int currentSaved = 0;

		if (hasItems && data.nutrientCodes != null) {
			currentSaved = data.nutrientCodes.length;
		}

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

	private void showMealGroupPicker(byte index, boolean edit) {
		pushScreen(menuList);
		data.selectedCode = index;
		form = new Form("Select Meal");
		byte current = 4;
		if (edit) {
			current = data.resultType;
		}

		form.append(new StringBuffer().append("Select a meal group for '").append(data.foodNames[index]).append("'.").toString());
		ChoiceGroup cg = new ChoiceGroup("Meal:", Choice.EXCLUSIVE, NutrientDatabase.mealNames, null);
		cg.setSelectedIndex(current, true);
		form.append(cg);
		((Displayable) form).addCommand(backCommand2);
		((Displayable) form).addCommand(saveCommand);
		((Displayable) form).setCommandListener(this);
		if (edit) {
			screenState = (byte) SCREEN_MEAL_PICKER;
		} else {
			screenState = 113;
		}

		display.setCurrent(form);
	}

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
			previous = navigateBack((byte) 56);
		} else {
			previous = navigateBack((byte) -1);
		}

		showAlert("Added", message.toString(), AlertType.INFO, false, previous, true);
	}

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

		if (group == 0) {
			previous = navigateBack((byte) 56);
		}

		if (containedInDiary) {
			StringBuffer message = new StringBuffer();
			message.append(data.foodNames[selectedIndex]);
			message.append(" has been saved in a Diary and cannot be deleted.");
			showAlert("Warning", message.toString(), AlertType.WARNING, false, previous, true);
		}
	}

	private void editItem(byte edit_mode, byte index, boolean isMatch) {
		if (index > 0 || edit_mode == 0 && !isMatch) {
			byte stateIndex = index;

			if (isMatch) {
				stateIndex = (byte) data.matchIndexes[index];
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
					showUserFoodForm(true, stateIndex, false);
				}
			}
		}
	}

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
				code = data.startOffset;
			}

			accountStore.saveUserFood(name, code, screen, edit, false, false);
			Displayable previous = navigateBack((byte) -1);
			showAlert(action, title, AlertType.INFO, false, previous, true);
		}
	}

    private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);

    private static final Command okCommand = new Command("OK", Command.OK, 1);

    private static final Command searchCommand = new Command("Search", Command.SCREEN, 1);

    private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);

    private static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);

    private List menuList;

    private Form form;

    private Application app;

    private Display display;

    private byte currentScreen2;

    private static final Command saveEditCommand = new Command("Save", Command.SCREEN, 1);

    private static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);

    private static final Command addNewFoodCommand;

    private static final Command backCommand;

    private static final Command continueCommand;

    private static final Command addFoodCommand;

    private static final Command deleteCommand;

    private static final Command backCommand2;

    private byte screenState;

    private NutrientDatabase data;

    private FoodRecordStore accountStore;

    public boolean advancedMode = true;
}
