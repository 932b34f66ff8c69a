package app.credentials.ipc;

/**
 * Declares no members of its own.
 */
public final class CredentialsClientCallbacks implements r1.a_2 {

}
