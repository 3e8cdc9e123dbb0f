/*
 * Paints the latest filtered camera bitmap stretched over the whole view, or a black screen with a
 * centred loading message while no bitmap is set. The frame task passes it bitmaps through
 * setNewBitmap on the UI thread, and the activity clears the bitmap field directly on pause.
 */
package com.caltaro.cartooncamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.SurfaceView;

public class CameraDrawer extends SurfaceView {
    public Bitmap bitmap = null;
    /**
     * Reused on every draw; only right and bottom change, so left and top stay 0.
     */
    private Rect srcRect = new Rect(0, 0, 0, 0);
    private Rect dstRect = new Rect(0, 0, 0, 0);
    Paint textPaint;
    String loadingText;

    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }

    private void init (){
        loadingText = getResources().getString(R.string.loading_camera_);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(dpToPx(25));
        textPaint.setTextAlign(Paint.Align.CENTER);
        // A SurfaceView skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public CameraDrawer(Context context) {
        super(context);
        init ();
    }

    public CameraDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init ();
    }

    public CameraDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init ();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            srcRect.right = bitmap.getWidth();
            srcRect.bottom = bitmap.getHeight();
            dstRect.right = getWidth();
            dstRect.bottom = this.getHeight();
            // The source and destination sizes are set separately, so the image is stretched to
            // the view without keeping its aspect ratio.
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        } else {
            canvas.drawColor(Color.BLACK);
            // The text's baseline sits at the vertical centre.
            canvas.drawText (loadingText, getWidth()/2, getHeight()/2, textPaint);
        }
    }

    public void setNewBitmap(Bitmap bmp) {
        bitmap = bmp;
        this.invalidate();
    }


}
