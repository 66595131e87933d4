/*
 * Shows a remote image in an ImageView through FileCacher: a ready cached file is set at once,
 * otherwise an optional placeholder shows while the executor downloads and posts the view update
 * and listener calls to the UI thread.
 */
package com.raltavik.threetv.controls;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.Executor;

public class ImageViewHandler extends ImageViewHandlerBase {

	public ImageViewHandler(Activity activity) {
		super(activity);
	}

	public void queueDownloadImageView(final ImageView imgView,
			final FileCacher downloader, Executor executor, final String url,
			final OnImageLoadedListener callback) {
		// Passing -1 fails the check below, so no placeholder is shown.
		queueDownloadImageView(imgView, downloader, executor, url, -1,
				callback);
	}

	public void queueDownloadImageView(final ImageView imgView,
			final FileCacher downloader, Executor executor, final String url,
			final int defaultImageResource, final OnImageLoadedListener callback) {

		// This is false while another thread still downloads the URL, so a half-written file is
		// never shown.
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
						// still reports onImageLoaded.
						if (result == null)
							return;

						activity.runOnUiThread(new Runnable() {

							public void run() {
								try {
									imgView.setVisibility(View.VISIBLE);
									imgView.setImageURI(Uri
											.parse(result.toString()));

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});

					} catch (final Exception ex) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null)
									callback.onLoadError(ex);
							}
						});
						ex.printStackTrace();
					} finally {
						// Runs on success, null result and failure alike, so after an error the
						// listener gets onLoadError and then onImageLoaded.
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
