/*
 * Checks that the wallpaper engine's background bitmap follows the surface: after a 300x500
 * surface change and becoming visible it is loaded at 300x500, a surface destroy clears it, and
 * the next surface change alone, at 480x200, loads it again at the new size.
 */
package com.caltaro.cartooncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraWallpaperServiceTest {

	@Test
	public void backgroundIsLoadedAtTheSurfaceSizeAgainAfterEachDestroy() {
		WallpaperService.Engine engine = Robolectric.setupService(CameraWallpaperService.class).onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();

		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 300, 500);
		engine.onVisibilityChanged(true);
		Bitmap background = ReflectionHelpers.getField(engine, "background");
		assertEquals(300, background.getWidth());
		assertEquals(500, background.getHeight());

		// The bitmap is read by reflection from the field named background, so that name must stay
		// as it is.
		engine.onSurfaceDestroyed(holder);
		assertNull(ReflectionHelpers.getField(engine, "background"));
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 200);
		background = ReflectionHelpers.getField(engine, "background");
		assertEquals(480, background.getWidth());
		assertEquals(200, background.getHeight());
	}
}
