/*
 * Dialog button handler that closes the permission screen by finishing the PermissionRequestClass
 * activity it holds.
 */
package com.caltaro.cartooncamera;

import android.content.DialogInterface;

class PermissionCancelListener implements DialogInterface.OnClickListener {

	final PermissionRequestClass activity;
	
	PermissionCancelListener(PermissionRequestClass activity)
	{
		this.activity=activity;
	}
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.finish();
		}
		
	}
