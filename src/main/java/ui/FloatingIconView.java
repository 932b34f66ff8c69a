package ui;

import android.content.Context;
import android.graphics.PointF;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Icon that flies across the animation layer: ObjectAnimator drives its "mPointF" property, and
 * each point moves the view there.
 */
public class FloatingIconView extends AppCompatImageView {

    public FloatingIconView(Context context) {
        super(context);
    }

    public void setMPointF(PointF pointF) {
        setX(pointF.x);
        setY(pointF.y);
    }
}
