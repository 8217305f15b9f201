/*
 * Persists a diet diary in MIDP record stores and loads it back into shared arrays on
 * NutrientDatabase and BodyData. Most day-keyed stores hold records that start with an int day
 * stamp and a short count, followed by fixed-layout entries. Add calls locate or create the day's
 * record, while delete and update calls rewrite whichever record loadRecordIndex and loadEntries
 * last selected, so those loaders must run first. Every store is opened and closed inside each
 * call, and errors are printed and turned into default results rather than thrown. The class is
 * its own comparator and filter, steered by the sortMode, ascending and filterMinId fields that
 * are set just before each enumeration.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * compare and matches read instance fields rather than arguments, so their behaviour depends on
 * the values set by the most recent enumerateRecords or loader call.
 */
public final class FoodRecordStore implements RecordComparator, RecordFilter {
    /**
     * Overwritten by enumerateRecords before every enumeration; compare treats any value other
     * than 1 or 2 as all records equal.
     */
    private byte sortMode = 1;
    /**
     * Receives almost every loaded array. Methods here both fill and read its fields, so
     * selectedGroup and unitCodes set by one call steer later delete and update calls.
     */
    private NutrientDatabase data;
    /**
     * Its basicMode supplies the second settings flag in resetSettings and is set by
     * deleteAllStores.
     */
    private AppController controller;
    /**
     * Target for body measurement rows, the personal profile and the current-day body values.
     */
    private BodyData bodyData;
    private UnitConverter units;
    /**
     * Exclusive lower bound used by matches. loadRecordIndex and loadMatrix set it, and it stays
     * in force for any later enumeration that passes this as a filter.
     */
    private int filterMinId = 0;
    /**
     * Direction for sortMode 1: true yields the largest leading int first, false the smallest
     * first.
     */
    private boolean ascending = true;

    public FoodRecordStore(NutrientDatabase data, AppController controller, BodyData bodyData, UnitConverter units) {
        this.data = data;
        this.controller = controller;
        this.bodyData = bodyData;
        this.units = units;
        // Registers this loader on the database so data holds a back-reference to it.
        this.data.dataLoader = this;
    }

    /**
     * Creates the store when absent. On failure the error is printed and null is returned, so
     * callers receive null instead of an exception.
     */
    private static RecordStore openStore(String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
            System.err.println(e);
        }
        return store;
    }

    /**
     * Ignores null so it can follow a failed openStore; close errors are only printed.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            System.err.println(e);
        }
    }

    /**
     * Reads the first boolean of the settings record; true when no settings record exists yet.
     */
    public final boolean isFirstRun() {
        return readFlag((byte) 0);
    }

    /**
     * Rewrites the settings record with the first flag cleared and the second taken from
     * controller.basicMode.
     */
    public final void resetSettings() {
        writeFlags(false, controller.basicMode);
    }

    /**
     * Same layout as resetSettings, but the second flag is supplied by the caller; the first flag
     * is always written false.
     */
    public final void saveBasicMode(boolean basicMode) {
        writeFlags(false, basicMode);
    }

    /**
     * Reads the second boolean of the settings record, defaulting to true.
     */
    public final boolean isBasicMode() {
        return readFlag((byte) 1);
    }

    /**
     * Both flags live in one record holding two booleans: type 0 picks the first, 1 the second,
     * and any other type leaves the default true. Read errors also yield true.
     */
    private boolean readFlag(byte type) {
        boolean result = true;
        RecordStore store = openStore("settings");
        try {
            if (store.getNumRecords() > 0) {
                // Record id 1 is the first record added to the store, which writeFlags creates
                // when the store is empty.
                byte[] blob = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                boolean firstRun = in.readBoolean();
                boolean basicMode = in.readBoolean();
                if (type == 0)
                    result = firstRun;
                else if (type == 1)
                    result = basicMode;
                in.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = true;
        }
        closeStore(store);
        return result;
    }

    /**
     * Keeps a single two-boolean record. It is added when the store is empty and otherwise
     * overwritten at id 1, so the layout readFlag expects never grows.
     */
    private void writeFlags(boolean firstRun, boolean basicMode) {
        RecordStore store = openStore("settings");
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeBoolean(firstRun);
            out.writeBoolean(basicMode);
            byte[] blob = baos.toByteArray();
            if (store.getNumRecords() == 0)
                store.addRecord(blob, 0, blob.length);
            else
                store.setRecord(1, blob, 0, blob.length);
            out.close();
            baos.close();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Builds the list of day records for a category, newest first. For each index i it sets
     * data.counts[i] to the record's leading day stamp, data.portionCodes[i] to its entry count
     * and data.unitCodes[i] to its record id. Later calls use an index into these arrays as
     * recordIndex or selectedGroup. With a non-zero minId, only records whose stamp exceeds minId
     * are kept. Returns false and leaves the arrays untouched when nothing matches.
     */
    public final boolean loadRecordIndex(byte type, int minId) {
        filterMinId = minId;
        boolean result = false;
        RecordStore store = openStore(categoryName(type));
        RecordEnumeration records = null;
        try {
            // A zero minId skips the filter entirely, so records with any stamp are listed,
            // including 0 or negative ones.
            if (filterMinId == 0)
                records = enumerateRecords(store, null, this, false, true, (byte) 1);
            else
                records = enumerateRecords(store, this, this, false, true, (byte) 1);
            int total = records.numRecords();
            if (total > 0) {
                result = true;
                int index = 0;
                data.counts = new int[total];
                data.portionCodes = new short[total];
                data.unitCodes = new short[total];
                while (records.hasNextElement()) {
                    // The record id, narrowed to short, is kept in unitCodes so loadEntries and
                    // the write methods can fetch this exact record later.
                    short id = (short) records.nextRecordId();
                    byte[] blob = store.getRecord(id);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    data.counts[index] = in.readInt();
                    data.portionCodes[index] = in.readShort();
                    data.unitCodes[index] = id;
                    in.close();
                    index++;
                }
            }
            records.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Decodes the entries of the record at data.unitCodes[recordIndex]. It first stores
     * recordIndex as data.selectedGroup so later delete and update calls target the same record.
     * The return value is inverted: true when the record has no entries or reading failed, false
     * once entries were loaded. Food entries are float, float, int, short, short; insulin entries
     * are float, UTF, int, short; blood glucose entries are float, UTF, int.
     */
    public final boolean loadEntries(byte recordIndex, byte type, Hashtable flaggedItems) {
        boolean result = true;
        boolean flaggedFound = false;
        RecordStore store = openStore(categoryName(type));
        data.selectedGroup = recordIndex;
        try {
            // recordIndex must be a valid index into the arrays from the last loadRecordIndex call
            // on the same category.
            byte[] blob = store.getRecord(data.unitCodes[recordIndex]);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
            in.readInt();
            short entryCount = in.readShort();
            // With zero entries no arrays are replaced, so data keeps the previous record's arrays
            // while the method returns true.
            if (entryCount > 0) {
                result = false;
                if (type == 0) {
                    data.minAmounts = new float[entryCount];
                    data.maxAmounts = new float[entryCount];
                    data.sortKeys = new int[entryCount];
                    data.nutrientCodes = new short[entryCount];
                    data.nutrientSubCodes = new short[entryCount];
                } else if (type == 5) {
                    data.minAmounts = new float[entryCount];
                    data.portionNames = new String[entryCount];
                    data.sortKeys = new int[entryCount];
                    data.nutrientCodes = new short[entryCount];
                } else if (type == 6) {
                    data.minAmounts = new float[entryCount];
                    data.portionNames = new String[entryCount];
                    data.sortKeys = new int[entryCount];
                }
                // The loop bound is minAmounts, which every branch above allocates with entryCount
                // slots.
                for (short idx = 0; idx < data.minAmounts.length; idx++) {
                    if (type == 0) {
                        data.minAmounts[idx] = in.readFloat();
                        data.maxAmounts[idx] = in.readFloat();
                        data.sortKeys[idx] = in.readInt();
                        data.nutrientCodes[idx] = in.readShort();
                        data.nutrientSubCodes[idx] = in.readShort();
                        // Negative codes are ids issued by saveUserFood or saveCreatedFood. Only
                        // when the sub code is -1 (the value saveUserFood stores in saved_foods)
                        // is the code put into flaggedItems, keyed by code with an empty value.
                        if (data.nutrientCodes[idx] < 0) {
                            if (flaggedItems != null && data.nutrientSubCodes[idx] == -1)
                                flaggedItems.put(new Short(data.nutrientCodes[idx]), "");
                            flaggedFound = true;
                        }
                    } else if (type == 5) {
                        data.minAmounts[idx] = in.readFloat();
                        data.portionNames[idx] = in.readUTF();
                        data.sortKeys[idx] = in.readInt();
                        data.nutrientCodes[idx] = in.readShort();
                    } else if (type == 6) {
                        data.minAmounts[idx] = in.readFloat();
                        data.portionNames[idx] = in.readUTF();
                        data.sortKeys[idx] = in.readInt();
                    }
                }
            }
            in.close();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        // Once any negative code was seen in a food record, two lists are reloaded into data's
        // measure arrays after this store is closed: the user food list (saveUserFood with
        // loadAll) and the created food list (saveCreatedFood with save).
        if (type == 0 && flaggedFound) {
            saveUserFood("", 0, type, false, false, true);
            if (type == 0)
                saveCreatedFood("", (byte) 0, null, null, null, 0, false, true, false, false);
        }
        return result;
    }

    /**
     * Loads a food record through loadEntries, then replaces each created-food row (negative code,
     * sub code -2) with the component rows stored for that food. Only the in-memory arrays change;
     * nothing is written back. Returns loadEntries' inverted flag.
     */
    public final boolean mergeSplitEntries(byte recordIndex, Hashtable flaggedItems) {
        boolean result = loadEntries(recordIndex, (byte) 0, flaggedItems);
        if (!result) {
            int extraRows = 0;
            int splitCount = 0;
            Hashtable splitEntries = new Hashtable();
            // The loop reads nutrientCodes and nutrientSubCodes, both of which loadEntries refills
            // for type 0, the type used above.
            for (short idx = 0; idx < data.nutrientCodes.length; idx++) {
                if (data.nutrientCodes[idx] < 0 && data.nutrientSubCodes[idx] == -2) {
                    int beforeCount = 0;
                    // Loading a created food fills data.entryCodes, entryParents and entryAmounts
                    // with its components. Their lengths add to extraRows, and the three arrays
                    // are kept per code so the second pass can expand them.
                    saveCreatedFood("", (byte) 0, null, null, null, data.nutrientCodes[idx], true, false, false, false);
                    if (data.entryCodes != null) {
                        beforeCount = data.entryCodes.length;
                        short[] codes = data.entryCodes;
                        short[] parents = data.entryParents;
                        float[] amounts = data.entryAmounts;
                        Object[] triple = new Object[]{codes, parents, amounts};
                        extraRows += beforeCount;
                        splitCount++;
                        splitEntries.put(new Short(data.nutrientCodes[idx]), triple);
                    }
                }
            }
            if (splitCount > 0) {
                // Each split row disappears and its components take its place. Example: 3 rows,
                // one of them a created food with 2 components, gives 3 + 2 - 1 = 4 rows.
                int newLength = (data.minAmounts.length + extraRows) - splitCount;
                float[] newMins = new float[newLength];
                float[] newMaxes = new float[newLength];
                int[] newSort = new int[newLength];
                short[] newCodes = new short[newLength];
                short[] newSub = new short[newLength];
                int writeIdx = 0;
                for (short readIdx = 0; readIdx < data.minAmounts.length; readIdx++) {
                    if (data.nutrientCodes[readIdx] < 0 && data.nutrientSubCodes[readIdx] == -2) {
                        Object[] lookup = (Object[]) splitEntries.get(new Short(data.nutrientCodes[readIdx]));
                        short[] codes = (short[]) lookup[0];
                        short[] parents = (short[]) lookup[1];
                        float[] amounts = (float[]) lookup[2];
                        // Each component row takes its code, parent and amount from the created
                        // food's record, placing the amount in maxAmounts and the parent in
                        // nutrientSubCodes. minAmounts and sortKeys are copied from the row being
                        // replaced.
                        for (byte idx = 0; idx < codes.length; idx++) {
                            newMaxes[writeIdx] = amounts[idx];
                            newCodes[writeIdx] = codes[idx];
                            newSub[writeIdx] = parents[idx];
                            newMins[writeIdx] = data.minAmounts[readIdx];
                            newSort[writeIdx] = data.sortKeys[readIdx];
                            writeIdx++;
                        }
                        continue;
                    }
                    newMins[writeIdx] = data.minAmounts[readIdx];
                    newMaxes[writeIdx] = data.maxAmounts[readIdx];
                    newSort[writeIdx] = data.sortKeys[readIdx];
                    newCodes[writeIdx] = data.nutrientCodes[readIdx];
                    newSub[writeIdx] = data.nutrientSubCodes[readIdx];
                    writeIdx++;
                }
                data.minAmounts = newMins;
                data.maxAmounts = newMaxes;
                data.sortKeys = newSort;
                data.nutrientCodes = newCodes;
                data.nutrientSubCodes = newSub;
            }
        }
        return result;
    }

    /**
     * Reports whether any day record of the category has an entry with itemId and sub code -2 or
     * -1. It reloads the index and then each record's entries in turn. Afterwards
     * data.selectedGroup and the entry arrays point at the last record read, and food records may
     * trigger the list reloads in loadEntries.
     */
    public final boolean containsItem(short itemId, byte type) {
        boolean result = false;
        loadRecordIndex(type, 0);
        int[] times = data.counts;
        short[] ids = data.unitCodes;
        if (times != null && ids != null) {
            byte total = (byte) times.length;
            for (byte idx = 0; idx < total && !result; idx++) {
                loadEntries(idx, type, null);
                for (short entryIdx = 0; entryIdx < data.nutrientCodes.length && !result; entryIdx++) {
                    if (data.nutrientCodes[entryIdx] == itemId && data.nutrientSubCodes[entryIdx] == -2)
                        result = true;
                    else if (data.nutrientCodes[entryIdx] == itemId && data.nutrientSubCodes[entryIdx] == -1)
                        result = true;
                }
            }
        }
        return result;
    }

    /**
     * Sums the first float of every entry in today's record whose fourth field equals itemId,
     * reading the five-field food layout. Returns 0 when there is no record for today.
     */
    public final float sumValues(short itemId, byte type) {
        float result = 0.0F;
        RecordStore store = openStore(categoryName(type));
        try {
            // Today is looked up without creating a record, so this call never adds an empty day.
            int recordIndex = findRecordId(store, todayStamp(), false, false, false, true);
            if (recordIndex != -1) {
                byte[] blob = store.getRecord(recordIndex);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                in.readInt();
                short entryCount = in.readShort();
                for (short idx = 0; idx < entryCount; idx++) {
                    float amount = in.readFloat();
                    in.readFloat();
                    in.readInt();
                    short code = in.readShort();
                    in.readShort();
                    if (code == itemId)
                        result += amount;
                }
                in.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Appends an entry to the food record for the day containing timestamp (0 means today),
     * creating that day's record if needed.
     */
    public final boolean addFoodEntry(float amount, float weight, int count, short code, short sub, int timestamp) {
        return writeFoodRecord("food", (byte) 0, amount, weight, 0.0F, count, code, sub, 0.0F, 0.0F, 0.0F, 0.0F, false, false, timestamp);
    }

    /**
     * Removes the first entry in the selected food record whose five fields all equal the
     * arguments; returns true only when one was removed.
     */
    public final boolean deleteFoodEntry(float amount, float weight, int count, short code, short sub) {
        return writeFoodRecord("food", (byte) 0, amount, weight, 0.0F, count, code, sub, 0.0F, 0.0F, 0.0F, 0.0F, true, false, 0);
    }

    /**
     * In the selected food record, replaces the first entry that matches newCode and newSub plus
     * the old amount, weight and count with the new values.
     */
    public final boolean updateFoodEntry(float newAmount, float newWeight, int newCount,
                                         short newCode, short newSub, float oldAmount,
                                         float oldWeight, float oldCount) {
        return writeFoodRecord("food", (byte) 0, newAmount, newWeight, 0.0F, newCount, newCode, newSub, oldAmount, oldWeight, 0.0F, oldCount, false, true, 0);
    }

    /**
     * Rewrites one food day record in place. An add goes to the record for dayStamp(timestamp),
     * created empty if missing, with one extra slot. A delete or update goes to
     * data.unitCodes[data.selectedGroup], so loadRecordIndex and loadEntries must have selected
     * the record first. All entries are decoded and then re-encoded with at most one match dropped
     * or replaced, after which the store is trimmed. Returns whether an entry was deleted; adds
     * and updates return false.
     */
    private boolean writeFoodRecord(String storeName, byte type, float amount, float weight, float extra,
                                    int count, short code, short sub, float oldAmount,
                                    float oldWeight, float oldExtra, float oldCount, boolean delete,
                                    boolean update, int timestamp) {
        RecordStore store = openStore(storeName);
        boolean deleted = false;
        int dayStamp = dayStamp(timestamp);
        try {
            // found is 1 only for an add, giving the arrays one spare slot for the new entry after
            // the existing ones.
            int found = 0;
            int targetId;
            if (delete || update) {
                targetId = data.unitCodes[data.selectedGroup];
            } else {
                targetId = findRecordId(store, dayStamp, true, false, false, true);
                found = 1;
            }
            byte[] blob = store.getRecord(targetId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
            int existingStamp = in.readInt();
            short entryCount = in.readShort();
            float[] amounts = new float[entryCount + found];
            float[] weights = new float[entryCount + found];
            int[] counts = new int[entryCount + found];
            short[] codes = new short[entryCount + found];
            short[] subs = new short[entryCount + found];
            short idx;
            for (idx = 0; idx < entryCount; idx++) {
                amounts[idx] = in.readFloat();
                weights[idx] = in.readFloat();
                counts[idx] = in.readInt();
                codes[idx] = in.readShort();
                subs[idx] = in.readShort();
            }
            // After the read loop idx equals entryCount, the index of the spare slot.
            if (!delete && !update) {
                amounts[idx] = amount;
                weights[idx] = weight;
                counts[idx] = count;
                codes[idx] = code;
                subs[idx] = sub;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // On a delete the header count is written one lower, matching the single entry the
            // loop below skips; a delete that matches no entry keeps the record as it was read.
            short finalCount = (short) amounts.length;
            if (delete)
                finalCount--;
            // The original stamp is kept, so the record stays findable under the same day.
            out.writeInt(existingStamp);
            out.writeShort(finalCount);
            boolean reinserted = false;
            for (short outIdx = 0; outIdx < amounts.length; outIdx++) {
                // deleted and reinserted limit the loop to one removal or one replacement, even
                // when several entries are identical.
                if (delete && !deleted && amount == amounts[outIdx] && weight == weights[outIdx]
                        && (type == 0 || extra == ((float[]) null)[outIdx]) && count == counts[outIdx]
                        && code == codes[outIdx] && sub == subs[outIdx]) {
                    deleted = true;
                } else if (update && !reinserted && codes[outIdx] == code && subs[outIdx] == sub
                        && oldAmount == amounts[outIdx] && oldWeight == weights[outIdx]
                        && (type == 0 || oldExtra == ((float[]) null)[outIdx]) && oldCount == counts[outIdx]) {
                    out.writeFloat(amount);
                    out.writeFloat(weight);
                    out.writeInt(count);
                    out.writeShort(code);
                    out.writeShort(sub);
                    reinserted = true;
                } else {
                    out.writeFloat(amounts[outIdx]);
                    out.writeFloat(weights[outIdx]);
                    out.writeInt(counts[outIdx]);
                    out.writeShort(codes[outIdx]);
                    out.writeShort(subs[outIdx]);
                }
            }
            byte[] outBlob = delete && !deleted ? blob : buffer.toByteArray();
            // The whole record is replaced by these bytes under the same id.
            store.setRecord(targetId, outBlob, 0, outBlob.length);
            buffer.close();
            in.close();
            // Adding a new day record can push the store past seven records; trimming then deletes
            // the oldest day.
            trimRecords(store);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return deleted;
    }

    /**
     * Insulin entries go to the insulin store as type 5 and carry a short code after the time.
     */
    public final boolean addInsulinEntry(short code, float amount, String note, int time, int timestamp) {
        return writeEntry((byte) 5, code, amount, note, time, (short) 0, 0.0F, "", 0.0F, false, false, timestamp);
    }

    /**
     * Deletion matches amount, note, time and code against the selected insulin record.
     */
    public final boolean deleteInsulinEntry(short code, float amount, String note, int time) {
        return writeEntry((byte) 5, code, amount, note, time, (short) 0, 0.0F, "", 0.0F, true, false, 0);
    }

    public final boolean updateInsulinEntry(short newCode, float newAmount, String newNote, int newTime,
                                            short oldCode, float oldAmount, String oldNote, int oldTime) {
        return writeEntry((byte) 5, newCode, newAmount, newNote, newTime, oldCode, oldAmount, oldNote, oldTime, false, true, 0);
    }

    /**
     * Blood glucose entries (type 6) have no code field, so the code arguments take no part in
     * matching.
     */
    public final boolean addBloodGlucoseEntry(float amount, String note, int time, int timestamp) {
        return writeEntry((byte) 6, (short) 0, amount, note, time, (short) 0, 0.0F, "", 0.0F, false, false, timestamp);
    }

    public final boolean deleteBloodGlucoseEntry(float amount, String note, int time) {
        return writeEntry((byte) 6, (short) 0, amount, note, time, (short) 0, 0.0F, "", 0.0F, true, false, 0);
    }

    public final boolean updateBloodGlucoseEntry(float newAmount, String newNote, int newTime,
                                                 float oldAmount, String oldNote, int oldTime) {
        return writeEntry((byte) 6, (short) 0, newAmount, newNote, newTime, (short) 0, oldAmount, oldNote, oldTime, false, true, 0);
    }

    /**
     * Runs the same read-modify-write cycle as writeFoodRecord for insulin and blood glucose
     * records. Each entry is a float amount, a UTF note, an int time and, for type 5 only, a
     * trailing short code. An add targets the record of dayStamp(timestamp); a delete or update
     * targets the record selected by loadEntries. Returns true only when a delete removed an
     * entry.
     */
    private boolean writeEntry(byte type, short code, float amount, String note, int time,
                               short oldCode, float oldAmount, String oldNote, float oldTime,
                               boolean delete, boolean update, int timestamp) {
        RecordStore store = openStore(categoryName(type));
        boolean deleted = false;
        int dayStamp = dayStamp(timestamp);
        try {
            int found = 0;
            int targetId;
            if (delete || update) {
                targetId = data.unitCodes[data.selectedGroup];
            } else {
                targetId = findRecordId(store, dayStamp, true, false, false, true);
                found = 1;
            }
            byte[] blob = store.getRecord(targetId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
            int existingStamp = in.readInt();
            short entryCount = in.readShort();
            float[] amounts = new float[entryCount + found];
            String[] notes = new String[entryCount + found];
            int[] times = new int[entryCount + found];
            short[] codes = new short[entryCount + found];
            short idx;
            for (idx = 0; idx < entryCount; idx++) {
                amounts[idx] = in.readFloat();
                notes[idx] = in.readUTF();
                times[idx] = in.readInt();
                // Only type 5 records store a code, so reading or writing it for type 6 would
                // shift every later field.
                if (type == 5)
                    codes[idx] = in.readShort();
            }
            if (!delete && !update) {
                amounts[idx] = amount;
                notes[idx] = note;
                times[idx] = time;
                if (type == 5)
                    codes[idx] = code;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            short finalCount = (short) amounts.length;
            if (delete)
                finalCount--;
            out.writeInt(existingStamp);
            out.writeShort(finalCount);
            boolean reinserted = false;
            for (short outIdx = 0; outIdx < amounts.length; outIdx++) {
                // Type 6 skips the code comparison because its records have no code. Notes are
                // compared with equals, so matching is case-sensitive.
                if (delete && !deleted && amount == amounts[outIdx] && note.equals(notes[outIdx])
                        && (type == 6 || code == codes[outIdx]) && time == times[outIdx]) {
                    deleted = true;
                } else if (update && !reinserted && oldAmount == amounts[outIdx] && oldNote.equals(notes[outIdx])
                        && (type == 6 || oldCode == codes[outIdx]) && oldTime == times[outIdx]) {
                    out.writeFloat(amount);
                    out.writeUTF(note);
                    out.writeInt(time);
                    if (type == 5)
                        out.writeShort(code);
                    reinserted = true;
                } else {
                    out.writeFloat(amounts[outIdx]);
                    out.writeUTF(notes[outIdx]);
                    out.writeInt(times[outIdx]);
                    if (type == 5)
                        out.writeShort(codes[outIdx]);
                }
            }
            byte[] outBlob = delete && !deleted ? blob : buffer.toByteArray();
            store.setRecord(targetId, outBlob, 0, outBlob.length);
            buffer.close();
            in.close();
            trimRecords(store);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return deleted;
    }

    /**
     * Extracts one column from every record of a store, newest first: for each record, the float
     * at position offset is stored beside the record's leading stamp. With bodyStore true,
     * body_data fills bodyData.recordIds and recordValues. Otherwise the category store fills
     * data.weights with the stamps and data.amounts with the values. Returns false when the store
     * is empty.
     */
    public final boolean loadValueAt(short offset, byte type, boolean bodyStore) {
        boolean result = false;
        RecordStore store = null;
        if (bodyStore) {
            store = openStore("body_data");
        } else {
            store = openStore(categoryName(type));
        }
        RecordEnumeration records = null;
        try {
            records = enumerateRecords(store, null, this, false, true, (byte) 1);
            int total = records.numRecords();
            if (total > 0) {
                result = true;
                int index = 0;
                if (bodyStore) {
                    bodyData.recordIds = new int[total];
                    bodyData.recordValues = new float[total];
                } else {
                    data.weights = new int[total];
                    data.amounts = new float[total];
                }
                while (records.hasNextElement()) {
                    byte[] blob = store.getRecord((short) records.nextRecordId());
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    int timestamp = in.readInt();
                    short entryCount = in.readShort();
                    // value starts at 0, so a record with no floats yields 0 rather than -1.
                    // Example: floats 5, 7, 9 with offset 1 yield 7, and with offset 4 yield -1.
                    float value = 0.0F;
                    short idx = 0;
                    // -1 marks a record that has no value at the requested offset
                    while (idx < entryCount) {
                        float current = in.readFloat();
                        value = current;
                        if (idx == offset)
                            break;
                        value = -1.0F;
                        idx++;
                    }
                    if (bodyStore) {
                        bodyData.recordIds[index] = timestamp;
                        bodyData.recordValues[index] = value;
                    } else {
                        data.amounts[index] = value;
                        data.weights[index] = timestamp;
                    }
                    index++;
                    in.close();
                }
            }
            records.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Loads every record whose stamp exceeds minId as a row of floats, newest first, with the
     * stamps in a parallel array. body_data rows go to bodyData.recordMatrix and recordIds;
     * category rows go to data.amountTable and data.weights. Rows have a fixed width, and slots
     * past a record's own count stay 0.
     */
    public final boolean loadMatrix(byte type, boolean bodyStore, int minId) {
        filterMinId = minId;
        boolean result = false;
        RecordStore store = null;
        if (bodyStore) {
            store = openStore("body_data");
        } else {
            store = openStore(categoryName(type));
        }
        RecordEnumeration records = null;
        try {
            // Unlike loadRecordIndex, the filter is always applied, so a minId of 0 still drops
            // records whose stamp is 0 or negative.
            records = enumerateRecords(store, this, this, false, true, (byte) 1);
            int total = records.numRecords();
            if (total > 0) {
                result = true;
                int slotCount = 0;
                if (bodyStore) {
                    bodyData.recordIds = new int[total];
                    // Body rows have one slot per body field plus slot 0, matching the layout
                    // saveBodyData writes.
                    slotCount = BodyData.labels.length + 1;
                } else {
                    data.weights = new int[total];
                    if (type == 2)
                        slotCount = 69;
                }
                float[][] rows = new float[total][slotCount];
                int idx = 0;
                while (records.hasNextElement()) {
                    byte[] blob = store.getRecord((short) records.nextRecordId());
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    int timestamp = in.readInt();
                    short count = in.readShort();
                    short col;
                    for (col = 0; col < count; col++)
                        rows[idx][col] = in.readFloat();
                    if (bodyStore) {
                        bodyData.recordMatrix = rows;
                        bodyData.recordIds[idx] = timestamp;
                    } else {
                        data.amountTable = rows;
                        data.weights[idx] = timestamp;
                    }
                    idx++;
                    in.close();
                }
            }
            records.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Adds a nutrient vector to the day of timestamp (0 means today) and returns the new day
     * total.
     */
    public final float[] addNutrients(float[] amounts, int timestamp) {
        return applyNutrients("nutrient", amounts, null, false, false, -1, false, (byte) 2, timestamp);
    }

    /**
     * Here timestamp is a delete marker, not a day: 0 deletes the selected day's whole record, and
     * any other value subtracts the amounts from it. The day comes from
     * data.counts[data.selectedGroup].
     */
    public final float[] removeNutrients(float[] amounts, int timestamp) {
        return applyNutrients("nutrient", amounts, null, true, false, timestamp, false, (byte) 2, 0);
    }

    /**
     * Adds newAmounts and subtracts oldAmounts on the selected day, so the stored total moves by
     * their difference.
     */
    public final float[] updateNutrients(float[] newAmounts, float[] oldAmounts) {
        return applyNutrients("nutrient", newAmounts, oldAmounts, false, true, -1, false, (byte) 2, 0);
    }

    /**
     * Read-modify-write for per-day nutrient totals. It finds or creates the target record and
     * combines its floats with the input by element-wise addition or subtraction. It then passes
     * the before and after vectors to averageNutrients, writes the result (or deletes the record)
     * and trims the store. Returns the combined vector, which is also what averageNutrients
     * received.
     */
    private float[] applyNutrients(String storeName, float[] inputAmounts, float[] oldAmounts,
                                   boolean delete, boolean update, int timestamp, boolean saveOnly,
                                   byte type, int appTime) {
        RecordStore store = openStore(storeName);
        float[] combined = null;
        float[] existing = null;
        int appDay = dayStamp(appTime);
        if (!saveOnly) {
            // Negative inputs are clamped to 0 in the caller's own array, which is modified in
            // place.
            for (short i = 0; i < inputAmounts.length; i++) {
                if (inputAmounts[i] < 0.0F)
                    inputAmounts[i] = 0.0F;
            }
        }
        try {
            int targetDay = appDay;
            // Deletes and updates use the day stamp of the record selected through loadRecordIndex
            // and loadEntries, not a record id.
            if (delete || update)
                targetDay = data.counts[data.selectedGroup];
            // newRecord is true, so even a delete or update on a missing day first adds an empty
            // record there.
            int targetId = findRecordId(store, targetDay, true, false, false, true);
            byte[] blob = store.getRecord(targetId);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
            int timestampValue = in.readInt();
            short count = in.readShort();
            // An empty record, such as a new day, takes the input as it is, whatever the
            // operation.
            if (count > 0) {
                existing = new float[count];
                for (short idx = 0; idx < existing.length; idx++)
                    existing[idx] = in.readFloat();
                if (saveOnly) {
                    combined = existing;
                } else if (delete) {
                    if (timestamp == 0) {
                        combined = new float[0];
                    } else {
                        combined = combineArrays(existing, inputAmounts, true);
                    }
                } else if (update) {
                    // Example: stored [10, 5], new [4, 2] and old [3, 1] give [14, 7], then [11,
                    // 6].
                    combined = combineArrays(existing, inputAmounts, false);
                    combined = combineArrays(combined, oldAmounts, true);
                } else {
                    combined = combineArrays(existing, inputAmounts, false);
                }
            } else {
                combined = inputAmounts;
            }
            // existing is null for a fresh day, which averageNutrients treats as a new
            // contribution rather than a replacement. A whole-day delete passes an empty combined
            // array, so that day is taken out of the average.
            averageNutrients(existing, combined, false, type);
            if (delete && timestamp == 0) {
                store.deleteRecord(targetId);
            } else if (!saveOnly) {
                byte[] outBlob = encodeFloatRecord(timestampValue, combined);
                store.setRecord(targetId, outBlob, 0, outBlob.length);
                trimRecords(store);
            }
            in.close();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return combined;
    }

    /**
     * Maintains one running-average record per type; only type 2 is mapped, to nutrient_avg. The
     * record holds the day it was last written, a count, and five averages taken from fixed
     * indexes of the nutrient vector. existing is the day's previous total and addition its new
     * total. With forced true the method only reads and returns the stored averages, all 0 when
     * nothing is stored.
     */
    public final float[] averageNutrients(float[] existing, float[] addition, boolean forced, byte type) {
        String storeName = "";
        int divisor = 0;
        byte size = 0;
        byte[] fieldIds = null;
        int currentDay = todayStamp();
        if (type == 2) {
            storeName = "nutrient_avg";
            fieldIds = new byte[]{9, 6, 5, 4, 3};
        }
        if (fieldIds != null)
            size = (byte) fieldIds.length;
        float[] averages = new float[size];
        RecordStore store = openStore(storeName);
        try {
            // timeStampMatch with stamp 0 makes a lone record match whatever stamp it holds, so
            // the single average record is reused.
            int recordId = findRecordId(store, 0, false, true, false, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                int storedDay = in.readInt();
                int storedCount = in.readInt();
                for (byte idx = 0; idx < size; idx++)
                    averages[idx] = in.readFloat();
                if (!forced) {
                    float[] oldValues = new float[size];
                    // The count rises by one only when the stored day is before today, that is, on
                    // the first change of a new day. An empty addition means a day was removed,
                    // and the count drops by one.
                    divisor = storedCount;
                    if (addition == null || addition.length == 0) {
                        divisor = storedCount - 1;
                    } else {
                        if (storedDay < currentDay)
                            divisor = storedCount + 1;
                        for (byte idx = 0; idx < size; idx++)
                            oldValues[idx] = addition[fieldIds[idx]];
                    }
                    if (existing == null || existing.length == 0) {
                        // Example: average 100 over 2 days, last written yesterday, and a new day
                        // total of 160 with no existing total give divisor 3 and an average of
                        // (200 + 160) / 3 = 120.
                        for (byte idx = 0; idx < size; idx++)
                            averages[idx] = (averages[idx] * storedCount + oldValues[idx]) / divisor;
                    } else {
                        // Replacing a day's total swaps its old value for the new one. Average 120
                        // over 3 days, existing 40 and new 70 give (360 - 40 + 70) / 3 = 130.
                        // Removing a day worth 90 gives (360 - 90) / 2 = 135.
                        for (byte idx = 0; idx < size; idx++)
                            averages[idx] = (averages[idx] * storedCount - existing[fieldIds[idx]] + oldValues[idx]) / divisor;
                    }
                }
                in.close();
            } else {
                // The first average ever written is just the new values with a count of 1.
                if (!forced) {
                    divisor = 1;
                    for (byte idx = 0; idx < size; idx++)
                        averages[idx] = addition[fieldIds[idx]];
                }
            }
            if (!forced) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                // The stored day is the current date, not the day of the edited record.
                out.writeInt(currentDay);
                out.writeInt(divisor);
                for (byte idx = 0; idx < size; idx++)
                    out.writeFloat(averages[idx]);
                byte[] outBlob = buffer.toByteArray();
                if (recordId == -1) {
                    store.addRecord(outBlob, 0, outBlob.length);
                } else {
                    store.setRecord(recordId, outBlob, 0, outBlob.length);
                }
                buffer.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return averages;
    }

    /**
     * Manages user-defined foods in user_foods, whose records hold an int id and a UTF name.
     * Depending on the flags it deletes by id, saves under a given id, lists all foods into
     * data.measureNames and measureCodes (loadAll), or saves by name. Saving by name reuses the
     * record whose name matches ignoring case and otherwise issues a new negative id. Every save
     * also writes a saved_foods entry for the id. Returns the id used, or with loadAll the id of a
     * name match, else -1.
     */
    public final short saveUserFood(String name, int itemId, byte category, boolean useId, boolean delete, boolean loadAll) {
        short nextId = -1;
        short foundId = -1;
        String storeName = "";
        if (category == 0)
            storeName = "user_foods";
        RecordStore store = openStore(storeName);
        // Cleared up front, so a listing of an empty store leaves both lists null.
        data.measureNames = null;
        data.measureCodes = null;
        try {
            int recordId = -1;
            RecordEnumeration records = null;
            if (delete || useId) {
                recordId = findRecordId(store, itemId, false, false, false, true);
            } else {
                records = enumerateRecords(store, null, null, false, true, (byte) 0);
                int total = records.numRecords();
                if (total > 0) {
                    int index = 0;
                    if (loadAll) {
                        data.measureNames = new String[total];
                        data.measureCodes = new short[total];
                    }
                    while (records.hasNextElement()) {
                        int currentId = records.nextRecordId();
                        byte[] blob = store.getRecord(currentId);
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                        short code = (short) in.readInt();
                        String label = in.readUTF();
                        // nextId ends as the lowest id in use, never above -1.
                        if (code < nextId)
                            nextId = code;
                        // Names match ignoring case, so saving a name that differs only in case
                        // overwrites the existing food.
                        if (label.toLowerCase().equals(name.toLowerCase())) {
                            recordId = currentId;
                            foundId = code;
                        }
                        if (loadAll) {
                            data.measureNames[index] = label;
                            data.measureCodes[index] = code;
                        }
                        in.close();
                        index++;
                    }
                }
            }
            if (delete) {
                store.deleteRecord(recordId);
            } else if (!loadAll) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                // user foods get negative ids, one below the lowest id in use
                if (useId) {
                    foundId = (short) itemId;
                } else if (recordId == -1) {
                    // Example: ids -2 and -5 in use give -6; an empty store gives -2.
                    foundId = (short) (nextId - 1);
                }
                out.writeInt(foundId);
                out.writeUTF(name);
                byte[] blob = buffer.toByteArray();
                if (recordId == -1) {
                    store.addRecord(blob, 0, blob.length);
                } else {
                    store.setRecord(recordId, blob, 0, blob.length);
                }
                // The saved_foods entry stores -1 in its short, 4 in its type byte (also
                // getSavedFoodType's default) and 100 as its value.
                saveSavedFood(foundId, (short) -1, (byte) 4, 100.0F, category, false, true);
                out.close();
                buffer.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return foundId;
    }

    /**
     * Keeps a single profile record. timeStampMatch reuses the sole record whatever its stamp, or
     * else a blank one is created. It is then overwritten with today's stamp, the name, the birth date
     * and the gender.
     */
    public final void savePersonalInfo(String name, int birthDate, byte gender) {
        int timestamp = todayStamp();
        RecordStore store = openStore("personal");
        try {
            int recordId = findRecordId(store, 0, true, true, false, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(timestamp);
            out.writeUTF(name);
            out.writeInt(birthDate);
            out.writeByte(gender);
            byte[] blob = buffer.toByteArray();
            store.setRecord(recordId, blob, 0, blob.length);
            out.close();
            buffer.close();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Returns false once a profile was read into bodyData, and true when none exists or reading
     * failed.
     */
    public final boolean loadPersonalInfo() {
        boolean result = true;
        RecordStore store = openStore("personal");
        try {
            int recordId = findRecordId(store, 0, false, true, false, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                if (blob != null) {
                    result = false;
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    in.readInt();
                    bodyData.name = in.readUTF();
                    bodyData.birthDate = in.readInt();
                    bodyData.gender = in.readByte();
                    in.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Saves one body measurement into today's body_data row, or with prefetchOnly just loads the
     * starting values into bodyData.values. The row starts as a copy of the newest stored
     * row, so fields not being edited carry forward from the last entry.
     */
    public final void saveBodyData(float value, float valueB, byte field, boolean prefetchOnly) {
        // Slot 0 is reserved for valueB, which is written only when field is 0; field n lives in
        // slot n + 1.
        byte slot = (byte) (field + 1);
        RecordStore store = openStore("body_data");
        int timestamp = todayStamp();
        float[] currentValues = new float[BodyData.labels.length + 1];
        try {
            // highest returns the first record in sort order, which with ascending true is the
            // newest stamp and not necessarily today's. Outside prefetch mode, a blank row is
            // added when the store is empty.
            int recordId = findRecordId(store, timestamp, !prefetchOnly, false, true, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                in.readInt();
                short count = in.readShort();
                // A row whose count differs from the current field layout is ignored, and all
                // values start at 0.
                if (count == currentValues.length) {
                    for (short idx = 0; idx < currentValues.length; idx++)
                        currentValues[idx] = in.readFloat();
                }
                in.close();
            }
            if (prefetchOnly) {
                bodyData.values = currentValues;
            } else {
                // This second lookup matches today's stamp exactly and creates today's row if it
                // is missing, so the copied values are written to today.
                int targetId = findRecordId(store, timestamp, true, false, false, true);
                // Example: with three body fields the row holds 4 floats, and saving field 2
                // writes slot 3.
                currentValues[slot] = value;
                if (field == 0)
                    currentValues[0] = valueB;
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeInt(timestamp);
                out.writeShort(currentValues.length);
                for (byte idx = 0; idx < currentValues.length; idx++)
                    out.writeFloat(currentValues[idx]);
                byte[] outBlob = buffer.toByteArray();
                store.setRecord(targetId, outBlob, 0, outBlob.length);
                out.close();
                buffer.close();
                trimRecords(store);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Writes a limit record keyed by the leading int timestamp, in nutrient_limits (type 2) or
     * tracked_food_limits (type 0, which also stores code as a short). With edit true, the keyed
     * record is created first if missing and then deleted. The delete argument is only stored, as
     * the trailing boolean.
     */
    public final void saveLimit(int timestamp, short code, float limit, float current, float total, boolean delete, boolean edit, byte type) {
        String storeName = "";
        if (type == 2)
            storeName = "nutrient_limits";
        else if (type == 0)
            storeName = "tracked_food_limits";
        RecordStore store = openStore(storeName);
        try {
            int recordId = findRecordId(store, timestamp, true, false, false, true);
            if (edit) {
                store.deleteRecord(recordId);
            } else {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeInt(timestamp);
                if (type == 0)
                    out.writeShort(code);
                out.writeFloat(limit);
                out.writeFloat(current);
                out.writeFloat(total);
                out.writeBoolean(delete);
                byte[] blob = buffer.toByteArray();
                store.setRecord(recordId, blob, 0, blob.length);
                out.close();
                buffer.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Reads one tracked-food limit by its key into one-element page arrays, skipping the short
     * code after the key. Returns whether a record existed.
     */
    public final boolean loadLimit(int timestamp, byte type) {
        String storeName = "";
        if (type == 0)
            storeName = "tracked_food_limits";
        RecordStore store = openStore(storeName);
        boolean result = false;
        try {
            int recordId = findRecordId(store, timestamp, false, false, false, true);
            if (recordId != -1) {
                result = true;
                byte[] blob = store.getRecord(recordId);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                data.pageCodes = new short[1];
                data.pageWeights = new float[1];
                data.pageAmounts = new float[1];
                data.pageValues = new float[1];
                data.pageFlags = new boolean[1];
                // pageCodes receives the record key narrowed to short.
                data.pageCodes[0] = (short) in.readInt();
                in.readShort();
                data.pageWeights[0] = in.readFloat();
                data.pageAmounts[0] = in.readFloat();
                data.pageValues[0] = in.readFloat();
                data.pageFlags[0] = in.readBoolean();
                in.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Loads every limit record of the type into parallel page arrays in enumeration order;
     * tracked-food records also fill pageGroups from their short.
     */
    public final boolean loadLimits(byte type) {
        String storeName = "";
        if (type == 2)
            storeName = "nutrient_limits";
        else if (type == 0)
            storeName = "tracked_food_limits";
        RecordStore store = openStore(storeName);
        boolean result = false;
        RecordEnumeration records = null;
        try {
            records = enumerateRecords(store, null, null, false, true, (byte) 0);
            int total = records.numRecords();
            if (total > 0) {
                result = true;
                short index = 0;
                data.pageCodes = new short[total];
                if (type == 0)
                    data.pageGroups = new short[total];
                data.pageWeights = new float[total];
                data.pageAmounts = new float[total];
                data.pageValues = new float[total];
                data.pageFlags = new boolean[total];
                while (records.hasNextElement()) {
                    int recordId = (short) records.nextRecordId();
                    byte[] blob = store.getRecord(recordId);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    data.pageCodes[index] = (short) in.readInt();
                    if (type == 0)
                        data.pageGroups[index] = in.readShort();
                    data.pageWeights[index] = in.readFloat();
                    data.pageAmounts[index] = in.readFloat();
                    data.pageValues[index] = in.readFloat();
                    data.pageFlags[index] = in.readBoolean();
                    in.close();
                    index++;
                }
            }
            records.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Scans nutrient_limits for the record whose key equals code and returns its third float, or 0
     * when none matches.
     */
    public final float getNutrientLimit(short code, byte type) {
        String storeName = "";
        if (type == 2)
            storeName = "nutrient_limits";
        RecordStore store = openStore(storeName);
        float result = 0.0F;
        RecordEnumeration records = null;
        try {
            records = enumerateRecords(store, null, null, false, true, (byte) 0);
            int total = records.numRecords();
            if (total > 0) {
                while (records.hasNextElement()) {
                    int recordId = (short) records.nextRecordId();
                    byte[] blob = store.getRecord(recordId);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    short recordCode = (short) in.readInt();
                    in.readFloat();
                    in.readFloat();
                    // Nutrient limit records hold the key, three floats and a boolean, with no
                    // code short, so the third float is the one kept.
                    float value = in.readFloat();
                    in.readBoolean();
                    if (recordCode == code) {
                        result = value;
                        in.close();
                        break;
                    }
                    in.close();
                }
            }
            records.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Stores one unit byte per item id, overwriting the record keyed by that id or creating it.
     */
    public final void saveUnit(int itemId, byte unit) {
        RecordStore store = openStore("units");
        try {
            int recordId = findRecordId(store, itemId, true, false, false, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(itemId);
            out.writeByte(unit);
            byte[] blob = buffer.toByteArray();
            store.setRecord(recordId, blob, 0, blob.length);
            out.close();
            buffer.close();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Returns the stored unit byte, or -1 when the id has no record.
     */
    public final byte loadUnit(int itemId) {
        RecordStore store = openStore("units");
        byte result = -1;
        try {
            int recordId = findRecordId(store, itemId, false, false, false, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                int storedId = in.readInt();
                if (storedId == itemId)
                    result = in.readByte();
                in.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Keeps one record with today's stamp, the name and the passcode; the passcode is written only
     * after transformBytes and hex encoding.
     */
    public final void saveClinic(String name, String passcode) {
        int timestamp = todayStamp();
        RecordStore store = openStore("vclinic");
        String encoded = bytesToHex(transformBytes(passcode.getBytes()));
        try {
            int recordId = findRecordId(store, 0, true, true, false, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(timestamp);
            out.writeUTF(name);
            out.writeUTF(encoded);
            byte[] blob = buffer.toByteArray();
            store.setRecord(recordId, blob, 0, blob.length);
            out.close();
            buffer.close();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Returns the stored name and the encoded passcode string, or null when no record exists.
     */
    public final String[] loadClinic() {
        String[] result = null;
        RecordStore store = openStore("vclinic");
        try {
            int recordId = findRecordId(store, 0, false, true, false, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                if (blob != null) {
                    result = new String[2];
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    in.readInt();
                    result[0] = in.readUTF();
                    result[1] = in.readUTF();
                    in.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Writes the saved_foods record keyed by itemId: an int id, a short, a portion byte for type
     * 0, and a float. overwrite lets findRecordId create a missing record. Without it, only an
     * existing record is updated or deleted, and a missing one is left alone.
     */
    public final void saveSavedFood(int itemId, short amount, byte portion, float value, byte type, boolean delete, boolean overwrite) {
        String storeName = "";
        if (type == 0)
            storeName = "saved_foods";
        RecordStore store = openStore(storeName);
        try {
            int recordId = findRecordId(store, itemId, overwrite, false, false, true);
            if (recordId != -1) {
                if (delete) {
                    store.deleteRecord(recordId);
                } else {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(buffer);
                    out.writeInt(itemId);
                    out.writeShort(amount);
                    if (type == 0)
                        out.writeByte(portion);
                    out.writeFloat(value);
                    byte[] blob = buffer.toByteArray();
                    store.setRecord(recordId, blob, 0, blob.length);
                    out.close();
                    buffer.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Lists all saved foods into data.nutrientCodes (ids), nutrientSubCodes (the short) and
     * mealCodes (the type byte), replacing the arrays loadEntries uses. Returns false, with both
     * code arrays null, when the store is empty.
     */
    public final boolean loadSavedFoods(byte type) {
        String storeName = "";
        if (type == 0)
            storeName = "saved_foods";
        RecordStore store = openStore(storeName);
        boolean result = false;
        data.nutrientCodes = null;
        data.nutrientSubCodes = null;
        RecordEnumeration records = null;
        try {
            records = enumerateRecords(store, null, null, false, true, (byte) 0);
            int total = records.numRecords();
            if (total > 0) {
                result = true;
                int index = 0;
                data.nutrientCodes = new short[total];
                data.nutrientSubCodes = new short[total];
                if (type == 0)
                    data.mealCodes = new byte[total];
                while (records.hasNextElement()) {
                    int recordId = (short) records.nextRecordId();
                    byte[] blob = store.getRecord(recordId);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    data.nutrientCodes[index] = (short) in.readInt();
                    data.nutrientSubCodes[index] = in.readShort();
                    if (type == 0)
                        data.mealCodes[index] = in.readByte();
                    in.close();
                    index++;
                }
            }
            records.destroy();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Returns the float of the saved food with this id, defaulting to 100 when the record is
     * missing or its id differs.
     */
    public final float getSavedFoodValue(short itemId, byte type) {
        float result = 100.0F;
        String storeName = "";
        if (type == 0)
            storeName = "saved_foods";
        RecordStore store = openStore(storeName);
        try {
            int recordId = findRecordId(store, itemId, false, false, false, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                if (blob != null && blob.length > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    int storedId = (short) in.readInt();
                    in.readShort();
                    if (type == 0)
                        in.readByte();
                    if (storedId == itemId)
                        result = in.readFloat();
                    in.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Returns the byte stored after the short, defaulting to 4 when there is no record.
     */
    public final byte getSavedFoodType(short itemId) {
        byte result = 4;
        RecordStore store = openStore("saved_foods");
        try {
            int recordId = findRecordId(store, itemId, false, false, false, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                if (blob != null && blob.length > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    in.readInt();
                    in.readShort();
                    result = in.readByte();
                    in.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Any failure, including a null store, counts as not found.
     */
    public final boolean savedFoodExists(short itemId, byte type) {
        boolean result = false;
        String storeName = "";
        if (type == 0)
            storeName = "saved_foods";
        RecordStore store = openStore(storeName);
        try {
            int recordId = findRecordId(store, itemId, false, false, false, true);
            if (recordId != -1)
                result = true;
        } catch (Exception e) {
        }
        closeStore(store);
        return result;
    }

    /**
     * Rewrites the single plan record: the title, three ints and the day count as a byte. While
     * building it, food_plan_days is recreated from dayNames.
     */
    public final void saveFoodPlan(String title, String[] dayNames, int levels, int offset, int size, byte type) {
        int timestamp = todayStamp();
        String storeName = "";
        if (type == 0)
            storeName = "food_plan";
        RecordStore store = openStore(storeName);
        try {
            int recordId = findRecordId(store, 0, true, true, false, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(timestamp);
            out.writeUTF(title);
            out.writeInt(levels);
            out.writeInt(offset);
            out.writeInt(size);
            out.writeByte((byte) dayNames.length);
            saveFoodPlanDays(dayNames, type);
            byte[] blob = buffer.toByteArray();
            store.setRecord(recordId, blob, 0, blob.length);
            out.close();
            buffer.close();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Deletes the whole day store and re-adds one record per day with its index as the leading
     * int, so day i is found by loadFoodPlanDay(i). A delete failure, for example when the store
     * does not exist yet, is only printed.
     */
    private void saveFoodPlanDays(String[] dayNames, byte type) {
        String storeName = "";
        if (type == 0)
            storeName = "food_plan_days";
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecordStore store = openStore(storeName);
        try {
            byte dayCount = (byte) dayNames.length;
            System.out.println("numDays: " + dayCount);
            for (byte idx = 0; idx < dayCount; idx++) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                System.out.println("i: " + idx);
                System.out.println("planDays[i]: " + dayNames[idx]);
                out.writeInt(idx);
                out.writeUTF(dayNames[idx]);
                byte[] blob = buffer.toByteArray();
                store.addRecord(blob, 0, blob.length);
                out.close();
                buffer.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Reads the plan back: levels and offset land in pageIndexes[0] and [1], size in pageSize, and
     * the day-count byte in pageLevel. Returns true only when a record was decoded.
     */
    public final boolean loadFoodPlan(byte type) {
        String storeName = "";
        if (type == 0)
            storeName = "food_plan";
        RecordStore store = openStore(storeName);
        boolean result = false;
        try {
            int recordId = findRecordId(store, 0, false, true, false, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                if (blob != null) {
                    data.pageIndexes = new int[2];
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    in.readInt();
                    data.pageTitle = in.readUTF();
                    data.pageIndexes[0] = in.readInt();
                    data.pageIndexes[1] = in.readInt();
                    data.pageSize = in.readInt();
                    data.pageLevel = in.readByte();
                    result = true;
                    in.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }
        closeStore(store);
        return result;
    }

    /**
     * Returns the name of day itemId, or an empty string. Because of timeStampMatch, a store with
     * a single day returns that day for any itemId.
     */
    public final String loadFoodPlanDay(int itemId, byte type) {
        String storeName = "";
        if (type == 0)
            storeName = "food_plan_days";
        RecordStore store = openStore(storeName);
        String result = "";
        try {
            int recordId = findRecordId(store, itemId, false, true, false, true);
            if (recordId != -1) {
                byte[] blob = store.getRecord(recordId);
                if (blob != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    in.readInt();
                    result = in.readUTF();
                    in.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Manages created foods in created_food. Each record holds an int id, a UTF name, a byte
     * written from unit, a component count byte, and per component a short from itemIds, a short
     * from itemAmounts and a float from portions. The flags choose one job: delete or overwrite by
     * id, list all foods sorted by name (save), or load one food's components (load). With neither
     * save nor load, it writes a new food under the next negative id or overwrites an existing
     * one. Returns the id written, otherwise -1.
     */
    public final short saveCreatedFood(String name, byte unit, Vector itemIds, Vector itemAmounts,
                                       Vector portions, int itemId, boolean load, boolean save,
                                       boolean delete, boolean overwrite) {
        short nextId = -1;
        short foundId = -1;
        RecordStore store = openStore("created_food");
        data.measureUnits = null;
        data.measureIds = null;
        try {
            int recordId = -1;
            RecordEnumeration records = null;
            if (delete || overwrite) {
                recordId = findRecordId(store, itemId, false, false, false, true);
            } else {
                if (save) {
                    // save sorts with sortMode 2, by name ignoring case; the plain listing used
                    // for load is unsorted.
                    records = enumerateRecords(store, null, this, false, true, (byte) 2);
                } else {
                    records = enumerateRecords(store, null, null, false, true, (byte) 0);
                }
                int total = records.numRecords();
                if (total > 0) {
                    int index = 0;
                    if (save) {
                        data.measureUnits = new String[total];
                        data.measureIds = new short[total];
                        data.foodFlags = new byte[total];
                    }
                    while (records.hasNextElement()) {
                        int currentId = records.nextRecordId();
                        byte[] blob = store.getRecord(currentId);
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                        short code = (short) in.readInt();
                        String label = in.readUTF();
                        // This byte is the one written from unit; the listing stores it in
                        // data.foodFlags.
                        byte amountCount = in.readByte();
                        if (code < nextId)
                            nextId = code;
                        // On the matching record, the component groups are decoded into
                        // data.entryCodes, entryParents and entryAmounts and the scan stops, so
                        // nextId only reflects records seen before it.
                        if (load && code == itemId) {
                            byte entryCount = in.readByte();
                            data.entryCodes = new short[entryCount];
                            data.entryParents = new short[entryCount];
                            data.entryAmounts = new float[entryCount];
                            for (byte idx = 0; idx < entryCount; idx++) {
                                data.entryCodes[idx] = in.readShort();
                                data.entryParents[idx] = in.readShort();
                                data.entryAmounts[idx] = in.readFloat();
                            }
                            break;
                        }
                        if (save) {
                            data.measureUnits[index] = label;
                            data.measureIds[index] = code;
                            data.foodFlags[index] = amountCount;
                        }
                        in.close();
                        index++;
                    }
                }
            }
            // A delete acts only when the id was found.
            if (delete && recordId != -1) {
                store.deleteRecord(recordId);
            } else if (!save && !load) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                if (overwrite && recordId != -1) {
                    foundId = (short) itemId;
                } else {
                    // Example: ids -2 and -6 in use give -7.
                    foundId = (short) (nextId - 1);
                }
                out.writeInt(foundId);
                out.writeUTF(name);
                out.writeByte(unit);
                System.out.println("itemID: " + foundId);
                // The component count is narrowed to a byte, as is the loop index. The three
                // vectors must be at least this long and hold Short, Short and Float values.
                byte count = (byte) itemIds.size();
                out.writeByte(count);
                for (byte idx = 0; idx < count; idx++) {
                    out.writeShort(((Short) itemIds.elementAt(idx)).shortValue());
                    out.writeShort(((Short) itemAmounts.elementAt(idx)).shortValue());
                    out.writeFloat(((Float) portions.elementAt(idx)).floatValue());
                }
                byte[] blob = buffer.toByteArray();
                if (recordId == -1) {
                    store.addRecord(blob, 0, blob.length);
                } else if (overwrite) {
                    store.setRecord(recordId, blob, 0, blob.length);
                }
                out.close();
                buffer.close();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return foundId;
    }

    /**
     * Builds one combined list: saved foods first, then created foods in name order. It fills
     * data.measureNames (empty for saved foods), nutrientCodes, nutrientSubCodes and mealCodes.
     * Returns false when both lists are empty, in which case data keeps whatever the two loads
     * left.
     */
    public final boolean mergeFoodLists(byte type) {
        boolean changed = false;
        loadSavedFoods(type);
        saveCreatedFood("", (byte) 0, null, null, null, 0, false, true, false, false);
        short savedCount = 0;
        short createdCount = 0;
        if (data.nutrientCodes != null && data.nutrientSubCodes != null)
            savedCount = (short) data.nutrientCodes.length;
        if (data.measureIds != null)
            createdCount = (short) data.measureIds.length;
        if (savedCount != 0 || createdCount != 0) {
            changed = true;
            String[] mergedNames = new String[savedCount + createdCount];
            short[] mergedCodes = new short[savedCount + createdCount];
            short[] mergedSubs = new short[savedCount + createdCount];
            byte[] mergedFlags = new byte[savedCount + createdCount];
            byte writeIdx = 0;
            byte idx;
            for (idx = 0; idx < savedCount; idx++) {
                mergedCodes[writeIdx] = data.nutrientCodes[idx];
                mergedSubs[writeIdx] = data.nutrientSubCodes[idx];
                mergedFlags[writeIdx] = data.mealCodes[idx];
                mergedNames[writeIdx] = "";
                writeIdx++;
            }
            // created foods are marked with -2 as their sub code
            for (idx = 0; idx < createdCount; idx++) {
                mergedCodes[writeIdx] = data.measureIds[idx];
                mergedSubs[writeIdx] = -2;
                // Created foods contribute the byte stored after their name as their mealCodes
                // value.
                mergedFlags[writeIdx] = data.foodFlags[idx];
                mergedNames[writeIdx] = data.measureUnits[idx];
                writeIdx++;
            }
            data.measureNames = mergedNames;
            data.nutrientCodes = mergedCodes;
            data.nutrientSubCodes = mergedSubs;
            data.mealCodes = mergedFlags;
        }
        return changed;
    }

    /**
     * For each created food whose id differs from parentId, skips the meal byte after the name,
     * reads the part count, then that many short-short-float groups. Returns true once a group's first short
     * equals itemId.
     */
    private boolean isFoodUsingItem(short itemId, short parentId) {
        boolean result = false;
        RecordStore store = openStore("created_food");
        try {
            RecordEnumeration records = enumerateRecords(store, null, null, false, true, (byte) 0);
            int total = records.numRecords();
            if (total > 0) {
                while (records.hasNextElement()) {
                    byte[] blob = store.getRecord(records.nextRecordId());
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                    short rowParent = (short) in.readInt();
                    in.readUTF();
                    in.readByte();
                    if (rowParent != parentId) {
                        byte itemCount = in.readByte();
                        for (byte idx = 0; idx < itemCount; idx++) {
                            short childId = in.readShort();
                            in.readShort();
                            in.readFloat();
                            if (childId == itemId) {
                                result = true;
                                break;
                            }
                        }
                    }
                    in.close();
                }
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        closeStore(store);
        return result;
    }

    /**
     * Deletes a food by kind. A plain food (type 0, not created) loses its saved_foods entry and
     * its user_foods record. A created food first has its components loaded. Each negative
     * component id is then passed to saveUserFood for deletion, unless another created food still
     * lists it, and finally the created food's own record is removed.
     */
    public final void deleteFood(short itemId, byte type, boolean created) {
        if (!created && type == 0) {
            saveSavedFood(itemId, (short) 0, (byte) 0, 0.0F, type, true, true);
            saveUserFood("", itemId, type, false, true, false);
            return;
        }
        if (created && type == 0) {
            // This load fills data.entryCodes for the food being deleted, so it must come before
            // the call that removes the record.
            saveCreatedFood("", (byte) 0, null, null, null, itemId, true, false, false, false);
            if (data.entryCodes != null) {
                for (short idx = 0; idx < data.entryCodes.length; idx++) {
                    short code = data.entryCodes[idx];
                    if (code < 0) {
                        if (!isFoodUsingItem(code, itemId))
                            saveUserFood("", code, type, false, true, false);
                        else
                            System.out.println("ITEM IS USED IN ANOTHER FOOD");
                    }
                }
            }
            saveCreatedFood("", (byte) 0, null, null, null, itemId, false, false, true, false);
        }
    }

    /**
     * Adds subtraction element-wise to mainArray, or subtracts it when subtractOnly is set, over
     * the indexes both arrays share; the result has the longer length. Example: [10, 5] and [4, 1]
     * give [14, 6], or [6, 4] when subtracting.
     */
    private static float[] combineArrays(float[] mainArray, float[] subtraction, boolean subtractOnly) {
        int maxLength = mainArray.length;
        int minLength = subtraction.length;
        float[] result = null;
        int step = 1;
        if (subtractOnly)
            step = -1;
        if (maxLength > minLength) {
            result = new float[maxLength];
            for (short i = 0; i < minLength; i++)
                result[i] = mainArray[i] + subtraction[i] * step;
            return result;
        } else {
            result = new float[minLength];
            for (short i = 0; i < maxLength; i++)
                result[i] = mainArray[i] + subtraction[i] * step;
        }
        return result;
    }

    /**
     * Looks up a record id in one of three ways. With highest it returns the first record of the
     * sorted enumeration: the newest stamp when ascending is true, the oldest when false.
     * Otherwise it scans for a record whose leading int equals timestamp, except that with
     * timeStampMatch a store holding exactly one record returns it without comparing. With
     * newRecord, a miss adds an empty record of (timestamp, count 0) and returns its id. Returns
     * -1 when nothing is found or created, including after an error.
     */
    private int findRecordId(RecordStore store, int timestamp, boolean newRecord, boolean timeStampMatch, boolean highest, boolean ascending) {
        int result = -1;
        RecordEnumeration records = null;
        try {
            if (highest) {
                records = enumerateRecords(store, null, this, false, ascending, (byte) 1);
            } else {
                records = enumerateRecords(store, null, null, false, ascending, (byte) 0);
            }
            int total = records.numRecords();
            if (total == 1 && timeStampMatch) {
                result = records.nextRecordId();
            } else if (total > 0) {
                if (!highest) {
                    while (records.hasNextElement()) {
                        int recordId = records.nextRecordId();
                        byte[] blob = store.getRecord(recordId);
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
                        int storedTimestamp = in.readInt();
                        if (storedTimestamp == timestamp) {
                            result = recordId;
                            break;
                        }
                        in.close();
                    }
                } else {
                    result = records.nextRecordId();
                }
            }
            // The empty record is added after the scan, so a newly created day always reaches the
            // caller as an empty entry list.
            if (newRecord && result == -1) {
                byte[] blob = encodeIdRecord(timestamp, (short) 0);
                result = store.addRecord(blob, 0, blob.length);
            }
            records.destroy();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the record that findRecordId reports as oldest (highest with ascending false) until
     * seven remain. Callers pass an open store and catch the exceptions in their own handlers.
     */
    private boolean trimRecords(RecordStore store) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        boolean trimmed = false;
        if (store != null) {
            // keep at most seven records, dropping the oldest first
            while (store.getNumRecords() > 7) {
                // The stores trimmed here all lead with day stamps, so the smallest leading int is
                // the oldest day.
                int recordId = findRecordId(store, 0, false, false, true, false);
                if (recordId != -1) {
                    store.deleteRecord(recordId);
                    trimmed = true;
                }
            }
        }
        return trimmed;
    }

    /**
     * Deletes every record store the application owns and sets controller.basicMode to true when
     * there was at least one. The first failure stops the loop and is only printed. Always returns
     * false.
     */
    public final boolean deleteAllStores() {
        try {
            String[] storeNames = RecordStore.listRecordStores();
            if (storeNames != null && storeNames.length > 0) {
                short total = (short) storeNames.length;
                for (short idx = 0; idx < total; idx++) {
                    RecordStore.deleteRecordStore(storeNames[idx]);
                    controller.basicMode = true;
                }
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    private RecordEnumeration enumerateRecords(RecordStore store, RecordFilter filter, RecordComparator comparator, boolean keepUpdated, boolean ascending, byte sortMode) throws RecordStoreNotOpenException {
        // The fields are set before the enumeration is built because compare reads them while
        // ordering records; they stay set until the next call.
        this.ascending = ascending;
        this.sortMode = sortMode;
        return store.enumerateRecords(filter, comparator, keepUpdated);
    }

    /**
     * Encodes the header of an empty day record: the stamp and an entry count of 0.
     */
    private static byte[] encodeIdRecord(int timestamp, short total) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(timestamp);
        out.writeShort(total);
        out.close();
        return buffer.toByteArray();
    }

    /**
     * Writes the header plus one float per element, the layout applyNutrients reads back and
     * loadMatrix and loadValueAt scan.
     */
    private static byte[] encodeFloatRecord(int timestamp, float[] amounts) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(timestamp);
        out.writeShort((short) amounts.length);
        for (short idx = 0; idx < amounts.length; idx++)
            out.writeFloat(amounts[idx]);
        return buffer.toByteArray();
    }

    public final int todayStamp() {
        return dayStamp(0);
    }

    /**
     * Turns a time in seconds since the epoch (0 means now) into the seconds value of local
     * midnight that day, using the default time zone; every day-keyed record stores this value.
     * Example in UTC: 90000 becomes 86400.
     */
    public static int dayStamp(int timestamp) {
        long timeOffset = 0L;
        if (timestamp == 0)
            timeOffset = System.currentTimeMillis();
        else
            timeOffset = timestamp * 1000L;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timeOffset));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return (int) (calendar.getTime().getTime() / 1000L);
    }

    // sort mode 1 orders by the leading int, sort mode 2 by the name that follows it
    public final int compare(byte[] recordA, byte[] recordB) {
        // In ascending mode, returns 1 (follows) when recordA's int is smaller, so the enumeration
        // runs from the largest int down; with ascending false the order is smallest first.
        // Unreadable records and other sort modes compare as equal.
        int result = 0;
        try {
            DataInputStream inA = new DataInputStream(new ByteArrayInputStream(recordA));
            DataInputStream inB = new DataInputStream(new ByteArrayInputStream(recordB));
            if (sortMode == 1) {
                int first = inA.readInt();
                int second = inB.readInt();
                if (first == second) {
                    result = 0;
                } else {
                    int cmp = -1;
                    if (ascending) {
                        if (first <= second)
                            cmp = 1;
                    } else if (first > second) {
                        cmp = 1;
                    }
                    result = cmp;
                }
            } else if (sortMode == 2) {
                inA.readInt();
                inB.readInt();
                // Names compare ignoring case, so names differing only in case sort together.
                String textA = inA.readUTF().toLowerCase();
                String textB = inB.readUTF().toLowerCase();
                int cmpText = textA.compareTo(textB);
                if (cmpText == 0)
                    result = 0;
                else if (cmpText < 0)
                    result = -1;
                else
                    result = 1;
            }
        } catch (IOException e) {
            result = 0;
        }
        return result;
    }

    /**
     * Accepts records whose leading int is strictly greater than filterMinId; records too short to
     * hold an int are rejected.
     */
    public final boolean matches(byte[] record) {
        boolean result = false;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            int timestamp = in.readInt();
            if (timestamp > filterMinId)
                result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Maps a type to its day store: 0 food, 5 insulin, 6 blood glucose, 2 nutrient. Other types
     * give an empty name.
     */
    private String categoryName(byte type) {
        String name = "";
        if (type == 0)
            name = "food";
        else if (type == 5)
            name = "insulin";
        else if (type == 6)
            name = "blood_glucose";
        else if (type == 2)
            name = "nutrient";
        return name;
    }

    /**
     * Feeds the whole input to a ByteTransformer and returns the output of doFinal, in a buffer
     * sized by ByteTransformer.getByteLength().
     */
    private static byte[] transformBytes(byte[] input) {
        ByteTransformer transformer = new ByteTransformer();
        transformer.transform(input, 0, input.length);
        byte[] result = new byte[ByteTransformer.getByteLength()];
        transformer.doFinal(result, 0);
        return result;
    }

    /**
     * Hex-encodes each byte as two lowercase digits. Integer.toHexString sign-extends negative
     * bytes to eight digits, so only the last two are kept: -1 gives ffffffff, trimmed to ff,
     * while 10 gives a, padded to 0a.
     */
    private static String bytesToHex(byte[] input) {
        String out = "";
        for (byte idx = 0; idx < input.length; idx++) {
            String block = Integer.toHexString(input[idx]);
            if (block.length() == 1) {
                block = "0" + block;
            } else if (block.length() == 8) {
                block = block.substring(6);
            }
            out = out + block;
        }
        return out;
    }
}
