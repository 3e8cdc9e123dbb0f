package com.caltaro.cartooncamera;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

	/**
	 * Decodes a drawable and scales it to exactly width x height.
	 */
	public static Bitmap load(Resources resources, int resId, int width, int height)
	{
		// At equal size createScaledBitmap may return the source itself, which then must not be
		// recycled.
		Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}
}
