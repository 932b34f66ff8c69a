/*
 * Relays each integer frame value from a ValueAnimator to the activity's UI thread, where
 * PostUpdateRunnable passes it with the stored flag to setPortratLayout.
 */
package com.dralebex.dralebex.view;

import android.animation.ValueAnimator;

class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final LiveViewActivity activity;
    final boolean flag;

    AnimationUpdateListener(LiveViewActivity activity, boolean flag) {
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast assumes the animator yields Integer values.
        final int mVideoMarginTop = (Integer) animation.getAnimatedValue();
        activity.runOnUiThread(new PostUpdateRunnable(this, mVideoMarginTop));
    }
}
