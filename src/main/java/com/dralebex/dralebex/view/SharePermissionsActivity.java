/*
 * Lets the user choose which permission keys a share grants, and returns the chosen list to the
 * caller. The caller's current keys come in the "permission" extra and the device type in the
 * "device" extra. initRights builds the candidate keys for that type, and PermissionAdapter shows
 * one checkable row per candidate. Toggling a row adds its key to the shared permissions list or
 * removes it. Save removes repeats from the list and returns it as the "permission" result.
 */
package com.dralebex.dralebex.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dralebex.dralebex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.RxViews;

public class SharePermissionsActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvSave;
    private TextView tvTitle;
    private Button btnBack;
    private ListView lvRights;
    /**
     * Row order of the list view; rebuilt by initRights from the device type.
     */
    private List<String> allPermissions = new ArrayList<>();
    /**
     * Replaced by the caller's list in initView; checking a row appends to it, so it can hold
     * repeats until removeDuplicates runs.
     */
    private List<String> permissions = new ArrayList<>();

    private PermissionAdapter adapter;

    /**
     * The value "15" selects the shorter candidate list and a different label for
     * "Video_intercom".
     */
    private String device;

    @SuppressLint("CheckResult")
    private void initEvent() {
        RxViews.clicks(btnBack).subscribe(this::onClick);
        RxViews.clicks(tvSave).subscribe(this::onClick);
    }

    private void initRights() {
        allPermissions.clear();
        // device type 15 offers no live-video permission
        if("15".equals(device)) {
            allPermissions.add("Video_intercom");
            allPermissions.add("Replay_theater");
            allPermissions.add("Alarm_push");
        } else {
            allPermissions.add("See_video");
            allPermissions.add("Replay_theater");
            allPermissions.add("Video_intercom");
            allPermissions.add("Alarm_push");
        }
    }

    private void initView() {
        permissions = getIntent().getStringArrayListExtra("permission");
        device = getIntent().getStringExtra("device");

        // Logs the received device type to standard output.
        System.out.println("设备类型：" + device);

        initRights();

        tvTitle = (TextView) findViewById(R.id.text_title);
        tvSave = (TextView) findViewById(R.id.text_save);
        btnBack = (Button) findViewById(R.id.btn_back);
        lvRights = findViewById(R.id.list_view_rights);

        tvSave.setText(R.string.save);
        tvTitle.setText(R.string.permissions_setting);

        // The adapter reads allPermissions and permissions directly, so both are filled before it
        // is attached.
        adapter = new PermissionAdapter();
        lvRights.setAdapter(adapter);
    }

    /**
     * Keeps the first occurrence of each key, in order, and rebuilds the same list object in
     * place; for example, [A, B, A, C] becomes [A, B, C], and an empty list stays empty.
     */
    private void removeDuplicates() {
        List<String> newPermissions = new ArrayList<>();
        if (!permissions.isEmpty()) {
            // Seeded with the first key, so at i = 0 the inner loop finds it and does not add it
            // again.
            newPermissions.add(permissions.get(0));
        }
        for (int i = 0; i < permissions.size(); i++) {
            int j = 0;
            for (; j < newPermissions.size(); j++) {
                if (newPermissions.get(j).equals(permissions.get(i))) {
                    break;
                }
            }
            // When j reaches the end, no earlier copy was found, so the key is new.
            if (j == newPermissions.size()) {
                newPermissions.add(permissions.get(i));
            }
        }
        permissions.clear();
        permissions.addAll(newPermissions);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_save: {
                Intent intent = new Intent();
                removeDuplicates();
                // Returns the list after repeats are removed, under the same extra name the caller
                // sent.
                intent.putExtra("permission", (Serializable) permissions);
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
            case R.id.btn_back: {
                // Finishes without setResult, so the caller receives RESULT_CANCELED and keeps its
                // old list.
                finish();
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_permissions);

        initView();
        initEvent();
    }

    /**
     * Uses the activity's two lists directly: allPermissions gives the rows, and permissions gives
     * each row's checked state.
     */
    private class PermissionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return allPermissions.size();
        }

        @Override
        public Object getItem(int i) {
            return allPermissions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new holder is made on every call, but it is kept only when a fresh row is
            // inflated; reused rows take the holder from their tag.
            ViewHolder viewHolder = new ViewHolder();
            if (view == null) {
                view = LayoutInflater.from(SharePermissionsActivity.this).inflate(R.layout.list_item_choose, null);
                viewHolder.setCheckBox((CheckBox) view.findViewById(R.id.check_box));
                viewHolder.setLabel((TextView) view.findViewById(R.id.text_label));
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // An unknown key leaves the label empty.
            String right = "";
            switch (allPermissions.get(i)) {
                case "See_video": {
                    right = getString(R.string.permission_live_video);
                }
                break;
                case "Replay_theater": {
                    right = getString(R.string.permission_replay_theater);
                }
                break;
                case "Video_intercom": {
                    if("15".equals(device)) {
                        right = getString(R.string.permission_nodify_alarm);
                    } else {
                        right = getString(R.string.permission_two_way_intercphone);
                    }
                }
                break;
                case "Alarm_push": {
                    right = getString(R.string.alarm_push);
                }
                break;
                default:
                    break;
            }
            viewHolder.getLabel().setText(right);
            // The check box carries its row index and the label carries its check box, so the
            // listeners below find their row through tags and not through i.
            viewHolder.getCheckBox().setTag(i);
            viewHolder.getLabel().setTag(viewHolder.getCheckBox());

            // Substring test on the list's text form, the same way ShareDeviceSettingActivity
            // tests for "Alarm_push".
            boolean isChecked = permissions.toString().contains(allPermissions.get(i));

            // live video is always granted and cannot be toggled
            if("See_video".equals(allPermissions.get(i))) {
                // Greys the row out with an alpha of 155 of 255, but its checked state still
                // follows the permissions list.
                viewHolder.getCheckBox().setEnabled(false);
                viewHolder.getLabel().setEnabled(false);
                viewHolder.getCheckBox().getBackground().setAlpha(100 + 55);
            } else {
                viewHolder.getCheckBox().setEnabled(true);
                viewHolder.getLabel().setEnabled(true);
                viewHolder.getCheckBox().getBackground().setAlpha(255);
            }

            // This runs before the listener is replaced, so on a reused row the previous listener
            // may fire; it reads the index from the tag already set, so it acts on this row's key.
            viewHolder.getCheckBox().setChecked(isChecked);

            viewHolder.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    int index = (int) compoundButton.getTag();
                    if (checked) {
                        permissions.add(allPermissions.get(index));
                    } else {
                        // Removes every copy of the key, so repeats added earlier do not keep it
                        // checked.
                        permissions.removeAll(Collections.singleton(allPermissions.get(index)));
                    }
                }
            });
            viewHolder.getLabel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggling the box here fires its change listener, so a tap on the label also
                    // updates the permissions list.
                    CheckBox box = (CheckBox) view.getTag();
                    if (box.isChecked()) {
                        box.setChecked(false);
                    } else {
                        box.setChecked(true);
                    }
                }
            });

            return view;
        }

        private class ViewHolder {
            private CheckBox checkBox;
            private TextView label;

            public CheckBox getCheckBox() {
                return checkBox;
            }

            public void setCheckBox(CheckBox checkBox) {
                this.checkBox = checkBox;
            }

            public TextView getLabel() {
                return label;
            }

            public void setLabel(TextView label) {
                this.label = label;
            }
        }
    }
}
