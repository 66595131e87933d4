/*
 * Robolectric tests of the screens a channel leads to (Info, EPG and My3TV), plus the homepage
 * link and the language switch. Each test runs against a reset FeedServer stub with LanguageSource
 * loaded. Channels come from a real parse of the category feed through CategoryListXMLHandler and
 * are passed as the ChannelItem extra, so the screens get what CategoryHome would send. Loads that
 * run in the background are awaited with StartApp.runUntil or by idling the main looper.
 */
package hk.com.pelvelor.threetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.threetv.controls.IntentHelper;
import com.raltavik.threetv.controls.LanguageSource;
import com.raltavik.threetv.controls.SettingsProvider;
import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.FeedServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ChannelScreensTest {
	/**
	 * Application used to send broadcasts and to read the activities and broadcasts recorded by
	 * Robolectric.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		FeedServer.start();
		FeedServer.reset();
		// Sets LanguageSource's strings from the stored language choice; the language switch test
		// shows they change after it is called again.
		LanguageSource.initialize(app);
	}

	/** The channel as the category feed gives it. */
	private static CategoryListXMLHandler.channels.channel channel(int catId, int id) throws Exception {
		CategoryListXMLHandler handler = new CategoryListXMLHandler();
		handler.update(catId);
		// Searches only the first channels block of the parsed category; an unknown id fails the
		// test instead of returning null.
		for (CategoryListXMLHandler.channels.channel channel : handler.channelsList.get(0).channel) {
			if (channel.id == id) {
				return channel;
			}
		}
		throw new AssertionError("no channel " + id);
	}

	private static Intent screen(Class<?> screen, int catId, int id) throws Exception {
		// Builds the intent that CategoryHome's openChannel would send: the category id plus the
		// channel object.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("CategoryId", catId).putExtra("ChannelItem", channel(catId, id));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int visibility(android.app.Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void infoShowsWhatTheChannelsStateAllows() throws Exception {
		// Channel 1 of category 1, the Free tab's category, shows the subscribed group and the
		// watch-now label.
		Info free = Robolectric.buildActivity(Info.class, screen(Info.class, 1, 1)).setup().get();
		assertEquals("Free One", text(free, R.info.txtName));
		assertEquals(View.VISIBLE, visibility(free, R.info.groupSubscribed));
		assertEquals(View.GONE, visibility(free, R.info.groupNotSubscribed));
		assertEquals(LanguageSource.WATCH_NOW, text(free, R.info.txtWatchNow));

		// Channel 3 of category 2 is not subscribed, so the fee, description and trailer show
		// instead, and the trailer opens its link in a view intent.
		Info paid = Robolectric.buildActivity(Info.class, screen(Info.class, 2, 3)).setup().get();
		assertEquals(View.VISIBLE, visibility(paid, R.info.groupNotSubscribed));
		assertEquals(View.GONE, visibility(paid, R.info.groupSubscribed));
		assertEquals("Monthly Fee: HK$18", text(paid, R.info.txtMonthlyFee));
		assertTrue(text(paid, R.info.txtDescription).startsWith("Round-the-clock news."));
		assertEquals(LanguageSource.TRAILER, text(paid, R.info.txtTrailer));
		paid.findViewById(R.info.txtTrailer).performClick();
		assertEquals("http://mobile.tv-operator.example/trailer/3", shadowOf(app).getNextStartedActivity().getDataString());

		// Channel 5 shows the subscribed group yet hides Watch Now.
		Info soon = Robolectric.buildActivity(Info.class, screen(Info.class, 2, 5)).setup().get();
		assertEquals(View.VISIBLE, visibility(soon, R.info.groupSubscribed));
		assertEquals(View.GONE, visibility(soon, R.info.txtWatchNow));
	}

	@Test
	public void infoReloadsAfterASubscriptionAndPushesTheList() throws Exception {
		ActivityController<Info> controller = Robolectric.buildActivity(Info.class, screen(Info.class, 2, 3)).setup();
		FeedServer.subscribe(3);
		// The stub marks channel 3 as subscribed, then a reload command broadcast asks the open
		// screen to refresh.
		app.sendBroadcast(new Intent(IntentHelper.INTENT_RELOAD_COMMAND));
		shadowOf(Looper.getMainLooper()).idle();
		// The screen goes through pause and resume before the test waits for the subscribed group.
		controller.pause().resume();
		Info info = controller.get();
		StartApp.runUntil(() -> info.findViewById(R.info.groupSubscribed).getVisibility() == View.VISIBLE);
		Intent push = null;
		// Keeps the last PushUpdate sent; it must carry category 2 and the reloaded three-channel
		// list, which is what CategoryHome's receiver consumes.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			push = "PushUpdate".equals(sent.getAction()) ? sent : push;
		}
		assertEquals(2, push.getIntExtra("CategoryId", 0));
		assertEquals(3, ((List<?>) push.getSerializableExtra("ChannelList")).size());
		assertEquals(View.VISIBLE, visibility(info, R.info.txtWatchNow));
	}

	@Test
	public void epgStartsOnTodayAndShowsEachDaysProgrammes() throws Exception {
		EPG epg = Robolectric.buildActivity(EPG.class, screen(EPG.class, 2, 4)).setup().get();
		GregorianCalendar today = new GregorianCalendar();
		// The month gallery is indexed from 0, like Calendar.MONTH, so January is position 0.
		assertEquals(today.get(Calendar.MONTH), ((Gallery) epg.findViewById(R.epg.galleryMonth)).getSelectedItemPosition());
		ViewGroup days = (ViewGroup) epg.findViewById(R.epg.groupDay);
		// One button per day of the current month, e.g. 31 in a 31-day month; today's is at index
		// day minus 1 and has the pin background.
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), days.getChildCount());
		View todayButton = days.getChildAt(today.get(Calendar.DAY_OF_MONTH) - 1);
		assertEquals(R.drawable.pin, shadowOf(todayButton.getBackground()).getCreatedFromResId());
		assertEquals("Finance Daily", text(epg, R.epg.txtName));

		ListView programs = (ListView) epg.findViewById(R.epg.listViewPrograms);
		// The stub gives the first Monday of this month two programmes and the first Sunday none.
		int monday = dayOfThisMonth(Calendar.MONDAY);
		days.getChildAt(monday - 1).performClick();
		StartApp.runUntil(() -> programs.getAdapter().getCount() == 2);
		View row = programs.getAdapter().getView(0, null, programs);
		assertEquals("Opening Bell", ((TextView) row.findViewById(R.epgrow.txtName)).getText().toString());
		days.getChildAt(dayOfThisMonth(Calendar.SUNDAY) - 1).performClick();
		StartApp.runUntil(() -> programs.getAdapter().getCount() == 0);
		// After Sunday is chosen, Monday's button no longer has the pin background, so the pin
		// marks only the chosen day.
		assertFalse(days.getChildAt(monday - 1).getBackground() != null
				&& shadowOf(days.getChildAt(monday - 1).getBackground()).getCreatedFromResId() == R.drawable.pin);
	}

	@Test
	public void epgMovesDay31ToTheLastDayOfAShorterMonth() throws Exception {
		ActivityController<EPG> controller = Robolectric.buildActivity(EPG.class, screen(EPG.class, 2, 4)).setup();
		Gallery months = (Gallery) controller.get().findViewById(R.epg.galleryMonth);
		ViewGroup days = (ViewGroup) controller.get().findViewById(R.epg.groupDay);
		// Position 11 is December and child 30 is the 31st; switching to November (10) leaves 30
		// days, and after a full stop and restart the pin is on child 29, the 30th.
		months.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		days.getChildAt(30).performClick();
		months.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, days.getChildCount());
		controller.pause().stop().restart().start().resume();
		assertEquals(R.drawable.pin, shadowOf(days.getChildAt(29).getBackground()).getCreatedFromResId());
	}

	/**
	 * Day of the month of the first given weekday, counting from the 1st; e.g. if the 1st is a
	 * Wednesday, MONDAY gives 6.
	 */
	private static int dayOfThisMonth(int weekday) {
		GregorianCalendar day = new GregorianCalendar();
		day.set(Calendar.DAY_OF_MONTH, 1);
		while (day.get(Calendar.DAY_OF_WEEK) != weekday) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return day.get(Calendar.DAY_OF_MONTH);
	}

	@Test
	public void my3tvListsTheSubscribedAndFreeChannels() throws Exception {
		// Subscribing channel 6 adds it to My3TV's list, where it is the third row, Movie Max;
		// each row's EPG visibility is checked in turn.
		FeedServer.subscribe(6);
		My3TV my3tv = Robolectric.buildActivity(My3TV.class).setup().get();
		ListView list = (ListView) my3tv.findViewById(R.my3tv.listView);
		// The adapter is only set once the feed has loaded, so the test waits for it.
		StartApp.runUntil(() -> list.getAdapter() != null);
		String[] names = { "Free One", "Free Two", "Movie Max", "Kids Club", "Midnight Free" };
		int[] epg = { View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE };
		assertEquals(names.length, list.getAdapter().getCount());
		for (int n = 0; n < names.length; n++) {
			View row = list.getAdapter().getView(n, null, list);
			assertEquals(names[n], ((TextView) row.findViewById(R.channelrow.txtName)).getText().toString());
			assertEquals(epg[n], row.findViewById(R.channelrow.imgEPG).getVisibility());
		}
		// The EPG button in the third row opens the guide for channel 6.
		list.getAdapter().getView(2, null, list).findViewById(R.channelrow.imgEPG).performClick();
		Intent guide = shadowOf(app).getNextStartedActivity();
		assertEquals(EPG.class.getName(), guide.getComponent().getClassName());
		assertEquals(6, ((CategoryListXMLHandler.channels.channel) guide.getSerializableExtra("ChannelItem")).id);
	}

	@Test
	public void anEmptyMy3tvFeedClosesTheScreenWithTheErrorToast() throws Exception {
		// With an empty My3TV feed, the screen shows ERROR_LOADING_MY3TV as a toast and finishes.
		FeedServer.emptyFeed("getMy3tv");
		My3TV my3tv = Robolectric.buildActivity(My3TV.class).setup().get();
		StartApp.runUntil(my3tv::isFinishing);
		assertEquals(LanguageSource.ERROR_LOADING_MY3TV, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homepageOpensInTheBrowser() {
		// Testing serves only as the host activity for the call.
		Testing activity = Robolectric.buildActivity(Testing.class).setup().get();
		IntentHelper.showHomepage(activity);
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(IntentHelper.HOMEPAGE, view.getDataString());
	}

	@Test
	public void theLanguageSwitchFlipsTheStoredChoiceAndRestarts() throws Exception {
		String english = channel(2, 3).name;
		// Two switches in a row: the first leaves the preference false and the strings Chinese,
		// the second sets it true and the strings English; each switch finishes the activity and
		// restarts at the splash.
		for (boolean toEnglish : new boolean[] { false, true }) {
			Testing activity = Robolectric.buildActivity(Testing.class).setup().get();
			LanguageSource.triggerLanguageSwitch(activity);
			assertTrue(activity.isFinishing());
			assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			// The default passed in is the opposite of the expected value, so the assertion fails
			// if the key was never written.
			assertEquals(toEnglish, PreferenceManager.getDefaultSharedPreferences(app).getBoolean(LanguageSource.LANG_PREFERENCE_KEY, !toEnglish));
			LanguageSource.initialize(app);
			assertEquals(toEnglish, LanguageSource.isEng(app));
			assertEquals(toEnglish ? "Back" : "返回", LanguageSource.BACK);
			assertEquals(toEnglish ? "News" : "新聞", LanguageSource.CATEGORY_NAME[2]);
			assertEquals(toEnglish ? "en_US" : "zh_TW", SettingsProvider.LANGUANGE);
			// Channel names are parsed again in the active language, so the same channel reads in
			// English or Chinese.
			assertEquals(toEnglish ? english : "新聞24", channel(2, 3).name);
		}
	}
}
