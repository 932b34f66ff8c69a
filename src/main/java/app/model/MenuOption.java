/*
 * Immutable holder for one menu entry's two resource ids and its own id; nothing is validated, and
 * getType returns the id given to the constructor.
 */
package app.model;

/**
 * One menu entry: icon, title and the option's id.
 */
public class MenuOption {
    private int iconRes;
    private int titleRes;
    private int id;

    public MenuOption(int iconRes, int titleRes, int id) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
        this.id = id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getType() {
        return id;
    }
}
