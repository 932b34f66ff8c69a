package app.download;

import app.media.DateUtils;

import app.message.EventInfo;
import app.message.MessageManager;

import message.date.MessageDateManager;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

public class CacheCleaner implements Runnable {
    private Context context;
    private boolean external;
    private CleanCallback callback;
    private int cacheType;

    private boolean running = false;

    public CacheCleaner(Context ctx) {
        this.cacheType = 31;
        this.context = ctx;
        this.external = false;
    }

    /**
     * The flag stops a second run on this instance while one is in progress. run() clears it
     * before invoking the callback.
     */
    public void start() {
        if (running) return;
        running = true;
        new Thread(this).start();
    }

    @Override
    public void run() {
        String day = DateUtils.getDateDaysAgo(cacheType);
        // cacheType is a day count, 31 by default. The external mode deletes the current user's
        // records before that day (-1, tomorrow, clears them all); the other mode deletes every
        // user's.
        if (external) {
            MessageDateManager.getInstance().deleteDate(day);
        } else {
            MessageDateManager.getInstance().deleteBefore(day);
        }

        long start = DateUtils.getStartOfDaysAgo(cacheType);
        List<EventInfo> list;
        if (external) {
            list = MessageManager.getInstance().getMessagesByEvent(start);
        } else {
            list = MessageManager.getInstance().getMessageList(start);
        }
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                EventInfo message = list.get(i);
                message.loadDetails();
                // 清除事件缩略图
                try {
                    // ft.get() blocks until Glide resolves the cached file for the image URL, so
                    // this loop must stay off the main thread. start() runs it on its own thread.
                    // A failure on one message is logged and the loop continues with the next.
                    FutureTarget<File> ft = Glide.with(context).asFile().load(message.getImageUrl())
                            .apply(new RequestOptions()
                                    .skipMemoryCache(true)).submit();
                    File cacheFile = ft.get();
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                } catch (Exception e) {
                    Log.d("Cache", "No date");
                }
            }
            // Unread counts are recomputed only when at least one message was found.
            if (external) {
                MessageManager.getInstance().getUnreadCount(start);
            } else {
                MessageManager.getInstance().countUnread(start);
            }
        }
        running = false;
        if (callback != null) {
            callback.onFinished();
        }
    }

    public interface CleanCallback {
        void onFinished();
    }

    public CacheCleaner(Context ctx, boolean external, int cacheType, CleanCallback callback) {
        this.external = external;
        this.context = ctx;
        this.callback = callback;
        this.cacheType = cacheType;
    }
}
