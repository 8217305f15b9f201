package unnamed;

import com.wirefile.Application;
import java.util.Date;
import java.util.Stack;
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
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// controller class that builds the app's screens and reacts to their commands
public final class DiaryController implements CommandListener, ItemStateListener, ItemCommandListener {
	private Display display; // the display object we will use to switch between screens
	private Application app; // the application instance

	// define the commands to be added to the menus
	private static final Command selectCommand = new Command("Select", Command.SCREEN, 1);
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command saveCommand = new Command("Save", Command.SCREEN, 1);
	private static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
	private static final Command saveEditCommand = new Command("Save", Command.SCREEN, 1);
	private static final Command addNewFoodCommand;
	private static final Command backCommand;
	private static final Command continueCommand;
	private static final Command addFoodCommand;
	private static final Command deleteCommand;
	private static final Command deleteCommand2;
	private static final Command deleteCommand3;
	private static final Command confirmCommand;
	private static final Command backCommand2;
	private static final Command doneCommand;

	// screens that we will use frequently throughout the data controller
	private List menuList;
	private Form form;

	// the current screen state and the stacks of visited screens
	private byte screenState;
	private Stack screenStack;
	private Stack forwardStack;

	// our data and resource store classes
	private NutrientDatabase data;
	private FoodRecordStore accountStore;

	// body data and unit conversion helpers
	private BodyData bodyData;
	private UnitConverter unitConverter;

	public boolean advancedMode = true;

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
			defaultUnit = this.data.defaultUnit;
		} else {
			byte defaultSlot = this.bodyData.slotFor(mapped);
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
			defaultUnit = this.bodyData.defaults[defaultSlot];
		}
		byte storedUnit = this.accountStore.loadUnit((int) this.bodyData.unitSlot);
		int i = 0;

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
		this.form.addCommand(backCommand2);
		this.form.setCommandListener(this);

		this.display.setCurrent(this.form);
	}

	private void saveDisplayUnit(Form form) {
		//get the unit conversion space slot and the unit picked in the choice group
		byte slot = this.bodyData.unitSlot;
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
		if (this.accountStore.hasFlagTwo()) {
			group.setSelectedIndex(1, true);
		} else {
			group.setSelectedIndex(0, true);
		}
		this.form.append(group);

		//add commands and show screen
		this.form.addCommand(saveCommand);
		this.form.addCommand(backCommand2);
		this.form.setCommandListener(this);

		this.screenState = (byte) 111;
		this.display.setCurrent(this.form);
	}

	private void saveAdvancedMode(Form form) {
		// create variables
		boolean address2IsBlank;
		String selectedItem;

		//get the stored flag value and the text of the selected item
		address2IsBlank = false;
		selectedItem = "on";
		if (((ChoiceGroup) form.get(1)).getSelectedIndex() == 1) {
			address2IsBlank = true;
			selectedItem = "off";
		}

		//save the change to the recordstore and our controller class
		this.advancedMode = address2IsBlank;
		this.accountStore.saveFlags(this.advancedMode);
		// show a confirmation alert
		showAlert("Saved", "Advanced mode is " + selectedItem,
				AlertType.INFO, false, null, true);
	}

	private void confirmReset() {
		// create the alert
		pushScreen(menuList);
		showAlert("Reset?", "Are you sure you want to reset? All saved data will be deleted.", AlertType.WARNING, true, null, true);
		this.screenState = 103;
	}

	private void resetData() {
		// delete all stores in the recordstore database
		this.accountStore.deleteAllStores();
		// reset the stacks
		this.screenStack = new Stack();
		this.forwardStack = new Stack();
		// garbage collect
		System.gc();
		// show the welcome screen to restart the user
		this.display.setCurrent(createWelcomeScreen());
	}

	private void showKcalProjection() {
		//load info from the recordstore
		this.accountStore.loadPersonalInfo();

		this.accountStore.saveBodyData(0.0F, 0.0F, (byte) 0, true);
		//keep the stored birthday and gender for the form
		int birthday = this.bodyData.birthTime;
		byte gender = this.bodyData.gender;

		//clear out the bodyData class cache
		this.bodyData.clearCache();

		//create the form
		this.form = (Form) createProfileForm("Kcal Projection", birthday, gender);

		//add the choice group
		String[] items = new String[]{"Sedentary", "Lightly active", "Mod. active", "Very active", "Extremely active"};
		ChoiceGroup group = new ChoiceGroup("Activity Level:", Choice.EXCLUSIVE, items, null);
		this.form.insert(1, group);

		//add itemstatelistener and commands
		this.form.setItemStateListener(this);
		this.form.setCommandListener(this);
		this.form.addCommand(backCommand2);
		this.form.addCommand(okCommand);

		//set the screenstate and show screen
		this.screenState = (byte) 110;
		this.display.setCurrent(this.form);
	}

	private Displayable createProfileForm(String title, int dateLong, byte genderCode) {
		// create profile form
		Form profileForm = new Form(title);

		profileForm.append("Please enter all values.");
		profileForm.append(new Spacer(profileForm.getWidth(), 10));

		// add selections to the form
		DateField dateField = new DateField("Date of birth: ", DateField.DATE);
		if (dateLong > 0) {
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
				this.unitConverter.unitSymbols[this.bodyData.defaults[0]]);
		profileForm.append(createUnitChoice(BodyData.labels[0], this.bodyData.weightUnits,
				this.bodyData.defaults[0]));
		TextField weightFloatField = new TextField(weightLabel, "", 10, TextField.DECIMAL);
		profileForm.append(weightFloatField);

		profileForm.append(new Spacer(profileForm.getWidth(), 10));
		String heightLabel = formatLabel("Height",
				this.unitConverter.unitSymbols[this.bodyData.defaults[1]]);
		profileForm.append(createUnitChoice(BodyData.labels[1], this.bodyData.heightUnits,
				this.bodyData.defaults[1]));
		TextField heightFloatField = new TextField(heightLabel, "", 10, TextField.DECIMAL);
		profileForm.append(heightFloatField);

		return profileForm;
	}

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
				weight1Float = Float.parseFloat(weightValue);
			}

			weightValue = ((TextField) form.get(currentIndex++)).getString();
			if (!weightValue.equals("")) {
				weight2Float = Float.parseFloat(weightValue);
			}
		}
		//if this is single units
		else {
			weightValue = ((TextField) form.get(currentIndex++)).getString();
			if (!weightValue.equals("")) {
				weight1Float = Float.parseFloat(weightValue);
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
				height1Float = Float.parseFloat(heightValue);
			}

			heightValue = ((TextField) form.get(currentIndex)).getString();
			if (!heightValue.equals("")) {
				height2Float = Float.parseFloat(heightValue);
			}
		}
		//single values
		else {
			heightValue = ((TextField) form.get(currentIndex)).getString();
			if (!heightValue.equals("")) {
				height1Float = Float.parseFloat(heightValue);
			}
		}

		//make sure we have all values that are necessary for a calculation
		if (dateLong != 0) {
			//single-unit values must not be blank
			if (weight1Float == 0 && weightUnit != 12) {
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
			weight1Float = this.unitConverter.toMetric(weight1Float, weight2Float, weightUnit);
			height1Float = this.unitConverter.toMetric(height1Float, height2Float, heightUnit);

			if (isBmr) {
				height1Float = UnitConverter.round(height1Float, (byte) 0, true);
				//show the result if this is kcal projection
				byte bmrActivity = (byte) ((ChoiceGroup) form.get(1)).getSelectedIndex();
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
				new String[]{"pill_s.png", "reader.png", "12.png", "14.png", "person.png"}, new Command[]{selectCommand, backCommand2}, false, false);

		this.screenState = (byte) 9;
		this.display.setCurrent(this.menuList);
	}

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
			this.showFoodList("Nutrients", (byte) 11);
			break;
		case 4:
			this.showItemList("Body Data", (byte) 30, false, false, true);
			break;
		}
	}

	private Displayable showDiaryEntries(byte diaryType) {
		//get the records associated with the current diary type
		boolean isClosed = this.accountStore.loadRecordIndex(diaryType, 0);
		byte screenState;
		String title = "";
		String[] items = null;
		if (diaryType == 0) {
			title = "Food Diary";
			screenState = 10;
		} else if (diaryType == 5) {
			title = "Insulin Diary";
			screenState = 19;
		} else if (diaryType == 6) {
			title = "Blood Glucose Diary";
			screenState = 20;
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
			form.addCommand(backCommand2);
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
					new Command[]{selectCommand, backCommand2}, false, false);
			this.display.setCurrent(this.menuList);
			this.screenState = screenState;

			return this.menuList;
		}
	}

	private Displayable showDiaryItems(byte dataType, boolean isFull, byte diaryType) {
		// create the screen
		if (isFull) {
			pushScreen(this.menuList);
		}
		byte screenState;
		String title;
		if (diaryType == 0) {
			title = "Food Diary";
			screenState = 12;
		} else if (diaryType == 5) {
			title = "Insulin Diary";
			screenState = 21;
		} else if (diaryType == 6) {
			title = "Blood Glucose Diary";
			screenState = 22;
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
					if (NutrientDatabase.isSpecialGroup(this.data.nutrientSubCodes[i])) {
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
						defaultUnit = this.data.defaultUnit;
					}

					//add the converted value and the default unit
					buffer.append(formatNumber(UnitConverter.round(this.data.minAmounts[i], defaultUnit, true), (byte) 3));
					buffer.append(this.unitConverter.unitSymbols[defaultUnit]);
					buffer.append(" ");
				}
				//add the formatted string to the list.

				items[i] = buffer.toString();
				buffer.delete(0, buffer.length());
			}

			//create the commands
			commands = new Command[]{deleteCommand, backCommand,
					selectCommand, backCommand2};
			this.screenState = screenState;
		} else {
			items = new String[]{"No items in diary"};
			commands = new Command[]{backCommand2};
			this.screenState = -1;
		}

		this.menuList = createList(title, items, null, commands, false, false);
		this.display.setCurrent(this.menuList);
		return menuList;
	}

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
		if (NutrientDatabase.isSpecialGroup(this.data.nutrientSubCodes[index])) {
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
			this.showFoodParts(form);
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

		this.form.addCommand(backCommand2);
		this.form.setCommandListener(this);

		this.display.setCurrent(this.form);
	}

}
