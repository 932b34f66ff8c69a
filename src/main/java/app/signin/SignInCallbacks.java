package app.signin;

import android.os.IInterface;

/**
 * Callbacks of a sign-in request. Only the completion is passed on; by default it is ignored.
 */
public interface SignInCallbacks extends IInterface {
    default void onSignInComplete(SignInResponse response) {
    }
}
