package contract;

import app.cloud.CloudFile;

/** Loads and removes the cloud messages of a day. */
public interface MessageSource {

    void loadMessages(String date, MessageListCallback callback);

    void loadMoreMessages(String date, CloudFile fromMessage, MessageListCallback callback);

    void removeMessage(long messageId, MessageListCallback callback);
}
