package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Date;
import java.util.Stack;
import javax.microedition.lcdui.AlertType;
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

/**
 * Controller class that builds the application's screens and handles their
 * commands.
 */
public final class AppController
implements CommandListener, ItemStateListener, ItemCommandListener 
{
	private Display display;
	private Application app;
	
	private static final Command selectCommand = new Command("Select", 1, 1);
	private static final Command searchCommand = new Command("Search", 1, 1);
	private static final Command saveCommand = new Command("Save", 1, 1);
	private static final Command consumeCommand = new Command("Consume", 1, 1);
	private static final Command saveEditCommand = new Command("Save", 1, 1);
	private static final Command addToMyFoodsCommand = new Command("Add to My Foods", 1, 1);
	private static final Command backCommand;
	private static final Command continueCommand;
	private static final Command addFoodCommand;
	private static final Command deleteCommand;
	private static final Command cancelCommand;
	private static final Command deleteCommand2;
	private static final Command deleteCommand3;
	private static final Command backCommand2;
	
	private List menuList;
	private Form form;
	private byte screenState;
	private Stack forwardStack;
	private NutrientDatabase data;
	private FoodRecordStore accountStore;
	private BodyData bodyData;
	private UnitConverter unitConv;
	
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
			byte mealType = 4;
			String title;
			if (edit) {
				title = "Edit food";
				if (!push) {
					String name = data.foodNames[food];
					short measureId = data.foodIds[food];
					data.entryCount = measureId;
					data.loadEntries(measureId);
					data.noteBody = name;
					mealType = data.resultType;
				}
			} else {
				title = "Create New Food";
			}
			form = new Form(title);
			String name = data.noteBody;
			textName = new TextField("Name: ", name, 30, 0x200000);
			form.append(textName);
			groupMeals = new ChoiceGroup(
				"Meal:", ChoiceGroup.EXCLUSIVE, NutrientDatabase.mealNames, null);
			groupMeals.setSelectedIndex(mealType, true);
			form.append(groupMeals);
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
					stringItemFoodPart = new StringItem(
						(i+1) + ":", shortName, Item.BUTTON);
					stringItemFoodPart.setDefaultCommand(deleteCommand3);
					stringItemFoodPart.addCommand(deleteCommand);
					stringItemFoodPart.setItemCommandListener(this);
					form.append(stringItemFoodPart);
					form.append(new Spacer(form.getWidth(), 1));
				}
			} else {
				form.append("No foods have been added.");
			}
			screenState = (byte)41;
			form.addCommand(backCommand2);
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
		float quantity = 0.0f;
		if ( !(textQuantity = ((TextField)form.get(2)).getString()).equals("") ) 
		{
			quantity = Float.parseFloat(textQuantity);
		}
		if (quantity <= 0.0f) {
			showAlert("Error", "Quantity must be greater than 0", 
				AlertType.ERROR, false, null, true);
			return;
		} else {
			int calories = data.startOffset;
			int carbs = data.endOffset;
			if (edit) {
				data.updateNote(data.selectedCode, 
					(String)data.noteTexts.elementAt(data.selectedCode), 
					quantity, (short)calories, (short)carbs);
			} else {
				data.addNote(data.foodNames[data.selectedCode], 
					quantity, (short)calories, (short)carbs);
			}
			navigateBack((byte)41);
		}
	}
	
	/**
	 * Removes the food part named by the given label from the combined food
	 * and returns to the food editor.
	 * 
	 * @param s the label of the chosen food part
	 */
	private void addFoodFromSearch(String s) {
		if (s != "") {
			data.removeNote(parseItemIndex(s));
			navigateBack((byte)41);
		}
	}
	
	/**
	 * Selects a food item to edit.
	 * 
	 * @param s the label of the chosen food part
	 */
	private void selectFoodPart(String s) {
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
	 * Saves a new combined food entry.
	 * @param form the food editor form
	 * @param edit true if an existing food is being edited
	 */
	private void saveFood(Form form, boolean edit) {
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
				if (noteCode <= 0 && noteType == 0) {
					short measureId = accountStore.saveUserFood(
						shortName, 0, (byte)0, false, false, false);
					data.noteCodes.setElementAt(new Short(measureId), i);
				}
			}
			short entryId = 0;
			if (edit) {
				entryId = data.entryCount;
			}
			accountStore.saveCreatedFood(
				foodName, mealType, data.noteCodes, data.noteTypes, 
				data.noteAmounts, entryId, false, false, false, edit);
			Displayable displayable = null;
			title = "Saved";
			message = "\"" + foodName + 
				"\" saved and can be consumed from \"My Foods\".";
			if (edit) {
				title = "Edited";
				message = "\"" + foodName + 
					"\" edited and can be consumed from \"My Foods\".";
				displayable = navigateBack((byte)56);
			} else {
				displayable = navigateBack((byte)3);
			}
			showAlert(title, message, AlertType.INFO, false, displayable, true);
		}
	}
	
	private void showPersonalMenu() {
		String title = "Personal";
		String lists[] = new String[] {
			"Personal Information", "Body Data","Kcal Projection", 
				"Units Settings", "Advanced Mode", "Reset Application"};
		String listImages[] = new String[] {
			"house.png", "person.png", "binoc_s.png", "spanner_s.png", 
				"spanner_s.png", "myitem.png"};
		Command cmds[] = new Command[] { selectCommand, backCommand2 };
		menuList = 
			createList(title, lists, listImages, cmds, false, false);
		screenState = 25;
		display.setCurrent(menuList);
	}
	
	private void handleMenuChoice(byte selection) {
		pushScreen(menuList);
		switch (selection) {
			case 0:
				showPersonalForm2();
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
	private void showPersonalForm2() {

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
		if (userBirthDate != 0) {
			Date date = new Date((long)userBirthDate * 1000);
			dateField.setDate(date);
		}
		form.append(dateField);
		
		// Creates and append a new ChoiceGroup for the gender input
		ChoiceGroup groupGender = new ChoiceGroup(
			"Gender:", ChoiceGroup.EXCLUSIVE, BodyData.genderNames, null);
		if (userGender == 0) {
			groupGender.setSelectedIndex(0, true);
		} else {
			groupGender.setSelectedIndex(1, true);
		}
		form.append(groupGender);
		
		form.addCommand(saveCommand);
		form.addCommand(backCommand2);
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
	
	private Displayable showBodyDataMenu() {
		Displayable displayable;
		boolean showPrompt = accountStore.loadPersonalInfo();
		byte gender = bodyData.gender;
		bodyData.clear();		
		if (showPrompt) {
			showGenderPrompt();
			displayable = null;
		} else {
			accountStore.saveBodyData(0.0f, 0.0f, (byte)0, true);
			byte count = 0;
			byte i;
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
					selectedUnit = 
						accountStore.loadUnit((int)i);
					if (selectedUnit == -1) {
						selectedUnit = bodyData.defaultUnits[i];
					}
					bodyData.itemIndexes[listIndex] = i;
					labelBuffer.append(BodyData.labels[i]);
					labelBuffer.append(": ");
					values = unitConv.splitValue(
						bodyData.values[i + 1], selectedUnit);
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
							unitConv.unitSymbols[selectedUnit]);
					}
					if (i == 0) {
						values = unitConv.splitValue(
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
								unitConv.unitSymbols[selectedUnit]);
						}
					} 
					lists[listIndex++] = labelBuffer.toString();
					labelBuffer.delete(0, labelBuffer.length());
					showItem = false;
				}
			}
			Command cmds[] = new Command[] { selectCommand, backCommand2 };
			String title = "Body Data";
			String listImages[] = new String[] { "person.png" };
			menuList = 
				createList(title, lists, listImages, cmds, false, false);
			display.setCurrent(menuList);
			screenState = 28;
			displayable = menuList;
		}
		return displayable;
	}
	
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
		if ( (selectedUnit = accountStore.loadUnit((int)i)) == -1) {
			selectedUnit = bodyData.defaultUnits[i];
		}
		float[] values = 
			unitConv.splitValue(bodyData.values[(i + 1)], selectedUnit);
		value = formatNumber(values[0], (byte)3);
		if (selectedUnit == 11 || 
			selectedUnit == 12) 
		{
			valueInch = formatNumber(values[1], (byte)3);
		}
		if (i == 0) {
			values = unitConv.splitValue(bodyData.values[0], selectedUnit);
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
		labelBuffer.append(unitConv.unitSymbols[selectedUnit]);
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
			labelBuffer.append(unitConv.unitSymbols[selectedUnit]);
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
				createUnitChoice(BodyData.labels[i], bodyData.unitsA, 
					selectedUnit);
			form.append(groupUnits);	
		} else if (i == 1) {
			ChoiceGroup groupUnits = 
				createUnitChoice(BodyData.labels[i], bodyData.unitsB, 
					selectedUnit);
			form.append(groupUnits);
		} else if (i != 6) {
			ChoiceGroup groupUnits = 
				createUnitChoice(BodyData.labels[i], bodyData.unitsC, 
					selectedUnit);
			form.append(groupUnits);
		} 
		form.addCommand(saveCommand);
		form.addCommand(backCommand2);
		form.setItemStateListener(this);
		form.setCommandListener(this);
		screenState = 29;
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
		byte selected = 0;
		String lists[] = new String[index.length];
		for (byte i = 0; i < index.length; i++) {
			lists[i] = unitConv.unitNames[index[i]];
			if (index[i] == key) {
				selected = i;
			} 
		}
		ChoiceGroup group = new ChoiceGroup(
			(name +  " Units:"), ChoiceGroup.EXCLUSIVE, lists, null);
		group.setSelectedIndex(selected, true);
		return group;
	}
	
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
				value = Float.parseFloat(text);
			}
			if (! (text = ((TextField)form.get(valueIndex++)).getString()).equals(
				"")) 
			{
				valueInch = Float.parseFloat(text);
			}
		} else {
			text = ((TextField)form.get(valueIndex++)).getString();
			if (!text.equals("")) {
				value = Float.parseFloat(text);
			}
		}
		if (type == 0) {
			if (form.get(valueIndex) instanceof StringItem) {
				valueIndex++;
				if (! (text = ((TextField)form.get(valueIndex++)).getString()).equals
					("")) 
				{
					target1 = Float.parseFloat(text);
				}
				if (! (text = ((TextField)form.get(valueIndex++)).getString()).equals
					("")) 
				{
					target2 = Float.parseFloat(text);
				}
			} else {
				String targetString = 
					((TextField)form.get(valueIndex++)).getString();
				if (!targetString.equals("")) 
				{
					target1 = Float.parseFloat(targetString);
				}
			}
		}
		if (type == 6) {
			// this measurement has no unit choice
			unitSaved = 10;
		} else {
			if (type == 0) {
				unitSaved = 
					(byte)(bodyData.unitsA[((ChoiceGroup)form.get(valueIndex)).getSelectedIndex()]);
			} else if (type == 1) {
				unitSaved = (byte)
					(bodyData.unitsB[((ChoiceGroup)form.get(valueIndex)).getSelectedIndex()]);
			} else {
				unitSaved = (byte)
					(bodyData.unitsC[((ChoiceGroup)form.get(valueIndex)).getSelectedIndex()]);
			}
		}
		float weight = unitConv.combineValue(value, valueInch, unitSaved);
		float target = unitConv.combineValue(target1, target2, unitSaved);
		accountStore.saveBodyData(weight, target, type, false);
		Displayable displayable = navigateBack((byte)-1);
		showAlert("Body Data Saved", "Information Saved", AlertType.INFO, false, 
			displayable, true);
	}
	
	/** 
	 * Prompts the user to enter a gender for use in other Body Data items.
	 */
	private void showGenderPrompt() {
		form = new Form("Gender not saved");
		form.append("Please enter your gender before continuing:\n");
		ChoiceGroup groupGender = new ChoiceGroup(
		"Gender:", ChoiceGroup.EXCLUSIVE, BodyData.genderNames, null);
		form.append(groupGender);
		form.addCommand(continueCommand);
		form.addCommand(backCommand2);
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
		accountStore.savePersonalInfo("", 0, gender);
		if (updateScreen) {
			showBodyDataMenu();
		}
	}
	
	private void showUnitsSettings() {
		try {
			showItemList("Units Settings", (byte)49, 
				true, true, false);
			menuList.append("Blood Glucose", Image.createImage("/images/reader.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
