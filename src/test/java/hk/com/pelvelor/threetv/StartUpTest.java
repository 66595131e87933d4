/*
 * Robolectric tests of start-up and the helpers it uses. They cover the splash building MainTab's
 * intent with a channel list per category, the error pad for each failed start-up check, MainTab's
 * six tabs and first-start tutorial, the file cache, parcelling of parsed feeds, and image loading
 * into recycled views. Each test resets the FeedServer stub first, and StartApp drives the splash
 * and waits on background work.
 */
package hk.com.pelvelor.threetv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.raltavik.threetv.controls.FileCacher;
import com.raltavik.threetv.controls.ImageViewPositionHandler;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;
import com.raltavik.threetv.xmlhandlers.EPGXMLHandler;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.FeedServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

	@Before
	public void setUp() throws Exception {
		FeedServer.start();
		FeedServer.reset();
	}

	@SuppressWarnings("unchecked")
	private static List<CategoryListXMLHandler.channels.channel> list(Intent intent, String key) {
		// Reads a channel list extra with an unchecked cast; returns null if the key is absent.
		return (List<CategoryListXMLHandler.channels.channel>) intent.getSerializableExtra(key);
	}

	@Test
	public void startUpOpensMainTabWithTheSixCategoryLists() throws Exception {
		Intent mainTab = StartApp.openSplash();
		// Key -1 holds all 12 channels, while keys 1 to 5 hold 2, 3, 3, 2 and 2, which add up to
		// 12; each channel's category string matches its key.
		assertEquals(12, list(mainTab, "CategoryItems_-1").size());
		int[] sizes = { 2, 3, 3, 2, 2 };
		for (int catId = 1; catId <= 5; catId++) {
			List<CategoryListXMLHandler.channels.channel> channels = list(mainTab, "CategoryItems_" + catId);
			assertEquals(sizes[catId - 1], channels.size());
			for (CategoryListXMLHandler.channels.channel channel : channels) {
				assertEquals(Integer.toString(catId), channel.category);
			}
		}
		assertEquals("News 24", list(mainTab, "CategoryItems_2").get(0).name);
	}

	private static String errorPadText(Runnable start) throws Exception {
		// Runs the start, waits until a dialog exists, and returns the text of its error pad
		// content.
		start.run();
		StartApp.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) shadowOf(dialog).getView().findViewById(R.errorpad.txtContent)).getText().toString();
	}

	private static final Runnable OPEN_SPLASH = () -> Robolectric.buildActivity(SplashScreen.class).setup();

	@Test
	public void eachFailedStartUpCheckShowsItsErrorPad() throws Exception {
		// Wi-Fi is refused; on the mobile network, an empty subscriber check and then a failing
		// category feed each show their own pad, and no activity starts.
		StartApp.setNetwork(ConnectivityManager.TYPE_WIFI);
		assertEquals(LanguageSource.MSG_SYS_WiFi3G_ONLY_CONTENT, errorPadText(OPEN_SPLASH));

		// Clears the previous dialog, so runUntil waits for the new one.
		ShadowAlertDialog.reset();
		StartApp.setNetwork(ConnectivityManager.TYPE_MOBILE);
		FeedServer.setSubscriberCheckEmpty(true);
		assertTrue(errorPadText(OPEN_SPLASH).contains("only applicable for ExampleTel 3G subscribers"));

		ShadowAlertDialog.reset();
		FeedServer.setSubscriberCheckEmpty(false);
		FeedServer.failCategory(3);
		assertTrue(errorPadText(OPEN_SPLASH).contains("A system error has occurred"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void mainTabCarriesEachListAndShowsTheTutorialOnTheFirstStartOnly() throws Exception {
		Intent intent = StartApp.openSplash();
		MainTab mainTab = Robolectric.buildActivity(MainTab.class, intent).setup().get();
		List<TabHost.TabSpec> tabs = StartApp.tabSpecs(mainTab);
		// All channels come first, then categories 2, 3, 4, 1 and 5; each tab is a CategoryHome
		// with its id and the matching list from the splash intent.
		int[] ids = { -1, 2, 3, 4, 1, 5 };
		String[] labels = new String[ids.length];
		for (int n = 0; n < tabs.size(); n++) {
			Intent content = shadowOf(tabs.get(n)).getContentAsIntent();
			assertEquals(CategoryHome.class.getName(), content.getComponent().getClassName());
			assertEquals(ids[n], content.getIntExtra("CategoryId", 0));
			assertEquals(list(intent, "CategoryItems_" + ids[n]), content.getSerializableExtra("ChannelList"));
			labels[n] = shadowOf(tabs.get(n)).getIndicatorLabel();
		}
		assertArrayEquals(new String[] { "All", "News", "Entertainment", "Racing", "Free", "Sensation" }, labels);
		// The first MainTab shows the tutorial as an image dialog; a second MainTab shows none, so
		// the first start was recorded.
		StartApp.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ImageView);

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainTab.class, intent).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void mainTabWithACategoryMissingStillHasSixTabs() throws Exception {
		Intent intent = StartApp.openSplash();
		// Even without category 4's list, MainTab still builds all six tabs.
		intent.removeExtra("CategoryItems_4");
		MainTab mainTab = Robolectric.buildActivity(MainTab.class, intent).setup().get();
		assertEquals(6, StartApp.tabSpecs(mainTab).size());
	}

	@Test
	public void fileCacherDownloadsOnceReusesAndPurges() throws Exception {
		String url = "http://mobile.tv-operator.example/images/channel_3.png";
		FileCacher cacher = new FileCacher(RuntimeEnvironment.getApplication());
		// A fresh cache has nothing for the URL; after getFromURL downloads the file, a second
		// FileCacher finds the same file, so the cache is on disk and not held in the instance.
		// purgeCache deletes it and empties the cache directory.
		assertFalse(cacher.isFileReady(url));
		File file = cacher.getFromURL(url);
		assertTrue(file.length() > 0);
		FileCacher another = new FileCacher(RuntimeEnvironment.getApplication());
		assertTrue(another.isFileReady(url));
		assertEquals(file, another.get(url));
		FileCacher.purgeCache(RuntimeEnvironment.getApplication());
		assertFalse(file.exists());
		assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().listFiles().length);
	}

	@Test
	public void aBrokenDownloadLeavesNoImageReady() throws Exception {
		String url = "http://mobile.tv-operator.example/images/channel_4.png";
		// With images cut off, the download throws IOException and no partial file is reported
		// ready.
		FeedServer.cutImages();
		FileCacher cacher = new FileCacher(RuntimeEnvironment.getApplication());
		assertThrows(IOException.class, () -> cacher.getFromURL(url));
		assertFalse(cacher.isFileReady(url));
	}

	@Test
	public void parsedFeedsSurviveParcelling() throws Exception {
		CategoryListXMLHandler categories = new CategoryListXMLHandler();
		categories.update(2);
		EPGXMLHandler epg = new EPGXMLHandler();
		// A coming Monday, the weekday whose programmes the stub has.
		LocalDate monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY));
		epg.query(4, monday.getYear(), monday.getMonthValue(), monday.getDayOfMonth());
		Parcel parcel = Parcel.obtain();
		// Both handlers are written into one parcel and read back in the same order from position
		// 0.
		categories.writeToParcel(parcel, 0);
		epg.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals(3, ((CategoryListXMLHandler) parcel.readSerializable()).channelsList.get(0).channel.size());
		assertEquals("Opening Bell", ((EPGXMLHandler) parcel.readSerializable()).channelList.get(0).channel.get(0).program.get(0).name);
	}

	@Test
	public void aRecycledViewKeepsTheImageOfItsNewPosition() throws Exception {
		Testing activity = Robolectric.buildActivity(Testing.class).setup().get();
		FileCacher cacher = new FileCacher(activity);
		ImageView view = new ImageView(activity);
		List<Runnable> queued = new ArrayList<Runnable>();
		ImageViewPositionHandler handler = new ImageViewPositionHandler(activity);
		// The executor is queued::add, so tasks run only when called; the task for position 1 runs
		// before the one for position 0, yet the view must end with the second image, the one for
		// its latest position.
		handler.queueDownloadImageView(view, cacher, queued::add, "http://mobile.tv-operator.example/images/channel_1.png", 0, null);
		handler.queueDownloadImageView(view, cacher, queued::add, "http://mobile.tv-operator.example/images/channel_2.png", 1, null);
		queued.get(1).run();
		queued.get(0).run();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// mUri is ImageView's internal field, set when the image is given as a URI.
		Object shown = ReflectionHelpers.getField(view, "mUri");
		assertEquals(cacher.get("http://mobile.tv-operator.example/images/channel_2.png").toString(), shown.toString());
	}
}
