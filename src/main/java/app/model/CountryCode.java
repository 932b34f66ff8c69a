package app.model;

import java.io.Serializable;

/**
 * One entry of the country lookup: global id, area name and dial code.
 */
public class CountryCode implements Serializable {
    private int globalId;
    private String name;
    private int dialCode;

    public CountryCode(int globalId, String name, int dialCode) {
        this.globalId = globalId;
        this.name = name;
        this.dialCode = dialCode;
    }

    public String getName() {
        return name;
    }

    public int getDialCode() {
        return dialCode;
    }
}
