/*
 * Runs one synchronisation round with a server. Stored records are packed into a binary request,
 * encrypted with CryptoHelper and sent by HTTP POST; the reply is decrypted, its blocks are
 * applied to local storage, and one result string goes to the controller. The mode byte chooses
 * the content: mode 0 sends body, diary, totals, user-food, insulin and glucose sections, mode 2
 * sends created and saved foods, and reply blocks are applied only in modes 1 and 2. Builders and
 * appliers share state through the nutrition and body-data objects: a profile call fills their
 * arrays and the code reads them straight after, so each call must come just before those reads.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One instance serves one round: cancelled starts false in the constructor and, once cancel sets
 * it, is never cleared.
 */
public final class SyncTask implements Runnable {
    private AppController controller;
    /**
     * Storage gateway whose load and save calls leave their results in the arrays of nutrition and
     * bodyData, which this class then reads.
     */
    private FoodRecordStore profile;
    private BodyData bodyData;
    private NutrientDatabase nutrition;
    private ProgressScreen progress;
    /**
     * Chooses which sections buildRequest writes and whether parseResponse applies the reply
     * blocks.
     */
    private byte mode;
    /**
     * Written into the request header as a counted list of UTF strings, with the count sent as one
     * byte.
     */
    private static final String[] clientIds = new String[]{"M&W"};
    private static final String[] placeholders = new String[]{""};
    /**
     * Replaced by every buildDiaryBlock call and read by buildUsedUserFoodsBlock, so a diary block
     * must be built before the user-food block.
     */
    private Hashtable shortKeyMap;
    /**
     * Checked only between stages, so setting it does not interrupt a build, write or read already
     * in progress.
     */
    private boolean cancelled;

    public SyncTask(AppController controller, FoodRecordStore profile, BodyData bodyData, NutrientDatabase nutrition, ProgressScreen progress, byte mode) {
        this.controller = controller;
        this.profile = profile;
        this.bodyData = bodyData;
        this.nutrition = nutrition;
        this.progress = progress;
        this.cancelled = false;
        this.mode = mode;
    }

    public final void run() {
        this.performSync();
    }

    /**
     * Stops the round at the next check in performSync, sendData or buildRequest; a cancelled
     * round never calls onConnectResult.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    /**
     * Runs the stages in fixed order (build, encrypt, send, wait, read, decrypt, parse) and
     * updates the progress text before each one. Every failure becomes a message string instead of
     * an exception.
     */
    private void performSync() {
        byte[] data = null;
        String result = null;
        String gatheringText = "Gathering data";
        this.showProgress(gatheringText);
        data = this.buildRequest(this.mode);
        // A cancel during building makes buildRequest return null, and this check stops that null
        // from reaching the encryptor.
        if (this.cancelled) {
            return;
        }

        CryptoHelper crypto = new CryptoHelper();
        String encryptingText = "Encrypting the data";
        this.showProgress(encryptingText);
        data = crypto.encrypt(data);
        if (this.cancelled) {
            return;
        }

        HttpConnection connection = null;
        try {
            String sendingText = "Sending data";
            this.showProgress(sendingText);
            connection = this.sendData(data);
            // This return sits inside the try, so the finally block still closes any open
            // connection.
            if (this.cancelled) {
                return;
            }

            String waitingText = "Waiting for response from server, please be patient...";
            this.showProgress(waitingText);
            // Stays 0 when sendData returned no connection, which is then reported as "Code:0".
            int responseCode = 0;
            if (connection != null) {
                responseCode = connection.getResponseCode();
            }

            // Any status other than 200 skips the body entirely and reports the numeric code.
            if (responseCode == 200) {
                data = readResponse(connection);
                String decryptingText = "Decrypting response from server";
                this.showProgress(decryptingText);
                data = crypto.decrypt(data);
                if (this.cancelled) {
                    return;
                }

                if (data == null) {
                    result = "Error decrypting the data";
                } else {
                    result = this.parseResponse(data, this.mode);
                }
            } else {
                result = "Error uploading data to the server. Code:" + responseCode;
            }
        } catch (IOException e) {
            result = "Error trying to connect to server:\n" + e.getMessage();
        } catch (SecurityException e) {
            result = "Connection cancelled\n";
        } catch (Exception e) {
            result = "An error occurred. Please try again.\n";
        } finally {
            // Errors from close are ignored because the result message is already settled.
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }

        // Reached on every path except the cancelled returns, so the controller gets exactly one
        // message per completed round.
        this.controller.onConnectResult(result);
    }

    /**
     * Opens the connection with the payload size as Content-Length and writes the whole payload.
     * Returns null without writing if a cancel arrived while the connection was opening.
     */
    private HttpConnection sendData(byte[] payload) throws IOException, SecurityException {
        HttpConnection connection = openConnection(Integer.toString(payload.length));
        if (this.cancelled) {
            if (connection != null) {
                connection.close();
            }

            return null;
        } else {
            // Opening the output stream ends the connection's setup phase, which is why
            // openConnection sets every header first.
            OutputStream out = connection.openOutputStream();
            out.write(payload);
            out.close();
            return connection;
        }
    }

    /**
     * Reads one byte at a time until the stream reports end (-1) and collects everything in
     * memory. The connection's "close" header lets the server mark the end by closing.
     */
    private static byte[] readResponse(HttpConnection connection) throws IOException {
        DataInputStream in = null;
        in = connection.openDataInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int value;
        while ((value = in.read()) != -1) {
            buffer.write(value);
        }

        in.close();
        byte[] response = buffer.toByteArray();
        return response;
    }

    /**
     * Builds a POST that accepts a binary body and asks the server to close after replying.
     * Nothing goes on the wire until sendData opens the output stream.
     */
    private static HttpConnection openConnection(String contentLength) throws IOException, SecurityException {
        HttpConnection connection = (HttpConnection)Connector.open("http://www.app-server.example/servlets/DataManager");

        connection.setRequestMethod("POST");
        connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Accept", "application/octet-stream");
        connection.setRequestProperty("Connection", "close");
        // The length arrives as a decimal string, so a 1024-byte payload is sent as "1024".
        connection.setRequestProperty("Content-Length", contentLength);
        return connection;
    }

    /**
     * Layout: UTF version, byte count plus client-id strings, byte count plus placeholder strings,
     * profile block, UTF locale, mode byte, section count byte, then the sections. Sections are
     * collected in their own buffer first because their count must precede them.
     */
    private byte[] buildRequest(byte requestMode) {
        ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
        DataOutputStream requestOut = new DataOutputStream(requestBuffer);
        byte sectionCount = 0;

        byte[] result = null;
        byte[] bodyDataBlock;
        byte[] foodDiaryBlock;
        byte[] nutrientTotalsBlock;
        byte[] userFoodsBlock;
        byte[] insulinBlock;
        byte[] glucoseBlock;
        byte[] createdFoodsBlock;
        byte[] savedFoodsBlock;
        byte[] sectionBytes;
        ByteArrayOutputStream sectionBuffer;
        DataOutputStream sectionOut;
        try {
            sectionBuffer = new ByteArrayOutputStream();
            sectionOut = new DataOutputStream(sectionBuffer);
            // Mode 0 order matters: the type-0 diary sets shortKeyMap before the user-food block
            // reads it, and the later insulin and glucose diaries replace it.
            if (requestMode == 0) {
                bodyDataBlock = this.buildMatrixBlock((byte)0, true, 0);
                boolean written = writeSection(bodyDataBlock, sectionOut, (byte)1);
                if (written) {
                    ++sectionCount;
                }

                foodDiaryBlock = this.buildDiaryBlock((byte)0, 0);
                written = writeSection(foodDiaryBlock, sectionOut, (byte)2);
                if (written) {
                    ++sectionCount;
                }

                // buildMatrixBlock resets nutrition and bodyData, so diary data from the previous
                // step is not carried into this one.
                nutrientTotalsBlock = this.buildMatrixBlock((byte)2, false, 0);
                written = writeSection(nutrientTotalsBlock, sectionOut, (byte)3);
                if (written) {
                    ++sectionCount;
                }

                if (this.cancelled) {
                    return null;
                }

                userFoodsBlock = this.buildUsedUserFoodsBlock((byte)0);
                written = writeSection(userFoodsBlock, sectionOut, (byte)5);
                if (written) {
                    ++sectionCount;
                }

                insulinBlock = this.buildDiaryBlock((byte)5, 0);
                written = writeSection(insulinBlock, sectionOut, (byte)15);
                if (written) {
                    ++sectionCount;
                }

                glucoseBlock = this.buildDiaryBlock((byte)6, 0);
                written = writeSection(glucoseBlock, sectionOut, (byte)16);
                if (written) {
                    ++sectionCount;
                }
            } else if (requestMode == 2) {
                createdFoodsBlock = this.buildCreatedFoodsBlock();
                boolean written = writeSection(createdFoodsBlock, sectionOut, (byte)10);
                if (written) {
                    ++sectionCount;
                }

                savedFoodsBlock = this.buildSavedFoodsBlock();
                written = writeSection(savedFoodsBlock, sectionOut, (byte)11);
                if (written) {
                    ++sectionCount;
                }
            }

            // header: version, client ids, placeholders, profile, locale, mode, then the sections
            requestOut.writeUTF(this.controller.getVersion());
            // Both header lists send their length as a single byte, followed by one UTF string per
            // element.
            byte count = (byte)clientIds.length;
            requestOut.writeByte(count);

            for(short index = 0; index < count; ++index) {
                requestOut.writeUTF(clientIds[index]);
            }

            count = (byte)placeholders.length;
            requestOut.writeByte(count);

            for(short index = 0; index < count; ++index) {
                requestOut.writeUTF(placeholders[index]);
            }

            // Written without its own length prefix, so the receiver learns its extent from the
            // two UTF strings inside it.
            byte[] profileBlock = this.buildProfileBlock();
            requestOut.write(profileBlock, 0, profileBlock.length);
            requestOut.writeUTF("en_uk");
            requestOut.writeByte(requestMode);
            // A cancel here discards the partly built request, and performSync then stops before
            // encrypting.
            if (this.cancelled) {
                return null;
            }

            // Equals the number of id/length/data triples in sectionBytes, because writeSection
            // reports false for blocks it skips.
            requestOut.writeByte(sectionCount);
            sectionBytes = sectionBuffer.toByteArray();
            requestOut.write(sectionBytes, 0, sectionBytes.length);
            sectionOut.close();
            sectionBuffer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        result = requestBuffer.toByteArray();
        return result;
    }

    /**
     * Writes a null block as nothing. Otherwise it writes id byte, int length and the data; a
     * 10-byte block with id 2 takes 1 + 4 + 10 = 15 bytes.
     */
    private static boolean writeSection(byte[] block, DataOutputStream out, byte sectionId) throws IOException {
        boolean written = false;
        if (block != null) {
            out.writeByte(sectionId);
            int length = block.length;
            out.writeInt(length);
            out.write(block, 0, length);
            written = true;
        }

        return written;
    }

    /**
     * Returns the clinic's two stored strings as consecutive UTF values, or null when no clinic is
     * stored.
     */
    private byte[] buildProfileBlock() throws IOException {
        byte[] block = null;
        String[] clinic = this.profile.loadClinic();
        if (clinic != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeUTF(clinic[0]);
            out.writeUTF(clinic[1]);
            block = buffer.toByteArray();
        }

        return block;
    }

    /**
     * Loads one stored matrix and serialises it as a row-count byte, then for each row an int id,
     * a column-count byte and that many floats. When fromBodyData is true the rows come from
     * bodyData, otherwise from nutrition.
     */
    private byte[] buildMatrixBlock(byte matrixType, boolean fromBodyData, int index) throws IOException {
        byte[] block = null;
        int[] amounts = null;
        float[][] values = (float[][])null;
        // Clearing both holders first ensures that arrays left by an earlier builder are not sent
        // when the load yields nothing.
        this.nutrition.reset();
        this.bodyData.clear();
        this.profile.loadMatrix(matrixType, fromBodyData, index);
        if (fromBodyData) {
            amounts = this.bodyData.recordIds;
            values = this.bodyData.recordMatrix;
        } else {
            amounts = this.nutrition.weights;
            values = this.nutrition.amountTable;
        }

        if (amounts != null && values != null) {
            // Row and column counts travel as single bytes, so each is expected to stay at or
            // below 127.
            byte rowCount = (byte)amounts.length;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(rowCount);
            byte firstRow = 0;
            // The width of row 0 is written for every row, so later rows must be at least that
            // wide.
            byte columnCount = (byte)values[firstRow].length;

            for(byte row = 0; row < rowCount; ++row) {
                out.writeInt(amounts[row]);
                out.writeByte(columnCount);

                for(byte column = 0; column < columnCount; ++column) {
                    out.writeFloat(values[row][column]);
                }
            }

            block = buffer.toByteArray();
        }

        return block;
    }

    /**
     * Loads an index of records of the given type, then each record's entries, and writes a
     * record-count byte. For each record it writes an int count value, a short entry count and the
     * entries, whose fields depend on the record type.
     */
    private byte[] buildDiaryBlock(byte recordType, int index) throws IOException {
        byte[] block = null;
        int[] counts = null;
        short[] unitCodes = null;
        this.nutrition.reset();
        // A fresh map per call: the entry loaders fill it, and the user-food block later reads the
        // map from the most recent call.
        this.shortKeyMap = new Hashtable();
        this.profile.loadRecordIndex(recordType, index);
        counts = this.nutrition.counts;
        unitCodes = this.nutrition.unitCodes;
        if (counts != null && unitCodes != null) {
            byte recordCount = (byte)counts.length;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(recordCount);

            for(byte record = 0; record < recordCount; ++record) {
                boolean noEntries;
                // Type 0 records have their entries loaded through mergeSplitEntries, other types
                // through loadEntries; both return true when the record has no entries.
                if (recordType == 0) {
                    noEntries = this.profile.mergeSplitEntries(record, this.shortKeyMap);
                } else {
                    noEntries = this.profile.loadEntries(record, recordType, this.shortKeyMap);
                }

                // Entry count comes from the length of minAmounts as just loaded, or 0 when the
                // loader reported no entries.
                short entryCount = noEntries ? 0 : (short)this.nutrition.minAmounts.length;
                out.writeInt(counts[record]);
                out.writeShort(entryCount);

                // Type 0 writes min, max, sort key, nutrient code and a constant 1 (15 bytes);
                // type 5 writes amount, portion name, sort key and code; type 6 omits the code;
                // other types write the count only.
                for(short entry = 0; entry < entryCount; ++entry) {
                    if (recordType == 0) {
                        out.writeFloat(this.nutrition.minAmounts[entry]);
                        out.writeFloat(this.nutrition.maxAmounts[entry]);
                        out.writeInt(this.nutrition.sortKeys[entry]);
                        out.writeShort(this.nutrition.nutrientCodes[entry]);
                        out.writeByte(1);
                    } else if (recordType == 5) {
                        out.writeFloat(this.nutrition.minAmounts[entry]);
                        out.writeUTF(this.nutrition.portionNames[entry]);
                        out.writeInt(this.nutrition.sortKeys[entry]);
                        out.writeShort(this.nutrition.nutrientCodes[entry]);
                    } else if (recordType == 6) {
                        out.writeFloat(this.nutrition.minAmounts[entry]);
                        out.writeUTF(this.nutrition.portionNames[entry]);
                        out.writeInt(this.nutrition.sortKeys[entry]);
                    }
                }

                // Refreshed after each record so it always covers everything written so far; with
                // zero records it stays null and the section is omitted.
                block = buffer.toByteArray();
            }
        }

        Enumeration keys = this.shortKeyMap.keys();

        short key;
        while(keys.hasMoreElements()) {
            Short keyObject = (Short)keys.nextElement();
            key = keyObject;
        }

        return block;
    }

    /**
     * Keeps only the measures whose code appears as a key in shortKeyMap. It writes a count byte,
     * then an int code and a UTF name for each, and returns null when nothing matches.
     */
    private byte[] buildUsedUserFoodsBlock(byte foodType) throws IOException {
        byte[] block = null;
        this.profile.saveUserFood("", 0, foodType, false, false, true);
        String[] names = this.nutrition.measureNames;
        short[] codes = this.nutrition.measureCodes;
        if (names != null && names.length != 0) {
            Hashtable tracked = new Hashtable();

            char code;
            for(byte index = 0; index < codes.length; ++index) {
                // Casting a short to char and back keeps all 16 bits, so the key equals the stored
                // code.
                code = (char)codes[index];
                Short key = new Short((short)code);
                // Requires shortKeyMap to have been set by an earlier buildDiaryBlock call in this
                // round.
                if (this.shortKeyMap.get(key) != null) {
                    tracked.put(key, names[index]);
                }
            }

            byte trackedCount;
            // Hashtable removes duplicate codes, so the count reflects distinct codes and a later
            // name replaces an earlier one.
            if ((trackedCount = (byte)tracked.size()) > 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeByte(trackedCount);
                Enumeration keys = tracked.keys();

                while(keys.hasMoreElements()) {
                    Short key = (Short)keys.nextElement();
                    // Codes are widened to int on the wire, in the map's enumeration order, which
                    // is not defined.
                    out.writeInt(key);
                    out.writeUTF((String)tracked.get(key));
                }

                block = buffer.toByteArray();
            }

            return block;
        } else {
            block = null;
            return block;
        }
    }

    /**
     * Writes a short food count, then for each created food its name, flag byte, short entry count
     * and the entries as code, parent and quantity.
     */
    private byte[] buildCreatedFoodsBlock() throws IOException {
        byte[] block = null;
        this.profile.saveCreatedFood("", (byte)0, null, null, null, 0, false, true, false, false);
        short foodCount = 0;
        if (this.nutrition.measureIds != null) {
            foodCount = (short)this.nutrition.measureIds.length;
        }

        // The list is copied out because each per-food saveCreatedFood call below replaces the
        // nutrition arrays it came from.
        String[] foodNames = new String[foodCount];
        short[] foodIds = new short[foodCount];
        byte[] foodFlags = new byte[foodCount];

        for(short index = 0; index < foodCount; ++index) {
            foodNames[index] = this.nutrition.measureUnits[index];
            foodIds[index] = this.nutrition.measureIds[index];
            foodFlags[index] = this.nutrition.foodFlags[index];
        }

        if (foodCount > 0) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(foodCount);

            for(byte food = 0; food < foodCount; ++food) {
                // With the food id and the second flag set, this call loads that food's entries
                // into entryCodes, entryParents and entryAmounts.
                this.profile.saveCreatedFood("", (byte)0, null, null, null, foodIds[food], true, false, false, false);
                short entryCount = (short)this.nutrition.entryCodes.length;
                out.writeUTF(foodNames[food]);
                out.writeByte(foodFlags[food]);
                out.writeShort(entryCount);

                for(byte entry = 0; entry < entryCount; ++entry) {
                    out.writeShort(this.nutrition.entryCodes[entry]);
                    out.writeShort(this.nutrition.entryParents[entry]);
                    float quantity = this.nutrition.entryAmounts[entry];
                    System.out.println(foodNames[food] + "  QUANTITY: " + quantity);
                    out.writeFloat(quantity);
                }

                block = buffer.toByteArray();
            }
        }

        return block;
    }

    /**
     * Sends only saved entries whose sub-code is positive. With sub-codes {0, 3, 2}, two triples
     * of short code, short sub-code and meal byte follow a short count, for 2 + 2 × 5 = 12 bytes.
     */
    private byte[] buildSavedFoodsBlock() throws IOException {
        byte[] block = null;
        this.profile.loadSavedFoods((byte)0);
        short codeCount = 0;
        if (this.nutrition.nutrientCodes != null) {
            codeCount = (short)this.nutrition.nutrientCodes.length;
        }

        if (codeCount > 0) {
            short limitCount = 0;

            byte index;
            for(index = 0; index < codeCount; ++index) {
                if (this.nutrition.nutrientSubCodes[index] > 0) {
                    ++limitCount;
                }
            }

            if (limitCount > 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeShort(limitCount);

                for(index = 0; index < codeCount; ++index) {
                    if (this.nutrition.nutrientSubCodes[index] > 0) {
                        out.writeShort(this.nutrition.nutrientCodes[index]);
                        out.writeShort(this.nutrition.nutrientSubCodes[index]);
                        out.writeByte(this.nutrition.mealCodes[index]);
                    }

                    block = buffer.toByteArray();
                }
            }
        }

        return block;
    }

    /**
     * Reply layout: UTF message, boolean hasData, block count byte, then blocks each framed as
     * type byte, int length and data. Unless blocks are applied, the server's own message is
     * returned as is.
     */
    private String parseResponse(byte[] response, byte requestMode) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(response));
        String errorText = "There was an error processing the download. ";
        String message = null;

        try {
            message = in.readUTF();
            boolean hasData = in.readBoolean();
            byte blockCount = in.readByte();
            // Modes 1 and 2 apply blocks; in mode 0 the server's message is the whole result.
            if (hasData && (requestMode == 1 || requestMode == 2)) {
                if (blockCount > 0) {
                    message = "";

                    for(byte block = 0; block < blockCount; ++block) {
                        byte blockType = in.readByte();
                        int blockLength = in.readInt();
                        // ByteArrayInputStream reports exactly the bytes left, so a length longer
                        // than the remaining reply is rejected before the buffer is allocated.
                        if (blockLength < 0 || blockLength > in.available()) {
                            message = errorText;
                            return errorText;
                        }

                        byte[] blockData = new byte[blockLength];
                        int bytesRead;
                        // A short read also ends parsing, so only fully present blocks are handed
                        // to processBlock.
                        if ((bytesRead = in.read(blockData, 0, blockLength)) != blockLength) {
                            message = errorText;
                            return errorText;
                        }

                        // Messages from the blocks are concatenated in order, starting from an
                        // empty string instead of the server's message.
                        String blockMessage = this.processBlock(blockType, blockData);
                        message = message + blockMessage;
                    }
                } else {
                    message = "No data to download.";
                }
            }
        } catch (IOException e) {
            message = errorText + e.getMessage();
            e.printStackTrace();
        }

        return message;
    }

    /**
     * Applies one downloaded block by type and returns a line for the result message. Types with
     * no handler return an empty string.
     */
    private String processBlock(byte blockType, byte[] blockData) throws IOException {
        String message = "";
        switch(blockType) {
            case 1:
                // Case 1 keeps its message because control falls through to the shared break
                // below.
                this.applyFoodPlan(blockData, (byte)0);
                message = "Food Plan downloaded. \n";
            case 2:
            case 4:
            case 6:
            default:
                break;
            case 3:
                // Type 3 stores at most 10 limits of kind 2, and type 5 stores at most 5 limits of
                // kind 0.
                this.applyLimits(blockData, (byte)2, (byte)10);
                message = "Nutrient Limits downloaded. \n";
                break;
            case 5:
                this.applyLimits(blockData, (byte)0, (byte)5);
                message = "Tracked Food Limits downloaded. \n";
                break;
            case 7:
                // Type 7 merges created foods, with local storage capped at 50.
                this.applyCreatedFoods(blockData, (byte)50);
                message = "User Food Data Updated. \n";
        }

        return message;
    }

    /**
     * Reads a UTF name, three ints, a count byte and that many UTF items, trims each item, and
     * stores them as one plan of the given type.
     */
    private void applyFoodPlan(byte[] blockData, byte planType) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blockData));
        String planName = in.readUTF();
        int firstValue = in.readInt();
        int secondValue = in.readInt();
        int thirdValue = in.readInt();
        byte itemCount = in.readByte();
        String[] items = new String[itemCount];

        for(byte index = 0; index < itemCount; ++index) {
            items[index] = in.readUTF().trim();
        }

        this.profile.saveFoodPlan(planName, items, firstValue, secondValue, thirdValue, planType);
        in.close();
    }

    /**
     * Reads an int count, capped at maxLimits, then records of int position, int code, three
     * floats and a flag byte (21 bytes each). If 12 arrive with a cap of 10, only the first 10
     * records are read and the rest of the block is ignored.
     */
    private void applyLimits(byte[] blockData, byte limitType, byte maxLimits) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blockData));
        int limitCount = in.readInt();
        if (limitCount > maxLimits) {
            limitCount = maxLimits;
        }

        for(int index = 0; index < limitCount; ++index) {
            int position = in.readInt();
            int code = in.readInt();
            // Positions arrive starting at 1 and slots start at 0, so position 1 is stored in slot
            // 0.
            int slot = position - 1;
            float firstAmount = in.readFloat();
            float secondAmount = in.readFloat();
            float thirdAmount = in.readFloat();
            byte flag = in.readByte();
            boolean enabled;
            if (flag != 0) {
                enabled = true;
            } else {
                enabled = false;
            }

            // The int code is narrowed to short, and any nonzero flag byte counts as enabled.
            this.profile.saveLimit(slot, (short)code, firstAmount, secondAmount, thirdAmount, enabled, false, limitType);
        }

        in.close();
    }

    /**
     * Reads received foods and queues those that are new or differ from local foods of the same
     * name. It frees room by deleting local foods that containsItem reports as unused, then saves
     * as many queued foods as fit under maxFoods.
     */
    private void applyCreatedFoods(byte[] blockData, byte maxFoods) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(blockData));
        short receivedCount = in.readShort();
        short localCount = 0;
        this.profile.saveCreatedFood("", (byte)0, null, null, null, 0, false, true, false, false);
        if (this.nutrition.measureIds != null) {
            localCount = (short)this.nutrition.measureIds.length;
        }

        // The local list is copied because the per-food loads below overwrite the nutrition
        // arrays.
        String[] localNames = new String[localCount];
        short[] localIds = new short[localCount];
        byte[] localFlags = new byte[localCount];

        for(short index = 0; index < localCount; ++index) {
            localNames[index] = this.nutrition.measureUnits[index];
            localIds[index] = this.nutrition.measureIds[index];
            localFlags[index] = this.nutrition.foodFlags[index];
        }

        Vector newFoods = new Vector();

        for(short food = 0; food < receivedCount; ++food) {
            String foodName = in.readUTF();
            byte foodFlag = in.readByte();
            short entryCount = in.readShort();
            boolean matched = true;
            boolean known = false;
            Vector matchingIds = new Vector();

            short index;
            // Several local foods may share a name; all of their ids are collected and checked.
            for(index = 0; index < localCount; ++index) {
                if (foodName.equals(localNames[index])) {
                    matchingIds.addElement(new Short(localIds[index]));
                    known = true;
                }
            }

            Vector entryCodes = new Vector();
            Vector entryParents = new Vector();
            Vector entryAmounts = new Vector();

            // Entries are read even for unknown foods so the stream stays aligned on the next
            // food.
            for(index = 0; index < entryCount; ++index) {
                short entryCode = in.readShort();
                short entryParent = in.readShort();
                // The stored amount is the product of the two floats and is later compared with
                // local amounts using exact float equality.
                float amount = in.readFloat() * in.readFloat();
                if (known) {
                    boolean entryMatched = false;
                    // A received entry matches if any same-named local food has an entry with
                    // equal code, parent and amount. Extra local entries are not checked.
                    for(byte match = 0; match < matchingIds.size(); ++match) {
                        this.profile.saveCreatedFood("", (byte)0, null, null, null, ((Short)matchingIds.elementAt(match)).shortValue(), true, false, false, false);
                        short localEntryCount = (short)this.nutrition.entryCodes.length;

                        for(byte localEntry = 0; localEntry < localEntryCount; ++localEntry) {
                            if (entryCode == this.nutrition.entryCodes[localEntry] && entryParent == this.nutrition.entryParents[localEntry] && amount == this.nutrition.entryAmounts[localEntry]) {
                                entryMatched = true;
                            }
                        }
                    }
                    // One unmatched entry marks the whole food as changed; a known food with no
                    // entries stays matched and is skipped.
                    matched = matched && entryMatched;
                }

                entryCodes.addElement(new Short(entryCode));
                entryParents.addElement(new Short(entryParent));
                entryAmounts.addElement(new Float(amount));
            }

            if (!known || !matched) {
                Object[] foodData = new Object[]{foodName, new Byte(foodFlag), entryCodes, entryParents, entryAmounts};
                newFoods.addElement(foodData);
            }
        }

        short newCount = (short)newFoods.size();
        short addCount = 0;
        if (newCount > 0) {
            short freeSlots;
            // Example: cap 50, 48 local, 5 new gives 2 free slots, so 3 deletions are needed. If
            // only 1 unused food is deleted, 2 + 1 = 3 are added. With exactly as many free slots
            // as new foods, 0 deletions are needed and all are added.
            if ((freeSlots = (short)(maxFoods - localCount)) > newCount) {
                addCount = newCount;
            } else {
                // not enough room: delete unused local foods to make space
                addCount = (short)(newCount - freeSlots);
                short deleted = 0;

                // Stops once enough unused local foods are deleted, or when the local list runs
                // out.
                for(short index = 0; index < localCount && addCount > deleted; ++index) {
                    if (!this.profile.containsItem(localIds[index], (byte)0)) {
                        this.profile.deleteFood(localIds[index], (byte)0, true);
                        ++deleted;
                    }
                }

                if (deleted >= addCount) {
                    addCount = newCount;
                } else {
                    addCount = (short)(freeSlots + deleted);
                }
            }
        }

        // Queued foods are saved in arrival order, so those past addCount are dropped.
        for(short index = 0; index < addCount && index < newCount; ++index) {
            Object[] foodData = (Object[])((Object[])newFoods.elementAt(index));
            String foodName = (String)foodData[0];
            byte foodFlag = ((Byte)foodData[1]).byteValue();
            Vector entryCodes = (Vector)foodData[2];
            Vector entryParents = (Vector)foodData[3];
            Vector entryAmounts = (Vector)foodData[4];
            this.profile.saveCreatedFood(foodName, foodFlag, entryCodes, entryParents, entryAmounts, 0, false, false, false, false);
        }

        in.close();
    }

    /**
     * Replaces the progress screen's text; performSync calls it before each stage.
     */
    private void showProgress(String text) {
        this.progress.setText(text);
    }
}
