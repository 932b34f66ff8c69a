/*
 * Builds and edits the ControlButton list that ButtonGridAdapter shows as a three-column grid.
 * buildMenuItems and buildMenuItemsWithButton create a new list that starts with record (type 4)
 * and photo (type 5), then add entries chosen by deviceType and by whether treasureId is empty or
 * contains "Video_intercom". addMenuItems and setupMenuItems change a caller's list in place and
 * tell the adapter which positions moved. Each path strips or inserts the type -100 filler so the
 * last real entry ends a row where it can. createActionFilter separately gathers a set of
 * broadcast actions into one IntentFilter.
 */
package app.media;

import com.dralebex.dralebex.R;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import app.model.DeviceInfo;
import app.model.ControlButton;
import app.ui.list.ButtonGridAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds and edits the grid of ControlButton entries. An entry whose type is -100 is a
 * filler placeholder that pads the grid towards a multiple of three columns.
 */
public class MenuItemBuilder {
    /**
     * Appends the type 8 resolution entry, which is the only entry that receives isIwaterIplay,
     * removes every filler, then pads again. Example: three real entries plus a filler become four
     * real entries after the append and the removal; when the adapter is not editing, 4 % 3 is 1,
     * so one filler goes in at index 3 and the list ends with five. A null list does nothing, and
     * a null adapter skips both the padding and the notifications.
     */
    public static void addMenuItems(List<ControlButton> navModel, ButtonGridAdapter treasureChestAdapter, boolean isIwaterIplay) {
        if (navModel != null) {
            navModel.add(new ControlButton(R.drawable.ic_menu_resolution, R.drawable.ic_menu_resolution_on, R.string.menu_resolution, 8, isIwaterIplay));
            // Walking from the end keeps the indices still to visit valid after remove(i); walking
            // forwards would skip the entry that slides into a removed slot.
            for (int i = navModel.size() - 1; i >= 0; i--) {

                ControlButton menu = navModel.get(i);
                if (menu.getType() == -100) {

                    navModel.remove(i);
                }

            }

            if (treasureChestAdapter != null) {
                // While the adapter is editing, no filler is added, so the grid shows only real
                // entries.
                if (treasureChestAdapter.isEditing()) {
                    treasureChestAdapter.notifyDataSetChanged();
                } else {

                    if (navModel.size() > 3) {
                        // The two remainder tests together mean "not a multiple of three"; lists
                        // of three or fewer are never padded.
                        if (navModel.size() % 3 == 1 || navModel.size() % 3 == 2) {
                            // Inserting at size - 1 puts the filler just before the last entry.
                            // With five entries it lands at index 4 and the last entry moves to
                            // the third column. With four entries the last row still has one empty
                            // cell, because only one filler is ever added.
                            navModel.add(navModel.size() - 1, new ControlButton(R.color.transparent, R.color.transparent, R.string.text_sound_series, -100, false));
                        }
                    }
                }

                treasureChestAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Adds the type 6 sound-original entry and the type 3 talk entry only when treasureId is empty
     * or contains "Video_intercom"; otherwise nothing is added, but the filler is still reworked.
     * DeviceInfo.isSupportedType picks the talk icons: either one drawable for both states or a
     * separate off and on mipmap. A null treasureId counts as empty, since TextUtils.isEmpty
     * returns true for null.
     */
    public static void setupMenuItems(List<ControlButton> navModel, ButtonGridAdapter mCommitteeList, String deviceType, String treasureId) {
        // Update the menu items in the adapter
        if (navModel.size() >= 2) {

            if (TextUtils.isEmpty(treasureId)) {
                if (DeviceInfo.isSupportedType(deviceType)) {
                    navModel.add(2, new ControlButton(R.drawable.img_change_default, R.drawable.img_change_default, R.string.text_sound_original, 6, false));
                    navModel.add(3, new ControlButton(R.drawable.ic_menu_talk, R.drawable.ic_menu_talk, R.string.menu_talk, 3, false));
                } else {
                    navModel.add(2, new ControlButton(R.drawable.img_change_default, R.drawable.img_change_default, R.string.text_sound_original, 6, false));
                    navModel.add(3, new ControlButton(R.mipmap.ic_menu_talk_off, R.mipmap.ic_menu_talk_on, R.string.menu_talk, 3, false));
                }

            } else {
                if (treasureId.contains("Video_intercom")) {
                    if (DeviceInfo.isSupportedType(deviceType)) {
                        navModel.add(2, new ControlButton(R.drawable.img_change_default, R.drawable.img_change_default, R.string.text_sound_original, 6, false));
                        navModel.add(3, new ControlButton(R.drawable.ic_menu_talk, R.drawable.ic_menu_talk, R.string.menu_talk, 3, false));

                    } else {
                        navModel.add(2, new ControlButton(R.drawable.img_change_default, R.drawable.img_change_default, R.string.text_sound_original, 6, false));
                        navModel.add(3, new ControlButton(R.mipmap.ic_menu_talk_off, R.mipmap.ic_menu_talk_on, R.string.menu_talk, 3, false));
                    }
                }
            }
            // This test repeats the insert test, so the adapter hears about positions 2 and 3 only
            // when they really received entries.
            if (TextUtils.isEmpty(treasureId) || treasureId.contains("Video_intercom")) {
                mCommitteeList.notifyItemInserted(2);
                mCommitteeList.notifyItemInserted(3);
            }

            // Only the first filler is found and removed. Lists built and edited by this class
            // hold at most one filler, so this clears it before padding again.
            int removeIndex = -1;
            for (int i = 0; i < navModel.size(); i++) {

                ControlButton menu = navModel.get(i);
                if (menu.getType() == -100) {
                    removeIndex = i;
                    break;
                }

            }

            if (removeIndex > -1) {
                navModel.remove(removeIndex);
                mCommitteeList.notifyItemRemoved(removeIndex);
            }
            // Unlike addMenuItems, padding here ignores the adapter's editing state. Example:
            // three real entries plus a filler gain two inserts (6) and lose the filler (5); 5 % 3
            // is 2, so a filler goes in at index 4, the size becomes 6, and position 6 - 2 = 4 is
            // reported.
            if (navModel.size() > 3 && navModel.size() % 3 != 0) {
                navModel.add(navModel.size() - 1, new ControlButton(R.color.transparent, R.color.transparent, R.string.text_sound_series, -100, false));
                mCommitteeList.notifyItemInserted(navModel.size() - 2);
            }

            // Inserts and removals shift the positions of existing entries, so the whole range is
            // marked changed to rebind them.
            mCommitteeList.notifyItemRangeChanged(0, navModel.size());

        } else {
            // With fewer than two entries, the pair is appended at the end and no filler work is
            // done, since such a list holds at most three entries afterwards.
            if (TextUtils.isEmpty(treasureId)) {
                if (DeviceInfo.isSupportedType(deviceType)) {
                    navModel.add(new ControlButton(R.drawable.img_change_default, R.drawable.img_change_default, R.string.text_sound_original, 6, false));
                    navModel.add(new ControlButton(R.drawable.ic_menu_talk, R.drawable.ic_menu_talk, R.string.menu_talk, 3, false));
                } else {
                    navModel.add(new ControlButton(R.drawable.img_change_default, R.drawable.img_change_default, R.string.text_sound_original, 6, false));
                    navModel.add(new ControlButton(R.mipmap.ic_menu_talk_off, R.mipmap.ic_menu_talk_on, R.string.menu_talk, 3, false));
                }

            } else {
                if (treasureId.contains("Video_intercom")) {
                    if (DeviceInfo.isSupportedType(deviceType)) {
                        navModel.add(new ControlButton(R.drawable.img_change_default, R.drawable.img_change_default, R.string.text_sound_original, 6, false));
                        navModel.add(new ControlButton(R.drawable.ic_menu_talk, R.drawable.ic_menu_talk, R.string.menu_talk, 3, false));

                    } else {
                        navModel.add(new ControlButton(R.drawable.img_change_default, R.drawable.img_change_default, R.string.text_sound_original, 6, false));
                        navModel.add(new ControlButton(R.mipmap.ic_menu_talk_off, R.mipmap.ic_menu_talk_on, R.string.menu_talk, 3, false));
                    }
                }
            }


            if (TextUtils.isEmpty(treasureId) || treasureId.contains("Video_intercom")) {
                // After the append, the two entries sit at size - 2 and size - 1; an empty list,
                // for example, reports positions 0 and 1.
                mCommitteeList.notifyItemInserted(navModel.size() - 2);
                mCommitteeList.notifyItemInserted(navModel.size() - 1);
            }
            mCommitteeList.notifyItemRangeChanged(0, navModel.size());
        }
    }

    /**
     * Returns a new list of two to five real entries plus an optional filler. deviceType must not
     * be null, because a switch on a null String throws NullPointerException. With an empty
     * treasureId, types "1", "5" and "6" add share (type 1); "2" adds share, unlock (type 2) and
     * rotate (type 7); "8" and "9" add unlock. With a treasureId, "2" always adds rotate, with
     * unlock before it only for "Video_intercom", and "8" and "9" add unlock only for
     * "Video_intercom".
     */
    public static List<ControlButton> buildMenuItems(String deviceType, String treasureId) {
        List<ControlButton> navModel = new ArrayList<>();
        navModel.add(new ControlButton(R.mipmap.ic_menu_record, R.mipmap.ic_menu_record_on, R.string.menu_record, 4, false));
        navModel.add(new ControlButton(R.drawable.ic_menu_photo, R.drawable.ic_menu_photo, R.string.menu_photo, 5, false));

        if (TextUtils.isEmpty(treasureId)) {
            switch (deviceType) {
                case "1":
                case "5":
                case "6":
                    navModel.add(new ControlButton(R.drawable.ic_menu_share, R.drawable.ic_menu_share, R.string.menu_share, 1, false));
                    break;
                case "2":
                    navModel.add(new ControlButton(R.drawable.ic_menu_share, R.drawable.ic_menu_share, R.string.menu_share, 1, false));
                    navModel.add(new ControlButton(R.drawable.ic_menu_unlock, R.drawable.ic_menu_unlock, R.string.menu_unlock, 2, false));
                    navModel.add(new ControlButton(R.mipmap.ic_menu_rotate, R.mipmap.ic_menu_rotate_on, R.string.menu_rotate, 7, false));
                    break;
                case "8":
                case "9":
                    navModel.add(new ControlButton(R.drawable.ic_menu_unlock, R.drawable.ic_menu_unlock, R.string.menu_unlock, 2, false));
                    break;
                default:
                    break;
            }
        } else {

            switch (deviceType) {
                case "2":
                    if (treasureId.contains("Video_intercom")) {
                        navModel.add(new ControlButton(R.drawable.ic_menu_unlock, R.drawable.ic_menu_unlock, R.string.menu_unlock, 2, false));
                    }


                    navModel.add(new ControlButton(R.mipmap.ic_menu_rotate, R.mipmap.ic_menu_rotate_on, R.string.menu_rotate, 7, false));
                    break;
                case "8":
                case "9":
                    if (treasureId.contains("Video_intercom")) {
                        navModel.add(new ControlButton(R.drawable.ic_menu_unlock, R.drawable.ic_menu_unlock, R.string.menu_unlock, 2, false));
                    }
                    break;
                default:
                    break;
            }
        }

        // If the last grid row is incomplete, insert a placeholder item (type -100) before the last item
        if (navModel.size() > 3) {
            // Example: deviceType "2" with an empty treasureId gives five entries; 5 % 3 is 2, so
            // the filler goes in at index 4 and rotate stays last at index 5.
            if (navModel.size() % 3 == 1 || navModel.size() % 3 == 2) {
                navModel.add(navModel.size() - 1, new ControlButton(R.color.transparent, R.color.transparent, R.string.text_sound_series, -100, false));
            }
        }

        return navModel;
    }

    /**
     * Also shows buttonRight when it is given. deviceType must not be null. Types "3" and "4" get
     * the entry with max 9 when treasureId is empty or contains "Video_intercom". Unlisted types
     * get entry 1 only when treasureId is empty.
     */
    public static List<ControlButton> buildMenuItemsWithButton(String deviceType, String treasureId, Button buttonRight) {
        List<ControlButton> navModel = new ArrayList<>();
        navModel.clear();
        navModel.add(new ControlButton(R.mipmap.ic_menu_record, R.mipmap.ic_menu_record_on, R.string.menu_record, 4, false));
        navModel.add(new ControlButton(R.drawable.ic_menu_photo, R.drawable.ic_menu_photo, R.string.menu_photo, 5, false));
        if (buttonRight != null) {
            buttonRight.setVisibility(View.VISIBLE);
        }
        // Unlike buildMenuItems, this method never adds a rotate entry.
        switch (deviceType) {
            case "2":
                // The break inside this branch ends the case, so with an empty treasureId the
                // "Video_intercom" test below is never reached and unlock is not added twice.
                if (TextUtils.isEmpty(treasureId)) {
                    navModel.add(new ControlButton(R.drawable.ic_menu_share, R.drawable.ic_menu_share, R.string.menu_share, 1, false));
                    navModel.add(new ControlButton(R.drawable.ic_menu_unlock, R.drawable.ic_menu_unlock, R.string.menu_unlock, 2, false));
                    break;
                }
                if (treasureId.contains("Video_intercom")) {
                    navModel.add(new ControlButton(R.drawable.ic_menu_unlock, R.drawable.ic_menu_unlock, R.string.menu_unlock, 2, false));
                }
                break;
            case "3":
            case "4":
                if (TextUtils.isEmpty(treasureId) || treasureId.contains("Video_intercom")) {
                    navModel.add(new ControlButton(R.mipmap.ic_menu_sound, R.mipmap.ic_menu_sound_off, R.string.menu_sound, 9, false));

                }
                break;
            case "8":
            case "9":
                if (TextUtils.isEmpty(treasureId)) {
                    navModel.add(new ControlButton(R.drawable.ic_menu_unlock, R.drawable.ic_menu_unlock, R.string.menu_unlock, 2, false));
                } else {
                    if (treasureId.contains("Video_intercom")) {
                        navModel.add(new ControlButton(R.drawable.ic_menu_unlock, R.drawable.ic_menu_unlock, R.string.menu_unlock, 2, false));
                    }
                }
                break;
            default:
                if (TextUtils.isEmpty(treasureId)) {
                    navModel.add(new ControlButton(R.drawable.ic_menu_share, R.drawable.ic_menu_share, R.string.menu_share, 1, false));
                }
                break;
        }

        // If the last grid row is incomplete, insert a placeholder item (type -100) before the last item
        if (navModel.size() > 3) {
            // Example: deviceType "2" with an empty treasureId gives four entries; 4 % 3 is 1, so
            // a filler goes in at index 3 and the list ends with five entries, with unlock last.
            // Every other pair of type and treasureId gives at most three entries and is not
            // padded.
            if (navModel.size() % 3 == 1 || navModel.size() % 3 == 2) {
                navModel.add(navModel.size() - 1, new ControlButton(R.color.transparent, R.color.transparent, R.string.text_sound_series, -100, false));
            }
        }

        return navModel;
    }


    // Builds the filter for the app's API responses, encode completion, phone state and connectivity changes
    public static IntentFilter createActionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GET_LIVE_TOKEN_RESPONSE");
        // This action string is the one Mp4Coder.broadcastFile sends after an MP4 has been
        // written.
        intentFilter.addAction("com.renvovio.cu80.Mp4Coder.ACTION_ON_VIDEO_ENCODE_COMPLETE");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GET_FRIENDS_BY_UID_RESPONSE");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT");
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_DIALOG_ACCEPT");
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        return intentFilter;
    }
}
