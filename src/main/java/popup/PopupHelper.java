/*
 * Places a wrap-content popup relative to an anchor view from a vertical and a horizontal place
 * code. showAt measures the content, turns the two codes into offsets from the anchor's
 * bottom-left corner and hands them to showAsDropDown. Instances come only from
 * TonePopupWindowBuilder, because the constructor is private.
 */
package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** A popup placed beside an anchor view. */
public class PopupHelper extends PopupWindow {
    /** Vertical places: over the anchor's centre, above, below, top edges level, bottom edges level. */
    public static final int CENTER = 0;
    /**
     * The vertical and horizontal constants share the values 1 to 4, so each is meaningful only in
     * its own argument of showAt. Any value outside 1 to 4, not just CENTER, centres the popup.
     */
    public static final int ABOVE = 1;
    public static final int BELOW = 2;
    public static final int ALIGN_TOP = 3;
    public static final int ALIGN_BOTTOM = 4;
    /** Horizontal places: centred, left of the anchor, right of it, left edges level, right edges level. */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int ALIGN_LEFT = 3;
    public static final int ALIGN_RIGHT = 4;

    private PopupHelper(View contentView) {
        // The last argument makes the popup focusable. Its size is wrap-content and is only known
        // once showAt measures the content.
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void showAt(View anchor, int vertical, int horizontal) {
        showAt(anchor, vertical, horizontal, 0, 0);
    }

    /** x and y move the popup further from the place vertical and horizontal give, in pixels. */
    public void showAt(View anchor, int vertical, int horizontal, int x, int y) {
        View content = getContentView();
        // Measuring with UNSPECIFIED gives the content's own size before it is shown, because the
        // view may not have been laid out yet.
        content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int xOff;
        // Example: with an anchor 200 px wide and a popup 80 px wide, LEFT gives -80, RIGHT 200,
        // ALIGN_LEFT 0, ALIGN_RIGHT 120, and centred 60.
        switch (horizontal) {
            case LEFT:
                xOff = -width;
                break;
            case RIGHT:
                xOff = anchor.getWidth();
                break;
            case ALIGN_LEFT:
                xOff = 0;
                break;
            case ALIGN_RIGHT:
                xOff = anchor.getWidth() - width;
                break;
            default:
                xOff = (anchor.getWidth() - width) / 2;
                break;
        }
        // showAsDropDown measures from the anchor's bottom edge.
        int yOff;
        // Example: with an anchor 100 px high and a popup 40 px high, ABOVE gives -140, BELOW 0,
        // ALIGN_TOP -100 and ALIGN_BOTTOM -40. Centred gives -70, which puts the popup's middle
        // level with the anchor's middle.
        switch (vertical) {
            case ABOVE:
                yOff = -anchor.getHeight() - height;
                break;
            case BELOW:
                yOff = 0;
                break;
            case ALIGN_TOP:
                yOff = -anchor.getHeight();
                break;
            case ALIGN_BOTTOM:
                yOff = -height;
                break;
            default:
                yOff = -(anchor.getHeight() + height) / 2;
                break;
        }
        // The extra x and y are added after the place is chosen, so they shift the popup in screen
        // directions whatever place was picked.
        showAsDropDown(anchor, xOff + x, yOff + y);
    }

    public static class TonePopupWindowBuilder {
        private final View contentView;

        private TonePopupWindowBuilder(View contentView) {
            this.contentView = contentView;
        }

        public static TonePopupWindowBuilder create(Context context, View contentView) {
            return new TonePopupWindowBuilder(contentView);
        }

        public PopupHelper build() {
            return new PopupHelper(contentView);
        }
    }
}
