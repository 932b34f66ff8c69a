/*
 * Holds a list of scope strings and a detail string and writes them as safe-parcel fields 1 and 2,
 * which GrantedScopesResultCreator reads back by the same ids. getStatus reports success or
 * cancellation from whether the detail is present.
 */
package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

public final class GrantedScopesResult extends AbstractSafeParcelable implements Result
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
        // The header position is kept so that finishObjectHeader can fill in the object's total
        // size once both fields are written.
        final int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeStringList(parcel, 1, this.scopes, false);
        SafeParcelWriter.writeString(parcel, 2, this.detail, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }

    @Override
    public final Status getStatus() {
        // Success depends only on detail being non-null, so an empty scope list with a detail
        // still counts as success.
        if (this.detail != null) {
            return Status.RESULT_SUCCESS;
        }
        return Status.RESULT_CANCELED;
    }

    static {
        CREATOR = new GrantedScopesResultCreator();
    }
}
