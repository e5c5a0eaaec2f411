/*
 * One frame parsed by BluetoothCommandParser: its type code, its bytes, the count from its length
 * prefix and the values its decoder read.
 */
package com.lm.sdk.utils.dynamic;

import java.util.ArrayList;
import java.util.List;

public class BluetoothCommand {
    private final int type;
    private final byte[] data;
    private int count;
    private final List<Integer> parsedValues = new ArrayList<>();

    public BluetoothCommand(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Integer> getParsedValues() {
        return parsedValues;
    }

    public void addParsedValue(int value) {
        parsedValues.add(value);
    }
}
