/*
 * Parses a JSON array of id/name objects into ItemType entries with Gson, and can optionally
 * prepend a blank entry whose id is 0.
 */
package app.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ItemType {
    @SerializedName("id")
    private byte id;
    @SerializedName("name")
    private String name;

    public ItemType(byte id, String name) {
        this.id = id;
        this.name = name;
    }

    public static List<ItemType> parseList(String json) {
        List<ItemType> list = new ArrayList<>();
        // When the input is null or empty, or Gson throws, the result is the fresh empty list
        // created above.
        if (!TextUtils.isEmpty(json)) {
            try {
                list = new Gson().fromJson(json, new TypeToken<ArrayList<ItemType>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static List<ItemType> parseListWithNone(String json) {
        List<ItemType> list = parseList(json);
        // The id-0 entry with an empty name goes in at index 0 only when parsing produced items. A
        // null or empty list is returned unchanged.
        if (list != null && !list.isEmpty()) {
            ItemType none = new ItemType((byte) 0, "");
            list.add(0, none);
        }
        return list;
    }

    public byte getTypeId() {
        return id;
    }
}
