/*
 * Collects four broadcast actions into one IntentFilter for registering a receiver: three under
 * the app's api namespace, plus the platform's phone-state action.
 */
package util;

import android.content.IntentFilter;

/** Broadcasts the audio live page listens to. */
public final class IntentFilterUtil {

    private IntentFilterUtil() {
    }

    /**
     * Builds a new filter on every call, so no two receivers share one instance.
     */
    public static IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE");
        filter.addAction("android.intent.action.PHONE_STATE");
        filter.addAction("com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT");
        filter.addAction("com.dralebex.dralebex.api.ACTION_DIALOG_ACCEPT");
        return filter;
    }
}
