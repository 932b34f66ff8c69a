/*
 * Results of event loading and removal; both load answers carry a last event id, a count and a
 * total.
 */
package contract;

import java.util.List;

import app.message.EventInfo;

/** Answers of an EventSource. */
public interface EventListCallback {

    void onLoaded(List<EventInfo> events, long lastEventId, int count, int total);

    void onMoreLoaded(List<EventInfo> events, long lastEventId, int count, int total);

    void onRemoved(boolean removed, long id);
}
