/*
 * Parcelable schedule entry made of kind, flag and state bytes plus start and end times, passed
 * between Android components through a Parcel. writeToParcel and the Parcel constructor must
 * handle the fields in the same order. CREATOR is the hook the platform uses to rebuild single
 * instances and arrays.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Schedule implements Parcelable {
    private byte kind;
    private byte flag;
    private byte state;
    private long startTime;
    private long endTime;

    public byte getState() {
        return state;
    }

    public Schedule() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getEndTime() {
        return endTime;
    }

    public byte getKind() {
        return kind;
    }

    public long getStartTime() {
        return startTime;
    }

    public byte getFlag() {
        return flag;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is kind, flag, startTime, endTime, state; changing it without changing
        // the reader misreads every field after the change.
        dest.writeByte(this.kind);
        dest.writeByte(this.flag);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeByte(this.state);
    }

    /**
     * kind and flag have no setters, so this constructor and the Parcel constructor are the only
     * ways to set them.
     */
    public Schedule(byte kind, byte flag, long startTime, long endTime, byte state) {
        this.kind = kind;
        this.flag = flag;
        this.startTime = startTime;
        this.endTime = endTime;
        this.state = state;
    }

    protected Schedule(Parcel in) {
        this.kind = in.readByte();
        this.flag = in.readByte();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.state = in.readByte();
    }

    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel source) {
            return new Schedule(source);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };
}
