/*
 * Static helpers that turn a channel choice into the next screen: a PIN prompt, an in-app browser
 * page, a video stream opened through an ACTION_VIEW intent, or a full-screen notice. Live
 * channels whose category matches pinLockedCategory, and My 3TV items whose warning is not "N",
 * must pass LoginHelper.verifyPIN before the subscribe or play step runs; other channels get that
 * step at once. Playback goes through startVideoByChannelId, which shows a progress dialog on the
 * calling thread, checks the subscription and fetches the stream URL on a worker thread, and then
 * uses runOnUiThread to launch the player and dismiss the dialog. The notice methods post their
 * work with runOnUiThread, so any thread may call them, and most of them finish the activity when
 * their dialog is cancelled.
 */
package com.raltavik.threetv.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler.channels.channel;
import com.raltavik.threetv.xmlhandlers.GetVideoXMLHandler;
import com.raltavik.threetv.xmlhandlers.IsSubscribedXMLHandler;
import com.raltavik.threetv.xmlhandlers.My3tvXMLHandler;

import hk.com.pelvelor.threetv.InternalBrowser;
import hk.com.pelvelor.threetv.MainTab;
import hk.com.pelvelor.threetv.R;

/**
 * Holds no instance state; every member is static, and each call builds its own dialogs and
 * listeners.
 */
public class IntentHelper {
	
	public static final String INTENT_CategoryId_NAME = "CategoryId";
	/**
	 * The category id is kept as a string because channel categories arrive as text, and callers
	 * trim them before comparing against it.
	 */
	public static final String pinLockedCategory = Integer.toString(MainTab.INTENT_CategoryId_Sensation);
	/**
	 * Extra key under which subscribeChannel attaches the whole channel object to the reload
	 * broadcast.
	 */
	public static final String INTENT_ChannelItem_NAME = "ChannelItem";
	/**
	 * Action of the broadcast sent right after a subscription page is opened.
	 */
	public static final String INTENT_RELOAD_COMMAND = "INTENT_RELOAD_COMMAND";
	public static final String HOMEPAGE = "http://mobile.operator.example";
	
	// From live channels
	private static void subscribeChannel(Activity activity, channel channelItem){
		// Opens the channel's subscription page in InternalBrowser, then broadcasts
		// INTENT_RELOAD_COMMAND with the channel attached. If the page text is "null", neither
		// step happens. A real Java null in subscriptionpage throws here, and the catch only
		// prints the exception.
		try{
			if(!channelItem.subscriptionpage.equals("null")){
				InternalBrowser.show(activity, Uri.parse(channelItem.subscriptionpage), channelItem.id);
				
				// Trigger a Broadcast to update 
				Intent reloadIntent = new Intent(INTENT_RELOAD_COMMAND);
				reloadIntent.putExtra(INTENT_ChannelItem_NAME, channelItem);
				activity.sendBroadcast(reloadIntent);
		    } 
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// From live channels
	public static Dialog subscribeChannelAndCheckPIN(final Activity activity, final channel channelItem){
		// Returns the PIN dialog when one is shown. It returns null when the channel is not
		// PIN-locked and subscription went ahead directly, or when an exception was caught before
		// the dialog appeared.
		Dialog d = null;
		try{
			// The category is trimmed first, so a value padded with spaces still counts as
			// PIN-locked.
			if(channelItem.category.trim().equals(pinLockedCategory)){
				// Wrapping the activity in a translucent no-title theme makes the prompt float
				// over the current screen without a title bar.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Translucent_NoTitleBar)); 
				builder.setTitle(LanguageSource.CONFIRM_ID);
				
				final EditText passwordBox = new EditText(activity);
				builder.setView(passwordBox);
				
				builder.setPositiveButton(LanguageSource.OK, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   try{
		            	   // The typed text is read only when OK is pressed. A correct PIN runs
		            	   // the same subscription step that unlocked channels get. AlertDialog
		            	   // buttons close the dialog anyway, so a wrong PIN leaves only the toast
		            	   // and the user must start again.
		            	   boolean verifyResult = LoginHelper.verifyPIN(passwordBox.getText().toString());
		                   if(verifyResult){
		                	   IntentHelper.subscribeChannel(activity, channelItem);
		                   }else{
		                   	// The toast is built with its own view instead of makeText, because
		                   	// the message sits in the custom wrongpin layout.
		                   	Toast tWrongPIN = new Toast(activity);
		                   	View vPINError = activity.getLayoutInflater().inflate(R.layout.wrongpin, null);
		                   	TextView txtMessage = (TextView)vPINError.findViewById(R.wrongpin.txtMessage);
		                   	txtMessage.setText(LanguageSource.PIN_ERROR);
		                   	tWrongPIN.setView(vPINError);
		                   	tWrongPIN.setDuration(Toast.LENGTH_LONG);
		                   	tWrongPIN.show();
		                   }
	            	   }catch(Exception ex){
	            		   ex.printStackTrace();
	            	   }
	               }
	           });
				builder.setNegativeButton(LanguageSource.CANCEL, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
				// show() creates and displays the dialog in one step, and its result becomes the
				// return value.
				d = builder.show();
			}else{
				subscribeChannel(activity, channelItem);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return d;
	}
	
	// For My 3TV
	public static Dialog checkPINandStartVideo(final Activity activity, final My3tvXMLHandler.channels.channel channelItem){
		
		// My 3TV variant. A PIN is asked unless warning is exactly "N". After a correct PIN the
		// video starts directly, without the terms page that the no-PIN branch opens first.
		Dialog d = null;
		// Only the exact text "N" skips the prompt; values such as "Y", "n" or an empty string all
		// bring up the dialog.
		if(!channelItem.warning.equals("N")){
			// Bring up PIN dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Translucent_NoTitleBar)); 
			builder.setTitle(LanguageSource.CONFIRM_ID);
			final EditText passwordBox = new EditText(activity);
			builder.setView(passwordBox);
			
			builder.setPositiveButton(LanguageSource.OK, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   try{
	            	   boolean verifyResult = LoginHelper.verifyPIN(passwordBox.getText().toString());
	                   if(verifyResult){
	                	   // Uses the two-argument overload, so no channel object is marked
	                	   // unsubscribed if the check fails.
	                	   IntentHelper.startVideoByChannelId(activity, channelItem.id);
	                   }else{
	                   	Toast tWrongPIN = new Toast(activity);
	                   	View vPINError = activity.getLayoutInflater().inflate(R.layout.wrongpin, null);
	                   	TextView txtMessage = (TextView)vPINError.findViewById(R.wrongpin.txtMessage);
	                   	txtMessage.setText(LanguageSource.PIN_ERROR);
	                   	tWrongPIN.setView(vPINError);
	                   	tWrongPIN.setDuration(Toast.LENGTH_LONG);
	                   	tWrongPIN.show();
	                   }
            	   }catch(Exception ex){
            		   ex.printStackTrace();
            	   }
               }
           });
			builder.setNegativeButton(LanguageSource.CANCEL, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
			d = builder.show();
		}else{
			// The constant sits first so that equals is called on a literal; any tnc other than
			// "null" opens the terms page instead of the video.
			if(!"null".equals(channelItem.tnc)){	// Check if tnc exist
				InternalBrowser.show(activity, Uri.parse(channelItem.tnc), channelItem.id);
			}else{
				// Bring up video
				startVideoByChannelId(activity, channelItem.id);
			}
		}
		return d;
	}
	
	// From Live channels
	public static Dialog checkPINandStartVideo(final Activity activity, final channel channelItem){
		// Live-channel variant using the same category rule as subscribeChannelAndCheckPIN. It
		// passes the channel itself as refItem, so a failed subscription check can mark it
		// unsubscribed.
		Dialog d = null;
		if(channelItem.category.trim().equals(pinLockedCategory)){//PIN checking
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Translucent_NoTitleBar)); 
			builder.setTitle(LanguageSource.CONFIRM_ID);
			final EditText passwordBox = new EditText(activity);
			builder.setView(passwordBox);
			
			builder.setPositiveButton(LanguageSource.OK, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   try{
	            	   boolean verifyResult = LoginHelper.verifyPIN(passwordBox.getText().toString());
	                   if(verifyResult){
	                	   IntentHelper.startVideoByChannelId(activity, channelItem.id, channelItem);
	                   }else{
	                   	Toast tWrongPIN = new Toast(activity);
	                   	View vPINError = activity.getLayoutInflater().inflate(R.layout.wrongpin, null);
	                   	TextView txtMessage = (TextView)vPINError.findViewById(R.wrongpin.txtMessage);
	                   	txtMessage.setText(LanguageSource.PIN_ERROR);
	                   	tWrongPIN.setView(vPINError);
	                   	tWrongPIN.setDuration(Toast.LENGTH_LONG);
	                   	tWrongPIN.show();
	                   }
            	   }catch(Exception ex){
            		   ex.printStackTrace();
            	   }
               }
           });
			builder.setNegativeButton(LanguageSource.CANCEL, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
			d = builder.show();
		}else{
			// When a terms page exists, it is shown instead of starting playback; the video is not
			// started from here in that case.
			if(!"null".equals(channelItem.tnc)){
				InternalBrowser.show(activity, Uri.parse(channelItem.tnc), channelItem.id);
			}else{
				startVideoByChannelId(activity, channelItem.id, channelItem);
			}
		}
		return d;
	}
	
	/**
	 * For callers that have no live-channel object to update.
	 */
	public static void startVideoByChannelId(final Activity activity, final int channelId){
		startVideoByChannelId(activity, channelId, null);
	}
	
	/**
	 * Must be called on the UI thread, because it creates and shows the ProgressDialog before the
	 * worker starts. The worker asks IsSubscribedXMLHandler first. If the channel is not
	 * subscribed, it marks refItem with "N", shows a toast and stops. Otherwise it loads
	 * GetVideoXMLHandler and plays the first URL it finds.
	 */
	public static void startVideoByChannelId(final Activity activity, final int channelId, final channel refItem){
		// Show Progress Dialog
		final ProgressDialog pd = new ProgressDialog(activity);
		pd.setMessage(LanguageSource.NOW_LOADING_VIDEOS);
		pd.show();
		
		Thread th = new Thread(){
			@Override public void run() {
				super.run();
				// Records who must dismiss pd: while true, the finally block does it. The flag
				// becomes false only when the launching runnable takes over, so each path
				// dismisses the dialog once.
				boolean doNeedDismissLoading = true;	// to check if need to dismiss the loading dialog
				try{
					IsSubscribedXMLHandler isSubscribedXMLHandler = new IsSubscribedXMLHandler(channelId);
					if(!isSubscribedXMLHandler.checkIsSubScribed()){
						if(refItem != null){
							refItem.issubscribed = "N";
						}
						activity.runOnUiThread(new Runnable(){
							public void run() {
								Toast.makeText(activity, LanguageSource.NOT_SUBSCRIBED, Toast.LENGTH_LONG).show();
							}
						});
						// The exception only serves to jump to the finally block, which dismisses
						// the progress dialog; its message is just printed.
						throw new Exception("Not subscribed");
					}
					
					final GetVideoXMLHandler videoXMLHandler = new GetVideoXMLHandler(channelId);
					videoXMLHandler.update();
					// Both the outer list and its first entry's channel list must be non-empty.
					// For example, one outer entry with an empty channel list falls through with
					// the flag still true, so finally dismisses the dialog and nothing plays.
					if(videoXMLHandler.channelsList.size() > 0 && videoXMLHandler.channelsList.get(0).channel.size() > 0){
						doNeedDismissLoading = false;
						// await to start Intent VIEW
						activity.runOnUiThread(new Runnable(){
							public void run() {
								try{
									// If the user has already cancelled the progress dialog
									// (ProgressDialog is cancelable by default), the video is not
									// launched. The finally block below still runs on this early
									// return.
									if(!pd.isShowing())
										return;	
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
									// Only the first channel of the first list is played; any
									// further entries are ignored.
									intent.setData(Uri.parse(videoXMLHandler.channelsList.get(0).channel.get(0).url));
									activity.startActivity(intent);
								}catch(Exception ex){
									ex.printStackTrace();
								}finally{
									pd.dismiss();
								}
							}
						});
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					if(doNeedDismissLoading){
						activity.runOnUiThread(new Runnable(){
							public void run() {
								pd.dismiss();
							}
						});
					}
				}
			}
		};
		th.start();
	}
	
	/**
	 * Posts to the UI thread, so background threads may call it. Any failure, such as no app able
	 * to open the URL, is swallowed without a message.
	 */
	public static void showHomepage(final Activity activity){
		activity.runOnUiThread(new Runnable(){
			public void run() {
				try{
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
					intent.setData(Uri.parse(HOMEPAGE));
					activity.startActivity(intent);
				}catch(Exception e){}
			}
		});
	}
	
	/*
	 * Bringup video with Intent from trailer
	 */
	public static void startTrailer(Activity activity, channel channelItem){
		// Runs on the caller's thread and applies no PIN check. The trailer URL goes to whatever
		// app handles ACTION_VIEW, and a failure is only printed.
		try{
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(channelItem.trailer));
			activity.startActivity(intent);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Shows a fixed bilingual message in the errorpad layout with its title hidden. The dialog has
	 * no buttons, so cancelling it (for example with the back key) is the way out, and that
	 * finishes the calling activity.
	 */
	public static void showNonThreeUserError(final Activity activity){
		activity.runOnUiThread(new Runnable(){

			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Translucent_NoTitleBar)); 
				LayoutInflater inflater = activity.getLayoutInflater();
				View baseView = inflater.inflate(R.layout.errorpad, null);
				
				TextView txtTitle = (TextView) baseView.findViewById(R.errorpad.txtTitle);
				TextView txtContent = (TextView) baseView.findViewById(R.errorpad.txtContent);
				
				txtTitle.setVisibility(View.GONE);
				txtContent.setText("對不起！此服務只限於ExampleTel 3G用戶使用。\n" +
						"Sorry! This services is only applicable for ExampleTel 3G subscribers\n" +
						"\n" +
						"如欲申請ExampleTel 3G服務，請電ExampleTel銷售熱線5550-0100。\n" +
						 "If you want to subscribe to ExampleTel 3G service. please call ExampleTel Sales Hotline 5550-0100.");
				
				builder.setView(baseView);
				builder.setCancelable(true);
				
				AlertDialog dialog = builder.show();
				// The cancel listener is attached after show(); cancelling the dialog finishes the
				// activity that asked for it.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						activity.finish();
					}
				});
			}
		});
	}
	
	/**
	 * Same errorpad layout as showNonThreeUserError, but with localized title and content.
	 * Building the dialog is wrapped in a try, and cancelling still finishes the activity.
	 */
	public static void showSystemBusy(final Activity activity){
		activity.runOnUiThread(new Runnable(){

			public void run() {
				try{
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Translucent_NoTitleBar)); 
					LayoutInflater inflater = activity.getLayoutInflater();
					View baseView = inflater.inflate(R.layout.errorpad, null);
					
					TextView txtTitle = (TextView) baseView.findViewById(R.errorpad.txtTitle);
					TextView txtContent = (TextView) baseView.findViewById(R.errorpad.txtContent);
					
					txtTitle.setText(LanguageSource.MSG_SYS_BUSY_TITLE);
					txtContent.setText(LanguageSource.MSG_SYS_BUSY_CONTENT);
					
					builder.setView(baseView);
					
					AlertDialog dialog = builder.show();
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							activity.finish();
						}
					});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Same pattern as showSystemBusy, but with the localized notice that the service needs Wi-Fi
	 * or 3G; cancelling finishes the activity.
	 */
	public static void show3GOnly(final Activity activity){
		activity.runOnUiThread(new Runnable(){

			public void run() {
				try{
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Translucent_NoTitleBar)); 
					LayoutInflater inflater = activity.getLayoutInflater();
					View baseView = inflater.inflate(R.layout.errorpad, null);
					
					TextView txtTitle = (TextView) baseView.findViewById(R.errorpad.txtTitle);
					TextView txtContent = (TextView) baseView.findViewById(R.errorpad.txtContent);
					
					txtTitle.setText(LanguageSource.MSG_SYS_WiFi3G_ONLY_TITLE);
					txtContent.setText(LanguageSource.MSG_SYS_WiFi3G_ONLY_CONTENT);
					
					builder.setView(baseView);
					
					AlertDialog dialog = builder.show();
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog) {
							activity.finish();
						}
					});
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Unlike the error notices, closing the tutorial leaves the activity running. It is dismissed
	 * either by its button or by a tap anywhere on the tutorial layout.
	 */
	public static void showTutorial(final Activity activity){
		activity.runOnUiThread(new Runnable(){

			public void run() {
				try{
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Translucent_NoTitleBar)); 
					LayoutInflater inflater = activity.getLayoutInflater();
					View baseView = inflater.inflate(R.layout.tutorial, null);
					
					builder.setView(baseView);
					builder.setPositiveButton(LanguageSource.GO_TO_3TV, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		               }
		           });
					
					// create() is used instead of show() so the dialog exists before the view's
					// click listener captures it; it is shown only after that listener is set.
					final Dialog dialog = builder.create();
					
					baseView.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					
					dialog.show();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
	}
}
