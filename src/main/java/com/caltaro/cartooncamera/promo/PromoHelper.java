/*
 * Picks which promoted apps fill a fixed set of image views on an activity, skipping ones already
 * installed. setupOtherGames stores the view ids and the shared launcher. refreshOtherGames then
 * reads a saved rotation index and timestamp from private preferences and advances the index once
 * more than two minutes have passed. It then refreshes every PROMOS entry's installed flag, hides
 * all slots and fills them in order from the index. Each shown icon gets a PromoClickListener, and
 * shownPromos and each PromoApp's viewId record what was placed.
 */
package com.caltaro.cartooncamera.promo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class PromoHelper {
	
	static PromoLauncher launcher;
	
	/**
	 * Slot view ids in fill order; the length caps how many promos show and sets the rotation
	 * step.
	 */
	static int[] viewIds;
	
	/**
	 * Rebuilt on each refresh with only the promos placed into a view that was found, in slot
	 * order.
	 */
	static ArrayList<PromoApp> shownPromos;

	// Store pages of a package: in the store app, and on the web for a device without one
	static final String STORE_LINK = "market://details?id=";
	static final String WEB_STORE_LINK = "https://play.google.com/store/apps/details?id=";

	public static String getPrimaryLink(int id){
		return STORE_LINK + primaryPackage(id);
	}

	/**
	 * Uses the primary package as well, only switching the scheme to the web store page.
	 */
	public static String getSecondaryLink(int id){
		return WEB_STORE_LINK + primaryPackage(id);
	}

	/**
	 * Must run before refreshOtherGames(), which reads viewIds and uses launcher through the click
	 * listener.
	 */
	public static void setupOtherGames(Context context, int[] viewIds){
		PromoHelper.viewIds = viewIds;
		
		launcher = PromoLauncher.getInstance(context);
	}
	
	public static final int rotationIndex(Context context){
    	SharedPreferences settings = context.getSharedPreferences("cartooncamera.shared.name", Context.MODE_PRIVATE);
    	return settings.getInt("cartooncamera.othergamesrotationindex", 0);
    }
    
    public static final long lastRotationTime(Context context){
    	SharedPreferences settings = context.getSharedPreferences("cartooncamera.shared.name", Context.MODE_PRIVATE);
    	// Long.MIN_VALUE means no rotation time has ever been saved; refreshOtherGames() tests for exactly this
    	// value.
    	return settings.getLong("cartooncamera.othergamesrotationtime", Long.MIN_VALUE);
    }

    /**
     * commit writes synchronously, so the next rotationIndex read sees the new value.
     */
    public static final void saveRotationIndex(Context context,int index){
    	SharedPreferences
				settings = context.getSharedPreferences("cartooncamera.shared.name",
												 Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("cartooncamera.othergamesrotationindex", index);
		// Commit the edits!
		editor.commit();
    }
    
    public static final void saveRotationTime(Context context){
    	SharedPreferences
				settings = context.getSharedPreferences("cartooncamera.shared.name",
												 Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("cartooncamera.othergamesrotationtime", System.currentTimeMillis());
		// Commit the edits!
		editor.commit();
    }
	
    public static void refreshOtherGames(Activity activity){
    	long rotationTime = PromoHelper.lastRotationTime(activity);
        // First run: take now as the rotation start, so the index is not advanced on this call.
        if(rotationTime==Long.MIN_VALUE){
        	rotationTime = System.currentTimeMillis();
        	PromoHelper.saveRotationTime(activity);
        }
        
        // Advance the rotation start every two minutes
        int index = PromoHelper.rotationIndex(activity);
        // The step is viewIds.length - 1, so the last promo of one period leads the next. With 15
        // promos and 3 slots, index 0 becomes 2. Index 14 becomes 16, which is past the end and
        // resets to 0.
        if(System.currentTimeMillis()-rotationTime > 2*60*1000){
        	index=index+viewIds.length-1;
        	if(index>PROMOS.length -1)
        	   index=0;
        	        	
        	PromoHelper.saveRotationIndex(activity, index);
        	PromoHelper.saveRotationTime(activity);
        }
        
		// The fill loop below reads the installed flags set here, so this call must come before
		// it.
		countUninstalled(activity);
		
		shownPromos = new ArrayList<PromoApp>();
		int found = 0;
		// Hide every slot first, so slots left unfilled when there are fewer uninstalled promos
		// than views stay hidden.
		for(int i=0;i<viewIds.length;i++){
		 	ImageView imageView = activity.findViewById(viewIds[i]);
		 	if(imageView!=null)
		 		imageView.setVisibility(View.GONE);
		}
        	
		// Fill the views with promos that are not installed, starting at the rotation index
		for(int i=0;i<PROMOS.length;i++){
		 	// The outer bound of PROMOS.length checks each promo at most once per refresh, even
		 	// after the index wraps.
		 	if(found>=viewIds.length)
		 		break;
		 	
			// Wrap to the start so the scan continues from 0 after the last promo.
			if(index>PROMOS.length-1)
				index=0;
			PromoApp promo = PROMOS[index];
			if(!promo.installed)
			{
		      	ImageView imageView = activity.findViewById(viewIds[found]);
		      	if(imageView!=null){
		      		shownPromos.add(promo);
		      		imageView.setImageResource(promo.getIconResId(activity));
		      		imageView.setVisibility(View.VISIBLE);
		      		imageView.setOnClickListener(new PromoClickListener(activity, promo));
		      		promo.viewId = viewIds[found];
		      	}
		      	
		      	// Counted even when the view is missing, so that slot stays empty instead of
		      	// passing its promo to the next slot.
		      	found++;
			}
			
			index++;
	    }
	}

    // Marks each promo installed if either of its packages is present; returns how many are not
    private static int countUninstalled(Context context){
    	int res = 0;
    	for(int i=0;i<PROMOS.length;i++){
    		// The fallback package is checked only when the primary is absent. For ids whose two
    		// names match, the second check repeats the first.
    		PROMOS[i].installed = PromoLauncher.isInstalled(primaryPackage(PROMOS[i].id), context);
    		if(!PROMOS[i].installed){
    			PROMOS[i].installed = PromoLauncher.isInstalled(fallbackPackage(PROMOS[i].id), context);
    		}
    		// The return value counts the promos for which neither package was found.
    		if(!PROMOS[i].installed)
    			res++;
    	}
    	
    	return res;
    }
    
    /**
     * Display order; the rotation index is a position in this array. Each id needs a case in both
     * package switches and a drawable named apps_<id>.
     */
    public static final PromoApp[] PROMOS = new PromoApp[]{
	new PromoApp(402),
	new PromoApp(404),
	new PromoApp(401),
	new PromoApp(419),
	new PromoApp(409),
	new PromoApp(400),
	new PromoApp(408),
	new PromoApp(405),
	new PromoApp(410),
	new PromoApp(407),
	new PromoApp(403),
	new PromoApp(1),
	new PromoApp(201),
	new PromoApp(406),
	new PromoApp(411),
		};
    
    /**
     * Ids without a case return the literal string "null", not a null reference.
     */
    public static final String primaryPackage(int id){
    	switch (id) {
		case 1:
			return "com.just4fun.snakeonscreen";
		case 201:
			return "com.just4funmobile.catwalksinphone";
		case 400:
			return "com.caltaro.megazoomcamera";		
		case 401:
			return "com.caltaro.whistlephonefinder";		
		case 402:
			return "com.caltaro.transparentphone";			
		case 403:
			return "com.caltaro.thermalcamera";
		case 404:
			return "com.caltaro.nightvisioncamera";
		case 405:
			return "com.caltaro.antimosquitoprank";
		case 406:
			return "com.caltaro.claphandsphonefinder";
		case 407:
			return "com.caltaro.thermometer";
		case 408:
			return "com.caltaro.metaldetectorhd";
		case 409:
			return "com.caltaro.fakecall";
		case 410:
			return "com.caltaro.soundmeterhd";
		case 411:
			return "com.caltaro.fireworks2015";
		case 412:
			return "com.caltaro.cartooncamera";
		case 413:
			return "com.caltaro.flashlight";
		case 414:
			return "com.caltaro.dogwhistle";
		case 415:
			return "com.caltaro.voice";
		case 416:
			return "com.caltaro.santavoice";
		case 417:
			return "com.caltaro.dogvision";
		case 418:
			return "com.caltaro.hacktheworld";
		case 419:
			return "com.caltaro.fakegpslocationpro";
		default:
			return "null";
		}
    }
    
    /**
     * Second package name, used for the install check and passed to the launcher as the
     * alternative. For some ids it equals the primary name.
     */
    public static final String fallbackPackage(int id){
        switch (id) {
		case 1:
			return "com.just4fun.snakeonscreen";
		case 201:
			return "com.just4funmobile.catwalksinphone";
		case 400:
			return "com.sam.megazoomcamera";		
		case 401:
			return "com.sam.whistlephonefinder";		
		case 402:
			return "com.sam.transparentphone";			
		case 403:
			return "com.sam.thermalcamera";
		case 404:
			return "com.sam.nightvisioncamera";
		case 405:
			return "com.sam.antimosquito";
		case 406:
			return "com.caltaro.claphandsphonefinder";
		case 407:
			return "com.samsung.thermometer";
		case 408:
			return "com.samsung.metaldetectorhd";
		case 409:
			return "com.caltaro.fakecall";
		case 410:
			return "com.sam.soundmeterhd";
		case 411:
			return "com.sam.fireworks2015";
		case 412:
			return "ccom.sam.cartooncamera";
		case 413:
			return "com.sam.flashlight";
		case 414:
			return "com.samsung.dogwhistle";
		case 415:
			return "com.sam.voice";
		case 416:
			return "com.sam.santavoice";
		case 417:
			return "com.sam.dogvision";
		case 418:
			return "com.sam.hacktheworld";
		case 419:
			return "com.caltaro.fakegpslocationpro";
		default:
			return "null";
		}
    }
}
