/*
 * Serializable usage counter of a total, a remaining amount and a capacity value, giving the used
 * share as a ratio or a percent.
 */
package app.model;

import java.io.Serializable;

public class UsageStats implements Serializable {
    private int  total, remaining,capacity;
    public UsageStats(int total,int remaining,int line){
        this.total = total;
        this.remaining = remaining;
        this.capacity = line;
    }

    public int getRemaining() {
        return remaining;
    }

    public float getUsedPercent(){
        if(this.getTotal()>0){
            // Adds 0.5 after scaling, so a total of 200 with 50 remaining gives 75.5. A total of
            // zero or less returns 0 instead of dividing.
            return ((float) (getTotal()-getRemaining())/getTotal())*100+.5f;
        }
        return 0.f;
    }

    public float getUsedRatio(){
        if(this.getTotal()>0){
            // The same share without scaling, so 200 and 50 give 0.75.
            return ((float) (getTotal()-getRemaining())/getTotal());
        }
        return 0.f;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getTotal() {
        return total;
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
