package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.result.StatusResult;
import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class GrantedScopesResult extends ParcelableBase implements StatusResult
{
    public static final Parcelable.Creator<GrantedScopesResult> CREATOR;
    private final List<String> scopes;
    private final String detail;

    public GrantedScopesResult(final List<String> scopes, final String detail) {
        this.scopes = scopes;
        this.detail = detail;
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        final int headerPosition = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeStringList(parcel, 1, this.scopes, false);
        ParcelWriter.writeString(parcel, 2, this.detail, false);
        ParcelWriter.finishHeader(parcel, headerPosition);
    }

    @Override
    public final Status getStatus() {
        if (this.detail != null) {
            return Status.g;
        }
        return Status.k;
    }

    static {
        CREATOR = new GrantedScopesResultCreator();
    }
}
