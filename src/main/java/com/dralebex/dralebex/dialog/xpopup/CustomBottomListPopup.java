/*
 * Bottom popup from the XPopup library that lists Bluetooth scan results in a RecyclerView through
 * a BleDeviceAdapter. The constructor copies the initial devices. setData either replaces the list
 * or appends one device, and notifies the adapter once it exists. A device tap is forwarded to the
 * ItemClickListener, and the close button dismisses the popup.
 */
package com.dralebex.dralebex.dialog.xpopup;

import app.media.Logger;
import app.ui.list.BleDeviceAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.bleconfig.BleScanResult;
import com.lxj.xpopup.core.BottomPopupView;

import com.lxj.xpopup.util.XPopupUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomBottomListPopup extends BottomPopupView implements AdapterView.OnItemClickListener, View.OnClickListener {

    private Context context;
    /**
     * The popup's own list. The constructor and setData(List) clear and refill it rather than
     * swapping the reference, so the object handed to the adapter stays the same.
     */
    private List<BleScanResult> items = new ArrayList();
    private RecyclerView recyclerView;
    private BleDeviceAdapter adapter;

    ImageButton closeButton;

    public CustomBottomListPopup(Context context, List<BleScanResult> items) {
        super(context);
        this.context = context;
        this.items.clear();
        this.items.addAll(items);
    }

    @SuppressLint("CheckResult")
    private void bindCloseButton() {
        closeButton.setOnClickListener(this);

    }


    /**
     * Runs from onCreate after the implementation layout exists, so both findViewById lookups can
     * find their views.
     */
    private void initViews() {
        recyclerView = findViewById(R.id.recyclerView);
        closeButton = (ImageButton) findViewById(R.id.closeButton);

        adapter = new BleDeviceAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setOnDeviceClickListener(new BleDeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(int position, BleScanResult item) {
                // A device tap from the adapter is forwarded without dismissing the popup, unlike
                // onItemClick below.
                listener.onItemClick(item);
            }
        });
        // Hands over the popup's own list object, the same one setData later changes before
        // notifying.
        adapter.setDevices(items);


    }

    @Override
    protected boolean G() {
        return true;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // initViews must run first because it looks up closeButton, which bindCloseButton then
        // uses.
        initViews();
        bindCloseButton();

    }


    @Override
    protected void I() {
    }

    @Override
    protected void K() {
        super.K();
    }

    @Override
    protected int getMaxHeight() {
        // Caps the height at 70% of the window height. For example, 2000 gives 1400, with the
        // fraction truncated by the int cast.
        return (int) (XPopupUtils.getWindowHeight(getContext()) * .70f);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.custom_bottom_list_popup;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton:
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the contents. Before onCreate the adapter is still null, so only items changes, and
     * initViews hands the list over later.
     */
    public void setData(List<BleScanResult> devices) {
        Logger.logInfo("deviceItem", devices.toString());
        this.items.clear();
        this.items.addAll(devices);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    public interface ItemClickListener {
        void onItemClick(BleScanResult item);
    }

    private ItemClickListener listener;

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }


    /**
     * Appends one device without checking for it, so repeated calls with the same scan result add
     * duplicates.
     */
    public void setData(BleScanResult device) {
        Logger.logInfo("item", device.toString());
        this.items.add(device);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Forwards the item at the clicked position when a listener is set, then logs the position and
     * dismisses.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            listener.onItemClick(items.get(position));
        }
        Logger.logInfo("popup", "id" + position);
        dismiss();
    }
}
