/*
 * Turns a user's drag on a SeekBar into CameraActivity's contrast value; programmatic changes are
 * ignored.
 */
package com.caltaro.cartooncamera;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final CameraActivity activity;
	
	SeekBarListener(CameraActivity activity)
	{
		this.activity=activity;
		
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser)
		{
			// Linear mapping with integer division: progress 0 gives 4, 50 gives 4+28=32 and 100
			// gives 60.
			activity.contrast=4+((progress*56)/100);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

}
