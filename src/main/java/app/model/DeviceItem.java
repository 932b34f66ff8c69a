/*
 * Display model for one device, filled either by Gson or from a ScheduleList entry, that builds
 * localized cycle and validity text from app string resources. Opened entries carry their times,
 * cycle and status, while pending entries carry only a uuid and a name and get zeros for the rest.
 */
package app.model;

import com.dralebex.dralebex.R;

import com.dralebex.dralebex.App;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceItem implements Serializable {
    @SerializedName("uuid")
    private String uuid;

    @SerializedName("name")
    private String name;

    @SerializedName("open_time")
    private long openTime;

    @SerializedName("due_date")
    private long dueDate;

    @SerializedName("cycle_time")
    private int cycleTime;

    @SerializedName("status")
    private int status;

    public DeviceItem() {

    }

    /**
     * Fills the cycle_description template with the "cycle" label, the cycle length and the "days"
     * label, in that argument order.
     */
    public String getCycleDescription(){
        return String.format(Locale.getDefault(),
                App.getInstance().getString(R.string.cycle_description),
                App.getInstance().getString(R.string.cycle),
                cycleTime,
                App.getInstance().getString(R.string.days)
                );
    }

    public String getName() {
        return name;
    }

    /**
     * Open and due times are in seconds and are scaled to milliseconds before formatting, so a
     * pending item's zeros both print as the epoch date.
     */
    public String getDateRange(){
        return String.format(Locale.getDefault(),App.getInstance().getString(R.string.date_range_description),
                App.getInstance().getString(R.string.validity),
                new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault()).format(new Date(openTime *1000)),
                new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault()).format(new Date(dueDate *1000))
                );
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isActive(){
       // Status 1 and status 2 count as active, so a pending item's status of 0 never does.
       return status == 1 || status == 2;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DeviceItem(ScheduleList.OpenedItem item) {
        this.uuid = item.getUuid();
        // Opened entries have no name field, so the uuid doubles as the name until setName changes
        // it.
        this.name = item.getUuid(); //id
        this.dueDate = item.getDueDate();
        this.openTime = item.getOpenTime();
        this.cycleTime = item.getCycleTime();
        this.status = item.getStatus();
    }

    public DeviceItem(ScheduleList.PendingItem item){
        this.uuid = item.getUuid();
        this.name = item.getName();
        this.dueDate = 0;
        this.openTime = 0;
        this.cycleTime = 0;
        this.status = 0;
    }
}
