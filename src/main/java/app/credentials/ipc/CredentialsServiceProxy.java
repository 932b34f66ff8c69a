package app.credentials.ipc;

import android.os.IBinder;

/**
 * Client side of the credentials service interface.
 */
final class CredentialsServiceProxy extends ServiceProxy {
    CredentialsServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}
