/*
 * Screen callbacks for a day's cloud file list: refresh indicator, first and later pages, delete
 * results, and a time passed to the parent fragment.
 */
package contract;

import java.util.List;

import app.cloud.CloudFile;

/** The cloud message list of one day. */
public interface CloudInfoView {

    void showRefreshStatus();

    void dissmissRefreshStatus();

    void showRefreshData(List<CloudFile> list, int localNum);

    void showLoadMoreData(List<CloudFile> list);

    void onDeleteMessage(boolean success, long id);

    void noticeUpdateParentFragment(String time);
}
