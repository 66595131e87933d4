/*
 * Works like ImageViewHandler for recycled list views: the view's tag records the position it is
 * bound to, and a finished download sets the image only if the tag still holds that position, so a
 * late result skips a view reused for another row.
 */
package com.raltavik.threetv.controls;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.Executor;

public class ImageViewPositionHandler extends ImageViewHandlerBase {

	public ImageViewPositionHandler(Activity activity) {
		super(activity);
	}

	public void queueDownloadImageView(final ImageView imgView,
			final FileCacher downloader, Executor executor, final String url,
			final int position, final OnImageLoadedListener callback) {
		// Passing -1 as the default resource means no placeholder is shown.
		queueDownloadImageView(imgView, downloader, executor, url, position,
				-1, callback);
	}

	public void queueDownloadImageView(final ImageView imgView,
			final FileCacher downloader, Executor executor, final String url,
			final int position, final int defaultImageResource,
			final OnImageLoadedListener callback) {
		// The tag is set before either branch, so a download queued earlier for this view now sees
		// a different position and is skipped.
		imgView.setTag(position);

		if (downloader.isFileReady(url)) {
			imgView.setVisibility(View.VISIBLE);
			imgView.setImageURI(Uri.parse(downloader.get(url).toString()));
			if (callback != null)
				callback.onImageLoaded();
		} else {
			if (defaultImageResource > 0) {
				imgView.setVisibility(View.VISIBLE);
				imgView.setImageResource(defaultImageResource);
			}

			executor.execute(new Runnable() {
				public void run() {
					try {
						final File result = downloader.getFromURL(url);

						// Null means the URL did not parse or gave no stream; the finally block
						// still posts onImageLoaded.
						if (result == null)
							return;

						activity.runOnUiThread(new Runnable() {

							public void run() {
								try {
									// Skip if the view has since been reused for another position.
									if (imgView.getTag().equals(position)) {
										imgView.setVisibility(View.VISIBLE);
										Log.d("set Image", String.format(
												"extists: %s ,%s",
												result.exists() ? "Yes": "No",url));
										imgView.setImageURI(Uri.parse(result.toString()));
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});

					} catch (final Exception ex) {
						ex.printStackTrace();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null)
									callback.onLoadError(ex);
							}
						});
					} finally {
						// Posted on every outcome, including a null result, an error and a view
						// whose tag no longer matches, so it does not mean this view shows the
						// image.
						activity.runOnUiThread(new Runnable() {

							public void run() {
								if (callback != null)
									callback.onImageLoaded();
							}
						});
					}
				}
			});
		}
	}

}
