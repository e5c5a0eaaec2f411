/*
 * Type codes 0x01-0x0F of the frames that BluetoothCommandParser reads.
 */
package com.lm.sdk.utils.dynamic;

public enum DataType {
    TYPE_01(0x01), TYPE_02(0x02), TYPE_03(0x03), TYPE_04(0x04), TYPE_05(0x05),
    TYPE_06(0x06), TYPE_07(0x07), TYPE_08(0x08), TYPE_09(0x09), TYPE_0A(0x0A),
    TYPE_0B(0x0B), TYPE_0C(0x0C), TYPE_0D(0x0D), TYPE_0E(0x0E), TYPE_0F(0x0F);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    /**
     * The type for a code, or null for a code outside 0x01-0x0F.
     */
    public static DataType fromValue(int value) {
        for (DataType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
