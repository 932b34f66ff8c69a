package res;

import com.dralebex.dralebex.R;

/** Layouts of the QR capture screen. */
public final class LayoutIds {

    public static final int capture = R.layout.capture;
}
