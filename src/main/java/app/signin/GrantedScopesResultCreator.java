/*
 * Rebuilds a GrantedScopesResult from a safe parcel by reading field headers up to the object's
 * end position, matching field 1 to the scope list and field 2 to the detail string.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class GrantedScopesResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList<String> list = null;
        String detail = null;
        // Fields are matched by id, not by position. Any field that never appears stays null, and
        // a missing field 2 makes getStatus report cancellation.
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    // Unknown ids are skipped by their declared size, which keeps the position
                    // aligned for the next header.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 1:
                    list = SafeParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    detail = SafeParcelReader.createString(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end recorded in the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new GrantedScopesResult(list, detail);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new GrantedScopesResult[n];
    }
}
