/*
 * Holds typed references to the views of the audio_player layout, so callers look up each id only
 * once. The inflate methods create the layout and pass its root to bind. bind looks up each
 * required child, throws if any is absent, and hands the views to the private constructor. The
 * constructor then fetches five more views by id without checking them. Callers reach the
 * ConstraintLayout root through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.AudioWheelView;

public final class AudioPlayerBinding {

    /**
     * bind casts the root to ConstraintLayout, so a layout whose root is another type fails with
     * ClassCastException before construction.
     */
    private final ConstraintLayout rootView;

    public final ImageView coverView;

    public final LinearLayout controlsLayout;

    public final TextView artistView;

    public final LinearLayout progressLayout;

    public final Button playButton;

    public final ImageView prevView;

    public final ImageView nextView;

    public final AudioWheelView wheelView;

    public final ImageButton menuButton;

    public final RelativeLayout timeLayout;

    public final TextView titleView;

    // The player's own buttons, whose ids AudioPlayActivity compares in onClick.
    public final ImageView ivBack;

    public final ImageView ivShare;

    public final ImageView ivPlay;

    public final TextView tvPreView;

    public final TextView tvNextView;

    /**
     * The arguments come in a different order from bind's lookups and are matched only by
     * position. prevView and nextView are both ImageView, so swapping them would still compile but
     * bind each to the wrong view.
     */
    private AudioPlayerBinding(
            ConstraintLayout rootView,
            ImageView coverView,
            LinearLayout controlsLayout,
            TextView artistView,
            LinearLayout progressLayout,
            Button playButton,
            ImageView prevView,
            ImageView nextView,
            AudioWheelView wheelView,
            ImageButton menuButton,
            RelativeLayout timeLayout,
            TextView titleView
    ) {
        this.rootView = rootView;
        this.coverView = coverView;
        this.controlsLayout = controlsLayout;
        this.artistView = artistView;
        this.progressLayout = progressLayout;
        this.playButton = playButton;
        this.prevView = prevView;
        this.nextView = nextView;
        this.wheelView = wheelView;
        this.menuButton = menuButton;
        this.timeLayout = timeLayout;
        this.titleView = titleView;
        // These use View.findViewById, which returns null for an absent id and can match the root
        // itself. The lookups in bind use ViewBindings.findChildViewById, which searches only
        // descendants. Unlike those checked views, these five fields can be null.
        this.ivBack = rootView.findViewById(R.id.ivBack);
        this.ivShare = rootView.findViewById(R.id.ivShare);
        this.ivPlay = rootView.findViewById(R.id.ivPlay);
        this.tvPreView = rootView.findViewById(R.id.tvPreView);
        this.tvNextView = rootView.findViewById(R.id.tvNextView);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AudioPlayerBinding inflate(
            @NonNull LayoutInflater inflater
    ) {
        // With no parent, the root gets no layout params from a container until whatever adds it
        // supplies them.
        return inflateWithParent(inflater, null, false);
    }

    @NonNull
    public static AudioPlayerBinding inflateWithParent(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent
    ) {
        // Passing parent lets the inflater build layout params of the parent's type, while false
        // keeps the returned view the layout's own root, which bind then casts. The root is added
        // by hand only when asked, and that call needs a non-null parent.
        View root = inflater.inflate(R.layout.audio_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AudioPlayerBinding bind(
            @NonNull View rootView
    ) {
        int id;

        // Each step sets id before searching, so the first absent view breaks out with id still
        // holding its value, and later views are never searched. For example, if playButton exists
        // but menuButton is absent, the message names menuButton and coverView onwards are
        // skipped.
        missingId: {
            id = R.id.playButton;
            Button playButton = ViewBindings.findChildViewById(rootView, id);
            if (playButton == null) {
                break missingId;
            }

            id = R.id.menuButton;
            ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
            if (menuButton == null) {
                break missingId;
            }

            id = R.id.coverView;
            ImageView coverView = ViewBindings.findChildViewById(rootView, id);
            if (coverView == null) {
                break missingId;
            }

            id = R.id.prevView;
            ImageView prevView = ViewBindings.findChildViewById(rootView, id);
            if (prevView == null) {
                break missingId;
            }

            id = R.id.nextView;
            ImageView nextView = ViewBindings.findChildViewById(rootView, id);
            if (nextView == null) {
                break missingId;
            }

            id = R.id.controlsLayout;
            LinearLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);
            if (controlsLayout == null) {
                break missingId;
            }

            id = R.id.progressLayout;
            LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
            if (progressLayout == null) {
                break missingId;
            }

            id = R.id.timeLayout;
            RelativeLayout timeLayout = ViewBindings.findChildViewById(rootView, id);
            if (timeLayout == null) {
                break missingId;
            }

            // The title comes from trackTitle, and the artist text comes from the id value, which
            // CardItemBinding also reads within its own root.
            id = R.id.trackTitle;
            TextView titleView = ViewBindings.findChildViewById(rootView, id);
            if (titleView == null) {
                break missingId;
            }

            id = R.id.value;
            TextView artistView = ViewBindings.findChildViewById(rootView, id);
            if (artistView == null) {
                break missingId;
            }

            id = R.id.wheelView;
            AudioWheelView wheelView = ViewBindings.findChildViewById(rootView, id);
            if (wheelView == null) {
                break missingId;
            }

            return new AudioPlayerBinding(
                (ConstraintLayout) rootView,
                coverView,
                controlsLayout,
                artistView,
                progressLayout,
                playButton,
                prevView,
                nextView,
                wheelView,
                menuButton,
                timeLayout,
                titleView);
        }

        // Reached only through a break; getResourceName turns the numeric id into its full
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
