/*
 * Shows one channel's program guide for a chosen date. The screen has a gallery of twelve month
 * images, a row of day buttons rebuilt for the selected month, and a list of the programs fetched
 * for that date. Picking a month rebuilds the days and clicks one. Clicking a day stores it and
 * calls updateDate, which starts a worker thread that queries the guide and hands the result to
 * the UI thread. A broadcast receiver flags a pending reload, which onResume carries out by
 * refreshing the channel record and redrawing the subscribe or watch panel. year, month and day
 * are volatile because both UI callbacks and worker threads use them.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.controls.UICommons;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;
import com.raltavik.threetv.xmlhandlers.EPGXMLHandler;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class EPG extends Activity  {

	/**
	 * Stays -1 when the intent has no category extra; reload then calls update() with no id.
	 */
	private volatile int category_id; 
	
	/**
	 * month is 1-based (January is 1) and becomes 0-based again for GregorianCalendar and for
	 * gallery positions.
	 */
	private volatile int day;
	private volatile int month;
	private volatile int year;
	
	/**
	 * The most recent guide query thread; updateDate interrupts it before starting a new one.
	 */
	private volatile Thread currentWorker = null;
	private Executor singleTp;
	
	/**
	 * Backing list for ProgramAdapter; it is cleared and refilled only inside runOnUiThread
	 * callbacks.
	 */
	private final ArrayList<EPGXMLHandler.channels.channel.program> programList 
		= new ArrayList<EPGXMLHandler.channels.channel.program>();
	private ProgramAdapter adapter;
	
	private ReloadController reloadController;
	
	/**
	 * One inflated view per day of the shown month, where index i is day i + 1; generateDays
	 * rebuilds it.
	 */
	private final ArrayList<View> dayList = new ArrayList<View>();  
	private CategoryListXMLHandler.channels.channel channelItem = null;
	
	/**
	 * Set by ReloadController and consumed in onResume, so the reload runs once the activity is
	 * back in front.
	 */
	private boolean reloadOnresume = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try
		{
			UICommons.setTitleSize(this);
		
			reloadOnresume = false;
			setContentView(R.layout.epg);
			
			singleTp = Executors.newSingleThreadExecutor();
			
			//initialize today
			GregorianCalendar today = (GregorianCalendar)GregorianCalendar.getInstance();
			year = today.get(GregorianCalendar.YEAR);
			// GregorianCalendar.MONTH is zero-based, so March (2) is stored as 3.
			month = today.get(GregorianCalendar.MONTH) + 1;
			day = today.get(GregorianCalendar.DAY_OF_MONTH);
		
			category_id = getIntent().getIntExtra(IntentHelper.INTENT_CategoryId_NAME, -1);
			reloadController = new ReloadController();
			// Unregistered in onDestroy.
			registerReceiver(reloadController, new IntentFilter(IntentHelper.INTENT_RELOAD_COMMAND));
			channelItem = (CategoryListXMLHandler.channels.channel)getIntent().getSerializableExtra(IntentHelper.INTENT_ChannelItem_NAME);
				
			final Gallery galleryMonth = (Gallery)findViewById(R.epg.galleryMonth);
			final ListView listViewPrograms = (ListView)findViewById(R.epg.listViewPrograms);
			final TextView txtName = (TextView)findViewById(R.epg.txtName);
			final TextView btnBack = (TextView)findViewById(R.epg.btnBack);
			
			btnBack.setText(LanguageSource.BACK);
			btnBack.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					finish();
				}
			});
			
			View imgBottomBar = findViewById(R.epg.imgBottomBar);
			imgBottomBar.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {}			
			});
		
			// channelItem comes from the intent extra and must be present: a null here throws, and
			// the catch below then skips the rest of the setup.
			txtName.setText(channelItem.name);
			
			adapter = new ProgramAdapter();
			listViewPrograms.setAdapter(adapter);
			galleryMonth.setAdapter(new MonthAdapter());
			// Gallery positions 0 to 11 line up with zero-based months, so month - 1 selects the
			// current month's image.
			galleryMonth.setSelection(month - 1);
			
			galleryMonth.setOnItemSelectedListener(new OnItemSelectedListener() {

				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					try
					{
						// Changing the month keeps the current day number; if the new month is
						// shorter (day 31 moving to a 30-day month) its last day is chosen.
						month = position + 1;
						generateDays();
						// For example, day 31 followed by a move to a 28-day February gives
						// min(31, 28) - 1 = index 27, which is day 28.
						dayList.get(Math.min(day, dayList.size()) - 1).performClick();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
	
				public void onNothingSelected(AdapterView<?> parent) {}
				
			});
			
			// Builds today's month, then clicks today's button, which highlights it and starts the
			// first guide query through updateDate.
			generateDays();
			dayList.get(day  - 1).performClick();
			setPanel();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void generateDays()
	{
		// Day 1 of the selected month; month - 1 converts back to the zero-based month that
		// GregorianCalendar expects.
		final GregorianCalendar thisMonth = new GregorianCalendar(year, month - 1, 1);
		
		final ViewGroup groupDay = (ViewGroup)findViewById(R.epg.groupDay);
		
		// 28 to 31 depending on the month and on leap years, so February 2024 gives 29.
		int maxDay = thisMonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		dayList.clear();
		// Clearing both together keeps dayList indices matched to the child views of groupDay.
		groupDay.removeAllViews();
	
		for(int i = 0; i < maxDay; i++)
		{
			View base = getLayoutInflater().inflate(R.layout.dayitem, null);
			final TextView txtDay = (TextView)base.findViewById(R.dayitem.txtDay);
			txtDay.setText(String.format("%d", i + 1));
			
			final int myIndex = i;
			base.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					//clear others
					for(View view : dayList)
					{
						// Removes the highlight from every day first, so only the clicked day
						// shows the pin.
						view.findViewById(R.dayitem.txtDay).setBackgroundResource(android.R.color.transparent);
					}
					// day must be set before updateDate, because the query reads it.
					day = myIndex + 1;
					
					txtDay.setBackgroundResource(R.drawable.pin);
					updateDate();
				}
			});
			
			dayList.add(base);
			groupDay.addView(base);
		}
	}
	
	
	/**
	 * Shows either the subscribed group with a watch button or the not-subscribed group with
	 * trailer and subscribe buttons. reload runs it again after channelItem is replaced.
	 */
	private void setPanel()
	{
		
		final ViewGroup groupNotSubscribed = (ViewGroup)findViewById(R.epg.groupNotSubscribed);
		final ViewGroup groupSubscribed = (ViewGroup)findViewById(R.epg.groupSubscribed);
		
		// The flag is upper-cased before comparing, so "y" and "Y" both count as subscribed.
		if(channelItem.issubscribed.toUpperCase().equals("Y"))
		{
			groupSubscribed.setVisibility(View.VISIBLE);
			groupNotSubscribed.setVisibility(View.GONE);
			
			final TextView txtWatchNow = (TextView)findViewById(R.epg.txtWatchNow);

			txtWatchNow.setText(LanguageSource.WATCH_NOW);
			txtWatchNow.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					try
					{
						IntentHelper.checkPINandStartVideo(EPG.this, channelItem);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
	
		}
		else
		{
			groupSubscribed.setVisibility(View.GONE);
			groupNotSubscribed.setVisibility(View.VISIBLE);

			final TextView txtTrailer = (TextView)findViewById(R.epg.txtTrailer);
			// Matches only the exact lowercase text "null"; other spellings leave the trailer
			// button visible.
			if(channelItem.trailer.equals("null"))
			{
				txtTrailer.setVisibility(View.GONE);
			}
			else
			{
				txtTrailer.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						try
						{
							IntentHelper.startTrailer(EPG.this, channelItem);							
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});	
			}
			
			final TextView txtSubscribe = (TextView)findViewById(R.epg.txtSubscribe);

			// Coming-soon channels get no subscribe button.
			if(!channelItem.iscomingsoon.toUpperCase().equals("Y"))
			{
				txtSubscribe.setVisibility(View.VISIBLE);
				txtSubscribe.setText(LanguageSource.SUBSCRIBE_NOW);
				txtSubscribe.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						try
						{
							IntentHelper.subscribeChannelAndCheckPIN(EPG.this, channelItem);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				});
			}
			else
			{
				txtSubscribe.setVisibility(View.GONE);
			}
			
		}
		
	}
	
	
	/**
	 * Gives one ImageView per month and picks the English or the other-language image by
	 * LanguageSource.isEng. The count comes from resListCht, so both arrays must keep twelve
	 * entries.
	 */
	private class MonthAdapter extends BaseAdapter 
	{
		public int[] resList = new int[] {
			R.drawable.month_1,
			R.drawable.month_2,
			R.drawable.month_3,
			R.drawable.month_4,
			R.drawable.month_5,
			R.drawable.month_6,
			R.drawable.month_7,
			R.drawable.month_8,
			R.drawable.month_9,
			R.drawable.month_10,
			R.drawable.month_11,
			R.drawable.month_12,
		};
		
		public int[] resListCht = new int[] {
			R.drawable.month_1_cht,
			R.drawable.month_2_cht,
			R.drawable.month_3_cht,
			R.drawable.month_4_cht,
			R.drawable.month_5_cht,
			R.drawable.month_6_cht,
			R.drawable.month_7_cht,
			R.drawable.month_8_cht,
			R.drawable.month_9_cht,
			R.drawable.month_10_cht,
			R.drawable.month_11_cht,
			R.drawable.month_12_cht,
		};
				
		public int getCount() {
			return resListCht.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled views are reused and only get a new image.
			if(convertView == null)
			{
				convertView = new ImageView(EPG.this);
			}
			
			ImageView imgMonth = (ImageView)convertView;
			imgMonth.setImageResource(LanguageSource.isEng(EPG.this) ? this.resList[position] : resListCht[position]);
			imgMonth.setScaleType(ScaleType.FIT_XY);
			return convertView;
		}
	
	}
	

	@Override
	protected void onStart()
	{
		super.onStart();
		focusToday();
	}
	
	 public void setPendingReload() { reloadOnresume = true; }
	
	/**
	 * Centres the selected day's button: target x = left + width/2 - viewport/2. For example, left
	 * 400, width 60 and viewport 320 give 400 + 30 - 160 = 270.
	 */
	private void focusToday()
	{
		final HorizontalScrollView hsvDay = (HorizontalScrollView)findViewById(R.epg.hsvDay);
		hsvDay.computeScroll();
		
		final View currentButton = dayList.get(day - 1); 
		
		hsvDay.smoothScrollTo(currentButton.getLeft() + (currentButton.getWidth() / 2) - (hsvDay.getWidth() / 2), 0);
	}
	
	/**
	 * The local channelItem is read again from the intent, so guide queries use the channel id
	 * from the launching intent and not the field that reload replaces.
	 */
	private synchronized void updateDate()
	{
	
		final CategoryListXMLHandler.channels.channel channelItem = (CategoryListXMLHandler.channels.channel)getIntent().getSerializableExtra(IntentHelper.INTENT_ChannelItem_NAME);
		// Each query fills its own handler, so a replaced worker that is still parsing cannot
		// change the list that a newer one shows.
		final EPGXMLHandler epgxmlhandler = new EPGXMLHandler();

		if(currentWorker != null)
		{
			// Interrupting only sets a flag; the old query may still finish, but the isInterrupted
			// check below drops its result.
			currentWorker.interrupt();
		}
		
		currentWorker = new Thread()
		{
			public void run() 
			{
			
				try
				{
					epgxmlhandler.query(channelItem.id, year, month, day);			
					
					// A worker that was replaced while it was querying posts nothing, so a slow
					// old date cannot overwrite a newer one.
					if(!isInterrupted())
					{
					
						runOnUiThread(new Runnable() {
							
							public void run() {
								try
								{
									focusToday();
									// The list is emptied and refreshed before the new data is
									// added, so an empty or malformed result leaves an empty list
									// instead of the previous day's programs.
									programList.clear();
									adapter.notifyDataSetChanged();
									
									// Only the first channel of the first channel list is shown.
									if(epgxmlhandler.channelList.size() > 0 && epgxmlhandler.channelList.get(0).channel.size() > 0)
									{
										programList.addAll(epgxmlhandler.channelList.get(0).channel.get(0).program);
										adapter.notifyDataSetChanged();
									}
									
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
					// Any failure in the query shows the busy message instead of updating the
					// list.
					IntentHelper.showSystemBusy(EPG.this);
					ex.printStackTrace();
				}
			}
			
		};
		currentWorker.start();
	}
	
	/**
	 * Lists programList by position, with row backgrounds alternating by parity; getItem and
	 * getItemId return placeholders.
	 */
	private class ProgramAdapter extends BaseAdapter
	{
		
		public int getCount() {
			
			int i = 0;
			
			try
			{
				i = programList.size();
			}
			catch(Exception ex)
			{}
			
			return i;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
		
			if(convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.epgrow, null);
			}

			final EPGXMLHandler.channels.channel.program program = programList.get(position);
			final TextView txtName = (TextView)convertView.findViewById(R.epgrow.txtName);
			
			if(position % 2 == 0)
			{
				convertView.setBackgroundResource(R.color.epgrow_even);
			}
			else
			{
				convertView.setBackgroundResource(R.color.epgrow_odd);				
			}
			
			txtName.setText(program.name);
			
			return convertView;
		
		}

			
	
	}

	@Override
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
		// reloadController is null if onCreate threw before creating it.
		if(reloadController != null)
		{
			unregisterReceiver(reloadController);
		}
		super.onDestroy();
	}
	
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
	
	/**
	 * Fetches the category list, or all categories when category_id is negative. It then swaps in
	 * the channel record with the same id, broadcasts the new list to CategoryHome and redraws the
	 * panel.
	 */
	private void reload()
	{
		// Cleared first so that a later onResume does not reload again unless a new broadcast
		// arrives.
		reloadOnresume = false;
		
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(LanguageSource.RELOADING);
		// Not cancelable; the finally block below dismisses it.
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
				
				// When nothing comes back, no UI update is posted and only the finally block runs.
				if(categoryHandler.channelsList.size() > 0 && categoryHandler.channelsList.get(0).channel.size() > 0)
				{
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							try
							{
								ArrayList<CategoryListXMLHandler.channels.channel> channels = categoryHandler.channelsList.get(0).channel;
									
								for(CategoryListXMLHandler.channels.channel item : channels)
								{
									// If no channel matches the id, channelItem keeps its old
									// record.
									if(item.id == channelItem.id)
									{
										channelItem = item;
										break;
									}
								}
							
								unregisterReceiver(reloadController);
								Intent intent = new Intent(CategoryHome.INTENT_PUSH_UPDATE);
								intent.putExtra(IntentHelper.INTENT_CategoryId_NAME, EPG.this.category_id);
								intent.putExtra(CategoryHome.INTENT_ChannelList_NAME, channels);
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
				// Runs whatever the outcome, so the dialog also closes after an exception or an
				// empty result.
				runOnUiThread(new Runnable() {
					
					public void run() {
						pd.dismiss();						
					}
				});
			}
		}
		}.start();
	
	}

}
