package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.TabHost;
import android.widget.TextView;

import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;

import hk.com.pelvelor.threetv.CategoryHome;
import hk.com.pelvelor.threetv.MainTab;
import hk.com.pelvelor.threetv.R;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command's host part (see README): Robolectric plays the device. It starts the feed
 * stand-in, reports mobile data, opens SplashScreen as the launcher does, and when the app opens
 * MainTab, starts it and the first tab's CategoryHome from the intents the app made, printing
 * what they show. The helpers are shared with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainTab mainTab = Robolectric.buildActivity(MainTab.class, openSplash()).setup().get();
		TabHost tabHost = mainTab.getTabHost();
		StringBuilder tabs = new StringBuilder();
		for (TabHost.TabSpec spec : tabSpecs(mainTab)) {
			tabs.append(tabs.length() == 0 ? "" : " | ").append(shadowOf(spec).getIndicatorLabel());
		}
		System.out.println("MainTab tabs: " + tabs);
		Intent firstTab = shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent();
		CategoryHome home = Robolectric.buildActivity(CategoryHome.class, firstTab).setup().get();
		Adapter channels = ((Gallery) home.findViewById(R.categoryhome.gallery)).getAdapter();
		System.out.println("CategoryHome of the first tab: " + channels.getCount() + " channels");
		for (int n = 0; n < channels.getCount(); n++) {
			CategoryListXMLHandler.channels.channel channel = (CategoryListXMLHandler.channels.channel) channels.getItem(n);
			System.out.println("  " + channel.name + (channel.issubscribed.equals("Y") ? "" : "  (" + channel.cost + ")"));
		}
		System.out.println("Selected: " + ((TextView) home.findViewById(R.categoryhome.txtChannelName)).getText()
				+ " " + ((TextView) home.findViewById(R.categoryhome.txtChannelCount)).getText());
	}

	/** Starts the stand-in and, on mobile data, the app's launcher activity; returns the MainTab intent it makes. */
	public static Intent openSplash() throws Exception {
		FeedServer.start();
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		return nextStarted(MainTab.class);
	}

	/** The tabs that the activity added, as Robolectric's TabHost recorded them. */
	public static List<TabHost.TabSpec> tabSpecs(TabActivity activity) {
		return ReflectionHelpers.getField(shadowOf(activity.getTabHost()), "tabSpecs");
	}

	/** Makes the device's active network a connected one of the given type. */
	public static void setNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper, letting the app's own threads work, until done holds (20 s at most). */
	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** Waits for the app to start an activity of the given class, and returns its intent. */
	public static Intent nextStarted(Class<? extends Activity> screen) throws InterruptedException {
		return nextStarted(intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()));
	}

	/** Waits for the app to start an activity whose intent is wanted, and returns that intent. */
	public static Intent nextStarted(Predicate<Intent> wanted) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		runUntil(() -> {
			Intent next = shadowOf(app).getNextStartedActivity();
			while (next != null && !wanted.test(next)) {
				next = shadowOf(app).getNextStartedActivity();
			}
			started[0] = next;
			return next != null;
		});
		return started[0];
	}
}
