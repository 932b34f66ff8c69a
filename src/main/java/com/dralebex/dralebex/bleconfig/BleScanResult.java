/*
 * Serializable value holding a scanned device's label, address and an int type, which only the
 * three-argument constructor sets; the no-argument constructor leaves them null and zero.
 */
package com.dralebex.dralebex.bleconfig;

import java.io.Serializable;

public class BleScanResult implements Serializable {
    /**
     * 名称
     */
    private String label;
    /**
     * 蓝牙地址
     */
    private String address;
    /**
     * 状态
     */
    private int type;

    public BleScanResult() {
    }

    public String getAddress() {
        return address;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public BleScanResult(String label, String address, int type) {
        this.label = label;
        this.address = address;
        this.type = type;
    }
}
