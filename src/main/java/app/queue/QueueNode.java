package app.queue;

/**
 * One entry of a TaskQueue: the task and whether it is paused.
 */
public class QueueNode<T> {
    public final T task;
    public boolean paused;

    public QueueNode(T task) {
        this.task = task;
    }
}
