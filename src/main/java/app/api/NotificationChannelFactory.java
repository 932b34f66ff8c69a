/*
 * Wraps the NotificationChannel constructor so callers get a channel from id, name and importance.
 */
package app.api;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
