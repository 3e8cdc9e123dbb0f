package com.caltaro.cartooncamera.promo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Tells whether a promoted app is installed and starts it, or opens its store page.
 */
public class PromoLauncher {

	private static PromoLauncher instance;

	public static PromoLauncher getInstance(Context context){
		if(instance==null)
			instance = new PromoLauncher();
		return instance;
	}

	public static boolean isInstalled(String packageName, Context context){
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Starts the primary package when installed, else the fallback; when neither is, opens the
	 * store page of the primary.
	 */
	public void launch(Activity activity, String primary, String fallback){
		// The primary wins when both are installed.
		String installed = isInstalled(primary, activity) ? primary : (isInstalled(fallback, activity) ? fallback : null);
		// A package with no launch activity gives a null intent, which also falls back to the
		// primary's store page, not the installed one's.
		Intent intent = installed==null ? null : activity.getPackageManager().getLaunchIntentForPackage(installed);
		if(intent!=null)
			activity.startActivity(intent);
		else
			AdHelper.getInstance(activity).openRatePage(activity, PromoHelper.STORE_LINK + primary, PromoHelper.WEB_STORE_LINK + primary);
	}
}
