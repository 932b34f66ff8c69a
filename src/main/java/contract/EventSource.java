package contract;

import app.message.EventInfo;
import message.date.MessageDate;

/** Loads and removes the events of a day. */
public interface EventSource {

    void loadEvents(MessageDate date, EventListCallback callback);

    void loadMoreEvents(MessageDate date, EventInfo lastEvent, EventListCallback callback);

    void removeEvent(long id, EventListCallback callback);
}
