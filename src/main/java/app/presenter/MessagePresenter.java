/*
 * Connects a cloud-file view to a MessageRepository. refresh and loadMore start repository loads
 * by screen name, and the MessageListCallback methods hand results to the view and clear the
 * matching busy flag. The view is held weakly and dropped by clearView, so every view call checks
 * the reference and its target. The synchronized refresh and loadMore refuse to start while a load
 * is in flight, and a refresh during load-more only dismisses the refresh indicator.
 */
package app.presenter;

import app.cloud.CloudFile;
import app.cloud.MessageCache;
import app.repository.MessageRepository;

import contract.CloudInfoView;
import contract.MessageListCallback;
import contract.MessageSource;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.List;

public class MessagePresenter implements MessageListCallback {
	
	private WeakReference<CloudInfoView> viewRef;
	private final MessageSource repository;
	/**
	 * Guards against overlapping loads; each flag is cleared in its callback even when no view is
	 * attached.
	 */
	private boolean loadingMore = false;
	private boolean refreshing = false;
	
	public MessagePresenter(CloudInfoView view) {
		viewRef = new WeakReference<CloudInfoView>(view);
		this.repository = new MessageRepository();
	}

	@Override
	public void onLoaded(List<CloudFile> data, int total) {
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().dissmissRefreshStatus();
			viewRef.get().showRefreshData(data, total);
		}
		this.refreshing = false;
	}

	@Override
	public void onMoreLoaded(List<CloudFile> data) {
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().showLoadMoreData(data);
		}
		this.loadingMore = false;
	}

	@Override
	public void onRemoved(boolean deleted, long id) {
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().onDeleteMessage(deleted, id);
		}
	}
	
	public void updateParentFragment(final String tag, long id) {
		// Only the emission itself matters: the count is ignored, the caller's tag is passed back
		// to the view, and errors are swallowed.
		MessageCache.getInstance().countUnread(id).subscribe(new Observer<Integer>() {

			@Override
			public void onSubscribe(Disposable d) {}

			@Override
			public void onNext(Integer t) {
				if ((viewRef != null) && (viewRef.get() != null)) {
					viewRef.get().noticeUpdateParentFragment(tag);
				}
			}

			@Override
			public void onComplete() {}

			@Override
			public void onError(Throwable e) {}

		});
	}
	
	public void deleteMessage(long id) {
		this.repository.removeMessage(id, this);
	}
	
	/**
	 * 清除view的引用
	 */
	public void clearView() {
		viewRef = null;
	}
	
	public synchronized void loadMore(String screenName, CloudFile obj) { 
		// A second load-more, or one asked for during a refresh, is ignored without any view
		// update.
		if (this.loadingMore || this.refreshing) {
			return;	
		}
		if ((viewRef != null) && (viewRef.get() != null)) {
			viewRef.get().showRefreshStatus();
		}
		this.loadingMore = true;
		this.repository.loadMoreMessages(screenName, obj, this);
	}

	public synchronized void refresh(String screenName) { 
		if (this.refreshing) {
			return;
		}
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
		this.repository.loadMessages(screenName, this);
	}
	
}
