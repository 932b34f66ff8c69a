/*
 * Lets the user move authority from one device to another. The device list comes in through the
 * "data" extra. Two pickers share one adapter and one popup. The source picker offers active
 * devices and the target picker offers inactive ones. Each pick sets selectFromUid or selectToUid
 * and the matching label. Once both are set, the header's next button appears. A click on the view
 * with id content_left then shows a blocking wait dialog and calls ApiManager.transferAuthority.
 * The reply string decides whether the screen returns RESULT_OK or shows an error toast.
 */
package com.dralebex.dralebex.view;

import app.api.ApiManager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.trello.rxlifecycle3.android.ActivityEvent;

import app.media.AppUtils;
import app.model.DeviceItem;
import app.ui.binding.ListItemBinding;
import app.ui.list.SelectableListAdapter;
import popup.PopupHelper;
import rx.RxViews;

import java.util.ArrayList;
import java.util.List;

public class AuthorityTransferActivity extends BaseActivity implements View.OnClickListener, SelectableListAdapter.OnItemClickListener {

	private ListItemBinding binding;
	private List<DeviceItem> list;
	/**
	 * Holds the current popup so that opening another picker dismisses it first.
	 */
	private PopupHelper popupWindow;
	private SelectableListAdapter adapter;
	/**
	 * Uuids of the chosen source (active) and target (inactive) devices. An empty value means
	 * nothing has been picked yet, which keeps the next button hidden and blocks the transfer
	 * request.
	 */
	private String selectFromUid = "";
	private String selectToUid = "";

	/**
	 * Called both when the transfer answers and on destroy. It does nothing if no wait dialog was
	 * ever shown.
	 */
	private void cancelTimeout() {
		if (waitDialog != null) {
			waitDialog.cancel();
		}
	}

	private void showTonePopWindows(SelectableListAdapter adapter, View view) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		View layout = LayoutInflater.from(this).inflate(R.layout.layout_pop_list, null);
		RecyclerView pop_list = (RecyclerView) layout.findViewById(R.id.pop_list);
		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(RecyclerView.VERTICAL);
		pop_list.setLayoutManager(manager);
		pop_list.setAdapter(adapter);
		popupWindow = PopupHelper.TonePopupWindowBuilder.create(this, layout).build();
		// The popup is shifted up by 16 dp, converted to pixels for the screen density.
		popupWindow.showAt(view, 2, 2, 0, -AppUtils.dpToPx(this, 16.0F));
	}

	private AlertDialog waitDialog;

	private void showWaitDialog() {
		waitDialog = new AlertDialog.Builder(this, R.style.WaitDialog).create();
		View dialogView = LayoutInflater.from(this).inflate(R.layout.loading_bar, null);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.show();
		// Returning true for the back key consumes it, so neither back nor an outside tap can
		// dismiss the dialog while the request runs.
		waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		waitDialog.setContentView(dialogView);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.header_back) {
			finish();
		} else if (view.getId() == R.id.content_left) {
			// The request is sent only when both a source and a target have been picked. Otherwise
			// the click does nothing.
			if (!TextUtils.isEmpty(selectFromUid) && !TextUtils.isEmpty(selectToUid)) {
				showWaitDialog();
				// bindUntilEvent(DESTROY) disposes the request's subscription when this activity
				// is destroyed.
				ApiManager.getInstance().transferAuthority(selectFromUid, selectToUid, bindUntilEvent(ActivityEvent.DESTROY)
						, new ApiManager.ValueCallback2<String>() {
							@Override
							public void onResult(String s) {
								cancelTimeout();
								// The reply is matched ignoring case. "success" returns RESULT_OK
								// and closes the screen, the three known refusals each get their
								// own message, and any other reply gets a generic error.
								if ("success".equalsIgnoreCase(s)) {
									setResult(RESULT_OK);
									finish();
								} else if ("no opened".equalsIgnoreCase(s)) {
									App.showToast(getString(R.string.not_open_transfer));
								} else if ("no transfer".equalsIgnoreCase(s)) {
									App.showToast(getString(R.string.not_transfer_device));
								} else if ("exist user".equalsIgnoreCase(s)) {
									App.showToast(getString(R.string.has_transfer_device));
								} else {
									App.showToast(getString(R.string.transfer_error));
								}
							}
						});
			}
		} else if (view.getId() == R.id.content_left_title) {
			// The source picker lists only active devices, with the current source passed to
			// updateItems as the selection.
			List<DeviceItem> temps = new ArrayList<>();
			for (DeviceItem item : list) {
				if (item.isActive()) {
					temps.add(item);
				}
			}
			adapter.updateItems(selectFromUid, temps);
			showTonePopWindows(adapter, binding.contentLeft);
		} else if (view.getId() == R.id.content_right_title) {
			// The target picker lists only inactive devices. Because the adapter is shared, its
			// items are replaced each time a picker opens.
			List<DeviceItem> temps = new ArrayList<>();
			for (DeviceItem item : list) {
				if (!item.isActive()) {
					temps.add(item);
				}
			}
			adapter.updateItems(selectToUid, temps);
			showTonePopWindows(adapter, binding.contentRight);
		}
	}

	@SuppressLint("CheckResult")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = ListItemBinding.inflate(getLayoutInflater());
		setContentView(binding.getRootView());
		binding.header.contentLeft.setText(R.string.detail_next);
		// The next button stays hidden until both devices are chosen.
		binding.header.contentLeft.setVisibility(View.INVISIBLE);
		RxViews.clicks(binding.header.headerBack).subscribe(this::onClick);
		RxViews.clicks(binding.header.contentLeft).subscribe(this::onClick);
		RxViews.clicks(binding.contentLeft).subscribe(this::onClick);
		RxViews.clicks(binding.contentRight).subscribe(this::onClick);
		// The caller must pass the device list as a serializable extra under "data". The picker
		// loops iterate it, so a null list would fail there.
		list = (List<DeviceItem>) getIntent().getSerializableExtra("data");
		adapter = new SelectableListAdapter(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		binding = null;
		cancelTimeout();
	}

	@Override
	public void onClick(DeviceItem deviceItem) {
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
		// The picked item is looked up in the full list by uuid, and its active flag decides which
		// slot it fills. For example, picking an active device sets selectFromUid and the title. A
		// later inactive pick sets selectToUid and the subtitle, which then shows the next button.
		for (DeviceItem item : list) {
			if (deviceItem.getUuid().equals(item.getUuid())) {
				if (item.isActive()) {
					selectFromUid = deviceItem.getUuid();
					binding.titleText.setText(deviceItem.getName());
				} else {
					selectToUid = deviceItem.getUuid();
					binding.subtitleText.setText(deviceItem.getName());
				}
				// Only the first uuid match is used.
				break;
			}
		}
		if (!TextUtils.isEmpty(selectFromUid) && !TextUtils.isEmpty(selectToUid)) {
			binding.header.contentLeft.setVisibility(View.VISIBLE);
		}
	}
}
