/*
 * Decodes a ServiceResponse from a safe parcel, reading field 1 as the version code and field 2 as
 * a nested AccountRequest built through its CREATOR.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountRequest;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ServiceResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        // These defaults stand when a field is absent, giving version 0 and a null request.
        int versionCode = 0;
        AccountRequest request = null;
        // Fields may arrive in any order because the switch matches by id. Ids it does not know
        // are skipped by size so that the next header lines up.
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 2:
                    request = SafeParcelReader.createParcelable(parcel, header, AccountRequest.CREATOR);
                    break;
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
            }
        }
        // Checks that the read position ended exactly at the object's recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ServiceResponse(versionCode, request);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new ServiceResponse[n];
    }
}
