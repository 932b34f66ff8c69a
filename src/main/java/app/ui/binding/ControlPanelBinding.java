/*
 * Binds the activity_control_panel layout. bind requires twenty-three views (the header, seven
 * icons, nine rows, a seek bar and five text views) and throws naming the first one missing. The
 * constructor separately looks up seven more views by id without checking them. inflate builds the
 * tree unattached, optionally adds it to the parent and delegates to bind. header and titleBar
 * refer to the same ButtonRowBinding, and getRoot and getRootView return the same LinearLayout.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.dralebex.dralebex.R;

public final class ControlPanelBinding {
    private final LinearLayout rootView;
    /**
     * Each field from here through wifiIcon is filled from a lookup in bind that must succeed, so
     * in any returned instance these view fields are non-null.
     */
    public final ImageView cameraIcon;
    public final ButtonRowBinding header;
    public final ImageView micIcon;
    public final SeekBar volumeSeekBar;
    public final ImageView flashIcon;
    public final ImageView gridIcon;
    public final TextView footerText;
    public final TextView hintText;
    public final TextView valueText;
    public final TextView subtitleText;
    public final TextView titleText;
    public final ImageView settingsIcon;
    public final LinearLayout rowOne;
    public final LinearLayout rowTwo;
    public final LinearLayout rowThree;
    public final LinearLayout rowFour;
    public final LinearLayout rowFive;
    public final LinearLayout rowSix;
    public final LinearLayout rowSeven;
    public final LinearLayout rowEight;
    public final LinearLayout rowNine;
    public final ImageView signalIcon;
    public final ImageView wifiIcon;
    // The rows AudioSetActivity clicks, found by the ids its onClick compares: the 1, 5, 10 and
    // 30 minute rows and the mic, grid and settings mode rows.
    public final View min1;
    public final View min5;
    public final View min10;
    public final View min30;
    /**
     * Holds the view found under modelMic. min2 and min3 hold the modelGrid and modelSettings
     * views, so these field names do not follow their ids.
     */
    public final View model1;
    public final View min2;
    public final View min3;
    // The same header under the name AudioSetActivity uses.
    public final ButtonRowBinding titleBar;

    /**
     * Parameters are positional and many share a type: seven ImageViews, five TextViews and nine
     * row LinearLayouts. Swapping two of the same type compiles without error and binds the wrong
     * view, so the call in bind must follow this exact order.
     */
    private ControlPanelBinding(LinearLayout rootView, ImageView cameraIcon, ButtonRowBinding header,
            ImageView micIcon, SeekBar volumeSeekBar, ImageView flashIcon, ImageView gridIcon, TextView footerText,
            TextView hintText, TextView valueText, TextView subtitleText, TextView titleText, ImageView settingsIcon,
            LinearLayout rowOne, LinearLayout rowTwo, LinearLayout rowThree, LinearLayout rowFour,
            LinearLayout rowFive,
            LinearLayout rowSix, LinearLayout rowSeven, LinearLayout rowEight, LinearLayout rowNine,
            ImageView signalIcon, ImageView wifiIcon) {
        this.rootView = rootView;
        this.cameraIcon = cameraIcon;
        this.header = header;
        this.micIcon = micIcon;
        this.volumeSeekBar = volumeSeekBar;
        this.flashIcon = flashIcon;
        this.gridIcon = gridIcon;
        this.footerText = footerText;
        this.hintText = hintText;
        this.valueText = valueText;
        this.subtitleText = subtitleText;
        this.titleText = titleText;
        this.settingsIcon = settingsIcon;
        this.rowOne = rowOne;
        this.rowTwo = rowTwo;
        this.rowThree = rowThree;
        this.rowFour = rowFour;
        this.rowFive = rowFive;
        this.rowSix = rowSix;
        this.rowSeven = rowSeven;
        this.rowEight = rowEight;
        this.rowNine = rowNine;
        this.signalIcon = signalIcon;
        this.wifiIcon = wifiIcon;
        // Unlike the lookups in bind, these call findViewById on the root, which can also match
        // the root itself and returns null for an absent id. Nothing checks the result, so each of
        // these seven fields may be null and callers must allow for it.
        this.min1 = rootView.findViewById(R.id.min_one);
        this.min5 = rootView.findViewById(R.id.min_five);
        this.min10 = rootView.findViewById(R.id.min_ten);
        this.min30 = rootView.findViewById(R.id.min_thirty);
        this.model1 = rootView.findViewById(R.id.modelMic);
        this.min2 = rootView.findViewById(R.id.modelGrid);
        this.min3 = rootView.findViewById(R.id.modelSettings);
        // titleBar and header are the same object, so anything done through one is seen through
        // the other.
        this.titleBar = header;
    }

    /**
     * Looks up the required views in a fixed order: the header, the seven icons, row_one through
     * row_nine, the seek bar, then the five text views. Each step runs only if the previous one
     * found its view, so the first absent id ends the chain.
     */
    public static ControlPanelBinding bind(View view) {
        // i follows the chain so the exception names the first missing id. For example, if both
        // mic_icon and row_three are absent, the chain stops at the third step with i set to
        // mic_icon, and row_three is never checked.
        int i = R.id.header;
        View headerView = ViewBindings.findChildViewById(view, R.id.header);
        if (headerView != null) {
            // The header is wrapped before any icon is checked, so this happens even when a later
            // lookup fails.
            ButtonRowBinding header = ButtonRowBinding.bind(headerView);
            i = R.id.camera_icon;
            // Each cast assumes the view with that id has the declared type. A view of another
            // type raises ClassCastException instead of the missing-view error.
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(view, R.id.camera_icon);
            if (imageView != null) {
                i = R.id.mic_icon;
                ImageView imageView2 = (ImageView) ViewBindings.findChildViewById(view, R.id.mic_icon);
                if (imageView2 != null) {
                    i = R.id.flash_icon;
                    ImageView imageView3 = (ImageView) ViewBindings.findChildViewById(view, R.id.flash_icon);
                    if (imageView3 != null) {
                        i = R.id.grid_icon;
                        ImageView imageView4 = (ImageView) ViewBindings.findChildViewById(view, R.id.grid_icon);
                        if (imageView4 != null) {
                            i = R.id.settings_icon;
                            ImageView imageView5 = (ImageView) ViewBindings.findChildViewById(view, R.id.settings_icon);
                            if (imageView5 != null) {
                                i = R.id.signal_icon;
                                ImageView imageView6 = (ImageView) ViewBindings.findChildViewById(view, R.id.signal_icon);
                                if (imageView6 != null) {
                                    i = R.id.wifi_icon;
                                    ImageView imageView7 = (ImageView) ViewBindings.findChildViewById(view, R.id.wifi_icon);
                                    if (imageView7 != null) {
                                        i = R.id.row_one;
                                        LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_one);
                                        if (linearLayout != null) {
                                            i = R.id.row_two;
                                            LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_two);
                                            if (linearLayout2 != null) {
                                                i = R.id.row_three;
                                                LinearLayout linearLayout3 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_three);
                                                if (linearLayout3 != null) {
                                                    i = R.id.row_four;
                                                    LinearLayout linearLayout4 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_four);
                                                    if (linearLayout4 != null) {
                                                        i = R.id.row_five;
                                                        LinearLayout linearLayout5 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_five);
                                                        if (linearLayout5 != null) {
                                                            i = R.id.row_six;
                                                            LinearLayout linearLayout6 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_six);
                                                            if (linearLayout6 != null) {
                                                                i = R.id.row_seven;
                                                                LinearLayout linearLayout7 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_seven);
                                                                if (linearLayout7 != null) {
                                                                    i = R.id.row_eight;
                                                                    LinearLayout linearLayout8 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_eight);
                                                                    if (linearLayout8 != null) {
                                                                        i = R.id.row_nine;
                                                                        LinearLayout linearLayout9 = (LinearLayout) ViewBindings.findChildViewById(view, R.id.row_nine);
                                                                        if (linearLayout9 != null) {
                                                                            i = R.id.volume_seek_bar;
                                                                            SeekBar seekBar = (SeekBar) ViewBindings.findChildViewById(view, R.id.volume_seek_bar);
                                                                            if (seekBar != null) {
                                                                                i = R.id.footer_text;
                                                                                TextView textView = (TextView) ViewBindings.findChildViewById(view, R.id.footer_text);
                                                                                if (textView != null) {
                                                                                    i = R.id.hint_text;
                                                                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(view, R.id.hint_text);
                                                                                    if (textView2 != null) {
                                                                                        i = R.id.value_text;
                                                                                        TextView textView3 = (TextView) ViewBindings.findChildViewById(view, R.id.value_text);
                                                                                        if (textView3 != null) {
                                                                                            // The last two lookups use the panel_subtitle_text
                                                                                            // and panel_title_text ids. textView4 and textView5
                                                                                            // become subtitleText and titleText.
                                                                                            i = R.id.panel_subtitle_text;
                                                                                            TextView textView4 = (TextView) ViewBindings.findChildViewById(view, R.id.panel_subtitle_text);
                                                                                            if (textView4 != null) {
                                                                                                i = R.id.panel_title_text;
                                                                                                TextView textView5 = (TextView) ViewBindings.findChildViewById(view, R.id.panel_title_text);
                                                                                                if (textView5 != null) {
                                                                                                    // Arguments follow the constructor's parameter
                                                                                                    // order, not the lookup order. imageView
                                                                                                    // (camera_icon) comes second, seekBar fifth and
                                                                                                    // imageView5 (settings_icon) thirteenth, and the
                                                                                                    // root cast here requires a LinearLayout.
                                                                                                    return new ControlPanelBinding((LinearLayout) view, imageView, header, imageView2,
                                                                                                            seekBar, imageView3, imageView4, textView, textView2, textView3, textView4,
                                                                                                            textView5, imageView5, linearLayout, linearLayout2, linearLayout3, linearLayout4,
                                                                                                            linearLayout5, linearLayout6, linearLayout7, linearLayout8, linearLayout9,
                                                                                                            imageView6, imageView7);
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
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName turns i into a full
        // package:id/name string for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(i)));
    }

    public static ControlPanelBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static ControlPanelBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflated with attachToRoot false so the parent only supplies layout parameters. Adding
        // to the parent happens below, so z set to true requires a non-null viewGroup.
        View inflate = layoutInflater.inflate(R.layout.activity_control_panel, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    /**
     * Returns the same LinearLayout as getRootView; either accessor can be used.
     */
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public LinearLayout getRootView() {
        return this.rootView;
    }
}
