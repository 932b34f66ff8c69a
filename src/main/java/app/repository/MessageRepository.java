/*
 * Loads one day's CloudFile items by combining MessageCache with server requests that return pages
 * of 20. It uses the same dbDataMark scheme as the event loading: 0 means the older items beyond a
 * file are cached, and 1 marks a possible gap. loadMessages fetches everything newer than the
 * newest cached file of the date. loadMoreMessages pages older files from the cache, or from the
 * server through loadMessageRange behind a marked file. For past dates each successful request
 * stores a SyncRecord of its range, time zone, login, server and item count, which
 * loadMessageRange consults to skip requests.
 */
package app.repository;

import android.util.Log;

import app.api.ApiManager;
import app.api.ServerConfig;
import app.cloud.CloudFile;
import app.cloud.MessageCache;
import contract.MessageListCallback;
import contract.MessageSource;
import app.media.DateUtils;
import response.ApiEnvelope;
import response.AudioEvent;
import app.sync.SyncRecord;

import com.dralebex.dralebex.App;
import com.dralebex.dralebex.room.serverinface.ServerInterfaceDB;
import com.dralebex.dralebex.view.LoginActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public class MessageRepository implements MessageSource {
    private final String tag = MessageRepository.class.getSimpleName();

    /**
     * Has no skip check: every call requests from just after the newest cached file, or from the
     * start of the day, to the end of the day. callback.onLoaded receives the emitted list and the
     * cached count read afterwards.
     */
    @Override
    public void loadMessages( final String date,MessageListCallback callback) {
        Observable.create(new ObservableOnSubscribe<List<CloudFile>>() {

            @Override
            public void subscribe(ObservableEmitter<List<CloudFile>> emitter) {
                CloudFile cloudFile = MessageCache.getInstance().getLatestByDate(date);
                long startTime;
                if (null == cloudFile) {
                    startTime = DateUtils.getStartOfDayTime(date);
                } else {
                    // 数据库中当前时间点之前存放有消息 则需要请求比该消息时间大的消息
                    startTime = cloudFile.getTimeStamp() + 1;
                }
                long endTime = DateUtils.getEndOfDayTime(date);
                requestMessages(startTime, endTime, date, emitter);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<CloudFile>>() {
            @Override
            public void onSubscribe( Disposable d) {

            }

            @Override
            public void onNext(List<CloudFile> cloudFiles) {
                int count = MessageCache.getInstance().countByDate(date);
                if (null != callback)
                    callback.onLoaded(cloudFiles, count);
            }

            // An "invalid token" failure forces logout; any other error reaches the callback as an
            // empty list.
            @Override
            public void onError(Throwable e) {
                if ("invalid token".equals(e.getMessage())){
                    App.getInstance().forceLogout();
                } else{
                    onNext(new ArrayList<>());
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Unwraps the envelope's data items. A missing body, data or item list emits an empty list, as
     * do network errors and failed responses other than "invalid token".
     */
    private void requestMessages(long startTime, long endTime, String date, ObservableEmitter<List<CloudFile>> emitter) {
        ApiManager.getInstance().getOrderRecords(startTime, endTime, 20, new ApiManager.ResultCallback<Response<ApiEnvelope<AudioEvent>>, String>() {
            @Override
            public void onError(String errorMessage) {
                emitter.onNext(new ArrayList<>());
            }

            @Override
            public void onSuccess(Response<ApiEnvelope<AudioEvent>> response) {
                if (!response.isSuccessful()) {
                    String errorMessage = ApiManager.getInstance().parseErrorBody(response.errorBody());
                    if ("invalid token".equals(errorMessage)) {
                        emitter.onError(new Exception("invalid token"));
                    } else {
                        emitter.onNext(new ArrayList<>());
                    }
                    return;
                }

                ApiEnvelope<AudioEvent> envelope = response.body();
                List<CloudFile> cloudFiles = envelope == null ? null :(envelope.getData() == null ? null : (envelope.getData().getItems()));
                if (cloudFiles == null) {
                    emitter.onNext(new ArrayList<>());
                    return;
                }

                for (CloudFile cloudFile : cloudFiles) {
                    cloudFile.setDbDataMark(0);
                }

                // Only past dates get a SyncRecord. It stores the exact requested range and how
                // many items came back, and loadMessageRange later matches it.
                if (!DateUtils.getToday().equals(date)) {
                    ServerInterfaceDB.getServerInterfaceDao().insert(new SyncRecord(startTime, endTime, DateUtils.getTimeZoneOffsetMinutes(), LoginActivity.getLoginId(), ServerConfig.getCurrentServerId(), cloudFiles.size()));
                }

                if (cloudFiles.size() != 0) {
                    // A short page marks its last item 1 only when nothing was cached for the date
                    // before this save, which gives loadMoreMessages a boundary. A full page
                    // always marks its last item because older items may remain.
                    if (cloudFiles.size() < 20){
                        if (MessageCache.getInstance().countByDate(date) == 0){
                            cloudFiles.get(cloudFiles.size() - 1).setDbDataMark(1);
                        }
                        MessageCache.getInstance().saveAll(cloudFiles);
                    }else{
                        cloudFiles.get(cloudFiles.size() - 1).setDbDataMark(1);
                        MessageCache.getInstance().saveAll(cloudFiles);
                    }
                }

                emitter.onNext(cloudFiles);
            }
        });
    }

    /**
     * Deletes through deleteDeviceId; both "success" and "no event" count as removed.
     */
    @Override
    public void removeMessage(long messageId, MessageListCallback callback) {
        ApiManager.getInstance().deleteDeviceId(messageId,new ApiManager.ValueCallback2<String>() {
            @Override
            public void onResult(String errorMessage) {
                if (null != callback)
                    callback.onRemoved("success".equals(errorMessage) || "no event".equals(errorMessage),messageId);
            }
        });
    }

    /**
     * Pages files older than fromMessage, looked up in the cache by getCloudFilesId. A boundary
     * with dbDataMark 0 is paged from MessageCache; one with mark 1 is paged from the server via
     * loadMessageRange. The page goes to callback.onMoreLoaded without counts.
     */
    @Override
    public void loadMoreMessages(final  String date, final CloudFile fromMessage, MessageListCallback callback) {
        Observable.create(new ObservableOnSubscribe<List<CloudFile>>() {

            @Override
            public void subscribe(ObservableEmitter<List<CloudFile>> emitter) {
                CloudFile lCloudFile = null;
                if (fromMessage != null)
                    lCloudFile = MessageCache.getInstance().getById(fromMessage.getCloudFilesId());
                // 可能存在数据库中没有该消息 则只用返回fromMessage 之前的缓存信息
                // 或记录已经清空
                if (null == lCloudFile) {
                    // If fromMessage is not cached, paging restarts from the newest cached file.
                    // With mark 0 the page is read locally from c inside the day, or from the
                    // day's start, up to that file; with mark 1 only that file is returned.
                    if (0 == MessageCache.getInstance().countByDate(date)) {
                        emitter.onNext(new ArrayList<>());
                    } else {
                        CloudFile emptyItem = MessageCache.getInstance().getLatestByDate(date);
                        if (0 == emptyItem.getDbDataMark()) {
                            CloudFile c = MessageCache.getInstance().findNearest(emptyItem.getTimeStamp(), 1);
                            long[] ls = DateUtils.getDayRange(date);
                            if (c != null && ls[0] <= c.getTimeStamp() && ls[1] >= c.getTimeStamp()) {
                                emitter.onNext(MessageCache.getInstance().getPreviousFiles(c.getTimeStamp(), emptyItem.getTimeStamp(), 20));
                            } else {
                                emitter.onNext(MessageCache.getInstance().getPreviousFiles(ls[0], emptyItem.getTimeStamp(), 20));
                            }
                        } else {
                            List<CloudFile> ls = new ArrayList<>();
                            ls.add(emptyItem);
                            emitter.onNext(ls);
                        }
                    }
                    return;
                }
                else {
                    // 此时数据库中存在 接下来有两种情况
                    if (0 == lCloudFile.getDbDataMark()){
                        // 该消息之后的记录已经被请求过保存在数据库

                        CloudFile c = MessageCache.getInstance().findNearest(lCloudFile.getTimeStamp(),1);
                        // The older files are cached, so the page is read between c, when
                        // findNearest returns one inside the day, and lCloudFile; otherwise it
                        // starts at the day's start.
                        long [] ls = DateUtils.getDayRange(date);
                        if (c != null && ls[0] <= c.getTimeStamp() && ls[1] >= c.getTimeStamp()){
                            emitter.onNext(MessageCache.getInstance().getNextFiles(c.getTimeStamp(), lCloudFile.getTimeStamp(),20));
                        } else {
                            emitter.onNext(MessageCache.getInstance().getNextFiles(ls[0],lCloudFile.getTimeStamp(),20));
                        }
                    } else {
                        // 该消息之后的记录数据库没有保存全
                        CloudFile c = MessageCache.getInstance().findNearest(lCloudFile.getTimeStamp(),0);
                        // The server is asked for the open gap below lCloudFile. For example, c at
                        // 7000 and lCloudFile at 7600 request 7001 to 7599. With no c inside the
                        // day, the gap starts at the start of the day.
                        long [] ls = DateUtils.getDayRange(date);
                        if (c != null && ls[0] <= c.getTimeStamp() && ls[1] >= c.getTimeStamp()) {
                            loadMessageRange(date, c, lCloudFile,c.getTimeStamp() + 1, lCloudFile.getTimeStamp() - 1, emitter);
                        } else {
                            loadMessageRange(date,null, lCloudFile,DateUtils.getStartOfDayTime(date), lCloudFile.getTimeStamp() - 1, emitter);
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<CloudFile>>() {
            @Override
            public void onSubscribe( Disposable d) {

            }

            @Override
            public void onNext( List<CloudFile> cloudFiles) {
                if (null != callback)
                    callback.onMoreLoaded(cloudFiles);
            }

            @Override
            public void onError( Throwable e) {
                Log.d(tag, "onError: " + e.getMessage());
                if ("invalid token".equals(e.getMessage())){
                    App.getInstance().forceLogout();
                } else {
                    onNext(new ArrayList<>());
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Fetches the gap before endQueryFile and moves the dbDataMark 1 boundary to the new page's
     * last file, as the event version does, but with no time filter and no lastEventId update.
     */
    private static synchronized void loadMessageRange(String date, final CloudFile prevQueryFile, final CloudFile endQueryFile, long startTime, long endTime, final ObservableEmitter<List<CloudFile>> emitter) {
        if (!DateUtils.getToday().equals(date)) {
            // For past dates a SyncRecord for exactly this range, time zone, server and login can
            // avoid the request. A stored count of 0 means the range is empty. A whole-day range
            // with fewer than 20 results means the day fit in one page.
            SyncRecord local = ServerInterfaceDB.getServerInterfaceDao().findRecord(startTime, endTime, DateUtils.getTimeZoneOffsetMinutes(), ServerConfig.getCurrentServerId(), LoginActivity.getLoginId());
            if (null != local) {
                if (local.getCount() == 0) {
                    emitter.onNext(new ArrayList<>());
                    return;
                } else if (DateUtils.getStartOfDayTime(date) == startTime && DateUtils.getEndOfDayTime(date) == endTime && local.getCount() < 20) {
                    emitter.onNext(new ArrayList<>());
                    return;
                }
            }
        }

        ApiManager.getInstance().getOrderRecords(startTime, endTime, 20, new ApiManager.ResultCallback<Response<ApiEnvelope<AudioEvent>>, String>() {
            @Override
            public void onError(String errorMessage) {
                emitter.onNext(new ArrayList<>());
            }

            @Override
            public void onSuccess(Response<ApiEnvelope<AudioEvent>> response) {
                if (!response.isSuccessful()) {
                    String errorMessage = ApiManager.getInstance().parseErrorBody(response.errorBody());
                    if ("invalid token".equals(errorMessage)) {
                        emitter.onError(new Exception("invalid token"));
                    } else {
                        emitter.onNext(new ArrayList<>());
                    }
                    return;
                }

                ApiEnvelope<AudioEvent> envelope = response.body();
                List<CloudFile> cloudFiles = envelope == null ? null : (envelope.getData() == null ? null : (envelope.getData().getItems()));
                if (cloudFiles == null) {
                    emitter.onNext(new ArrayList<>());
                    return;
                }

                // The SyncRecord is written before caching, with the unfiltered item count.
                if (!DateUtils.getToday().equals(date)) {
                    ServerInterfaceDB.getServerInterfaceDao().insert(new SyncRecord(startTime, endTime, DateUtils.getTimeZoneOffsetMinutes(), LoginActivity.getLoginId(), ServerConfig.getCurrentServerId(), cloudFiles.size()));
                }

                for (CloudFile cloudFile : cloudFiles) {
                    cloudFile.setDbDataMark(0);
                }

                if (cloudFiles.size() < 20) {
                    // With a lower bound, a short page closes the gap, so endQueryFile loses its
                    // mark and the files are saved unmarked.
                    if (null != prevQueryFile) {
                        while (true) {
                            if (endQueryFile != null) {
                                endQueryFile.setDbDataMark(0);
                                MessageCache.getInstance().update(endQueryFile);
                            }
                            MessageCache.getInstance().saveAll(cloudFiles);
                            break;
                        }
                    } else {
                        // Back to the start of the day, endQueryFile is unmarked only if files
                        // arrived, and the last new file takes the mark.
                        if (endQueryFile != null && cloudFiles.size() > 0){
                            endQueryFile.setDbDataMark(0);
                            MessageCache.getInstance().update(endQueryFile);
                        }

                        if(cloudFiles.size() > 0){
                            cloudFiles.get(cloudFiles.size() - 1).setDbDataMark(1);
                        }
                        MessageCache.getInstance().saveAll(cloudFiles);
                    }
                } else {
                    // A full page may leave older files, so endQueryFile hands its mark to the
                    // last new file.
                    if (endQueryFile != null) {
                        endQueryFile.setDbDataMark(0);
                        MessageCache.getInstance().update(endQueryFile);
                    }
                    cloudFiles.get(cloudFiles.size() - 1).setDbDataMark(1);
                    MessageCache.getInstance().saveAll(cloudFiles);
                }

                emitter.onNext(cloudFiles);
            }
        });
    }
}
