/*
 * Gson-mapped cycle record holding a cycle length plus open and due timestamps, which getDateRange
 * turns into a readable span.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CycleRange implements Serializable {

    @SerializedName("cycle_time")
    private int cycleTime;

    @SerializedName("open_time")
    private long openTime;
    @SerializedName("due_date")
    private long dueDate;

    public CycleRange(){}

    /**
     * Timestamps are in seconds, so each is multiplied by 1000 into milliseconds and formatted in
     * the default time zone as "yyyy/MM/dd - yyyy/MM/dd".
     */
    public String getDateRange(){
        return String.format(Locale.getDefault(),"%s - %s",
                new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault()).format(openTime *1000),
                new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault()).format(dueDate *1000));
    }

    public int getCycleTime() {
        return cycleTime;
    }
}
