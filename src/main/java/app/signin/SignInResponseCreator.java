/*
 * Reads a SignInResponse back from a safe parcel. Field 1 becomes the version code, field 2 a
 * ConnectionResult and field 3 an AccountResult, and each nested value is built with its own
 * CREATOR.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountResult;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields keep these defaults. For example, a parcel that carries only field 1
        // yields a response whose getConnectionResult and getAccountResult both return null.
        int versionCode = 0;
        ConnectionResult connectionResult = null;
        AccountResult accountResult = null;
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    // Unknown ids are skipped by their declared size, which keeps the position
                    // aligned for the next header.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 3:
                    accountResult = SafeParcelReader.createParcelable(parcel, header, AccountResult.CREATOR);
                    break;
                case 2:
                    connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end recorded in the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponse(versionCode, connectionResult, accountResult);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new SignInResponse[n];
    }
}
