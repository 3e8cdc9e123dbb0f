/*
 * Stores the resolution string picked in the spinner as CAMERA_RES_SELECTED, which CameraPreview
 * and checkAndStart read.
 */
package com.caltaro.cartooncamera;

import android.view.View;
import android.widget.AdapterView;

class ResolutionSelectListener implements AdapterView.OnItemSelectedListener {

	final MainActivity activity;
	
	ResolutionSelectListener(MainActivity activity)
	{
		this.activity=activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i,
			long l) {
		// The items are the strings split from the saved size list in onCreate, so the String cast
		// holds.
		String value=(String)adapterView.getAdapter().getItem(i);
		activity.saveSelectedResolution(value);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		
	}
	
}
