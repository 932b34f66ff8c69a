/*
 * Empty final implementation of CredentialsCallbacks that declares no members of its own.
 */
package app.credentials.ipc;

public final class CredentialsClientCallbacks implements CredentialsCallbacks {

}
