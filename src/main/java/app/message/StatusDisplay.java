package app.message;

/**
 * Title and icon shown for one event.
 */
public class StatusDisplay {
    public int iconRes;
    public String title;
}
