/*
 * Wraps a version code and an AccountRequest that are sent to the sign-in service, written as
 * safe-parcel fields 1 and 2. ServiceResponseCreator decodes the same layout.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountRequest;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ServiceResponse extends AbstractSafeParcelable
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
        final int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        // The caller's flags are passed on to the nested AccountRequest. The trailing false means
        // a null request is left out rather than written as an empty field.
        SafeParcelWriter.writeParcelable(parcel, 2, this.request, n, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }

    static {
        CREATOR = new ServiceResponseCreator();
    }
}
