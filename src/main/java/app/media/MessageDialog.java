/*
 * Shows a two-button message dialog with texts supplied by the caller. showMessage lets both the
 * back key and an outside touch cancel it, while showMessageWithOptions takes those flags as
 * arguments. Each button finds the dialog through its view tag, dismisses it and then calls
 * onCancel or onConfirm. Closing by back or outside touch calls neither.
 */
package app.media;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dralebex.dralebex.R;

public class MessageDialog {
    public interface ConfirmListener{
        void onConfirm();
        void onCancel();
    }
    public static void showMessage(Context context, String message, String confirm, String cancel, ConfirmListener listener) {
        MessageDialog.showMessageWithOptions(context, message, confirm, cancel, true, true, listener);
    }
    public static void showMessageWithOptions(Context context, String message,String confirm, String cancel, boolean canceledOnTouchOutside, boolean cancelable, ConfirmListener listener) {
        AlertDialog dialog=new AlertDialog.Builder(context,R.style.loading_dialog).create();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        TextView message_box = (TextView) view.findViewById(R.id.message_box);
        Button cancel_hold = (Button) view.findViewById(R.id.bt_cancel);
        Button confirm_hold = (Button) view.findViewById(R.id.bt_confirm);
        confirm_hold.setText(confirm);
        cancel_hold.setText(cancel);
        message_box.setText(message);
        // The tag carries the dialog to the click handlers, which check its type before casting.
        confirm_hold.setTag(dialog);
        cancel_hold.setTag(dialog);
        cancel_hold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() instanceof AlertDialog){
                    AlertDialog d = (AlertDialog) v.getTag();
                    d.dismiss();
                }
                // Dismissal comes before the callback, so the listener runs with the dialog
                // already closing.
                if (listener != null)
                    listener.onCancel();
            }
        });
        confirm_hold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() instanceof AlertDialog){
                    AlertDialog d = (AlertDialog) v.getTag();
                    d.dismiss();
                }
                if (listener != null)
                    listener.onConfirm();
            }
        });

        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        // Content is set after show(), since AlertDialog sets up its own layout on first show and
        // would replace it.
        dialog.setContentView(view);
    }
}
