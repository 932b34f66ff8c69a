// Stand-in for XPopup's com.lxj.xpopup.core.BasePopupView: a view added over the activity's
// decor view on show() and removed on dismiss(). The content is getImplLayoutId(), sized by
// getPopupWidth/Height and capped by getMaxWidth/Height; onCreate() runs once it is inflated.
// G(), I() and K() are hooks the code overrides under minified names that the library's docs do
// not identify; the stand-in keeps them and never calls them.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lxj.xpopup.animator.PopupAnimator;

public class BasePopupView extends FrameLayout {
    private final int gravity;
    private final int defaultWidth;
    private boolean dismissOnTouchOutside = true;
    private boolean destroyOnDismiss = false;
    private FrameLayout content;

    protected BasePopupView(Context context, int gravity, int defaultWidth) {
        super(context);
        this.gravity = gravity;
        this.defaultWidth = defaultWidth;
        // The half-black dim layer appears at once; XPopup fades its shadow background in and out
        // with an animation.
        setBackgroundColor(Color.argb(127, 0, 0, 0));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BasePopupView.this.dismissOnTouchOutside) {
                    dismiss();
                }
            }
        });
    }

    public void setOptions(boolean dismissOnTouchOutside, boolean destroyOnDismiss) {
        this.dismissOnTouchOutside = dismissOnTouchOutside;
        this.destroyOnDismiss = destroyOnDismiss;
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected int getMaxWidth() {
        return 0;
    }

    protected int getMaxHeight() {
        return 0;
    }

    protected int getPopupWidth() {
        return 0;
    }

    protected int getPopupHeight() {
        return 0;
    }

    protected PopupAnimator getPopupAnimator() {
        return null;
    }

    protected void onCreate() {
    }

    protected boolean G() {
        return false;
    }

    protected void I() {
    }

    protected void K() {
    }

    public BasePopupView show() {
        if (getParent() != null) {
            return this;
        }
        if (content == null) {
            content = new FrameLayout(getContext()) {
                @Override
                protected void onMeasure(int widthSpec, int heightSpec) {
                    super.onMeasure(cap(widthSpec, getMaxWidth()), cap(heightSpec, getMaxHeight()));
                }
            };
            content.setClickable(true);
            LayoutInflater.from(getContext()).inflate(getImplLayoutId(), content, true);
            int width = getPopupWidth() > 0 ? getPopupWidth() : defaultWidth;
            int height = getPopupHeight() > 0 ? getPopupHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
            addView(content, new LayoutParams(width, height, gravity));
            onCreate();
        }
        Activity activity = findActivity(getContext());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    /**
     * Removal is immediate: there is no dismiss animation, and no onDismiss hook runs, both of
     * which XPopup provides.
     */
    public void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (destroyOnDismiss && content != null) {
            removeView(content);
            content = null;
        }
    }

    private static int cap(int spec, int max) {
        if (max > 0 && (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(spec) > max)) {
            return MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        return spec;
    }

    private static Activity findActivity(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }
}
