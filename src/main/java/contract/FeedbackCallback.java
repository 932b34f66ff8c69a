/*
 * Results for a FeedbackSource: the message dates, and a submission outcome with its type,
 * language, version and message.
 */
package contract;

import java.util.List;

import message.date.MessageDate;

/** Answers of a FeedbackSource. */
public interface FeedbackCallback {

    void onDatesLoaded(List<MessageDate> dates);

    void onFeedbackResult(boolean success, String type, String language, int version, String message);
}
