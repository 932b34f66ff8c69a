/*
 * Shows a bottom-anchored dialog that lists the ServerConfig.listServers() regions in a
 * RecyclerView and lets the user pick one. Tapping a row marks only that ServerRegion as selected
 * and redraws the list. The OK button looks up the marked region, stores it with
 * ServerConfig.setCurrentServer, dismisses the dialog and notifies the caller, while the
 * cv_version_no text only dismisses. The context passed in is used for inflating, resources and
 * row titles until release() clears it.
 */
package app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ServerConfig;
import app.api.ServerRegion;

import com.dralebex.dralebex.R;

import java.util.List;

public class ItemPickerDialog {
    private Context context;
    public ItemPickerDialog(Context context) {
        this.context = context;
    }
    /**
     * show() and the row titles read this context, so call this only when no dialog is in use.
     */
    public void release(){
        this.context=null;
    }

    public void show(OnItemSelectedListener selectedListener, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog dialog=new AlertDialog.Builder(this.context,R.style.loading_dialog).create();
        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_item_picker, null);
        TextView message_no = (TextView) view.findViewById(R.id.cv_version_no);
        TextView ok = (TextView) view.findViewById(R.id.bt_ok);
        RecyclerView mRvItems = (RecyclerView) view.findViewById(R.id.rv_items);
        mRvItems.setLayoutManager(new LinearLayoutManager(this.context));
        // Selection lives in the isSelected flags of these ServerRegion objects; row clicks set
        // them and getSelectedItem reads them back.
        ItemAdapter mItemAdapter = new ItemAdapter(ServerConfig.listServers());
        mRvItems.setAdapter(mItemAdapter);

        message_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

        Window window = dialog.getWindow();
        // Without a window nothing below runs: no OK handler, sizing, dismiss listener or content
        // view is set.
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Null when no row is flagged; setCurrentServer still receives it, but the
                // listener is only called with a non-null item.
                ServerRegion item = mItemAdapter.getSelectedItem();

                ServerConfig.setCurrentServer(item);

                dialog.dismiss();
                if(selectedListener != null && item != null){
                    selectedListener.onItemSelected(item);
                }
            }
        });

        window.setWindowAnimations(R.style.shareFileStyle); //添加动画
        // Four fifths of the screen height, so 2000 px gives 1600, at full width.
        int height = dm.heightPixels * 4 / 5;
        int width = dm.widthPixels;
        params.width = width;
        params.height = height;
        window.setAttributes(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(dismissListener);
        // Set after show(), since AlertDialog installs its own layout when first shown and would
        // replace a content view set earlier.
        dialog.setContentView(view);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(ServerRegion item);
    }

    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemHolder> {

        private List<ServerRegion> items;

        public ItemAdapter(List<ServerRegion> items) {
            this.items = items;
        }

        /*
         * 创建ViewHolder
         * */
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_server_item, viewGroup, false);
            return new ItemHolder(view);
        }

        /**
         * Returns the first flagged region in list order, or null when the list is null or nothing
         * is flagged.
         */
        public ServerRegion getSelectedItem() {
            if(items == null){
                return null;
            }
            for (int i = 0; i < items.size(); i++) {
                if(items.get(i).isSelected()){
                    return items.get(i);
                }
            }
            return null;
        }

        /*
         * 绑定ViewHolder
         * */
        @Override
        public void onBindViewHolder(final ItemHolder holder, int i) {
            // A name resource id of 0 means there is no name string, so the API URL is shown
            // instead.
            if(items.get(i).getNameResId() == 0){
                holder.title.setText(items.get(i).getApiUrl());
            }else{
                // Reads the enclosing dialog's context field, which the inner class can reach.
                holder.title.setText(context.getString(items.get(i).getNameResId()));
            }

            if(items.get(i).isSelected()){
                holder.check.setVisibility(View.VISIBLE);
            }else{
                holder.check.setVisibility(View.INVISIBLE);
            }
            holder.container.setBackground(null);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Select only the clicked item
                    for (int i = 0; i < items.size(); i++) {
                        // Compares against the holder's position at click time rather than the
                        // bound i, which can be stale after the list changes.
                        if(i == holder.getAdapterPosition()){
                            items.get(i).setSelected(true);
                        }else{
                            items.get(i).setSelected(false);
                        }
                    }
                    // Rebinds every row so the old check mark hides and the new one shows.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows, so onBindViewHolder is never reached with it.
            if(items == null)
                return 0;
            return items.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView check;
            public LinearLayout container;
            public ItemHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.item_title);
                check = itemView.findViewById(R.id.check);
                container = itemView.findViewById(R.id.container);
            }
        }
    }

}
