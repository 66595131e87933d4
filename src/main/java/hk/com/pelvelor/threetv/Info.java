/*
 * Shows one channel's details: its name, an icon loaded by ImageViewHandler on a three-thread
 * pool, a description, and buttons that depend on subscription state. setPanel draws everything
 * from channelItem. A broadcast receiver flags a pending reload, which onResume carries out on a
 * background thread by fetching the category list. The reload swaps in the matching channel
 * record, broadcasts the list and runs setPanel again. The pool is shut down in onDestroy.
 */
package hk.com.pelvelor.threetv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltavik.threetv.controls.FileCacher;
import com.raltavik.threetv.controls.ImageViewHandler;
import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.controls.UICommons;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Info extends Activity {

	private int category_id;
	/**
	 * Intent extra key for the category id; a missing extra reads as -1.
	 */
	public static final String INTENT_CategoryId_NAME = "CategoryId";	
	
	CategoryListXMLHandler.channels.channel channelItem;
	/**
	 * Intent extra key for the serialized channel record that setPanel draws from.
	 */
	public static final String INTENT_ChannelItem_NAME = "ChannelItem";
	
	private ImageViewHandler imageViewHandler;
	/**
	 * Three worker threads for icon downloads queued by setPanel.
	 */
	private ExecutorService concurrentTp;
	private FileCacher downloader;
	
	
	/**
	 * Set by ReloadController and consumed in onResume.
	 */
	private boolean reloadOnresume;
	private ReloadController reloadController = null;
	
	public void setPendingReload() { reloadOnresume = true; }
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			UICommons.setTitleSize(this);
		
			reloadOnresume = false;
			
			imageViewHandler = new ImageViewHandler(this);
			concurrentTp = Executors.newFixedThreadPool(3);
			downloader = new FileCacher(this);
		
			category_id = getIntent().getIntExtra(INTENT_CategoryId_NAME, -1);
			channelItem = (CategoryListXMLHandler.channels.channel)getIntent().getSerializableExtra(INTENT_ChannelItem_NAME);

			// The layout must be set before setPanel looks up its views.
			setContentView(R.layout.info);
		
			reloadController = new ReloadController();
			registerReceiver(reloadController, new IntentFilter(IntentHelper.INTENT_RELOAD_COMMAND));
		
			TextView btnBack = (TextView)findViewById(R.info.btnBack);
			btnBack.setText(LanguageSource.BACK);
			btnBack.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					finish();
				}
			});
		
			View imgBottomBar = findViewById(R.info.imgBottomBar);
			imgBottomBar.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
				}			
			});
		
			setPanel();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void onResume ()
	{
		super.onResume();
		if(reloadOnresume)
		{
			reload();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(reloadController != null)
		{
			unregisterReceiver(reloadController);
		}
		// Null if onCreate threw before creating the pool.
		if(concurrentTp != null)
		{
			concurrentTp.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Fetches the category list, or all categories when category_id is negative. It then replaces
	 * channelItem with the entry of the same id, broadcasts the list to CategoryHome and redraws
	 * the panel.
	 */
	private void reload()
	{
		// Cleared first so that a later onResume does not repeat the reload without a new
		// broadcast.
		reloadOnresume = false;
		
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(LanguageSource.RELOADING);
		pd.setCancelable(false);
		pd.show();
			
		new Thread()
		{
		public void run()
		{
					
			try
			{
				final CategoryListXMLHandler categoryHandler = new CategoryListXMLHandler();
				
				if(category_id >= 0)
				{
					categoryHandler.update(category_id);
				}
				else
				{
					categoryHandler.update();
				}
				
				// With an empty result nothing is posted, and only the finally block dismisses the
				// dialog.
				if(categoryHandler.channelsList.size() > 0 && categoryHandler.channelsList.get(0).channel.size() > 0)
				{
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							try
							{
								ArrayList<CategoryListXMLHandler.channels.channel> channels = categoryHandler.channelsList.get(0).channel;
									
								for(CategoryListXMLHandler.channels.channel item : channels)
								{
									// Records are matched by id; with no match the old record
									// stays.
									if(item.id == channelItem.id)
									{
										channelItem = item;
										break;
									}
								}
							
								Intent intent = new Intent(CategoryHome.INTENT_PUSH_UPDATE);
								intent.putExtra(INTENT_CategoryId_NAME, Info.this.category_id);
								intent.putExtra(CategoryHome.INTENT_ChannelList_NAME, channels);
								unregisterReceiver(reloadController);
								sendBroadcast(intent);
								registerReceiver(reloadController, new IntentFilter(IntentHelper.INTENT_RELOAD_COMMAND));
								
								setPanel();
								pd.dismiss();
								
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					});
					
				}
					
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Runs on success, on failure and on an empty result, so the non-cancelable dialog
				// always closes.
				runOnUiThread(new Runnable() {
					
					public void run() {
						pd.dismiss();						
					}
				});
			}
		}
		}.start();
	
	}
	
	
	/**
	 * Subscribed and coming-soon channels show the roller text and the subscribed group, though
	 * coming-soon ones get no watch button. Other channels show the fee, the description, a
	 * subscribe button and, if one exists, a trailer button.
	 */
	private void setPanel()
	{
		final ViewGroup groupSubscribed = (ViewGroup)findViewById(R.info.groupSubscribed);
		final ViewGroup groupNotSubscribed = (ViewGroup)findViewById(R.info.groupNotSubscribed);
		final ImageView imgIcon = (ImageView)findViewById(R.info.imgIcon);
		final TextView txtDescription = (TextView)findViewById(R.info.txtDescription);
		final TextView txtMonthlyFee = (TextView)findViewById(R.info.txtMonthlyFee);
		final TextView txtName = (TextView)findViewById(R.info.txtName);
		final TextView txtTrailer = (TextView)findViewById(R.info.txtTrailer);
		final TextView txtSubscribe = (TextView)findViewById(R.info.txtSubscribe);
		final TextView txtWatchNow = (TextView)findViewById(R.info.txtWatchNow);
		
		txtName.setText(channelItem.name);
		// The icon download is queued on every call, including the redraw after a reload.
		imageViewHandler.queueDownloadImageView(imgIcon, downloader, concurrentTp, channelItem.icon, null);
	
		
		// Both flags are upper-cased first, so lowercase "y" also matches.
		if(channelItem.issubscribed.toUpperCase().equals("Y")
				|| channelItem.iscomingsoon.toUpperCase().equals("Y"))
		{
			// Two leading line breaks come before the roller text, then a blank line, then the
			// roaming warning.
			txtDescription.setText(String.format("\n\n%s\n\n%s", channelItem.rollertext, LanguageSource.ROAMING_WARNING));
			groupNotSubscribed.setVisibility(View.GONE);
			groupSubscribed.setVisibility(View.VISIBLE);
	
			if(channelItem.iscomingsoon.toUpperCase().equals("Y"))
			{
				txtWatchNow.setVisibility(View.GONE);
			}
			else
			{
				txtWatchNow.setText(LanguageSource.WATCH_NOW);
				
				txtWatchNow.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						try
						{
							IntentHelper.checkPINandStartVideo(Info.this, channelItem);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		}
		else
		{
			txtMonthlyFee.setVisibility(View.VISIBLE);
			// Gives the fee label, a colon and the cost text, as in "label: cost".
			txtMonthlyFee.setText(String.format(LanguageSource.MONTHLY_FEE + ": %s", channelItem.cost));
			txtDescription.setText(String.format("%s\n\n%s", channelItem.description, LanguageSource.ROAMING_WARNING));
			groupNotSubscribed.setVisibility(View.VISIBLE);
			groupSubscribed.setVisibility(View.GONE);
			
			txtSubscribe.setText(LanguageSource.SUBSCRIBE_NOW);
			txtSubscribe.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					try
					{
						IntentHelper.subscribeChannelAndCheckPIN(Info.this, channelItem);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
			
			// Lower-cased before comparing, so "NULL" or "Null" also hides the trailer button.
			if(channelItem.trailer.toLowerCase().equals("null"))
			{
				txtTrailer.setVisibility(View.GONE);
			}
			else
			{				
				txtTrailer.setText(LanguageSource.TRAILER);
			
				txtTrailer.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						try
						{
							IntentHelper.startTrailer(Info.this, channelItem);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * Only flags a reload; the work waits for onResume.
	 */
	public class ReloadController extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(IntentHelper.INTENT_RELOAD_COMMAND))
			{
				setPendingReload();
			} 
		}
	}
	
}
