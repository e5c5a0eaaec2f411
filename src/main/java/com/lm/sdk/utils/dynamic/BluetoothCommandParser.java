/*
 * Splits a raw buffer of length-prefixed frames into BluetoothCommand objects. parseMultiple walks
 * the buffer and copies out each frame, and parseSingleCommand reads the frame's type byte and
 * resolves it through DataType. parseDataByType then hands the payload, which always starts at
 * index 2, to the decoder for that type's layout. Decoders append unsigned 8-bit or little-endian
 * 16-bit values to the command, and any frame that fails is logged and left out of the result. No
 * state is kept between calls.
 */
package com.lm.sdk.utils.dynamic;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothCommandParser {
    private static final String TAG = "BluetoothCommandParser";
    
    /**
     * Used only for debug logs: uppercase two-digit hex separated by spaces, with trim dropping
     * the final space, so {0x0A, 0xFF} gives "0A FF".
     */
    private String bytesToHex(byte[] bytes) {
        if (bytes == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString().trim();
    }
    
    /**
     * Offset 2 skips the frame's length and type bytes. Any exception a decoder throws, such as an
     * out-of-range index, is logged and turned into false, so only this frame is dropped and
     * parseMultiple carries on.
     */
    private boolean parseDataByType(BluetoothCommand command, DataType dataType, 
                                  byte[] data, int dataLength) {
        try {
            switch (dataType) {
                case TYPE_01:
                case TYPE_03:
                case TYPE_04:
                case TYPE_06:
                case TYPE_07:
                case TYPE_08:
                case TYPE_0C:
                    return parseFixedLength(command, data, 2, dataLength);
                    
                case TYPE_02:
                case TYPE_05:
                case TYPE_0E:
                    return parseUint16(command, data, 2, dataLength);
                    
                case TYPE_09:
                    return parseTemperatureData(command, data, 2, dataLength);
                    
                case TYPE_0A:
                case TYPE_0B:
                case TYPE_0F:
                    return parseUint8Array(command, data, 2, dataLength, 2);
                    
                case TYPE_0D:
                    return parseUint16Array(command, data, 2, dataLength, 3);
                    
                default:
                    Log.w(TAG, "Unhandled data type: " + dataType);
                    return parseFixedLength(command, data, 2, dataLength);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing data for type " + dataType + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Appends each payload byte as an unsigned value in 0..255, so payload 05 FF yields 5 and 255;
     * an empty payload succeeds and adds nothing.
     */
    private boolean parseFixedLength(BluetoothCommand command, byte[] data, int offset, int dataLength) {
        if (dataLength <= 0) {
            return true;
        }
        
        if (data.length < offset + dataLength) {
            Log.e(TAG, "Data too short for fixed length parsing");
            return false;
        }
        
        for (int i = offset; i < offset + dataLength && i < data.length; i++) {
            int value = data[i] & 0xFF;
            command.addParsedValue(value);
        }
        
        return true;
    }

    /**
     * Byte 0 is the frame's length prefix and byte 1 its type code. Returns null for frames under
     * two bytes, an unknown type or a decoder failure, and parseMultiple then drops the frame.
     */
    private BluetoothCommand parseSingleCommand(byte[] commandData) {
        if (commandData == null || commandData.length < 2) {
            Log.e(TAG, "Invalid command data: null or too short");
            return null;
        }
        
        // The length prefix is stored on the command as its count.
        int count = commandData[0] & 0xFF;
        int valueInt = commandData[1] & 0xFF;
        DataType dataType = DataType.fromValue(valueInt);
        
        if (dataType == null) {
            Log.e(TAG, "Unknown data type: 0x" + String.format("%02X", valueInt));
            return null;
        }
        
        // The payload is everything after the two header bytes, so a frame cut short by
        // parseMultiple gives a shorter payload here than its prefix declared.
        int dataLength = commandData.length - 2;
        if (dataLength < 0) {
            dataLength = 0;
        }
        
        BluetoothCommand command = new BluetoothCommand(valueInt, commandData);
        command.setCount(count);
        
        boolean parsed = parseDataByType(command, dataType, commandData, dataLength);
        if (!parsed) {
            Log.e(TAG, "Failed to parse data for type: " + dataType);
            return null;
        }
        
        return command;
    }
    
    /**
     * Layout: one count byte, then that many little-endian 16-bit readings; at least 3 bytes are
     * required so that one reading can exist.
     */
    private boolean parseTemperatureData(BluetoothCommand command, byte[] data, int offset, int dataLength) {
        if (dataLength < 3) {
            Log.e(TAG, "Data too short for temperature data parsing, dataLength=" + dataLength);
            return false;
        }
        int temperatureByteCount = data[offset] & 0xFF;
        
        // A count larger than the payload can hold is clamped to the readings that fit: a payload
        // of 6 bytes with count 4 would need 9, so (6-1)/2 = 2 readings are read and the last byte
        // is ignored.
        if (dataLength < 1 + temperatureByteCount * 2) {
            temperatureByteCount = (dataLength - 1) / 2; 
        }
        
        for (int i = 0; i < temperatureByteCount; i++) {
            int dataIndex = offset + 1 + (i * 2);
            
            if (dataIndex + 1 < data.length) {
                int low_byte = data[dataIndex] & 0xFF;
                int high_byte = data[dataIndex + 1] & 0xFF;
                // Low byte first: 0x2C 0x01 gives 0x012C = 300, stored as a raw unsigned value
                // with no scaling applied here.
                int temperature = (high_byte << 8) | low_byte;
                
                Log.d("parseTemperatureData", 
                    String.format("Temperature[%d]: bytes=[0x%02X, 0x%02X], value=%d (0x%04X)", 
                        i, low_byte, high_byte, temperature, temperature));
                
                command.addParsedValue(temperature);
            } else {
                Log.e(TAG, "Data out of bounds at offset: " + dataIndex);
                break;
            }
        }
        
        return true;
    }
    
    /**
     * Reads only the first two payload bytes as one little-endian value, e.g. 10 27 gives 0x2710 =
     * 10000; any further bytes are ignored.
     */
    private boolean parseUint16(BluetoothCommand command, byte[] data, int offset, int dataLength) {
        if (dataLength < 2) {
            Log.e(TAG, "Data too short for Uint16 parsing, dataLength=" + dataLength);
            return false;
        }

        int lowByte = data[offset] & 0xFF;
        int highByte = data[offset + 1] & 0xFF;
        int value = (highByte << 8) | lowByte;

        command.addParsedValue(value);

        return true;
    }
    
    /**
     * Requires all count*2 bytes up front, then reads back-to-back little-endian values; for count
     * 3, 01 00 02 00 03 00 gives 1, 2, 3, and any extra bytes are ignored.
     */
    private boolean parseUint16Array(BluetoothCommand command, byte[] data, int offset, 
                                   int dataLength, int count) {
        if (dataLength < count * 2) {
            Log.e(TAG, String.format("Data too short for Uint16_t*%d parsing, required=%d, actual=%d", 
                  count, count * 2, dataLength));
            return false;
        }
        
        for (int i = 0; i < count; i++) {
            int dataIndex = offset + i * 2;
            if (dataIndex + 1 < data.length) {
                int low_byte = data[dataIndex] & 0xFF;
                int high_byte = data[dataIndex + 1] & 0xFF;
                int value = (high_byte << 8) | low_byte;

                Log.d("parseUint16Array", 
                    String.format("Uint16[%d]: bytes=[0x%02X, 0x%02X], value=%d (0x%04X)", 
                        i, low_byte, high_byte, value, value));

                command.addParsedValue(value);
            } else {
                Log.e(TAG, "Data out of bounds at offset: " + dataIndex);
                break;
            }
        }
        
        return true;
    }
    
    /**
     * Reads exactly count unsigned bytes from the start of the payload, fails if fewer are
     * present, and ignores any bytes beyond count.
     */
    private boolean parseUint8Array(BluetoothCommand command, byte[] data, int offset, 
                                   int dataLength, int count) {
        if (dataLength < count) {
            Log.e(TAG, String.format("Data too short for Uint8_t*%d parsing, dataLength=%d", 
                  count, dataLength));
            return false;
        }
        for (int i = 0; i < count && i < dataLength; i++) {
            int dataIndex = offset + i;
            if (dataIndex < data.length) {
                int value = data[dataIndex] & 0xFF; // 转换为无符号字节
                command.addParsedValue(value);
                
                Log.d("parseUint8Array", 
                    String.format("Uint8[%d]: value=%d (0x%02X)", 
                        i, value, value));
            }
        }
        
        return true;
    }
    
    /**
     * Each frame spans 1 plus its length byte, so for 03 xx 10 27 02 ... the first frame is four
     * bytes long and the next starts at position 4. Failed frames are left out, so the list can be
     * shorter than the number of frames, and an empty buffer gives an empty list.
     */
    public List<BluetoothCommand> parseMultiple(byte[] rawData) {
        List<BluetoothCommand> commands = new ArrayList<>();
        int pos = 0;
        int commandCount = 0;
        
        while (pos < rawData.length) {
            if (pos + 1 > rawData.length) {
                Log.e(TAG, "Incomplete command header at position " + pos);
                break;
            }

            int declaredDataLength = rawData[pos] & 0xFF;

            Log.d("parseMultiple",
                String.format("Position %d: declaredLength=%d (0x%02X)",
                    pos, declaredDataLength, declaredDataLength));

            // A zero length byte ends parsing, so nothing after it is read.
            if (declaredDataLength == 0) {
                Log.w(TAG, "Zero length command at position " + pos + ", skipping");
                break;
            }

            if (declaredDataLength < 1) {
                Log.e(TAG, "Invalid command length: " + declaredDataLength + " at position " + pos);
                pos += 1;
                continue;
            }
            
            // The length byte counts the type byte and the payload but not itself.
            int totalCommandLength = 1 + declaredDataLength;
            // A frame that claims more bytes than remain is cut to the end of the buffer rather
            // than rejected: with 5 bytes left and a length byte of 10, only those 5 are copied.
            if (pos + totalCommandLength > rawData.length) {
                totalCommandLength = rawData.length - pos;
                Log.d("parseMultiple",
                    String.format("Adjusting totalCommandLength to %d due to data limit",
                        totalCommandLength));
            }
            
            // A lone length byte at the very end has no type byte after it, so parsing stops.
            if (pos + 1 >= rawData.length) {
                Log.e(TAG, "Incomplete command, cannot read type at position " + pos);
                break;
            }

            int commandType = rawData[pos + 1] & 0xFF;
            Log.d("parseMultiple", "Command type: 0x" + String.format("%02X", commandType));
            
            // The copy gives parseSingleCommand a frame indexed from 0, which is why the decoders
            // can use a fixed offset of 2.
            byte[] commandData = Arrays.copyOfRange(rawData, pos, pos + totalCommandLength);
            Log.d("parseMultiple",
                String.format("Extracted command data (%d bytes): %s", 
                    commandData.length, bytesToHex(commandData)));
            
            BluetoothCommand command = parseSingleCommand(commandData);
            
            if (command != null) {
                commands.add(command);
                Log.d("parseMultiple",
                    "Successfully parsed command type 0x" + String.format("%02X", commandType));
            } else {
                Log.e(TAG, "Failed to parse command at position " + pos);
            }
            
            int oldPos = pos;
            // Advances by the full frame whether or not it decoded, so one bad frame does not
            // shift the positions of the frames after it.
            pos += totalCommandLength;
            Log.d("parseMultiple", 
                String.format("Moving from position %d to %d", oldPos, pos));
            commandCount++;
            // The count is checked after it is incremented, so at most 21 frames are processed per
            // call.
            if (commandCount > 20) { 
                Log.e(TAG, "Too many commands, breaking loop");
                break;
            }
        }
        
        return commands;
    }
    
}
