/*
 * Shows the user's cloud device items in a swipe-to-refresh list and reloads them from ApiManager
 * on open, on swipe and after a successful authority transfer. Tapping an item opens a purchase
 * popup whose confirm starts ContinuePayActivity for that item. The transfer button is shown only
 * when a loaded list has both active and inactive items. The button sends the current items to
 * AuthorityTransferActivity through an activity-result launcher.
 */
package com.dralebex.dralebex.fragment;

import app.api.ApiManager;
import app.model.DeviceItem;
import databinding.CloudAudioBinding;
import app.ui.list.ToggleItemAdapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.dialog.xpopup.BuyConfirmListener;
import com.dralebex.dralebex.dialog.xpopup.CustomPopupCloudBuyAlert;
import com.lxj.xpopup.XPopup;
import com.dralebex.dralebex.view.AuthorityTransferActivity;
import com.dralebex.dralebex.view.ContinuePayActivity;
import com.trello.rxlifecycle3.android.FragmentEvent;
import com.trello.rxlifecycle3.components.support.RxFragment;

import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.util.List;

import rx.RxViews;

public class CloudAudioFragment extends RxFragment {

    private ToggleItemAdapter adapter;

    private CloudAudioBinding binding;

    /**
     * On RESULT_OK the transfer button is hidden and the list reloaded.
     */
    private ActivityResultLauncher<Intent> startTransferAuthorityActivity;

    private void getListData() {
        // The spinner is shown for both the first load and swipe refreshes, and every callback
        // path below turns it off.
        binding.swipeRefreshLayout.setRefreshing(true);
        // bindUntilEvent(DESTROY_VIEW) ends the request when the view is destroyed, so the
        // callbacks don't reach the binding after onDestroyView clears it.
        ApiManager.getInstance().getCloudAudioList(1, bindUntilEvent(FragmentEvent.DESTROY_VIEW),
                new ApiManager.ResultCallback<List<DeviceItem>, String>() {
                    @Override
                    public void onError(String message) {
                        binding.swipeRefreshLayout.setRefreshing(false);
                        App.showToast(getString(R.string.unknow_error));
                    }

                    @Override
                    public void onSuccess(List<DeviceItem> items) {
                        adapter.replaceItems(items);
                        // The transfer button is shown only when the list mixes active and inactive items
                        if (items.size()>1) {
                            // The loop returns as soon as both kinds are seen: for active,
                            // inactive, active it returns at the second item.
                            boolean hasActive = false;
                            boolean hasDisActive = false;
                            for (DeviceItem d:items) {
                                if (d.isActive()) {
                                    hasActive = true;
                                } else {
                                    hasDisActive = true;
                                }
                                if (hasActive && hasDisActive) {
                                    binding.transferButton.setVisibility(View.VISIBLE);
                                    binding.swipeRefreshLayout.setRefreshing(false);
                                    return;
                                }
                            }
                            binding.transferButton.setVisibility(View.GONE);
                            binding.swipeRefreshLayout.setRefreshing(false);
                          return;
                        }
                        // An empty or single-item list can't mix states, so the button stays
                        // hidden.
                        binding.transferButton.setVisibility(View.GONE);
                        binding.swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = CloudAudioBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListData();
        adapter = new ToggleItemAdapter(new ToggleItemAdapter.OnItemClickListener() {
            @Override
            public void onClick(DeviceItem item) {
                // Each tap builds a new popup. Confirming opens ContinuePayActivity with type 1
                // and the tapped item's uuid, then dismisses the popup.
                CustomPopupCloudBuyAlert popup = new CustomPopupCloudBuyAlert(getActivity());
                popup.setListener(new BuyConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(getContext(), ContinuePayActivity.class);
                        intent.putExtra("type", 1);
                        intent.putExtra("uid", item.getUuid());
                        startActivity(intent);
                        popup.dismiss();
                    }
                });
                new XPopup.Builder(getContext()).d(true).asCustom(popup).show();
            }
        });
        // Registration happens in onViewCreated, before the fragment reaches STARTED, as the
        // Activity Result API requires.
        startTransferAuthorityActivity=registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // Other result codes leave the list and the button unchanged.
                if(result.getResultCode()==Activity.RESULT_OK){
                    binding.transferButton.setVisibility(View.GONE);
                    getListData();
                }
            }
        });
        binding.recyclerView.setAdapter(adapter);
        binding.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getListData();
            }
        });
        RxViews.clicks(binding.transferButton).subscribe(new Consumer<View>() {
            @Override
            public void accept(View view) {
                Intent intent = new Intent(getContext(), AuthorityTransferActivity.class);
                // Sends the current adapter items. The cast needs the list returned by getItems to
                // be Serializable, or it throws ClassCastException.
                intent.putExtra("data", (Serializable) adapter.getItems());
                startTransferAuthorityActivity.launch(intent);
            }
        });
    }

}
