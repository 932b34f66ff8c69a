package contract;

/** Loads the message dates and sends feedback. */
public interface FeedbackSource {

    void loadDates(FeedbackCallback callback);

    void submitFeedback(String type, String language, int version, String message, FeedbackCallback callback);
}
