/*
 * Live wallpaper that draws one bitmap from the wall drawable at the surface's top-left corner.
 * Each engine loads the bitmap when a surface size is first reported, or again after the surface
 * was destroyed. It redraws the bitmap after loading and whenever the wallpaper becomes visible. A
 * lock keeps drawing and loading from touching the bitmap at the same time.
 */
package com.caltaro.cartooncamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class CameraWallpaperService extends WallpaperService {

    private class CartoonEngine extends Engine {
        private int width;
        private int height;
        private Paint paint = new Paint();
        private Bitmap background;
        private Object lock = new Object();
        private int loadRequest;


        public CartoonEngine() {
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(10f);
        }

        private void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;
            try {
                // lockCanvas can return null, as when the surface isn't ready; then nothing is
                // drawn or posted.
                c = holder.lockCanvas();
                synchronized (lock) {
                    if (c != null && background != null) {
                        c.drawBitmap(background, 0, 0, paint);
                    }
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
        }


        @Override
        public void
        onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.width = width;
            this.height = height;

            if (background == null) {
                // Loads only when no bitmap is held, so a later size change keeps the bitmap made
                // for the first size.
                loadBackground(loadRequest);
            }

            super.onSurfaceChanged(holder, format, width, height);
        }


        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the bitmap makes the next onSurfaceChanged load it again.
            background = null;
            System.gc();
        }


        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                drawFrame();
            }
        }

        private void loadBackground(int request) {
            synchronized (lock) {
                Logger.log("Loading bitmap w=" + width + " h=" + height);
                // Loaded at the current surface width and height, which onSurfaceChanged sets just
                // before calling this.
                background = BitmapLoader.load(getResources(), R.drawable.wall, width, height);
            }
            drawFrame();
        }
    }

    @Override
    public Engine onCreateEngine() {
        return new CartoonEngine();
    }

}
