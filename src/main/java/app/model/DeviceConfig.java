/*
 * Serializable device setting made of a mode byte, a duration and an enabled flag, which stays
 * false unless the three-argument constructor turns it on.
 */
package app.model;

import java.io.Serializable;

public class DeviceConfig implements Serializable {
    private byte mode;
    private int duration;
    private boolean enabled = false;

    public DeviceConfig(){}
    public int getDuration() {
        return duration;
    }

    public byte getMode() {
        return mode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public DeviceConfig(byte mode, int duration, int status) {
        this.mode = mode;
        this.duration = duration;
        // Only a status above 1 enables it: 2 gives true, while 1 or 0 gives false.
        this.enabled = status > 1;
    }
}
