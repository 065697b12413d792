/*
 * Loads a media cursor through the activity's LoaderManager and delivers the first result of each
 * loader creation to Callbacks. bind must be called before startLoading. It also keeps a
 * current-selection index that saveState and restoreState carry across recreation. Deliveries are
 * skipped once the weakly held context has been collected.
 */
package media.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import loaders.MediaLoaderFactory;

import java.lang.ref.WeakReference;

public class MediaSelectionLoader implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final int LOADER_ID = 1;
	private static final String EXTRA_CURRENT_SELECTION = "state_current_selection";

	private WeakReference<Context> contextRef;
	private LoaderManager loaderManager;
	private Callbacks callbacks;
	/**
	 * Reset in onCreateLoader, so later redeliveries of the same loader's data are ignored until a
	 * new loader is created.
	 */
	private boolean loadFinished;
	private int currentSelection;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Context context = contextRef.get();
		if (context == null) {
			return null;
		}

		loadFinished = false;
		return MediaLoaderFactory.create(context);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		if (!loadFinished) {
			loadFinished = true;
			// Only the first cursor from this loader reaches the callback; later cursors, for
			// example after content changes, are dropped.
			callbacks.onMediaLoaded(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		callbacks.onReset();
	}

	public int getCurrentSelection() {
		return currentSelection;
	}

	public void startLoading() {
		// No arguments are needed because the factory takes only the context.
		loaderManager.initLoader(LOADER_ID, null, this);
	}

	public void bind(FragmentActivity fragment, Callbacks callbacks) {
		contextRef = new WeakReference<>(fragment);
		loaderManager = fragment.getSupportLoaderManager();
		this.callbacks = callbacks;
	}

	public void unbind() {
		if (loaderManager != null) {
			loaderManager.destroyLoader(LOADER_ID);
		}
		callbacks = null;
	}

	public void restoreState(Bundle savedInstanceState) {
		// A null bundle leaves the current value unchanged; a bundle without the key sets it to 0,
		// because getInt defaults to 0.
		if (savedInstanceState == null) {
			return;
		}
		currentSelection = savedInstanceState.getInt(EXTRA_CURRENT_SELECTION);
	}

	public void saveState(Bundle outState) {
		outState.putInt(EXTRA_CURRENT_SELECTION, currentSelection);
	}

	public void setCurrentSelection(int selection) {
		this.currentSelection = selection;
	}

	public interface Callbacks {
		void onReset();

		void onMediaLoaded(Cursor cursor);
	}
}
