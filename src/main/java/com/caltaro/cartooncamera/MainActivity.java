/*
 * Runs the start screen. It styles labels with a bundled font, fills a quality spinner from a
 * resource array, and fills a resolution spinner from preview sizes cached in the CARTOONPREFS
 * preferences, probing the camera once when none are cached. Every choice is stored back there for
 * CameraPreview to read. The start button goes through onClick_Start, which may first show a
 * rating prompt, then through checkAndStart, which either launches CameraActivity via startCamera
 * or shows a memory warning for heavy settings. onResume unlocks the spinners in steps: quality
 * after any camera launch, and resolution after a launch at quality level 1.
 */
package com.caltaro.cartooncamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltaro.cartooncamera.promo.AdHelper;
import com.caltaro.cartooncamera.promo.PromoHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {

	private Spinner graphicsSpinner, resolutionSpinner;
	private TextView unlockSettingText, unlockResolutionText;
	Resources resources;
	AdHelper adHelper;

	boolean resumed=false;
	private long startTime=0;
	boolean waitingForCamera=false;

	/**
	 * Launches directly only for quality level 0 or 1 with a resolution area of at most 300000
	 * pixels; otherwise it shows warning dialog 2, whose run button calls startCamera. Example:
	 * level 1 with "640x480" (307200) warns, while "480x320" starts. With no saved resolution,
	 * parseArea gives -1, which passes.
	 */
	private void checkAndStart() {
		waitingForCamera=true;
		int level=getGraphLevel(this);
		String nativeRes=getSelectedResolution(this);
		int area=parseArea(nativeRes);
		if (!(level<=1 && area<=600*500))
		{
			showDialog(2);
		}
		else
		{
			startCamera();
		}
	}
		

	private void saveResolutions(String format)
	{
		SharedPreferences prefs=this.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
        SharedPreferences.Editor edit=prefs.edit();
        edit.putString("CAMERA_RESOLUTIONS",format);
        edit.commit();
	}
	
	/**
	 * The flag getters default to false, except FIRST_TIME_RUNNING, which reads true until
	 * clearFirstTimeRunning runs. Each setter uses commit, which writes synchronously.
	 */
	public static boolean isRunOnce(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		return prefs.getBoolean("RUN_ONCE", false);
	}

	public static boolean isQualityMedRunOnce(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		return prefs.getBoolean("RUN_ONCE_QUALITY_MED", false);
	}

	public static boolean isFirstTimeRunning(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		return prefs.getBoolean("FIRST_TIME_RUNNING", true);
	}

	public static boolean isRated(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		return prefs.getBoolean("RATEDED", false);
	}
	
	public static void setRunOnce(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
	    SharedPreferences.Editor edit=prefs.edit();
	    edit.putBoolean("RUN_ONCE",true);
	    edit.commit();
	}

	public static void setQualityMedRunOnce(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
	    SharedPreferences.Editor edit=prefs.edit();
	    edit.putBoolean("RUN_ONCE_QUALITY_MED",true);
	    edit.commit();
	}
	
	public static void clearFirstTimeRunning(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
	    SharedPreferences.Editor edit=prefs.edit();
	    edit.putBoolean("FIRST_TIME_RUNNING",false);
	    edit.commit();
	}
	
	public static void setRated(Context context)
	{
		SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
	    SharedPreferences.Editor edit=prefs.edit();
	    edit.putBoolean("RATEDED",true);
	    edit.commit();
	}
	
	public void onClickInfo(View v)
	{
		showDialog(5);
	}
	
	public void onClickLicense(View v)
	{
		startActivity(new Intent(this, LicenseActivity.class));
	}
	
	/**
	 * A ratedTime of -1 means no timestamp yet, so the first tap stores 0 and starts. A later tap
	 * sees 0, which is more than 20 minutes (1,200,000 ms) ago. If the app is not rated, the
	 * rating dialog appears and the timestamp becomes now. That dialog's cancel button calls back
	 * here, now inside the window, and proceeds to checkAndStart.
	 */
	public void onClick_Start(View v) 
	{
		final long ratedTime = getRatedTime(this);
		if (ratedTime!=-1 && System.currentTimeMillis()-ratedTime > 20 * 60 * 1000 && !isRated(this))
		{
			showDialog(1);
			saveRatedTime(this, System.currentTimeMillis());
		}
		else
		{
			if (ratedTime==-1)
			{
				saveRatedTime(this, 0);
			}
			checkAndStart();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);

		resources = getResources();
		adHelper = AdHelper.getInstance(this);

		// The font is applied to the text labels, both buttons and every TypefaceAdapter row.
		Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Dion.ttf"); 

	    TextView tv=findViewById(R.id.txt1);
	    tv.setTypeface(type);
	    tv=findViewById(R.id.txt2);
	    tv.setTypeface(type);
	    tv=findViewById(R.id.txt3);
	    tv.setTypeface(type);

	    Button button = findViewById(R.id.button1);
	    button.setTypeface(type);
		button = findViewById(R.id.button2);
		button.setTypeface(type);
		tv=findViewById(R.id.tv_unlock_settting);
		tv.setTypeface(type);
		tv=findViewById(R.id.tv_unlock_resolution);
		tv.setTypeface(type);

		//Declare the spinners
		graphicsSpinner = findViewById(R.id.spinner_graphics);
		ArrayAdapter<CharSequence> adapter = new TypefaceAdapter(this,R.layout.spinner_item,type);
		CharSequence[] quality=getResources().getTextArray(R.array.graphic_levels);
		for (int i=0; i<quality.length; i++)
			adapter.add(quality[i]);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		graphicsSpinner.setAdapter(adapter);
		// The stored level (default 0) is used directly as the spinner position.
		int level=getGraphLevel(this);
		graphicsSpinner.setSelection(level);
		graphicsSpinner.setOnItemSelectedListener(new GraphicsSelectListener(this));

		resolutionSpinner = findViewById(R.id.spinner_resolution);
		// The cached size list is used when present; otherwise detectResolutions opens the camera
		// and also caches the list. If the camera can't be opened, the result stays null and the
		// resolution spinner is disabled.
		String res = getResolutions(this);
		if (res==null)
			res = this.detectResolutions();

		if (res!=null)
		{
			// Entries come back sorted by ascending area, so the first item is the smallest size.
			ArrayList<CharSequence> resList = parseResolutions(res);
			adapter = new TypefaceAdapter(this,R.layout.spinner_item,type);
			for (int i=0; i<resList.size(); i++)
			{
				adapter.add(resList.get(i));
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			resolutionSpinner.setAdapter(adapter);
			String selres=getSelectedResolution(this);
			if (selres!=null)
			{
				// getPosition needs an exact string match; a saved value missing from the list
				// leaves the default selection.
				int pos=adapter.getPosition(selres);
				if (pos>=0)
					resolutionSpinner.setSelection(pos);
			}
			resolutionSpinner.setOnItemSelectedListener(new ResolutionSelectListener(this));
		}
		else
			resolutionSpinner.setEnabled(false);

		unlockSettingText=findViewById(R.id.tv_unlock_settting);
		unlockResolutionText=findViewById(R.id.tv_unlock_resolution);

		PromoHelper.setupOtherGames(this,
					  new int[]{
							  R.id.iv_othergames1,
							  R.id.iv_othergames2,
							  R.id.iv_othergames3,
							  R.id.iv_othergames4,
							  R.id.iv_othergames5,
							  R.id.iv_othergames6,
							  R.id.iv_othergames7,
							  R.id.iv_othergames8});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   
	   // Dialog ids are 1 for the rating prompt, 2 for the heavy-settings warning, 5 for info and
	   // 6 for the first-run notice; any other id yields null.
	   switch (id)
	   {
	   case 1:
		   View rateLayout = LayoutInflater.from(this).inflate(R.layout.rate_layout, null);
		   builder.setTitle(R.string.app_name);
	       builder.setIcon(R.mipmap.ic_launcher_round);
		   builder.setView(rateLayout);

		   builder.setPositiveButton(R.string.rate_ok, new RateOkListener(this));
		   builder.setNegativeButton(R.string.rate_cancel, new RateCancelListener(this));

		   return builder.create();
		   
	   case 2:
	       builder.setTitle(R.string.be_careful);
	       builder.setIcon(R.mipmap.ic_launcher);
	       builder.setMessage(resources.getString(R.string.camera_with_quality_setting_above_medium_and_resolution_) + " "+ getSelectedResolution(this)+ " " + resources.getString(R.string.can_work_very_slow_or_this_app_can_be_terminated_because_of_not_enough_memory));
	       // Not cancelable, so the user must choose to run anyway or press the negative button,
	       // whose null listener only dismisses.
	       builder.setCancelable(false);
	       
	       builder.setPositiveButton(R.string.run_camera, new RunCameraListener(this));
	       builder.setNegativeButton(R.string.change_setting, null);
	       return builder.create();
	   case 5:

	       builder.setTitle(R.string.app_name);
	       builder.setIcon(R.mipmap.ic_launcher);
		   View infoLayout = this.getLayoutInflater().inflate(R.layout.dialog_info, null);
	       builder.setView(infoLayout);
	       builder.setPositiveButton(R.string.ok, null);

		   return builder.create();
	   case 6:
	       builder.setTitle(R.string.app_name);
	       builder.setIcon(R.mipmap.ic_launcher);
	       builder.setMessage(R.string.info_start);
	       builder.setPositiveButton(R.string.ok, null);

		   return builder.create();
	   }
	   return null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		resumed=false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Managed dialogs are created once and reused, so the warning text is rebuilt here on each
		// showing to name the currently selected resolution.
		switch (id)
		{
		case 2:
			((AlertDialog)dialog).setMessage(resources.getString(R.string.camera_with_quality_setting_above_medium_and_resolution_) + " "+ getSelectedResolution(this)+ " " + resources.getString(R.string.can_work_very_slow_or_this_app_can_be_terminated_because_of_not_enough_memory));
			break;
		}
		
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		PromoHelper.refreshOtherGames(this);

		resumed = true;
		if (waitingForCamera)
		{
			waitingForCamera=false;
			long cTime=System.currentTimeMillis();
		}

		// The first-run notice shows once, because the flag is cleared right away.
		if (isFirstTimeRunning(this))
		{
			showDialog(6);
			clearFirstTimeRunning(this);
		}

		// Without RUN_ONCE, both spinners are locked and only the quality hint shows. With it,
		// quality unlocks, and resolution unlocks only once RUN_ONCE_QUALITY_MED is also set.
		if (isRunOnce(this))
		{
			graphicsSpinner.setEnabled(true);
			unlockSettingText.setVisibility(View.GONE);
			if (isQualityMedRunOnce(this))
			{
				resolutionSpinner.setEnabled(true);
				unlockResolutionText.setVisibility(View.GONE);
			}
			else
			{
				resolutionSpinner.setEnabled(false);
				unlockResolutionText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			graphicsSpinner.setEnabled(false);
			resolutionSpinner.setEnabled(false);
			unlockSettingText.setVisibility(View.VISIBLE);
			unlockResolutionText.setVisibility(View.GONE);
		}


	}

	/**
	 * Splits "WIDTHxHEIGHT" and multiplies, so "640x480" gives 307200. A null, malformed or
	 * one-part string throws and is swallowed, giving -1, which sorts before every real size.
	 */
	int parseArea(String s)
	{
		int area=-1;
		try
		{
			String[] parts=s.split("x");
			int w=Integer.parseInt(parts[0]);
			int h=Integer.parseInt(parts[1]);
			area=w*h;
		}
		catch (Exception ex)
		{

		}
		return area;
	}
	
	//Returns resolutions format (200x100?400x333)
	private String detectResolutions()
	{
		// Joins the supported preview sizes with '?' between entries and none after the last, for
		// example "640x480?320x240". It saves the string to CAMERA_RESOLUTIONS and releases the
		// camera at once. Stays null when openCamera returns null.
		String result=null;
		
		Camera camera = CameraActivity.openCamera();
		if (camera!=null)
		{
		    Camera.Parameters params=camera.getParameters();
		    List<Camera.Size> sizes=params.getSupportedPreviewSizes();
		    StringBuffer format=new StringBuffer();
		    for (int i=0; i<sizes.size(); i++)
		    {
		    	Camera.Size size = sizes.get(i);
		    	format.append(size.width+"x"+size.height+(i==sizes.size()-1?"":"?"));
		    }
		    saveResolutions(format.toString());
		    camera.release();
		    camera=null;
		    result = format.toString();
		}
		
		
		return result;
	}
	
	/**
	 * Sets RUN_ONCE, which unlocks quality on the next onResume. At level 1 it also sets
	 * RUN_ONCE_QUALITY_MED, which unlocks resolution, before opening CameraActivity. Reached from
	 * checkAndStart or from the warning dialog's run button.
	 */
	final void startCamera()
	{
		setRunOnce(this);
		int graphLevel=getGraphLevel(this);
		if (graphLevel==1)
		{
			setQualityMedRunOnce(this);
		}
		
		startActivity(new Intent(this, CameraActivity.class));
	}
	
	/** Get the rated time saved in preferences */
	public static long getRatedTime(Context context){
		SharedPreferences prefs = context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		// -1 means never stored; onClick_Start uses it to recognise the first tap.
		return prefs.getLong("CartoonCamera.ratedTime", -1L);
	}

	void saveSelectedResolution(String res)
	{
		SharedPreferences prefs=this.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
        SharedPreferences.Editor edit=prefs.edit();
        edit.putString("CAMERA_RES_SELECTED",res);
        edit.commit();
	}
	
	public static final String getResolutions(Context context)
	{
		final SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		return prefs.getString("CAMERA_RESOLUTIONS", null);
	}

	public static final int getGraphLevel(Context context)
	{
		final SharedPreferences prefs=context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		return prefs.getInt("GRAPH_LEVEL",0);
	}
	
	private ArrayList<CharSequence> parseResolutions(String format)
	{
		ArrayList<CharSequence> list=null;
		if (format!=null)
		{
			// The ? is escaped because split takes a regular expression, where a bare ? is a
			// quantifier.
			String[] all=format.split("\\?");
			
			list = new ArrayList<CharSequence>();
			for (int i=0; i<all.length; i++)
			{
				list.add(all[i]);
			}
			Collections.sort(list, new ResolutionComparator(this));
		}
		return list;
	}

	public static final String getSelectedResolution(Context context)
	{
		// Null until the user picks a resolution; CameraPreview then uses the smallest supported
		// size.
		return context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE).getString("CAMERA_RES_SELECTED", null);
	}

	void saveGraphLevel(int pos)
	{
		SharedPreferences prefs=this.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		SharedPreferences.Editor edit=prefs.edit();
		edit.putInt("GRAPH_LEVEL",pos);
		edit.commit();
	}
	
	/** Save the rated time to preferences */
	public static void saveRatedTime(Context context, long time){
		SharedPreferences prefs = context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("CartoonCamera.ratedTime", time);
		edit.commit();
	}
	
	/**
	 * Sets the given typeface on every row; the TextView cast needs spinner_item's root to be a
	 * TextView.
	 */
	private class TypefaceAdapter extends ArrayAdapter<CharSequence>
	{

		Typeface typeface;
		public TypefaceAdapter(Context context, int resource, Typeface tf) {
			super(context, resource);
			this.typeface=tf;
		}
		@Override
		public TextView getDropDownView(int position, View convertView,
				ViewGroup parent) {
			// Drop-down rows are built with super.getView, so they use the spinner_item layout
			// rather than the resource set by setDropDownViewResource.
			TextView view =  (TextView)super.getView(position, convertView, parent);
			view.setTypeface(typeface);
			return view;
		}
		
		@Override
			public TextView getView(int position, View convertView,
					ViewGroup parent) {
				TextView view =  (TextView)super.getView(position, convertView, parent);
				view.setTypeface(typeface);
				return view;
			}
	}

}
