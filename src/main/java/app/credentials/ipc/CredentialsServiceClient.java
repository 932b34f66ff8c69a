/*
 * Connects to a remote credentials service through GmsClient and hands back a
 * CredentialsServiceProxy for the binder it receives. The constructor starts from the caller's
 * options, or from Auth.AuthCredentialsOptions.zba when none are given. It sets
 * ClientOptionValue.create() on the builder and keeps the result in clientOptions. The overridden
 * hooks give GmsClient what it needs to connect: the start action, the interface descriptor, a
 * minimum APK version, a binder-to-interface conversion and the options bundle sent with the
 * service request.
 */
package app.credentials.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Client binding to the credentials service of Google Play services.
 */
public final class CredentialsServiceClient extends GmsClient {

    /**
     * Options sent as extra arguments with the service request; assigned once in the constructor.
     */
    private final Auth.AuthCredentialsOptions clientOptions;

    public CredentialsServiceClient(Context context, Looper looper, ClientSettings clientSettings, Auth.AuthCredentialsOptions options,
                                    GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, clientSettings, connectionCallbacks,
                connectionFailedListener);
        // A null options argument falls back to Auth.AuthCredentialsOptions.zba, so callers may
        // pass null.
        Auth.AuthCredentialsOptions.Builder clientOptionsBuilder = new Auth.AuthCredentialsOptions.Builder(
                options == null ? Auth.AuthCredentialsOptions.zba : options);
        // Whatever the caller's options held, the builder's zba value is set to
        // ClientOptionValue.create() before the options are built.
        clientOptionsBuilder.zba(ClientOptionValue.create());
        clientOptions = new Auth.AuthCredentialsOptions(clientOptionsBuilder);
    }

    @Override
    protected final String getServiceDescriptor() {
        // This descriptor must match the one the remote stub enforces. It is also the key used in
        // createServiceInterface to look up a local interface.
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    /**
     * Intent action GmsClient uses to find and start the remote service.
     */
    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    /**
     * Fixed minimum version required of the service APK.
     */
    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }

    /**
     * A null binder gives null. A binder whose local interface is already a
     * CredentialsServiceProxy returns that object, and any other binder is wrapped in a new proxy.
     */
    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        if (localInterface instanceof CredentialsServiceProxy) {
            return (CredentialsServiceProxy) localInterface;
        }
        return new CredentialsServiceProxy(binder);
    }

    /**
     * The built clientOptions are turned into a Bundle through zba() and attached to the service
     * request.
     */
    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return clientOptions.zba();
    }
}
