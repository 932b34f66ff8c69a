/*
 * Forwards Aria download callbacks to a CloudListFragment. setListener must store the fragment
 * before any callback arrives, after which each running or completed DownloadTask reaches its
 * running or taskComplete method.
 */
package com.dralebex.dralebex.fragment;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class CloudListFragment$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
    private CloudListFragment obj;

    @Override
    public void setListener(Object obj) {
        this.obj = (CloudListFragment) obj;
    }

    @Override public void onTaskComplete(DownloadTask task) {
        this.obj.taskComplete(task);
    }

    @Override public void onTaskRunning(DownloadTask p) {
        this.obj.running(p);
    }
}
