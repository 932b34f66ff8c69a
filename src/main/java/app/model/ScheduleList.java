/*
 * Gson-mapped response split into notOpened and opened device lists, whose entries DeviceItem
 * turns into display items.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScheduleList {
    /**
     * Gson leaves a list null when its key is absent, so either getter can return null as well as
     * an empty list.
     */
    @SerializedName("notOpened")
    private List<PendingItem> notOpened;

    @SerializedName("opened")
    private List<OpenedItem> opened;

    public List<PendingItem> getNotOpened() {
        return notOpened;
    }

    public List<OpenedItem> getOpened() {
        return opened;
    }

    /**
     * A device that has not been opened has only a name and a uuid.
     */
    public static class PendingItem {
        @SerializedName("name")
        private String name;
        @SerializedName("uuid")
        private String uuid;

        public String getName() {
            return name;
        }

        public String getUuid() {
            return uuid;
        }
    }


    /**
     * An opened device carries timing and status but no name; its times are in seconds, since
     * DeviceItem scales them by 1000.
     */
    public static class OpenedItem{
        @SerializedName("uuid")
        private String uuid;

        @SerializedName("open_time")
        private long openTime;

        @SerializedName("due_date")
        private long dueDate;

        @SerializedName("cycle_time")
        private int cycleTime;

        @SerializedName("status")
        private int status;

        public int getCycleTime() {
            return cycleTime;
        }

        public long getDueDate() {
            return dueDate;
        }

        public long getOpenTime() {
            return openTime;
        }

        public int getStatus() {
            return status;
        }

        public String getUuid() {
            return uuid;
        }
    }

}
