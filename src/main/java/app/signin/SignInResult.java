package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.result.StatusResult;
import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

import com.google.android.gms.common.api.Status;

public final class SignInResult extends ParcelableBase implements StatusResult
{
    public static final Parcelable.Creator<SignInResult> CREATOR;
    final int versionCode;
    private int statusCode;
    private Intent intent;

    SignInResult(final int versionCode, final int statusCode, final Intent intent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.intent = intent;
    }

    public SignInResult() {
        this(2, 0, null);
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        final int headerPosition = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.versionCode);
        ParcelWriter.writeInt(parcel, 2, this.statusCode);
        ParcelWriter.writeParcelable(parcel, 3, this.intent, n, false);
        ParcelWriter.finishHeader(parcel, headerPosition);
    }

    @Override
    public final Status getStatus() {
        if (this.statusCode == 0) {
            return Status.g;
        }
        return Status.k;
    }

    static {
        CREATOR = new SignInResultCreator();
    }
}
