/*
 * Carries one animated value and, when run, calls setPortratLayout on the listener's activity with
 * that value and the listener's flag.
 */
package com.dralebex.dralebex.view;

class PostUpdateRunnable implements Runnable {
    final AnimationUpdateListener listener;
    final int value;

    PostUpdateRunnable(AnimationUpdateListener listener, int value) {
        this.listener = listener;
        this.value = value;
    }

    @Override
    public void run() {
        listener.activity.setPortratLayout(value, listener.flag);
    }
}
