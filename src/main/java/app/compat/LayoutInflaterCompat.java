/*
 * Forwards a Factory2 to the given LayoutInflater through setFactory2 and adds nothing else.
 */
package app.compat;

import android.view.LayoutInflater;

public final class LayoutInflaterCompat {

    public static void setFactory(LayoutInflater inflater,
                                   LayoutInflater.Factory2 factory) {
        inflater.setFactory2(factory);
    }
}
