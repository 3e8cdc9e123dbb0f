/*
 * Dialog button handler that runs PermissionRequestClass.requestCameraPermission again, repeating
 * its check-or-request step.
 */
package com.caltaro.cartooncamera;

import android.content.DialogInterface;

class PermissionRetryListener implements DialogInterface.OnClickListener {

	final PermissionRequestClass activity;
	
	PermissionRetryListener(PermissionRequestClass activity)
	{
		this.activity=activity;
	}
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.requestCameraPermission();
		}
		
	}
