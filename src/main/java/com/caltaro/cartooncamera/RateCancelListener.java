/*
 * Rating dialog's negative button: reruns onClick_Start, which now sees a fresh timestamp and
 * continues to checkAndStart.
 */
package com.caltaro.cartooncamera;

import android.content.DialogInterface;

class RateCancelListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	RateCancelListener(MainActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.onClick_Start(null);

	}
}
