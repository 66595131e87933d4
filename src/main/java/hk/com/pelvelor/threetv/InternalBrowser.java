/*
 * Opens a URL in a WebView behind a cancelable loading dialog and watches each link the page
 * follows for the "threetv" scheme. show() puts the URI in the intent data and the channel id in
 * an extra, and onCreate reads both back. A threetv link whose host equals that id starts video
 * for the channel and marks the browser to close on its next resume. A threetv link with any other
 * host closes it at once. All other links load in the WebView.
 */
package hk.com.pelvelor.threetv;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.controls.UICommons;

public class InternalBrowser extends Activity {
	public static final String INTENT_ID_NAME ="channelId";
	public static final String USER_AGENT="Mozilla/5.0 (Linux; U; Android 2.2; zh-hk; GT-P1000 Build/FROYO) AppleWebKit/533.1 (KHTML,like Gecko) Version/4.0 Mobile Safari/533.1";
	/**
	 * Set only after video playback is launched; onResume then finishes, so returning from the
	 * video does not land back on this page.
	 */
	private boolean finishOnResume;
	public static void show(Activity activity,Uri uri, int channelId)
	{
		Intent intent = new Intent(activity,InternalBrowser.class);
		intent.setData(uri);
		intent.putExtra(InternalBrowser.INTENT_ID_NAME, channelId);
		activity.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			finishOnResume = false;
			UICommons.setTitleSize(this);
			setContentView(R.layout.internalbrowser);
			// Defaults to -1 when the extra is absent, in which case only a link with host "-1"
			// would match.
			final int expectedId = getIntent().getIntExtra(INTENT_ID_NAME, -1);
			Uri uri = getIntent().getData();
			WebView wv = (WebView) findViewById(R.internalbrowser.webview);
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(LanguageSource.NOW_LOADING);
			pd.setCancelable(true);
			pd.show();
			wv.setWebViewClient(new WebViewClient(){
				public void onPageFinished(WebView view, String url) {
					// Dismissed on every finished page load; the dialog is also cancelable by the
					// user.
					pd.dismiss();
					super.onPageFinished(view, url);
				}
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					try {
						Uri uri = Uri.parse(url);						
						if (uri.getScheme().toLowerCase().equals("threetv")) {
							if (uri.getHost().equals(Integer.toString(expectedId))) {
								IntentHelper.startVideoByChannelId(InternalBrowser.this, expectedId);
								finishOnResume = true;
								return true;
							} else {
								finish();
								return true;
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returning false lets the WebView load the URL itself, including when parsing
					// above threw.
					return false;
				}				
			});
			WebSettings ws = wv.getSettings();
			ws.setUserAgentString(USER_AGENT);
			ws.setJavaScriptEnabled(true);
			Log.d("Internal Browser",wv.getSettings().getUserAgentString());
			wv.loadUrl(uri.toString());				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (finishOnResume) {
			finish();
		}
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
}
