package com.dralebex.dralebex.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Rounded thumbnail that shows a pressed/selected state like other selectable views.
 */
public class SelectableRoundedImageView extends RoundedImageView {

    public SelectableRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Dims the image while pressed or selected.
        setImageAlpha(isPressed() || isSelected() ? 0xB0 : 0xFF);
    }
}
