/*
 * Timeline view centred on a value in microseconds, with one hour of time across its width. toX
 * maps times to pixels relative to that value, and onDraw uses it for recording bars and
 * ten-minute ticks. onTouchEvent shifts the value by the dragged distance and reports each step.
 * On release it checks the stored records with inVideo to choose between onVideoStart and
 * onNoneVideo. The nested segment classes carry span data for callers, and TimeRange gives
 * local-day bounds.
 */
package com.dralebex.dralebex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Playback timeline ruler. Times are microseconds since the epoch. The value sits under the
 * centre line; the recorded spans are drawn as bars; dragging moves the value and, on release,
 * tells the listener whether it landed in a recording.
 */
public class PlaybackView extends View {

    public interface OnPlaybackViewListener {
        void onValueChanged(String time, long seconds);

        void onVideoStart(String time, long seconds);

        void onNoneVideo(String time, long seconds);

        void onTouchDown(String time, long seconds);
    }

    /**
     * A span of the device's recording: start and end time, a third value (duration, a count or
     * an offset, depending on the command) and the record type.
     */
    public static class PlaybackSegment {
        private final long startTime;
        private final long endTime;
        private final long duration;
        private final byte type;

        public PlaybackSegment(long startTime, long endTime, long duration, byte type) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = duration;
            this.type = type;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getDuration() {
            return duration;
        }

        public byte getType() {
            return type;
        }
    }

    /**
     * One recorded file on the timeline (also used as the query for the records of a span).
     */
    public static class VideoRecord extends PlaybackSegment {

        /**
         * The third value is stored as the duration and comes back from getLength.
         */
        public VideoRecord(long startTime, long endTime, long length, byte type) {
            super(startTime, endTime, length, type);
        }

        public long getBegin() {
            return getStartTime();
        }

        public long getStart() {
            return getStartTime();
        }

        public long getLength() {
            return getDuration();
        }
    }

    /**
     * Playback request: from, to, and the byte offset to resume at.
     */
    public static class PlaybackParams extends PlaybackSegment {

        public PlaybackParams(long from, long to, long offset, byte type) {
            super(from, to, offset, type);
        }
    }

    /**
     * The local day that contains a time.
     */
    public static class TimeRange {
        private final long start;
        private final long end;

        public TimeRange(long time) {
            // Microseconds are divided by 1000 for Calendar's milliseconds, and the results are
            // scaled back up.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time / 1000);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // start is local midnight and end is one microsecond before the next local midnight,
            // so a time at 15:20 gives 00:00:00.000000 to 23:59:59.999999 of that day. Adding a
            // calendar day rather than 24 hours keeps days with a daylight-saving change whole.
            start = calendar.getTimeInMillis() * 1000;
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            end = calendar.getTimeInMillis() * 1000 - 1;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        /**
         * True when next does not lie past the day of time.
         */
        public static boolean isContinuous(long time, long next) {
            return next <= new TimeRange(time).getEnd();
        }
    }

    /** One hour across the view's width. */
    private static final long VISIBLE_SPAN = 3600L * 1000 * 1000;
    /**
     * Ten minutes in microseconds: the tick spacing.
     */
    private static final long TICK = 10L * 60 * 1000 * 1000;

    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint videoPaint = new Paint();
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat tickFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final SimpleDateFormat valueFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    private List<VideoRecord> videos = new ArrayList<>();
    private long value;
    private float lastX;
    private OnPlaybackViewListener listener;

    public PlaybackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        tickPaint.setColor(Color.GRAY);
        tickPaint.setTextSize(10 * density);
        tickPaint.setStrokeWidth(density);
        videoPaint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStrokeWidth(2 * density);
    }

    public void setOnPlaybackViewListener(OnPlaybackViewListener listener) {
        this.listener = listener;
    }

    public void setVideos(List<VideoRecord> videos) {
        // The list is copied, so later changes to the caller's list reach neither drawing nor
        // inVideo.
        this.videos = videos == null ? new ArrayList<VideoRecord>() : new ArrayList<>(videos);
        invalidate();
    }

    public void setValue(long value) {
        this.value = value;
        invalidate();
    }

    public long getValueInMicros() {
        return value;
    }

    private String formatValue() {
        // Converts microseconds to the milliseconds Date expects, then formats in local time.
        return valueFormat.format(new Date(value / 1000));
    }

    private boolean inVideo(long time) {
        for (VideoRecord video : videos) {
            // Both ends are inclusive and the first match returns true. An empty list always gives
            // false.
            if (time >= video.getStart() && time <= video.getEndTime()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                if (listener != null) {
                    listener.onTouchDown(formatValue(), value);
                }
                return true;
            // Pixels become microseconds at one hour per view width: on a 1080 px view, a 108 px
            // drag shifts the value by 360 s. Math.max(1, ...) avoids a zero divisor before
            // layout.
            case MotionEvent.ACTION_MOVE:
                // Dragging right moves back in time.
                value -= (long) ((event.getX() - lastX) * VISIBLE_SPAN / Math.max(1, getWidth()));
                lastX = event.getX();
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(formatValue(), value);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    // A release outside every record still reports the value, through onNoneVideo.
                    if (inVideo(value)) {
                        listener.onVideoStart(formatValue(), value);
                    } else {
                        listener.onNoneVideo(formatValue(), value);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private float toX(long time) {
        // The value maps to the centre. With width 1200 px, a time 15 minutes after the value
        // lands at 600 + 300 = 900 px.
        return getWidth() / 2f + (float) (time - value) * getWidth() / VISIBLE_SPAN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        long from = value - VISIBLE_SPAN / 2;
        long to = value + VISIBLE_SPAN / 2;
        for (VideoRecord video : videos) {
            // Only records overlapping the visible hour are drawn. They are clipped to the view
            // edges and drawn from one third of the height down.
            if (video.getEndTime() >= from && video.getStart() <= to) {
                canvas.drawRect(Math.max(0, toX(video.getStart())), height / 3f,
                        Math.min(getWidth(), toX(video.getEndTime())), height, videoPaint);
            }
        }
        // Ticks on whole ten minutes of local time.
        long offset = java.util.TimeZone.getDefault().getOffset(value / 1000) * 1000L;
        // Adding the local UTC offset makes the rounding happen on local clock time, and
        // subtracting it afterwards restores the original time base. The +1 takes the first tick
        // strictly after from, so local 10:03 gives 10:10. The offset taken at value is used for
        // every tick in the window.
        long tick = ((from + offset) / TICK + 1) * TICK - offset;
        for (; tick <= to; tick += TICK) {
            float x = toX(tick);
            canvas.drawLine(x, height * 2f / 3, x, height, tickPaint);
            // The label sits 4 px right of its tick, with its baseline 4 px above the bar area.
            canvas.drawText(tickFormat.format(new Date(tick / 1000)), x + 4, height / 3f - 4, tickPaint);
        }
        // Drawn last, so the cursor lies over the bars and ticks.
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, height, cursorPaint);
    }
}
