/*
 * Pairs an integer code with a message. The no-argument constructor leaves code 0 and message
 * null, and neither value can change after construction.
 */
package app.model;

import java.io.Serializable;

public class StatusInfo implements Serializable {

    private int code;
    private String message;

    public StatusInfo() {
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public StatusInfo(String message, int code) {
        this.message = message;
        this.code = code;
    }

}
