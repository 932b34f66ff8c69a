/*
 * Relays Aria download task events to a MessageFragment: setListener must bind the target first,
 * then completion calls taskComplete and progress calls running.
 */
package com.dralebex.dralebex.fragment;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class MessageFragment$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
  private MessageFragment obj;

  public void setListener(Object targetObj) {
    this.obj = (MessageFragment)targetObj;
  }

  public void onTaskComplete(DownloadTask task) {
    obj.taskComplete(task);
  }

  public void onTaskRunning(DownloadTask task) {
    obj.running(task);
  }
}
