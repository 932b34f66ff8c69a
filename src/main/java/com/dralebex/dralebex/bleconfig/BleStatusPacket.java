/*
 * Splits a fixed 44-byte record into named fields and exposes the device name and the flag byte.
 * parse is the only path that checks the layout, so construct through it when reading raw input.
 */
package com.dralebex.dralebex.bleconfig;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 蓝牙广播
 */
public class BleStatusPacket implements Serializable {
    private byte[] nameBytes;
    private byte statusA;
    private byte statusB;
    private byte[] macBytes;
    private byte flag;
    private byte[] tailBytes;

    public BleStatusPacket(byte[] nameBytes, byte statusA, byte statusB, byte[] macBytes, byte flag, byte[] tailBytes) {
        this.nameBytes = nameBytes;
        this.statusA = statusA;
        this.statusB = statusB;
        this.macBytes = macBytes;
        this.flag = flag;
        this.tailBytes = tailBytes;
    }

    public static BleStatusPacket parse(byte[] combinedBytes) {
        // Any length other than exactly 44 yields null, so callers must check the result before
        // use.
        if (combinedBytes == null || combinedBytes.length != 44) {
            return null;
        }
        // Layout: bytes 0-31 name, 32 and 33 status, 34-39 mac bytes, 40 flag, 41-43 tail.
        // copyOfRange copies, so later changes to the input array do not reach the packet.
        byte[] nameBytes = Arrays.copyOfRange(combinedBytes, 0, 32);
        byte statusA = combinedBytes[32];
        byte statusB = combinedBytes[33];
        byte[] macBytes = Arrays.copyOfRange(combinedBytes, 34, 40);
        byte flag = combinedBytes[40];
        byte[] tailBytes = Arrays.copyOfRange(combinedBytes, combinedBytes.length - 3, combinedBytes.length);
        return new BleStatusPacket(nameBytes, statusA, statusB, macBytes, flag, tailBytes);
    }

    public String getDeviceName() {
        if (nameBytes == null) {
            return "";
        }
        // trim drops leading and trailing characters up to U+0020, which covers the zero bytes
        // that pad a short name in the 32-byte field.
        return new String(nameBytes).trim();
    }

    public byte getFlag() {
        return flag;
    }
}
