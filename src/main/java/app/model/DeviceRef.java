/*
 * Serializable id-and-name reference to a device that can encode itself for transport.
 */
package app.model;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DeviceRef implements Serializable {
    @SerializedName("id")
    private int id;
    @SerializedName("name")
    private String name;

    public DeviceRef() {

    }
    /**
     * Wraps this object under a "device" key, turns it into JSON with Gson and Base64-encodes the
     * bytes; id 5 and name "x" give the text {"device":{"id":5,"name":"x"}} before encoding.
     */
    public String encodeAsDevice(){
        Map<String,DeviceRef> map = new HashMap<>();
        map.put("device",this);
        Gson gson = new Gson();
        return Base64.encodeToString(gson.toJson(map).getBytes(),Base64.DEFAULT);
    }

    public DeviceRef(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public DeviceRef(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
