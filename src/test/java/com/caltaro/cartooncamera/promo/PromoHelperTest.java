/*
 * Checks the promotion panel on the main screen: eight image slots show apps that are not
 * installed, a tap opens that app's store page, and the shown set rotates once enough time has
 * passed. Install state comes from the shadow package manager, and slot contents are read back as
 * drawable resource names. Rotation state lives in a shared preferences file that the test edits
 * directly before each pause and resume.
 */
package com.caltaro.cartooncamera.promo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.caltaro.cartooncamera.MainActivity;
import com.caltaro.cartooncamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PromoHelperTest {

	private static final int[] VIEWS = {R.id.iv_othergames1, R.id.iv_othergames2, R.id.iv_othergames3,
			R.id.iv_othergames4, R.id.iv_othergames5, R.id.iv_othergames6, R.id.iv_othergames7, R.id.iv_othergames8};

	/**
	 * Registers a package with the shadow package manager, which makes the installed check succeed
	 * for it.
	 */
	private static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Returns the resource entry name the slot's drawable was made from, or null for a slot that
	 * is not visible.
	 */
	private static String iconOf(Activity activity, int view) {
		ImageView image = activity.findViewById(view);
		if (image.getVisibility() != View.VISIBLE)
			return null;
		return activity.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void panelShowsUninstalledAppsAndATapOpensTheStorePage() {
		install("com.caltaro.nightvisioncamera");
		install("com.sam.whistlephonefinder");
		for (String app : new String[]{"fakegpslocationpro", "fakecall", "megazoomcamera", "metaldetectorhd", "antimosquitoprank", "soundmeterhd"})
			install("com.caltaro." + app);
		Activity activity = Robolectric.setupActivity(MainActivity.class);

		// With the eight listed apps installed, seven slots still get icons and the last one is
		// hidden.
		String[] shown = {"apps_402", "apps_407", "apps_403", "apps_1", "apps_201", "apps_406", "apps_411", null};
		for (int i = 0; i < VIEWS.length; i++)
			assertEquals(shown[i], iconOf(activity, VIEWS[i]));

		activity.findViewById(R.id.iv_othergames2).performClick();
		assertEquals("market://details?id=com.caltaro.thermometer", shadowOf(activity).getNextStartedActivity().getDataString());

		// With no store app, the store's web page opens instead
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.caltaro.thermometer"));
		// Only the web intent resolves, and checkActivities makes starting an unresolved intent
		// throw ActivityNotFoundException, so the store-app link fails and the web page is opened
		// instead.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.iv_othergames2).performClick();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void aSlotWithNoViewIsSkipped() {
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		// The middle id names a view that is not a promo image; it is passed over without failing,
		// and the ids on either side still get icons.
		PromoHelper.setupOtherGames(activity, new int[]{R.id.iv_othergames1, R.id.photo, R.id.iv_othergames2});
		PromoHelper.refreshOtherGames(activity);
		assertEquals("apps_402", iconOf(activity, R.id.iv_othergames1));
		assertEquals("apps_401", iconOf(activity, R.id.iv_othergames2));
	}

	@Test
	public void rotationMovesOnAfterTwoMinutes() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// A first start records rotation index 0 and a rotation time within 10 seconds of now.
		assertEquals(0, PromoHelper.rotationIndex(activity));
		long now = System.currentTimeMillis();
		assertEquals(now, PromoHelper.lastRotationTime(activity), 10000);

		PromoHelper.saveRotationIndex(activity, 5);
		// A rotation time one minute old leaves the saved index 5 alone.
		activity.getSharedPreferences("cartooncamera.shared.name", 0).edit()
				.putLong("cartooncamera.othergamesrotationtime", now - 60 * 1000).commit();
		controller.pause().resume();
		assertEquals(5, PromoHelper.rotationIndex(activity));

		// Three minutes old, the index moves from 5 to 12, the first slot shows a new icon and the
		// time is reset to now.
		activity.getSharedPreferences("cartooncamera.shared.name", 0).edit()
				.putLong("cartooncamera.othergamesrotationtime", now - 3 * 60 * 1000).commit();
		controller.pause().resume();
		assertEquals(12, PromoHelper.rotationIndex(activity));
		assertEquals("apps_201", iconOf(activity, R.id.iv_othergames1));
		assertEquals(now, PromoHelper.lastRotationTime(activity), 10000);

		// Starting from 13, the same three-minute wait wraps the index to 0.
		PromoHelper.saveRotationIndex(activity, 13);
		activity.getSharedPreferences("cartooncamera.shared.name", 0).edit()
				.putLong("cartooncamera.othergamesrotationtime", now - 3 * 60 * 1000).commit();
		controller.pause().resume();
		assertEquals(0, PromoHelper.rotationIndex(activity));
	}
}
