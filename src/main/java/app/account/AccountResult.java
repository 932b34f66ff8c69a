/*
 * Carries a version code and a ConnectionResult across a binder in the SafeParcel layout, using
 * the same field ids as AccountRequest: 1 for the int and 2 for the parcelable. CREATOR walks the
 * field headers up to the end the object header announces. It keeps the last value seen for each
 * known id and skips the rest.
 */
package app.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The outcome of resolving the requested account; carried by app.signin.SignInResponse.
 */
public final class AccountResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountResult> CREATOR = new Parcelable.Creator<AccountResult>() {
        @Override
        public AccountResult createFromParcel(Parcel parcel) {
            final int end = SafeParcelReader.validateObjectHeader(parcel);
            int versionCode = 0;
            // Left null when field 2 is missing. A missing version code reads as 0.
            ConnectionResult connectionResult = null;
            while (parcel.dataPosition() < end) {
                final int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        versionCode = SafeParcelReader.readInt(parcel, header);
                        break;
                    case 2:
                        connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                        break;
                    default:
                        // An unknown field is skipped by its encoded length, so extra fields from
                        // a sender do not shift the fields read after them.
                        SafeParcelReader.skipUnknownField(parcel, header);
                        break;
                }
            }
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new AccountResult(versionCode, connectionResult);
        }

        @Override
        public AccountResult[] newArray(int size) {
            return new AccountResult[size];
        }
    };
    final int versionCode;
    private final ConnectionResult connectionResult;

    AccountResult(int versionCode, ConnectionResult connectionResult) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        final int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        // With writeNull false, a null connectionResult writes no field 2 at all, and the reader
        // then leaves it null.
        SafeParcelWriter.writeParcelable(parcel, 2, this.connectionResult, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
