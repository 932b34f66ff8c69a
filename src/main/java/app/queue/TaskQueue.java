package app.queue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Tasks in the order they were added. A paused task keeps its place but is skipped by next; a
 * detached task leaves the queue.
 */
public class TaskQueue<T> {
    private final List<QueueNode<T>> nodes = new LinkedList<>();

    public void add(T task) {
        nodes.add(new QueueNode<>(task));
    }

    public QueueNode<T> find(T task) {
        for (QueueNode<T> node : nodes) {
            if (node.task.equals(task)) {
                return node;
            }
        }
        return null;
    }

    public void restore(T task) {
        QueueNode<T> node = find(task);
        if (node != null) {
            node.paused = false;
        }
    }

    public void markRemoved(T task) {
        QueueNode<T> node = find(task);
        if (node != null) {
            node.paused = true;
        }
    }

    public void detach(T task) {
        QueueNode<T> node = find(task);
        if (node != null) {
            nodes.remove(node);
        }
    }

    // The first task that is not paused, or null.
    public QueueNode<T> next() {
        for (QueueNode<T> node : nodes) {
            if (!node.paused) {
                return node;
            }
        }
        return null;
    }

    public Collection<QueueNode<T>> snapshot() {
        return new ArrayList<>(nodes);
    }

    public void clear() {
        nodes.clear();
    }
}
