/*
 * Drives the live-video screen for one connected device: it builds a control bar, a
 * history-playback panel and a voice-changer panel around the video, sends commands through the
 * shared client, and reacts to the replies that arrive in handleOtherCmd. Taps go through
 * onClickToSubclass or handlerControlButton, which often just toggle a checkbox; onCheckedChanged
 * then does the sending, and updateControlStatus keeps the ControlButton active flags in step with
 * those checkboxes. Playback is a paged loop: updateRuleAndList asks for up to MAX_RECORD_LIST
 * records, displayVideoList merges each batch and asks for the next while full pages keep
 * arriving, then the ruler and play checkbox take over. Layout switches between setPortrat and the
 * landscape branch of onOrientationChanged, while handler messages hide the control bar after a
 * delay and refresh the traffic label every 2000 ms. The controls are enabled or disabled by the
 * video-status callbacks and reset in doOnPause, closeClient and onDestroy.
 */
package com.dralebex.dralebex.view;

import app.api.AvClient;
import app.media.AppUtils;
import app.media.AudioPlayer;
import app.media.GridPagerSnapHelper;
import app.media.Logger;
import app.media.MenuItemBuilder;
import app.model.BytePair;
import app.model.DeviceInfo;
import app.model.DeviceRef;
import app.model.IconItem;
import app.model.Int32Pair;
import app.model.ItemType;
import app.model.MenuOption;
import app.model.ControlButton;
import app.ui.list.ButtonGridAdapter;
import app.ui.list.ByteListener;
import app.ui.list.IconCountAdapter;
import app.ui.list.IconGridAdapter;
import app.ui.list.OptionAdapter;
import app.ui.list.OptionAdapter2;
import popup.PopupHelper;
import touch.VideoTouchListener;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.R;
import com.dralebex.dralebex.widget.BatteryLevelView;
import com.dralebex.dralebex.widget.CircleView;
import com.dralebex.dralebex.widget.DraggableControlView;
import com.dralebex.dralebex.widget.PlaybackView;
import com.dralebex.dralebex.widget.SmoothScrollGridLayoutmanager;
import com.dralebex.dralebex.widget.SoundDecibelView;
import com.renvovio.Lancensapp.JNIInterface;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 现场查看查询设备
 */
public class LiveViewActivity extends LiveViewBaseActivity implements View.OnClickListener, PlaybackView.OnPlaybackViewListener, CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    /**
     * Message codes handled in doOtherHandler; this one reschedules itself every 2000 ms from
     * onFirstPlay until closeClient removes it.
     */
    private static final int TAG_UPDATE_FLOW = 11;//更新流量
    /**
     * onClickListener and onOrientationChanged send the literal 12, which equals this constant, so
     * every path cancels and re-arms the same pending hide message.
     */
    private static final int TAG_DELAY_HIDE_CONTROL = 12;//延迟隐藏图标
    /**
     * Sent ON_CKICK_DELAYED after a talk press; doOtherHandler then clears isItemClicked, ending
     * the debounce window.
     */
    private static final int TAG_ITEM_CLICKED = 13;//设置未点击
    public static final String ACTION_FINISH_RINGING_ACCEPT = "com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT";

    private LinearLayout llRvRoot;//图标父类布局

    private RecyclerView rvControl;//图标列表
    private LinearLayout ltPlayback;//历史回放布局
    private LinearLayout ltSoundChangerController;//变声控制布局
    private Button btnUnlock;//开锁
    private Button btnAlarm;//报警
    private Button btnIR;//夜视
    private Button btnPlayback;//历史回放
    private Button btnMusic;//音乐
    private Button btnPhoto;//拍照
    private CheckBox cbOrientation;//旋转
    private CheckBox cbRecord;//录制按钮
    private CheckBox cbRotate;//云台扫描
    private CheckBox cbVoice;//静音
    private CheckBox cbMic;//说话

    private LinearLayout ltControl;//图标布局
    private RelativeLayout rtControl;//历史回放 图标父布局
    private LinearLayout ltRecord;//录制布局
    private LinearLayout ltPhoto;//拍照布局

    private CheckBox cbPlay;//历史回放 播放按钮

    private LinearLayout ltOrientation;//旋转布局
    private LinearLayout ltVoice;//静音布局

    private LinearLayout ltSpeakingStatus;//正在讲话状态布局

    private LinearLayout ltMic;//说话布局
    private LinearLayout ltUnlock;//开锁布局
    private LinearLayout ltTitle;//标题栏
    private ConstraintLayout ltInfo;//信息栏 父布局
    private LinearLayout ltIr;//夜视布局
    private LinearLayout ltRotate;//360扫描布局
    private LinearLayout ltAlarm;//报警布局
    private RelativeLayout ltMusic;//音乐布局
    private RecyclerView rvSoundChanger;//变声控制

    private Button btnLeft;//回放向左按钮
    private Button btnRight;//回放向右按钮
    private Button soundChangerCancelButton;//变声取消按钮
    private ImageView ivHistoryBack;//回退按钮
    private ImageView ivWIFI;//wifi图片
    private TextView tvTime;//回放时间
    private BatteryLevelView blvLevel;//电池电量图
    private CircleView cvStatus;//连接状态圆圈图
    private TextView tvFlow;//流量
    private TextView tvResolution;//分辨率
    private TextView tvDevice;//设备ID
    private TextView tvDate;//日期
    private TextView tvMusicInfo;//音乐信息
    private PlaybackView pbvRule;//回放控件
    private SoundDecibelView sdvSoundSize;//声压组件

    private DraggableControlView dcv;//按下云台控制按钮

    private IconGridAdapter imageViewItemAdapter;//图片Item适配器
    private IconCountAdapter musicAdapter;//音乐适配器
    private ButtonGridAdapter controlAdapter;//按钮Item适配器
    private OptionAdapter2 soundControllerAdapter;//变声控制

    /**
     * Debounce flag shared by handlerControlButton and SpeakOnTouchListener: set when talking
     * starts, cleared by the TAG_ITEM_CLICKED message, and while it is set a new talk press or a
     * talk-off tap is ignored.
     */
    private boolean isItemClicked = false;

    /**
     * Playback date; besides day steps from the arrow buttons, onValueChanged overwrites it with
     * the ruler position converted to milliseconds, so it follows the ruler's clock time too.
     */
    private Date date;//回放日期

    private List<IconItem> listSelectItemVo;//摄像头图片
    /**
     * Records for currentDay in time order; displayVideoList either appends to it or replaces it
     * with the incoming batch list, updateRuleAndList and removePlaybackView clear it, and release
     * sets it to null.
     */
    private List<PlaybackView.VideoRecord> videos = new ArrayList<>();//视频列表
    /**
     * Control-bar items from MenuItemBuilder; a button's Integer tag is its index here, which
     * handlerControlButton uses to find the item.
     */
    private List<ControlButton> buttonVos = new ArrayList<>();
    /**
     * Rebuilt on every resolution popup so the option order is always 2, 1, 0.
     */
    List<BytePair> resolutionVos;//分辨率

    private PopupHelper popupWindow;//弹窗

    /**
     * Enabled in onFirstPlay and doPasswordbeforeResult; disabled on pause, disconnect, P2P
     * failure, the password screen and destroy.
     */
    private OrientationEventListener orientationListener;//面向位置监听器

    /**
     * True while the playback panel is attached; mode 117 replies are only turned into records
     * when this is set.
     */
    private boolean isRecHistory = false;//历史回放

    private boolean isShowSoundChange = false;//变声是否展示
    private boolean isFullScreen = false;//是否全屏
    /**
     * Both dimensions stay -1 until onFirstPlay; while either is not positive, getVideoHeight
     * falls back to a fixed aspect ratio.
     */
    private int videoHeight = -1;//视频高
    private int videoWidth = -1;//视频宽
    /**
     * Height of one control item in pixels, read from resources in initView and compared with
     * allHeight to choose the grid or the single-row layout.
     */
    private int itemHeight = 0;//单个图标高度
    
    /**
     * Measured after layout of llRvRoot, and reduced by the playback row height when the playback
     * button shows; stays 0 until measured, which forces the grid layout.
     */
    private int allHeight = 0;//所有图标的高度
    /**
     * Only the four bucketed angles are stored; readings between buckets keep the last value, so
     * the field changes only when the phone is held near an edge-on angle.
     */
    private int mOrientation = -1;//0 正常 90 右转 180 反转 270 左转
    /**
     * Cleared while the talk button is held so the control list cannot scroll under the finger;
     * both scroll checks in getGridLayoutManager read it.
     */
    private boolean isScrollEnabled = true;//是否禁止图标滑动
    private SpeakOnTouchListener speakOnTouchListener;
    private final int ON_CKICK_DELAYED = 800;//点击成功之后的延时800ms


    /**
     * 监听各种事件
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        // Same show/hide toggle as onTap below, handed to the base class through
        // getRxScaleImageViewClick; it only acts when cbOrientation is checked, that is in the
        // landscape layout.
        @Override
        public void onClick(View view) {
            if (cbOrientation.isChecked()) {//点击图标区域 显示 隐藏助手
                if (ltControl.getVisibility() != View.VISIBLE) {
                    ltControl.setVisibility(View.VISIBLE);
                    handler.removeMessages(12);
                    // Showing the bar re-arms the auto-hide so it disappears delayHideControlMs
                    // (5000 ms) after the last tap.
                    handler.sendEmptyMessageDelayed(12, delayHideControlMs);
                } else {
                    handler.removeMessages(12);
                    ltControl.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Becomes true once the last page of records is in (a short page or a null reply); until then
     * mode 119 position replies do not move the ruler.
     */
    private boolean getRecDataOver = false;//是否回放完成
    /**
     * Holds the IR mode that was active before the latest selection so a failed mode 207 reply can
     * restore the icon and tag; a saved value of 0 skips that restore.
     */
    private byte lastIrImageId = 0;//缓存图片选中
    /**
     * Formatted day the record list belongs to; mode 117 parses it back to day bounds to filter
     * batches, and mode 119 compares positions against it.
     */
    private String currentDay = "";
    private int delayHideControlMs = 5 * 1000;//延迟隐藏图标
    /**
     * Page size of a record query: a batch of exactly 50 means more may follow and triggers the
     * next request.
     */
    private int MAX_RECORD_LIST = 50;
    /**
     * Current downward offset of the playback panel while it is dragged; never negative.
     */
    private float translationY = 0;//界面位移距离
    private float downY = 0;
    private float moveY = 0;
    /**
     * Drag-down-to-dismiss for the playback panel. DOWN records y, each MOVE adds the step since
     * the last event, and on UP a drag of at least a quarter of rtControl's height closes the
     * panel. Example: height 400 gives a threshold of 100, so a 120 px drag closes it and an 80 px
     * drag springs back to 0. Returning true consumes every event.
     */
    private View.OnTouchListener playbackTouchListener = (v, event) -> {//回放手势移动
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                if (translationY >= rtControl.getHeight() / 4) {//手势 滑动超过视频高度1/4    收取
                    translationY = rtControl.getHeight();
                    removePlaybackView(translationY);
                } else {
                    translationY = 0;
                    v.setTranslationY(translationY);//不收起 回归原位
                }
                break;
            case MotionEvent.ACTION_DOWN:
                translationY = 0;
                downY = event.getY();//记录y轴坐标
                break;
            case MotionEvent.ACTION_MOVE:
                float getY = event.getY();
                float preY = getY - downY;
                // A step in the opposite direction of the previous one resets moveY and is
                // skipped, so jitter at a turn does not jerk the panel; the next step is measured
                // from the unchanged downY.
                if (moveY * preY < 0) {//移动方向出现变化 重新计算
                    moveY = 0;
                } else {
                    moveY = preY;
                    translationY += moveY;
                    // Clamped so dragging upward past the start never lifts the panel above its
                    // resting place.
                    translationY = (translationY < 0 ? 0 : translationY);//最小0
                    v.setTranslationY(translationY);
                    downY = event.getY();
                }
                break;
            default:
                break;
        }
        return true;
    };

    /**
     * 点击事件
     * @param view 点击组件
     */
    @Override
    public void onClickToSubclass(View view) {
        // Dispatches the activity's own click events by view id; cases that need a device command
        // send it through client only when a client exists.
        switch (view.getId()) {
            case R.id.btn_right_day:
                // 获取明天的时间
                doRightDay();
                break;
            case R.id.btn_left_day:
                // Stepping back a day always leaves a later day to return to, so the next-day
                // button is re-enabled.
                btnRight.setEnabled(true);//可以点击下一天
                //获取前一天的时间
                date = AppUtils.previousDay(date);
                updateRuleAndList(date);
                break;
            case R.id.btn_unlock:
                unLock(false);
                break;
            case R.id.btnPhoto:
                handlerPhotograph();
                break;
            case R.id.btn_playback:
                // The panel always opens on today, so the date label and currentDay are reset to
                // today and mode 117 filtering uses today's bounds; the next-day button starts
                // disabled for the same reason.
                tvDate.setText(AppUtils.formatDay(new Date()));
                currentDay = AppUtils.formatDay(new Date());
                if (tvDate.getText().toString().equals(AppUtils.formatDay(new Date()))) {
                    // 如果是今天 就设置不能点击
                    btnRight.setEnabled(false);
                } else {
                    btnRight.setEnabled(true);
                }
                displayPlaybackView();
                break;
            case R.id.btn_ir:
                // The IR option list is built once, lazily, with ids 0, 1 and 2 in that order.
                if (listSelectItemVo == null) {// 如果这个列表为空就添加夜视图标
                    listSelectItemVo = new ArrayList<>();
                    listSelectItemVo.add(new IconItem((byte) 0, R.mipmap.ic_ir_mode_0, 0));
                    listSelectItemVo.add(new IconItem((byte) 1, R.mipmap.ic_ir_mode_1, 0));
                    listSelectItemVo.add(new IconItem((byte) 2, R.mipmap.ic_ir_mode_2, 0));
                }
                if (imageViewItemAdapter == null) {// 如果适配器为空，那么进行初始化操作
                    // Adapter is created once and reused. A pick stops any recording, saves the
                    // previous mode from the button tag into lastIrImageId, shows the new icon at
                    // full alpha, closes the popup and sends the mode id as the single payload
                    // byte of a packed Int32Pair through sendRaw type 1000.
                    imageViewItemAdapter = new IconGridAdapter(listSelectItemVo, new IconGridAdapter.IconClickListener() {
                        @Override
                        public void onIconClick(int i, IconItem iconItemVo) {
                            if (recording) {
                                handlerStopRecord();
                            }
                            if (btnIR.getTag() != null) {
                                lastIrImageId = (Byte) btnIR.getTag();
                            }
                            btnIR.setTag(iconItemVo.getId());
                            btnIR.setBackgroundResource(OptionAdapter.getStyleRes(iconItemVo.getId()));
                            btnIR.getBackground().setAlpha(255);
                            if (popupWindow != null) {
                                popupWindow.dismiss();
                            }
                            if (client != null) {
                                byte[] params = {iconItemVo.getId()};
                                byte[] project = new Int32Pair(206, 1, params).pack();
                                Logger.logInfo(TAG, AppUtils.toHexString(project) + "");
                                client.sendRaw(1000, project, project.length);
                            }
                        }
                    });
                }
                // btnIR's Byte tag lets the popup mark the current mode.
                showPopWindows(imageViewItemAdapter, ltIr, btnIR);
                break;
            case R.id.btn_alarm:
                requestAlarm();
                break;
            case R.id.btn_music:
            case R.id.tv_music_info:
                // musicAdapter only exists after a mode 219 reply with at least one item, so taps
                // before that do nothing.
                if (musicAdapter == null) {
                    return;
                }
                showPopWindows(musicAdapter, ltMusic, btnMusic);
                break;
            case R.id.tv_resolution:
                if (resolutionVos == null) {// 如果分辨率列表为空，初始化
                    resolutionVos = new ArrayList<>();
                }
                // Cleared and refilled on every open so repeated clicks never grow the list.
                resolutionVos.clear();// 清空列表
                // 给分辨率列表赋值
                resolutionVos.add(new BytePair((byte) 2));
                resolutionVos.add(new BytePair((byte) 1));
                resolutionVos.add(new BytePair((byte) 0));

                OptionAdapter resolutionAdapter = new OptionAdapter(resolutionVos, getApplicationContext(), true, myDevice, OptionAdapter.modeId);
                resolutionAdapter.setOnOptionSelectedListener(new OptionAdapter.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int position) {
                        // Changing resolution stops a running recording first.
                        if (recording) {
                            handlerStopRecord();
                        }
                        handlerOnResolutionSelected(resolutionVos.get(position));
                    }
                });
                showPopWindows(resolutionAdapter, tvResolution, tvResolution);
                break;
            case R.id.tv_device:
                // Nothing opens without child devices, and only device type "7" offers the picker;
                // while recording it shows a busy toast instead.
                if (this.childDevices == null || this.childDevices.size() == 0) {
                    return;
                }
                if ("7".equals(myDevice)){//萤火虫动态选择设备
                    if (recording){
                        showToast(getString(R.string.busy_recording));
                    }else {
                        OptionAdapter resolutionAdapter2 = new OptionAdapter(childDevices, getApplicationContext());
                        resolutionAdapter2.setOnOptionSelectedListener(new OptionAdapter.OnOptionSelectedListener() {
                            @Override
                            public void onOptionSelected(int position) {
                                handlerOnResolutionSelectedDevice(childDevices.get(position));
                            }
                        });
                        showPopWindows(resolutionAdapter2, tvDevice, tvDevice);
                    }
                }
                break;
            case R.id.btn_control:
                handlerControlButton(view);// 底部控制栏
                break;
            default:
                break;
        }

    }

    /**
     * Visibility of the playback button saved by displaySoundTouchView and put back by
     * removeSoundTouchView, since the panel hides the button while it is open.
     */
    private int btnPlaybackStatus;
    /**
     * 展示回放 View
     */
    private void displayPlaybackView() {
        btnPlayback.setVisibility(View.GONE);
        if (ltPlayback.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rtControl.addView(ltPlayback, params);
        }
        handlerStopRecord();
        isRecHistory = true;
        cbMic.setChecked(false);
        updateControlStatus(3, false);
        if (client != null) {
            client.sendPlaybackSeek(AppUtils.dayStart(new Date()), AppUtils.dayEnd(new Date()), 50);
        }
    }

    /**
     * 显示变声View
     */
    private void displaySoundTouchView() {
        // Opens the voice-changer panel over rtControl, hiding the playback button and remembering
        // its prior visibility; the panel is attached only if not already attached.
        isShowSoundChange = true;
        btnPlaybackStatus = btnPlayback.getVisibility();
        btnPlayback.setVisibility(View.GONE);
        soundControllerAdapter.notifyDataSetChanged();
        if (ltSoundChangerController.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rtControl.addView(ltSoundChangerController, params);
        }
    }

    /**
     * Enables or disables every item in the control bar at once; does nothing before the adapter
     * exists.
     */
    private void controlCouldClick(boolean enable) {
        if (controlAdapter != null) {
            controlAdapter.setItemsEnabled(enable);
            controlAdapter.notifyDataSetChanged();
        }
    }


    /**
     * 分辨率选中
     *
     * @param bytePair 分辨率
     */
    private void handlerOnResolutionSelected(BytePair bytePair) {
        // A null choice is ignored and leaves the popup open. The byte goes into the view tag so
        // the next popup can preselect it, and the change is sent with sendDeviceMode; the result
        // comes back as mode 135.
        if (bytePair != null) {
            tvResolution.setTag(bytePair.getFirst());
            tvResolution.setText(OptionAdapter.getLabelForType(bytePair.getFirst(), getApplicationContext(), myDevice));
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            if (client != null) {
                client.sendDeviceMode(bytePair);
            }
        }
    }

    /**
     * @param deviceRef 选择萤火虫子设备
     */
    private void handlerOnResolutionSelectedDevice(DeviceRef deviceRef) {
        // Picking the device already shown only closes the popup. Otherwise the label and Byte tag
        // change, the id is saved as defaultPlayID, and command 148 is sent with one byte from
        // AppUtils.toDeviceByte; the result comes back as mode 149.
        if (deviceRef != null && !deviceRef.getName().equals(tvDevice.getText().toString())) {
            tvDevice.setText(deviceRef.getName());//修改子设备名字
            tvDevice.setTag((byte) deviceRef.getId());//tag Id
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            defaultPlayID = deviceRef.getId();
            saveDefaultPlayId(defaultPlayID);//修改ID
            if (client != null) {
                Logger.logInfo(TAG, "萤火虫  --select--- sendID:::" + (int) AppUtils.toDeviceByte(deviceRef.getId()));
                int cmdType = 148;
                byte[] cmdDatas = new byte[]{AppUtils.toDeviceByte(deviceRef.getId())};
                client.sendRaw(cmdType, cmdDatas, 1);
            }
        } else {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * 设置控制栏状态
     *
     * @param isCommonStatus false为正常状态
     */
    private void setControlItem(boolean isCommonStatus) {
        // Alpha 255 marks usable controls and 155 dimmed ones. The voice button is usable only in
        // the normal state and only when myPermission is null or contains "Video_intercom"; the
        // child-device label stays enabled whenever child devices exist.
        int alpha = isCommonStatus ? 255 : 155;
        setViewState(btnAlarm, isCommonStatus, alpha);
        setViewState(btnUnlock, isCommonStatus, alpha);
        setViewState(btnPhoto, isCommonStatus, alpha);
        setViewState(cbOrientation, isCommonStatus, alpha);
        setViewState(btnIR, isCommonStatus, alpha);
        setViewState(btnMusic, isCommonStatus, alpha);
        setViewState(cbRotate, isCommonStatus, alpha);
        // my device => 分享设备可用
        if (isCommonStatus) {
            if (myPermission == null || myPermission.contains("Video_intercom")) {
                setViewState(cbVoice, true, 255);
            } else {
                setViewState(cbVoice, false, 155);
            }
        } else {
            setViewState(cbVoice, false, 155);
        }
        setViewState(cbRecord, isCommonStatus, alpha);
        setViewState(cbMic, isCommonStatus, alpha);
        tvResolution.setEnabled(isCommonStatus);
        tvResolution.setTextColor(Color.argb(alpha, 255, 255, 255));
        setChildDevicesEnable(isCommonStatus, alpha);
    }

    /**
     * 隐藏 回放 View
     */
    private void removePlaybackView(float top) {
        // Closes the playback panel: shows the playback button, pauses playback, clears the
        // records and the ruler, detaches the panel if attached, and restarts the live stream only
        // while the activity is resumed.
        btnPlayback.setVisibility(View.VISIBLE);
        cbPlay.setChecked(false);
        isRecHistory = false;
        videos.clear();
        pbvRule.setVideos(videos);
        if (ltPlayback.getParent() != null) {
            setAnimation(0, rtControl);
            rtControl.removeView(ltPlayback);
        }
        if (isResume) {
            requestAvStart();
        }
    }

    /**
     * 隐藏 变声 View
     */
    private void removeSoundTouchView() {
        // Closes the voice-changer panel, restores the playback button's saved visibility and
        // detaches the panel if attached.
        isShowSoundChange = false;
        btnPlayback.setVisibility(btnPlaybackStatus);
        if (ltSoundChangerController.getParent() != null) {
            setAnimation(0, rtControl);
            rtControl.removeView(ltSoundChangerController);
        }
    }

    /**
     * 设置点击状态
     *
     * @param v            要控制点击变透明的的视图
     * @param alpha        点击后状态
     * @param isEnabledBtn 是否使能
     */
    private void setViewState(View v, boolean isEnabledBtn, int alpha) {
        // Needs a non-null background on v; only the background alpha changes, not the view's own
        // alpha.
        v.setEnabled(isEnabledBtn);
        v.getBackground().setAlpha(alpha);
    }

    /**
     * 展示 历史回放数据
     *
     * @param list 数据集合
     */
    private void displayVideoList(ArrayList<PlaybackView.VideoRecord> list) {
        // Merges one page of records under the activity's lock. A batch is appended only if it
        // starts at or after the last stored record's end and PlaybackView.TimeRange.isContinuous
        // accepts it; otherwise it replaces the list, and videos then refers to the batch list
        // itself. An empty or null batch changes nothing.
        synchronized (this) {
            if (list == null || list.isEmpty()) {
                return;
            }
            if (!videos.isEmpty() && videos.get(videos.size() - 1).getEndTime() <= list.get(0).getStart() && PlaybackView.TimeRange.isContinuous(videos.get(videos.size() - 1).getBegin(), list.get(0).getLength())) {
                videos.addAll(list);
            } else {
                videos = list;
            }
            // A full page asks for the next one starting 1000 µs after the last end; dividing by
            // 1000 converts microseconds to the millisecond Date used for the day's end.
            if (list.size() == MAX_RECORD_LIST) { //返回的视频数量等于最大数量 继续获取后面的数据
                long start = list.get(list.size() - 1).getEndTime() + 1000;
                requestVideoList(start, AppUtils.dayEnd(new Date(start / 1000)), MAX_RECORD_LIST);
            } else {
                // Last page: report the count, enable play, mark the list complete and hand it to
                // the ruler, parked 2000 µs before the first record; with no records the device
                // query is stopped.
                String format = String.format(getString(R.string.videos_count), videos.size());
                showToast(format);
                cbPlay.setClickable(true);
                getRecDataOver = true;
                pbvRule.setVideos(videos);
                if (!videos.isEmpty()) {
                    pbvRule.setValue((long) (videos.get(0).getStart() - 2 * 1000));
                    cbPlay.setChecked(false);
                } else {
                    requestPauseVideoRecord();
                    cbPlay.setChecked(false);
                }
                pbLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves to the next day but never past now. Example: date is yesterday 23:00 (set by the
     * ruler) and it is now 15:00, so the next day is today 23:00, after now but the same day, and
     * date becomes now. A next day that falls on a later day returns without change. A
     * ParseException is only logged and the current date is reloaded.
     */
    private void doRightDay() {
        Date date2Day = AppUtils.nextDay(date);
        Date today = new Date();
        //比较两个时间大小，得到最后查询时间
        if (AppUtils.isToday(date2Day)) {
            //如果是今天 就设置不能点击
            btnRight.setEnabled(false);
        }
        if (date2Day.after(today)) {// 比较时间的大小
            try {
                int compareDay = AppUtils.compareDay(today, date2Day);
                if (compareDay == 0) {
                    date = today;
                } else {
                    return;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            date = date2Day;
        }
        updateRuleAndList(date);
    }

    /**
     * 按日期刷新回放控件并重新查询视频列表
     *
     * @param date 日期
     */
    private void updateRuleAndList(Date date) {
        // Starts a fresh query for a day. getRecDataOver is cleared and videos emptied before the
        // request so the new pages merge into an empty list and mode 119 positions are ignored
        // until loading ends; the ruler takes date's time in microseconds, hence the factor 1000.
        currentDay = AppUtils.formatDay(date);
        pbvRule.setValue(date.getTime() * 1000);
        tvDate.setText(AppUtils.formatDay(date));
        cbPlay.setChecked(false);
        cbPlay.setClickable(false);
        pbLoading.setVisibility(View.VISIBLE);
        getRecDataOver = false;
        videos.clear();
        requestVideoList(AppUtils.dayStart(date), AppUtils.dayEnd(date), MAX_RECORD_LIST);
    }

    /**
     * 设置子设备列表
     */
    private void setChildDevicesEnable(boolean b, int j) {
        // With child devices the label stays usable at full alpha whatever the control state;
        // otherwise it follows b and alpha j like the other controls.
        if (childDevices != null && !childDevices.isEmpty()) {//看设备的信息
            tvDevice.setEnabled(true);
            tvDevice.setTextColor(Color.argb(255, 255, 255, 255));
        } else {
            tvDevice.setEnabled(b);
            tvDevice.setTextColor(Color.argb(j, 255, 255, 255));
        }
    }

    /**
     * 处理图标点击
     *
     * @param view 点击图标
     */
    private void handlerControlButton(View view) {
        // The item's active flag is flipped before the switch, so each case sees the new state.
        // Types 3 and 4 mirror it into cbMic and cbRecord, whose checked-change listeners do the
        // work; type 9 flips cbVoice regardless of the item flag, and types without a case only
        // toggle the flag.
        Object viewTag = view.getTag();
        if (viewTag instanceof Integer) {
            int position = (int) viewTag;
            ControlButton buttonVo = buttonVos.get(position);
            // Debounce for the talk button (type 3). Turning it on sets isItemClicked and
            // clears it after ON_CKICK_DELAYED (800 ms). A tap to turn it off inside that window
            // is ignored.
            if(buttonVo.getType() == 3){
                if (buttonVo.isActive()) {//点击说话，如果是取消状态，放行
                    if (isItemClicked) {//间隔800ms再操作
                        return;
                    }
                } else {
                    isItemClicked = true;
                    handler.sendEmptyMessageDelayed(TAG_ITEM_CLICKED, ON_CKICK_DELAYED);
                }
            }
            buttonVo.setActive(!buttonVo.isActive());
            if (controlAdapter != null) {
                controlAdapter.notifyDataSetChanged();
            }
            switch (buttonVo.getType()) {
                case 1:
                    getFriendsByUid();
                    break;
                case 2:
                    unLock(true);
                    break;
                case 3:
                    cbMic.setChecked(buttonVo.isActive());
                    break;
                case 4:
                    cbRecord.setChecked(buttonVo.isActive());
                    break;
                case 5:
                    handlerPhotograph();
                    break;
                case 9:
                    cbVoice.setChecked(!cbVoice.isChecked());
                    break;
                case 6:
                    displaySoundTouchView();
                    break;
            }
        }
    }

    /**
     * @param bytePair b1 b2 分辨率
     */
    private void handlerResolutionResp(BytePair bytePair) {
        // Only the first byte of the mode 139 reply is shown and stored as the tag for the
        // resolution popup.
        tvResolution.setText(OptionAdapter.getLabelForType(bytePair.getFirst(), getApplicationContext(), myDevice));
        tvResolution.setVisibility(View.VISIBLE);
        tvResolution.setTag(bytePair.getFirst());
    }

    /**
     * 请求分享初始化按钮
     */
    private void initControlButton() {
        // Rebuilds the control items from device type and permission, turns off row editing and
        // applies the portrait layout choice before rebinding the adapter, then stops recording
        // and talking so the new items start inactive.
        buttonVos = MenuItemBuilder.buildMenuItemsWithButton(myDevice, myPermission, btnPlayback);
        if (controlAdapter != null) {
           controlAdapter.setEditing(false);//是否可以Item滑动
           setRecyclerViewLayoutManager(false);
            controlAdapter.setItems(buttonVos);
            rvControl.setAdapter(controlAdapter);
            controlAdapter.notifyDataSetChanged();
        }
        // 停止录制
        handlerStopRecord();
        // 停止说话
        cbMic.setChecked(false);
        updateControlStatus(3, false);
    }

    /**
     * @param totalSeconds 回放时间（微秒）
     * @return 是否需要更新回放控件
     */
    private boolean needUpdateView(long totalSeconds) {
        // True when the reported position (microseconds) is later than date and the last record's
        // end, converted to milliseconds plus 1000, is not before date. Example: date at
        // 10:00:00.000 and last end 09:59:59.500 gives -500 + 1000 = 500 ≥ 0, so the ruler is
        // updated.
        if (date != null && videos != null && !videos.isEmpty()) {
            PlaybackView.VideoRecord m = videos.get(videos.size() - 1);
            if (totalSeconds > date.getTime() * 1000 && (m.getEndTime() / 1000 + 1000 - date.getTime()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the playback panel's views and sets the ruler to now; the ruler works in microseconds,
     * so milliseconds are multiplied by 1000.
     */
    private void initPlayView(View v) {
        btnLeft = v.findViewById(R.id.btn_left_day);
        ivHistoryBack = v.findViewById(R.id.iv_history_back);
        btnRight = v.findViewById(R.id.btn_right_day);
        tvDate = v.findViewById(R.id.tv_date);
        tvTime = v.findViewById(R.id.tv_time);
        cbPlay = v.findViewById(R.id.cb_play);
        pbvRule = v.findViewById(R.id.pbv_rule);

        date = new Date();
        currentDay = AppUtils.formatDay(date);
        tvDate.setText(AppUtils.formatDay(date));
        pbvRule.setValue(date.getTime() * 1000); // date.getTime() -> 获取毫秒数，pbvRule 内部采用微妙计算的

        // Posted so setAnimation runs after rtControl has been laid out.
        rtControl.post(new Runnable() {
            @Override
            public void run() {
                setAnimation(0, rtControl);
            }
        });
        ivHistoryBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePlaybackView(rtControl.getHeight());
            }
        });
    }

    /**
     * 初始化变声选择
     *
     * @param v 变声选择view
     */
    private void initSoundChangerController(View v) {
        // Sets up the voice-changer grid with 3 columns. Giving the root a click listener, even a
        // null one, makes it clickable, so taps on the panel background do not reach views
        // beneath.
        rvSoundChanger = v.findViewById(R.id.rv_sound_changer);
        View viewById = v.findViewById(R.id.llRoot);
        viewById.setOnClickListener(null);
        soundChangerCancelButton = v.findViewById(R.id.btn_sound_changer_cancel);

        rvSoundChanger.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        // Closes the panel, then updates the first type-6 control item: option 1 restores the
        // default icon, label and pitch, option 2 raises the pitch, option 3 lowers it. Other
        // option types leave the item unchanged but the list is still refreshed, and the loop
        // returns after the first match.
        soundControllerAdapter = new OptionAdapter2(new OptionAdapter2.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, MenuOption optionItem) {
                removeSoundTouchView();
                for (int i = 0; i < buttonVos.size(); i++) {
                    if (buttonVos.get(i).getType() == 6) {
                        switch (optionItem.getType()) {//获取 变声器
                            case 1:
                                buttonVos.get(i).setIcon(R.drawable.img_change_default);
                                buttonVos.get(i).setActiveIcon(R.drawable.img_change_default);
                                buttonVos.get(i).setLabel(R.string.text_sound_original);
                                if(audioPlayer != null){
                                    audioPlayer.resetPitch();
                                }
                                break;
                            case 2:
                                buttonVos.get(i).setIcon(optionItem.getIconRes());
                                buttonVos.get(i).setActiveIcon(optionItem.getIconRes());
                                buttonVos.get(i).setLabel(optionItem.getTitleRes());
                                if(audioPlayer != null){
                                    audioPlayer.setPitchHigher();
                                }
                                break;
                            case 3:
                                buttonVos.get(i).setIcon(optionItem.getIconRes());
                                buttonVos.get(i).setActiveIcon(optionItem.getIconRes());
                                buttonVos.get(i).setLabel(optionItem.getTitleRes());
                                if(audioPlayer != null){
                                    audioPlayer.setPitchLower();
                                }
                                break;
                        }
                        if (controlAdapter != null) {
                            controlAdapter.setItems(buttonVos);
                            controlAdapter.notifyDataSetChanged();
                        }
                        return;
                    }
                }
            }
        });
        rvSoundChanger.setAdapter(soundControllerAdapter);
        soundChangerCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSoundTouchView();
            }
        });

        rtControl.post(new Runnable() {
            @Override
            public void run() {
                setAnimation(0, rtControl);
            }
        });
    }

    /**
     * 初始化云台控制按钮
     */
    private void initDragControlButton() {
        // Each direction byte from the pan/tilt control is packed with 216 into an Int32Pair and
        // sent through sendRaw type 1000; directions are dropped while there is no client.
        dcv.setClickCallback(new DraggableControlView.DirectionCallback() {
            @Override
            public void onDirectionChanged(byte direction) {
                if (client != null) {
                    byte[] msgKeys = new Int32Pair(216, direction).pack();
                    client.sendRaw(1000, msgKeys, msgKeys.length);
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")//view事件拦截，如果想处理点击事件，请在重写的view里调用performClick()
    @Override
    public void initEvent() {
        // Registers every control listener after super.initEvent and starts the controls dimmed
        // until live video arrives.
        super.initEvent();
        pbvRule.setOnPlaybackViewListener(this);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        btnPlayback.setOnClickListener(this);
        tvResolution.setOnClickListener(this);
        tvDevice.setOnClickListener(this);
        cbPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking stops the device query. Checking with no records unchecks again,
                // which re-enters this listener as a pause.
                if (!isChecked) {//暂停播放
                    requestPauseVideoRecord();
                } else {// 开始播放回放视频
                    if (videos == null || videos.size() <= 0) {
                        cbPlay.setChecked(false);
                        return;
                    }
                    // If the ruler is still before the end of the last record, playback resumes
                    // from the ruler; otherwise it restarts at the first record.
                    if (videos.get(videos.size() - 1).getEndTime() > pbvRule.getValueInMicros()) { // 非第一次点击播放按钮
                        requestVideoData(pbvRule.getValueInMicros());
                    } else { // 第一次 点击播放按钮
                        pbvRule.setValue(videos.get(0).getStart());
                        requestVideoData(videos.get(0).getStart());
                    }
                }
            }
        });
        ltPlayback.setOnTouchListener(playbackTouchListener);
        // Stays unclickable until onVideoStatusLiving enables it.
        btnPlayback.setClickable(false);
        btnPhoto.setOnClickListener(this);
        btnAlarm.setOnClickListener(this);
        btnUnlock.setOnClickListener(this);
        btnIR.setOnClickListener(this);
        btnMusic.setOnClickListener(this);
        tvMusicInfo.setOnClickListener(this);
        setControlItem(false);//设置切换设备将 图标处理 变为不可点击状态
        cbOrientation.setOnCheckedChangeListener(this);
        cbVoice.setOnCheckedChangeListener(this);
        cbRecord.setOnCheckedChangeListener(this);

        // Sorts sensor angles into buckets: 350..10 gives 0, 80..100 gives 90, 170..190 gives 180
        // and 260..280 gives 270; angles between buckets keep the last value and -1 (device flat)
        // stores -1 and returns.
        orientationListener = new OrientationEventListener(getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int arg0) {
                int tempOrientation = mOrientation;
                if (arg0 == -1) {
                    mOrientation = -1;
                    return;
                } else {
                    if (!(arg0 > 350 || arg0 < 10)) {
                        if (arg0 > 80 && arg0 < 100) {
                            mOrientation = 90;//右转
                        } else if (arg0 > 170 && arg0 < 190) {
                            mOrientation = 180;//反转
                        } else if (arg0 > 260 && arg0 < 280) {
                            mOrientation = 270;//左转
                        }
                    } else {
                        mOrientation = 0;//正常
                    }
                }
                try {
                    //没有开启自动旋转
                    if (android.provider.Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0) {
                        int rotation = (AppUtils.getRotation(App.getInstance()) + 180) % 360;//判断横屏
                        if (rotation == 90 || rotation == 270) {
                            if (Math.abs(rotation - mOrientation) == 180) {//倒置
                                if (mOrientation == 90) {
                                    LiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                } else {
                                    LiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                }
                            }
                        }
                        return;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                //已开启自动旋转
                if (tempOrientation != mOrientation) {
                    LiveViewActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    isFullScreen = false;
                }
            }
        };

        // Each listed control grows while focused, through onFocusChange.
        cbVoice.setOnFocusChangeListener(this);
        cbRecord.setOnFocusChangeListener(this);
        btnPhoto.setOnFocusChangeListener(this);
        cbRotate.setOnFocusChangeListener(this);
        btnAlarm.setOnFocusChangeListener(this);
        cbMic.setOnFocusChangeListener(this);
        tvResolution.setOnFocusChangeListener(this);
        tvDevice.setOnFocusChangeListener(this);
        btnUnlock.setOnFocusChangeListener(this);
        btnIR.setOnFocusChangeListener(this);
        btnMusic.setOnFocusChangeListener(this);
        cbOrientation.setOnFocusChangeListener(this);
        ltControl.setOnTouchListener(onTouchListener);
    }

    @Override
    public View.OnClickListener getRxScaleImageViewClick() {
        return onClickListener;
    }

    @Override
    public VideoTouchListener.LightVolumeTouchListener getLightVolumeTouchListener() {
        // Tap on the video shows or hides the control bar in landscape, re-arming the auto-hide
        // when showing; same behaviour as onClickListener.
        return new VideoTouchListener.LightVolumeTouchListener() {
            @Override
            public void onGestureStart() {
            }

            @Override
            public void onTap() {
                if (cbOrientation.isChecked()) {//点击图标区域 显示 隐藏助手
                    if (ltControl.getVisibility() != View.VISIBLE) {
                        ltControl.setVisibility(View.VISIBLE);
                        handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
                        handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE_CONTROL, delayHideControlMs);
                    } else {
                        handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
                        ltControl.setVisibility(View.GONE);
                    }
                }
            }
        };
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_live_landscape;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void initView() {
        // Creates the control adapter before binding views. Its bind callback decides per button:
        // for device types DeviceInfo.isSupportedType accepts, the talk item (type 3) gets the
        // shared hold-to-talk touch listener; every other button gets the activity's click
        // listener, and each branch clears the other listener so a reused button does not keep
        // both.
        super.initView();
        itemHeight = getResources().getDimensionPixelSize(R.dimen.control_item_height);

        speakOnTouchListener = new SpeakOnTouchListener(this);

        controlAdapter = new ButtonGridAdapter(buttonVos, new ButtonGridAdapter.ButtonClickListener() {
            // 说话按钮使用按住说话，其余按钮使用点击事件
            @Override
            public void onItemClick(ControlButton item, Button button) {
                if (DeviceInfo.isSupportedType(myDevice) && item.getType() == 3) {
                    button.setOnClickListener(null);
                    button.setOnTouchListener(speakOnTouchListener);
                } else {
                    button.setOnTouchListener(null);
                    button.setOnClickListener(LiveViewActivity.this);
                }
            }
        });
        dcv = (DraggableControlView) findViewById(R.id.dcv_lp);

        //控制栏
        rvControl = (RecyclerView) findViewById(R.id.rv_bottom);

        // recyclerview 父类布局
        llRvRoot = (LinearLayout) findViewById(R.id.ll_rv_root);
        // Posted because the height is 0 until the first layout pass.
        llRvRoot.post(new Runnable() {
            @Override
            public void run() {
                allHeight = llRvRoot.getHeight();
            }
        });
        btnAlarm = (Button) findViewById(R.id.btn_alarm);
        btnPhoto = (Button) findViewById(R.id.btnPhoto);
        btnUnlock = (Button) findViewById(R.id.btn_unlock);
        cbVoice = (CheckBox) findViewById(R.id.cb_voice);
        ltRecord = (LinearLayout) findViewById(R.id.lt_record);
        cbRecord = (CheckBox) findViewById(R.id.cb_record);
        ltMic = (LinearLayout) findViewById(R.id.lt_mic);
        cbMic = (CheckBox) findViewById(R.id.cb_mic);
        ltPhoto = (LinearLayout) findViewById(R.id.lt_photo);
        ltVoice = (LinearLayout) findViewById(R.id.lt_voice);
        ltOrientation = (LinearLayout) findViewById(R.id.lt_orientation);
        ltUnlock = (LinearLayout) findViewById(R.id.lt_unlock);
        ltIr = (LinearLayout) findViewById(R.id.lt_ir);
        ltRotate = (LinearLayout) findViewById(R.id.lt_rotation);
        ltMusic = (RelativeLayout) findViewById(R.id.lt_music);
        cbRotate = (CheckBox) findViewById(R.id.cb_rotation);
        btnIR = (Button) findViewById(R.id.btn_ir);
        btnMusic = (Button) findViewById(R.id.btn_music);
        ltControl = (LinearLayout) findViewById(R.id.lt_control);
        ltAlarm = (LinearLayout) findViewById(R.id.lt_alarm);
        cbOrientation = (CheckBox) findViewById(R.id.cb_orientation);
        ltSpeakingStatus = (LinearLayout) findViewById(R.id.lt_speaking_status);
        sdvSoundSize = (SoundDecibelView) findViewById(R.id.sdv_sound_size);

        // rtControl must be assigned before initPlayView and initSoundChangerController, because
        // both post work to it.
        rtControl = (RelativeLayout) findViewById(R.id.rt_history);
        // Both panels are inflated without a parent and attached to rtControl only when opened.
        ltPlayback = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_playback_panel, null);
        ltSoundChangerController = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_sound_changer, null);
        initPlayView(ltPlayback);
        initSoundChangerController(ltSoundChangerController);

        btnPlayback = (Button) findViewById(R.id.btn_playback);

        blvLevel = (BatteryLevelView) findViewById(R.id.blv_level);
        cvStatus = (CircleView) findViewById(R.id.cv_status);

        //标题栏 横屏显示
        ltTitle = (LinearLayout) findViewById(R.id.lt_title);
        ltInfo = (ConstraintLayout) findViewById(R.id.lt_info);
        ivWIFI = findViewById(R.id.iv_wifi);
        tvFlow = findViewById(R.id.tv_flow);
        tvResolution = findViewById(R.id.tv_resolution);
        tvDevice = findViewById(R.id.tv_device);
        tvMusicInfo = findViewById(R.id.tv_music_info);

    }

    @Override
    public void onBackPressed() {// 点击返回键
        // In the portrait-capable layout each back press undoes one state in order: landscape
        // first, then the playback panel, then the voice-changer panel, and only then the normal
        // back action.
        if (!AppUtils.isLandscape()) {
            if (cbOrientation.isChecked()) {
                cbOrientation.setChecked(false);
                return;
            }
            if (isRecHistory) {
                removePlaybackView(ltPlayback.getHeight());
                return;
            }
            if (isShowSoundChange) {
                removeSoundTouchView();
                return;
            }
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onValueChanged(String time, long seconds) {
        // The ruler reports microseconds; dividing by 1000 gives the milliseconds Date needs, so
        // date and its label follow the ruler.
        tvTime.setText(time);
        date.setTime(seconds / 1000);
        tvDate.setText(AppUtils.formatDay(date));
    }

    @Override
    public void onVideoStart(String time, long seconds) {
        tvTime.setText(time);
        if (videos.size() != 0 && getRecDataOver) {
            videos.get(videos.size() - 1).getEndTime();
        }
    }

    @Override
    public void onNoneVideo(String time, long seconds) {
    }

    @Override
    public void onTouchDown(String time, long seconds) {
        // Touching the ruler pauses playback so the new position can be chosen.
        cbPlay.setChecked(false);
    }


    /**
     * 通知回调
     */
    @Override
    public void handleOtherCmd(String name, final int mode, byte[] data, Object object) {
        // Handles device replies by mode; each branch checks the payload length or object it needs
        // before reading it.
        switch (mode) {
            case 117:// 循环事件查询应答
                // A batch is accepted only while the playback panel is open and its first start
                // and last end lie inside currentDay; any other batch stops loading and leaves
                // play unclickable.
                if (object != null) {
                    ArrayList<PlaybackView.VideoRecord> trs = (ArrayList<PlaybackView.VideoRecord>) object;
                    long dayEnd = AppUtils.dayEnd(AppUtils.parseDay(currentDay));
                    long dayStart = AppUtils.dayStart(AppUtils.parseDay(currentDay));
                    if (isRecHistory && trs.get(0).getStart() >= dayStart && trs.get(trs.size() - 1).getEndTime() <= dayEnd) {
                        displayVideoList(trs);
                    } else {
                        cbPlay.setClickable(false);
                        getRecDataOver = true;
                        pbLoading.setVisibility(View.GONE);
                    }
                } else {
                    if (isRecHistory) {
                        getRecDataOver = true;
                        cbPlay.setClickable(true);
                        pbvRule.setVideos(videos);
                        if (!videos.isEmpty()) {
                            pbvRule.setValue((long) (videos.get(0).getStart() - 2 * 1000));
                            cbPlay.setChecked(false);
                        } else {
                            requestPauseVideoRecord();
                            cbPlay.setChecked(false);
                        }
                        pbLoading.setVisibility(View.GONE);
                        String tip = String.format(getString(R.string.videos_count), videos.size());
                        showToast(tip);
                    }
                }
                break;
            case 119:// 循环事件查询Response
                // The object is the play position in microseconds. Within the same day the ruler
                // follows it; a position on another day sends the ruler back to the first record
                // and stops playback. A null object stops playback and shows a no-video toast.
                if (object != null) {
                    long totalSeconds = (long) object;
                    // 历史 ： 时间戳 ： 需要修改日期
                    if (getRecDataOver && totalSeconds > 0 && needUpdateView(totalSeconds)) {
                        String nd = AppUtils.formatDay(new Date(totalSeconds / 1000));
                        if (currentDay.equals(nd)) {
                            pbvRule.setValue(totalSeconds);
                        } else {
                            pbvRule.setValue((long) (videos.get(0).getStart()));
                            cbPlay.setChecked(false);
                        }
                    }
                } else {
                    cbPlay.setChecked(false);
                    showToast(getString(R.string.no_playback_video));
                }
                break;
            case 135:
                if (data != null && data.length > 0) {
                    int mode0 = data[0] & 255;
                    if (mode0 == 1) {
                        Logger.logInfo("分辨率", "设置成功");
                    } else {
                        Logger.logInfo("分辨率", "设置失败");
                    }
                }
                break;

            case 149:// 设置子设备应答
                if (data != null && data.length > 0) {
                    int mode0 = data[0] & 255;
                    if (mode0 == 1) {
                        Logger.logInfo(TAG, "萤火虫   设置子设备成功 ");
                    } else {
                        Logger.logInfo(TAG, "萤火虫   设置子设备失败 ");
                    }
                }
                break;

            // Both modes carry one result byte where 0 means failure; an empty payload returns at
            // once.
            case 215:
            case 221:
                if (data == null || data.length <= 0) return;
                int res = data[0] & 0xFF;
                if (res == 0) {
                    Logger.logInfo(TAG, "onReceive: 设置失败:指令" + mode);
                } else {
                    Logger.logInfo(TAG, "onReceive: 设置成功:指令" + mode);
                }
                break;
            // First byte 0 means off, anything else on. The checked-change listener is attached
            // only after the state is set, so applying the reply does not send a rotation command
            // back.
            case 213:// 360查询

                if (data != null && data.length > 0) {
                    byte status = data[0];
                    if ((status & 0xFF) == 0) {//未开启
                        cbRotate.setChecked(false);
                    } else {//开启
                        cbRotate.setChecked(true);
                    }
                    ltRotate.setVisibility(View.VISIBLE);
                    cbRotate.setOnCheckedChangeListener(this);
                }
                break;
            // The payload is decoded as a string with the platform default charset. Each non-empty
            // reply replaces the music adapter; a pick sends its type id packed with 220, and id 0
            // shows the music icon while other ids show the id as text.
            case 219: //设备支持音乐
                if (data != null) {
                    String s = new String(data);
                    List<ItemType> itemTypes = ItemType.parseListWithNone(s);//数据回显
                    //忽略空响应
                    if (itemTypes.size() > 0) {
                        ltMusic.setVisibility(View.VISIBLE);
                        musicAdapter = new IconCountAdapter(itemTypes, new IconCountAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(ItemType itemType) {

                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                }
                                byte []kiss = new Int32Pair(220,  itemType.getTypeId()).pack();
                                if(client != null){
                                    client.sendRaw(1000, kiss, kiss.length);
                                    if(itemType.getTypeId() == 0){
                                        btnMusic.setVisibility(View.VISIBLE);
                                        tvMusicInfo.setVisibility(View.INVISIBLE);
                                    }else{
                                        btnMusic.setVisibility(View.INVISIBLE);
                                        tvMusicInfo.setVisibility(View.VISIBLE);
                                        tvMusicInfo.setText(String.valueOf(itemType.getTypeId()));
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            // The state is stored as a Byte tag, which both the IR popup preselect and the IR
            // click callback cast back to Byte.
            case 205:// 夜视状态查询应答
                if (data != null && data.length > 0) {
                    byte irState = data[0];
                    ltIr.setVisibility(View.VISIBLE);
                    btnIR.setTag(irState);
                    btnIR.setBackgroundResource(OptionAdapter.getStyleRes(irState));
                    btnIR.getBackground().setAlpha(255);
                }
                break;
            // Only a failure (first byte 0) restores the previous icon; success leaves the new
            // mode in place.
            case 207:// 夜视设置应答 失败时恢复之前的图标
                if (data != null && data.length > 0 && (data[0] & 0xFF) == 0) {
                    if (lastIrImageId == 0) {
                        break;
                    }
                    btnIR.setBackgroundResource(OptionAdapter.getStyleRes(lastIrImageId));
                    btnIR.setTag(lastIrImageId);
                }
                break;

            case 155: // WIFI信息
                if (data != null && data.length > 0) {
                    ivWIFI.setVisibility(View.VISIBLE);
                    byte wb = data[0];
                    // Signed thresholds: -45 and above gives level 4, -46..-65 level 3, -66..-85
                    // level 2, anything lower level 1. Example: -70 gives level 2.
                    if (wb >= -45) {
                        ivWIFI.setImageResource(R.mipmap.ic_wifi_level_4);
                    } else if (wb < -45 && wb >= -65) {
                        ivWIFI.setImageResource(R.mipmap.ic_wifi_level_3);
                    } else if (wb < -65 && wb >= -85) {
                        ivWIFI.setImageResource(R.mipmap.ic_wifi_level_2);
                    } else {
                        ivWIFI.setImageResource(R.mipmap.ic_wifi_level_1);
                    }
                }
                break;
            case 139://分辨率
                // Needs both bytes to build the pair, although only the first is used.
                if (data != null && data.length >= 2) {
                    handlerResolutionResp(new BytePair(data[0], data[1]));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onVideoStatusNormal() {
        // Normal and loading states disable every control; only the living state below enables
        // them.
        controlCouldClick(false);
        setControlItem(false);
        btnPlayback.setClickable(false);
    }

    @Override
    public void onVideoStatusLoading() {
        controlCouldClick(false);
        setControlItem(false);
        btnPlayback.setClickable(false);
    }

    @Override
    public void onVideoStatusLiving() {
        controlCouldClick(true);
        setControlItem(true);
        btnPlayback.setClickable(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the layout is not landscape-only, resuming returns to portrait.
        if (!AppUtils.isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    /**
     * 横向布局
     */
    private void checkLandscapeOrPortrat() {
        // Applies the layout for the current configuration without waiting for a change.
        Configuration configuration = getResources().getConfiguration();
        onOrientationChanged(configuration);
    }

    /**
     * 界面显示
     * @param isLandscape 是否横屏
     * @param deviceType 设备类型
     * @param isMyDevice 是否是自己设备
     * @param permission 权限
     */
    public void showControl(boolean isLandscape, String deviceType, boolean isMyDevice, String permission) {
        // Empty or null permission becomes "" so the contains checks below cannot fail. In
        // portrait every optional group is hidden, then re-shown by device type: voice for 1, 2,
        // 3, 5, 6, 7, 8 and 9, alarm for 4, and the child-device picker for 7.
        if (TextUtils.isEmpty(permission)) {
            permission = "";
        }
        if(!isLandscape){//竖屏
            ltRecord.setVisibility(View.GONE);
            ltPhoto.setVisibility(View.GONE);
            ltMic.setVisibility(View.GONE);
            ltAlarm.setVisibility(View.GONE);
            tvDevice.setVisibility(View.GONE);
            ltUnlock.setVisibility(View.GONE);
            dcv.setVisibility(View.GONE);
            ltVoice.setVisibility(View.GONE);
            ltControl.setVisibility(View.VISIBLE);

            switch (deviceType) {
                case "1":
                case "2":
                case "3":
                case "5":
                    ltVoice.setVisibility(View.VISIBLE);
                    break;
                case "4":
                    ltAlarm.setVisibility(View.VISIBLE);
                    break;
                case "6":
                    ltVoice.setVisibility(View.VISIBLE);
                    break;
                case "7"://萤火虫
                    ltVoice.setVisibility(View.VISIBLE);
                    tvDevice.setVisibility(View.VISIBLE);
                    break;
                case "8":
                case "9":
                    ltVoice.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }else{//横屏
            ltControl.setVisibility(View.VISIBLE);

            if (AppUtils.isLandscape()) {
                ltOrientation.setVisibility(View.GONE);
            } else {
                ltOrientation.setVisibility(View.VISIBLE);
            }
            ltMic.setVisibility(View.GONE);
            ltAlarm.setVisibility(View.GONE);
            tvDevice.setVisibility(View.GONE);
            ltUnlock.setVisibility(View.GONE);

            if (DeviceInfo.isRecordable(deviceType, iviewsFunc)) {
                dcv.setVisibility(View.VISIBLE);
            } else {
                dcv.setVisibility(View.GONE);
            }
            ltVoice.setVisibility(View.VISIBLE);
            ltRecord.setVisibility(View.VISIBLE);
            ltPhoto.setVisibility(View.VISIBLE);
            if (isMyDevice && talkEnable == 1) {
                ltMic.setVisibility(View.VISIBLE);
            } else if (permission.contains("Video_intercom") && talkEnable == 1) {
                ltMic.setVisibility(View.VISIBLE);
            }
            switch (deviceType) {
                case "2":
                case "8":
                case "9":
                    if (AppUtils.isLandscape()) {
                        if (isMyDevice || permission.contains("Video_intercom")) {
                            ltUnlock.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case "4":
                    ltAlarm.setVisibility(View.VISIBLE);
                    break;
                case "7":// 萤火虫
                    tvDevice.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeGoToPassword(){
        super.beforeGoToPassword();
        orientationListener.disable();//禁用横竖屏调整
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setPortrat(false, false);
    }

    /**
     * 关闭音频
     */
    @Override
    public void closeAudioSpeak() {
        // Clears the talk item and checkbox; the sensor is also disabled when this happens while
        // the activity is not resumed.
        updateControlStatus(3, false);
        cbMic.setChecked(false);
        if (!isResume) {
            orientationListener.disable();//禁用横竖屏调整
        }
    }

    /**
     * 关闭视频录制
     */
    @Override
    public void closeRecordVideo() {
        // Clears both the record item (type 4) and its checkbox.
        updateControlStatus(4, false);
        cbRecord.setChecked(false);
    }

    @Override
    public void doAfterCreateAudioPlayer() {
        // Sets the initial speaker state: type "4" follows the voice checkbox; a shared device is
        // on only with "Video_intercom"; an own device is on. Checking cbVoice also runs
        // onCheckedChanged, which applies the same rule again.
        if("4".equals(myDevice)){
            audioPlayer.setSoundOn(cbVoice.isChecked());
        }else{
            if(!isMyDevice){
                if(myPermission == null){
                    audioPlayer.setSoundOn(false);
                    cbVoice.setChecked(false);
                }else{
                    if(myPermission.contains("Video_intercom")){
                        audioPlayer.setSoundOn(true);
                        cbVoice.setChecked(true);
                    }else{
                        audioPlayer.setSoundOn(false);
                        cbVoice.setChecked(false);
                    }
                }
            }else{
                cbVoice.setChecked(true);
                audioPlayer.setSoundOn(true);
            }
        }
        if(DeviceInfo.isSupportedType(myDevice)){
            audioPlayer.setVolumeListener(new AudioPlayer.VolumeListener() {
                @Override
                public void onVolume(double decibel) {
                    // The decibel value is handed to the view through runOnUiThread, so the update
                    // happens on the UI thread whatever thread reports it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sdvSoundSize.setDecibelSize(decibel);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void doAfterGetFireflyChildList(String ydx_children) {
        super.doAfterGetFireflyChildList(ydx_children);
        tvDevice.setText(ydx_children);
        tvDevice.setTag((byte) defaultPlayID);
        setChildDevicesEnable(true, 255);
    }

    @Override
    public void doAfterGetLiveToken() {
        // Builds the control items, then shows the groups that fit the current orientation.
        initControlButton();
        showControl(AppUtils.isLandscapeMode(this),myDevice,isMyDevice,myPermission);
    }

    @Override
    public void doBeforeGetLiveToken() {
        if (AppUtils.isLandscape()) {
            checkLandscapeOrPortrat();
        } else {
            setPortrat(false, false);
        }
    }

    @Override
    public void doBeforeStartOrStopSpeak(boolean start) {
        // Only device types that DeviceInfo.isSupportedType rejects update the talk item here.
        if(!DeviceInfo.isSupportedType(myDevice)){
            updateControlStatus(3, start);
        }
    }

    @Override
    public void doCreateClient() {
        // Supported types talk while the mic is held (touch listener); other types toggle talk
        // with the checkbox.
        if (DeviceInfo.isSupportedType(myDevice)) {
            cbMic.setOnTouchListener(speakOnTouchListener);
        } else {
            cbMic.setOnCheckedChangeListener(this);
        }
        if (AppUtils.isLandscape()) {
            checkLandscapeOrPortrat();
        } else {
            setPortrat(false, false);
        }
    }

    @Override
    public void doOnP2PTimeOut() {
        // Playback is paused when the connection times out during playback.
        if (isRecHistory) {
            cbPlay.setChecked(false);
            btnPlay.setClickable(true);
        }
    }

    @Override
    public void doOnPause() {
        // Resets every control item to inactive and disabled, closes both panels and stops
        // orientation sensing, so resuming starts from a clean control bar.
        super.doOnPause();

        if (controlAdapter != null) {
            controlAdapter.setItemsEnabled(false);
            for (int i = 0; i < buttonVos.size(); i++) {
                buttonVos.get(i).setActive(false);
            }
            controlAdapter.setItems(buttonVos);
            controlAdapter.notifyDataSetChanged();
        }

        isFullScreen = false;

        if (isRecHistory) {
            removePlaybackView(ltPlayback.getHeight());
        }
        if (isShowSoundChange) {
            removeSoundTouchView();
        }
        orientationListener.disable();
    }

    @Override
    public void doOnPermissionsBack() {
        super.doOnPermissionsBack();
        // After permissions return, the items are rebuilt only when talking is allowed and the
        // adapter exists.
        if (talkEnable == 1) {
            if (controlAdapter != null) {
                MenuItemBuilder.setupMenuItems(buttonVos, controlAdapter, myDevice, myPermission);
            }
        }

    }

    @Override
    public void doOtherHandler(int msg) {
        // The traffic label uses the bytes taken from the client divided by 2, matching the 2000
        // ms reschedule, to show a per-second rate. Example: 400 KB taken gives 200 KB/s. The
        // message re-arms itself even with no client.
        switch (msg) {
            case TAG_UPDATE_FLOW://更新流量
                if (client != null) {
                    long receivedBytes = client.takeReceivedBytes();
                    tvFlow.setText(AppUtils.formatFlow(receivedBytes / 2) + "/s");
                } else {
                    tvFlow.setText("0KB" + "/s");
                }
                handler.sendEmptyMessageDelayed(TAG_UPDATE_FLOW, 2000);
                break;
            case TAG_DELAY_HIDE_CONTROL:
                ltControl.setVisibility(View.GONE);
                break;
            case TAG_ITEM_CLICKED:
                isItemClicked = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void doPasswordbeforeResult() {
        // Reverses beforeGoToPassword: unlocks the orientation and turns the sensor back on.
        super.doPasswordbeforeResult();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        orientationListener.enable();//开启横竖屏调整
    }


    /**
     * 状态更新
     *
     * @param status req 状态：未连接 ： 连接中 ： 连接成功
     */
    @Override
    public void doUpdateConnectionStatus(int status) {
        super.doUpdateConnectionStatus(status);
        cvStatus.setColor(status);
    }

    /**
     * item 布局方式适配
     *
     * @param spanCount     一页显示的集合数
     * @param itemCount     每行平分宽度的条目数
     * @param orientation   列表项布局方向 Orientation  HORIZONTAL = 0;VERTICAL = 1;
     * @return GridLayoutManager
     */
    @SuppressLint("WrongConstant")
    public GridLayoutManager getGridLayoutManager(int spanCount, int itemCount, int orientation) {
        // Scrolling in either direction is allowed only while isScrollEnabled is set. Every item's
        // width is forced to the list width divided by itemCount, and all layout params are
        // accepted. Example: a 900 px list with itemCount 3 gives 300 px items.
        return new SmoothScrollGridLayoutmanager(getApplicationContext(), spanCount, orientation, false) {
            @Override
            public boolean canScrollVertically() {//竖向滑动
                return isScrollEnabled && super.canScrollVertically();
            }

            @Override
            public boolean canScrollHorizontally() {//横向滑动
                return isScrollEnabled && super.canScrollHorizontally();
            }

            @Override
            public boolean checkLayoutParams(final RecyclerView.LayoutParams layoutParams) {
                //强制设置item的width
                layoutParams.width = getWidth() / itemCount;
                return true;
            }
        };
    }

    /**
     * 初始化 RecyclerView 信息
     */
    private void setRecyclerViewLayoutManager(boolean isLandscape) {
        // Chooses the control layout. Fewer than 3 items: one row of that many in landscape, a
        // 3-column grid in portrait. Otherwise, with room for more than two rows, a 3-column grid;
        // without it, one horizontally scrolling row with editing on and the first sound-series
        // item removed. Example: itemHeight 200 and allHeight 500 gives the grid, allHeight 350
        // gives the row.
        if (this.buttonVos.size() < 3) {//菜单图标小于3
            if(isLandscape) {
                rvControl.setLayoutManager(getGridLayoutManager(buttonVos.size(), buttonVos.size(), LinearLayout.VERTICAL));
            } else {
                rvControl.setLayoutManager(getGridLayoutManager(3, 3, LinearLayout.VERTICAL));
            }
            return;
        }
        if (btnPlayback.getVisibility() == View.VISIBLE) {
            allHeight = llRvRoot.getHeight() - getResources().getDimensionPixelSize(R.dimen.playback_item_height);//减去回放 item 高度
        }
        if (allHeight != 0 && itemHeight != 0) {
            if (allHeight > 2 * itemHeight) {
                rvControl.setLayoutManager(getGridLayoutManager(3, 3, LinearLayout.VERTICAL));
            } else {
                if (controlAdapter != null) {
                    controlAdapter.setEditing(true);
                }
                // 去掉指定的图标
                for (int i = 0; i < buttonVos.size(); i++) {
                    if (R.string.text_sound_series == buttonVos.get(i).getLabel()) {
                        buttonVos.remove(i);
                        break;
                    }
                }
                // 单行横向滑动显示
                rvControl.setLayoutManager(getGridLayoutManager(1, 3, LinearLayout.HORIZONTAL));
            }
        } else {
            rvControl.setLayoutManager(getGridLayoutManager(3, 3, LinearLayout.VERTICAL));
        }
    }

    /**
     * 页面或者设备连接成功之后
     * @param width 视频宽度
     * @param height 视频高高度
     */
    @Override
    public void onFirstPlay(int position, int width, int height) {
        // Unlocks the day buttons, queries device info, then stores the video size before relayout
        // so getVideoHeight uses the real ratio.
        super.onFirstPlay(position,width, height);
        //界面左右按钮 才可以点击
        btnLeft.setClickable(true);
        btnRight.setClickable(true);
        // 获取设备信息

        getDeviceInfo();
        videoWidth = width;
        videoHeight = height;
        if(AppUtils.isLandscape()){
            checkLandscapeOrPortrat();
        } else {
            setPortrat(true,false);
        }
        setRecyclerViewLayoutManager(true);
        // Page snapping is attached only in the single-row mode, where editing was turned on.
        if (controlAdapter != null && controlAdapter.isEditing()) {
            // 设置滑动对齐效果
            new GridPagerSnapHelper(1, 3, buttonVos.size()).attachToRecyclerView(rvControl);
        }
        orientationListener.enable();
        // Removing first keeps only one traffic ticker running.
        handler.removeMessages(TAG_UPDATE_FLOW);
        handler.sendEmptyMessage(TAG_UPDATE_FLOW);
    }

    /**
     * 更新控制栏状态
     * @param type 控制栏编号
     * @param status 是否可用
     */
    private void updateControlStatus(int type, boolean status) {
        // Skipped when release has already nulled the list.
        if (buttonVos != null) {
            for (int i = 0; i < buttonVos.size(); i++) {
                ControlButton icon = buttonVos.get(i);
                if (icon.getType() == type) {
                    icon.setActive(status);
                    // The adapter refresh is posted to the list's queue, since this is also called
                    // from connection callbacks. Only the first button with a matching type
                    // is changed.
                    rvControl.post(new Runnable() {
                        @Override
                        public void run() {
                            if (controlAdapter != null) {
                                controlAdapter.setItems(buttonVos);
                                controlAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void onDeviceDisconnect() {//设备断开连接回调
        super.onDeviceDisconnect();
        closeClient();
        btnLeft.setClickable(false);
        btnRight.setClickable(false);
        orientationListener.disable();
        if (!AppUtils.isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setPortrat(false, false);
        }
    }

    @Override
    public void onP2PSuccess() {
    }

    @Override
    public void onP2PFailed() {
        super.onP2PFailed();
        closeClient();
        orientationListener.disable();
        if (!AppUtils.isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setPortrat(false, false);
        }
    }

    /**
     * 关闭页面需要处理的工作
     */
    @Override
    public void closeClient() {
        // Closes the popup, stops the traffic ticker and resets every voice-changer item and the
        // pitch to original, so the next connection starts with unchanged audio.
        super.closeClient();

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        handler.removeMessages(TAG_UPDATE_FLOW);

        tvFlow.setText("0KB/s");

        //将图标数恢复默认值
        for (int i = 0; i < buttonVos.size(); i++) {
            if(buttonVos.get(i).getType() == 6){
                buttonVos.get(i).setIcon(R.drawable.img_change_default);
                buttonVos.get(i).setActiveIcon(R.drawable.img_change_default);
                buttonVos.get(i).setLabel(R.string.text_sound_original);
                if(audioPlayer != null){
                    audioPlayer.resetPitch();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        onOrientationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Starts in portrait without animation and wires the pan/tilt callback.
        super.onCreate(bundle);
        setPortrat(false, false);
        initDragControlButton();
    }

    /**
     * Closes any popup first, since its anchor may move. Setting cbOrientation also runs
     * onCheckedChanged, which sets isFullScreen and requests the matching orientation. Portrait
     * relayouts with a zoom reset; landscape fills the screen with the video, overlays the control
     * bar at the bottom, hides title, info and playback area, and schedules the auto-hide.
     */
    private void onOrientationChanged(Configuration newConfig) {
        if (newConfig != null) {
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
            int orientation = newConfig.orientation;
            cbOrientation.setChecked(orientation == Configuration.ORIENTATION_LANDSCAPE);// 旋转事件
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                setPortrat(false, true);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                svLive.setLayoutParams(params);
                ivLive.setLayoutParams(params);
                ivLive.resetScale(true);
                ivThumbnail.setLayoutParams(params);

                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The bar has to leave its parent before it can be added again with the new rules.
                rtVideo.removeView(ltControl);
                params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rtVideo.addView(ltControl, params2);

                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                rtVideo.setLayoutParams(params3);

                ltInfo.setVisibility(View.GONE);
                ltTitle.setVisibility(View.GONE);
                rtControl.setVisibility(View.GONE);

                showControl(true,myDevice,isMyDevice,myPermission);

                setFullScreen();
                handler.removeMessages(12);
                handler.sendEmptyMessageDelayed(12, delayHideControlMs);
                adjustLiveView();
            }
        }
    }

    /**
     * 获取对应的视频高
     * @return 高度
     */
    private int getVideoHeight() {
        // Scales the first value from AppUtils.getScreenSize by the video ratio. Example: 1080
        // with a 1920x1080 video gives 607. Without a size, types 4, 6 and 7 use 9/16 (607) and
        // the rest 4/5 (864). The result is capped at 1000, so 1440 × 4/5 = 1152 becomes 1000.
        int viewHeight = 0;
        if (videoHeight > 0 && videoWidth > 0) {
            viewHeight = (int) (AppUtils.getScreenSize(this)[0] * 1.0f * videoHeight / videoWidth);
        } else if (!("7".equals(myDevice) || "4".equals(myDevice) || "6".equals(myDevice))) {
            viewHeight = (int) (AppUtils.getScreenSize(this)[0] * 1.0f * 4 / 5);// 默认高宽比（4：5）
        } else {
            //固定为16：9的设备
            viewHeight = (int) (AppUtils.getScreenSize(this)[0] * 1.0f * 9 / 16);
        }
        if (viewHeight > 1000) {
            viewHeight = 1000;
        }
        return viewHeight;
    }

    /**
     * 竖向布局
     * @param animation 是否使用动画调整高度
     * @param isFullScreen 是否重置画面缩放
     */
    public void setPortrat(boolean animation, boolean isFullScreen) {
        // Portrait layout. Types 4, 6 and 7 put the control bar under the video and size the
        // container to the video height plus 40 dp. Other types overlay the bar at the bottom of a
        // container as tall as the video, either at once or through a 100 ms height animation.
        // Both paths restore title, info and playback area and leave full screen.
        int viewHeight = getVideoHeight();
        //1.清空事件
        handler.removeMessages(TAG_DELAY_HIDE_CONTROL);//延迟渐退
        this.ltControl.setVisibility(View.VISIBLE);
        if("4".equals(myDevice) || "6".equals(myDevice) || "7".equals(myDevice)){
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            svLive.setLayoutParams(params);
            params2.addRule(RelativeLayout.BELOW, svLive.getId());
            ivLive.setLayoutParams(params);
            if(isFullScreen){
                ivLive.resetScale(true);
            }
            ivThumbnail.setLayoutParams(params);
            params2.addRule(RelativeLayout.BELOW, ivLive.getId());//依赖视频布局
            rtVideo.removeView(ltControl);
            rtVideo.addView(ltControl, params2);
            LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (viewHeight + AppUtils.dpToPx(this, 40)));
            rtVideo.setLayoutParams(params3);
        }else{
            if (animation) {
                // Animates from the current video height to the target; each frame calls
                // setPortratLayout through AnimationUpdateListener.
                ValueAnimator mAnimator = ValueAnimator.ofInt(svLive.getHeight(), viewHeight);
                //直接设置目标高度
                mAnimator.addUpdateListener(new AnimationUpdateListener(this,isFullScreen));
                mAnimator.setDuration(100);
                mAnimator.start();
            } else {
                setPortratLayout(viewHeight, isFullScreen);
            }
        }

        ltInfo.setVisibility(View.VISIBLE);
        rtControl.setVisibility(View.VISIBLE);
        ltTitle.setVisibility(View.VISIBLE);
        showControl(false, myDevice,isMyDevice,myPermission);
        quitFullScreen();//退出全屏
        adjustLiveView();
    }

    /**
     * 横屏竖向布局
     *
     * @param viewHeight 视频高度
     */
    void setPortratLayout(int viewHeight, boolean isFullScreen) {
        // The container is exactly the video height, so the control bar aligned to its bottom
        // overlays the video.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
        svLive.setLayoutParams(params);
        ivLive.setLayoutParams(params);
        ivThumbnail.setLayoutParams(params);
        if (isFullScreen) {
            ivLive.resetScale(true);
        }
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rtVideo.removeView(ltControl);
        params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rtVideo.addView(ltControl, params2);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight);
        rtVideo.setLayoutParams(params3);
    }


    /**
     * 横屏布局
     */
    private void setFullScreen() {
        // Sets full screen and requests the landscape side that matches the sensor (90 means
        // reverse landscape). Unless isFullScreen was set by the orientation checkbox, the lock is
        // dropped right away so the sensor decides again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (mOrientation == 90) {// 右转右边是顶部 需要更改过来
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); // 使横屏倒转
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if(!isFullScreen){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * 退出全屏
     */
    private void quitFullScreen() {
        // Clears both the full-screen and the no-limits window flags.
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * 根据直播数据类型显示或隐藏图片画面
     */
    private void adjustLiveView() {
        // Until the data type is confirmed the image view stays visible; afterwards it stays only
        // for JPEG data.
        if (liveDataConfirmed) {
            if (isJpegVideoData) {
                ivLive.setVisibility(View.VISIBLE);
                return;
            }
            ivLive.setVisibility(View.INVISIBLE);
            return;
        }
        ivLive.setVisibility(View.VISIBLE);
    }

    /**
     * 停止查询历史回放
     */
    private void requestPauseVideoRecord() {
        // Sends the stop on a new thread, and only while the activity's isCreate flag is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    if (LiveViewActivity.this.isCreate){
                        client.sendPing();// 停止数据查询
                    }
                }
            }
        }).start();
    }

    /**
     * 发数据查询历史回放
     *
     * @param time 需要查询的数据时间
     */
    private void requestVideoData(long time) {
        // Resets the native video decoder before querying from time to the end of
        // PlaybackView.TimeRange(time), then shows the loading state.
        if (client != null) {
            JNIInterface.initVideo(0);
            client.sendPlaybackQuery(new PlaybackView.VideoRecord(time, new PlaybackView.TimeRange(time).getEnd(), 1024, (byte) 1));
            displayPlayButtonOrLoading(1, "");
        }
    }

    /**
     * 查询数据
     *
     * @param start 开始时间（微妙）
     * @param end   结束时间（微妙）
     * @param list  数量
     * @return 请求结果，没有连接时返回 -1
     */
    private int requestVideoList(long start, long end, int list) {
        // Returns -1 without a client; the callers here ignore the result.
        if (client != null) {
            return client.sendPlaybackSeek(start, end, list);
        }
        return -1;
    }

    /**
     * 释放
     */
    @Override
    public void release() {
        // After this, videos and buttonVos are null, so methods that iterate them without a null
        // check must not run.
        super.release();
        this.videos = null;
        buttonVos.clear();
        buttonVos = null;
        ltPlayback.setOnTouchListener(null);
        ltPlayback = null;
        pbvRule.setOnPlaybackViewListener(null);
        pbvRule = null;
    }

    /**
     * 显示电量
     */
    @Override
    public void showBattery(float power) {
        // The battery view stays hidden until the first level report.
        super.showBattery(power);
        blvLevel.setVisibility(View.VISIBLE);
        blvLevel.setBatteryLevel(power);
    }

    /**
     * 获取设备信息
     */
    private void getDeviceInfo() {
        // Sends the info queries on a background thread: three zero-length commands, the
        // type-specific 204 (type "4") or 218 (type "7") request, then 212 after a 600 ms pause.
        // The client field is read into a local for that last send so the check and the call use
        // the same reference after the sleep.
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (client != null) {
                    client.sendRaw(114, new byte[1], 0);//360查询
                    client.sendRaw(154, new byte[1], 0);// 获取wifi 信号强度
                    client.sendRaw(138, new byte[1], 0);
                    if("4".equals(myDevice)){//请求音乐
                        byte []musicBytes = new Int32Pair(204).pack();
                        client.sendRaw(1000, musicBytes, musicBytes.length);
                    }
                    if ("7".equals(myDevice)) {//请求萤火虫子设备
                        byte[] mKeys = new Int32Pair(218).pack();
                        client.sendRaw(1000, mKeys, mKeys.length);
                    }
                    try {
                        Thread.sleep(600);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] msgKeys = new Int32Pair(212).pack();
                    AvClient avClient = client;
                    if (avClient != null) {
                        avClient.sendRaw(1000, msgKeys, msgKeys.length);
                    }
                }

            }
        }).start();

    }

    /**
     * 页面销毁 资源释放处理
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onDestroy() {
        // Detaches adapters, callbacks and listeners after super.onDestroy so views and listeners
        // no longer reference the activity.
        super.onDestroy();

        rvControl.setLayoutManager(null);
        rvControl.setAdapter(null);
        rvSoundChanger.setAdapter(null);
        rvSoundChanger = null;
        dcv.setClickCallback(null);
        orientationListener.disable();
        orientationListener = null;

        playbackTouchListener = null;
        speakOnTouchListener = null;
        onClickListener = null;

        if (soundControllerAdapter != null) {
            soundControllerAdapter.setSelectionListener(null);
            soundControllerAdapter = null;
        }
        if(cbPlay != null){
            cbPlay.setOnCheckedChangeListener(null);
        }
        if(cbMic != null){
            cbMic.setOnTouchListener(null);
        }
        if (ltControl != null) {
            ltControl.setOnTouchListener(null);
        }

        if (imageViewItemAdapter != null) {//释放资源
            imageViewItemAdapter.setListener(null);
        }
        imageViewItemAdapter = null;

        if (popupWindow != null) {
            popupWindow.setOnDismissListener(null);
        }
        popupWindow = null;

        if(ivHistoryBack != null){
            ivHistoryBack.setOnClickListener(null);
        }

        if(soundChangerCancelButton != null){
            soundChangerCancelButton.setOnClickListener(null);
        }
        if (controlAdapter != null) {
            controlAdapter.setListener(null);
        }
        controlAdapter = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_voice:
                if (myPermission == null) {// 是否有音频 播放音频
                    if (audioPlayer != null) {
                        audioPlayer.setSoundOn(isChecked);
                        updateControlStatus(9, isChecked);
                    }
                    return;
                }
                if (myPermission.contains("Video_intercom")) {
                    if (audioPlayer != null) {
                        audioPlayer.setSoundOn(isChecked);
                        updateControlStatus(9, isChecked);
                    }
                } else {
                    if (audioPlayer != null) {
                        audioPlayer.setSoundOn(false);
                        updateControlStatus(9, false);
                    }
                }
                break;
            case R.id.cb_mic:
                audioSpeak(isChecked);
                break;
            case R.id.cb_orientation:
                isFullScreen = true;
                setRequestedOrientation(!isChecked ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case R.id.cb_record:
                if (isChecked) {
                    updateControlStatus(4, true);
                }
                localRecord(isChecked);
                break;
            case R.id.cb_rotation:
                if (client != null) {
                    byte[] msgKeys = null;
                    if (isChecked) {
                        msgKeys = new Int32Pair(214, 1, new byte[]{3}).pack();
                    } else {
                        msgKeys = new Int32Pair(214, 1, new byte[]{0}).pack();
                    }
                    client.sendRaw(1000, msgKeys, msgKeys.length);
                }
                break;
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focused controls scale to 120 % over 300 ms and return to 100 % when focus leaves.
        if (hasFocus) {
            v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300).start();
        } else {
            v.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        }
    }

    /**
     * 显示弹窗
     *
     * @param adapter    弹窗列表适配器
     * @param view       弹窗显示位置
     * @param anchorView 携带当前选中值的视图
     */
    private void showPopWindows(RecyclerView.Adapter adapter, final View view, View anchorView) {
        // Replaces any open popup with a new list popup. When the adapter implements ByteListener,
        // the anchor's tag is passed as the current value, so that tag must be a Byte. Opening
        // cancels the auto-hide so the bar stays while the popup is open, and dismissing re-arms
        // it in landscape.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        View popViewMain = LayoutInflater.from(this).inflate(R.layout.pop_window_occupied, null);
        RecyclerView rvMain = (RecyclerView) popViewMain.findViewById(R.id.rvOccupiedInfo);
        rvMain.setLayoutManager(new LinearLayoutManager(this));
        rvMain.setAdapter(adapter);
        if (anchorView != null) {
            Object tag = anchorView.getTag();
            if (tag != null) {
                if (adapter instanceof ByteListener) {
                    ((ByteListener) adapter).onByteReceived((Byte) tag);
                }
            }
        }
        PopupHelper.TonePopupWindowBuilder popBuilder = PopupHelper.TonePopupWindowBuilder.create(this, popViewMain);
        popupWindow = popBuilder.build();
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (cbOrientation.isChecked()) {//点击图标区域 显示 隐藏助手
                    handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
                    handler.sendEmptyMessageDelayed(TAG_DELAY_HIDE_CONTROL, delayHideControlMs);
                }
            }
        });
        handler.removeMessages(TAG_DELAY_HIDE_CONTROL);
        popupWindow.showAt(view, 1, 0);
    }

    /**
     * 竖屏高度动画，逐帧更新视频布局高度
     */
    static class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final LiveViewActivity activity;
        private final boolean isFullScreen;

        AnimationUpdateListener(LiveViewActivity activity, boolean isFullScreen) {
            this.activity = activity;
            this.isFullScreen = isFullScreen;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            activity.setPortratLayout((Integer) animation.getAnimatedValue(), isFullScreen);
        }
    }

    /**
     * Hold-to-talk for the mic, with the activity held weakly; once it is gone touches are not
     * consumed. Every event stops a running recording first. DOWN is consumed but ignored during
     * the debounce window; otherwise it starts talking, saves and mutes the speaker, blocks list
     * scrolling and shows the speaking status. UP or CANCEL reverses all of that. Returning true
     * consumes the events, so the checkbox never toggles itself.
     */
    static class SpeakOnTouchListener implements View.OnTouchListener {
        WeakReference<LiveViewActivity> activityRef;

        public SpeakOnTouchListener(LiveViewActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (activityRef == null || activityRef.get() == null) {
                return false;
            }
            if (activityRef.get().recording) {
                activityRef.get().handlerStopRecord();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (activityRef.get().isItemClicked) {
                        return true;
                    }
                    activityRef.get().isItemClicked = true;
                    if (activityRef.get().audioPlayer != null) {
                        activityRef.get().isEnable = activityRef.get().audioPlayer.isSoundOn();//记住音频状态
                        activityRef.get().audioPlayer.setSoundOn(false);
                    }
                    // The debounce clears ON_CKICK_DELAYED (800 ms) later; a new press before then
                    // is ignored.
                    activityRef.get().handler.sendEmptyMessageDelayed(TAG_ITEM_CLICKED, activityRef.get().ON_CKICK_DELAYED);//800ms 之后去掉 设置未点击标志位
                    activityRef.get().isScrollEnabled = false;

                    if (v instanceof CheckBox) {
                        ((CheckBox) v).setChecked(true);
                    } else if (v instanceof Button) {
                        v.setPressed(true);
                    }
                    activityRef.get().audioSpeak(true);
                    activityRef.get().ltSpeakingStatus.setVisibility(View.VISIBLE);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (v instanceof CheckBox) {

                        ((CheckBox) v).setChecked(false);
                    } else if (v instanceof Button) {

                        v.setPressed(false);
                    }
                    if (activityRef.get().audioPlayer != null) {
                        activityRef.get().audioPlayer.setSoundOn(activityRef.get().isEnable);//恢复音频状态
                    }
                    activityRef.get().audioSpeak(false);
                    activityRef.get().ltSpeakingStatus.setVisibility(View.GONE);
                    activityRef.get().isScrollEnabled = true;
                    break;
            }
            return true;
        }

    }

}
