/*
 * Builds a six-tab screen where each tab runs CategoryHome with a category id and that category's
 * channel list. The lists come from the launching intent under keys built from
 * INTENT_Category_Item_FORMAT. Before the tabs are added, channel images for five of the
 * categories start downloading in the background into the file cache. On every resume and tab
 * change, layoutTab restyles the tab widgets so titles scroll and tabs have a fixed height. The
 * tutorial is shown when SettingsProvider reports a first start.
 */
package hk.com.pelvelor.threetv;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.raltavik.threetv.controls.FileCacher;
import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.controls.SettingsProvider;
import com.raltavik.threetv.controls.UICommons;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainTab extends TabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Intent extra key for a category's channel list, e.g. category 2 gives "CategoryItems_2".
	 */
	public static final String INTENT_Category_Item_FORMAT ="CategoryItems_%d";
	/**
	 * Category ids written into each tab's intent; "All" uses -1, the rest 1 to 5.
	 */
	public static final int INTENT_CategoryId_All = -1;
	public static final int INTENT_CategoryId_Free = 1;
	public static final int INTENT_CategoryId_News = 2;
	public static final int INTENT_CategoryId_Ent = 3;
	public static final int INTENT_CategoryId_Racing = 4;
	public static final int INTENT_CategoryId_Sensation = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			UICommons.setTitleSize(this);
			showTab();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void showTab() { 
		TabHost tabHost = getTabHost(); 
		Intent intentAll = new Intent(this, CategoryHome.class);
		Intent intentNews = new Intent(this, CategoryHome.class);
		Intent intentEnt = new Intent(this,CategoryHome.class);
		Intent intentRacing = new Intent(this,CategoryHome.class);
		Intent intentFree = new Intent(this,CategoryHome.class);
		Intent intentSensation = new Intent(this,CategoryHome.class);
		
		intentAll.putExtra(IntentHelper.INTENT_CategoryId_NAME, INTENT_CategoryId_All);
		// The cast is unchecked; if the launching intent lacks this key the list is null and is
		// passed to CategoryHome as is.
		@SuppressWarnings("unchecked")
		ArrayList<CategoryListXMLHandler.channels.channel> channelList_All =  (ArrayList<CategoryListXMLHandler.channels.channel>) getIntent().getSerializableExtra(String.format(INTENT_Category_Item_FORMAT, INTENT_CategoryId_All));
		intentAll.putExtra(CategoryHome.INTENT_ChannelList_NAME, channelList_All);
		
		intentNews.putExtra(IntentHelper.INTENT_CategoryId_NAME, INTENT_CategoryId_News);
		@SuppressWarnings("unchecked")
		ArrayList<CategoryListXMLHandler.channels.channel> channelList_News =  (ArrayList<CategoryListXMLHandler.channels.channel>) getIntent().getSerializableExtra(String.format(INTENT_Category_Item_FORMAT, INTENT_CategoryId_News));
		intentNews.putExtra(CategoryHome.INTENT_ChannelList_NAME,channelList_News);
		
		intentEnt.putExtra(IntentHelper.INTENT_CategoryId_NAME, INTENT_CategoryId_Ent);
		@SuppressWarnings("unchecked")
		ArrayList<CategoryListXMLHandler.channels.channel> channelList_Ent =  (ArrayList<CategoryListXMLHandler.channels.channel>) getIntent().getSerializableExtra(String.format(INTENT_Category_Item_FORMAT, INTENT_CategoryId_Ent));
		intentEnt.putExtra(CategoryHome.INTENT_ChannelList_NAME,channelList_Ent);
		
		intentRacing.putExtra(IntentHelper.INTENT_CategoryId_NAME, INTENT_CategoryId_Racing);
		@SuppressWarnings("unchecked")
		ArrayList<CategoryListXMLHandler.channels.channel> channelList_Racing =  (ArrayList<CategoryListXMLHandler.channels.channel>) getIntent().getSerializableExtra(String.format(INTENT_Category_Item_FORMAT, INTENT_CategoryId_Racing));
		intentRacing.putExtra(CategoryHome.INTENT_ChannelList_NAME,channelList_Racing);
		
		intentFree.putExtra(IntentHelper.INTENT_CategoryId_NAME, INTENT_CategoryId_Free);
		@SuppressWarnings("unchecked")
		ArrayList<CategoryListXMLHandler.channels.channel> channelList_Free =  (ArrayList<CategoryListXMLHandler.channels.channel>) getIntent().getSerializableExtra(String.format(INTENT_Category_Item_FORMAT, INTENT_CategoryId_Free));
		intentFree.putExtra(CategoryHome.INTENT_ChannelList_NAME,channelList_Free);
		
		intentSensation.putExtra(IntentHelper.INTENT_CategoryId_NAME, INTENT_CategoryId_Sensation);
		@SuppressWarnings("unchecked")
		ArrayList<CategoryListXMLHandler.channels.channel> channelList_Sensation =  (ArrayList<CategoryListXMLHandler.channels.channel>) getIntent().getSerializableExtra(String.format(INTENT_Category_Item_FORMAT, INTENT_CategoryId_Sensation));
		intentSensation.putExtra(CategoryHome.INTENT_ChannelList_NAME,channelList_Sensation);
		
		// Only the five single-category lists are preloaded; the "All" list is not.
		preloadList(channelList_News);
		preloadList(channelList_Ent);
		preloadList(channelList_Racing);
		preloadList(channelList_Free);
		preloadList(channelList_Sensation);
		 
		// Tab order is All, News, Ent, Racing, Free, Sensation. CATEGORY_NAME index 0 is used for
		// All, and for the others the index equals the category id, e.g. Free is id 1 and index 1.
		// The name doubles as the tab tag and the indicator label.
		tabHost.addTab(tabHost.newTabSpec(LanguageSource.CATEGORY_NAME[0]).setIndicator(LanguageSource.CATEGORY_NAME[0],getResources().getDrawable(R.drawable.but_all_w)).setContent(intentAll));
		tabHost.addTab(tabHost.newTabSpec(LanguageSource.CATEGORY_NAME[2]).setIndicator(LanguageSource.CATEGORY_NAME[2],getResources().getDrawable(R.drawable.but_news_w)).setContent(intentNews));
		tabHost.addTab(tabHost.newTabSpec(LanguageSource.CATEGORY_NAME[3]).setIndicator(LanguageSource.CATEGORY_NAME[3],getResources().getDrawable(R.drawable.but_ent_w)).setContent(intentEnt));
		tabHost.addTab(tabHost.newTabSpec(LanguageSource.CATEGORY_NAME[4]).setIndicator(LanguageSource.CATEGORY_NAME[4],getResources().getDrawable(R.drawable.but_racing_w)).setContent(intentRacing));
		tabHost.addTab(tabHost.newTabSpec(LanguageSource.CATEGORY_NAME[1]).setIndicator(LanguageSource.CATEGORY_NAME[1],getResources().getDrawable(R.drawable.but_free_w)).setContent(intentFree));		
		tabHost.addTab(tabHost.newTabSpec(LanguageSource.CATEGORY_NAME[5]).setIndicator(LanguageSource.CATEGORY_NAME[5],getResources().getDrawable(R.drawable.but_sens_w)).setContent(intentSensation));		

		// Registers onTabChanged, which reapplies layoutTab after each switch.
		tabHost.setOnTabChangedListener(this);
		/*-- Show tutorial on first start --*/
		if (SettingsProvider.isFirstStart(this)) {
			IntentHelper.showTutorial(this);
		}
	}
	/**
	 * Walks every tab indicator in the tab widget. Each title is marked selected, since a marquee
	 * TextView only scrolls while selected, and its repeat limit is set to -1 so it scrolls
	 * without end. Each indicator's height is then set from the Tab_Text_Height dimension, but
	 * only when it already has layout params. Any exception is logged and the remaining tabs are
	 * left as they are.
	 */
	private void layoutTab() {
		try {
			final ViewGroup tabWidget = (ViewGroup) findViewById(android.R.id.tabs);
			for (int n=0 ;n< tabWidget.getChildCount();n++) {
				View v = tabWidget.getChildAt(n);
				TextView txtTitle = (TextView) v.findViewById(android.R.id.title);
				if (txtTitle != null) {
					if (txtTitle.isSelected() == false) {
						txtTitle.setSelected(true);
						txtTitle.setMarqueeRepeatLimit	(-1);
					}
				}
				ViewGroup.LayoutParams lp = v.getLayoutParams();
				if (lp !=null) {
					lp.height = getResources().getDimensionPixelSize(R.dimen.Tab_Text_Height);
					v.setLayoutParams(lp);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs layoutTab on every resume, which also covers the first display after onCreate adds the
	 * tabs.
	 */
	protected void onResume() {
		super.onResume();
		layoutTab();
	}
	/**
	 * Each call makes its own pool of two threads, so the five calls in showTab can run up to ten
	 * downloads at once. A task fetches a channel's image URL only when its cache entry does not
	 * yet exist. shutdown() accepts no more tasks but lets queued ones finish, and this method
	 * returns without waiting for them. A null list throws at the loop, and the exception is
	 * caught and logged with nothing queued.
	 */
	private void preloadList(ArrayList<CategoryListXMLHandler.channels.channel> list) {
		try {
			final ExecutorService concurrentTp = Executors.newFixedThreadPool(2);
			final FileCacher downloader = new FileCacher(this);
			for (final CategoryListXMLHandler.channels.channel item:list) {
				concurrentTp.execute(new Runnable(){
					@Override
					public void run() {
						try {
							String imgUrl = item.image;
							if (downloader.get(imgUrl).exists() == false) {
								downloader.getFromURL(imgUrl);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			concurrentTp.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Inflates the customtab layout and fills its text and icon with the given name and drawable
	 * resource.
	 */
	private View getTabItemView(String name, int icon) {
	    View view = getLayoutInflater().inflate(R.layout.customtab, null);
	    TextView txtName = (TextView)view.findViewById(R.customtab.txtName);
	    ImageView imgIcon = (ImageView)view.findViewById(R.customtab.imgIcon);
	    txtName.setText(name);
	    imgIcon.setImageResource(icon);
	    return view;
	}	
	@Override
	public void onTabChanged(String tabId) {
		layoutTab();
	}	
}
