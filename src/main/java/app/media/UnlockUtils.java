package app.media;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

/**
 * Before a door is unlocked the user may have to confirm the phone's lock-screen credential.
 * The callback starts that page and later sends the unlock command.
 */
public class UnlockUtils {
    private final Context context;
    private final Activity activity;
    private final UnlockCallback callback;
    private boolean needPassword = true;
    /** The credential page is open and its result not yet handled. */
    private boolean checking;

    public UnlockUtils(Context context, Activity activity, UnlockCallback callback) {
        this.context = context;
        this.activity = activity;
        this.callback = callback;
    }

    public void setNeedPassword(boolean needPassword) {
        this.needPassword = needPassword;
    }

    /**
     * Asks for the lock-screen credential when the phone has one; without one it goes on as
     * startVerify (showLoading) or sends the unlock at once.
     */
    public void startPasswordCheck(boolean showLoading) {
        if (checking) {
            return;
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguard == null ? null
                : keyguard.createConfirmDeviceCredentialIntent(activity.getTitle(), null);
        if (intent != null) {
            checking = true;
            callback.startPasswordActivity(intent);
        } else if (showLoading) {
            startVerify();
        } else {
            callback.onUnlockResult(needPassword);
        }
    }

    public void startVerify() {
        callback.onUnlockResult(needPassword);
    }

    /** The credential was confirmed. */
    public void release() {
        checking = false;
    }

    /** The credential page was left without confirming. */
    public void cancel() {
        checking = false;
    }

    public interface UnlockCallback {

        void startPasswordActivity(Intent intent);

        void onUnlockResult(boolean needPassword);
    }
}
