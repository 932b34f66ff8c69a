/*
 * Runs on the main thread after each countdown tick and shows the remaining seconds on the button.
 * When limitTime reaches zero it cancels the timer, re-enables the button and replaces the "0s"
 * label with the resend text.
 */
package com.dralebex.dralebex.fragment;

import com.dralebex.dralebex.R;

class CountdownUpdater implements Runnable{

    CountdownTask task;

    CountdownUpdater(CountdownTask task){
        this.task=task;
    }

    @Override
    public void run() {
        task.button.setText(task.fragment.limitTime + "s");
        // Using <= rather than == also covers updates that were already queued, and may see a
        // negative count, when the timer is cancelled.
        if (task.fragment.limitTime <= 0) {
            task.fragment.cancelTimer();
            task.fragment.buttonSet(true,task.button);
            task.button.setText(R.string.frame_resend);
        }
    }
}
