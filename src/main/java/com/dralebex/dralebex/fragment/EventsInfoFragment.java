/*
 * Shows one day's event records in a swipe-to-refresh RecyclerView, loading them through a
 * GroupMessagePresenter that calls back into the EventsInfoView methods of this fragment.
 * onCreateView turns the time, total and index arguments into a MessageDate and creates the
 * presenter. onViewCreated wires the refresh gesture and installs either the kept
 * RecordListAdapter or a placeholder until the first data callback creates the real adapter.
 * Clicks, long presses and load-more requests from the adapter all arrive through one
 * RecordActionListener and lead to viewers, dialogs, deletion, renaming or paging. Counts,
 * deletions, renames and video downloads are passed up to the parent when it is a
 * ServerMessageFragment.
 */
package com.dralebex.dralebex.fragment;

import app.media.AppUtils;
import app.media.DateUtils;
import app.media.PermissionChecker;
import app.message.EventInfo;
import app.model.PushMessage;
import app.presenter.GroupMessagePresenter;
import app.ui.binding.CloudInfoBinding;
import app.ui.list.PlaceholderAdapter;
import app.ui.list.RecordActionListener;
import app.ui.list.RecordListAdapter;

import contract.EventsInfoView;

import message.date.MessageDate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.view.ImageActivity;
import com.dralebex.dralebex.view.LiveViewBaseActivity;
import com.dralebex.dralebex.view.VideoActivity;
import com.dralebex.dralebex.widget.ArcProgressView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EventsInfoFragment extends Fragment implements EventsInfoView {
    /**
     * Argument keys read in onCreateView; the index is this page's position, later reported back
     * to the parent in noticeUpdateParentFragment.
     */
    public final static String ARGUMENT_TIME = "time";
    public final static String ARGUMENT_TOTAL = "total";
    public final static String ARGUMENT_INDEX = "index";
    private final String TAG = EventsInfoFragment.class.getSimpleName();
    /**
     * Null until the first showRefreshData or showLoadMoreData call creates it; it is not cleared
     * in onDestroyView, so a recreated view reattaches the loaded data in onViewCreated.
     */
    private RecordListAdapter messageEventsAdapter = null;
    /**
     * Created for each view in onCreateView and cleared and nulled in onDestroyView, which is why
     * the callbacks check it for null.
     */
    private GroupMessagePresenter presenter;
    private MessageDate dateEntity;
    private int index;
    private CloudInfoBinding binding;
    private RecordActionListener<EventInfo> adapterInterface;

    /**
     * Looks up the page by the tag form FragmentPagerAdapter gives its pages, e.g. parentId 7 and
     * position 2 give "android:switcher:7:2"; when no such child is attached it returns a new
     * instance that has no arguments set.
     */
    public static EventsInfoFragment getFragmentByTag(Fragment parentFragment, int parentId, int position) {
        String name = "android:switcher:" + parentId + ":" + position;
        EventsInfoFragment fragment = (EventsInfoFragment) parentFragment.getChildFragmentManager().findFragmentByTag(name);
        if (fragment == null) {
            fragment = new EventsInfoFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = CloudInfoBinding.inflate(inflater, container, false);
        // Arguments must be set before the view is created; a missing total or index reads as 0.
        String time = getArguments().getString(ARGUMENT_TIME);
        int total = getArguments().getInt(ARGUMENT_TOTAL, 0);
        index = getArguments().getInt(ARGUMENT_INDEX);
        dateEntity = new MessageDate(time, total);
        presenter = new GroupMessagePresenter(this);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initAdapterInterface();
        // Turns off the cross-fade RecyclerView plays when an item changes, so repeated item
        // updates redraw in place.
        if (binding.recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) binding.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        binding.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    presenter.refresh(dateEntity);
                }
            }
        });
        // Until data has arrived a PlaceholderAdapter fills the slot; showRefreshData or
        // showLoadMoreData later swaps in the real adapter.
        if (messageEventsAdapter != null) {
            binding.recyclerView.setAdapter(messageEventsAdapter);
        } else {
            binding.recyclerView.setAdapter(new PlaceholderAdapter());
        }
    }

    private void initAdapterInterface() {
        adapterInterface = new RecordActionListener<EventInfo>() {
            @Override
            public void onActionClick(final int position) {
                // Scoped storage needs no write permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy() == false) {
                    if (messageEventsAdapter != null) {
                        EventInfo entity = messageEventsAdapter.getItemAt(position);
                        downLoadVideo(entity);
                    }
                } else {
                    // Without storage permission the request goes out with request code 1 and this
                    // click is dropped, so the user has to tap again after granting.
                    if (!PermissionChecker.hasStoragePermission(getContext())) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        return;
                    }
                    if (messageEventsAdapter != null) {
                        EventInfo entity = messageEventsAdapter.getItemAt(position);
                        downLoadVideo(entity);
                    }
                }
            }

            @Override
            public void onItemClick(int position) {
                if (messageEventsAdapter != null) {
                    Intent intent = new Intent(getActivity(), ImageActivity.class);
                    EventInfo entity = messageEventsAdapter.getItemAt(position);
                    // The whole item list goes to ImageActivity as a Serializable extra, with the
                    // tapped item's image URL and position, so the viewer can page through every
                    // image of this day.
                    intent.putExtra("images", (Serializable) messageEventsAdapter.getItems());
                    intent.putExtra("url", entity.getImageUrl());
                    intent.putExtra("position", position);
                    getActivity().startActivity(intent);
                }
            }

            @Override
            public void onFileSelected(String deviceId) {
                if (!TextUtils.isEmpty(deviceId)) {
                    // Only a non-negative index from App.getDeviceIndex opens the live view, using
                    // that App.deviceList entry's orientation and device.
                    int deviceIndex = App.getDeviceIndex(deviceId);
                    if (deviceIndex >= 0) {
                        LiveViewBaseActivity.gotoLiveActivity(getActivity(), App.deviceList.get(deviceIndex).getOrientation(), App.deviceList.get(deviceIndex).getDevice(), 0, deviceIndex, null);
                    }
                }
            }

            @Override
            public void onLoadMore() {
                loadMore();
            }

            @Override
            public void onItemLongClick(EventInfo info) {
                onLongPress(info);
            }
        };
    }

    private void onLongPress(final EventInfo info) {
        // Messages from a person without media can be renamed as well as deleted
        if (!TextUtils.isEmpty(info.getEventUserId()) && info.getMediaInfo() == null) {
            final Dialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_Dialog).create();
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_messages, null);
            TextView rename = (TextView) view.findViewById(R.id.dialog_markss);
            TextView delete = (TextView) view.findViewById(R.id.dialog_delete);
            TextView cancel = (TextView) view.findViewById(R.id.dialog_quit);
            rename.setText(R.string.edit_marks);
            delete.setText(R.string.delete_person_message_info);
            rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    showRenameDialog(info);
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.deleteMessage(info.getId());
                    }
                    dialog.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            // The custom layout is set after show(), so it replaces the content the AlertDialog
            // builds when it is shown.
            dialog.setContentView(view);
        } else {
            // Any other message, one with no event user id or one carrying media, only gets a
            // delete confirmation.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog).create();
            View dialogView = getLayoutInflater().inflate(R.layout.common_dialog, null);
            TextView title = (TextView) dialogView.findViewById(R.id.tv_title);
            Button cancel = (Button) dialogView.findViewById(R.id.btn_cancel);
            Button ok = (Button) dialogView.findViewById(R.id.btn_ok);
            title.setText(R.string.dialog_item_message_delete_single);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.deleteMessage(info.getId());
                    }
                    dialog.cancel();
                }
            });
            dialog.show();
            dialog.setContentView(dialogView);
        }
    }

    private void showRenameDialog(final EventInfo info) {
        // The current display text becomes the field's hint, so an untouched field reads as an
        // empty string rather than the old name.
        final String markName = PushMessage.resolveText(info.getUid(), info.getMediaInfo(), info.getRemarks());
        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_Dialog).create();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_one, null);
        View linear = view.findViewById(R.id.one_linear);
        View linear_second = view.findViewById(R.id.one_linear_second);
        Button ok = (Button) view.findViewById(R.id.common_ok);
        View divideLine = view.findViewById(R.id.divide_line);
        divideLine.setVisibility(View.VISIBLE);
        Button cancel = (Button) view.findViewById(R.id.common_cancel);
        TextView title = (TextView) view.findViewById(R.id.rename_title);
        final EditText name = (EditText) view.findViewById(R.id.one_name);
        linear_second.setVisibility(View.GONE);
        linear.setVisibility(View.VISIBLE);
        ok.setText(R.string.dialog_text_ok);
        title.setText(R.string.rename_device_name_title);
        name.setHint(markName);
        name.setBackgroundResource(R.drawable.edit_underline_back);
        // The dialog rides on the cancel button's tag and is read back from the clicked view in
        // its listener.
        cancel.setTag(dialog);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog1 = (AlertDialog) view.getTag();
                dialog1.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: empty text clears the remark through the parent and closes;
                // more than 32 characters, or text that AppUtils.sanitize would change, shows a
                // toast and keeps the dialog open; text equal to the current name just closes;
                // anything else is sent to the parent as the new remark.
                String mark = name.getText().toString();
                if ("".equals(mark)) {
                    if (getParentFragment() instanceof ServerMessageFragment) {
                        ((ServerMessageFragment) getParentFragment()).renameMarks(info.getUid(), info.getEventUserId(), info.getMemberType(), "");
                    }
                    dialog.dismiss();
                    return;
                } else if (mark.length() > 32) {
                    // The toast's format string is filled with the 32-character limit.
                    App.showToast(String.format(EventsInfoFragment.this.getString(R.string.toast_rename_device_name), 32));
                    return;
                } else if (!mark.equals(AppUtils.sanitize(mark))) {
                    App.showToast(EventsInfoFragment.this.getString(R.string.toast_rename_device_name_other));
                    return;
                } else if (mark.equals(markName)) {
                    dialog.dismiss();
                    return;
                } else {
                    if (getParentFragment() instanceof ServerMessageFragment) {
                        ((ServerMessageFragment) getParentFragment()).renameMarks(info.getUid(), info.getEventUserId(), info.getMemberType(), mark);
                    }
                    dialog.cancel();
                }
            }
        });
        dialog.show();
        // Let the soft keyboard show for the EditText
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        dialog.setContentView(view);
    }

    @Override
    public void onDestroyView() {
        // Detaches the presenter and drops the binding so later callbacks see null; the adapter is
        // kept for the next view.
        super.onDestroyView();
        if (presenter != null) {
            presenter.clearView();
            presenter = null;
        }
        binding = null;
    }

    @Override
    public void showRefreshStatus() {

    }

    @Override
    public void dissmissRefreshStatus() {
        // Stops the spinner started by refreshData or by the swipe gesture.
        binding.refreshLayout.setRefreshing(false);
    }

    @Override
    public void showRefreshData(List<EventInfo> list, long code, int status, int total) {
        // A null list is treated as empty; the first result creates the adapter and replaces the
        // placeholder, later ones replace its items.
        List<EventInfo> _list = list == null ? new ArrayList<EventInfo>() : list;
        if (messageEventsAdapter == null) {
            messageEventsAdapter = new RecordListAdapter(getContext(), adapterInterface);
            messageEventsAdapter.setItems(_list, code, status, total);
            binding.recyclerView.setAdapter(messageEventsAdapter);
        } else {
            messageEventsAdapter.setItems(_list, code, status, total);
        }
        // Only the page whose date equals today reports the adapter's item count and the server
        // total to the parent.
        if (DateUtils.getToday().equals(dateEntity.getDate())) {
            Fragment parent = getParentFragment();
            if (parent instanceof ServerMessageFragment) {
                ((ServerMessageFragment) parent).todayShowDateInfo(messageEventsAdapter.getItemCount(), total);
            }
        }
    }

    @Override
    public void showLoadMoreData(List<EventInfo> list, long code, int status, int total) {
        List<EventInfo> _list = list == null ? new ArrayList<EventInfo>() : list;
        if (messageEventsAdapter == null) {
            messageEventsAdapter = new RecordListAdapter(getContext(), adapterInterface);
            // appendItems is also told whether this page is today's date.
            messageEventsAdapter.appendItems(_list, code, status, total, dateEntity.getDate().equals(DateUtils.getToday()));
            binding.recyclerView.setAdapter(messageEventsAdapter);
        } else {
            messageEventsAdapter.appendItems(_list, code, status, total, dateEntity.getDate().equals(DateUtils.getToday()));
        }
    }

    @Override
    public void onDeleteMessage(boolean isSuccess, long id) {
        // On success the row is removed from the adapter by id and the date entity and id go to
        // presenter.updateParentFragment; on failure only a toast is shown.
        if (isSuccess) {
            if (messageEventsAdapter != null) {
                messageEventsAdapter.removeItemById(id);
            }
            if (presenter != null) {
                presenter.updateParentFragment(dateEntity, id);
            }
        } else {
            App.showToast(getString(R.string.du_delete_fail));
        }
    }

    @Override
    public void noticeUpdateParentFragment(MessageDate entity) {
        // Reports this page's index, the entity given by the presenter and the adapter's current
        // item count to the parent.
        Fragment parent = getParentFragment();
        if (parent instanceof ServerMessageFragment) {
            ((ServerMessageFragment) parent).updateFragmentDateInfo(index, entity, messageEventsAdapter.getItemCount());
        }
    }

    public void loadMore() {
        if (presenter != null) {
            // Paging continues after the adapter's last item for this page's date.
            presenter.loadMore(dateEntity, messageEventsAdapter.getLastItem());
        }
    }

    private void downLoadVideo(EventInfo entity) {
        // Entries without a video file are ignored; when resolveLocalFile() returns true the file
        // plays in VideoActivity by its path, otherwise the parent is asked to download it.
        if (entity != null && entity.getVideoFile() != null) {
            if (entity.getVideoFile().resolveLocalFile()) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("EXTRA_PATH", entity.getVideoFile().getPath());
                startActivity(intent);
            } else {
                Fragment parent = getParentFragment();
                if (parent instanceof ServerMessageFragment) {
                    ((ServerMessageFragment) parent).downLoadVideo(entity);
                }
            }
        }

    }

    /**
     * Applies a changed remark to the matching rows; does nothing before the adapter exists.
     */
    public void updateMemoryData(String uid, String eventId, int memberType, String markName) {
        if (messageEventsAdapter != null) {
            messageEventsAdapter.updateRemark(uid, eventId, memberType, markName);
        }
    }

    /**
     * Rebinds only the progress view of the row for info, and only when that row has a bound view
     * holder; unknown or off-screen items are skipped.
     */
    public void updateItem(EventInfo info) {
        if (messageEventsAdapter != null && binding != null) {
            int index = messageEventsAdapter.indexOfItem(info);
            if (index >= 0 && binding.recyclerView.findViewHolderForAdapterPosition(index) != null) {
                ArcProgressView progress = (ArcProgressView) binding.recyclerView.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.item_progress);
                messageEventsAdapter.bindProgress(progress, info);
            }
        }
    }

    /**
     * Shows the refresh spinner before reloading, and does nothing once the view is gone.
     */
    public void refreshData() {
        if (binding != null) {
            binding.refreshLayout.setRefreshing(true);
            if (presenter != null) {
                presenter.refresh(dateEntity);
            }
        }
    }

    public void refreshDataNoAnimation() {
        // Reloads without the spinner and without needing a view.
        if (presenter != null) {
            presenter.refresh(dateEntity);
        }
    }

    public void scrollToTop() {
        if (binding != null) {
            // Smooth-scrolls to the first row, only while a view exists.
            binding.recyclerView.smoothScrollToPosition(0);
        }
    }
}
