/*
 * Binds a list of BLE scan results to rows. Each row shows the result's label and an icon chosen
 * from its type. Row taps are reported with the row position and the scan result. setDevices swaps
 * in a new list and redraws every row. The listener can be set or replaced at any time, because
 * each click reads it only when it fires.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.binding.DeviceItemBinding;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.bleconfig.BleManager;
import com.dralebex.dralebex.bleconfig.BleScanResult;

import rx.RxViews;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for BLE device scan results.
 * Shows device name with a type-based icon.
 */
public class BleDeviceAdapter
        extends RecyclerView.Adapter<BleDeviceAdapter.DeviceViewHolder> {

    /**
     * Starts as an empty list, so getItemCount works before setDevices is called. setDevices
     * stores the caller's list itself, not a copy.
     */
    private List<BleScanResult> devices = new ArrayList<>();
    private OnDeviceClickListener listener;

    public interface OnDeviceClickListener {
        void onDeviceClick(int position, BleScanResult device);
    }

    /**
     * A null list would make getItemCount throw, so callers pass an empty list instead.
     */
    public void setDevices(List<BleScanResult> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DeviceItemBinding binding = DeviceItemBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        return new DeviceViewHolder(binding);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {
        final BleScanResult device = devices.get(position);

        holder.binding.titleView.setText(device.getLabel());

        // Set icon based on device type
        int type = BleManager.getIconLevel(device.getType());

        // getIconLevel gives 4, 3 and 2 the camera, sensor and meteo icons. Every other level,
        // above 4 or below 2, falls back to the matrix icon.
        if (type == 4) {
            holder.binding.iconView.setImageResource(R.drawable.ic_camera_24);
        } else if (type == 3) {
            holder.binding.iconView.setImageResource(R.drawable.ic_sensor_24);
        } else if (type == 2) {
            holder.binding.iconView.setImageResource(R.drawable.ic_meteo_24);
        } else {
            holder.binding.iconView.setImageResource(R.drawable.ic_matrix_24);
        }

        // The position is read from the holder when the click fires rather than taken from the
        // bind argument, so a tap after items move reports the row's current index.
        RxViews.clicks(holder.binding.getRoot())
                .subscribe(new Consumer<View>() {
                    @Override
                    public void accept(View v) {
                        int pos = holder.getBindingAdapterPosition();
                        // NO_POSITION means the row is no longer bound to an adapter item, for
                        // example while it is being removed. Such taps are dropped.
                        if (listener != null && pos != RecyclerView.NO_POSITION) {
                            listener.onDeviceClick(pos, devices.get(pos));
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        /**
         * Typed access to the row's titleView, iconView and root, used on every bind.
         */
        private final DeviceItemBinding binding;

        public DeviceViewHolder(DeviceItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

}
