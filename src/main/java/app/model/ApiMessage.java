/*
 * Gson-mapped holder for a response's "message" text field, exposed read-only.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

public class ApiMessage {
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return this.message;
    }
}
