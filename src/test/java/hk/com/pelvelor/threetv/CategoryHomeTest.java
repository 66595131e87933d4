/*
 * Robolectric tests of CategoryHome through the real start-up path: the first three tests boot the
 * splash against the FeedServer stub, build MainTab and open the CategoryHome intent that MainTab
 * made for one tab, and the last builds an empty screen directly. Helpers read text, move the
 * gallery selection and idle the main looper so the selection callbacks run. The tests then check
 * the header, the list rows, the intents started and push updates.
 */
package hk.com.pelvelor.threetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.threetv.xmlhandlers.CategoryListXMLHandler;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FeedServer;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class CategoryHomeTest {
	/**
	 * Set by openTab, or directly by the last test; each test starts a fresh activity.
	 */
	private CategoryHome home;

	@Before
	public void setUp() throws Exception {
		FeedServer.start();
		// Each test starts from a freshly reset stub feed.
		FeedServer.reset();
	}

	/** CategoryHome of MainTab's tab at index, started from the intent that MainTab made for it. */
	private void openTab(int index) throws Exception {
		// setup() runs create through resume; MainTab needs the intent that the splash produces,
		// which holds the category lists.
		MainTab mainTab = Robolectric.buildActivity(MainTab.class, StartApp.openSplash()).setup().get();
		// Tab 1 is category 2 in MainTab's order (-1, 2, 3, 4, 1, 5, per StartUpTest), the
		// three-channel category that starts with News 24.
		Intent tab = shadowOf(StartApp.tabSpecs(mainTab).get(index)).getContentAsIntent();
		home = Robolectric.buildActivity(CategoryHome.class, tab).setup().get();
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private Gallery gallery() {
		return (Gallery) home.findViewById(R.categoryhome.gallery);
	}

	private void select(int position) {
		gallery().setSelection(position);
		// The selection callback is delivered on the main looper, so idling it lets showSelection
		// update the header before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent clickAndGetStarted(int id) {
		home.findViewById(id).performClick();
		// Returns the intent of the activity the click started, or null if none was started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void showsTheCategoryAndFollowsTheSelection() throws Exception {
		openTab(1);
		// Category 2 has three channels, and the first one, selected at start, has an EPG.
		assertEquals(3, gallery().getAdapter().getCount());
		assertEquals("News 24", text(R.categoryhome.txtChannelName));
		assertEquals("1/3", text(R.categoryhome.txtChannelCount));
		assertEquals(View.VISIBLE, home.findViewById(R.categoryhome.imgEPG).getVisibility());
		// Position 2 is the last of three, hence "3/3", and that channel has no EPG.
		select(2);
		assertEquals("World Report", text(R.categoryhome.txtChannelName));
		assertEquals("3/3", text(R.categoryhome.txtChannelCount));
		assertEquals(View.INVISIBLE, home.findViewById(R.categoryhome.imgEPG).getVisibility());

		home.findViewById(R.categoryhome.imgList).performClick();
		assertEquals(View.GONE, home.findViewById(R.categoryhome.galleryGroup).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.categoryhome.listGroup).getVisibility());
		ListView list = (ListView) home.findViewById(R.categoryhome.listView);
		// Rows are built straight from the adapter instead of being laid out by the ListView, so
		// calling getView without a recycled view is enough.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Finance Daily", ((TextView) row.findViewById(R.channelrow.txtName)).getText().toString());
		assertEquals("Markets on weekdays.", ((TextView) row.findViewById(R.channelrow.txtRollerText)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.channelrow.imgEPG).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.channelrow.imgEPG).getVisibility());
		home.findViewById(R.categoryhome.btnBackToGallery).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.categoryhome.galleryGroup).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.categoryhome.listGroup).getVisibility());
	}

	@Test
	public void epgInfoAndMy3tvOpenWithTheirExtras() throws Exception {
		openTab(1);
		// Position 1 holds the channel with id 4; both the EPG and the info intent must carry it
		// with category id 2.
		select(1);
		for (int id : new int[] { R.categoryhome.imgEPG, R.categoryhome.imgInfo }) {
			Intent started = clickAndGetStarted(id);
			assertEquals(id == R.categoryhome.imgEPG ? EPG.class.getName() : Info.class.getName(), started.getComponent().getClassName());
			assertEquals(4, ((CategoryListXMLHandler.channels.channel) started.getSerializableExtra("ChannelItem")).id);
			assertEquals(2, started.getIntExtra("CategoryId", 0));
		}
		Intent my3tv = clickAndGetStarted(R.categoryhome.btnMy3TV);
		assertEquals(My3TV.class.getName(), my3tv.getComponent().getClassName());
		assertEquals(2, my3tv.getIntExtra(My3TV.INTENT_CATEGORY_ID_NAME, 0));
	}

	@Test
	public void aPushUpdateForItsOwnCategoryReplacesTheList() throws Exception {
		openTab(1);
		ArrayList<CategoryListXMLHandler.channels.channel> update = new ArrayList<CategoryListXMLHandler.channels.channel>();
		CategoryListXMLHandler.channels.channel channel = new CategoryListXMLHandler.channels.channel(40);
		channel.name = "Pushed";
		channel.hasepg = "N";
		channel.image = "http://mobile.tv-operator.example/images/channel_40.png";
		update.add(channel);
		// Category 3 is not this screen's, so this first broadcast must leave the three channels
		// in place.
		Intent other = new Intent("PushUpdate").putExtra("CategoryId", 3).putExtra("ChannelList", update);
		home.sendBroadcast(other);
		// Broadcasts are delivered through the main looper, so it is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, gallery().getAdapter().getCount());
		assertEquals("News 24", text(R.categoryhome.txtChannelName));
		home.sendBroadcast(new Intent("PushUpdate").putExtra("CategoryId", 2).putExtra("ChannelList", update));
		shadowOf(Looper.getMainLooper()).idle();
		// The matching id swaps in the one-channel list, and the header follows it.
		assertEquals(1, gallery().getAdapter().getCount());
		assertEquals("Pushed", text(R.categoryhome.txtChannelName));
		assertEquals("1/1", text(R.categoryhome.txtChannelCount));
	}

	@Test
	public void aCategoryWithoutChannelsShowsAnEmptyScreen() {
		// No ChannelList extra is given, so the screen runs on the empty list that setChannelList
		// puts in its place.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryHome.class).putExtra("CategoryId", 4);
		home = Robolectric.buildActivity(CategoryHome.class, intent).setup().get();
		assertEquals(0, gallery().getAdapter().getCount());
		assertEquals("", text(R.categoryhome.txtChannelName));
		assertEquals(View.INVISIBLE, home.findViewById(R.categoryhome.imgInfo).getVisibility());
		// Creating an empty screen starts no other activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
