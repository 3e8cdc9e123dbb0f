/*
 * Checks the camera permission flow: the activity asks for the camera with request code 10001 as
 * soon as it is set up, and a denial shows the permission message dialog. The dialog's positive
 * button asks again with the same code, after which a grant starts the main screen, while its
 * negative button finishes the activity.
 */
package com.caltaro.cartooncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestClassTest {

	private static final String[] CAMERA = {Manifest.permission.CAMERA};

	@Test
	public void refusedCameraAsksAgainThenGrantOpensMainScreen() {
		PermissionRequestClass activity = Robolectric.setupActivity(PermissionRequestClass.class);
		ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
		assertEquals(10001, first.requestCode);

		activity.onRequestPermissionsResult(10001, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.permission_msg), shadowOf(dialog).getMessage().toString());

		// A fresh request object after the click shows the permission was asked for again rather
		// than the first request being reused.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
		assertNotSame(first, again);
		assertEquals(10001, again.requestCode);

		activity.onRequestPermissionsResult(10001, CAMERA, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelOnRefusalDialogFinishes() {
		PermissionRequestClass activity = Robolectric.setupActivity(PermissionRequestClass.class);
		activity.onRequestPermissionsResult(10001, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
		// Idling the main looper lets work posted by the button run before the finishing check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
