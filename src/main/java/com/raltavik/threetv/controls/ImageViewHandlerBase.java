/*
 * Gives image handlers the activity they post UI work to and the listener interface they report
 * through.
 */
package com.raltavik.threetv.controls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

public abstract class ImageViewHandlerBase {
	protected final Activity activity;

	protected ImageViewHandlerBase(Activity activity) {
		this.activity = activity;
	}

	protected class Messenager {
		protected volatile ImageView imgView;
		protected volatile Bitmap bitmap;

		Messenager(ImageView imgView, Bitmap bitmap) {
			this.imgView = imgView;
			this.bitmap = bitmap;
		}
	}

	public interface OnImageLoadedListener {
		public void onImageLoaded();

		/**
		 * Handlers call this before onImageLoaded when the download throws.
		 */
		public void onLoadError(Exception ex);
	}

}
