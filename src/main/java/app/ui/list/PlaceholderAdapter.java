/*
 * Shows one fixed row built from the RootLinearBinding layout. The item count is always 1, so
 * RecyclerView makes a single holder, and binding sets nothing on it. The row looks the same at
 * every position.
 */
package app.ui.list;

import app.ui.binding.RootLinearBinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class PlaceholderAdapter extends RecyclerView.Adapter<PlaceholderAdapter.PlaceholderViewHolder> {

    @Override
    public PlaceholderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView add the row to the parent itself, while
        // the parent still supplies layout params.
        RootLinearBinding itemView = RootLinearBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        return new PlaceholderViewHolder(itemView);
    }

    public static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        private final RootLinearBinding binding;

        /**
         * Creates a new placeholder holder.
         *
         * @param binding placeholder row binding.
         */
        public PlaceholderViewHolder(RootLinearBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    @Override
    public void onBindViewHolder(PlaceholderViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        // Because the count never changes, no notify calls are needed.
        return 1;
    }
}
