/*
 * Shows a horizontal strip of date tabs above a ViewPager that holds one EventsInfoFragment page
 * per date, and keeps the selected tab and the current page in step in both directions. Date lists
 * and rename results arrive from MarkRenamePresenter through the ServerMessageView callbacks, and
 * each new date list replaces the whole page list. onCreateView registers a broadcast receiver and
 * a DownloadManager listener, and onDestroyView removes both. Between those calls, refresh
 * broadcasts, date or time zone changes, empty-view clicks and first visibility all call
 * presenter.unregister(). Download callbacks toggle the window's keep-screen-on flag and pass the
 * event back to the page that holds it.
 */
package com.dralebex.dralebex.fragment;

import app.download.DownloadManager;
import app.media.AppUtils;
import app.media.DateUtils;
import app.message.EventInfo;
import app.presenter.MarkRenamePresenter;
import app.ui.binding.FragmentCloudBinding;
import app.ui.list.TabAdapter;

import decoration.GridSpacingItemDecoration;

import contract.ServerMessageView;

import rx.RxViews;

import message.date.MessageDate;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.adapter.MessageFragmentAdapter;
import com.dralebex.dralebex.dialog.AlertDialogFragment;
import com.dralebex.dralebex.view.VideoActivity;
import com.dralebex.dralebex.widget.CenterLayoutManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ServerMessageFragment extends Fragment implements ServerMessageView, View.OnClickListener {
    private final String TAG = ServerMessageFragment.class.getSimpleName();
    private FragmentCloudBinding binding;
    /**
     * Created at construction and created again in onCreateView after onDestroyView has cleared
     * it, so every use checks for null.
     */
    private MarkRenamePresenter presenter = new MarkRenamePresenter(this);
    private TabAdapter messageDateAdapter;
    private MessageFragmentAdapter vpAdapter;
    /**
     * Pages in pager order, built from the same dates as the tabs, so page i and tab i describe
     * one date; the list is empty until showMessageDateList delivers one and is then replaced as a
     * whole.
     */
    private List<EventsInfoFragment> fragments = new ArrayList<>();
    /**
     * Both visibility flags must be true, and the page list must be empty, before
     * onViewCanVisibleForUser calls the presenter.
     */
    private boolean isFragmentCanView = false;
    private boolean isParentFragmentCanView = false;
    /**
     * Records whether this fragment last set FLAG_KEEP_SCREEN_ON, so setKeepScreeenOn only touches
     * the window when the state changes.
     */
    private boolean mScreeenOn = false;
    /**
     * Formatted date of the last view creation or date-list delivery; the time-tick branch
     * compares it with the current date.
     */
    private String todayDate = "";
    /**
     * Holds the subscription of each date-list build so that onDestroyView can dispose of it.
     */
    private final CompositeDisposable dateListDisposables = new CompositeDisposable();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the last page is already shown it is refreshed directly; otherwise switching to
            // it fires onPageSelected, which refreshes that page without animation. With three
            // pages, position is 2.
            if ("com.dralebex.dralebex.api.ACTION_NEED_TO_REFRESH".equals(action)) {// 刷新日历数据
                if (fragments.size() > 0 && binding != null) {
                    int position = fragments.size() - 1;
                    if(binding.viewPager.getCurrentItem() == position){
                        fragments.get(position).refreshData();
                    }else{
                        binding.viewPager.setCurrentItem(position);
                    }
                }
            } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action)) {// 时区改变时需要重新获取
                // Acts only once pages exist; before that, the empty case is handled by the
                // visibility check in onViewCanVisibleForUser.
                if (fragments.size() > 0 && presenter != null) {
                    presenter.unregister();
                }
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {// 过零点需要重新获取
                // ACTION_TIME_TICK arrives every minute, and the presenter is called only when the
                // formatted date differs from todayDate, as on the first tick after midnight;
                // todayDate is reset only in onCreateView and in onNext.
                if (!todayDate.equals(DateUtils.formatDate(new Date())) && fragments.size() > 0 && presenter != null) {
                    presenter.unregister();
                }
            }
        }
    };

    /**
     * Lists every action that mReceiver handles: the app's own refresh action plus three system
     * time broadcasts.
     */
    private IntentFilter getFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dralebex.dralebex.api.ACTION_NEED_TO_REFRESH");
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        return filter;
    }

    private void onViewCanVisibleForUser() {
        // Runs on every visibility change but calls the presenter only while no pages are loaded,
        // so a fragment that already shows dates is not reloaded just by becoming visible again.
        if (isParentFragmentCanView && isFragmentCanView && fragments.size() == 0) {
            if (presenter != null) {
                presenter.unregister();
            }
        }
    }

    private void setKeepScreeenOn(boolean screeenOn) {
        // XOR is true only when the requested state differs from mScreeenOn, so two onTaskLoaded
        // callbacks in a row add the flag once, and turning it off while already off does nothing.
        if (mScreeenOn ^ screeenOn) {
            mScreeenOn = screeenOn;
            if (mScreeenOn) {
                // With no activity attached the window flag is left alone, but mScreeenOn has
                // already changed.
                if (getActivity() != null) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                if (getActivity() != null) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    private void updateAdapterStatus(EventInfo event) {
        if(event != null && messageDateAdapter != null){
            // The adapter maps the event timestamp to a tab position; negative results and
            // positions past the end of the page list are skipped, and otherwise the page at that
            // position gets the updated event.
            int position = messageDateAdapter.findPositionById(event.getTimeStamp());
            if(position >= 0 && fragments.size() > position){
                fragments.get(position).updateItem(event);
            }
        }
    }

    /**
     * Queues the event with the shared DownloadManager; progress comes back through callback,
     * which onCreateView installs as its listener.
     */
    public void downLoadVideo(EventInfo eventInfo){
        DownloadManager.getInstance().addTask(eventInfo);
    }

    @Override
    public void onClick(View view) {
        // Clicks arrive here from the RxViews subscription on emptyView, and only that id calls
        // the presenter.
        if (view.getId() == R.id.emptyView) {
            if (presenter != null) {
                presenter.unregister();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        binding = FragmentCloudBinding.inflate(inflater, container, false);
        if (presenter == null) {
            presenter = new MarkRenamePresenter(this);
        }
        // 设置下载回调
        DownloadManager.getInstance().setListener(callback);
        // The flag overload exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // With RECEIVER_NOT_EXPORTED, other apps cannot deliver the custom refresh action to
            // this receiver, while system time broadcasts still arrive.
            getActivity().registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, getFilter());
        }
        // Sets the baseline for the time-tick comparison in mReceiver.
        todayDate = DateUtils.formatDate(new Date());
        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView: each view creation registers the receiver
        // once, so each destruction unregisters it once.
        getActivity().unregisterReceiver(mReceiver);
        // Detaches callback so that download events no longer reach views that are about to be
        // released with binding.
        DownloadManager.getInstance().setListener(null);
        // clear disposes of pending date-list subscriptions but leaves the container usable for
        // the next view.
        dateListDisposables.clear();
        Log.d(TAG, "onDestroyView: ");
        if (presenter != null) {
            presenter.clearView();
            // Dropped here and rebuilt in onCreateView; the null checks elsewhere cover the time
            // in between.
            presenter = null;
        }
        binding = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.recyclerView.setLayoutManager(new CenterLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        int imgWith = AppUtils.getScreenWidth(App.getInstance());
        int iconWidth = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_78);
        // Divides the screen width into seven equal slots and splits the leftover space around
        // each icon. For example, a width of 1080 and an icon of 120 px give 1080 / 7 = 154
        // (integer division), so interspace is 34 and space is 17, passed as the first two spacing
        // values.
        int interspace = imgWith / 7 - iconWidth;
        int space = interspace / 2;
        binding.recyclerView.addItemDecoration(new GridSpacingItemDecoration(space, space, 0, 0));
        messageDateAdapter = new TabAdapter(getContext(), binding.recyclerView);
        messageDateAdapter.setOnItemClickListener(new TabAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                if (binding.viewPager.getCurrentItem() == position) {// item选中时,当前item滚动到顶部
                    fragments.get(position).scrollToTop();
                } else {
                    // Selecting a different page fires onPageSelected, which moves the tab
                    // highlight and refreshes that page.
                    binding.viewPager.setCurrentItem(position);
                }
            }
        });
        // The returned Disposable is not kept, which is why onViewCreated suppresses CheckResult;
        // each emitted view goes to onClick.
        RxViews.clicks(binding.emptyView).subscribe(this::onClick);
        binding.recyclerView.setAdapter(messageDateAdapter);
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step with swipes as well as with tab taps.
                messageDateAdapter.setSelectedPosition(position);
                // fragments may still be empty before the first date list arrives.
                if (fragments.size() > 0) {
                    fragments.get(position).refreshDataNoAnimation();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The adapter starts with the empty list; showMessageDateList later hands it each new list
        // through setList.
        vpAdapter = new MessageFragmentAdapter(getChildFragmentManager(), fragments);
        binding.viewPager.setAdapter(vpAdapter);
    }

    /**
     * Forwards to the presenter, and the result comes back through showResultRenameMarks; the call
     * is ignored after onDestroyView.
     */
    public void renameMarks(String folderPath, String oldFileName, int markStatus, String newFileName) {
        if (presenter != null) {
            presenter.renameMark(folderPath, oldFileName, markStatus, newFileName);
        }
    }

    public void setParentFragmentCanView(boolean isParentFragmentCanView) {
        // Set from outside to report the parent's visibility; together with setUserVisibleHint, it
        // controls the first load in onViewCanVisibleForUser.
        this.isParentFragmentCanView = isParentFragmentCanView;
        Log.d(TAG, "setParentFragmentCanView: " + isParentFragmentCanView);
        onViewCanVisibleForUser();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Updates the second visibility flag and runs the same check again.
        isFragmentCanView = isVisibleToUser;
        onViewCanVisibleForUser();
    }

    @Override
    public void showMessageDateList(final List<MessageDate> dates, final int index) {
        Log.d(TAG, "showMessageDateList: ");
        // Null or empty dates show the empty view and hide the content with INVISIBLE, leaving the
        // page list and the tabs unchanged.
        if (dates == null || dates.size() == 0) {
            binding.emptyView.setVisibility(View.VISIBLE);
            binding.contentView.setVisibility(View.INVISIBLE);
            return;
        }
        // The page list is built and applied on the main thread. Only onNext
        // is ever emitted.
        Observable.create(new ObservableOnSubscribe<List<EventsInfoFragment>>() {

            @Override
            public void subscribe(ObservableEmitter<List<EventsInfoFragment>> observable) {
                // A raw list, so that Fragment values can be added and then emitted as
                // List<EventsInfoFragment>.
                List list = new ArrayList<>();

                for (int i = 0; i < dates.size(); i++) {
                    // Obtains page i from EventsInfoFragment.getFragmentByTag, keyed by this
                    // fragment, the pager id and the index.
                    Fragment fragment = EventsInfoFragment.getFragmentByTag(ServerMessageFragment.this, binding.viewPager.getId(), i);
                    // A page without arguments gets a new Bundle, and one that has them is updated
                    // in place, so either way it ends up with this date's time, total and index.
                    if (fragment.getArguments() == null) {
                        Bundle arguments = new Bundle();
                        arguments.putString("time", dates.get(i).getDate());
                        arguments.putInt("total", dates.get(i).getTotal());
                        arguments.putInt("index", i);
                        fragment.setArguments(arguments);

                    } else {
                        fragment.getArguments().putString("time", dates.get(i).getDate());
                        fragment.getArguments().putInt("total", dates.get(i).getTotal());
                        fragment.getArguments().putInt("index", i);

                    }
                    list.add(fragment);
                }
                observable.onNext(list);
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<EventsInfoFragment>>() {

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Added to the container so onDestroyView can dispose of it.
                        dateListDisposables.add(d);
                    }

                    @Override
                    public void onNext(@NonNull List<EventsInfoFragment> list) {
                        // 获取当天日期
                        todayDate = DateUtils.formatDate(new Date());
                        binding.emptyView.setVisibility(View.GONE);
                        binding.contentView.setVisibility(View.VISIBLE);
                        // fragments is replaced before setCurrentItem because onPageSelected reads
                        // fragments.get(position) for the new page, and setData gets the same
                        // dates first so the tab highlight matches; index must lie inside that
                        // list.
                        fragments = list;
                        messageDateAdapter.setData(dates, index);
                        vpAdapter.setList(fragments);
                        binding.viewPager.setCurrentItem(index);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Errors are only logged, and the previous pages stay in place.
                        Log.d(TAG, "notify 时间变化 : " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void showResultRenameMarks(boolean success, String folderPath, String newFileName, int markStatus, String oldFileName) {
        // A failed rename changes nothing here; on success every page gets the same rename data
        // and applies it itself.
        if (success) {
            //i是日期fragment下标
            for (int i = 0; i < fragments.size(); i++) {
                fragments.get(i).updateMemoryData(newFileName, folderPath, markStatus, oldFileName);
            }
        }
    }

    public void todayShowDateInfo(int folderTotal, int fileTotal) {//给日期item显示

        if (messageDateAdapter != null) {
            // Both totals at zero or below give 0, and any positive total gives 1; for example,
            // (0, 3) gives 1 and (0, 0) gives 0.
            if (folderTotal <= 0 && fileTotal <= 0) {
                messageDateAdapter.updateLastItemCount(0);
            } else {
                messageDateAdapter.updateLastItemCount(1);
            }
        }
    }

    public void updateFragmentDateInfo(int index, MessageDate messageDate, int count) {

        if (messageDateAdapter != null) {
            // Passes the count for tab index on to the adapter; no page is touched.
            messageDateAdapter.updateItemCount(index, messageDate, count);
        }
    }

    /**
     * Installed as the DownloadManager listener in onCreateView and removed in onDestroyView.
     */
    private final DownloadManager.DownloadListener callback = new DownloadManager.DownloadListener() {

        @Override
        public void onFileReady(EventInfo eventInfo, String filePath) {
            // A finished download releases the screen, updates the event's page and opens
            // VideoActivity with the file path under EXTRA_PATH.
            setKeepScreeenOn(false);
            updateAdapterStatus(eventInfo);
            Intent intent = new Intent(ServerMessageFragment.this.getActivity(), VideoActivity.class);
            intent.putExtra("EXTRA_PATH", filePath);
            startActivity(intent);
        }

        @Override
        public void onTaskLoaded(EventInfo eventInfo) {
            // Keeps the screen on while a task is loaded; readiness, removal and failure turn it
            // off again.
            setKeepScreeenOn(true);
            updateAdapterStatus(eventInfo);
        }

        @Override
        public void onTaskRemoved(EventInfo eventInfo) {
            setKeepScreeenOn(false);
            updateAdapterStatus(eventInfo);
        }

        @Override
        public void onTaskFailed(EventInfo eventInfo) {
            setKeepScreeenOn(false);
            // On failure the screen is released and a single-button dialog opens in the child
            // fragment manager, with newlines removed from the message; the dialog cannot be
            // cancelled, so OK is the only way to close it.
            AlertDialogFragment oneButtonDialog = new AlertDialogFragment.Builder()
                    .setMessage(getString(R.string.download_failed).replace("\n", ""))
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false).build();
            oneButtonDialog.show(ServerMessageFragment.this.getChildFragmentManager(), "dialog");
        }
    };

}
