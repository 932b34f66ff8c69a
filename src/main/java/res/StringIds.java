/*
 * Aliases four string resource ids from the app's R class under shorter names. Each value is
 * whatever R assigns.
 */
package res;

import com.dralebex.dralebex.R;

/** Texts of the QR capture screen. */
public final class StringIds {

    public static final int cameraErrorTitle = R.string.capture_camera_error_title;

    public static final int cameraErrorMessage = R.string.capture_camera_error_message;

    public static final int confirmButton = R.string.capture_confirm;

    public static final int decodeFailed = R.string.capture_decode_failed;
}
