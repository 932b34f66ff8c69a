/*
 * Value stored under a key and index. getValue reads it through App on every call and overwrites
 * the cached field; setValue writes it back through App.
 */
package app.model;

import com.dralebex.dralebex.App;

import java.io.Serializable;

public class PreferenceItem implements Serializable {
    private String value;
    private String key;
    private int index;

    public String getValue() {
        this.value = App.getInstance().getLockUserId(this.key, this.index);
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        App.getInstance().saveLockUserId(this.key, this.index, value);
    }
}
