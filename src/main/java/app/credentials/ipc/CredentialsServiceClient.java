package app.credentials.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/**
 * Client binding to the credentials service of Google Play services.
 */
public final class CredentialsServiceClient extends x1.g_2 {

    private final q1.a_2.a_3 clientOptions;

    public CredentialsServiceClient(Context context, Looper looper, x1.d_2 clientSettings, q1.a_2.a_3 options,
                                    w1.f_2.a_2 connectionCallbacks, w1.f_2.b_2 connectionFailedListener) {
        super(context, looper, 68, clientSettings, connectionCallbacks,
                connectionFailedListener);
        // A null options argument falls back to the static default on the options type.
        q1.a_2.a_3.a_4 clientOptionsBuilder = new q1.a_2.a_3.a_4(
                options == null ? q1.a_2.a_3.d : options);
        // This value is always added, whether or not options were passed in.
        clientOptionsBuilder.a(ClientOptionValue.create());
        clientOptions = new q1.a_2.a_3(clientOptionsBuilder);
    }

    @Override
    protected final String D() {
        // This descriptor must match the one the remote stub enforces. It is also the key used in
        // r to look up a local interface.
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int f() {
        return 12800000;
    }

    @Override
    protected final IInterface r(IBinder binder) {
        if (binder == null) {
            return null;
        }
        // A binder from the same process returns its local object, which is reused directly.
        // Otherwise the remote binder is wrapped in a new proxy.
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        if (localInterface instanceof CredentialsServiceProxy) {
            return (CredentialsServiceProxy) localInterface;
        }
        return new CredentialsServiceProxy(binder);
    }

    @Override
    protected final Bundle z() {
        // Sends the options fixed in the constructor, so later changes to the passed options have
        // no effect.
        return clientOptions.b();
    }
}
