/*
 * Runs an album-contents cursor query through the activity's LoaderManager and forwards results
 * and resets to AlbumCallbacks. bind must be called before startLoading or loadAlbum, because they
 * use the stored LoaderManager. The album and the capture flag travel in the loader arguments.
 * Callbacks are skipped once the weakly held context has been collected.
 */
package media.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import loaders.AlbumLoaderFactory;

import com.zhihu.matisse.internal.entity.Album;

import java.lang.ref.WeakReference;

public class AlbumLoader implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Differs from the id 1 used by MediaSelectionLoader, so both loaders can share one activity's
	 * LoaderManager.
	 */
	private static final int LOADER_ID = 2;
	private static final String ARGS_ALBUM = "args_album";
	private static final String ARGS_ENABLE_CAPTURE = "args_enable_capture";

	private WeakReference<Context> contextRef;
	private LoaderManager loaderManager;
	private AlbumCallbacks callbacks;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Context context = contextRef.get();
		if (context == null) {
			return null;
		}
		Album album = args.getParcelable(ARGS_ALBUM);
		if (album == null) {
			return null;
		}
		// The capture flag reaches the factory only when the album is the all-media album and the
		// flag was set in the arguments.
		return AlbumLoaderFactory.create(context, album,
				album.isAll() && args.getBoolean(ARGS_ENABLE_CAPTURE, false));
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		callbacks.onAlbumLoaded(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		callbacks.onReset();
	}

	public void loadAlbum(Album album) {
		// Always starts without capture.
		startLoading(album, false);
	}

	public void startLoading(Album album, boolean capture) {
		Bundle args = new Bundle();
		args.putParcelable(ARGS_ALBUM, album);
		args.putBoolean(ARGS_ENABLE_CAPTURE, capture);
		// If a loader with this id already exists, initLoader reuses it and ignores the new
		// arguments, so a different album does not trigger a new query.
		loaderManager.initLoader(LOADER_ID, args, this);
	}

	public void bind(FragmentActivity context, AlbumCallbacks callbacks) {
		contextRef = new WeakReference<>(context);
		loaderManager = context.getSupportLoaderManager();
		this.callbacks = callbacks;
	}

	public void unbind() {
		if (loaderManager != null) {
			// Destroying the loader stops further deliveries before callbacks is cleared.
			loaderManager.destroyLoader(LOADER_ID);
		}
		callbacks = null;
	}

	public interface AlbumCallbacks {
		void onAlbumLoaded(Cursor cursor);

		void onReset();
	}
}
