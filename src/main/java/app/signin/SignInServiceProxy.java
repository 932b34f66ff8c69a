package app.signin;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.binder.BaseProxy;
import app.binder.ParcelHelper;

public final class SignInServiceProxy extends BaseProxy implements IInterface
{
    SignInServiceProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void requestSignIn(final ServiceResponse serviceResponse, final SignInCallbacks signInCallbacks) throws RemoteException {
        final Parcel data = this.obtainData();
        ParcelHelper.writeParcelable(data, serviceResponse);
        ParcelHelper.writeStrongBinder(data, signInCallbacks);
        this.transactVoid(12, data);
    }
}
