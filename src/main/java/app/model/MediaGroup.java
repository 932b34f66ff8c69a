/*
 * Serializable named group of MediaFile items with an integer counter. addProgress adds to the
 * counter and getProgress reads it. getFiles returns the group's own mutable list, so callers fill
 * it directly.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaGroup implements Serializable {
    private String name;
    private int count;
    private ArrayList<MediaFile> list = new ArrayList<>();

    public MediaGroup(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public void addProgress(int number) {
        this.count += number;
    }

    public int getProgress() {
        return this.count;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<MediaFile> getFiles() {
        return this.list;
    }
}
