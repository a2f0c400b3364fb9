package app.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.ErrorReporter;

/**
 * Loads contact photos and image thumbnails into ImageViews on a background thread, keeping the
 * decoded bitmaps in a small cache. Rows are reused, so each view only takes the image it asked
 * for last.
 */
public class ContactPhotoLoader {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> cache = new LruCache<>(64);
	/** The location each view waits for; touched on the main thread only. */
	private final Map<ImageView, String> wanted = new WeakHashMap<>();
	private final int size;
	private ExecutorService executor;

	public ContactPhotoLoader(Context context) {
		this.context = context.getApplicationContext();
		this.size = Math.round(96 * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Binds a contact row's photo view: a QuickContactBadge also opens the contact.
	 */
	public void bind(View view, String contactUri, String thumbnailUri) {
		if (view instanceof QuickContactBadge)
			((QuickContactBadge) view).assignContactUri(contactUri == null ? null : Uri.parse(contactUri));
		displayImage(thumbnailUri, (ImageView) view, 0);
	}

	public void loadPhoto(View view, String contactUri, String thumbnailUri) {
		bind(view, contactUri, thumbnailUri);
	}

	/**
	 * Shows placeholder (0 for none) until the image at location (a content URI or a file path)
	 * is decoded.
	 */
	public void displayImage(String location, ImageView view, int placeholder) {
		Bitmap bitmap = location == null ? null : cache.get(location);
		resetImage(location, view);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		view.setImageResource(placeholder);
		if (location == null)
			return;
		if (executor == null)
			executor = Executors.newSingleThreadExecutor();
		executor.execute(() -> {
			final Bitmap decoded = decode(location);
			handler.post(() -> {
				if (decoded == null)
					return;
				cache.put(location, decoded);
				if (location.equals(wanted.get(view)))
					view.setImageBitmap(decoded);
			});
		});
	}

	/**
	 * From now on view takes only the image at location; null drops any load still running for it.
	 */
	public void resetImage(String location, ImageView view) {
		wanted.put(view, location);
	}

	/**
	 * Drops the pending loads, so no late image reaches a view.
	 */
	public void clear() {
		wanted.clear();
	}

	/**
	 * Also stops the background thread and empties the cache; a later load starts a new thread.
	 */
	public void destroy() {
		clear();
		cache.evictAll();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	/**
	 * Decodes at a power-of-two scale no smaller than the thumbnail size.
	 */
	private Bitmap decode(String location) {
		Uri uri = location.startsWith("/") ? Uri.fromFile(new File(location)) : Uri.parse(location);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size)
				options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			try (InputStream in = context.getContentResolver().openInputStream(uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (Exception e) {
			ErrorReporter.logException(e, context);
			return null;
		}
	}
}
