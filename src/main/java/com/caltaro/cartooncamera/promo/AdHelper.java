package com.caltaro.cartooncamera.promo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages: the store app's link first, the web page when no activity takes it.
 */
public class AdHelper {

	private static AdHelper instance;

	public static AdHelper getInstance(Context context){
		if(instance==null)
			instance = new AdHelper();
		return instance;
	}

	public void openRatePage(Activity activity, String primaryLink, String secondaryLink){
		try {
			// Throws ActivityNotFoundException when no app handles the store link.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(primaryLink)));
		} catch (ActivityNotFoundException e) {
			// Not caught: if nothing takes the web link either, the exception reaches the caller.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(secondaryLink)));
		}
	}
}
