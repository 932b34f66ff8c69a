/*
 * Creates a WindowInsets.Builder seeded with the values of existing insets.
 */
package app.compat;

import android.view.WindowInsets;

public final class WindowInsetsBuilders {

    public static WindowInsets.Builder newBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
