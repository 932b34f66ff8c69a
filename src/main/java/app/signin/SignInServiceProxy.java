/*
 * Client-side proxy for the sign-in service interface. requestSignIn packs a ServiceResponse and a
 * callbacks binder into a request parcel and sends it as transaction 12.
 */
package app.signin;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.ParcelHelper;
import app.credentials.ipc.ServiceProxy;

public final class SignInServiceProxy extends ServiceProxy implements IInterface
{
    SignInServiceProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void requestSignIn(final ServiceResponse serviceResponse, final SignInCallbacks signInCallbacks) throws RemoteException {
        final Parcel data = this.obtainRequestParcel();
        ParcelHelper.writeParcelable(data, serviceResponse);
        // The callbacks object goes over as a binder, so the service can call back into it, for
        // example through a SignInCallbacksStub.
        ParcelHelper.writeStrongBinder(data, signInCallbacks);
        this.transactAndReadException(12, data);
    }
}
