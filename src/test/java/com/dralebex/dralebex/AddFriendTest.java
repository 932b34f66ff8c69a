/*
 * Robolectric tests of the add-friend page, which is reached from the friends page's header add
 * button. search types an account and presses Enter; results are read as rows built by the result
 * list's adapter. The FriendsTest helpers until and call poll for a condition and send requests
 * with a user's token, so each step is also checked on the server side. The tests cover adding a
 * friend, adding someone already a friend, a search with no match, and a scanned QR code that is
 * or isn't the app's own.
 */
package com.dralebex.dralebex;

import static com.dralebex.dralebex.DeviceSteps.lastToast;
import static com.dralebex.dralebex.FriendsTest.call;
import static com.dralebex.dralebex.FriendsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.model.QrCodePayload;
import app.model.UserAccount;

import com.dralebex.dralebex.view.AddFriendActivity;
import com.dralebex.dralebex.view.FriendsActivity;
import com.renvovio.libscan.activity.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Add a friend by searching an account or by a scanned user QR code. */
@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {
    /**
     * Set by open(), which each test calls before search or result.
     */
    private AddFriendActivity activity;
    private ListView results;

    /**
     * The add page is built from the intent the friends page started, so it gets whatever extras
     * that click puts in.
     */
    private void open() {
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        friends.findViewById(R.id.ic_header_add).performClick();
        Intent next = shadowOf(friends).getNextStartedActivity();
        activity = Robolectric.buildActivity(AddFriendActivity.class, next).setup().get();
        results = activity.findViewById(R.id.resultListView);
    }

    /** Types the account and presses Enter, as the keyboard would. */
    private void search(String account) throws Exception {
        EditText field = activity.findViewById(R.id.accountEditText);
        field.setText(account);
        field.requestFocus();
        // Focus is recorded both on the field and in the shadow activity, so code that reads the
        // current focus finds the field when Enter arrives.
        shadowOf(activity).setCurrentFocus(field);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * With no view to reuse, the adapter builds the row for that position, so it shows the
     * adapter's data at the time of the call.
     */
    private View result(int position) {
        return results.getAdapter().getView(position, null, results);
    }

    @Test
    public void searchAndAddSendsARequest() throws Exception {
        FriendsTest.User me = FriendsTest.me("gil");
        FriendsTest.User hal = new FriendsTest.User("hal");
        open();
        search(hal.name);
        // Search results arrive after a request, so the test waits for exactly one row.
        until(() -> results.getAdapter().getCount() == 1);
        // A row shows the account's mail address, here the name followed by @mail.example.
        assertEquals(hal.name + "@mail.example", ((TextView) result(0).findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.no_data_tv).getVisibility());
        result(0).findViewById(R.id.addButton).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.add_successful),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.send_request_tv)).getText().toString());
        // hal's pending friend requests, fetched with hal's token, must name the searching user.
        assertTrue(call(hal.token, "GET", "v1/api/add/friend/share", null).toString().contains(me.name));

        // the same account again, once a friend
        call(hal.token, "POST", "v1/api/device/app/share", "{\"suid\":" + me.id + "}");
        // Same row, clicked again after the share request made the two friends; the toast is
        // already_friend formatted with hal's name.
        result(0).findViewById(R.id.addButton).performClick();
        until(() -> activity.getString(R.string.already_friend, hal.name).equals(lastToast()));

        // an account nobody has
        search("nobody" + System.nanoTime());
        // An empty search shows the no_data view with the no_data text and leaves the adapter with
        // no rows.
        until(() -> activity.findViewById(R.id.no_data_tv).getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_data), ((TextView) activity.findViewById(R.id.no_data_tv)).getText().toString());
    }

    @Test
    public void scannedUserCodeSearchesItsAccount() throws Exception {
        FriendsTest.me("ida");
        FriendsTest.User jon = new FriendsTest.User("jon");
        open();
        activity.findViewById(R.id.acceptImageView).performClick();
        // The scan button starts the scanner for a result; that intent is captured so a result can
        // be sent back to it.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Only jon's id and name are filled; the other fields are empty strings or zeros. The page
        // must read the account back out of the encoded payload.
        UserAccount account = new UserAccount(jon.id, jon.name, "", "", "", 0, 0, 0);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("result", QrCodePayload.encode(1000, QrCodePayload.toUserDataJson(account))));
        // The scanned account fills the search field and starts a search with no Enter press.
        assertEquals(jon.name, ((EditText) activity.findViewById(R.id.accountEditText)).getText().toString());
        until(() -> results.getAdapter().getCount() == 1);
        assertEquals(jon.name + "@mail.example", ((TextView) result(0).findViewById(R.id.nameTextView)).getText().toString());

        // a code that is not the app's
        activity.findViewById(R.id.acceptImageView).performClick();
        scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A plain web address is not the app's payload, so no search runs and the unknown_qrcode
        // toast shows.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "http://example.com/x"));
        assertEquals(activity.getString(R.string.unknown_qrcode), lastToast());
    }
}
