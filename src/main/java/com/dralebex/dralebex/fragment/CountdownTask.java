/*
 * Runs once per tick of BaseFragment's Timer on the timer's background thread. It decrements the
 * fragment's limitTime and posts a CountdownUpdater to the main looper, because the button may
 * only be changed on the main thread.
 */
package com.dralebex.dralebex.fragment;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import java.util.TimerTask;

class CountdownTask extends TimerTask {

    BaseFragment fragment;
    Button button;

    CountdownTask(BaseFragment fragment,Button button){
        super();
        this.fragment=fragment;
        this.button=button;
    }

    @Override
    public void run() {
        fragment.limitTime--;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new CountdownUpdater(this));
    }
}
