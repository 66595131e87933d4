/*
 * Robolectric tests of the paths from tapping a channel to playing its stream or opening its
 * subscription page, against the local feed server. Each test starts from a fresh server state,
 * after setUp clears purchases, and a CategoryHome built from the intent of MainTab's first tab.
 * Most checks wait for the activity intent the app starts, for a toast or for a PIN dialog. The
 * PIN dialog and the subscribe page sit between a paid or locked channel and its stream.
 */
package hk.com.pelvelor.threetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;

import java.io.Serializable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FeedServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class WatchAndSubscribeTest {
	/**
	 * %d takes the channel id, the same form as the url the feed server returns for a subscribed
	 * channel.
	 */
	private static final String STREAM = "rtsp://stream.tv-operator.example/live/%d.sdp";
	private final Application app = RuntimeEnvironment.getApplication();
	private CategoryHome home;

	@Before
	public void setUp() throws Exception {
		FeedServer.start();
		// start() only starts the servers on its first call, so this reset is what stops purchases
		// made by one test from reaching the next.
		FeedServer.reset();
		MainTab mainTab = Robolectric.buildActivity(MainTab.class, StartApp.openSplash()).setup().get();
		// The first tab's content intent is the one that opens the All tab.
		Intent all = shadowOf(StartApp.tabSpecs(mainTab).get(0)).getContentAsIntent();
		home = Robolectric.buildActivity(CategoryHome.class, all).setup().get();
	}

	/** A tap on the channel in the All tab's gallery, where channel n stands at n - 1. */
	private void tap(int channelId) {
		Gallery gallery = (Gallery) home.findViewById(R.categoryhome.gallery);
		gallery.performItemClick(null, channelId - 1, channelId - 1);
	}

	private static Intent nextView() throws InterruptedException {
		// Started activities that are not views are read and dropped while waiting, which can take
		// up to 20 s before it fails.
		return StartApp.nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
	}

	/** Types the PIN into the latest PIN dialog and presses OK. */
	private static void enterPin(String pin) {
		// Idling first lets the tap's work show the dialog, and the title check makes sure it is
		// the PIN dialog and not another alert.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LanguageSource.CONFIRM_ID, shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(pin);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// This runs the work posted by the OK button, such as the PIN check's result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens Info for the All tab's channel, as CategoryHome's info button does, and taps subscribe. */
	private void subscribeFromInfo(int channelId, int catId) {
		// The gallery's item for position channelId - 1 is the channel object itself, passed as a
		// Serializable extra.
		Intent info = new Intent(home, Info.class).putExtra("CategoryId", catId)
				.putExtra("ChannelItem", (Serializable) ((Gallery) home.findViewById(R.categoryhome.gallery)).getAdapter().getItem(channelId - 1));
		Robolectric.buildActivity(Info.class, info).setup().get().findViewById(R.info.txtSubscribe).performClick();
	}

	@Test
	public void aFreeChannelPlaysItsStream() throws Exception {
		tap(1);
		assertEquals(String.format(STREAM, 1), nextView().getDataString());
	}

	@Test
	public void aPaidChannelNotSubscribedShowsTheToastAndPlaysNothing() throws Exception {
		tap(3);
		// The subscription check runs off the main thread, so the test waits for the toast rather
		// than reading it at once.
		StartApp.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(LanguageSource.NOT_SUBSCRIBED, ShadowToast.getTextOfLatestToast());
		// Null means no activity was started, so no stream was opened.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theLockedCategoryAsksForThePinFirst() throws Exception {
		tap(12);
		enterPin("9999");
		// The wrong-PIN toast has its own layout, so the text is read from its view.
		TextView message = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.wrongpin.txtMessage);
		assertEquals(LanguageSource.PIN_ERROR, message.getText().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// After a wrong PIN, a second tap asks again, and 1234 then lets channel 12 play.
		tap(12);
		enterPin("1234");
		assertEquals(String.format(STREAM, 12), nextView().getDataString());
	}

	@Test
	public void aMy3tvRowWithTermsOpensThemInTheBrowser() throws Exception {
		My3TV my3tv = Robolectric.buildActivity(My3TV.class).setup().get();
		ListView list = (ListView) my3tv.findViewById(R.my3tv.listView);
		// The adapter only appears once the My3TV feed has loaded.
		StartApp.runUntil(() -> list.getAdapter() != null);
		// Row 1 is expected to be channel 2, which has terms, so its tnc page opens.
		list.performItemClick(null, 1, 1);
		Intent browser = StartApp.nextStarted(InternalBrowser.class);
		assertEquals("http://mobile.tv-operator.example/mobiletv/tnc?cid=2", browser.getDataString());
		assertEquals(2, browser.getIntExtra(InternalBrowser.INTENT_ID_NAME, 0));
	}

	@Test
	public void subscribingOpensThePageAndItsLinkPlaysOnceBought() throws Exception {
		subscribeFromInfo(3, 2);
		Intent page = StartApp.nextStarted(InternalBrowser.class);
		assertEquals("http://mobile.tv-operator.example/mobiletv/subscribe?cid=3", page.getDataString());
		// Opening the page also broadcasts a reload, checked as the last broadcast sent.
		assertEquals(IntentHelper.INTENT_RELOAD_COMMAND, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

		// The purchase must be in place before the link is followed, or the server would return no
		// url.
		FeedServer.subscribe(3);
		ActivityController<InternalBrowser> controller = Robolectric.buildActivity(InternalBrowser.class, page).setup();
		WebView webView = (WebView) controller.get().findViewById(R.internalbrowser.webview);
		assertEquals(page.getDataString(), shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "threetv://3"));
		assertEquals(String.format(STREAM, 3), nextView().getDataString());
		assertFalse(controller.get().isFinishing());
		// The browser stays open after playing and only finishes when it comes back from pause.
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());

		InternalBrowser other = Robolectric.buildActivity(InternalBrowser.class, page).setup().get();
		WebView otherView = (WebView) other.findViewById(R.internalbrowser.webview);
		// A link to channel 9 is handled by finishing the browser, and even after idling no
		// activity starts.
		assertTrue(shadowOf(otherView).getWebViewClient().shouldOverrideUrlLoading(otherView, "threetv://9"));
		assertTrue(other.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void subscribingInTheLockedCategoryAsksForThePinFirst() throws Exception {
		// Channel 11 sits in category 5, which asks for the PIN before its subscribe page opens.
		subscribeFromInfo(11, 5);
		enterPin("1234");
		assertEquals("http://mobile.tv-operator.example/mobiletv/subscribe?cid=11", StartApp.nextStarted(InternalBrowser.class).getDataString());
	}
}
