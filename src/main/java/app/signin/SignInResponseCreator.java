package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountResult;
import app.connection.ConnectionInfo;
import app.safeparcel.ParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = ParcelReader.validateHeader(parcel);
        int versionCode = 0;
        ConnectionInfo connectionResult = null;
        AccountResult accountResult = null;
        while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
                case 3:
                    accountResult = ParcelReader.createParcelable(parcel, header, AccountResult.CREATOR);
                    break;
                case 2:
                    connectionResult = ParcelReader.createParcelable(parcel, header, ConnectionInfo.CREATOR);
                    break;
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new SignInResponse(versionCode, connectionResult, accountResult);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new SignInResponse[n];
    }
}
