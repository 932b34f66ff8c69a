package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = ParcelReader.validateHeader(parcel);
        int statusCode = 0;
        int versionCode = 0;
        Intent intent = null;
            while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    statusCode = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    intent = ParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new SignInResult(versionCode, statusCode, intent);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new SignInResult[n];
    }
}
