/*
 * Connects an events view to an EventRepository. refresh and loadMore start repository loads, and
 * the repository answers through the EventListCallback methods, which pass results to the view and
 * clear the matching busy flag. The view sits behind a WeakReference that clearView sets to null,
 * so every view call first checks both the reference and its target. refresh and loadMore are
 * synchronized and refuse to start while either flag is set.
 */
package app.presenter;

import contract.EventListCallback;
import contract.EventSource;
import contract.EventsInfoView;

import app.message.EventInfo;
import app.message.MessageManager;
import app.repository.EventRepository;

import message.date.MessageDate;
import message.date.MessageDateManager;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.List;

public class GroupMessagePresenter implements EventListCallback {
	
	private WeakReference<EventsInfoView> viewRef;
	private final EventSource repository;
	/**
	 * Set by loadMore and cleared only in onMoreLoaded; while it is true, both loadMore and
	 * refresh return early.
	 */
	private boolean loadingMore = false;
	private boolean refreshing = false;
	
	public GroupMessagePresenter(EventsInfoView view) { 
		viewRef = new WeakReference<EventsInfoView>(view);
		this.repository = new EventRepository();
	}

	@Override
	public void onLoaded(List<EventInfo> data, long deviceId, int backward, int forward) {
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().dissmissRefreshStatus();
			viewRef.get().showRefreshData(data, deviceId, backward, forward);
		}
		// Cleared whether or not a view is still attached, so a later refresh is not blocked once
		// the view is gone.
		this.refreshing = false;
	}

	@Override
	public void onMoreLoaded(List<EventInfo> data, long deviceId, int backward, int forward) {
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().showLoadMoreData(data, deviceId, backward, forward);
		}
		this.loadingMore = false;
	}

	@Override
	public void onRemoved(boolean deleted, long id) {
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().onDeleteMessage(deleted, id);
		}
	}
	
	public void updateParentFragment(final MessageDate infoType, long deviceId) {
		// The emitted count is not used: each emission only tells the view to update its parent,
		// and errors are dropped.
		MessageManager.getInstance().markReadAndCount(infoType, deviceId).subscribe(new Observer<Integer>() {

			@Override
			public void onSubscribe(Disposable d) {}

			@Override
			public void onNext(Integer t) {
				if ((viewRef != null) && (viewRef.get() != null)) {
					MessageDate date = MessageDateManager.getInstance().getDate(infoType.getDate()); //是指向MessageDateManager中的引用
					viewRef.get().noticeUpdateParentFragment(date);
				}
			}

			@Override
			public void onComplete() {}

			@Override
			public void onError(Throwable e) {}

		});
	}
	
	public void deleteMessage(long id) {
		this.repository.removeEvent(id, this);
	}
	
	/**
	 * 清除view的引用
	 */
	public void clearView() {
		viewRef = null;
	}
	
	public synchronized void loadMore(MessageDate date, EventInfo event) { 
		if (this.loadingMore || this.refreshing) {
			return;	
		}
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().showRefreshStatus();
		}
		this.loadingMore = true;
		this.repository.loadMoreEvents(date, event, this);
	}

	public synchronized void refresh(MessageDate date) { 
		if (this.refreshing) {
			return;
		}
		// A refresh asked for during a load-more is not started; the indicator is dismissed so the
		// view does not keep showing a refresh that is not running.
		if (this.loadingMore) {
			if ((viewRef != null) && (viewRef.get() != null)) {
				viewRef.get().dissmissRefreshStatus();
			}
			return;
		}
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().showRefreshStatus();
		}
		this.refreshing = true;		
		this.repository.loadEvents(date, this);
	}
	
}
