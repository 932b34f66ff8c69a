/*
 * Concrete callback object that takes all binder dispatch from SignInCallbacksStub and overrides
 * nothing.
 */
package app.signin;

public class DefaultSignInCallbacks extends SignInCallbacksStub {
}
