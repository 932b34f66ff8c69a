package app.credentials.ipc;

/**
 * Callbacks of a credentials request, standing in for the Play-services interface that current
 * Play services keep obfuscated (as app.signin.SignInCallbacks does for sign-in). Its only
 * implementer declares no members, so none is passed on.
 */
public interface CredentialsCallbacks {
}
