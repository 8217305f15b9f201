package unnamed;

import com.wirefile.Application;

import java.io.IOException;
import java.util.Stack;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public final class DiaryController implements CommandListener, ItemStateListener, ItemCommandListener {

    private Display display;
	private Application app;

    private static final Command selectCommand  = new Command("Select", Command.SCREEN, 1);
    private static final Command okCommand      = new Command("OK",     Command.OK    , 1);

    private static final Command searchCommand  = new Command("Search", Command.SCREEN, 1);
    private static final Command saveCommand      = new Command("Save",      Command.SCREEN, 1);
    private static final Command consumeCommand = new Command("Consume", Command.SCREEN, 1);
    private static final Command addToMyFoodsCommand = new Command("Add to My Foods", Command.SCREEN, 1);
    private static final Command addNewFoodCommand;

    
    private static final Command backCommand;
    private static final Command cancelCommand;

    private static final Command deleteCommand2;
    private static final Command deleteCommand3;
    private static final Command confirmCommand;
    private static final Command backCommand2;

    /** The list that may be presented to the user */
    private List menuList;
    
    /** The form that may be presented to the user */
    private Form form;

    /** The state of the screen being viewed */
    private byte screenState = 0;

    private Stack screenStack;

    
    private NutrientDatabase data;
    private FoodRecordStore accountStore;
    private BodyData bodyData;
    private UnitConverter unitConverter;
    
    /** In advanced mode the nutrient lists show the selected nutrient names;
    otherwise all nutrient names are listed below a search item. */
    public boolean advancedMode = true;

    private void showInsulinEntry(byte nutrientIndex) {
    	pushScreen(menuList);
    	form = new Form("Insulin");
    	form.append(new StringItem("Type: ", data.insulinData[data.nutrientCodes[nutrientIndex]] + "\n"));
    	form.append(new StringItem("Dosage: ", formatNumber(data.minAmounts[nutrientIndex], (byte) 3) + "\n"));
    	form.append(new StringItem("Note: ", data.portionNames[nutrientIndex] + "\n"));
    	form.append(new StringItem("Time: ", formatTime(data.sortKeys[nutrientIndex], true) + "\n"));
    	form.addCommand(backCommand2);
    	form.setCommandListener(this);
    	display.setCurrent(form);
    }
    
    private void showGlucoseEntry(byte nutrientIndex) {
    	pushScreen(menuList);
    	form = new Form("Blood Glucose");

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
    	form.addCommand(backCommand2);
    	form.setCommandListener(this);
    	display.setCurrent(form);
    }

    /**
     * Deletes the nutrient from the record store. Also adjusts the daily nutrient
     * totals accordingly.
     */
    private void saveNutrientEntry(byte nutrientIndex) {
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
    	navigateBack((byte) -1);
		display.setCurrent(menuList);
    	screenState = 12;
    }

    /** Deletes an insulin entry */
    private void saveFoodEntry(byte rowIndex) {
    	boolean deleted = accountStore.deleteInsulinEntry(data.nutrientCodes[rowIndex], data.minAmounts[rowIndex], data.portionNames[rowIndex], data.sortKeys[rowIndex]);
    	if(deleted) {
    		accountStore.loadEntries((byte) data.selectedGroup, (byte) 5, null);
    	}
    	if(deleted) {
    		this.menuList.delete(rowIndex);    	    
    	}
    	navigateBack((byte) -1);
		display.setCurrent(menuList);
    	screenState = 21;
    }
    
    /** Deletes a blood glucose entry */
    private void saveGlucoseEntry(byte rowIndex) {
    	boolean deleted = accountStore.deleteBloodGlucoseEntry(data.minAmounts[rowIndex], data.portionNames[rowIndex], data.sortKeys[rowIndex]);
    	if(deleted) {
    		accountStore.loadEntries((byte) data.selectedGroup, (byte) 5, null);
    	}
    	if(deleted) {
    		this.menuList.delete(rowIndex);    	    
    	}
    	navigateBack((byte) -1);
		display.setCurrent(menuList);
    	screenState = 22;
    }

    /**
     * Displays a summary of all data that is recorded for health maintenance.
     */
    private void showHealthSummary() {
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

    	form.addCommand(backCommand2);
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
        		buffer.append(formatNumber(unitConverter.convertValue(displayWeight, units), units));       		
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
    
    private String formatSummaryLine(String time, float value, String unit) {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(time);
    	buffer.append(": ");
    	buffer.append(formatNumber(value, (byte) 3));
    	buffer.append(unit);
    	buffer.append("\n");
    	return buffer.toString();
    }

    private void showCharts() {
        String[] list = {"Nutrient Intake", "Body Data"};
        String[] iconPaths = {"14.png", "person.png"};
        Command[] commands = {selectCommand, backCommand2};
        menuList = createList("Charts", list, iconPaths, commands, false, false);
        this.screenState = 45;
        display.setCurrent(menuList);
    }
    
    private void onChartsSelected(byte rowIndex) {
    	pushScreen(menuList);
    	switch(rowIndex) {
    	case 0:
    		showFoodList("Nutrient Chart", (byte) 46);
    		break;
    	case 1:
    		showItemList("Body Data Chart", (byte) 48, false, false, true);
    		break;
    	}
    }
    
    /** Shows up to seven of the given values as a chart. */
    private void showChart(String title, float[] values, int[] days, String unit, byte unitCode, float goal, boolean isWeek, boolean isConversionSupported) {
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
            if(unitCode == 12 || unitCode == 11) {
            	label2 = formatNumber(unitConverter.convertValue(maxValue, unitCode), unitCode);
            	label3 = formatNumber(unitConverter.convertValue(goal, unitCode), unitCode);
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
    	chart.setData(fullTitle, chartValues, labels, goal, isWeek, unit, maxValue, label2, label3, this);
    	display.setCurrent(chart);    	
    }
    
    /**
     * Presents a list of nutrients so that the user can choose one.
     *
     * @param description the label that describes the list
     * @param  rowState  the screen state to set
     */
    private void showFoodList(String description, byte rowState) {
        Command[] commands = {selectCommand, backCommand2};
        String[] names = null;
        String[] icons = null;
        if(advancedMode) {
        	names = data.getSelectedNutrientNames();
        }
        else {
        	names = data.nutrientNames;
        }
        icons = new String[] {"14.png"};
        menuList = createList(description, names, icons, commands, false, false);
        
        if(!advancedMode) {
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
    private void showFoodDetail(byte nutrientIndex, boolean isCreateMode) {
    	if(advancedMode) {
    		showNutrientDetail((short) NutrientDatabase.selectedIndexes[nutrientIndex], data.nutrientNames, data.nutrientUnits, (byte) 2, false, isCreateMode);
    	}
    	else {
    		if(nutrientIndex == 0) {
        		showSearchForm((byte) 2, false, isCreateMode, false, false, false, false);
    		}
    		else {
    			nutrientIndex = (byte)(nutrientIndex - 1);
    			showNutrientDetail((short) nutrientIndex, data.nutrientNames, data.nutrientUnits, (byte) 2, false, isCreateMode);
    		}
    	}
    }

    private void showParentCategory(byte parentIndex, boolean isCreateMode) {
    	if(parentIndex > 0) {
    		short nutrientIndex = data.matchIndexes[parentIndex - 1];
    		showNutrientDetail(nutrientIndex, data.nutrientNames, data.nutrientUnits, (byte) 2, false, isCreateMode);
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
    private void showItemList(String title, byte state,
            boolean removeAll, boolean useMainRecords, boolean includeTypes) {
        accountStore.loadPersonalInfo();
        byte level = bodyData.planLevel;
        bodyData.clearSelection();
        
        // calculate the number of categories that match the selection
        short categories = 0;
        for(byte i=0; i<bodyData.levels.length; i++) {
            if(bodyData.levels[i] == 2 || bodyData.levels[i] == level) {
                categories++;
            }
        }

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
            byte type = bodyData.levels[i];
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
        commands[0] = backCommand2;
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
     * @param isCreateMode true = show a chart
     */
    private void showNutrientDetail(short index, String[] names, String[] units, byte availability,
            boolean isBodyData, boolean isCreateMode) {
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
            dates = data.weights;
            values = data.amounts;
            target = accountStore.getNutrientLimit(index, availability);
            label = units[index];
        }

        if(isCreateMode) {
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

            if(success && values != null && values.length != 0) {
                for(short i=0; i<values.length; i++) {
                	buffer.append(formatDate(dates[i], true, false));
                    buffer.append(" ");
		        	if(unitCode == 12 || unitCode == 11) {
		        		float value = unitConverter.convertValue(values[i], unitCode);
		        		buffer.append(formatNumber(value, unitCode));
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
                    		float value = unitConverter.convertValue(target, unitCode);
                    		buffer.append(formatNumber(value, unitCode));
                    	}
                    	else {
                    		buffer.append(formatNumber(target, (byte) 3));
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
            this.form.addCommand(backCommand2);
            this.form.setCommandListener(this);
            display.setCurrent(form);
        }
    }
}
