package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountResult;
import app.connection.ConnectionInfo;
import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

public final class SignInResponse extends ParcelableBase
{
    public static final Parcelable.Creator<SignInResponse> CREATOR;
    final int versionCode;
    private final ConnectionInfo connectionResult;
    private final AccountResult accountResult;

    SignInResponse(final int versionCode, final ConnectionInfo connectionResult, final AccountResult accountResult) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.accountResult = accountResult;
    }

    public final ConnectionInfo getConnectionResult() {
        return this.connectionResult;
    }

    public final AccountResult getAccountResult() {
        return this.accountResult;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        final int headerPosition = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.versionCode);
        ParcelWriter.writeParcelable(parcel, 2, this.connectionResult, n, false);
        ParcelWriter.writeParcelable(parcel, 3, this.accountResult, n, false);
        ParcelWriter.finishHeader(parcel, headerPosition);
    }

    static {
        CREATOR = new SignInResponseCreator();
    }
}
