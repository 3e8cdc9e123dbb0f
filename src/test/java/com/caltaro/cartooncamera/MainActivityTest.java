/*
 * Exercises the main screen through Robolectric: the quality and preview-size spinners, staged
 * unlocking of those settings, the start, info and rate dialogs, the warning before heavy settings
 * and the licence screen. Most steps click a view and run the main looper so posted work and
 * dialogs appear, then read the next started intent or the latest dialog. State is shared through
 * saved preferences, which the static MainActivity getters and setters read and write, and a pause
 * then resume makes the screen pick up changes.
 */
package com.caltaro.cartooncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final long MINUTE = 60 * 1000;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Pops the next started intent: explicit ones yield the target class name, implicit ones their
	 * data string, and none yields null; each started intent is read only once, so calls must
	 * follow clicks in order.
	 */
	private String nextStarted() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent() == null ? intent.getDataString() : intent.getComponent().getClassName();
	}

	private void restart() {
		controller.pause().resume();
		idle();
	}

	@Test
	public void settingsDetectSizesSaveChoicesUseTheFontAndUnlockInStages() {
		start();
		// Detected sizes come back joined with '?', here 320x240 and 640x480.
		assertEquals("320x240?640x480", MainActivity.getResolutions(activity));
		Spinner quality = activity.findViewById(R.id.spinner_graphics);
		Spinner resolution = activity.findViewById(R.id.spinner_resolution);
		assertEquals(4, quality.getCount());
		assertEquals(activity.getResources().getTextArray(R.array.graphic_levels)[3], quality.getItemAtPosition(3));
		assertEquals("640x480", resolution.getItemAtPosition(1));

		Typeface dion = Typeface.createFromAsset(activity.getAssets(), "fonts/Dion.ttf");
		assertEquals(dion, ((TextView) activity.findViewById(R.id.txt1)).getTypeface());
		assertEquals(dion, ((TextView) activity.findViewById(R.id.button2)).getTypeface());
		assertEquals(dion, ((TextView) activity.findViewById(R.id.tv_unlock_resolution)).getTypeface());
		assertEquals(dion, ((TextView) resolution.getSelectedView()).getTypeface());
		assertEquals(dion, ((TextView) quality.getAdapter().getDropDownView(1, null, quality)).getTypeface());

		// At first both spinners are locked and the unlock hint shows; one camera start plus a
		// restart unlocks quality only, and rating plus another start unlocks resolution.
		assertFalse(quality.isEnabled());
		assertFalse(resolution.isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_unlock_settting).getVisibility());

		click(R.id.button1);
		assertEquals(CameraActivity.class.getName(), nextStarted());
		restart();
		assertTrue(quality.isEnabled());
		assertFalse(resolution.isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_unlock_settting).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_unlock_resolution).getVisibility());

		// A selection is written to preferences and read back through the static getter.
		quality.setSelection(1);
		idle();
		assertEquals(1, MainActivity.getGraphLevel(activity));
		MainActivity.setRated(activity);
		click(R.id.button1);
		restart();
		assertTrue(resolution.isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_unlock_resolution).getVisibility());

		resolution.setSelection(1);
		idle();
		assertEquals("640x480", MainActivity.getSelectedResolution(activity));
	}

	@Test
	public void cachedSizesAreListedByAreaAndTheSavedPickRestored() {
		// The cached sizes are out of order, and the spinner sorts them by width times height:
		// 176x144 = 25344, 320x240 = 76800, 640x480 = 307200, 1280x720 = 921600; the saved
		// 1280x720 ends at position 3.
		RuntimeEnvironment.getApplication().getSharedPreferences("CARTOONPREFS", 0).edit().putString("CAMERA_RESOLUTIONS", "640x480?176x144?1280x720?320x240")
				.putString("CAMERA_RES_SELECTED", "1280x720").commit();
		start();
		Spinner resolution = activity.findViewById(R.id.spinner_resolution);
		String[] expected = {"176x144", "320x240", "640x480", "1280x720"};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], resolution.getItemAtPosition(i));
		assertEquals(3, resolution.getSelectedItemPosition());
		// parseArea gives -1 for a value with only one dimension and for null.
		assertEquals(-1, activity.parseArea("1280"));
		assertEquals(-1, activity.parseArea(null));
	}

	@Test
	public void startDialogOnFirstResumeOnlyAndInfoOnEachTap() {
		start();
		// The start dialog appears on the first resume only: after a dismissal and a restart the
		// latest dialog is still the same object.
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.info_start), shadowOf(first).getMessage().toString());
		first.dismiss();
		restart();
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

		click(R.id.button2);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(activity.getString(R.string.dialog_info), ((TextView) shadowOf(info).getView()).getText().toString());
	}

	@Test
	public void rateDialogEveryTwentyMinutesUntilRated() {
		start();
		click(R.id.button1);
		// With a saved rate time of 0 the camera starts with no dialog, and it does the same 19
		// minutes after the saved time.
		assertEquals(0L, MainActivity.getRatedTime(activity));
		assertEquals(CameraActivity.class.getName(), nextStarted());

		MainActivity.saveRatedTime(activity, System.currentTimeMillis() - 19 * MINUTE);
		click(R.id.button1);
		assertEquals(CameraActivity.class.getName(), nextStarted());

		// At 21 minutes the rate dialog shows and nothing starts until a button is pressed:
		// negative starts the camera, positive marks the app rated and opens the store link for
		// its package, and once rated no dialog appears even after 21 minutes.
		MainActivity.saveRatedTime(activity, System.currentTimeMillis() - 21 * MINUTE);
		click(R.id.button1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(nextStarted());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(CameraActivity.class.getName(), nextStarted());

		MainActivity.saveRatedTime(activity, System.currentTimeMillis() - 21 * MINUTE);
		click(R.id.button1);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(MainActivity.isRated(activity));
		assertEquals("market://details?id=com.caltaro.cartooncamera", nextStarted());

		MainActivity.saveRatedTime(activity, System.currentTimeMillis() - 21 * MINUTE);
		click(R.id.button1);
		assertEquals(CameraActivity.class.getName(), nextStarted());
	}

	@Test
	public void heavySettingsWarnBeforeStarting() {
		start();
		MainActivity.setRated(activity);
		((Spinner) activity.findViewById(R.id.spinner_resolution)).setSelection(1);
		idle();
		click(R.id.button1);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(warning).getMessage().toString().contains(" 640x480 "));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(warning.isShowing());
		assertNull(nextStarted());
		assertFalse(MainActivity.isRunOnce(activity));

		click(R.id.button1);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(CameraActivity.class.getName(), nextStarted());
		assertTrue(MainActivity.isRunOnce(activity));

		((Spinner) activity.findViewById(R.id.spinner_resolution)).setSelection(0);
		((Spinner) activity.findViewById(R.id.spinner_graphics)).setSelection(2);
		idle();
		click(R.id.button1);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(nextStarted());
	}

	@Test
	public void licenceViewShowsTheLicenceText() {
		start();
		click(R.id.tv_license);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The licence screen is built from the very intent the tap started, so whatever that
		// intent carries reaches it.
		LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
		String text = ((TextView) licence.findViewById(R.id.txt)).getText().toString();
		assertTrue(text.contains("OpenCV"));
		assertTrue(text.contains("Apache License, Version 2.0"));
	}
}
