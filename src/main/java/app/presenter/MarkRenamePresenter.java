/*
 * Connects a ServerMessageView to a FeedbackRepository. renameMark submits feedback and unregister
 * asks for the date list, and the answers come back through onFeedbackResult and onDatesLoaded.
 * Each answer goes to the weakly held view if it is still present.
 */
package app.presenter;

import contract.FeedbackCallback;
import contract.FeedbackSource;
import contract.ServerMessageView;

import app.message.MessageManager;
import app.repository.FeedbackRepository;

import message.date.MessageDate;

import java.lang.ref.WeakReference;
import java.util.List;

public class MarkRenamePresenter implements FeedbackCallback {
	
	private WeakReference<ServerMessageView> viewRef;
	private FeedbackSource repository;

	public MarkRenamePresenter(ServerMessageView view) {
		this.viewRef = new WeakReference<ServerMessageView>(view);
		this.repository = new FeedbackRepository();
	}

	@Override
	public void onFeedbackResult(boolean result, String feedGUID, String imsi, int type, String mark) {
		// Counts are updated only on success, but the view is told the result either way.
		if (result) {
			MessageManager.getInstance().countByDevice(imsi, feedGUID, type, mark);
		}
		if ((this.viewRef != null) && (this.viewRef.get() != null)) {
			this.viewRef.get().showResultRenameMarks(result, feedGUID, imsi, type, mark);
		}
	}

	@Override
	public void onDatesLoaded(List<MessageDate> dates) {
		if ((this.viewRef != null) && (this.viewRef.get() != null)) {
			// 选中最后一个有消息的日期
			int selected = dates.size() - 1;
			// Scans from the end for the last date with a positive total; for example, totals [3,
			// 0, 5, 0] give index 2. If no total is positive the last index stays selected, and an
			// empty list gives -1, which is clamped to 0.
			for (int i = dates.size() - 1; i >= 0; i--) {
				if (dates.get(i).getTotal() > 0) {
					selected = i;
					break;
				}
			}
			selected = (selected < 0) ? 0 : selected;
			this.viewRef.get().showMessageDateList(dates, selected);
		}
	}
	
	/**
	 * 清除view的引用
	 */
	public void clearView() {
		this.viewRef = null;
	}
	
	public void unregister() {
		if (this.repository != null) {
			this.repository.loadDates(this);
		}
	}
	
	public void renameMark(String feedGUID, String imsi, int type, String mark) {
		this.repository.submitFeedback(feedGUID, imsi, type, mark, this);
	}

}
