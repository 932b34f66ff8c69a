/*
 * Receives incoming binder calls for the sign-in callbacks interface and decodes their arguments.
 * The interface descriptor is handed to ServiceStub. dispatchTransact then maps each transaction
 * code to the parcelables that call carries, and only code 8 is forwarded, as a SignInResponse, to
 * onSignInComplete in a subclass.
 */
package app.signin;

import android.os.Parcel;

import app.binder.ParcelHelper;
import app.credentials.ipc.ServiceStub;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

public abstract class SignInCallbacksStub extends ServiceStub implements SignInCallbacks {
    public SignInCallbacksStub() {
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Every known call is read off the parcel; only code 8 is passed on.
    @Override
    protected final boolean dispatchTransact(final int code, final Parcel data, final Parcel reply, final int flags) {
        Status status = null;
        switch (code) {
            default:
                // An unrecognised code returns false at once, and nothing is written to reply.
                return false;
            case 8:
                this.onSignInComplete(ParcelHelper.createParcelable(data, SignInResponse.CREATOR));
                break;
            case 3:
                // Code 3 carries two parcelables in sequence, a ConnectionResult followed by a
                // SignInResult.
                final ConnectionResult connectionInfo = ParcelHelper.createParcelable(data, ConnectionResult.CREATOR);
                final SignInResult signInResult = ParcelHelper.createParcelable(data, SignInResult.CREATOR);
                break;
            case 7:
                final Status status2 = ParcelHelper.createParcelable(data, Status.CREATOR);
                // Code 7 carries a Status followed by a GoogleSignInAccount.
                final GoogleSignInAccount googleSignInAccount = ParcelHelper.createParcelable(data, GoogleSignInAccount.CREATOR);
                break;
            case 6:
                final Status status3 = ParcelHelper.createParcelable(data, Status.CREATOR);
                break;
            case 4:
                status = ParcelHelper.createParcelable(data, Status.CREATOR);
                break;
            case 9:
                final GrantedScopesResult grantedScopesResult = ParcelHelper.createParcelable(data, GrantedScopesResult.CREATOR);
                break;
        }
        // Every handled code gets an empty no-exception reply, including codes whose arguments are
        // not used.
        reply.writeNoException();
        return true;
    }
}
