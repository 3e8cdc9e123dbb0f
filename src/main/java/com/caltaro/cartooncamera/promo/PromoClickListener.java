/*
 * Click handler for a promo icon that passes the activity and the promo's primary and fallback
 * package names to PromoHelper's shared launcher.
 */
package com.caltaro.cartooncamera.promo;

import android.app.Activity;
import android.view.View;

final class PromoClickListener implements View.OnClickListener {
	final PromoApp promo;
	final Activity activity;

	PromoClickListener(Activity activity, PromoApp promo){
		this.activity =  activity;
		this.promo = promo;
	}

	@Override
	public void onClick(View v) {
		// The package names are looked up from the id at click time, and the launcher is read
		// statically, so setupOtherGames must have run before any click.
		PromoHelper.launcher.launch(activity, PromoHelper.primaryPackage(promo.id), PromoHelper.fallbackPackage(promo.id));
	}
}
