package response;

import com.google.gson.annotations.SerializedName;

/** Body of an API answer whose payload sits under "data". */
public class ApiEnvelope<T> {
    @SerializedName("data")
    private T data;

    public T getData() {
        return data;
    }
}
