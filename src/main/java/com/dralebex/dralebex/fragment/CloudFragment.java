/*
 * Shows a strip of day tabs above a ViewPager of per-day CloudInfoFragment pages, and sends file
 * events to the page whose tab matches a timestamp. showMessageDateList fetches per-day totals
 * from ApiManager and merges them onto 30 generated days. initFragment then rebuilds the page list
 * and selects the last page. Tab clicks and page swipes keep the tab selection and the ViewPager
 * in step. A broadcast receiver, live between onCreateView and onDestroyView, reloads the list on
 * refresh requests and date or timezone changes. Load, stop and download requests go up to a
 * parent MessageFragment.
 */
package com.dralebex.dralebex.fragment;

import app.api.ApiManager;
import app.media.AppUtils;
import app.media.DateUtils;
import app.ui.binding.FragmentCloudBinding;
import app.ui.list.TabAdapter;
import app.cloud.CloudFile;

import message.date.MessageDate;
import message.date.MessageDateManager;

import rx.RxViews;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import decoration.GridSpacingItemDecoration;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.adapter.CloudFragmentAdapter;
import com.dralebex.dralebex.widget.CenterLayoutManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CloudFragment extends Fragment implements View.OnClickListener {
    private final String TAG = CloudFragment.class.getSimpleName();
    private FragmentCloudBinding binding;
    private TabAdapter messageDateAdapter;
    private CloudFragmentAdapter vpAdapter;
    /**
     * Formatted date of the last build, compared on every minute tick to notice that the day has
     * rolled over.
     */
    private String todayDate = "";
    /**
     * Last keep-screen-on state applied, so the window flag is only touched when the requested
     * state differs.
     */
    private boolean mScreeenOn = false;
    /**
     * Pages indexed by tab position, matching messageDateAdapter positions; stays empty until the
     * first load and is replaced as a whole in initFragment.
     */
    private List<CloudInfoFragment> fragments = new ArrayList<>();
    /**
     * The first load needs both this flag and isParentFragmentCanView to be true.
     */
    private boolean isFragmentCanView = false;
    private boolean isParentFragmentCanView = false;

    @SuppressLint("CheckResult")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.dateList.setLayoutManager(
                new CenterLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        int screenWidth = AppUtils.getScreenWidth(App.getInstance());

        int textWidth = getContext().getResources().getDimensionPixelSize(R.dimen.dimen_78);
        // Spreads seven tabs across the screen: with a 1080 px screen and a 120 px tab, 1080 / 7 =
        // 154 (integer division), 154 - 120 = 34, and 34 / 2 = 17 px of spacing on each side.
        int dividerWidth = (screenWidth / 7 - textWidth) / 2;
        // Add decoration for dividers between list items
        binding.dateList.addItemDecoration(new GridSpacingItemDecoration(dividerWidth, dividerWidth, 0, 0));

        messageDateAdapter = new TabAdapter(getContext(), binding.dateList);
        messageDateAdapter.setOnItemClickListener(new TabAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Tapping the tab that is already selected scrolls its page to the top instead of
                // reselecting it; this relies on fragments holding a page for every tab position.
                if (binding.viewPager.getCurrentItem() == position) {
                    fragments.get(position).scrollToTop();
                    return;
                }
                binding.viewPager.setCurrentItem(position);
            }
        });

        // A click on the empty placeholder goes through onClick, which retries the load.
        RxViews.clicks(binding.cloudEmpty).subscribe(this::onClick);
        binding.dateList.setAdapter(messageDateAdapter);
        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tab highlight on the swiped page and reloads that page; the size check
                // skips the reload before any pages exist.
                messageDateAdapter.setSelectedPosition(i);
                if (fragments.size() > 0) {
                    fragments.get(i).refreshDataNoAnimation();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The adapter starts with the still-empty list; initFragment later hands it the built
        // pages through setList.
        vpAdapter = new CloudFragmentAdapter(getChildFragmentManager(), fragments);
        binding.viewPager.setAdapter(vpAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // The binding is created here, before onViewCreated and the receiver use it.
        binding = FragmentCloudBinding.inflate(inflater, container, false);

        // Add broadcasts
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED
            // still receives system broadcasts such as the time tick.
            getActivity().registerReceiver(mReceiver, getFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mReceiver, getFilter());
        }

        // Baseline for the ACTION_TIME_TICK comparison.
        todayDate = DateUtils.formatDate(new Date());

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each view lifetime registers the
        // receiver once.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralebex.dralebex.api.ACTION_NEED_TO_REFRESH".equals(action)) {
                if (fragments.size() > 0 && binding != null) {
                    // The last page is the one initFragment selects after every build. If it is
                    // already showing, it is refreshed directly, because setCurrentItem on the
                    // current item does not fire onPageSelected. Otherwise, moving to it fires
                    // onPageSelected, which refreshes it.
                    int currentIndex = fragments.size() - 1;
                    if (binding.viewPager.getCurrentItem() == currentIndex) {
                        fragments.get(currentIndex).refreshData();
                    } else {
                        binding.viewPager.setCurrentItem(currentIndex);
                    }
                }
            } else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action)) {
                // Date and time change, update the date at the top
                if (fragments.size() > 0) {
                    showMessageDateList();
                }
            } else if (Intent.ACTION_TIME_TICK.equals(action)) {
                // Ticks arrive every minute, but the list is rebuilt only when the formatted date
                // differs from the one saved at the last build, i.e. after the day changes. The
                // size check keeps ticks from causing the first load.
                if (!todayDate.equals(DateUtils.formatDate(new Date()))) {
                    if (fragments.size() > 0) {
                        showMessageDateList();
                    }
                }
            }
        }

    };

    public void updateFragmentDateInfo(String timestamp) {
        if (null != messageDateAdapter) {
            // Lowers the count shown on the tab matching the timestamp.
            messageDateAdapter.decrementCount(timestamp);
        }
    }

    public void taskComplete(long startTime, String messageId, int messageType) {
        // The start time is mapped to a tab position; events for unknown days, or events arriving
        // before the pages are built, are dropped by the range check.
        int index = messageDateAdapter.findPositionById(startTime);
        if (index < 0 || index >= fragments.size()) {
            return;
        }
        fragments.get(index).taskComplete(messageId, messageType);
    }

    public void running(long startTime, String messageId, int messageType) {
        int index = messageDateAdapter.findPositionById(startTime);
        if (index < 0 || index >= fragments.size()) {
            return;
        }
        fragments.get(index).running(messageId, messageType);
    }

    private IntentFilter getFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralebex.dralebex.api.ACTION_NEED_TO_REFRESH");
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED); // Timezone changes
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED); // Date changes
        intentFilter.addAction(Intent.ACTION_TIME_TICK); // Triggered every minute
        return intentFilter;
    }

    /**
     * Method for starting to load files
     */
    public boolean startLoadFile(CloudFile cloudFile) {
        // Returns false when this fragment is not nested in a MessageFragment, so the caller sees
        // the request as not started.
        if (getParentFragment() instanceof MessageFragment) {
            return ((MessageFragment) getParentFragment()).startLoadFile(cloudFile);
        }

        return false;
    }

    /**
     * Method for terminating loading task
     */
    public boolean stopLoadFile(CloudFile cloudFile) {
        if (getParentFragment() instanceof MessageFragment) {
            return ((MessageFragment) getParentFragment()).stopLoadFile(cloudFile);
        }
        return false;
    }

    /**
     * Method to download resources
     */
    public void downLoadFile(CloudFile file) {
        if (getParentFragment() instanceof MessageFragment) {
            ((MessageFragment) getParentFragment()).downLoadFile(file);
        }
    }

    public void setParentFragmentCanView(boolean canView) {
        isParentFragmentCanView = canView;
        Log.d(TAG, "setParentFragmentCanView: " + canView);
        // The parent becoming visible may trigger the first load.
        onViewCanVisibleForUser();
    }

    private void onViewCanVisibleForUser() {
        if (isParentFragmentCanView && isFragmentCanView) {
            // Loads only once; later visibility changes do not reload while pages exist.
            if(fragments.size() == 0){
                showMessageDateList();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Fragment visibility is the second half of the condition checked in
        // onViewCanVisibleForUser.
        isFragmentCanView = isVisibleToUser;
        onViewCanVisibleForUser();
    }

    public void notifyItem(CloudFile cloudFile) {
        // The file's timestamp selects the day page that should redraw it.
        int index = messageDateAdapter.findPositionById(cloudFile.getTimeStamp());
        if (index < 0 || index >= fragments.size()) {
            return;
        }
        fragments.get(index).notifyItem(cloudFile);
    }

    @Override
    public void onClick(View v) {
        // Only the empty placeholder is handled; other views are ignored.
        switch (v.getId()) {
            case R.id.cloud_empty: // Refresh directory
                showMessageDateList();
                break;
        }
    }

    /**
     * Prevent screen from locking
     */
    private void setKeepScreeenOn(boolean keepScreeenOn) {
        // XOR is true only when the requested state differs from mScreeenOn, so repeating the same
        // value does nothing.
        if (mScreeenOn ^ keepScreeenOn) {
            mScreeenOn = keepScreeenOn;
            if (keepScreeenOn) {
                if (null != getActivity()) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } else {
                if (null != getActivity()) {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    }

    public void showMessageDateList() {
        ApiManager.getInstance().getMessageDateList(new ApiManager.ResultCallback<List<MessageDate>, String>() {
            @Override
            public void onError(String err) {
                // On failure the 30 generated days are still shown, carrying whatever totals
                // buildDays gave them.
                List<MessageDate> message = MessageDateManager.buildDays(new Date(), 30);
                initFragment(message);
            }

            @Override
            public void onSuccess(List<MessageDate> data) {
                List<MessageDate> message = MessageDateManager.buildDays(new Date(), 30);

                // Build a lookup table of totals by time
                HashMap<String, Integer> messageMap = new HashMap<>();
                for (MessageDate md : data) {
                    // If the response lists the same date twice, the later total wins.
                    messageMap.put(md.getDate(), md.getTotal());
                }

                // Copy the received totals onto the generated days with the same time
                for (MessageDate md : message) {
                    // Days missing from the response keep their generated total. For example, a
                    // response of date D with total 5 sets the generated day D to 5.
                    Integer totalValue = messageMap.get(md.getDate());
                    if (totalValue != null) {
                        md.setTotal(totalValue);
                    }
                }

                initFragment(message);
            }
        });
    }

    private void initFragment(List<MessageDate> message) {
        // Pages are built and delivered on the main thread, where the field and the adapters are
        // replaced.
        Observable.create(new ObservableOnSubscribe<List<CloudInfoFragment>>() {
            @Override
            public void subscribe(ObservableEmitter<List<CloudInfoFragment>> emitter) {
                // Local list that shadows the field; the field is replaced only in onNext, after
                // all pages are built.
                List<CloudInfoFragment> fragments = new ArrayList<>();
                for (int i = 0; i < message.size(); i++) {
                    // Looks up a page for this ViewPager id and position. If that page already has
                    // arguments, they are overwritten in place rather than replaced.
                    Fragment fragment = CloudInfoFragment.getFragmentByTag(CloudFragment.this, binding.viewPager.getId(), i);
                    if (fragment.getArguments() == null) {
                        Bundle args = new Bundle();
                        args.putString("time", message.get(i).getDate());
                        args.putInt("total", message.get(i).getTotal());
                        args.putInt("index", i);
                        fragment.setArguments(args);
                    } else {
                        fragment.getArguments().putString("time", message.get(i).getDate());
                        fragment.getArguments().putInt("total", message.get(i).getTotal());
                        fragment.getArguments().putInt("index", i);
                    }

                    fragments.add((CloudInfoFragment) fragment);
                }

                // Emits a single list; no onComplete is sent.
                emitter.onNext(fragments);
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<CloudInfoFragment>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<CloudInfoFragment> fragmentList) {
                        todayDate = DateUtils.formatDate(new Date());
                        binding.cloudEmpty.setVisibility(View.GONE);
                        binding.contentLayout.setVisibility(View.VISIBLE);

                        fragments = fragmentList;
                        // The second argument marks the last day, index size - 1, as selected.
                        messageDateAdapter.setData(message, message.size() - 1);
                        vpAdapter.setList(fragments);

                        int currentSelectedItem = binding.viewPager.getCurrentItem();
                        // With 30 days the target is index 29. If the pager is already there,
                        // setCurrentItem would not fire onPageSelected, so the selection and
                        // refresh are done here by hand. Otherwise the page change triggers them.
                        if (currentSelectedItem == message.size() - 1) {
                            messageDateAdapter.setSelectedPosition(currentSelectedItem);
                            if (fragments.size() > 0) {
                                fragments.get(currentSelectedItem).refreshDataNoAnimation();
                            }
                        } else {
                            binding.viewPager.setCurrentItem(message.size() - 1);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure while building only logs; the previous pages and tabs stay as
                        // they were.
                        Log.d(TAG, "notify \u65f6\u95f4\u53d8\u5316 : " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public void cloudRefreshUpdateState(String timestamp, int total) {
        if (null != messageDateAdapter) {
            // Sets the tab count for the timestamp to the given total; ignored before
            // onViewCreated has created the adapter.
            messageDateAdapter.updateCountById(timestamp, total);
        }
    }
}
