/*
 * Screen callbacks for a day's event list: refresh indicator, first and later pages with the last
 * id and counts, delete results, and a date passed to the parent fragment.
 */
package contract;

import java.util.List;

import app.message.EventInfo;
import message.date.MessageDate;

/** The event list of one day. */
public interface EventsInfoView {

    void showRefreshStatus();

    void dissmissRefreshStatus();

    void showRefreshData(List<EventInfo> list, long lastEventId, int count, int total);

    void showLoadMoreData(List<EventInfo> list, long lastEventId, int count, int total);

    void onDeleteMessage(boolean success, long id);

    void noticeUpdateParentFragment(MessageDate date);
}
