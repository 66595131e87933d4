/*
 * Shows the channels of one category in two views over one shared list: a gallery of channel
 * images and a list of rows. Both adapters read channelList directly. onCreate takes the category
 * id and the list from the starting intent, wires both views and the buttons, and registers a
 * receiver that swaps in a new list when a broadcast carries the same category id. The gallery's
 * selection drives the name, the n/total count and the EPG and info buttons through showSelection,
 * and EPG and info open their screen for that selected channel. Images load on a five-thread pool
 * that onDestroy shuts down.
 */
package hk.com.pelvelor.threetv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.threetv.controls.FileCacher;
import com.raltavik.threetv.controls.ImageViewPositionHandler;
import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.controls.UICommons;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The channels of one category, as a gallery of channel images or as a list of rows; a tap plays
 * the channel. Info and EPG send "PushUpdate" with a reloaded list, which replaces this one when
 * its category id is ours.
 */
public class CategoryHome extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Extra key for the channel list, read both from the starting intent and from each push
	 * update.
	 */
	public static final String INTENT_ChannelList_NAME = "ChannelList";
	/**
	 * Broadcast action the receiver is registered for; the sender must put the category id and the
	 * list under the same keys that onCreate reads.
	 */
	public static final String INTENT_PUSH_UPDATE = "PushUpdate";
	/**
	 * Taken from the starting intent, -1 when absent; push updates are matched against it, and the
	 * EPG, info and My3TV intents carry it on.
	 */
	private int categoryId;
	/** Never null: a category without channels gets an empty list. */
	private ArrayList<CategoryListXMLHandler.channels.channel> channelList;
	/**
	 * Five threads on which both adapters queue their image downloads; shut down in onDestroy.
	 */
	private ExecutorService concurrentTp;
	private FileCacher downloader;
	/**
	 * Each image view is passed with its position, so a recycled view ends with the image of its
	 * latest position even when an older download finishes later (see StartUpTest).
	 */
	private ImageViewPositionHandler imageViewPositionHandler;
	private Gallery gallery;
	/**
	 * Kept as fields so the push receiver can tell both views that the list changed.
	 */
	private BaseAdapter galleryAdapter;
	private BaseAdapter listAdapter;
	/**
	 * Stays null if onCreate throws before registering it, which onDestroy checks.
	 */
	private PushUpdateReceiver pushUpdateReceiver = null;

	/**
	 * The channel list comes back from getSerializableExtra as a plain Serializable, so the cast
	 * to the generic list is unchecked.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception during setup is printed and swallowed, so the activity stays open with
		// whatever was built up to that point.
		try {
			UICommons.setTitleSize(this);
			imageViewPositionHandler = new ImageViewPositionHandler(this);
			downloader = new FileCacher(this);
			concurrentTp = Executors.newFixedThreadPool(5);
			categoryId = getIntent().getIntExtra(IntentHelper.INTENT_CategoryId_NAME, -1);
			// A missing extra becomes an empty list through setChannelList, so getCount and
			// showSelection never see null.
			setChannelList((ArrayList<CategoryListXMLHandler.channels.channel>) getIntent().getSerializableExtra(INTENT_ChannelList_NAME));
			setContentView(R.layout.categoryhome);
			// Final so the list and back button listeners can reach them; those listeners make one
			// group GONE and the other VISIBLE.
			final View galleryGroup = findViewById(R.categoryhome.galleryGroup);
			final View listGroup = findViewById(R.categoryhome.listGroup);
			gallery = (Gallery) findViewById(R.categoryhome.gallery);
			ListView listView = (ListView) findViewById(R.categoryhome.listView);
			galleryAdapter = new GalleryAdapter();
			listAdapter = new ListAdapter();
			gallery.setAdapter(galleryAdapter);
			listView.setAdapter(listAdapter);
			gallery.setOnItemClickListener(this);
			listView.setOnItemClickListener(this);
			// Every selection change re-renders the header; onNothingSelected passes -1, which
			// showSelection treats as out of range.
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					showSelection(position);
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					showSelection(-1);
				}
			});
			// Fills the header before any selection callback arrives: with three channels the
			// first is selected and shows "1/3", while an empty gallery reports -1 and blanks it.
			showSelection(gallery.getSelectedItemPosition());
			findViewById(R.categoryhome.imgEPG).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the EPG for the channel selected in the gallery, which showSelection
					// keeps in step with the visible buttons.
					openChannel(EPG.class, channelList.get(gallery.getSelectedItemPosition()));
				}
			});
			findViewById(R.categoryhome.imgInfo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChannel(Info.class, channelList.get(gallery.getSelectedItemPosition()));
				}
			});
			findViewById(R.categoryhome.imgList).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					galleryGroup.setVisibility(View.GONE);
					listGroup.setVisibility(View.VISIBLE);
				}
			});
			TextView btnBackToGallery = (TextView) findViewById(R.categoryhome.btnBackToGallery);
			btnBackToGallery.setText(LanguageSource.BACK);
			btnBackToGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listGroup.setVisibility(View.GONE);
					galleryGroup.setVisibility(View.VISIBLE);
				}
			});
			TextView btnSwitchLanguage = (TextView) findViewById(R.categoryhome.btnSwitchLanguage);
			btnSwitchLanguage.setText(LanguageSource.OPP_LANGUAGE_NAME);
			btnSwitchLanguage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LanguageSource.triggerLanguageSwitch(CategoryHome.this);
				}
			});
			findViewById(R.categoryhome.btnMy3TV).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CategoryHome.this, My3TV.class);
					// My3TV gets the category id under its own key, not IntentHelper's.
					intent.putExtra(My3TV.INTENT_CATEGORY_ID_NAME, categoryId);
					startActivity(intent);
				}
			});
			// Swallow clicks on the bottom bars
			View.OnClickListener swallowClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			};
			findViewById(R.categoryhome.imgBottomBar1).setOnClickListener(swallowClick);
			findViewById(R.categoryhome.imgBottomBar2).setOnClickListener(swallowClick);
			// Registered last, so a broadcast can only arrive once the gallery and adapters it
			// touches exist.
			pushUpdateReceiver = new PushUpdateReceiver();
			registerReceiver(pushUpdateReceiver, new IntentFilter(INTENT_PUSH_UPDATE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Skips unregistering when onCreate threw before registering; unregistering a receiver
		// that was never registered throws IllegalArgumentException.
		if (pushUpdateReceiver != null) {
			unregisterReceiver(pushUpdateReceiver);
		}
		if (concurrentTp != null) {
			// Stops the pool from taking new downloads; tasks already queued still run.
			concurrentTp.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Every assignment of channelList goes through here, which keeps the field non-null; the given
	 * list is stored as it is.
	 */
	private void setChannelList(ArrayList<CategoryListXMLHandler.channels.channel> list) {
		channelList = list == null ? new ArrayList<CategoryListXMLHandler.channels.channel>() : list;
	}

	/**
	 * Shows the name and the place "n/total" of the channel at position; a position outside the
	 * list, as in an empty category, blanks them and hides the EPG and info buttons.
	 */
	private void showSelection(int position) {
		TextView txtChannelName = (TextView) findViewById(R.categoryhome.txtChannelName);
		TextView txtChannelCount = (TextView) findViewById(R.categoryhome.txtChannelCount);
		View imgEPG = findViewById(R.categoryhome.imgEPG);
		View imgInfo = findViewById(R.categoryhome.imgInfo);
		// With three channels only positions 0 to 2 pass; -1 from onNothingSelected or from an
		// empty gallery ends up here.
		if (position < 0 || position >= channelList.size()) {
			txtChannelName.setText("");
			txtChannelCount.setText("");
			imgEPG.setVisibility(View.INVISIBLE);
			imgInfo.setVisibility(View.INVISIBLE);
			return;
		}
		CategoryListXMLHandler.channels.channel channelItem = channelList.get(position);
		txtChannelName.setText(channelItem.name);
		// Position is zero-based, so the third of three channels shows "3/3".
		txtChannelCount.setText(String.format("%d/%d", position + 1, channelList.size()));
		// hasepg is compared case-insensitively with "Y"; any other value hides the EPG button,
		// while info shows for every channel in range.
		imgEPG.setVisibility(channelItem.hasepg.toUpperCase().equals("Y") ? View.VISIBLE : View.INVISIBLE);
		imgInfo.setVisibility(View.VISIBLE);
	}

	private void openChannel(Class<?> screen, CategoryListXMLHandler.channels.channel channelItem) {
		Intent intent = new Intent(this, screen);
		// The channel travels as a serializable extra, with the category id beside it.
		intent.putExtra(IntentHelper.INTENT_ChannelItem_NAME, channelItem);
		intent.putExtra(IntentHelper.INTENT_CategoryId_NAME, categoryId);
		startActivity(intent);
	}

	/**
	 * Gallery and list both call this; both adapters index the same channelList, so a position
	 * names the same channel in either view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Playback goes through IntentHelper's PIN check; failures are only printed.
			IntentHelper.checkPINandStartVideo(this, channelList.get(position));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Count, item and id are read from channelList at call time, so after the receiver replaces
	 * the list, notifyDataSetChanged is all the views need. The id is just the position.
	 */
	private class GalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return channelList.size();
		}
		@Override
		public Object getItem(int position) {
			return channelList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Inflated against the parent without attaching it, so the gallery's layout params
				// apply; recycled views skip this step.
				convertView = getLayoutInflater().inflate(R.layout.channeliconpanel, parent, false);
			}
			ImageView imgChannelImage = (ImageView) convertView.findViewById(R.channeliconpanel.imgChannelImage);
			// Queued with its position so that a recycled view now showing another channel is not
			// overwritten by this download.
			imageViewPositionHandler.queueDownloadImageView(imgChannelImage, downloader, concurrentTp, channelList.get(position).image, position, null);
			return convertView;
		}
	}

	/**
	 * Reuses count, item and id from GalleryAdapter and only builds a different row.
	 */
	private class ListAdapter extends GalleryAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.channelrow, null);
			}
			final CategoryListXMLHandler.channels.channel channelItem = channelList.get(position);
			ImageView imgIcon = (ImageView) convertView.findViewById(R.channelrow.imgIcon);
			ImageView imgEPG = (ImageView) convertView.findViewById(R.channelrow.imgEPG);
			TextView txtName = (TextView) convertView.findViewById(R.channelrow.txtName);
			TextView txtRollerText = (TextView) convertView.findViewById(R.channelrow.txtRollerText);
			// Rows use the channel's icon, while the gallery uses its image.
			imageViewPositionHandler.queueDownloadImageView(imgIcon, downloader, concurrentTp, channelItem.icon, position, null);
			txtName.setText(channelItem.name);
			txtRollerText.setText(channelItem.rollertext);
			// Both branches set visibility because rows are recycled; without the else, a row
			// reused from a channel with EPG would keep a visible button.
			if (channelItem.hasepg.toUpperCase().equals("Y")) {
				imgEPG.setVisibility(View.VISIBLE);
				// A new listener on each bind captures this row's channel and replaces the one
				// left from an earlier use of the row.
				imgEPG.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openChannel(EPG.class, channelItem);
					}
				});
			} else {
				imgEPG.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}
	}

	/**
	 * Receives every PushUpdate broadcast; updates for other categories change nothing, as the
	 * category 3 case in CategoryHomeTest shows.
	 */
	public class PushUpdateReceiver extends BroadcastReceiver {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// With -1 as the default, an update without an id only matches a screen that also
			// started without one.
			if (intent.getIntExtra(IntentHelper.INTENT_CategoryId_NAME, -1) == categoryId) {
				// A matching update without a list empties the screen.
				setChannelList((ArrayList<CategoryListXMLHandler.channels.channel>) intent.getSerializableExtra(INTENT_ChannelList_NAME));
				galleryAdapter.notifyDataSetChanged();
				listAdapter.notifyDataSetChanged();
				// Re-reads the gallery's selection against the new list; in the test, a
				// three-channel list replaced by one shows "Pushed" and "1/1".
				showSelection(gallery.getSelectedItemPosition());
			}
		}
	}
}
