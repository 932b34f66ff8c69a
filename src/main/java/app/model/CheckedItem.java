package app.model;

/**
 * Pairs an item with a selection flag, and items start unchecked.
 */
public class CheckedItem {
    private M0.DownloadProgress item;
    private boolean checked = false;

    public CheckedItem(M0.DownloadProgress item) {
        this.item = item;
    }

    public M0.DownloadProgress getItem() {
        return item;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
