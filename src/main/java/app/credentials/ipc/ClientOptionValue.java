package app.credentials.ipc;

import java.util.UUID;

/**
 * Log-session id added to the credentials client options: a new random one on every call.
 */
final class ClientOptionValue {
    static String create() {
        return UUID.randomUUID().toString();
    }
}
