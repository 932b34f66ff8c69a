/*
 * Takes every touch on a video view and turns it into two callbacks. A press released within 200
 * ms is a click, and a press that lasts 1000 ms is a long press. ACTION_DOWN records the start
 * time and schedules a delayed handler message, and release or cancel removes that message. A
 * press released between 200 and 1000 ms therefore fires neither callback.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * 自定义播放器控件,处理点击与长按
 */
public class CustomVideoView extends VideoView{
    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private EventCallBackListener eventCallBack;
    private long pressStartTime = 0;
    private final int longPressMessage = 1;
    /**
     * Built without a looper, so it runs on the thread that created the view. Returning false lets
     * the Handler's own handleMessage run as well.
     */
    private Handler longPressHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == longPressMessage){
                if(eventCallBack != null)
                    eventCallBack.onLongPressEventCallBack();
                // Also clears any further pending long-press message, such as one left by a second
                // ACTION_DOWN.
                longPressHandler.removeMessages(longPressMessage);
            }
            return false;
        }
    });
    /**取消长按*/
    public void cancelLongPress(){
        longPressHandler.removeMessages(longPressMessage);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The action is unmasked, so multi-touch pointer events match no case.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                pressStartTime = System.currentTimeMillis();
                longPressHandler.sendEmptyMessageDelayed(longPressMessage , 1000);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                longPressHandler.removeMessages(longPressMessage);
                long pressTime = System.currentTimeMillis() - pressStartTime;// 按压时常
                // Cancel only stops the long press; a click needs a real ACTION_UP.
                if(event.getAction() == MotionEvent.ACTION_UP && pressTime <= 200){
                    // 很短时间放开
                    if(eventCallBack != null){
                        eventCallBack.onClickEventCallBack();
                    }
                }
                break;
        }
        // 不交给VideoView来处理
        return true;
    }

    /**播放器点击接口*/
    public interface EventCallBackListener{
        /**点击回调*/
        void onClickEventCallBack();
        /**长按回调*/
        void onLongPressEventCallBack();
    }

    public void setOnEventCallBack(EventCallBackListener eventCallBackListener){
        this.eventCallBack = eventCallBackListener;
    }
}
