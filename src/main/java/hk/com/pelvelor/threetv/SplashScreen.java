/*
 * Startup screen that checks for a mobile data connection and a user passing isTheeHKUser, then
 * downloads six category channel lists in parallel and packs them into the intent for MainTab.
 * onCreate submits one setup task to a thread pool. That task queues six getRunner tasks and a
 * waiter. The runners share the intent and two atomic counters. The waiter polls the counters
 * until all six have reported, then on the UI thread either opens MainTab or shows the busy
 * message; failed checks show an IntentHelper error screen instead.
 */
package hk.com.pelvelor.threetv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.raltavik.threetv.controls.FileCacher;
import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.controls.SettingsProvider;
import com.raltavik.threetv.controls.UICommons;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler.channels.channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashScreen extends Activity {
	private ExecutorService concurrentTp;
	private FileCacher downloader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UICommons.setTitleSize(this);
		
		//set the underlying language
		LanguageSource.initialize(this);
		
		//record the screen size
		SettingsProvider.setScreenSize(this);
		
		setContentView(R.layout.splashscreen);
		
		// Each runner adds one to exactly one of these counters when it ends, so their sum
		// reaching six means every download has finished.
		final AtomicInteger successCount = new AtomicInteger(0);
		final AtomicInteger failedCount = new AtomicInteger(0);
		// Built before any download so the runners can attach their category extras to it before
		// MainTab is started.
		final Intent intent = new Intent(this, MainTab.class);
		
		try {
			// Ten threads let the setup task, the six runners and the waiter all run at once, so
			// the waiter's polling never holds back a download.
			concurrentTp = Executors.newFixedThreadPool(10);
			downloader = new FileCacher(this);
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
		
		concurrentTp.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The connection checks run on a pool thread, not the UI thread; any exception
					// they throw falls to the catch below and shows the 3G-only message.
					if (SettingsProvider.haveDataConnection(SplashScreen.this) &&
							SettingsProvider.isUsing3GandNotWiFi(SplashScreen.this)) {
						if (SettingsProvider.isTheeHKUser()) {
							concurrentTp.execute(getRunner(MainTab.INTENT_CategoryId_All, intent, successCount, failedCount));
							concurrentTp.execute(getRunner(MainTab.INTENT_CategoryId_Ent, intent, successCount, failedCount));
							concurrentTp.execute(getRunner(MainTab.INTENT_CategoryId_Free, intent, successCount, failedCount));
							concurrentTp.execute(getRunner(MainTab.INTENT_CategoryId_News, intent, successCount, failedCount));
							concurrentTp.execute(getRunner(MainTab.INTENT_CategoryId_Racing, intent, successCount, failedCount));
							concurrentTp.execute(getRunner(MainTab.INTENT_CategoryId_Sensation, intent, successCount, failedCount));
							// wait for all six category downloads to finish
							concurrentTp.execute(new Runnable() {
								@Override
								public void run() {
									try {
										do {
											// Polls every 100 ms rather than waiting on the pool,
											// which is shut down but never awaited.
											Thread.sleep(100);
										} while (successCount.get() + failedCount.get() < 6);
										SplashScreen.this.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Does nothing if the user has already left the
												// splash screen; a single failed category keeps the
												// user out of MainTab.
												if (!SplashScreen.this.isFinishing()) {
													if (failedCount.get() > 0) {
														IntentHelper.showSystemBusy(SplashScreen.this);
													} else {
														SplashScreen.this.startActivity(intent);
														SplashScreen.this.finish();
													}
												}
											}
										});
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});
						} else {
							IntentHelper.showNonThreeUserError(SplashScreen.this);
						}
					} else {
						IntentHelper.show3GOnly(SplashScreen.this);
					}
				} catch (Exception e) {
					e.printStackTrace();
					IntentHelper.show3GOnly(SplashScreen.this);
				} finally {
					// shutdown only refuses new tasks; the runners and waiter queued above still
					// run to completion.
					concurrentTp.shutdown();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	/**
	 * Builds per-category lists from the full channel list. Each channel's category string is
	 * parsed as an int, and the channel is appended to the list stored under that category's
	 * extra, creating the list the first time a category appears. A non-numeric category throws
	 * and is counted as a failure.
	 */
	private Runnable getAllRunner(final Intent intent, final AtomicInteger counter, final AtomicInteger failedCounter) {
		return new Runnable() {
			@Override
			public void run() {
				try {
				
					CategoryListXMLHandler categoryHandler = new CategoryListXMLHandler();
					categoryHandler.update();
							
					ArrayList<channel> list;
					if (categoryHandler.channelsList.size() > 0) {
						if (categoryHandler.channelsList.get(0).channel.size() > 0) {
							for (channel ch : categoryHandler.channelsList.get(0).channel) {
								int catId = Integer.parseInt(ch.category);
								list = (ArrayList<channel>) intent.getSerializableExtra(String.format(MainTab.INTENT_Category_Item_FORMAT, catId));
								if (list == null) {
									list = new ArrayList<channel>();
									intent.putExtra(String.format(MainTab.INTENT_Category_Item_FORMAT, catId), list);
								}
								
								list.add(ch);
							}
						}
					}
					
					counter.getAndAdd(1);

				} catch (Exception ex) {
					failedCounter.getAndAdd(1);
					ex.printStackTrace();
				}
				return;
			}		
		};
	}
			
	/**
	 * Fetches one category, with a negative catId using the unfiltered update(). It caches the
	 * first channel's image when no cached file exists, then stores that category's channel list
	 * as an extra. An empty channelsList adds no extra but still counts as a success.
	 */
	private Runnable getRunner(final int catId, final Intent intent, final AtomicInteger counter, final AtomicInteger failedCounter) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					CategoryListXMLHandler categoryHandler = new CategoryListXMLHandler();
					if (catId >= 0) {
						categoryHandler.update(catId);
					} else {
						categoryHandler.update();
					}
					
					if (categoryHandler.channelsList.size() > 0) {
						if (categoryHandler.channelsList.get(0).channel.size() > 0) {		
							String imageUrl = categoryHandler.channelsList.get(0).channel.get(0).image;
							
							// image caching failures are ignored
							try {
								if (!downloader.get(imageUrl).exists()) {
									downloader.getFromURL(imageUrl);		
								}
							} catch (Exception ex) {
								
							}
							
							Log.d("SplashScreen", String.format("Cat %d:completed download", catId));
						}
						// One extra per category, for example catId 3 is stored under
						// "CategoryItems_3". The six runners share the intent, so one puts at a time.
						synchronized (intent) {
							intent.putExtra(String.format(MainTab.INTENT_Category_Item_FORMAT, catId), categoryHandler.channelsList.get(0).channel);
						}
					}
					
					counter.getAndAdd(1);

				} catch (Exception ex) {
					failedCounter.getAndAdd(1);
					ex.printStackTrace();
				}
				return;
			}		
		};
	}

}
