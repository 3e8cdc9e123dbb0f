/*
 * Rating dialog's positive button: sets the rated flag so onClick_Start never prompts again, then
 * asks the activity's AdHelper to open a rating page with PromoHelper's links for 412.
 */
package com.caltaro.cartooncamera;

import android.content.DialogInterface;

import com.caltaro.cartooncamera.promo.PromoHelper;

class RateOkListener implements DialogInterface.OnClickListener {

	final MainActivity activity;
	
	RateOkListener(MainActivity activity)
	{
		this.activity=activity;
	}
	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			MainActivity.setRated(this.activity);
            activity.adHelper.openRatePage(activity, PromoHelper.getPrimaryLink(412), PromoHelper.getSecondaryLink(412));
		}
	}
