/*
 * Gates the app on the camera permission. On Android 6.0 and newer, it checks CAMERA and requests
 * it under code 10001 if missing; otherwise it opens MainActivity at once. A denial shows dialog
 * 3, whose buttons either request again or finish this activity.
 */
package com.caltaro.cartooncamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionRequestClass extends Activity {

	final void requestCameraPermission()
	{
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 10001);
		}
		else
		{
			startMainActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.permission_layout);
		// Below M the permission is granted at install, so no runtime check is made.
		boolean ask=Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

		if (ask)
			requestCameraPermission();
		else
			startMainActivity();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id)
		{
		case 3:

				builder.setTitle(R.string.permission_title);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setMessage(R.string.permission_msg);
				builder.setPositiveButton(R.string.permission_again,new PermissionRetryListener(this));
				builder.setNegativeButton(R.string.permission_cancel,new PermissionCancelListener(this));
				return builder.create();

		}
		return null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 10001: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted, continue to the main screen
					startMainActivity();

				} else {

					// permission denied, offer to ask again
					showDialog(3);
				}
				return;
			}
		}
	}

	public void startMainActivity()
	{
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TASK replaces the whole task with MainActivity, so this screen does not stay
		// behind it. That flag only exists from Honeycomb on, so older versions call finish
		// explicitly.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			finish();
	}
}
