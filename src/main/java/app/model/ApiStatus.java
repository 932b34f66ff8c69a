/*
 * Gson-mapped holder for a response's integer "status" field, exposed read-only.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class ApiStatus {
    @SerializedName("status")
    private int status;

    public int getStatus() {
        return this.status;
    }
}
