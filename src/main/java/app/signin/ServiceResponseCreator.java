package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.account.AccountRequest;
import app.safeparcel.ParcelReader;

public final class ServiceResponseCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = ParcelReader.validateHeader(parcel);
        int versionCode = 0;
        AccountRequest request = null;
        while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
                case 2:
                    request = ParcelReader.createParcelable(parcel, header, AccountRequest.CREATOR);
                    break;
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ServiceResponse(versionCode, request);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new ServiceResponse[n];
    }
}
