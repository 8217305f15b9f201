/*
 * Loads a nutrition database from '^'-separated text resources on the class path and serves it to
 * the UI through public arrays that several methods overwrite. The constructor reads the nutrient
 * names and units, the food group tree and the insulin lines, then marks which groups are leaves.
 * Browsing goes from getTopGroupNames to getFoodsForGroup, which returns either subgroups or the
 * foods read from a group file. Searching goes from searchFoods, which counts matching foods per
 * leaf group and records foodCodes and the query, to getFoodsForQuery with an index into those
 * codes. Callers must read levels, foodNames, foodIds, foodCategories, foodSubIds and
 * currentGroupIds right after a lookup, before the next lookup replaces them.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class NutrientDatabase {
	public static String[] mealNames = new String[] {
			"Breakfast", "Lunch", "Dinner", "Snack", "Other"
	};
	/**
	 * Static, so every constructed instance overwrites it. Its values are indices into
	 * nutrientNames and are read by getSelectedNutrientNames.
	 */
	public static byte[] selectedIndexes;

	/**
	 * groupNames, groupCodes, groupParents, groupLevels and groupIsLeaf are parallel, one slot per
	 * row of food_group.txt. groupParents holds the parent's code, and top-level groups have
	 * parent 0, which getTopGroupNames relies on.
	 */
	public String[] groupNames;
	public short[] groupCodes;
	public short[] groupParents;
	/** Level values for groups */
	public byte[] groupLevels;
	/** Level values for the most recently listed entries */
	public byte[] levels;
	private UnitConverter context;
	/**
	 * Parallel with nutrientUnits, one slot per row of nutrient.txt, in the same order as the
	 * values loadNutrientValues fills.
	 */
	public String[] nutrientNames;
	public String[] nutrientUnits;
	public String[] insulinData;

	public byte defaultLevel;
	public byte[] typeCodes;
	/**
	 * Group codes found by the last searchFoods, in the same order as the strings it returned, so
	 * getFoodsForQuery can take a list position. An entry of -1 sends getFoodsForQuery to the
	 * record-store foods instead of a food file.
	 */
	public short[] foodCodes;
	/**
	 * Values of the last loadNutrientValues call, in file column order; slots past the last parsed
	 * column stay 0.
	 */
	public float[] nutrientValues;
	public short selectedCode;
	/**
	 * foodNames, foodIds, foodCategories and foodSubIds are parallel lists for the most recent
	 * food listing, replaced by loadFoods, filterNames and filterByKeywords.
	 */
	public String[] foodNames;
	public short[] foodIds;
	public short[] foodCategories;
	public short[] foodSubIds;
	public String lastQuery;
	public short currentFoodId;
	public short currentFoodGroup;
	/** (Matching) group IDs for currently filtered food list */
	public short[] currentGroupIds;
	/** Last search query */
	private String currentQuery;
	public short selectedGroup;
	public int[] counts;

	public short[] portionCodes;
	public short[] unitCodes;
	public int[] weights;
	public float[] amounts;
	public float[][] amountTable;
	public short selectedFood;
	public String selectedName;
	public float[] minAmounts;
	public float[] maxAmounts;

	public int[] sortKeys;

	/**
	 * Item ids and group ids of the My Foods list that filterNames type 0 reads, parallel with
	 * measureNames by index.
	 */
	public short[] nutrientCodes;
	public short[] nutrientSubCodes;

	public String[] portionNames;
	public byte[] mealCodes;

	public String[] portionLabels;
	public String[] portionWeights;

	/** Names of the foods kept in the record store */
	public String[] measureNames;
	/** Codes of the foods kept in the record store */
	public short[] measureCodes;
	/** Names of the created foods */
	public String[] measureUnits;
	/** Codes of the created foods */
	public short[] measureIds;
	public byte[] foodFlags;

	public int cursor = 0;
	public short[] pageCodes = null;
	public short[] pageGroups = null;
	public float[] pageWeights = null;
	public float[] pageAmounts = null;
	public float[] pageValues = null;
	public boolean[] pageFlags = null;
	public int[] pageIndexes;
	public String pageTitle;
	public int pageSize;
	public byte pageLevel;

	/** Measure types */
	public String[] measureLabels;
	/** Cup, tbsp and tsp amounts per measure */
	public String[][] measureValues;
	public String[] measureSuffixes;
	/** Measure index followed by the column indices of the last {@link #getMeasureOptions(byte)} */
	public byte[] measureIndexes;

	/** Indices of the lists returned from {@link #filterNames(String, byte)} */
	public short[] matchIndexes;

	/** Notes UI data */
	public Vector noteTexts;
	/** Item ids of the notes */
	public Vector noteCodes;
	/** Group ids of the notes */
	public Vector noteTypes;
	/**
	 * Float amounts, kept parallel with noteTexts, noteCodes and noteTypes.
	 */
	public Vector noteAmounts;
	public String noteTitle;
	public String noteBody;
	/** Meal chosen in the food editor, kept across its rebuilds like noteBody */
	public byte noteMeal;

	public short[] entryCodes;
	public short[] entryParents;
	public float[] entryAmounts;
	public short editedFoodId;

	public byte[] gdaCodes;
	public String gdaLabel;
	public String gdaNote;
	public String gdaDetail;
	public int consumedDay;
	public byte selectedMeal;

	public boolean searchedAllFoods = false;

	public FoodRecordStore dataLoader;

	/**
	 * The arrays must be allocated before loadFile writes into them, and initGroupLeaves must run
	 * after food_group is read because it compares group codes with parent codes. Each file is
	 * read into a fixed capacity, so rows beyond it are ignored. food_group.txt must supply all
	 * 110 rows, since getFoodsForGroup calls equals on every groupNames entry.
	 */
	public NutrientDatabase(UnitConverter context) {
		this.context = context;
		this.groupNames = new String[110];
		this.groupCodes = new short[110];
		this.groupParents = new short[110];
		this.groupIsLeaf = new boolean[110];
		this.groupLevels = new byte[110];
		this.nutrientNames = new String[69];
		this.nutrientUnits = new String[69];
		this.insulinData = new String[60];
		this.defaultLevel = 13;
		this.typeCodes = new byte[] { 13, 14 };
		selectedIndexes = new byte[] { 9, 6, 5, 4, 3 };
		this.loadFile("nutrient", "", (short) 0, (short) 69, (short) -1);
		this.loadFile("food_group", "", (short) 0, (short) 110, (short) -1);
		this.loadFile("insulin", "", (short) 0, (short) 60, (short) -1);
		this.initGroupLeaves();
		System.gc();
	}

	public final String[] getTopGroupNames() {
		return this.getSubGroupNames((short) 0);
	}

	/**
	 * Takes the first group whose name matches, then lists its subgroups if any group names it as
	 * parent, or else reads its foods. For an unknown name, groupId stays 0, so the top-level
	 * groups are returned. searchedAllFoods records which branch was taken.
	 */
	public final String[] getFoodsForGroup(String groupName) {
		short groupId = 0;
		// In the food branch this single slot keeps the group's level; the subgroup branch
		// replaces levels with one entry per subgroup.
		this.levels = new byte[1];

		for (short i = 0; i < this.groupNames.length; i++) {
			if (this.groupNames[i].equals(groupName)) {
				groupId = this.groupCodes[i];
				this.levels[0] = this.groupLevels[i];
				break;
			}
		}

		boolean isCategory = false;

		for (short i = 0; i < this.groupParents.length; i++) {
			if (this.groupParents[i] == groupId) {
				isCategory = true;
				break;
			}
		}

		String[] foods;
		if (isCategory) {
			this.searchedAllFoods = false;
			foods = this.getSubGroupNames(groupId);
		} else {
			this.searchedAllFoods = true;
			// Null when the group file has no rows for this group; loadFoods also fills foodIds,
			// foodCategories, foodSubIds and currentGroupIds.
			foods = this.loadFoods("food", groupId, (short) -1, (short) 150, null, (byte) 0);
		}

		return foods;
	}

	/**
	 * @param id
	 *            parent group id
	 * @return subgroup names
	 */
	private String[] getSubGroupNames(short id) {
		// Vectors are used because the number of children is not known in advance; results follow
		// food_group.txt row order.
		Vector names = new Vector();
		Vector levelValues = new Vector();

		for (short i = 0; i < this.groupParents.length; i++) {
			if (this.groupParents[i] == id) {
				names.addElement(this.groupNames[i]);
				levelValues.addElement(new Byte(this.groupLevels[i]));
			}
		}

		String[] result = new String[names.size()];
		// Replaced so that levels[i] is the level of result[i].
		this.levels = new byte[names.size()];

		for (short i = 0; i < names.size(); i++) {
			result[i] = (String) names.elementAt(i);
			this.levels[i] = ((Byte) (levelValues.elementAt(i))).byteValue();
		}

		return result;
	}

	/**
	 * Linear scan of a fixed code list; the byte entries widen to short for the comparison, and
	 * the result is true only for a listed code.
	 */
	public static boolean isDrinkGroup(short code) {
		boolean specialGroup = false;
		byte[] knownSpecialGroups = new byte[] {
				118, 119, 120, 121, 122, 123, 124
		};
		for (byte i = 0; i < knownSpecialGroups.length; i++) {
			if (knownSpecialGroups[i] == code) {
				specialGroup = true;
				break;
			}
		}
		return specialGroup;
	}

	/**
	 * @param fileName
	 *            file to open
	 * @param extension
	 *            suffix appended to the file name
	 * @param arrayOffset
	 *            offset in destination array
	 * @param numItems
	 *            maximum number of items to process from db
	 * @param code
	 *            gda code to look up, or -1 to read all gda codes
	 */
	private void loadFile(String fileName, String extension, short arrayOffset, short numItems, short code) {
		// The name is built as "/" + fileName + extension + ".txt", so "portion" with extension
		// "1" opens "/portion1.txt" at the class path root.
		StringBuffer buffer = new StringBuffer();
		buffer.append("/");
		buffer.append(fileName);
		buffer.append(extension);
		buffer.append(".txt");
		InputStream is = this.getClass().getResourceAsStream(buffer.toString());
		buffer.delete(0, buffer.length());
		short index = 0;

		try {
			int nextChar;

			// Stops at end of stream or after numItems lines. A row is stored only when its LF
			// arrives, so a last line without a trailing newline is never stored.
			while (((nextChar = is.read()) != -1) && (index < numItems)) {
				// CR is dropped and LF ends a row, so both CRLF and LF files parse the same way.
				if (nextChar != 13) {
					if (nextChar != 10) { // ignore CRLF entries in db
						buffer.append((char) nextChar);
					}
				}
				if (nextChar == 10) {
					String line = buffer.toString();
					int separator = line.indexOf('^');
					int separator2 = line.indexOf('^', separator + 1);
					// Handled outside the else-if chain below. Each nutrient row needs at least
					// two '^' separators (name^unit^...), or the substring call throws.
					if (fileName.equals("nutrient")) {
						this.nutrientNames[index + arrayOffset] =
								line.substring(0, separator);
						this.nutrientUnits[index + arrayOffset] =
								line.substring(separator + 1, separator2);
					}
					if (fileName.equals("insulin")) { // 1 field total
						this.insulinData[index + arrayOffset] = line;
					} else if (fileName.equals("food_group")) { // 4 fields total
						int separator3 = line.indexOf('^', separator2 + 1);
						this.groupCodes[index + arrayOffset] =
								Short.parseShort(line.substring(0, separator));
						this.groupNames[index + arrayOffset] =
								line.substring(separator + 1, separator2);
						this.groupParents[index + arrayOffset] =
								Short.parseShort(line.substring(separator2 + 1, separator3));
						this.groupLevels[index + arrayOffset] =
								Byte.parseByte(line.substring(separator3 + 1, line.length()));
					} else if (fileName.equals("portion")) { // 2 fields total
						String amount = line.substring(0, separator);
						String weight = line.substring(separator + 1, line.length());
						buffer.delete(0, buffer.length());
						buffer.append(amount);
						buffer.append(" (");
						buffer.append(weight);
						buffer.append("g)");
						this.portionLabels[index + arrayOffset] = buffer.toString();
						this.portionWeights[index + arrayOffset] = weight;
					} else if (fileName.equals("meas")) { // 5 fields total
						int separator3 = line.indexOf('^', separator2 + 1);
						int separator4 = line.indexOf('^', separator3 + 1);
						this.measureLabels[index + arrayOffset] = line.substring(0, separator);
						this.measureValues[index + arrayOffset][0] =
								line.substring(separator + 1, separator2);
						this.measureValues[index + arrayOffset][1] =
								line.substring(separator2 + 1, separator3);
						this.measureValues[index + arrayOffset][2] =
								line.substring(separator3 + 1, separator4);
						this.measureSuffixes[index + arrayOffset] =
								line.substring(separator4 + 1, line.length());
					} else if (fileName.equals("gda")) { // 4 fields total
						int separator3 = line.indexOf('^', separator2 + 1);
						byte gdaCode = Byte.parseByte(line.substring(0, separator));
						if (code == -1) {
							this.gdaCodes[index + arrayOffset] = gdaCode;
						} else {
							if (gdaCode == code) {
								this.gdaLabel = line.substring(separator + 1, separator2);
								this.gdaNote = line.substring(separator2 + 1, separator3);
								this.gdaDetail = line.substring(separator3 + 1,
										line.length());
								break;
							}
						}
					}
					// Counts every row read, matched or not, so the numItems cap applies to rows
					// rather than to hits.
					index++;
					buffer.delete(0, buffer.length());
				}
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the name of a single food.
	 * 
	 * @param typeCode
	 *            0 for foods
	 * @param storeAsSelected
	 *            true to also store the name in {@link #selectedName}
	 * @param reload
	 *            true to reload the stored food lists first
	 * @return name of the food, or an empty string
	 */
	public final String getFoodName(short foodId, short groupId, boolean storeAsSelected, byte typeCode,
			boolean reload) {
		String firstFoodName = "";
		String fileName = "";
		if (typeCode == 0) {
			fileName = "food";
		}

		// Group -2 marks a created food. Any other group with a negative food id is looked up
		// among the record-store user foods.
		boolean isUserFood = true;
		if (groupId == -2) {
			isUserFood = false;
		}

		// Negative ids live in the record store; non-negative ids are read from the food files.
		if (foodId < 0) {
			if (isUserFood) {
				// The record store is queried only when the lists are missing or reload is true.
				// After that call, measureCodes and measureNames must be non-null, since they are
				// scanned at once.
				if (this.measureCodes == null || this.measureNames == null || reload) {
					this.dataLoader.saveUserFood("", 0, typeCode, false, false, true);
				}

				for (short i = 0; i < this.measureCodes.length; i++) {
					if (this.measureCodes[i] == foodId) {
						firstFoodName = this.measureNames[i];
						break;
					}
				}
			} else if (typeCode == 0) {
				if (this.measureIds == null || this.measureUnits == null || reload) {
					this.dataLoader.saveCreatedFood("", (byte) 0, null, null, null, 0, false, true, false,
							false);
				}

				for (short i = 0; i < this.measureIds.length; i++) {
					if (this.measureIds[i] == foodId) {
						firstFoodName = this.measureUnits[i];
						break;
					}
				}
			}
		} else {
			String[] firstFoodNames;
			// With a concrete foodId, loadFoods stops at the first row with that id and overwrites
			// foodNames and its parallel lists with that one entry. The name stays "" when no row
			// matches.
			if ((firstFoodNames =
					this.loadFoods(fileName, groupId, foodId, (short) 150, null, typeCode)) != null
					&& firstFoodNames.length > 0) {
				firstFoodName = firstFoodNames[0];
			}
		}

		if (storeAsSelected) {
			this.selectedName = firstFoodName;
		}

		return firstFoodName;
	}

	/**
	 * @param groupId
	 *            index into {@link #foodCodes}
	 * @param typeCode
	 *            0 for foods
	 * @return names of matching foods for the group and the last search query
	 */
	public final String[] getFoodsForQuery(byte groupId, byte typeCode) {
		String fileName = "";
		// groupId is a position in the last searchFoods result, not a group code.
		short matchingGroup = this.foodCodes[groupId];
		if (typeCode == 0) {
			fileName = "food";
		}

		String[] filters = null;
		// The filter words come from the query recorded by loadMatchingCodes, so searchFoods must
		// have run first.
		if (this.currentQuery != "") {
			filters = splitString(this.currentQuery, " ");
		}

		String[] matchingFoods = null;
		// -1 selects the record-store foods, filtered by the same words.
		if (matchingGroup == -1) {
			matchingFoods = this.filterByKeywords(filters, typeCode);
		} else {
			matchingFoods = this.loadFoods(fileName, matchingGroup, (short) -1,
					(short) 150, filters, typeCode);
		}

		return (matchingFoods);
	}

	/** If foodId is -1, it returns all foods of the group that match the filters */
	private String[] loadFoods(String fileName, short matchingGroup, short foodId,
			short maxCount, String[] filters, byte typeCode) {
		int itemsPerFile = 0;

		if (typeCode == 0) {
			// Food files hold five group codes each; any other typeCode leaves itemsPerFile at 0.
			itemsPerFile = 5;
		}
		// Rounds the group down to a multiple of itemsPerFile; for example, group 123 gives 123 -
		// 3 = 120, so "/food120.txt" is shared by groups 120 to 124.
		int recordNumber = matchingGroup - (matchingGroup % itemsPerFile);

		StringBuffer buffer = new StringBuffer();
		buffer.append("/");
		buffer.append(fileName);
		buffer.append(recordNumber);
		buffer.append(".txt");
		InputStream stream = this.getClass().getResourceAsStream(buffer.toString());
		buffer.delete(0, buffer.length());
		Vector names = new Vector();
		Vector ids = new Vector();
		Vector keywords = new Vector();
		Vector categories = new Vector();
		Vector demos = new Vector();

		try {
			int nextChar;
			while (((nextChar = stream.read()) != -1)
					&& (names.size() < maxCount)) {
				if (nextChar != 13) {
					if (nextChar != 10) { // ignore CRLF entries in db
						buffer.append((char) nextChar);
					}
				}

				if (nextChar == 10) {
					String line = buffer.toString();
					// Food row layout is id^name^groupCode^category^subId.
					int separator = line.indexOf('^');
					int separator2 = line.indexOf('^', separator + 1);
					if (itemsPerFile == 1) {
						separator2 = line.length();
					}
					int separator3 = line.indexOf('^', separator2 + 1);
					int separator4 = line.indexOf('^', separator3 + 1);

					short groupId = 0;
					if (typeCode == 0) {
						if (itemsPerFile == 1) {
							groupId = matchingGroup;
						} else {
							groupId = Short.parseShort(line.substring(separator2 + 1, separator3));
						}
					}
					short itemId = Short.parseShort(line.substring(0, separator));

					// The filter words are matched against the whole raw row, so the numeric
					// fields are searched as well as the name; for example, the word "12" matches
					// a row whose id is 12.
					if ((groupId == matchingGroup)
							&& (foodId == -1 || foodId == itemId)
							&& (filters == null || containsAllWords(line, filters))) {
						ids.addElement(line.substring(0, separator));
						names.addElement(line.substring(separator + 1, separator2));
						if (itemsPerFile != 1) {
							categories.addElement(line.substring(separator3 + 1, separator4));
							demos.addElement(line.substring(separator4 + 1, line.length()));
						}
						// A single-id lookup stops at its first hit.
						if (foodId != -1) {
							break;
						}
					}
					buffer.delete(0, buffer.length());
				}
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		int numResults = 0;
		numResults = names.size();

		// On no match, null is returned and every shared list keeps its earlier contents.
		if (numResults == 0) {
			return null;
		}

		this.foodNames = new String[numResults];
		this.foodIds = new short[numResults];

		if (itemsPerFile != 1) {
			this.foodCategories = new short[numResults];
			this.foodSubIds = new short[numResults];
		}

		// A one-entry array tells getGroupId that every row of this listing belongs to
		// matchingGroup.
		this.currentGroupIds = new short[] {
				matchingGroup
		};

		for (short i = 0; i < this.foodNames.length; i++) {
			this.foodIds[i] = Short.parseShort((String) (ids.elementAt(i)));

			this.foodNames[i] = (String) (names.elementAt(i));

			if (itemsPerFile != 1) {
				this.foodCategories[i] =
						Short.parseShort((String) (categories.elementAt(i)));
				this.foodSubIds[i] = Short.parseShort((String) (demos.elementAt(i)));
			}
		}

		return this.foodNames;
	}

	/**
	 * A one-entry currentGroupIds applies to every index; a longer one, set by filterNames, holds
	 * one group per row. Null yields 0.
	 */
	public final short getGroupId(short index) {
		short groupId = 0;

		if (this.currentGroupIds != null) {
			if (this.currentGroupIds.length == 1) {
				groupId = this.currentGroupIds[0];
			} else {
				groupId = this.currentGroupIds[index];
			}
		}
		return groupId;
	}

	/**
	 * @param query
	 *            search term
	 * @return matching group names with their match counts
	 */
	public final String[] searchFoods(String query) {
		// Searches every leaf group, five groups per "/food<n>.txt" file, and also sets foodCodes,
		// levels and the stored query.
		return this.loadMatchingCodes(query, (byte) 0, this.groupCodes, this.groupNames,
				this.groupLevels, (byte) 5, "food");
	}

	/**
	 * @param query
	 *            search term
	 * @param type
	 *            0 for My Foods (the lists of the last mergeFoodLists), 2 for nutrient names,
	 *            4 for portion labels
	 * @return names containing all words of the query
	 */
	public final String[] filterNames(String query, byte type) {
		// Words are split on single spaces; a double space yields an empty word, which matches
		// everything.
		String[] subQuery = NutrientDatabase.splitString(query, " ");
		Vector matchCodes = new Vector();
		Vector matchNames = new Vector();
		String[] queryNames = null;

		if (type == 0) {
			short total = (short) this.nutrientCodes.length;
			// getFoodName loads database foods through loadFoods, which replaces the fields
			String[] names = new String[total];
			short[] ids = new short[total];
			short[] groupIds = new short[total];
			short[] portions = new short[total];
			short[] portionIds = new short[total];
			for (short i = 0; i < total; i++) {
				// An empty stored name marks a database food whose name is fetched with reload
				// set; the fetch replaces foodCategories, so a one-entry list there afterwards
				// holds that food's category and subId. measureNames must be at least as long as
				// nutrientCodes.
				if (this.measureNames[i].equals("")) {
					names[i] = getFoodName(this.nutrientCodes[i], this.nutrientSubCodes[i], false, (byte) 0, true);
					if (this.foodCategories != null && this.foodCategories.length == 1) {
						portions[i] = this.foodCategories[0];
						portionIds[i] = this.foodSubIds[0];
					}
				} else {
					names[i] = this.measureNames[i];
				}
				ids[i] = this.nutrientCodes[i];
				groupIds[i] = this.nutrientSubCodes[i];
			}
			// Installed only after the loop, so the lookups inside the loop cannot overwrite these
			// lists.
			this.foodNames = names;
			this.foodIds = ids;
			// One group per row, so getGroupId selects by row index for this listing.
			this.currentGroupIds = groupIds;
			this.foodCategories = portions;
			this.foodSubIds = portionIds;
			queryNames = this.foodNames;
		} else if (type == 2) {
			queryNames = this.nutrientNames;
		} else if (type == 4) {
			queryNames = this.portionLabels;
		}

		// matchIndexes maps each returned position back to its index in the searched list; for
		// example, a match at name 7 gives matchIndexes[0] = 7.
		for (short i = 0; i < queryNames.length; i++) {
			if (NutrientDatabase.containsAllWords(queryNames[i], subQuery)) {
				matchCodes.addElement(new Short(i));
				matchNames.addElement(queryNames[i]);
			}
		}

		int numResults = matchCodes.size();

		this.matchIndexes = new short[numResults];
		String[] matchingFilters = new String[numResults];

		for (short i = 0; i < numResults; i++) {
			this.matchIndexes[i] = ((Short) (matchCodes.elementAt(i))).shortValue();
			matchingFilters[i] = ((String) (matchNames.elementAt(i)));
		}

		return matchingFilters;
	}

	/**
	 * Counts, per leaf group, the foods whose names contain all words of the query.
	 * 
	 * @param query
	 *            search term
	 * @param type
	 *            0 for foods
	 * @param num
	 *            number of groups per file
	 * @return group names with their match counts
	 */
	private String[] loadMatchingCodes(String query, byte type, short[] codes, String[] names,
			byte[] levels, byte num, String fileName) {
		// Stored for getFoodsForQuery, which splits it again for its filters.
		this.currentQuery = query;
		String[] subQuery = NutrientDatabase.splitString(query, " ");
		Hashtable codeHash = new Hashtable();
		Hashtable matchHash = new Hashtable();
		StringBuffer buffer = new StringBuffer();
		Short itemHash;

		for (short i = 0; i < codes.length; i++) {
			// Only leaf groups hold foods, so only their files are read.
			if (this.groupIsLeaf[i]) {
				int itemId = codes[i];
				// For example, with num 5, code 37 gives 37 - 2 = 35, so "/food35.txt" is read.
				short recordNumber = (short) (itemId - (itemId % num));

				itemHash = new Short((short) itemId);

				// codeHash is keyed by group code. Reading a file records every group seen in it
				// (see below), so a later leaf group in the same file, such as 36 after 35, is not
				// read again.
				if (!codeHash.containsKey(itemHash)) {
					if (!codeHash.containsKey(itemHash)) {
						codeHash.put(itemHash, new Short(recordNumber));
					}

					buffer.delete(0, buffer.length());
					buffer.append("/");
					buffer.append(fileName);
					buffer.append(recordNumber);
					buffer.append(".txt");
					String fileLocation = buffer.toString();
					System.out.println("file name: " + fileLocation);

					InputStream stream =
							this.getClass().getResourceAsStream(fileLocation);
					buffer.delete(0, buffer.length());

					try {
						int nextChar;
						while ((nextChar = stream.read()) != -1) {
							if (nextChar != 13) {
								if (nextChar != 10) { // ignore CRLF entries in db
									buffer.append((char) nextChar);
								}
							}

							if (nextChar == 10) {
								String line = buffer.toString();
								int separator = line.indexOf('^');
								int separator2;
								if (num == 1) {
									separator2 = line.length();
								} else {
									separator2 = line.indexOf('^', separator + 1);
								}
								int separator3 = line.indexOf('^', separator2 + 1);
								int separator4 = line.indexOf('^', separator3 + 1);

								Short groupId = null;
								if (type == 0) {
									if (num == 1) {
										groupId = new Short(recordNumber);
									} else {
										groupId = new Short(Short.parseShort(line.substring(separator2 + 1, separator3)));
									}
								}

								// Only the name field is matched here, so the counts cover names
								// alone.
								String name = line.substring(separator + 1, separator2);

								if (!codeHash.containsKey(groupId)) {
									codeHash.put(groupId, new Short(recordNumber));
								}

								if (NutrientDatabase.containsAllWords(name, subQuery)) {
									// matchHash maps each group code to its number of matching
									// names; groups with no match never get a key.
									if ((itemHash = (Short) (matchHash.get(groupId))) == null) {
										matchHash.put(groupId, new Short((short) 1));
									} else {
										itemHash = new Short((short) (itemHash.shortValue() + 1));
										matchHash.put(groupId, itemHash);
									}
								}

								buffer.delete(0, buffer.length());
							}
						}
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// all matching codes are now in matchHash table
		int numResults = matchHash.size();
		// Results follow Hashtable enumeration order, not file order; foodCodes[k] belongs to the
		// string at position k.
		this.foodCodes = new short[numResults];
		String[] matchingQueries = new String[numResults];

		if (levels != null) {
			this.levels = new byte[numResults];
		}

		short index = 0;

		for (Enumeration keys = matchHash.keys(); keys.hasMoreElements();) {
			short code = ((Short) (itemHash = (Short) keys.nextElement())).shortValue();
			this.foodCodes[index] = code;

			for (short i = 0; i < names.length; i++) {
				if (codes[i] == code) {
					if (levels != null) {
						this.levels[index] = levels[i];
					}

					StringBuffer words = new StringBuffer();
					words.append(names[i]);
					// Produces text like "Name(3)". A matched group code with no entry in codes
					// leaves its string null.
					words.append("(");
					words.append(matchHash.get(itemHash));
					words.append(")");

					matchingQueries[index] = words.toString();
					break;
				}
			}
			index++;
		}

		return matchingQueries;
	}

	/**
	 * @param term
	 *            full name to query
	 * @param query
	 *            words to look for
	 * @return true if name contains every word of the query, false if it does not
	 */
	private static boolean containsAllWords(String term, String[] query) {
		// Case-insensitive substring test. An empty word list returns true, and an empty word
		// always matches because indexOf("") is 0.
		boolean containsAll = true;

		String expressionLowcase = term.toLowerCase();

		for (short i = 0; i < query.length; i++) {
			if (expressionLowcase.indexOf(query[i].toLowerCase()) == -1) {
				containsAll = false;
				break;
			}
		}

		return containsAll;
	}

	/**
	 * @param index
	 *            index into {@link #foodIds}
	 * @return nutrient values of the food, or null for a negative food id
	 */
	public final float[] getAmounts(byte index) {
		// index is a position in the last foodIds listing. Negative ids are record-store foods,
		// which have no row in the nutrient files, so null is returned.
		short code = this.foodIds[index];
		float[] amounts = null;

		if (code >= 0) {
			amounts = this.loadNutrientValues(code);
		}

		return amounts;
	}

	public final float[] loadNutrientValues(short foodCode)	{
		this.nutrientValues = new float[69];
		float recordNumber;
		// The file number is the ceiling of code / 100; for example, 250 gives 2.5, cast to 2 and
		// then raised to 3, so "/food_nutrient3.txt" is read, while 200 stays 2. Held in a byte,
		// this mapping holds for codes up to 12700.
		byte recordNumber1 = (byte) (recordNumber = foodCode / 100.0F);

		if (recordNumber > recordNumber1) {
			recordNumber1++;
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append("/food_nutrient");
		buffer.append(recordNumber1);
		buffer.append(".txt");
		InputStream stream = this.getClass().getResourceAsStream(buffer.toString());
		StringBuffer amountStr = new StringBuffer();
		int id = -1;
		byte index = 0;

		try {
			int nextChar;
			while ((nextChar = stream.read()) != -1) {
				// Collects the id up to the first '^' of each row.
				if (id == -1) {
					if ((char) nextChar != '^') {
						amountStr.append(((char) nextChar));
					} else {
						id = Integer.parseInt(amountStr.toString());
						amountStr.delete(0, amountStr.length());
					}
				}
				// The '^' that ended the id also reaches this branch, with an empty buffer, so it
				// stores nothing. Each later non-empty '^'-terminated field fills the next slot;
				// an empty field is skipped without advancing the slot.
				if (id == foodCode) {
					if (nextChar != 13) { // ignore CR entries in db
						// The LF of the matching row stores its last field and ends the scan; if
						// the food is never found, the array stays all zeros.
						if (nextChar == 10) {
							this.nutrientValues[index] = Float.parseFloat(amountStr.toString());
							break;
						}
						else if ((char) nextChar != '^') {
							amountStr.append(((char) nextChar));
						} else {
							if (amountStr.length() != 0) {
								this.nutrientValues[index] = Float.parseFloat(amountStr.toString());
								index++;
								amountStr.delete(0, amountStr.length());
							}
						}
					}
				}
				// Every row end resets the id, so the next row's id is parsed afresh.
				if (nextChar == 10) {
					id = -1;
				}
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.gc();
		return this.nutrientValues;
	}

	/**
	 * @param query
	 *            search terms
	 * @param typeCode
	 *            type passed on to the record store
	 * @return names of the stored foods matching the query
	 */
	private String[] filterByKeywords(String[] query, byte typeCode) {
		short numResults = 0;
		// Cleared first, so null is returned when the record store leaves measureNames null.
		this.foodNames = null;
		this.foodIds = null;
		// The record store is queried on every call, so the stored foods are always reread.
		this.dataLoader.saveUserFood("", 0, typeCode, false, false, true);
		if (this.measureNames != null) {
			String[] foodNames = new String[this.measureNames.length];
			short[] codes = new short[this.measureNames.length];
			int index = 0;
			for (short i = 0; i < this.measureNames.length; i++) {
				// Matches are packed into the front of the scratch arrays, then copied into lists
				// of exact length.
				if (NutrientDatabase.containsAllWords(this.measureNames[i], query)) {
					foodNames[numResults] = this.measureNames[i];
					codes[numResults] = this.measureCodes[i];
					numResults++;
				}
			}

			this.foodNames = new String[numResults];
			this.foodIds = new short[numResults];
			for (short i = 0; i < numResults; i++) {
				this.foodNames[i] = foodNames[index];
				this.foodIds[i] = codes[index];
				index++;
			}
		}

		return this.foodNames;
	}

	/** @return portions */
	public final String[] loadPortions() {
		// Two files of up to 100 rows each fill slots 0 to 99 and 100 to 199; slots without a row
		// stay null.
		this.portionLabels = new String[200];
		this.portionWeights = new String[200];
		this.loadFile("portion", "1", (short) 0, (short) 100, (short) -1);
		this.loadFile("portion", "2", (short) 100, (short) 100, (short) -1);
		return this.portionLabels;
	}

	/** @return measure labels */
	public final String[] loadMeasures() {
		// Sixteen rows of label, three measure columns and suffix.
		this.measureLabels = new String[16];
		this.measureValues = new String[16][3];
		this.measureSuffixes = new String[16];
		this.loadFile("meas", "", (short) 0, (short) 16, (short) -1);
		return this.measureLabels;
	}

	/**
	 * @param foodIndex
	 *            index of the measure
	 * @return measure options
	 */
	public final String[] getMeasureOptions(byte foodIndex) {
		String[] measures = new String[] {
				"1 cup", "1 tbsp", "1 tsp"
		};
		byte numResults = 0;
		byte index;
		// Counts the columns not marked "-", giving the size of the option list.
		for (byte i = 0; i < this.measureValues[foodIndex].length; i++) {
			if (!this.measureValues[foodIndex][i].equals("-")) {
				numResults++;
			}
		}

		String[] options = new String[numResults];
		this.measureIndexes = new byte[numResults + 1];
		this.measureIndexes[0] = foodIndex;
		index = 0;
		for (byte i = 0; i < this.measureValues[foodIndex].length; i++) {
			if (!this.measureValues[foodIndex][i].equals("-")) {
				// For example, values {"240","-","5"} with suffix "g" give "1 cup: 240g" and "1
				// tsp: 5g", with measureIndexes {foodIndex, 0, 2}.
				options[index] =
						new StringBuffer().append(measures[i])
								.append(": ").append(this.measureValues[foodIndex][i])
								.append(this.measureSuffixes[foodIndex]).toString();
				this.measureIndexes[index + 1] = i;
				index++;
			}
		}
		return options;
	}

	/**
	 * @param note
	 *            note text
	 * @param amount
	 *            amount of the item
	 * @param itemId
	 *            id of the item
	 * @param groupId
	 *            group code of the item
	 * */
	public final void addNote(String note, float amount, short itemId, short groupId) {
		// All four vectors are created together when any is missing, so they stay the same length
		// and share indices.
		if (this.noteTexts == null || this.noteAmounts == null || this.noteTypes == null || this.noteCodes == null) {
			this.noteTexts = new Vector();
			this.noteAmounts = new Vector();
			this.noteTypes = new Vector();
			this.noteCodes = new Vector();
		}

		this.noteTexts.addElement(note);
		this.noteCodes.addElement(new Short(itemId));
		this.noteAmounts.addElement(new Float(amount));
		this.noteTypes.addElement(new Short(groupId));
	}

	/** @param index to remove */
	public final void removeNote(byte index) {
		if (this.noteTexts != null && this.noteAmounts != null && this.noteTypes != null && this.noteCodes != null) {
			// Out-of-range indices are ignored, and the same element is removed from all four
			// vectors.
			if (index >= 0 && index < this.noteTexts.size()) {
				this.noteTexts.removeElementAt(index);
				this.noteAmounts.removeElementAt(index);
				this.noteTypes.removeElementAt(index);
				this.noteCodes.removeElementAt(index);
			}
		}
	}

	/** Replaces the note text, amount, itemId and groupId at the given index */
	public final void updateNote(int index, String note, float amount, short itemId, short groupId) {
		if (this.noteTexts != null && this.noteAmounts != null && this.noteTypes != null && this.noteCodes != null) {
			// Unlike removeNote, the index is not checked, so an index outside the list makes
			// setElementAt throw ArrayIndexOutOfBoundsException.
			this.noteTexts.setElementAt(note, index);
			this.noteCodes.setElementAt(new Short(itemId), index);
			this.noteAmounts.setElementAt(new Float(amount), index);
			this.noteTypes.setElementAt(new Short(groupId), index);
		}
	}

	/**
	 * Replaces the notes with the entries the record store returns for groupId. Each entry's name
	 * is looked up with reload set, and entryParents and entryAmounts must be at least as long as
	 * entryCodes.
	 */
	public final void loadEntries(short groupId) {
		this.clearNotes();
		this.dataLoader.saveCreatedFood("", (byte) 0, null, null, null, groupId, true, false, false, false);
		if (this.entryCodes != null) {
			for (byte i = 0; i < this.entryCodes.length; i++) {
				float amount = this.entryAmounts[i];
				this.addNote(this.getFoodName(this.entryCodes[i], this.entryParents[i], false, (byte) 0, true), amount, this.entryCodes[i], this.entryParents[i]);
			}
		}
	}

	public final byte[] loadGdaValues() {
		// Holds up to 20 codes, one per gda.txt row.
		this.gdaCodes = new byte[20];
		this.loadFile("gda", "", (short) 0, (short) 20, (short) -1);
		return this.gdaCodes;
	}

	/**
	 * Fills gdaLabel, gdaNote and gdaDetail from the first row with this code; without such a row
	 * they keep their earlier values.
	 */
	public final void loadGdaFiltered(short queryCode) {
		this.loadFile("gda", "", (short) 0, (short) 20, queryCode);
	}

	/** returns names of the nutrients listed in {@link #selectedIndexes} */
	public final String[] getSelectedNutrientNames() {
		short length;
		String[] nutrients = new String[length = (short) selectedIndexes.length];
		for (short i = 0; i < length; i++) {
			nutrients[i] = this.nutrientNames[NutrientDatabase.selectedIndexes[i]];
		}
		return nutrients;
	}

	/**
	 * Splits a query into multiple word components
	 * 
	 * @param query
	 *            search terms
	 * @param separator
	 *            break characters
	 * @return search terms
	 */
	private static String[] splitString(String query, String separator) {
		Vector components = new Vector();
		// For example, "red apple" gives {"red", "apple"} and "" gives {""}; the result always has
		// at least one element.
		int index = query.indexOf(separator);
		while (index >= 0) {
			components.addElement(query.substring(0, index));
			query = query.substring(index + separator.length());
			index = query.indexOf(separator);
		}
		components.addElement(query);
		String[] subQuery = new String[components.size()];
		if (components.size() > 0) {
			for (int i = 0; i < components.size(); i++) {
				subQuery[i] = (String) components.elementAt(i);
			}
		}
		return subQuery;
	}

	/**
	 * Parallel with groupCodes; true when no group names this one as its parent.
	 */
	public boolean[] groupIsLeaf;

	private void initGroupLeaves() {
		// Every group starts as a leaf, then any group whose code appears as some group's parent
		// is cleared.
		for (short i = 0; i < this.groupIsLeaf.length; i++) {
			this.groupIsLeaf[i] = true;
		}
		for (short i = 0; i < this.groupCodes.length; i++) {
			short group = this.groupCodes[i];
			for (short j = 0; j < this.groupParents.length; j++) {
				int parentGroup = this.groupParents[j];
				if (group == parentGroup) {
					this.groupIsLeaf[i] = false;
					break;
				}
			}
		}
	}

	/** clears all cached lookup results */
	public final void reset() {
		this.foodCodes = null;
		this.foodNames = null;
		this.foodIds = null;
		this.selectedCode = 0;
		this.foodCategories = null;
		this.foodSubIds = null;

		this.nutrientValues = null;
		this.currentGroupIds = null;
		this.currentQuery = "";
		this.selectedGroup = 0;
		this.counts = null;

		this.portionCodes = null;
		this.unitCodes = null;
		this.weights = null;
		this.amounts = null;

		this.selectedFood = 0;
		this.selectedName = "";
		this.minAmounts = null;
		this.maxAmounts = null;

		this.sortKeys = null;
		this.nutrientCodes = null;
		this.nutrientSubCodes = null;

		this.cursor = 0;
		this.pageCodes = null;
		this.pageGroups = null;
		this.pageWeights = null;
		this.pageAmounts = null;
		this.pageValues = null;
		this.pageFlags = null;
		this.measureNames = null;
		this.measureCodes = null;
		this.pageIndexes = null;
		this.pageTitle = "";
		this.pageSize = 0;
		this.pageLevel = 0;
		this.portionLabels = null;
		this.portionWeights = null;
		this.measureLabels = null;
		this.measureValues = null;
		this.measureSuffixes = null;
		this.measureIndexes = null;
		this.matchIndexes = null;

		this.entryCodes = null;
		this.entryParents = null;
		this.entryAmounts = null;
		this.lastQuery = null;
		this.currentFoodId = 0;
		this.currentFoodGroup = 0;
		this.editedFoodId = 0;
		this.measureIds = null;
		this.measureUnits = null;
		this.levels = null;
		this.gdaCodes = null;
		this.gdaLabel = "";
		this.gdaNote = "";
		this.gdaDetail = "";
		this.consumedDay = 0;

		this.clearNotes();
		System.gc();
	}

	/**
	 * Nulls the vectors, so the next addNote creates fresh ones; noteMeal is kept.
	 */
	public final void clearNotes() {
		this.noteTexts = null;
		this.noteCodes = null;
		this.noteAmounts = null;
		this.noteTypes = null;
		this.noteTitle = "";
		this.noteBody = "";
	}
}
