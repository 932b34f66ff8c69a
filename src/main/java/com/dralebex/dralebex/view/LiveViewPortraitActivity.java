/*
 * Drives the portrait live-video screen on top of LiveViewBaseActivity, which supplies the client,
 * audio player, renderer and handler that these callbacks use. Once a live token arrives, the
 * fixed buttons are chosen by device type and permission string, and the control grid items are
 * rebuilt with MenuItemBuilder. The first video frame then decides the layout: full screen with a
 * sliding control bar, or a fixed-height video with a grid, strip or row of control items below
 * it. Grid clicks reach handlerControlButton, which mirrors actions onto hidden check boxes so
 * that onCheckedChanged does the real work, or opens the sound-effect or resolution panels inside
 * rtControl. Resolution changes are sent to the device and rolled back if the reply to command 135
 * reports failure.
 */
package com.dralebex.dralebex.view;

import app.ui.list.ButtonGridAdapter;
import app.ui.list.ByteListener;
import app.ui.list.IconGridAdapter;
import app.ui.list.OptionAdapter;
import app.ui.list.OptionAdapter2;
import app.media.AppUtils;
import app.media.AudioPlayer;
import app.media.Logger;
import app.media.MenuItemBuilder;
import app.media.GridPagerSnapHelper;
import app.model.BytePair;
import app.model.DeviceInfo;
import app.model.IconItem;
import app.model.Int32Pair;
import app.model.MenuOption;
import app.model.ControlButton;
import popup.PopupHelper;
import touch.VideoTouchListener;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.SmoothScrollGridLayoutmanager;
import com.dralebex.dralebex.widget.SoundDecibelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话页(竖版)
 */
public class LiveViewPortraitActivity extends LiveViewBaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private RelativeLayout rlToobar;
    private RelativeLayout rtControl;
    private CheckBox cbRecord;
    private Button btnPhoto;
    private Button btnTone;
    private ImageView ivResolution;
    private CheckBox cbMic;
    private CheckBox cbRotate;
    /**
     * Each entry's getType() is its button type, as dispatched in handlerControlButton: 1
     * transfer, 2 unlock, 3 talk, 4 record, 5 photo, 6 sound effect, 7 rotate, 8 resolution.
     */
    private List<ControlButton> buttonVos = new ArrayList<>();
    private ButtonGridAdapter controlAdapter;
    private ConstraintLayout clLiveRoot;
    private RecyclerView rvControl;
    private Button btnTransfer;
    private Button btnUnlock;
    private ConstraintLayout cLcontrol;
    private LinearLayout ltSpeakingStatus;
    private PopupHelper popupWindow;
    private IconGridAdapter imageViewItemAdapter;
    private List<IconItem> listSelectItemVo;
    private List<BytePair> resolutionVos;
    private SoundDecibelView sdvSoundSize;
    private LinearLayout ltSoundChangerController;
    private LinearLayout ltResolutionController;
    private Button soundChangerCancelButton;
    /**
     * True while the sound-effect panel is meant to be shown. Tap, back and pause handling read it
     * to close the panel first, and removeControlChildView clears it.
     */
    private boolean isShowSoundChange = false;
    /**
     * True while the resolution panel is meant to be shown. While it is set, a tap or back press
     * only closes the panel.
     */
    private boolean isShowResolution = false;
    private OptionAdapter2 soundControllerAdapter;
    private View vMask;
    /**
     * Set by setScreen once the first frame's size is known. It gates showControl(boolean) and
     * stops doAfterGetLiveToken from resizing the video again.
     */
    private boolean videoFullScreen = false;

    @Override
    public void initEvent() {
        super.initEvent();
        btnPhoto.setOnClickListener(this);
        ivResolution.setOnClickListener(this);
        btnTransfer.setOnClickListener(this);
        btnUnlock.setOnClickListener(this);
        pbLoading.setOnClickListener(this);
        btnTone.setOnClickListener(this);
        // Both offsets are the status bar height plus the height_48 title bar, so scaling and
        // gestures measure from below the toolbar.
        rxScaleImageViewManager.setTopOffset((int) (AppUtils.getStatusBarHeight(this) + getResources().getDimension(R.dimen.height_48)));
        touchListener.setTopOffset((int) (AppUtils.getStatusBarHeight(this) +
                getResources().getDimension(R.dimen.height_48)));
        cbRecord.setOnCheckedChangeListener(this);
        cbRotate.setOnCheckedChangeListener(this);
        // The mask and the control bar share the base activity's touch listener, so touches on
        // them do not reach the video behind.
        vMask.setOnTouchListener(onTouchListener);
        cLcontrol.setOnTouchListener(onTouchListener);
    }

    /**
     * 设置标题选项偏移
     */
    private void adjustmentTitleHeight() {
        // The top margin equals the status bar height, which keeps the toolbar from sitting under
        // the status bar.
        int stateHeight = AppUtils.getStatusBarHeight(this);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rlToobar.getLayoutParams();
        layoutParams.setMargins(0, stateHeight, 0, 0);
        rlToobar.setLayoutParams(layoutParams);
    }


    /**
     * 初始化View
     */
    @Override
    public void initView() {
        super.initView();
        vMask = findViewById(R.id.mask);
        clLiveRoot = findViewById(R.id.clRoot);
        rvControl = findViewById(R.id.rvControl);
        rlToobar = findViewById(R.id.rlToobar);
        rtControl = findViewById(R.id.rtControl);
        cbRecord = findViewById(R.id.cbRecord);
        btnPhoto = findViewById(R.id.btnPhoto);
        btnTone = findViewById(R.id.btnTone);
        ivResolution = findViewById(R.id.ivResolution);
        cbMic = findViewById(R.id.cbMic);
        cbRotate = findViewById(R.id.cbRotation);
        btnTransfer = findViewById(R.id.btnTransfer);
        btnUnlock = findViewById(R.id.btnUnlock);
        cLcontrol = findViewById(R.id.cLcontrol);
        ltSpeakingStatus = findViewById(R.id.ltSpeakingStatus);
        sdvSoundSize = findViewById(R.id.sdvSoundSize);
        // Both panels are inflated without a parent and only attached to rtControl when
        // displayControlChildView is called.
        ltSoundChangerController = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sound_series, null);
        initSoundChangerController(ltSoundChangerController);
        ltResolutionController = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_resolution, null);
        initResolutionController(ltResolutionController);
        // Calls adjustmentTitleHeight and initRvControl last, because both use views found above.
        ivLive.setMinimumScaleType(2);
        ivLive.setIsUprightImageVideo(true);
        adjustmentTitleHeight();
        initRvControl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so that the window setup is in place before the base
        // activity's creation steps run.
        AppUtils.initWindow(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Hides every optional fixed button so that showControl(String, String) can re-show only the
     * ones the device type and permission allow.
     */
    private void initControl() {
        btnTransfer.setVisibility(View.GONE);
        btnTone.setVisibility(View.GONE);
        cbMic.setVisibility(View.GONE);
        btnUnlock.setVisibility(View.GONE);
        cbRotate.setVisibility(View.GONE);
    }

    private void initRvControl() {
        // The adapter calls back once per item with its Button. This binds listeners rather than
        // handling a click: on a supported device the talk item (type 3) gets press-to-talk touch
        // handling, and every other item gets this activity's click listener, which
        // onClickToSubclass routes through R.id.btn_control.
        controlAdapter = new ButtonGridAdapter(buttonVos, new ButtonGridAdapter.ButtonClickListener() {
            @Override
            public void onItemClick(ControlButton item, Button btn) {
                if (DeviceInfo.isSupportedType(myDevice)) {
                    switch (item.getType()) {
                        case 3:
                            // The click listener is cleared because PressToTalkListener consumes
                            // all touch events, so a click would never fire anyway.
                            btn.setOnClickListener(null);
                            btn.setOnTouchListener(speakOnTouchListener);
                            break;
                        default:
                            btn.setOnTouchListener(null);
                            btn.setOnClickListener(LiveViewPortraitActivity.this);
                    }
                } else {
                    btn.setOnTouchListener(null);
                    btn.setOnClickListener(LiveViewPortraitActivity.this);
                }
            }
        });
        rvControl.setAdapter(controlAdapter);
    }


    @Override
    public View.OnClickListener getRxScaleImageViewClick() {
        return onClickListener;
    }


    /**
     * Shared by the scaled image view's click and, in the same form, by onTap. A visible sound
     * panel is closed only when its own cancel button is hidden, since the tap is then the only
     * way out. An open resolution panel is closed and the tap is consumed. Otherwise the control
     * bar is toggled.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isShowSoundChange && soundChangerCancelButton.getVisibility() == View.GONE) {
                removeControlChildView(ltSoundChangerController);
            }
            if (isShowResolution) {
                removeControlChildView(ltResolutionController);
                return;
            }
            showControl(cLcontrol.getVisibility() != View.VISIBLE);
        }
    };

    /**
     * 初始化分辨率选择方式
     *
     * @param layout 布局
     */
    private void initResolutionController(LinearLayout layout) {
        // Both resolution buttons and the panel root share onClickToSubclass. Tapping the root
        // outside the buttons closes the panel.
        Button button1 = layout.findViewById(R.id.btnResolutionHeight);
        Button button2 = layout.findViewById(R.id.btnResolutionLow);
        LinearLayout linearLayout = layout.findViewById(R.id.ltResolutionRoot);
        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        linearLayout.setOnClickListener(this);
    }


    /**
     * 初始化音效处理方式
     *
     * @param linearLayout 布局
     */
    private void initSoundChangerController(View linearLayout) {
        RecyclerView rvControl = linearLayout.findViewById(R.id.rvController);
        View llRoot = linearLayout.findViewById(R.id.llRoot);
        // Passing null still makes the panel root clickable, so taps on its background are
        // consumed instead of reaching the views behind it.
        View.OnClickListener nullOnClickLister = null;
        llRoot.setOnClickListener(nullOnClickLister);
        soundChangerCancelButton = linearLayout.findViewById(R.id.btnEndEdit);
        // Three sound options per row.
        rvControl.setLayoutManager(new GridLayoutManager(LiveViewPortraitActivity.this, 3));
        rvControl.setAdapter(soundControllerAdapter = new OptionAdapter2(new OptionAdapter2.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, MenuOption soundStyle) {
                removeControlChildView(ltSoundChangerController);
                for (int i = 0; i < buttonVos.size(); i++) {
                    if (buttonVos.get(i).getType() == 6) {
                        switch (soundStyle.getType()) {
                            case 1:
                                buttonVos.get(i).setIcon(R.drawable.img_change_default);
                                buttonVos.get(i).setActiveIcon(R.drawable.img_change_default);
                                buttonVos.get(i).setLabel(R.string.text_sound_original);
                                if (audioPlayer != null) {
                                    audioPlayer.resetPitch();
                                }
                                break;
                            case 2:
                                buttonVos.get(i).setIcon(soundStyle.getIconRes());
                                buttonVos.get(i).setActiveIcon(soundStyle.getIconRes());
                                buttonVos.get(i).setLabel(soundStyle.getTitleRes());
                                if (audioPlayer != null) {
                                    audioPlayer.setPitchHigher();
                                }
                                break;
                            case 3:
                                buttonVos.get(i).setIcon(soundStyle.getIconRes());
                                buttonVos.get(i).setActiveIcon(soundStyle.getIconRes());
                                buttonVos.get(i).setLabel(soundStyle.getTitleRes());
                                if (audioPlayer != null) {
                                    audioPlayer.setPitchLower();
                                }
                                break;
                        }
                        // Hands the adapter the current list before refreshing, so the change
                        // applies even if buttonVos was replaced since the adapter was built.
                        controlAdapter.setItems(buttonVos);
                        controlAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }));
        soundChangerCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeControlChildView(ltSoundChangerController);
            }
        });

        // Posted so that setAnimation runs after rtControl has been laid out.
        rtControl.post(new Runnable() {
            @Override
            public void run() {
                setAnimation(0, rtControl);
            }
        });
    }


    /**
     * 显示工具
     *
     * @param allowVoice 设备类型
     * @param permission 权限
     */
    public void showControl(String allowVoice, String permission) {
        initControl();
        cbRecord.setVisibility(View.VISIBLE);
        btnPhoto.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(permission)) {
            switch (allowVoice) {
                case "1":
                case "5":
                    btnTone.setVisibility(View.VISIBLE);
                    cbMic.setVisibility(View.VISIBLE);
                    btnTransfer.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    btnTone.setVisibility(View.VISIBLE);
                    cbMic.setVisibility(View.VISIBLE);
                    btnTransfer.setVisibility(View.VISIBLE);
                    btnUnlock.setVisibility(View.VISIBLE);
                    cbRotate.setVisibility(View.VISIBLE);
                    break;
                case "3":
                case "4":
                    btnTone.setVisibility(View.VISIBLE);
                    cbMic.setVisibility(View.VISIBLE);
                    break;
                case "6":
                    btnTransfer.setVisibility(View.VISIBLE);
                    if (talkEnable == 1) {
                        btnTone.setVisibility(View.VISIBLE);
                        cbMic.setVisibility(View.VISIBLE);
                    }
                    break;
                case "8":
                case "9":
                    btnTone.setVisibility(View.VISIBLE);
                    cbMic.setVisibility(View.VISIBLE);
                    btnUnlock.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            switch (allowVoice) {
                case "1":
                case "3":
                case "4":
                case "5":
                case "6":
                    if (talkEnable == 1 && permission.contains("Video_intercom")) {
                        btnTone.setVisibility(View.VISIBLE);
                        cbMic.setVisibility(View.VISIBLE);
                    }
                    break;
                case "2":
                    cbRotate.setVisibility(View.VISIBLE);
                    if (permission.contains("Video_intercom")) {
                        btnTone.setVisibility(View.VISIBLE);
                        cbMic.setVisibility(View.VISIBLE);
                        btnUnlock.setVisibility(View.VISIBLE);
                    }
                    break;
                case "8":
                case "9":
                    if (permission.contains("Video_intercom")) {
                        btnTone.setVisibility(View.VISIBLE);
                        cbMic.setVisibility(View.VISIBLE);
                        btnUnlock.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * 播放器创建完成
     */
    @Override
    public void doAfterCreateAudioPlayer() {
        if (isMyDevice) {
            audioPlayer.setSoundOn(true);
        } else {
            if (myPermission == null) {
                audioPlayer.setSoundOn(false);
            } else {
                if (myPermission.contains("Video_intercom")) {
                    audioPlayer.setSoundOn(true);
                }
                else {
                    audioPlayer.setSoundOn(false);
                }
            }
        }
        if (DeviceInfo.isSupportedType(myDevice)) {
            audioPlayer.setVolumeListener(new AudioPlayer.VolumeListener() {
                @Override
                public void onVolume(double db) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sdvSoundSize.setDecibelSize(db);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void doAfterGetLiveToken() {
        // Before any frame arrives, the video is sized from the device type's default ratio.
        // setScreen later recomputes the size from the real frame size.
        showControl(myDevice, myPermission);
        if (!videoFullScreen) {
            setViewHeight(getVideoHeight(0, 0));
        }
        // Replaces the list object. setScreen passes the new list to the adapter through setItems.
        buttonVos = MenuItemBuilder.buildMenuItems(myDevice, myPermission);
    }

    @Override
    public void doBeforeStartOrStopSpeak(boolean isSpeaking) {
        // Supported types show talk state through the press-to-talk button itself. Other types
        // mirror it into the type-3 grid item here.
        if (!DeviceInfo.isSupportedType(myDevice)) {
            updateControlStatus(3, isSpeaking);
        }
    }

    @Override
    public void doCreateClient() {
        // 按住说话的设备使用触摸监听，其余设备使用选中监听
        if (DeviceInfo.isSupportedType(myDevice)) {
            // On supported types talking lasts only while the mic is held, so the checked-change
            // path is removed to avoid a second audioSpeak call.
            cbMic.setOnCheckedChangeListener(null);
            cbMic.setOnTouchListener(speakOnTouchListener);
            return;
        }
        cbMic.setOnTouchListener(null);
        cbMic.setOnCheckedChangeListener(this);
    }

    @Override
    public void doOnPermissionsBack() {
        super.doOnPermissionsBack();
        // Grid items and fixed buttons are rebuilt only when talking is enabled.
        if (talkEnable == 1) {
            MenuItemBuilder.setupMenuItems(buttonVos, controlAdapter, myDevice, myPermission);
            showControl(myDevice, myPermission);
        }
    }

    @Override
    public void doOtherHandler(int what) {
        // This message is posted ON_CKICK_DELAYED ms after a talk press. Clearing the flag here
        // ends the window in which repeated talk presses are ignored.
        if (what == TAG_ITEM_CLICKED) {
            isItemClicked = false;
        }
    }

    /**
     * One shared instance is used for both cbMic and the grid's talk button, so they share the
     * isItemClicked debounce.
     */
    private PressToTalkListener speakOnTouchListener = new PressToTalkListener();

    /**
     * 关闭对讲
     */
    @Override
    public void closeAudioSpeak() {
        // This turns talking off through onCheckedChanged only when the checked-change listener is
        // installed, which doCreateClient does for unsupported types only.
        cbMic.setChecked(false);
    }


    /**
     * Returns the video view height in pixels. With a real frame size it is screenWidth × height /
     * width; for example, a 1280×720 frame on a 1080 px wide screen gives 1080 × 0.5625 = 607.
     * With zeros it is screenWidth times a fixed height-to-width ratio per device type; for
     * example, type "8" at 1080 px gives 1440.
     */
    private int getVideoHeight(int width, int height) {
        int screenWidth = AppUtils.getScreenWidth(this);
        float videoRate;
        float screenRate;
        if (width > 0 && height > 0) {
            videoRate = height * 1.0f / width;
            screenRate = screenWidth;
        } else {
            if ("7".equals(myDevice) || "4".equals(myDevice) || "6".equals(myDevice)) {
                screenRate = 1.7777778f;
            } else if ("8".equals(myDevice) || "9".equals(myDevice)) {
                screenRate = 1.3333334f;
            } else {
                screenRate = 1.25f;
            }
            videoRate = screenWidth;
        }
        return (int) (videoRate * screenRate);
    }

    private void createHeartTimer() {
        // Sends command 138 with a one-byte buffer and length 0, only for types "6", "8" and "9".
        // It is called once per onFirstPlay and does not repeat on its own.
        if (client != null && ("6".equals(myDevice) || "8".equals(myDevice) || "9".equals(myDevice))) {
            byte[] data = new byte[1];
            client.sendRaw(138, data, 0);
        }
    }


    @Override
    public void onVideoStatusLoading() {
        controlCouldClick(false);
    }

    @Override
    public void onVideoStatusLiving() {
        controlCouldClick(true);
    }

    @Override
    public void onVideoStatusNormal() {
        controlCouldClick(false);
    }

    /**
     * 是否可以点击
     *
     * @param enable 是否可以使用
     */
    private void controlCouldClick(boolean enable) {
        controlAdapter.setItemsEnabled(enable);
        controlAdapter.notifyDataSetChanged();
    }

    /**
     * 第一次播放
     *
     * @param width      宽
     * @param height     高
     */
    @Override
    public void onFirstPlay(int frameCount, int width, int height) {
        super.onFirstPlay(frameCount, width, height);
        // The layout is computed only once the real frame width and height are known.
        createHeartTimer();
        setScreen(frameCount, width, height);
    }

    /**
     * 设置屏幕
     *
     * @param width      宽
     * @param height     高
     */
    private void setScreen(int frameCount, int width, int height) {
        int videoHeight = getVideoHeight(width, height);
        int chableHeight = getResources().getDimensionPixelSize(R.dimen.height_45);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        // surplusHeight is the real display height left under the video. It selects the layout:
        // below one height_45 the video goes full screen; up to twice that the grid becomes a
        // one-row strip; otherwise it is a 3-column grid, or a single row when there are fewer
        // than three items.
        int surplusHeight = outMetrics.heightPixels - videoHeight;
        controlAdapter.setEditing(false);
        if (surplusHeight < chableHeight) {
            setViewHeight(ConstraintLayout.LayoutParams.MATCH_PARENT);
            videoFullScreen = true;
            renderer.setKeepAspect(true);
            touchListener.setFullScreen(true);
            // Compares the frame's width/height with the screen's width/height to pick the gesture
            // type for the full-screen image.
            if (width * 1.0f / height <= AppUtils.getScreenWidth() * 1.0f / AppUtils.getScreenHeight()) {
                ivLive.setGestureType(false);
            } else {
                ivLive.setGestureType(true);
            }
            rtControl.setVisibility(View.GONE);
            // In full screen the grid container is hidden, and the sliding control bar starts
            // shown.
            showControl(true);
        } else {
            setViewHeight(videoHeight);
            videoFullScreen = false;
            renderer.setKeepAspect(false);
            touchListener.setFullScreen(false);
            rtControl.setVisibility(View.VISIBLE);
            if (buttonVos.size() < 3) {
                // With one or two items, the span and the width divisor are both the item count,
                // so the items fill the row evenly.
                rvControl.setLayoutManager(getGridLayoutManager(buttonVos.size(), buttonVos.size(), RecyclerView.VERTICAL));
            } else if (surplusHeight <= chableHeight * 2) {
                // The strip has no room for the sound-series item, so the first item with that
                // label is removed from the list.
                controlAdapter.setEditing(true);
                for (int i = 0; i < buttonVos.size(); i++) {
                    if (R.string.text_sound_series == buttonVos.get(i).getLabel()) {
                        buttonVos.remove(i);
                        break;
                    }
                }
                rvControl.setLayoutManager(getGridLayoutManager(1, 3, RecyclerView.HORIZONTAL));
            } else {
                rvControl.setLayoutManager(getGridLayoutManager(3, 3, RecyclerView.VERTICAL));
            }
        }
        // The sound panel's cancel button is shown only when there is room for a height_48 row as
        // well. Without it, a tap on the video closes the panel.
        if (surplusHeight < chableHeight + getResources().getDimensionPixelSize(R.dimen.height_48)) {
            soundChangerCancelButton.setVisibility(View.GONE);
        } else {
            soundChangerCancelButton.setVisibility(View.VISIBLE);
        }
        controlAdapter.setItems(buttonVos);
        rvControl.setAdapter(controlAdapter);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(clLiveRoot);
        // Connecting all four sides of gtMid to cLcontrol centres gtMid over the control bar.
        constraintSet.connect(R.id.gtMid, ConstraintSet.TOP, R.id.cLcontrol, ConstraintSet.TOP);
        constraintSet.connect(R.id.gtMid, ConstraintSet.BOTTOM, R.id.cLcontrol, ConstraintSet.BOTTOM);
        constraintSet.connect(R.id.gtMid, ConstraintSet.START, R.id.cLcontrol, ConstraintSet.START);
        constraintSet.connect(R.id.gtMid, ConstraintSet.END, R.id.cLcontrol, ConstraintSet.END);
        constraintSet.applyTo(clLiveRoot);
        controlAdapter.notifyDataSetChanged();
        // Only in strip mode is a pager snap helper attached, so the strip scrolls by pages of
        // three.
        if (controlAdapter.isEditing()) {
            GridPagerSnapHelper pagerSnapHelper = new GridPagerSnapHelper(RecyclerView.VERTICAL, 3, buttonVos.size());
            pagerSnapHelper.attachToRecyclerView(rvControl);
        }
        // The mask is hidden once a layout is chosen.
        vMask.setVisibility(View.GONE);
    }

    /**
     * Cleared by PressToTalkListener while talk is held, so the grid cannot scroll under the
     * user's finger. Only the supported-type layout manager reads it.
     */
    private boolean isScrollEnabled = true;

    /**
     * 每个条目的宽度为列表宽度除以 width
     */
    public GridLayoutManager getGridLayoutManager(int spanCount, int width, int orientation) {
        if (DeviceInfo.isSupportedType(myDevice)) {
            // The anonymous subclass also forces each child's width in checkLayoutParams. Because
            // it always returns true, the width is reapplied on every check.
            return new SmoothScrollGridLayoutmanager(this, spanCount, orientation, false) {
                @Override
                public boolean canScrollHorizontally() {
                    boolean isCanScrollHorizontal = isScrollEnabled && super.canScrollHorizontally();
                    return isCanScrollHorizontal;
                }

                @Override
                public boolean canScrollVertically() {
                    boolean isCanScrollVertical = isScrollEnabled && super.canScrollVertically();
                    return isCanScrollVertical;
                }

                @Override
                public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                    lp.width = getWidth() / width;
                    return true;
                }
            };
        } else {
            return new SmoothScrollGridLayoutmanager(this, spanCount, orientation, false) {
                @Override
                public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
                    lp.width = getWidth() / width;
                    return true;
                }
            };
        }

    }

    /**
     * 设置视图高度
     *
     * @param height 高度
     */
    private void setViewHeight(int height) {
        // The container and both video views get the same height. MATCH_PARENT is passed through
        // unchanged for full screen. The two child views share one RelativeLayout.LayoutParams
        // object.
        ConstraintLayout.LayoutParams constraintLayout = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height);
        RelativeLayout.LayoutParams relativeLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        rtVideo.setLayoutParams(constraintLayout);
        ivLive.setLayoutParams(relativeLayout);
        svLive.setLayoutParams(relativeLayout);
        ivLive.refreshView();
    }

    @Override
    public void onClickToSubclass(View v) {
        switch (v.getId()) {
            case R.id.btnPhoto: {
                handlerPhotograph();
                break;
            }
            case R.id.ivResolution: {
                // Built lazily. The values 2 and 1 come from the same encoding used by
                // setResolutionViewStatus, where 2 means low definition.
                if (resolutionVos == null) {
                    resolutionVos = new ArrayList<>();
                    resolutionVos.add(new BytePair((byte) 2));
                    resolutionVos.add(new BytePair((byte) 1));
                }
                final OptionAdapter adapter = new OptionAdapter(
                        resolutionVos,
                        LiveViewPortraitActivity.this, true,
                        myDevice, OptionAdapter.modeId);
                adapter.setOnOptionSelectedListener(new OptionAdapter.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int position) {
                        // Any running recording is stopped before the resolution changes.
                        if (recording)
                            handlerStopRecord();
                        handlerOnResolutionSelected(resolutionVos.get(position));
                    }
                });
                showPopWindows(adapter, ivResolution, ivResolution);
                break;
            }

            case R.id.ltResolutionRoot: {
                if (isShowResolution) {
                    removeControlChildView(ltResolutionController);
                }
                break;
            }
            case R.id.btnResolutionHeight: {
                removeControlChildView(ltResolutionController);
                // The panel buttons send 1 for high and 2 for low, the same encoding as the pop-up
                // list.
                handlerOnResolutionSelected(new BytePair((byte) 1));
                break;
            }
            case R.id.btnResolutionLow: {
                removeControlChildView(ltResolutionController);
                handlerOnResolutionSelected(new BytePair((byte) 2));
                break;
            }
            case R.id.btnTransfer: {
                getFriendsByUid();
                break;
            }
            case R.id.btnTone: {
                // Built lazily with types 0, 1 and 2, which the click handler below maps to reset,
                // higher and lower pitch.
                if (listSelectItemVo == null) {
                    listSelectItemVo = new ArrayList<>();
                    listSelectItemVo.add(new IconItem((byte) 0, R.drawable.ic_tone_reset, R.mipmap.ic_tone_reset_selected));
                    listSelectItemVo.add(new IconItem((byte) 1, R.drawable.ic_tone_higher, R.drawable.btn_tone_woman_selector));
                    listSelectItemVo.add(new IconItem((byte) 2, R.drawable.ic_tone_lower, R.drawable.btn_tone_man_selector));
                }
                if (imageViewItemAdapter == null) {
                    imageViewItemAdapter = new IconGridAdapter(listSelectItemVo, new IconGridAdapter.IconClickListener() {
                        @Override
                        public void onIconClick(int position, IconItem iconInfo) {
                            // Marks the tapped option as selected before applying it. The button
                            // background changes only when an audio player exists, but the pop-up
                            // is dismissed in every case.
                            imageViewItemAdapter.onByteReceived(iconInfo.getType());
                            switch (iconInfo.getType()) {
                                case 0:
                                    if (audioPlayer != null) {
                                        audioPlayer.resetPitch();
                                        btnTone.setBackgroundResource(R.drawable.btn_tone_default_selector);
                                    }
                                    break;
                                case 1:
                                    if (audioPlayer != null) {
                                        audioPlayer.setPitchHigher();
                                        btnTone.setBackgroundResource(R.drawable.btn_tone_woman_selector);
                                    }
                                    break;
                                case 2:
                                    if (audioPlayer != null) {
                                        audioPlayer.setPitchLower();
                                        btnTone.setBackgroundResource(R.drawable.btn_tone_man_selector);
                                    }
                                    break;
                            }
                            popupWindow.dismiss();
                        }
                    });
                    // With nothing selected yet, the reset option starts selected.
                    if (imageViewItemAdapter.getSelectedType() == -1) {
                        imageViewItemAdapter.onByteReceived((byte) 0);
                    }
                }

                showTonePopWindows(imageViewItemAdapter, btnTone);
                break;
            }
            case R.id.btnUnlock: {
                unLock(true);
                break;
            }
            case R.id.btn_control: {
                handlerControlButton(v);
                break;
            }
        }
    }


    /**
     * 处理控制按钮
     *
     * @param controlTpe 控制按钮
     */
    private void handlerControlButton(View controlTpe) {
        // The view's tag must be an Integer index into buttonVos; any other tag is ignored. The
        // item's getType() selects the action.
        Object tag = controlTpe.getTag();
        if (tag instanceof Integer) {
            final int position = (int) tag;
            final ControlButton info = buttonVos.get(position);

            // For the talk item, switching on starts an 800 ms window by setting isItemClicked and
            // posting TAG_ITEM_CLICKED. Switching off is ignored while that window is open, so a
            // quick double press cannot end talking immediately.
            if (info.getType() == 3) {
                if (!info.isActive()) {
                    isItemClicked = true;
                    handler.sendEmptyMessageDelayed(TAG_ITEM_CLICKED, ON_CKICK_DELAYED);
                } else {
                    // 防止多次进入
                    if (isItemClicked)
                        return;
                }
            }

            // 8 分辨率，用来控制请求，不控制状态
            if (info.getType() != 8){
                info.setActive(!info.isActive());
            }
            // Each case below mirrors the new state into a hidden check box or button, so the
            // shared listeners do the real work. For example, type 4 sets cbRecord, and
            // onCheckedChanged then calls localRecord.
            controlAdapter.notifyDataSetChanged();
            switch (info.getType()) {
                case 1:
                    getFriendsByUid();
                    break;
                case 3:
                    cbMic.setChecked(info.isActive());
                    break;
                case 4:
                    cbRecord.setChecked(info.isActive());
                    break;
                case 2:
                    btnUnlock.performClick();
                    break;
                case 7:
                    cbRotate.setChecked(info.isActive());
                    break;
                case 5:
                    handlerPhotograph();
                    break;
                case 6:
                    isShowSoundChange = true;
                    // The sound adapter is refreshed before the panel is attached, so its
                    // selection is current when shown.
                    soundControllerAdapter.notifyDataSetChanged();
                    displayControlChildView(ltSoundChangerController);
                    break;
                case 8:
                    isShowResolution = true;
                    displayControlChildView(ltResolutionController);
                    break;
            }
        }
    }

    /**
     * Length in ms of the talk debounce window that isItemClicked marks.
     */
    private final int ON_CKICK_DELAYED = 800;
    private static final int TAG_ITEM_CLICKED = 11;
    /**
     * Set at the start of a talk press and cleared by doOtherHandler when TAG_ITEM_CLICKED
     * arrives. While set, new presses are ignored.
     */
    private boolean isItemClicked = false;

    /**
     * 列表弹窗
     *
     * @param adapter                  适配器
     * @param controlAnchorView        锚点
     * @param resolutionAnchorPosition 携带当前分辨率标签的视图
     */
    private void showPopWindows(RecyclerView.Adapter adapter, View controlAnchorView, View resolutionAnchorPosition) {
        // popupWindow is shared by both pop-ups, so showing one first dismisses any pop-up still
        // open.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        View view = LayoutInflater.from(this).inflate(R.layout.pop_window_occupied, null);
        RecyclerView recyclerView = view.findViewById(R.id.rvOccupiedInfo);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        if (resolutionAnchorPosition != null) {
            // The tag is the Byte stored by handlerOnResolutionSelected or handleOtherCmd. Passing
            // it to a ByteListener adapter marks the current resolution in the list.
            if (resolutionAnchorPosition.getTag() != null) {
                if (adapter instanceof ByteListener) {
                    ((ByteListener) adapter).onByteReceived((byte) resolutionAnchorPosition.getTag());

                }
            }
        }

        popupWindow = PopupHelper.TonePopupWindowBuilder.create(this, view).build();
        // The pop-up is placed 10 dp above its anchor's reference position.
        popupWindow.showAt(controlAnchorView, 1, 0, 0, -AppUtils.dpToPx(this, 10));
    }

    /**
     * 音效显示对话框
     *
     * @param adapter         适配器
     * @param controlTypeView 锚点
     */
    private void showTonePopWindows(IconGridAdapter adapter, View controlTypeView) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        View view = LayoutInflater.from(this).inflate(R.layout.pop_window_occupied, null);
        RecyclerView recyclerView = view.findViewById(R.id.rvOccupiedInfo);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        popupWindow = PopupHelper.TonePopupWindowBuilder.create(this, view).build();
        // The button shows its checked background only while the pop-up is open and pitch is
        // unshifted. Dismissing it puts back the default background unless a pitch effect is
        // active.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (audioPlayer != null) {
                    if (!audioPlayer.isPitchShifted()) {
                        btnTone.setBackgroundResource(R.drawable.btn_tone_default_selector);
                    }
                }
            }
        });
        popupWindow.showAt(controlTypeView, 1, 0, 0, -AppUtils.dpToPx(this, 10));
        if (audioPlayer != null) {
            if (!audioPlayer.isPitchShifted()) {
                btnTone.setBackgroundResource(R.drawable.btn_tone_checked);
            }
        }
    }

    /**
     * 设置按钮状态
     *
     * @param type 按钮类型
     */
    private void updateControlStatus(int type, boolean isUse) {
        if (buttonVos == null)
            return;
        for (int i = 0; i < buttonVos.size(); i++) {
            ControlButton info = buttonVos.get(i);
            if (info.getType() == type) {
                info.setActive(isUse);
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        controlAdapter.setItems(buttonVos);
                        controlAdapter.notifyDataSetChanged();
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cbRecord:
                localRecord(isChecked);
                break;
            case R.id.cbMic:
                audioSpeak(isChecked);
                break;
            case R.id.cbRotation:
                if (client != null) {
                    // The rotation state is packed as key 214 with a one-byte value, 0x03 when
                    // checked and 0 when not, then sent as raw command 1000 with the packed
                    // length.
                    byte[] data = isChecked ? new Int32Pair(214, 1, new byte[]{0x03}).pack() : new Int32Pair(214, 1, new byte[]{0}).pack();
                    client.sendRaw(1000, data, data.length);
                }
                break;
        }
    }

    /**
     * 关闭音效
     */
    private void closeSoundChange() {
        // The selection is set to -1 so that no tone option appears selected next time the pop-up
        // opens.
        if (audioPlayer != null) {
            audioPlayer.resetPitch();
        }
        if (imageViewItemAdapter != null)
            imageViewItemAdapter.onByteReceived((byte) -1);
        btnTone.setBackgroundResource(R.drawable.btn_tone_default_selector);
    }

    /**
     * 关闭录像
     */
    @Override
    public void closeRecordVideo() {
        // The grid item is cleared first. Unchecking cbRecord calls localRecord(false) only if the
        // box was checked, since the listener fires only on a change.
        updateControlStatus(4, false);
        cbRecord.setChecked(false);
    }

    /**
     * 关闭客户端
     */
    @Override
    public void closeClient() {
        super.closeClient();
        closeSoundChange();
        // Every type-6 item returns to the original-sound icon and label. The adapter is not
        // refreshed here.
        for (int i = 0; i < buttonVos.size(); i++) {
            if (buttonVos.get(i).getType() == 6) {
                buttonVos.get(i).setIcon(R.drawable.img_change_default);
                buttonVos.get(i).setActiveIcon(R.drawable.img_change_default);
                buttonVos.get(i).setLabel(R.string.text_sound_original);
                if (audioPlayer != null) {
                    audioPlayer.resetPitch();
                }
            }
        }
    }

    /**
     * 设置分辨率
     *
     * @param type 类型
     */
    private void sendSetResolutionCmd(BytePair type) {
        // The icon is updated before the command is sent, so the UI shows the new choice at once.
        // handleOtherCmd reverts it if the device rejects the change.
        setResolutionViewStatus(type.getFirst());
        if (client != null) {
            client.sendDeviceMode(type);
        }
    }

    /**
     * The resolution in effect before the last selection, restored when command 135 reports
     * failure. It starts at 0, which setResolutionViewStatus shows as high definition.
     */
    private byte lastResolutionByte = 0;

    /**
     * 当分辨率已经选择时
     *
     * @param type 类型
     */
    private void handlerOnResolutionSelected(BytePair type) {
        if (type == null)
            return;
        if (ivResolution.getTag() != null) {
            // The old tag is saved before it is overwritten, so a failed reply can roll back to
            // it.
            lastResolutionByte = (byte) ivResolution.getTag();
        }
        ivResolution.setTag(type.getFirst());
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        sendSetResolutionCmd(type);
    }

    /**
     * 设置分辨率
     *
     * @param value 值
     */
    private void setResolutionViewStatus(byte value) {
        // Only 2 means low definition; every other value, including 0 and 1, shows high
        // definition. The type-8 grid item uses its active state to mean low.
        if (value == 2) {
            ivResolution.setImageResource(R.drawable.img_ld);
        } else {
            ivResolution.setImageResource(R.drawable.img_hd);
        }
        for (ControlButton item : buttonVos) {
            if (item.getType() == 8) {
                item.setActive(value == 2);
                item.setLabel(value == 2 ? R.string.text_ld : R.string.text_hd);
            }
        }
        controlAdapter.notifyDataSetChanged();
    }

    @Override
    public void handleOtherCmd(String did, int typeValue, byte[] data, Object handle) {
        if (typeValue == 135) {
            if (data != null && data.length > 0) {
                // Masking with 0xFF reads the status byte as unsigned. Only 1 counts as success;
                // any other value reverts the icon, the grid item and the tag.
                if ((data[0] & 0x00FF) == 1) {
                    Logger.logInfo("分辨率", "设置成功");
                } else {
                    Logger.logInfo("分辨率", "设置失败");
                    setResolutionViewStatus(lastResolutionByte);
                    ivResolution.setTag(lastResolutionByte);
                }
            }
        }
        if (typeValue == 139) {
            System.out.println("139: " + AppUtils.toHexString(data));
            // Command 139 needs at least two bytes. A first byte of 2 stores low (2), and any
            // other value stores high (1). The raw first byte is passed to
            // setResolutionViewStatus, which shows low only for 2.
            if (data != null && data.length > 1) {
                ivResolution.setVisibility(View.VISIBLE);
                ivResolution.setTag(data[0] == 0x02 ? (byte) 2 : (byte) 1);
                MenuItemBuilder.addMenuItems(buttonVos, controlAdapter, data[0] == 0x02);
                setResolutionViewStatus(data[0]);
            }
        }
    }

    @Override
    public void onDeviceDisconnect() {
        super.onDeviceDisconnect();
        closeClient();
    }

    @Override
    public void onBackPressed() {
        // The flag is set even when back only closes a panel, so a later doOnPause will not slide
        // the control bar away.
        isFinishActivity = true;
        if (isShowSoundChange) {
            removeControlChildView(ltSoundChangerController);
            return;
        }
        if (isShowResolution) {
            removeControlChildView(ltResolutionController);
            return;
        }
        // sendNotifityTimeCmd runs only when back actually leaves the screen, after any open panel
        // has been closed.
        sendNotifityTimeCmd();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onP2PFailed() {
        closeClient();
    }

    @Override
    public void doOnPause() {
        super.doOnPause();
        // Pausing disables the grid and clears every item's active state, so nothing looks
        // active on return.
        controlAdapter.setItemsEnabled(false);
        for (int i = 0; i < buttonVos.size(); i++) {
            buttonVos.get(i).setActive(false);
        }
        controlAdapter.notifyDataSetChanged();
        // The control bar is hidden on pause only when the activity is not finishing.
        // showControl(false) acts only in full screen.
        if (!isFinishActivity) {
            showControl(false);
        }
        if (renderer != null) {
            renderer.setRendering(false);
        }

        if (isShowSoundChange)
            removeControlChildView(ltSoundChangerController);
        if (isShowResolution)
            removeControlChildView(ltResolutionController);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_live_vertical;
    }

    @Override
    public VideoTouchListener.LightVolumeTouchListener getLightVolumeTouchListener() {
        return new VideoTouchListener.LightVolumeTouchListener() {
            @Override
            public void onGestureStart() {
            }

            @Override
            public void onTap() {
                // Mirrors the shared onClickListener, so a gesture-detected tap behaves like a
                // click on the image.
                if (isShowSoundChange && soundChangerCancelButton.getVisibility() == View.GONE) {
                    removeControlChildView(ltSoundChangerController);
                }
                if (isShowResolution) {
                    removeControlChildView(ltResolutionController);
                    return;
                }
                showControl(cLcontrol.getVisibility() != View.VISIBLE);
            }
        };
    }

    /**
     * 显示控制
     *
     * @param show 是否显示
     */
    public void showControl(boolean show) {
        // Outside full screen the controls sit in fixed space below the video, so nothing happens.
        // Showing slides the bar up from one bar-height below its place, and hiding slides it
        // down, each over 500 ms.
        if (videoFullScreen) {
            if (show) {
                if (cLcontrol.getVisibility() != View.VISIBLE) {
                    Animation showControl = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                            0.0f, Animation.RELATIVE_TO_SELF,
                            0.0f, Animation.RELATIVE_TO_SELF,
                            1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    showControl.setDuration(500);
                    cLcontrol.startAnimation(showControl);
                    cLcontrol.setVisibility(View.VISIBLE);
                }
            } else {
                if (cLcontrol.getVisibility() != View.GONE) {
                    Animation hidenControl = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                            0.0f, Animation.RELATIVE_TO_SELF,
                            0.0f, Animation.RELATIVE_TO_SELF,
                            0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                    hidenControl.setDuration(500);
                    cLcontrol.startAnimation(hidenControl);
                    cLcontrol.setVisibility(View.GONE);
                }
            }
        }
    }

    class PressToTalkListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Any touch event, not only a press, stops a running recording before talk handling
            // starts.
            if (recording) {
                handlerStopRecord();
            }
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN://按下去
                    // A press within the 800 ms window after the previous one is consumed and
                    // ignored.
                    if (isItemClicked)
                        return true;
                    isItemClicked = true;
                    handler.sendEmptyMessageDelayed(TAG_ITEM_CLICKED, ON_CKICK_DELAYED);
                    //按下说话时，禁止列表滚动
                    isScrollEnabled = false;
                    if (audioPlayer != null) {
                        // isEnable saves the playback sound state before muting, so the speaker
                        // does not play back during talk. Release restores it.
                        isEnable = audioPlayer.isSoundOn();
                        audioPlayer.setSoundOn(false);
                    }
                    // CheckBox views get their checked state set, while grid Buttons only get a
                    // pressed look. Either way audioSpeak is called directly, not through
                    // onCheckedChanged.
                    if (view instanceof CheckBox) {
                        ((CheckBox) view).setChecked(true);
                    } else if (view instanceof Button) {
                        view.setPressed(true);
                    }
                    audioSpeak(true);
                    ltSpeakingStatus.setVisibility(View.VISIBLE);
                    break;
                case MotionEvent.ACTION_CANCEL://滑动触发了类似的效果
                case MotionEvent.ACTION_UP://抬起
                    // ACTION_CANCEL ends talk exactly like a release, so a drag that cancels the
                    // gesture still stops talking.
                    if (view instanceof CheckBox) {
                        ((CheckBox) view).setChecked(false);
                    } else if (view instanceof Button) {
                        view.setPressed(false);
                    }
                    if (audioPlayer != null) {
                        audioPlayer.setSoundOn(isEnable);
                    }
                    //松开对讲按钮
                    audioSpeak(false);
                    ltSpeakingStatus.setVisibility(View.GONE);
                    //恢复列表滚动
                    isScrollEnabled = true;
                    break;
            }
            return true;//一定要消费事件，这样才不会回调后续的onClick
        }
    }

    /**
     * 移除子控件
     *
     * @param controlChildView 移除的布局
     */
    private void removeControlChildView(LinearLayout controlChildView) {
        if (ltSoundChangerController == controlChildView) {
            isShowSoundChange = false;
        } else {
            isShowResolution = false;
        }
        if (controlChildView.getParent() != null) {
            setAnimation(0, rtControl);
            rtControl.removeView(controlChildView);
        }
    }

    /**
     * 显示子控件
     *
     * @param controlChildView 子控件布局
     */
    private void displayControlChildView(LinearLayout controlChildView) {
        if (controlChildView.getParent() == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            rtControl.addView(controlChildView, layoutParams);
        }
    }
}
