/*
 * Builds the account tab: onCreateView inflates the layout, keeps the two header text views and
 * makes this fragment the click listener of six rows and buttons. onResume fills the header from
 * the account cached on the App singleton each time the tab comes back into view. onClick maps
 * each clicked id either to a screen to open or to logout.
 */
package com.dralebex.dralebex.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.view.AboutActivity;
import com.dralebex.dralebex.view.FeedBackActivity;
import com.dralebex.dralebex.view.FriendsActivity;
import com.dralebex.dralebex.view.LoginActivity;
import com.dralebex.dralebex.view.OrderActivity;
import com.dralebex.dralebex.view.UserActivity;

import app.api.ApiManager;
import app.model.UserAccount;

/**
 * The "Mine" tab of MainActivity: the signed-in account, and the entries to the profile, friends,
 * orders, feedback and about screens, and log out.
 */
public class MineFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView and read in onResume, which runs once the view exists.
     */
    private TextView tvName;
    private TextView tvAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to container.
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        tvName = view.findViewById(R.id.tv_mine_name);
        tvAccount = view.findViewById(R.id.tv_mine_account);
        // All six targets share this fragment as listener and are told apart by id in onClick.
        view.findViewById(R.id.lt_mine_user).setOnClickListener(this);
        view.findViewById(R.id.lt_mine_friends).setOnClickListener(this);
        view.findViewById(R.id.lt_mine_orders).setOnClickListener(this);
        view.findViewById(R.id.lt_mine_feedback).setOnClickListener(this);
        view.findViewById(R.id.lt_mine_about).setOnClickListener(this);
        view.findViewById(R.id.btn_mine_logout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cached user is refreshed by the user-info reply and by the profile screen.
        UserAccount user = App.getInstance().getUserAccount();
        // With no cached account the header keeps whatever text the layout or an earlier resume
        // put there.
        if (user != null) {
            tvName.setText(user.getNickname());
            tvAccount.setText(user.getAvatarUrl());
        }
    }

    @Override
    public void onClick(View v) {
        // The six ids registered in onCreateView each have a case; any other id falls through the
        // switch and does nothing.
        switch (v.getId()) {
            case R.id.lt_mine_user:
                startActivity(new Intent(getActivity(), UserActivity.class));
                break;
            case R.id.lt_mine_friends:
                startActivity(new Intent(getActivity(), FriendsActivity.class));
                break;
            case R.id.lt_mine_orders:
                startActivity(new Intent(getActivity(), OrderActivity.class));
                break;
            case R.id.lt_mine_feedback:
                Intent intent = new Intent(getActivity(), FeedBackActivity.class);
                // The feedback screen is the one entry here started with an extra, its type set to
                // TYPE_FEEDBACK_OTHER.
                intent.putExtra("type", FeedBackActivity.TYPE_FEEDBACK_OTHER);
                startActivity(intent);
                break;
            case R.id.lt_mine_about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
                break;
            case R.id.btn_mine_logout:
                logout();
                break;
        }
    }

    /**
     * Tells the server the session ends, then clears it locally and returns to the login screen
     * without waiting for the reply.
     */
    private void logout() {
        UserAccount user = App.getInstance().getUserAccount();
        // A missing account sends an empty name instead of failing, so logout still goes ahead
        // with the stored login token.
        ApiManager.getInstance().logout(user == null ? "" : user.getNickname(), LoginActivity.getLoginToken());
        App.getInstance().logoutFromActivity(getActivity(), null);
    }
}
