/*
 * Keeps a raw byte payload and a one-byte code together, turning the payload into text only when
 * asked.
 */
package com.dralebex.dralebex.bleconfig;

import java.io.Serializable;

public class BleRecord implements Serializable {
    private byte[] data;
    private byte code;

    public BleRecord(byte[] data, byte code) {
        this.data = data;
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Null or all-zero data gives an empty string; otherwise the whole array is decoded with the
     * default charset, with any zero bytes kept in the text.
     */
    public String getText() {
        if (data == null) {
            return "";
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                return new String(data);
            }
        }
        return "";
    }
}
