package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

import java.util.ArrayList;

public final class GrantedScopesResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(final Parcel parcel) {
        final int end = ParcelReader.validateHeader(parcel);
        ArrayList<String> list = null;
        String detail = null;
        while (parcel.dataPosition() < end) {
            final int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
                case 1:
                    list = ParcelReader.createStringList(parcel, header);
                    break;
                case 2:
                    detail = ParcelReader.createString(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new GrantedScopesResult(list, detail);
    }

    @Override
    public final Object[] newArray(final int n) {
        return new GrantedScopesResult[n];
    }
}
