package app.model;

import java.io.Serializable;

public class ControlButton  implements Serializable {
    private boolean active;
    private int icon, activeIcon, type, label;

    /**
     * Note the argument order: the label's string resource comes before the type. Neither is
     * checked.
     */
    public ControlButton(int icon, int activeIcon, int label, int type, boolean active){
        this.icon = icon;
        this.activeIcon = activeIcon;
        this.type = type;
        this.active = active;
        this.label = label;
    }

    /**
     * Returns the active icon only while active is set.
     */
    public int getIcon() {
        return active ? activeIcon : icon;
    }

    public int getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setActiveIcon(int activeIcon) {
        this.activeIcon = activeIcon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setLabel(int label) {
        this.label = label;
    }
}
