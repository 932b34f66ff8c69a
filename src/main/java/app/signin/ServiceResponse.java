package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountRequest;
import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

public final class ServiceResponse extends ParcelableBase
{
    public static final Parcelable.Creator<ServiceResponse> CREATOR;
    final int versionCode;
    final AccountRequest request;

    ServiceResponse(final int versionCode, final AccountRequest request) {
        this.versionCode = versionCode;
        this.request = request;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        final int headerPosition = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.versionCode);
        ParcelWriter.writeParcelable(parcel, 2, this.request, n, false);
        ParcelWriter.finishHeader(parcel, headerPosition);
    }

    static {
        CREATOR = new ServiceResponseCreator();
    }
}
