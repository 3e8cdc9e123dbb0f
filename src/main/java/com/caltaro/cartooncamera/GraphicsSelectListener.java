/*
 * Persists the quality level chosen in a spinner by passing the selected position to
 * MainActivity.saveGraphLevel.
 */
package com.caltaro.cartooncamera;

import android.view.View;
import android.widget.AdapterView;

class GraphicsSelectListener implements android.widget.AdapterView.OnItemSelectedListener {

	final MainActivity activity;
	
	GraphicsSelectListener(MainActivity activity)
	{
		this.activity=activity;
	}
	
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view,
				int i, long l) {
			// The position is stored as-is, so the order of the spinner items defines the level
			// numbers.
			activity.saveGraphLevel(i);
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
			
		}
		
	}
