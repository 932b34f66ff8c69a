/*
 * Wraps two server calls behind FeedbackSource: sending feedback, and loading the date list, with
 * MessageDateManager as both the cache and the fallback.
 */
package app.repository;

import app.api.ApiManager;
import contract.FeedbackCallback;
import contract.FeedbackSource;

import message.date.MessageDate;
import message.date.MessageDateManager;

import java.util.List;

public class FeedbackRepository implements FeedbackSource {
    @Override
    public void submitFeedback(String type, String language, int version, String message, FeedbackCallback callback) {
        // Reports success only for the result "success", and passes the submitted fields back to
        // the callback.
        ApiManager.getInstance().addMember(type, version, language, message, new ApiManager.ValueCallback2<String>() {
            @Override
            public void onResult(String errorMessage) {
                if (null != callback)
                    callback.onFeedbackResult(("success".equals(errorMessage)), type, language, version, message);
            }
        });
    }

    @Override
    public void loadDates(FeedbackCallback callback) {
        ApiManager.getInstance().getDateList(new ApiManager.ResultCallback<List<MessageDate>, String>() {
            @Override
            public void onError(String errorMessage) {
                // On failure the cached dates, fetched with the argument 15, are returned instead.
                List<MessageDate> messageDates = MessageDateManager.getInstance().getDateList(15);
                if (callback != null)
                    callback.onDatesLoaded(messageDates);
            }

            @Override
            public void onSuccess(List<MessageDate> dates) {
                // A successful list is saved before reaching the callback, so a later failure can
                // fall back to it.
                MessageDateManager.getInstance().saveDates(dates);
                if (callback != null)
                    callback.onDatesLoaded(dates);
            }
        });
    }
}
