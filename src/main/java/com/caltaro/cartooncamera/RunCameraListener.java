/*
 * Warning dialog's positive button: calls MainActivity.startCamera, launching the camera despite
 * the heavy-settings check.
 */
package com.caltaro.cartooncamera;

import android.content.DialogInterface;

class RunCameraListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	RunCameraListener(MainActivity activity)
	{
		this.activity=activity;
	}
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.startCamera();
		}
		
	}
