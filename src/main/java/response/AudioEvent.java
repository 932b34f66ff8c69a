package response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.cloud.CloudFile;

/** One page of a device's cloud audio events. */
public class AudioEvent {
    @SerializedName("items")
    private List<CloudFile> items;

    public List<CloudFile> getItems() {
        return items;
    }
}
