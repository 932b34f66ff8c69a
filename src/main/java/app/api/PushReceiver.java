/*
 * Handles two broadcasts. A user-info response replaces the app's current user when its "UserVo"
 * extra is non-null, and a system locale change enqueues code 3 with PushTokenManager. Intents
 * without an action, or with other actions, are ignored.
 */
package app.api;

import app.model.UserAccount;

import app.media.PushTokenManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralebex.dralebex.App;

public class PushReceiver extends BroadcastReceiver {
    private String TAG = "PushReceiver>>";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The class lock serialises handling across receiver instances.
        synchronized (PushReceiver.class) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case "com.dralebex.dralebex.api.ACTION_GET_USER_INFO_RESPONSE":
                    UserAccount user = (UserAccount) intent.getSerializableExtra("UserVo");
                    if (user != null) App.getInstance().setUser(user);
                    break;

                case Intent.ACTION_LOCALE_CHANGED:
                    PushTokenManager.getInstance().enqueue(3);
                    break;
            }
        }
    }
}
