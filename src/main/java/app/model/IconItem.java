package app.model;

/**
 * One icon of a selection grid: its type byte, which is also its id, and the normal and selected
 * images. A selected image of 0 means the normal image is shown when selected.
 */
public class IconItem {
    private byte type;
    private int iconRes;
    private int selectedIconRes;

    public IconItem(byte type, int iconRes, int selectedIconRes) {
        this.type = type;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
    }

    public byte getType() {
        return type;
    }

    public byte getId() {
        return type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }
}
