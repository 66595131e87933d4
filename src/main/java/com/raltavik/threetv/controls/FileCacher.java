package com.raltavik.threetv.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.LinkedHashMap;

@SuppressWarnings("serial")
public class FileCacher extends LinkedHashMap<String, File> {
	private static volatile Hashtable<String, Object> lockerTable = null;
	private static final long serialVersionUID = -1355930292159496776L;
	private static final int BUFFER_SIZE = 1 * 1024 * 1024;
	private int TIME_OUT = 10 * 1000;
	private int firstLevelCacheSize = 10;
	private File cacheDir;
	private Context context;

	private int cachedImageQuality = 75;
	private Bitmap.CompressFormat compressedImageFormat = Bitmap.CompressFormat.JPEG;

	public FileCacher(Context context) throws IOException {
		this.context = context;
		cacheDir = getCacheDir(context);
	}

	private static File getCacheDir(Context context) {
		return context.getCacheDir();
	}

	public void setFirstLevelCacheSize(int cacheSize) {
		firstLevelCacheSize = cacheSize;
	}

	public void setCachedImageQuality(int cachedImageQuality) {
		this.cachedImageQuality = cachedImageQuality;
	}

	private static synchronized Hashtable<String, Object> getGlobalLocker() {
		if (lockerTable == null)
			lockerTable = new Hashtable<String, Object>();
		return lockerTable;
	}

	public File getFromURL(String url) throws IOException,URISyntaxException {
		File result = null;
		// Keeps URL delimiters and existing escapes unescaped so only other characters are
		// percent-encoded; a string that still fails to parse yields null rather than an exception.
		String encodedURL = Uri.encode(url, "/:[]()=&?%+,#");
		URL aURL;
		try {
			aURL = new URL(encodedURL);
		} catch (Exception e) {
			return result;
		}

		HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
		conn.setUseCaches(true);
		conn.setDefaultUseCaches(true);
		conn.setAllowUserInteraction(true);
		conn.setConnectTimeout(TIME_OUT);
		conn.setReadTimeout(TIME_OUT);

		getGlobalLocker();

		// The lookup and the put are one step under the table's lock, so only one thread downloads
		// a URL and the others wait for it.
		Object waiter = new Object();
		Object otherWaiter;
		synchronized (lockerTable) {
			otherWaiter = lockerTable.get(url);
			if (otherWaiter == null)
				lockerTable.put(url, waiter);
		}

		if (otherWaiter == null) {
			try {
				Object response = conn.getContent();
				// A response that is not a stream writes nothing and returns null.
				if (response instanceof InputStream) {
					result = getImageFile(url);

					FileOutputStream fos = new FileOutputStream(result);
					FileChannel fc = fos.getChannel();
					fc.lock();
					byte[] buffer;
					int readCount;

					PatchInputStream httpStream = new PatchInputStream((InputStream) response);

					buffer = new byte[BUFFER_SIZE];
					// Copies until read returns zero or less, in chunks of at most BUFFER_SIZE.
					do {
						readCount = httpStream.read(buffer, 0, buffer.length);
						if (readCount > 0) {
							fos.write(buffer, 0, readCount);
						} else {
							break;
						}
					} while (true);

					fos.flush();
					fos.close();
					fc.close();
					httpStream.close();

					synchronized (this) {
						super.put(url, result);
					}
				}
			} catch (IOException e) {
				// A broken download leaves no partial file for isFileReady to report ready.
				if (result != null)
					result.delete();
				throw e;
			} finally {
				// The entry is removed before waiters are notified, so isFileReady reports ready
				// once the lock entry is gone and the file exists.
				lockerTable.remove(url);

				synchronized (waiter) {
					waiter.notifyAll();
				}
			}
		}else {
			// Another thread is already downloading this URL; wait for it to finish.
			try {
				synchronized (otherWaiter) {
					// Waits only while that download is still in the table, so a notifyAll that ran
					// before this point is not waited for.
					while (lockerTable.get(url) == otherWaiter)
						otherWaiter.wait();
				}
				// A failed download left no file, and the result stays null as for a failed fetch.
				File file = getImageFile(url);
				if (file.exists()) {
					result = file;
					synchronized (this) {
						if(!super.containsKey(url)){
							super.put(url,result);
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}

		return result;
	}

	@Override
	public synchronized File get(Object key) {
		File result = super.get(key);
		if (result == null) {
			// Falls back to the hash-derived file, which may not exist yet.
			result = getImageFile((String) key);
		}
		return result;
	}

	public synchronized boolean isFileReady(String url) {
		File file = super.get(url);
		if (file == null) {
			file = getImageFile(url);
		}

		// Ready means the file exists and no download of this URL is in progress.
		return file.exists() && getGlobalLocker().get(url) == null;
	}

	private File getImageFile(String imageUrl) {
		// The file name is the hex of the URL's hashCode, so a download's file is found from its
		// URL alone, with no map entry; two URLs with equal hash codes share one file.
		return new File(cacheDir, Integer.toHexString(imageUrl.hashCode()));
	}

	private static void deleteFile(File target) {
		if (target.isDirectory()) {
			// listFiles returns null for an unreadable directory.
			for (File children : target.listFiles()) {
				deleteFile(children);
			}
		}
		target.delete();
	}

	public static void purgeCache(Context context) {
		File cacheDir = getCacheDir(context);
		// Does nothing when the cache directory is missing; files are removed recursively.
		if (!cacheDir.isDirectory()) {
			return;
		}
		for (File children : cacheDir.listFiles()) {
			deleteFile(children);
		}
	}

	public class PatchInputStream extends FilterInputStream {

		public PatchInputStream(InputStream in) {
			super(in);
		}

		// Keeps skipping until n bytes are skipped or the stream stops advancing.
		@Override
		public long skip(long n) throws IOException {
			long total = 0L;
	        while (total < n) {
	            long skipped = in.skip(n - total);
	            if (skipped == 0L) break;
	            total += skipped;
	        }
	        return total;
		}
	}

}
