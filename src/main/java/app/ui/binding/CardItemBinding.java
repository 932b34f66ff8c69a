/*
 * Binds the card_item layout: a CardView root holding a ConstraintLayout and four text views.
 * inflate creates the layout and hands its root to bind. bind verifies every child in a fixed
 * order and builds the binding, or throws with the first missing id's resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class CardItemBinding {

    private final CardView rootView;

    public final ConstraintLayout layout;

    public final TextView subtitleView;

    public final TextView titleView;

    public final TextView footerView;

    public final TextView valueView;

    private CardItemBinding(
            CardView rootView,
            ConstraintLayout layout,
            TextView subtitleView,
            TextView titleView,
            TextView footerView,
            TextView valueView
    ) {
        this.rootView = rootView;
        this.layout = layout;
        this.subtitleView = subtitleView;
        this.titleView = titleView;
        this.footerView = footerView;
        this.valueView = valueView;
    }

    @NonNull
    public CardView getRoot() {
        return rootView;
    }

    @NonNull
    public static CardItemBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // parent is used only for layout params. The root is added to it only when attachToParent
        // is true, and that case needs a non-null parent.
        View root = inflater.inflate(R.layout.card_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CardItemBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // The order layout, subtitle, title, footer, value decides which id gets reported. If
        // title and footer are both absent, only title appears in the message.
        missingId: {
            id = R.id.layout;
            ConstraintLayout layout = ViewBindings.findChildViewById(rootView, id);
            if (layout == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitleView = ViewBindings.findChildViewById(rootView, id);
            if (subtitleView == null) {
                break missingId;
            }

            id = R.id.title;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.footer;
            TextView footerView = ViewBindings.findChildViewById(rootView, id);
            if (footerView == null) {
                break missingId;
            }

            // The same id, value, is read by AudioPlayerBinding for its artist text. Each binding
            // searches only its own root, so the two lookups stay separate.
            id = R.id.value;
            TextView valueView = ViewBindings.findChildViewById(rootView, id);
            if (valueView == null) {
                break missingId;
            }

            // A root that is not a CardView throws ClassCastException here instead of a missing-id
            // error.
            return new CardItemBinding(
                (CardView) rootView,
                layout,
                subtitleView,
                titleView,
                footerView,
                valueView);
        }

        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
