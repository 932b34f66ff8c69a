/*
 * Wraps the no-argument WindowInsets.Builder constructor in one static factory method.
 */
package app.compat;

import android.view.WindowInsets;

public final class EmptyWindowInsetsBuilders {

    public static WindowInsets.Builder newBuilder() {
        return new WindowInsets.Builder();
    }
}
