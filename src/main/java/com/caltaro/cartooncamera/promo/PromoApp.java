/*
 * Holds a promoted app's id, install flag and slot view id, and finds its icon drawable by name.
 */
package com.caltaro.cartooncamera.promo;

import android.content.Context;

public class PromoApp {
	int id;
	boolean installed;
	int viewId;
	
	public PromoApp(int id) {
		this.id = id;
	}
	
	public int getIconResId(Context context){
		return  context.getResources().getIdentifier("apps_" + id, "drawable", context.getPackageName()); 
	}
}
