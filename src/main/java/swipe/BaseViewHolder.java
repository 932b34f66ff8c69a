package swipe;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Holder of a row that shows buttons when swiped; the first button added is the rightmost. */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    final List<ButtonLabel> buttons = new ArrayList<>();

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void addButton(ButtonLabel button) {
        buttons.add(button);
    }

    public void clearButtons() {
        buttons.clear();
    }
}
