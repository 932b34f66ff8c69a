/*
 * Decodes a SignInResult from a safe parcel, reading fields 1 and 2 as ints and field 3 as an
 * Intent built through Intent.CREATOR.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        // A missing field 2 leaves statusCode at 0, so the decoded result reports success. A
        // missing field 1 gives version 0 rather than the 2 used by the no-argument constructor.
        int statusCode = 0;
        int versionCode = 0;
        Intent intent = null;
            while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    // Unknown ids are skipped by size, so fields may also arrive in any order.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
            }
        }
        // Checks that the read position matches the end recorded in the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SignInResult(versionCode, statusCode, intent);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new SignInResult[n];
    }
}
