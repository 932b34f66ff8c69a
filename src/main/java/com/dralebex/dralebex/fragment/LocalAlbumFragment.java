/*
 * Shows the media files found in the app's media directories as a grouped two-column grid that is
 * filled page by page from a LocalAlbumStore. Nothing loads until both the parent's flag and this
 * fragment's own visibility hint are true. A first-page load rescans the directories on a
 * background thread, replaces the store's contents, reads a page back and hands it to the main
 * thread, where it replaces or extends mediaGroupVos. The adapter reads mediaGroupVos directly,
 * and binding the footer requests the next page, so paging follows scrolling. Tapping an item
 * opens a viewer chosen by file type, and its delete button removes the file after confirmation.
 */
package com.dralebex.dralebex.fragment;

import app.media.FileUtils;
import app.media.PermissionChecker;
import app.model.MediaFile;
import app.model.MediaGroup;
import app.model.RecordingFile;
import app.storage.LocalAlbumStore;
import grouped.GroupedRecyclerAdapter;
import grouped.GroupedSpanSizeLookup;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.view.AudioPlayActivity;
import com.dralebex.dralebex.view.ImageActivity;
import com.dralebex.dralebex.view.VideoActivity;
import com.dralebex.dralebex.widget.SelectableRoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalAlbumFragment extends Fragment {

    private RecyclerView recyclerView;
    private LocalAlbumAdapter localAlbumAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LocalAlbumStore localAlbumDateBase;
    private ArrayList<MediaGroup> mediaGroupVos = new ArrayList<>();
    private String TAG = "LocalAlbumFragment>>";
    /**
     * Whether another page may exist, taken from the last applied load; the footer uses it to
     * choose between the loading and no-more views and to decide whether to fetch.
     */
    private boolean canLoad = true;
    /**
     * Index of the page being requested; 0 means a full rescan that replaces the list. The footer
     * increments it and refreshData resets it.
     */
    private int page = 0;
    /**
     * True from the start of a load until its result is applied on the main thread, so a second
     * footer bind does not start another page load meanwhile.
     */
    private boolean loading = false;
    /**
     * Incremented by every load; a result whose captured generation no longer matches is dropped,
     * so a slow earlier load cannot overwrite a newer one.
     */
    private int loadGeneration = 0;
    /**
     * Number of entries of any kind (directories and non-media files included) in the media
     * directories at the last rescan, lowered on each delete; loadInfo compares it with a fresh
     * count to decide whether to reload.
     */
    private int localSize = 0;
    private final int TAG_ON_LOAD_OVER = 1;

    /**
     * Runs on the main looper so the background load can safely update views through it.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TAG_ON_LOAD_OVER: {
                    swipeRefreshLayout.setRefreshing(false);
                    if (localAlbumAdapter != null) {
                        // After a first-page load, group indexes point into a new list, so stale
                        // collapse states keyed by index are cleared.
                        if (page == 0) {
                            localAlbumAdapter.clearCollapsedGroups();
                        }
                        localAlbumAdapter.notifyDataSetChanged();
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    });

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_album, container, false);
        initView(view);
        return view;
    }

    /**
     * 初始化页面
     */
    private void initView(View view) {
        // Recreated each time the view is built; getLocalMedia reads and replaces its contents.
        localAlbumDateBase = new LocalAlbumStore(getContext());
        recyclerView = view.findViewById(R.id.recycle_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without storage permission the spinner is stopped and WRITE_EXTERNAL_STORAGE is
                // requested, and this refresh ends.
                if (!PermissionChecker.hasStoragePermission(getContext())) {
                    swipeRefreshLayout.setRefreshing(false);
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    return;
                }
                refreshData();
            }
        });
        localAlbumAdapter = new LocalAlbumAdapter(getContext());
        // Two columns; the grouped span lookup gets the adapter so it can give each row its own
        // span.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GroupedSpanSizeLookup(localAlbumAdapter, gridLayoutManager));
        recyclerView.setLayoutManager(gridLayoutManager);
        // Animations are off so the frequent notifyDataSetChanged calls redraw without change
        // animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(localAlbumAdapter);
    }


    /**
     * Loading needs both flags true: the parent's visibility and this fragment's own hint.
     */
    private boolean parentsCanView = false;
    private boolean selfCanView = false;


    /**
     * Called by the parent to report its visibility; rechecks whether loading can start.
     */
    public void setParentFragmentCanView(boolean parentsCanView) {
        this.parentsCanView = parentsCanView;
        onViewCanVisibleForUser();
    }

    @Override
    public void setUserVisibleHint(boolean isSelfCanView) {
        super.setUserVisibleHint(isSelfCanView);
        this.selfCanView = isSelfCanView;
        onViewCanVisibleForUser();
    }

    private void onViewCanVisibleForUser() {
        if (parentsCanView && selfCanView) {
            loadInfo();
        }
    }

    /**
     * On first use (empty list) it does a full refresh; otherwise it counts entries in the media
     * directories and refreshes only if the count differs from localSize. Example: 12 entries at
     * the last scan, one file added since, 13 ≠ 12, so it reloads. A scan that found nothing
     * leaves the list empty, so every visible call refreshes again.
     */
    private void loadInfo() {
        if (!selfCanView || !parentsCanView) {
            return;
        }
        if (mediaGroupVos.size() == 0) {
            refreshData();
        } else {
            // Counting directories needs permission; without it the current list is kept.
            if (!PermissionChecker.hasStoragePermission(getContext())) {
                return;
            }
            File[] dirArray = FileUtils.getMediaDirs();
            int files = 0;
            for (File dir : dirArray) {
                File[] temp = dir.listFiles();
                // listFiles gives null for a missing or unreadable directory, which counts as
                // zero.
                if (temp != null) {
                    files += temp.length;
                }
            }
            if (localSize != files) {
                refreshData();
            }
        }
    }

    private void deleteFile(int groupPosition, int childPosition) {
        // Indexes come from bind time and may be stale after the list changed, so out-of-range
        // values are ignored.
        if (groupPosition < 0 || groupPosition >= mediaGroupVos.size()) {
            return;
        }
        List<MediaFile> files = mediaGroupVos.get(groupPosition).getFiles();
        if (childPosition < 0 || childPosition >= files.size()) {
            return;
        }
        MediaFile mediaFile = files.get(childPosition);
        File file = new File(mediaFile.getPath());
        // A file already gone from disk is still dropped from the list; a failed delete shows a
        // toast with its path and leaves the list unchanged.
        if (file.exists()) {
            boolean ok = file.delete();
            if (!ok) {
                App.showToast(String.format(Locale.getDefault(),
                        getString(R.string.delete_failed), file.getAbsoluteFile()));
                return;
            }
        }
        // Keeps the count in step with disk so the next loadInfo does not see a mismatch and
        // reload.
        localSize--;
        // Only the in-memory group changes; the store is rewritten at the next first-page rescan,
        // and a group left with no files stays in place.
        mediaGroupVos.get(groupPosition).getFiles().remove(childPosition);
        localAlbumAdapter.notifyDataSetChanged();
    }

    /**
     * 显示删除媒体对话框
     * Show delete media dialog
     */
    private void showDeleteMediaDialog(int groupPosition, int childPosition) {
        // Confirmation dialog built from the custom layout; only the ensure button deletes.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.Dialog).create();
        View view = getLayoutInflater().inflate(R.layout.dialog_custom, null);
        TextView dialogToastContentTv = view.findViewById(R.id.dialog_toast_content_tv);
        Button dialogCancel = view.findViewById(R.id.dialog_cancel_btn);
        Button dialogEnsure = view.findViewById(R.id.dialog_ensure_btn);
        dialogEnsure.setText(getString(R.string.yes));
        dialogToastContentTv.setText(R.string.delete_files);
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialogEnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes with the indexes captured when the item was bound, then closes the
                // dialog.
                deleteFile(groupPosition, childPosition);

                dialog.cancel();
            }
        });
        dialog.show();
        dialog.setContentView(view);
    }

    /**
     * Loads page `page` on a worker thread and applies it on the main thread via the handler.
     */
    private void getLocalMedia() {
        // Only the first page shows the pull spinner; later pages rely on the footer's loading
        // view.
        if (page == 0) {
            swipeRefreshLayout.setRefreshing(true);
        }
        if (!PermissionChecker.hasStoragePermission(getContext())) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }
        // The page and generation are captured so the thread and its callback use this call's
        // values even if the fields change meanwhile.
        final int loadPage = page;
        final int generation = ++loadGeneration;
        loading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Page 0 rescans the directories and replaces everything the store holds before a
                // page is read.
                if (loadPage == 0) {
                    File[] dirArray = FileUtils.getMediaDirs();
                    List<RecordingFile> fileList = new ArrayList<>();
                    // Every entry is counted, not just media files, so the total matches the count
                    // loadInfo makes.
                    localSize = 0;
                    for (File dir : dirArray) {
                        File[] fileArray = dir.listFiles();
                        if (fileArray == null) {
                            continue;
                        }
                        localSize += fileArray.length;
                        for (File file : fileArray) {
                            // Only media files that are not directories are stored.
                            if (!MediaFile.isMediaFile(file) || file.isDirectory()) {
                                continue;
                            }
                            fileList.add(new RecordingFile(file));
                        }
                    }
                    localAlbumDateBase.replaceAll(fileList);
                }
                // Reads page loadPage with size 20; the map gives the groups under "data" and a
                // count under "num".
                Map<String,Object> dataMap = localAlbumDateBase.getPage(loadPage, 20);
                ArrayList<MediaGroup> list =(ArrayList<MediaGroup>) dataMap.get("data");
                if(list == null){
                    list = new ArrayList<>();
                }
                // More pages are expected only when num is at least 20 and the page had groups.
                // Example: num 20 with 3 groups gives true; num 7 gives false and the footer shows
                // no-more.
                final boolean more = !((Integer)dataMap.get("num") < 20 || list.size() == 0);
                final ArrayList<MediaGroup> loaded = list;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer load started after this one, so this result is discarded.
                        if (generation != loadGeneration) {
                            return;
                        }
                        loading = false;
                        canLoad = more;
                        ArrayList<MediaGroup> list = loaded;
                        // Page 0 replaces the list; later pages are appended.
                        if (loadPage == 0) {
                            mediaGroupVos.clear();
                            mediaGroupVos = list;
                        } else {
                            if (mediaGroupVos.isEmpty()) {
                                mediaGroupVos = list;
                            } else {
                                if (!list.isEmpty()) {
                                    // A group can span a page boundary: if the last loaded group
                                    // and the first new one share a name, files and progress are
                                    // merged into the existing group and the new one is dropped.
                                    // Example: existing "A" with 15 files and new "A" with 5
                                    // become one "A" with 20.
                                    if (mediaGroupVos.get(mediaGroupVos.size() - 1).getName().equals(list.get(0).getName())) {
                                        mediaGroupVos.get(mediaGroupVos.size() - 1).getFiles().addAll(list.get(0).getFiles());
                                        mediaGroupVos.get(mediaGroupVos.size() - 1).addProgress(list.get(0).getProgress());
                                        list.remove(0);
                                        mediaGroupVos.addAll(list);
                                    } else {
                                        mediaGroupVos.addAll(list);
                                    }
                                }
                            }
                        }
                        // Routed through the handler so the spinner and adapter refresh are
                        // handled in one place.
                        handler.sendEmptyMessage(TAG_ON_LOAD_OVER);
                    }
                });
            }
        }).start();

    }

    /**
     * Picks a viewer by type: paths ending in ".png" (case-sensitive) go to ImageActivity, video
     * to VideoActivity, WAV audio to AudioPlayActivity, and other audio to an external app via
     * FileUtils.openFile, falling back to VideoActivity if that fails. Any other type does
     * nothing.
     */
    private void handlerPreview(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= mediaGroupVos.size()) {
            return;
        }
        List<MediaFile> files = mediaGroupVos.get(groupPosition).getFiles();
        if (childPosition < 0 || childPosition >= files.size()) {
            return;
        }
        MediaFile mediaFile = files.get(childPosition);
        String path = mediaFile.getPath();
        if (path.endsWith(".png")) {
            displayImage(path);
        } else if (mediaFile.isVideo()) {
            playVideoWithCustomPlayer(path);
        } else if (mediaFile.isAudio()) {
            if (mediaFile.isWav()) {
                Intent intent = new Intent(getActivity(), AudioPlayActivity.class);
                intent.putExtra("EXTRA_PATH", mediaFile.getPath());
                startActivity(intent);
            } else {
                boolean opened = FileUtils.openFile(getActivity(), new File(mediaFile.getPath()));
                if (!opened) {
                    playVideoWithCustomPlayer(path);
                }
            }
        }
    }

    /**
     * Passes the path to ImageActivity under EXTRA_PATH, the key all viewers here share.
     */
    private void displayImage(String path) {

        Intent intent = new Intent();
        intent.putExtra("EXTRA_PATH", path);
        intent.setClass(getActivity(), ImageActivity.class);
        startActivity(intent);

    }

    private void playVideoWithCustomPlayer(String path) {
        Intent intent = new Intent(getActivity(), VideoActivity.class);
        intent.putExtra("EXTRA_PATH", path);
        startActivity(intent);
    }

    /**
     * Resets paging to the first page, which triggers a full rescan.
     */
    private void refreshData() {
        page = 0;
        getLocalMedia();
    }

    /**
     * Header row holding the group name.
     */
    class GroupHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title_view);
        }
    }

    /**
     * Footer row that shows either a loading view or a no-more view.
     */
    class FooterHolder extends RecyclerView.ViewHolder {
        public LinearLayout loadingView;
        public LinearLayout noMoreView;

        public FooterHolder(View itemView) {
            super(itemView);
            loadingView = itemView.findViewById(R.id.more_loading);
            noMoreView = itemView.findViewById(R.id.no_more);
        }
    }

    /**
     * Grid cell for one media file: thumbnail, play icon, duration, time text and delete button.
     */
    class ChildHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout itemLayout;
        private ImageView deleteButton;
        private SelectableRoundedImageView thumbnail;
        private TextView nameView;
        private TextView durationView;
        private ImageView playIcon;

        public ChildHolder(View itemView) {
            super(itemView);
            deleteButton = itemView.findViewById(R.id.delete_button);
            playIcon = itemView.findViewById(R.id.image_play_button);
            thumbnail = itemView.findViewById(R.id.image_view);
            itemLayout = itemView.findViewById(R.id.item_layout);
            durationView = itemView.findViewById(R.id.image_progress);
            nameView = itemView.findViewById(R.id.name_view);
        }
    }

    /**
     * Reads the fragment's mediaGroupVos directly, so it must be notified after each list change.
     * collapsedGroups is keyed by group index and is cleared when a first page is applied.
     */
    class LocalAlbumAdapter extends GroupedRecyclerAdapter<GroupHolder, ChildHolder, RecyclerView.ViewHolder> {

        private LayoutInflater inflater;
        private SparseBooleanArray collapsedGroups;

        public LocalAlbumAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            collapsedGroups = new SparseBooleanArray();
        }

        @Override
        protected int getGroupCount() {
            return mediaGroupVos.size();
        }

        @Override
        protected boolean keyDpadDown(int groupIndex) {
            return groupIndex == mediaGroupVos.size() - 1;
        }

        @Override
        protected int getChildCount(int groupIndex) {
            // A collapsed group reports zero children, so only its header is shown.
            int count = mediaGroupVos.get(groupIndex).getFiles().size();
            return collapsedGroups.get(groupIndex) ? 0 : count;
        }


        // Footer View
        @Override
        protected void bindFooterViewHolder(RecyclerView.ViewHolder footViewHolder, int groupIndex) {
            if (footViewHolder instanceof FooterHolder) {
                if (canLoad) {
                    FooterHolder footerHolder = (FooterHolder) footViewHolder;
                    footerHolder.loadingView.setVisibility(View.VISIBLE);
                    footerHolder.noMoreView.setVisibility(View.GONE);
                    if (!loading) {
                        page++;
                        getLocalMedia();
                    }
                } else {
                    FooterHolder footerHolder = (FooterHolder) footViewHolder;
                    footerHolder.noMoreView.setVisibility(View.VISIBLE);
                    footerHolder.loadingView.setVisibility(View.GONE);

                }
            }
        }

        @Override
        protected RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
            // Footer rows are inflated from the item_more layout.
            return new FooterHolder(inflater.inflate(R.layout.item_more, parent, false));
        }

        // Group View  显示小组
        @Override
        protected GroupHolder createGroupViewHolder(ViewGroup parent, int groupType) {
            return new GroupHolder(inflater.inflate(R.layout.list_item_group, parent, false));
        }

        /**
         * Expands every group again.
         */
        public void clearCollapsedGroups() {
            if (this.collapsedGroups != null) {
                this.collapsedGroups.clear();
            }
        }

        @Override
        protected void bindGroupViewHolder(GroupHolder groupViewHolder, final int groupIndex) {
            // A recycled holder may still carry a listener for another group, so it is cleared
            // before rebinding.
            groupViewHolder.titleView.setOnClickListener(null);
            String name = mediaGroupVos.get(groupIndex).getName();
            groupViewHolder.titleView.setText(name);
            groupViewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unset entries read as false, so the first tap collapses a group and the next
                    // expands it.
                    boolean collapsed = collapsedGroups.get(groupIndex);
                    collapsedGroups.put(groupIndex, !collapsed);
                    LocalAlbumAdapter.this.notifyDataSetChanged();
                }
            });
        }

        // Child View  显示里面条目
        @Override
        protected ChildHolder createChildViewHolder(ViewGroup parent, int childType) {
            return new ChildHolder(inflater.inflate(R.layout.list_item_child, parent, false));
        }

        @Override
        protected void bindChildViewHolder(ChildHolder itemViewHolder, final int groupIndex, final int childIndex) {
            final MediaFile mediaFile = mediaGroupVos.get(groupIndex).getFiles().get(childIndex);
            // Audio gets a fixed drawable; other files load from their path, with thumbnail(0.2f)
            // first showing a 20%-size preview.
            if (mediaFile.isAudio()) {
                Glide.with(getActivity()).load(R.drawable.audio_bg).thumbnail(0.2f).into(itemViewHolder.thumbnail);
            } else {
                Glide.with(getActivity()).load(mediaFile.getPath()).thumbnail(0.2f).into(itemViewHolder.thumbnail);
            }
            // The play icon marks video and audio items.
            if (mediaFile.isVideo() || mediaFile.isAudio()) {
                itemViewHolder.playIcon.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.playIcon.setVisibility(View.GONE);
            }
            // The listener keeps the indexes from this bind; notifyDataSetChanged after a delete
            // rebinds rows so later taps use current positions.
            itemViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteMediaDialog(groupIndex, childIndex);
                }
            });

            // The duration in milliseconds is formatted by MediaFile, and the time text is shown
            // as the name.
            itemViewHolder.durationView.setText(MediaFile.formatDuration(mediaFile.getDurationMs()));
            itemViewHolder.nameView.setText(mediaFile.getTimeText());
            // Tapping a cell opens the viewer for this file.
            itemViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    handlerPreview(groupIndex, childIndex);
                }
            });
            // Focused cells grow to 103% over 300 ms and shrink back when focus leaves, marking
            // the current item during key navigation.
            itemViewHolder.itemLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.animate().scaleX(1.03F).scaleY(1.03F).setDuration(300).start();
                    } else {
                        v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).start();
                    }
                }
            });
        }
    }
}
