/*
 * Binds the fragment_camera_activity layout to ten required children: a battery view, a
 * ConstraintLayout Barrier, a button, a header wrapped by ButtonRowBinding, two image views, a
 * progress bar, a TextClock, a status text and a LineBarVisualizer2. bind checks them in that
 * order and throws naming the first one missing. inflate creates the tree unattached, adds it to
 * the parent when asked and passes it to bind. getRoot and getRootView both return the root
 * LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.BatteryLevelView;
import com.dralebex.dralebex.widget.visualizer.LineBarVisualizer2;

public final class StatusBarBinding {
    private final LinearLayout rootView;
    public final BatteryLevelView batteryLevelView;
    /**
     * The Barrier is required like any other child, so removing it from the layout makes bind
     * throw.
     */
    public final Barrier barrier;
    public final Button actionButton;
    /**
     * Holds the header view wrapped by ButtonRowBinding rather than the view itself.
     */
    public final ButtonRowBinding header;
    public final ImageView imageIcon1;
    public final ImageView imageIcon2;
    public final LineBarVisualizer2 lineBarVisualizer;
    public final ProgressBar progressBar;
    public final TextClock clockText;
    public final TextView statusText;

    /**
     * The constructor takes the visualizer last even though its field is declared before
     * progressBar. The call in bind must keep this parameter order, since a misplaced argument of
     * a matching type would still compile.
     */
    private StatusBarBinding(LinearLayout rootView, BatteryLevelView batteryLevelView,
            Barrier barrier, Button actionButton, ButtonRowBinding header,
            ImageView imageIcon1, ImageView imageIcon2, ProgressBar progressBar,
            TextClock clockText, TextView statusText, LineBarVisualizer2 lineBarVisualizer) {
        this.rootView = rootView;
        this.batteryLevelView = batteryLevelView;
        this.barrier = barrier;
        this.actionButton = actionButton;
        this.header = header;
        this.imageIcon1 = imageIcon1;
        this.imageIcon2 = imageIcon2;
        this.progressBar = progressBar;
        this.clockText = clockText;
        this.statusText = statusText;
        this.lineBarVisualizer = lineBarVisualizer;
    }

    public static StatusBarBinding bind(View root) {
        // id follows the chain so the exception names the first absent view. For example, if
        // image_icon_2 and clock_text are both missing, the chain stops at the sixth step and the
        // message names image_icon_2.
        int id;
        id = R.id.battery_view;
        BatteryLevelView batteryView = (BatteryLevelView) ViewBindings.findChildViewById(root, id);
        if (batteryView != null) {
            id = R.id.barrier;
            Barrier barrier = (Barrier) ViewBindings.findChildViewById(root, id);
            if (barrier != null) {
                id = R.id.status_action_button;
                Button actionButton = (Button) ViewBindings.findChildViewById(root, id);
                if (actionButton != null) {
                    id = R.id.header;
                    View header = ViewBindings.findChildViewById(root, id);
                    if (header != null) {
                        // The header is wrapped as soon as it is found, before the remaining six
                        // lookups run.
                        ButtonRowBinding headerBinding = ButtonRowBinding.bind(header);
                        id = R.id.image_icon_1;
                        ImageView icon1 = (ImageView) ViewBindings.findChildViewById(root, id);
                        if (icon1 != null) {
                            id = R.id.image_icon_2;
                            ImageView icon2 = (ImageView) ViewBindings.findChildViewById(root, id);
                            if (icon2 != null) {
                                id = R.id.progress_bar;
                                ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(root, id);
                                if (progressBar != null) {
                                    id = R.id.clock_text;
                                    TextClock clockText = (TextClock) ViewBindings.findChildViewById(root, id);
                                    if (clockText != null) {
                                        id = R.id.status_text;
                                        TextView statusText = (TextView) ViewBindings.findChildViewById(root, id);
                                        if (statusText != null) {
                                            id = R.id.line_bar_visualizer;
                                            LineBarVisualizer2 visualizer = (LineBarVisualizer2) ViewBindings.findChildViewById(root, id);
                                            if (visualizer != null) {
                                                // The root must be a LinearLayout. If it is not, the
                                                // cast throws ClassCastException after all ten views
                                                // are found.
                                                return new StatusBarBinding((LinearLayout) root,
                                                        batteryView, barrier, actionButton,
                                                        headerBinding, icon1, icon2, progressBar,
                                                        clockText, statusText, visualizer);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a failed lookup. The exception type is NullPointerException, and the
        // message holds the full package:id/name of id.
        throw new NullPointerException("Missing required view with ID: "
                .concat(root.getResources().getResourceName(id)));
    }

    public static StatusBarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static StatusBarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attach) {
        // The parent only supplies layout parameters. With attach set to true it must be non-null
        // for the addView below.
        View root = inflater.inflate(R.layout.fragment_camera_activity, parent, false);
        if (attach) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Returns the same object as getRootView.
     */
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public LinearLayout getRootView() {
        return this.rootView;
    }
}
