package com.dralebex.dralebex.view;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;

import java.util.ArrayList;
import java.util.List;

import app.model.DeviceInfo;

/**
 * Starts a new share from MyShareActivity: lists the user's own devices (not those shared with
 * them); the chosen one goes to ShareToFriendSettingActivity as a new share, and this screen
 * closes with RESULT_OK.
 */
public class ShareToFriendActivity extends BaseActivity {
    private final List<DeviceInfo> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_to_friend);
        List<String> names = new ArrayList<>();
        for (DeviceInfo device : App.deviceList) {
            // Enabled marks a device shared with this user.
            if (!device.isEnabled()) {
                devices.add(device);
                names.add(device.getName());
            }
        }
        ListView listView = findViewById(R.id.lv_share_devices);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ShareToFriendSettingActivity.class);
            intent.putExtra("device", devices.get(position));
            intent.putExtra("entrance", 0);
            startActivity(intent);
            setResult(RESULT_OK);
            finish();
        });
    }
}
