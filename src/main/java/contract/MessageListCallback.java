/*
 * Results of cloud message loading and removal: a first page with a count, later pages, and a
 * delete outcome by id.
 */
package contract;

import java.util.List;

import app.cloud.CloudFile;

/** Answers of a MessageSource. */
public interface MessageListCallback {

    void onLoaded(List<CloudFile> messages, int count);

    void onMoreLoaded(List<CloudFile> messages);

    void onRemoved(boolean removed, long id);
}
