/*
 * Carries the outcome of a sign-in as a version code, a ConnectionResult and an AccountResult,
 * stored as safe-parcel fields 1, 2 and 3. It is built by SignInResponseCreator from an incoming
 * parcel and handed to onSignInComplete when SignInCallbacksStub receives code 8. The two getters
 * expose the nested results.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResponse extends AbstractSafeParcelable
{
    public static final Parcelable.Creator<SignInResponse> CREATOR;
    final int versionCode;
    private final ConnectionResult connectionResult;
    private final AccountResult accountResult;

    SignInResponse(final int versionCode, final ConnectionResult connectionResult, final AccountResult accountResult) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.accountResult = accountResult;
    }

    public final ConnectionResult getConnectionResult() {
        return this.connectionResult;
    }

    public final AccountResult getAccountResult() {
        return this.accountResult;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        final int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        // Both nested parcelables are written with the caller's flags. The trailing false means a
        // null value is omitted, so after decoding the matching getter returns null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.connectionResult, n, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.accountResult, n, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }

    static {
        CREATOR = new SignInResponseCreator();
    }
}
