/*
 * Callbacks for taps, long presses, action taps and paging in a list.
 */
package app.ui.list;

public interface RecordActionListener<T> {
    void onItemClick(int position);

    void onItemLongClick(T position);

    void onActionClick(int position);

    void onLoadMore();

    void onFileSelected(String id);
}
