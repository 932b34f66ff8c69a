/*
 * Holds a version code and an Android Account and moves them across a binder in the SafeParcel
 * layout. writeToParcel writes field 1 (the int) and field 2 (the Account) inside an object
 * header. CREATOR reads the fields back by id, in any order. Fields with other ids are skipped, so
 * a sender may add fields without breaking this reader.
 */
package app.account;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The account a sign-in request asks to be resolved; carried by app.signin.ServiceResponse.
 */
public final class AccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new Parcelable.Creator<AccountRequest>() {
        @Override
        public AccountRequest createFromParcel(Parcel parcel) {
            // validateObjectHeader returns the parcel position where this object ends. The loop
            // stops there, so any bytes after the object are left for the caller.
            final int end = SafeParcelReader.validateObjectHeader(parcel);
            int versionCode = 0;
            Account account = null;
            while (parcel.dataPosition() < end) {
                final int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        versionCode = SafeParcelReader.readInt(parcel, header);
                        break;
                    case 2:
                        // Stays null when field 2 is absent. writeToParcel produces that for a
                        // null account, because it passes false for writing nulls.
                        account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(parcel, header);
                        break;
                }
            }
            // Fails with a parse exception unless the read position is exactly at the end that the
            // header announced.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new AccountRequest(versionCode, account);
        }

        @Override
        public AccountRequest[] newArray(int size) {
            return new AccountRequest[size];
        }
    };
    final int versionCode;
    private final Account account;

    AccountRequest(int versionCode, Account account) {
        this.versionCode = versionCode;
        this.account = account;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        final int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(parcel, 2, this.account, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
