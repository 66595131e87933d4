/*
 * Lists the user's subscribed channels, loaded in the background by My3tvXMLHandler.update()
 * behind a non-cancelable dialog. If the handler yields at least one channels entry, the list gets
 * an Adapter. Otherwise a toast is shown and the activity finishes. Rows read from the first
 * channels entry only. Row icons are downloaded on the same thread pool. Tapping a row goes
 * through the PIN check to video, and the EPG icon opens EPG for that channel. onDestroy shuts the
 * pool down.
 */
package hk.com.pelvelor.threetv;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavik.threetv.controls.FileCacher;
import com.raltavik.threetv.controls.ImageViewPositionHandler;
import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.controls.UICommons;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;
import com.raltavik.threetv.xmlhandlers.My3tvXMLHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class My3TV extends Activity implements AdapterView.OnItemClickListener {
	public static final String INTENT_CATEGORY_ID_NAME="categoryId";
	private My3tvXMLHandler my3tvXMLHandler;
	private ExecutorService concurrentTp;
	private FileCacher downloader;
	private ImageViewPositionHandler imageViewPositionHandler;
	/**
	 * Read later inside the EPG click listeners; defaults to -1 when the intent has no category
	 * id.
	 */
	private volatile int categoryId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			UICommons.setTitleSize(this);
			imageViewPositionHandler = new ImageViewPositionHandler(this);
			downloader = new FileCacher(this);
			// One five-thread pool serves both the XML load and every row's icon download.
			concurrentTp = Executors.newFixedThreadPool(5);
			my3tvXMLHandler =new My3tvXMLHandler();
			categoryId =getIntent().getIntExtra(INTENT_CATEGORY_ID_NAME, -1);
			setContentView(R.layout.my3tv);
			TextView txtYourSubChannel = (TextView) findViewById(R.my3tv.txtYourSubChannel);
			txtYourSubChannel.setText(LanguageSource.YOUR_SUBSCRIBED);
			final ListView listView = (ListView) findViewById(R.my3tv.listView);
			TextView btnBack = (TextView) findViewById(R.my3tv.btnBack);
	    	btnBack.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					finish();
				}	    		
	    	});
	    	btnBack.setText(LanguageSource.BACK);
	    	View imgBottomBar = findViewById(R.my3tv.imgBottomBar);
	    	// Swallow clicks on the bottom bar
	    	imgBottomBar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					
				}	    		
	    	});
			listView.setOnItemClickListener(this);
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(LanguageSource.NOW_LOADING);
			pd.setCancelable(false);
			pd.show();
			concurrentTp.execute(new Runnable() { 
				@Override
				public void run() {
					try {  
						my3tvXMLHandler.update();
						// Only the count of channels entries is checked; the adapter then reads
						// entry 0.
						if (my3tvXMLHandler.channelsList.size() > 0) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										listView.setAdapter(new Adapter());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
						else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(My3TV.this,LanguageSource.ERROR_LOADING_MY3TV,Toast.LENGTH_LONG).show();
									finish();
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
							}
						});
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Row count is the channel count of the first channels entry.
			return my3tvXMLHandler.channelsList.get(0).channel.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final My3tvXMLHandler.channels.channel channelItem;
			// Row views are recycled, so every field, listener and the EPG icon's visibility is
			// reset for the current position rather than kept from a previous row.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.channelrow, null);
			}
			channelItem = my3tvXMLHandler.channelsList.get(0).channel.get(position);
			ImageView imgIcon = (ImageView) convertView.findViewById(R.channelrow.imgIcon);
			ImageView imgEPG = (ImageView) convertView.findViewById(R.channelrow.imgEPG);
			TextView txtName = (TextView) convertView.findViewById(R.channelrow.txtName);
			TextView txtRollerText = (TextView) convertView.findViewById(R.channelrow.txtRollerText);
			// Hands the icon view, cache, shared pool, icon URL and row position to the position
			// handler to fill the image.
			imageViewPositionHandler.queueDownloadImageView(imgIcon, downloader, concurrentTp,channelItem.icon, position,null);
			txtName.setText(channelItem.name);
			txtRollerText.setText(channelItem.rollerText);
			// "y" and "Y" both enable the EPG icon; any other value hides it.
			boolean blnEPG = channelItem.hasepg.toUpperCase().equals("Y");
			if (blnEPG) {
				imgEPG.setVisibility(View.VISIBLE);				
				imgEPG.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(My3TV.this,EPG.class);
							// EPG takes a CategoryListXMLHandler channel, so the item is copied
							// field by field. Fields this list has no data for get the literal
							// string "null". Subscription is forced to "Y" and coming-soon to "N",
							// and the category is this screen's categoryId.
							CategoryListXMLHandler.channels.channel result = new CategoryListXMLHandler.channels.channel(channelItem.id);
							result.seq = channelItem.seq;
							result.hasepg = channelItem.hasepg;
							result.icon = channelItem.icon;
							result.rollertext = channelItem.rollerText;
							/*-- Force subscribed to Y --*/
							result.issubscribed = "Y";
							result.iscomingsoon = "N";
							result.tnc=channelItem.tnc;
							result.trailer = "null";
							result.image = "null";
							result.cost = "null";
							result.description = "null";
							result.subscriptionpage = "null";
							result.category=Integer.toString(categoryId);
							intent.putExtra(IntentHelper.INTENT_ChannelItem_NAME, result);
							intent.putExtra(IntentHelper.INTENT_CategoryId_NAME, categoryId);
							startActivity(intent);
						} catch (Exception e) {
						}
					}});
			} 
			else {
				imgEPG.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			My3tvXMLHandler.channels.channel channelItem = my3tvXMLHandler.channelsList.get(0).channel.get(position);
			IntentHelper.checkPINandStartVideo(this, channelItem);
		} catch (Exception e) {
		}
	}
	@Override
	protected void onDestroy() {
		// Stops new tasks, including icon downloads, while tasks already running are allowed to
		// finish.
		if (concurrentTp != null) {
			concurrentTp.shutdown();
		}
		super.onDestroy();
	}
}
