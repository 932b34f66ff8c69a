/*
 * Aliases six view ids of the capture layout from the app's R class, so code can look these views
 * up through this class.
 */
package res;

import com.dralebex.dralebex.R;

/** Views of the QR capture screen (R.layout.capture). */
public final class ViewIds {

    public static final int albumText = R.id.albumText;

    public static final int surfaceView = R.id.surfaceView;

    public static final int containerLayout = R.id.containerLayout;

    public static final int viewfinderLayout = R.id.viewfinderLayout;

    public static final int scanLineView = R.id.scanLineView;

    public static final int cancelButton = R.id.cancelButton;
}
