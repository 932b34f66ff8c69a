/*
 * Holds a version code, a status code and an optional Intent, written as safe-parcel fields 1 to 3
 * and read back by SignInResultCreator. getStatus reduces the status code to one of two outcomes.
 */
package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class SignInResult extends AbstractSafeParcelable implements Result
{
    public static final Parcelable.Creator<SignInResult> CREATOR;
    final int versionCode;
    private int statusCode;
    private Intent intent;

    SignInResult(final int versionCode, final int statusCode, final Intent intent) {
        this.versionCode = versionCode;
        this.statusCode = statusCode;
        this.intent = intent;
    }

    /**
     * Builds a result with version 2, status 0 and no Intent, which getStatus reports as success.
     */
    public SignInResult() {
        this(2, 0, null);
    }

    @Override
    public final void writeToParcel(final Parcel parcel, final int n) {
        final int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.writeInt(parcel, 2, this.statusCode);
        // A null Intent is left out of the parcel and reads back as null.
        SafeParcelWriter.writeParcelable(parcel, 3, this.intent, n, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }

    @Override
    public final Status getStatus() {
        // Only a status code of exactly 0 counts as success. Any other value, such as 4 or -1,
        // maps to RESULT_CANCELED, and the code itself is not carried into the returned Status.
        if (this.statusCode == 0) {
            return Status.RESULT_SUCCESS;
        }
        return Status.RESULT_CANCELED;
    }

    static {
        CREATOR = new SignInResultCreator();
    }
}
