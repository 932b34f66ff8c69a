/*
 * Pairs a download.DownloadProgress with a checked flag that starts false and is changed only
 * through setChecked, for use in selectable lists.
 */
package app.model;

public class CheckedItem {
    private download.DownloadProgress item;
    private boolean checked = false;

    public CheckedItem(download.DownloadProgress item) {
        this.item = item;
    }

    public download.DownloadProgress getItem() {
        return item;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
