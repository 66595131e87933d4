/*
 * Two Robolectric checks: the Testing activity's layout holds CategoryHome's gallery and list
 * view, and a threetv link with the browsable category resolves to UriReceiver. UriReceiver shows
 * an image as its content and finishes only once paused.
 */
package hk.com.pelvelor.threetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LayoutAndLinkTest {

	@Test
	public void layoutPreviewInflatesTheCategoryHome() {
		Testing testing = Robolectric.buildActivity(Testing.class).setup().get();
		assertTrue(testing.findViewById(R.categoryhome.gallery) instanceof Gallery);
		assertTrue(testing.findViewById(R.categoryhome.listView) instanceof ListView);
	}

	@Test
	public void linkReceiverShowsTheSplashAndFinishesOnPause() {
		// A browsable VIEW intent, as a browser sends for a link; resolveActivity must pick
		// UriReceiver from the manifest.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("threetv://12")).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(UriReceiver.class.getName(), handler.activityInfo.name);
		ActivityController<UriReceiver> controller = Robolectric.buildActivity(UriReceiver.class, link).setup();
		UriReceiver receiver = controller.get();
		assertTrue(((ViewGroup) receiver.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
		// The image stays up until the screen leaves the foreground, since finishing waits for
		// pause.
		assertFalse(receiver.isFinishing());
		controller.pause();
		assertTrue(receiver.isFinishing());
	}
}
