/*
 * Overrides the three methods that change the content and sends each through onMainThread. That
 * method runs a FutureTask directly when already on the main thread, or otherwise posts it there
 * and blocks until it is done, rethrowing failures unchecked. join hands a new fragment the
 * current elements and search result before registering it as a listener.
 */
package de.mirorix.activities;

import android.os.Handler;
import android.os.Looper;

import de.mirorix.fragments.IDetailListFragment;
import de.mirorix.objects.DetailListObjectContainer;
import de.mirorix.objects.TourOrPoi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The object container of a list screen, filled by its ElementLoaderTask from the task's own
 * thread while the screen's tab fragments join it on the main thread. Every change that reaches
 * the fragments is made on the main thread, where their lists are shown: called from another
 * thread, it is posted there and waited for. So no guard is needed, and a fragment that joins gets
 * the elements there are and from then on every change, none of them twice and none lost.
 */
class LoadingObjectContainer extends DetailListObjectContainer {

	/**
	 * Bound to the main looper explicitly, so posts reach the main thread whichever thread builds
	 * the container.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	@Override
	public List<TourOrPoi> addPublishedOrOwn(final Collection<? extends TourOrPoi> items) {
		return onMainThread(new Callable<List<TourOrPoi>>() {
			@Override
			public List<TourOrPoi> call() {
				return LoadingObjectContainer.super.addPublishedOrOwn(items);
			}
		});
	}

	@Override
	public void addAll(final Collection<? extends TourOrPoi> items) {
		onMainThread(new Callable<Void>() {
			@Override
			public Void call() {
				LoadingObjectContainer.super.addAll(items);
				return null;
			}
		});
	}

	@Override
	public void clearElements() {
		onMainThread(new Callable<Void>() {
			@Override
			public Void call() {
				LoadingObjectContainer.super.clearElements();
				return null;
			}
		});
	}

	/** Gives the fragment the elements and the search result there are, then listens for it. */
	void join(IDetailListFragment listFragment) {
		// The second argument is a new list, so the fragment gets a copy of its own next to the
		// container's list.
		listFragment.onDetailListElementsAdded(getElements(), new ArrayList<TourOrPoi>(getElements()));
		if (hasSearchResult()) {
			listFragment.onDetailListSearchResult(getSearchResult());
		}
		// join must run on the main thread, as onAttachFragment's post ensures; only then can no
		// change fall between the snapshot above and this registration.
		addListener(listFragment);
	}

	private <T> T onMainThread(Callable<T> change) {
		FutureTask<T> task = new FutureTask<T>(change);
		// On the main thread the task runs inline, because posting it and then waiting there would
		// block the very thread that has to run it.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			mMainHandler.post(task);
		}
		try {
			// Blocks the calling thread until the main thread has applied the change, so the
			// loader never runs ahead of what the fragments have been given.
			return task.get();
		} catch (InterruptedException e) {
			// The interrupt flag is restored before failing, so the caller's thread still sees it.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (ExecutionException e) {
			// Unwraps the exception thrown by the change itself.
			throw new RuntimeException(e.getCause());
		}
	}
}
