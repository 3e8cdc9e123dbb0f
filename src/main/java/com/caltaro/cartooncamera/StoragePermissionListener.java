/*
 * Dialog button handler that asks for WRITE_EXTERNAL_STORAGE for CameraActivity; the result
 * returns to that activity under request code 1002.
 */
package com.caltaro.cartooncamera;

import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

class StoragePermissionListener implements DialogInterface.OnClickListener {

		final CameraActivity activity;
		
		StoragePermissionListener(CameraActivity activity)
		{
			this.activity=activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
		}
	}
