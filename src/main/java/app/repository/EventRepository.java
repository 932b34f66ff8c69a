/*
 * Loads one day's events for a MessageDate by combining a local cache with server requests that
 * return pages of 20 records. MessageManager holds the events, and MessageDateManager holds each
 * day's total, firstEventId, lastEventId and time zone. loadEvents fetches what is newer than the
 * newest cached event of the day. loadMoreEvents pages older events from the cache, or from the
 * server through loadEventRange where a cached event has dbDataMark 1. Each pipeline works on an
 * io thread and reports through EventListCallback on the main thread. dbDataMark 0 means the older
 * records beyond an event are cached; 1 marks where a gap may remain.
 */
package app.repository;

import android.text.TextUtils;
import android.util.Log;

import app.api.ApiManager;
import contract.EventListCallback;
import contract.EventSource;
import app.media.DateUtils;
import app.message.EventInfo;
import app.message.MessageManager;

import com.dralebex.dralebex.App;

import message.date.MessageDate;
import message.date.MessageDateManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class EventRepository implements EventSource {
    private final String tag = EventRepository.class.getSimpleName();

    /**
     * Decides on an io thread whether the day needs a server request, then hands the result to
     * callback.onLoaded on the main thread. Today is always requested. A past day gets an empty
     * list and no request when its total is 0, or when its newest cached event equals firstEventId
     * and the stored time zone matches the current one.
     */
    @Override
    public void loadEvents(final  MessageDate date, EventListCallback callback) {
        Observable.create(new ObservableOnSubscribe<List<EventInfo>>() {

            @Override
            public void subscribe(ObservableEmitter<List<EventInfo>> emitter) {
                // The stored MessageDate is preferred because it carries firstEventId and the sync
                // time zone; the passed date is only a fallback built with its own total.
                MessageDate messageDate = MessageDateManager.getInstance().getDate(date.getDate());
                if (messageDate == null) {
                    messageDate = new MessageDate(date.getDate(), date.getTotal());
                }

                long startTime = 0;
                long endTime = 0;
                // For today the cache checks below are skipped and the request runs from just
                // after the newest cached event, or from the start of the day, to the end of the
                // day.
                if (DateUtils.getToday().equals(messageDate.getDate())) {
                    EventInfo event = MessageManager.getInstance().getMessageByGuid(messageDate.getDate());
                    // Worked example: a cached event at time 5000 gives startTime 5001, so that
                    // event is not fetched again.
                    if (null == event) {
                        startTime = DateUtils.getStartOfDayTime(messageDate.getDate());
                    } else {
                        // 数据库中当前时间点之前存放有消息 则需要请求比该消息时间大的消息
                        startTime = event.getTime() + 1;
                    }
                    endTime = DateUtils.getEndOfDayTime(messageDate.getDate());
                    requestEvents(startTime, endTime, date,emitter);
                    return;
                }

                // A past day that the server reported with no events needs no request.
                if (messageDate.getTotal() == 0) {
                    emitter.onNext(new ArrayList<> ());
                    return;
                }

                EventInfo event = MessageManager.getInstance().getMessageByGuid(messageDate.getDate());
                if (null == event) {
                    startTime = DateUtils.getStartOfDayTime(messageDate.getDate());
                } else {
                    // 数据库中当前时间点之前存放有消息 则需要请求比该消息时间大的消息
                    startTime = 1 + event.getTime();
                }
                // The time zone must match as well, so a day last synced under a different offset
                // is requested again even when the ids agree.
                endTime = DateUtils.getEndOfDayTime(messageDate.getDate());

                // 如果数据库已经保存的当天最新一条消息id与日期信息中的id相同
                // 则表明当天的消息都已经保存到数据库中 此时就不用再去请求接口
                if (event != null && messageDate.getFirstEventId() == event.getId() && messageDate.getTimeZone() == DateUtils.getTimeZoneOffsetMinutes()) {
                    emitter.onNext(new ArrayList<> ());
                    return;
                }
                requestEvents(startTime, endTime, date,emitter);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<EventInfo>>() {
            @Override
            public void onSubscribe( Disposable d) {

            }

            // Rereads MessageDate after requestEvents may have changed it, so the callback sees
            // the updated lastEventId and total. lastEventId is reported as 0 when the stored time
            // zone differs from the current one, and total as 0 when no MessageDate is stored.
            @Override
            public void onNext( List<EventInfo> eventInfos) {
                MessageDate messageDate = MessageDateManager.getInstance().getDate(date.getDate());
                int messageCount = MessageManager.getInstance().countByGuid(date.getDate());
                if (null != callback) {
                    if (messageDate != null) {
                        if (messageDate.getTimeZone() == DateUtils.getTimeZoneOffsetMinutes())
                            callback.onLoaded(eventInfos, messageDate.getLastEventId(), messageCount, messageDate.getTotal());
                        else
                            callback.onLoaded(eventInfos, 0, messageCount, messageDate.getTotal());
                    } else
                        callback.onLoaded(eventInfos, 0, messageCount, 0);
                }
            }

            // The "invalid token" error is raised by requestEvents for a failed response and
            // forces a logout; any other error is turned into an empty onNext so the callback
            // still runs.
            @Override
            public void onError( Throwable e) {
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
     * Fetches up to 20 events in [startTime, endTime] and updates the cache and day counters
     * before emitting. Network errors, a null body and failed responses other than "invalid token"
     * emit an empty list. The emitted list is the full server list, including events the filter
     * below keeps out of the cache.
     */
    private void requestEvents(long startTime, long endTime, MessageDate date, ObservableEmitter<List<EventInfo>> emitter) {
        ApiManager.getInstance().getAudioRecords(startTime, endTime, 20, new ApiManager.ResultCallback<Response<List<EventInfo>>, String>() {
            @Override
            public void onError(String errorMessage) {
                emitter.onNext(new ArrayList<>());
            }

            @Override
            public void onSuccess(Response<List<EventInfo>> response) {
                if (!response.isSuccessful()) {
                    String errorMessage = ApiManager.getInstance().parseErrorBody(response.errorBody());
                    if ("invalid token".equals(errorMessage)) {
                        emitter.onError(new Exception("invalid token"));
                    } else {
                        emitter.onNext(new ArrayList<>());
                    }
                    return;
                }

                List<EventInfo> eventInfos = response.body();
                if (eventInfos == null) {
                    emitter.onNext(new ArrayList<>());
                    return;
                }

                // network_duration becomes a reference time in seconds: the response's Date header
                // when present, otherwise the device clock.
                Date date3 = response.headers().getDate("date");
                long network_duration = System.currentTimeMillis();
                if (null != date3)
                    network_duration = date3.getTime();
                network_duration = network_duration / 1000;
                Map<String, String> ands = new HashMap<>();
                List<EventInfo> filterList = new ArrayList<>();
                // Walking backwards while inserting at index 0 keeps filterList in server order.
                // Events within 60 of the reference time are not cached: with reference 10000, an
                // event at 9950 (difference 50) is skipped and one at 9900 (difference 100) is
                // kept.
                for (int i = eventInfos.size() - 1; i >= 0; --i) {
                    if (Math.abs((network_duration - eventInfos.get(i).getTime())) > 60)
                        filterList.add(0, eventInfos.get(i));
                    // Named events are keyed by groupId, name and type joined with "￥". Because
                    // the loop runs backwards, for duplicate keys the value of the earliest list
                    // element wins.
                    if (!TextUtils.isEmpty(eventInfos.get(i).getName()))
                        ands.put(eventInfos.get(i).getGroupId() + "￥" + eventInfos.get(i).getName() + "￥" + eventInfos.get(i).getType(), eventInfos.get(i).getValue());
                }
                // Each key is split back into its three parts and passed to addMessage; the third
                // part must parse as an int.
                for (String s : ands.keySet()) {
                    String[] ss = s.split("￥");
                    MessageManager.getInstance().addMessage(ands.get(s), ss[0], ss[1], Integer.parseInt(ss[2]));
                }

                // Every cached event starts at dbDataMark 0; the branches below may move the mark
                // to the last one.
                for (EventInfo item : filterList) {
                    item.setDbDataMark(0);
                }

                String today = DateUtils.getToday();

                // An empty answer for a past day means the cache already holds the day.
                // firstEventId is set to the newest cached event so that the next loadEvents skips
                // the request.
                if (eventInfos.size() == 0) {
                    // 服务器未返回该日期时间范围内的数据
                    if (!today.equals(date.getDate())) {
                        EventInfo lastEvent = MessageManager.getInstance().getMessageByGuid(date.getDate());
                        if (lastEvent != null) {
                            // 当前时间范围内本地已经保存有消息
                            MessageDateManager.getInstance().updateFirstEventId(date.getDate(), lastEvent.getId());
                        }
                    }
                } else if (eventInfos.size() < 20) {
                    // 返回的数据条数<20条
                    if (filterList.size() > 0) {
                        // The count is taken before saveAll, so it tells whether the day had any
                        // cached events before this page. Only in that case is the last kept event
                        // marked 1 and stored as lastEventId, giving loadMoreEvents its first
                        // boundary.
                        if (MessageManager.getInstance().countByGuid(date.getDate()) == 0) {
                            // 本地没有保存过当天的消息
                            filterList.get(filterList.size() - 1).setDbDataMark(1);
                            MessageDateManager.getInstance().updateLastEventId(date.getDate(), filterList.get(filterList.size() - 1).getId());
                        }
                        MessageManager.getInstance().saveAll(filterList);

                        // firstEventId takes the first item in server order; loadEvents later
                        // compares it with the newest cached event to decide whether a past day
                        // needs a request.
                        if (!today.equals(date.getDate())) {
                            MessageDateManager.getInstance().updateFirstEventId(date.getDate(), filterList.get(0).getId());
                        }
                    }
                } else {
                    // 返回数据条数>=20条
                    if (filterList.size() > 0) {
                        // A full page of 20 may leave older events unfetched, so the last kept
                        // event is marked 1 and loadMoreEvents will fetch the gap after it from
                        // the server.
                        filterList.get(filterList.size() - 1).setDbDataMark(1);
                        MessageManager.getInstance().saveAll(filterList);

                        if (!today.equals(date.getDate())) {
                            MessageDateManager.getInstance().updateFirstEventId(date.getDate(), filterList.get(0).getId());
                        }
                    }
                }

                // total grows by the unfiltered count, including events that were not cached.
                if (eventInfos.size() > 0) { // 防止服务器未返回内容
                    MessageDateManager.getInstance().addTotal(date.getDate(), eventInfos.size());
                }
                emitter.onNext(eventInfos);
            }

        });
    }

    /**
     * Deletes through getUserInfoById and reports removal when the result is "success" or "no
     * event", so an event already missing on the server also counts as removed.
     */
    @Override
    public void removeEvent(long id, EventListCallback callback) {
        ApiManager.getInstance().getUserInfoById(id, new ApiManager.ValueCallback2<String>() {
            @Override
            public void onResult(String errorMessage) {
                if (null != callback)
                    callback.onRemoved("success".equals(errorMessage) || "no event".equals(errorMessage), id);
            }
        });
    }

    /**
     * Produces the next page of events older than lastEvent on an io thread and passes it to
     * callback.onMoreLoaded on the main thread. A boundary event with dbDataMark 0 is paged from
     * the cache; one with mark 1 is paged from the server through loadEventRange.
     */
    @Override
    public void loadMoreEvents(final  MessageDate date, EventInfo lastEvent, EventListCallback callback) {

        Observable.create(new ObservableOnSubscribe<List<EventInfo>>() {

            @Override
            public void subscribe(ObservableEmitter<List<EventInfo>> emitter) {
                MessageDate messageDate = MessageDateManager.getInstance().getDate(date.getDate());
                if (messageDate == null) {
                    messageDate = new MessageDate(date.getDate(), date.getTotal());
                }
                int count = MessageManager.getInstance().countByGuid(messageDate.getDate());
                // A past day with no reported total and no cached events has nothing to page;
                // today is let through.
                if (0 == messageDate.getTotal() && 0 == count) {
                    if (!DateUtils.getToday().equals(date.getDate())) {
                        emitter.onNext(new ArrayList<>());
                        return;
                    }
                }

                EventInfo lEventInfo = null;
                if (lastEvent != null)
                    lEventInfo = MessageManager.getInstance().getMessage(lastEvent.getId());
                // 可能存在数据库中没有该消息 则只用返回fromMessage 之前的缓存信息
                // 或记录已经清空
                if (null == lEventInfo) {
                    // Without a cached boundary event, paging restarts from the newest cached
                    // event of the day.
                    if (0 == MessageManager.getInstance().countByGuid(messageDate.getDate())) {
                        emitter.onNext(new ArrayList<>());
                    } else {
                        EventInfo emptyItem = MessageManager.getInstance().getMessageByGuid(messageDate.getDate());
                        // With mark 0 the older records are cached, so the page is read locally
                        // between c and emptyItem when c lies inside the day's range, otherwise
                        // from the start of the day.
                        if (0 == emptyItem.getDbDataMark()) {
                            EventInfo c = MessageManager.getInstance().getMessageByType(emptyItem.getTime(), 1);
                            long[] ls = DateUtils.getDayRange(messageDate.getDate());
                            if (c != null && ls[0] <= c.getTime() && ls[1] >= c.getTime()) {
                                emitter.onNext(MessageManager.getInstance().getPreviousMessages( c.getTime(), emptyItem.getTime(), 20));
                            } else {
                                List<EventInfo> el = MessageManager.getInstance().getPreviousMessages(ls[0], emptyItem.getTime(), 20);
                                // Fewer than 20 cached items back to the start of the day means
                                // the day is exhausted, so the last one (or emptyItem if none) is
                                // kept as lastEventId.
                                if(el.size() < 20) {
                                    MessageDateManager.getInstance().updateLastEventId(messageDate.getDate(), el.isEmpty() ? emptyItem.getId() : el.get(el.size() - 1).getId());
                                }
                                emitter.onNext(el);
                            }
                        } else {
                            // With mark 1 only emptyItem itself is returned, since the records
                            // beyond it are not known to be cached.
                            List<EventInfo> ls = new ArrayList<>();
                            ls.add(emptyItem);
                            emitter.onNext(ls);
                        }
                    }
                    return;
                } else {
                    // Reaching lastEventId under the same time zone means the day is exhausted, so
                    // an empty page is sent.
                    if (messageDate.getLastEventId() == lEventInfo.getId() && messageDate.getTimeZone() == DateUtils.getTimeZoneOffsetMinutes()) {
                        emitter.onNext(new ArrayList<>());
                        return;
                    }

                    // 此时数据库中存在 接下来有两种情况
                    if (0 == lEventInfo.getDbDataMark()) {
                        // 该消息之后的记录已经被请求过保存在数据库

                        EventInfo c = MessageManager.getInstance().getMessageByType(lEventInfo.getTime(), 1);
                        long[] ls = DateUtils.getDayRange(messageDate.getDate());
                        if (c != null && ls[0] <= c.getTime() && ls[1] >= c.getTime()) {
                            emitter.onNext(MessageManager.getInstance().getNextMessages(c.getTime(), lEventInfo.getTime(),20));
                        } else {
                            List<EventInfo> el = MessageManager.getInstance().getNextMessages(ls[0], lEventInfo.getTime(), 20);
                            // As above: a short page read back to the start of the day records its
                            // last item, or lEventInfo if the page is empty, as lastEventId.
                            if(el.size() < 20) {
                                MessageDateManager.getInstance().updateLastEventId(messageDate.getDate(), el.isEmpty() ? lEventInfo.getId() : el.get(el.size() - 1).getId());
                            }
                            emitter.onNext(el);
                        }
                    } else {
                        // 该消息之后的记录数据库没有保存全
                        EventInfo c = MessageManager.getInstance().getMessageByType(lEventInfo.getTime(), 0);
                        // The server is asked for the open gap below lEventInfo. For example, c at
                        // 4000 and lEventInfo at 5000 request 4001 to 4999. With no c inside the
                        // day, the gap starts at the start of the day.
                        long[] ls = DateUtils.getDayRange(messageDate.getDate());
                        if (c != null && ls[0] <= c.getTime() && ls[1] >= c.getTime()) {
                            loadEventRange(messageDate.getDate(), c, lEventInfo, c.getTime() + 1, lEventInfo.getTime() - 1, emitter);
                        } else {
                            loadEventRange(messageDate.getDate(), null, lEventInfo, DateUtils.getStartOfDayTime(messageDate.getDate()), lEventInfo.getTime() - 1, emitter);
                        }
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<EventInfo>>() {
            @Override
            public void onSubscribe( Disposable d) {

            }

            // As in loadEvents, lastEventId is reported only for a matching time zone; here all
            // three numbers are 0 when no MessageDate is stored.
            @Override
            public void onNext( List<EventInfo> eventInfos) {
                MessageDate messageDate = MessageDateManager.getInstance().getDate(date.getDate());
                int messageCount = MessageManager.getInstance().countByGuid(date.getDate());
                if (null != callback){
                    if (messageDate != null) {
                        if (messageDate.getTimeZone() == DateUtils.getTimeZoneOffsetMinutes()) {
                            callback.onMoreLoaded(eventInfos, messageDate.getLastEventId(), messageCount, messageDate.getTotal());
                        } else {
                            callback.onMoreLoaded(eventInfos, 0, messageCount, messageDate.getTotal());
                        }
                    } else {
                        callback.onMoreLoaded(eventInfos, 0, 0, 0);
                    }
                }
            }

            // Logs, then either forces logout on "invalid token" or reports an empty page.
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
     * Fetches up to 20 events in the gap before endQueryFile and moves the dbDataMark 1 boundary.
     * prevQueryFile is the cached event that bounds the gap from below, or null when the gap
     * reaches back to the start of the day.
     */
    private static synchronized void loadEventRange(final  String date, final EventInfo prevQueryFile, final EventInfo endQueryFile, long startTime, long endTime, ObservableEmitter<List<EventInfo>> emitter) {
        ApiManager.getInstance().getAudioRecords(startTime, endTime, 20, new ApiManager.ResultCallback<Response<List<EventInfo>>, String>() {
            @Override
            public void onError(String errorMessage) {
                emitter.onNext(new ArrayList<>());
            }

            @Override
            public void onSuccess(Response<List<EventInfo>> response) {
                if (!response.isSuccessful()) {
                    String errorMessage = ApiManager.getInstance().parseErrorBody(response.errorBody());
                    if ("invalid token".equals(errorMessage)) {
                        emitter.onError(new Exception("invalid token"));
                    } else {
                        emitter.onNext(new ArrayList<>());
                    }
                    return;
                }

                List<EventInfo> eventInfos = response.body();
                if (eventInfos == null) {
                    emitter.onNext(new ArrayList<>());
                    return;
                }

                Date date3 = response.headers().getDate("date");
                long network_duration = System.currentTimeMillis();
                if (null != date3)
                    network_duration = date3.getTime();
                network_duration = network_duration / 1000;

                Map<String, String> ands = new HashMap<>();
                List<EventInfo> filterList = new ArrayList<>();
                for (int i = eventInfos.size() - 1; i >= 0; --i) {
                    // Same filtering as requestEvents, but with a window of 15 instead of 60.
                    if (Math.abs((network_duration - eventInfos.get(i).getTime())) > 15)
                        filterList.add(0, eventInfos.get(i));
                    if (!TextUtils.isEmpty(eventInfos.get(i).getName()))
                        ands.put(eventInfos.get(i).getGroupId() + "￥" + eventInfos.get(i).getName() + "￥" + eventInfos.get(i).getType(), eventInfos.get(i).getValue());
                }
                for (String s : ands.keySet()) {
                    String[] ss = s.split("￥");
                    MessageManager.getInstance().addMessage(ands.get(s), ss[0], ss[1], Integer.parseInt(ss[2]));
                }

                for (EventInfo item : filterList) {
                    item.setDbDataMark(0);
                }

                int tsize = eventInfos.size();
                // A short page with a lower bound closes the gap, so endQueryFile loses its mark
                // and the new events are saved unmarked.
                if (tsize < 20) {
                    if (null != prevQueryFile) {
                        while (true) {
                            if (endQueryFile != null) {
                                endQueryFile.setDbDataMark(0);
                                MessageManager.getInstance().updateMessage(endQueryFile);
                            }
                            MessageManager.getInstance().saveAll(filterList);
                            break;
                        }
                    } else {
                        // A short page back to the start of the day exhausts it. endQueryFile is
                        // unmarked only if events arrived, the last new event takes the mark, and
                        // lastEventId records the final event so that loadMoreEvents stops there.
                        if (endQueryFile != null && filterList.size() > 0){
                            endQueryFile.setDbDataMark(0);
                            MessageManager.getInstance().updateMessage(endQueryFile);
                        }

                        if(filterList.size() > 0){
                            filterList.get(filterList.size() - 1).setDbDataMark(1);
                        }

                        MessageManager.getInstance().saveAll(filterList);

                        if (filterList.size() > 0) {
                            MessageDateManager.getInstance().updateLastEventId(date,filterList.get(filterList.size() - 1).getId());
                        } else if (endQueryFile != null) {
                            MessageDateManager.getInstance().updateLastEventId(date,endQueryFile.getId());
                        }

                    }
                } else {
                    // A full page may leave events before its last item, so endQueryFile hands its
                    // mark to that item.
                    if (endQueryFile != null) {
                        endQueryFile.setDbDataMark(0);
                        MessageManager.getInstance().updateMessage(endQueryFile);
                    }

                    if (filterList.size() > 0){
                        filterList.get(filterList.size() - 1).setDbDataMark(1);
                    }
                    MessageManager.getInstance().saveAll(filterList);
                }

                // Emits the unfiltered response, including events kept out of the cache.
                emitter.onNext(eventInfos);
            }

        });
    }
}
