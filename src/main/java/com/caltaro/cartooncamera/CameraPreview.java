/*
 * Shows a camera's live preview on a SurfaceView and keeps one frame-sized byte buffer for the
 * camera's callback-buffer queue. When the surface is created, it sets auto white balance, auto
 * scene mode and a focus mode where the camera supports them. It then picks a preview size,
 * applies the parameters and starts the preview. Finally it sizes the buffer from the size the
 * camera reports. surfaceChanged repeats only that size check, and surfaceDestroyed drops the
 * buffer.
 */
package com.caltaro.cartooncamera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
    private SurfaceHolder holder;    
    private Camera camera;    
    private Context context;
    private int cameraOrientation;
    private int previewWidth, previewHeight;
    /**
     * Holds one preview frame; null until updatePreviewSize allocates it, and null again after
     * surfaceDestroyed.
     */
    public byte[] previewBuffer=null;

    
    public CameraPreview(Context context, Camera camera,int cameraOrientation) {
        super(context);
        this.context=context;
        this.camera = camera;
        this.cameraOrientation=cameraOrientation;    
        this.holder = getHolder();
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
       
    }

    /**
     * Reads back the size the camera actually uses and reallocates only when it differs from the
     * cached width and height. Those start at 0, so the first real size always allocates.
     */
    private void updatePreviewSize()
    {
        Camera.Parameters parameters = camera.getParameters();        
        Camera.Size size = parameters.getPreviewSize();
        if (size.width!=previewWidth || size.height!=previewHeight)
        {
        	previewWidth=size.width;
        	previewHeight=size.height;

        	Logger.log("cameraPreview actual w="+previewWidth+" h="+previewHeight);
        	
        	// Bytes per pixel can be fractional: a 12-bit format such as NV21 gives 1.5, so
        	// 640x480 needs 460800 bytes.
        	float colorsCount=ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())/8f;
        	previewBuffer = new byte[(int)(previewWidth*previewHeight*colorsCount)];
        	addPreviewBuffer();
        }    	
    }
    
    public void addPreviewBuffer()
    {
    	// Ignored until a buffer exists, which includes after surfaceDestroyed.
    	if (camera!=null && previewBuffer!=null)
    		camera.addCallbackBuffer(previewBuffer);
    }
    
    public int getCameraPreviewHeight()
    {
    	return previewHeight;
    }
    
    public int getCameraPreviewWidth()
    {
    	return previewWidth;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    	updatePreviewSize();
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, configure the camera and start the preview on it.
        Camera.Parameters parameters = camera.getParameters();        

        // These lists can be null when the camera lacks the feature, so each is checked before
        // use.
        List<String> whiteBalance = parameters.getSupportedWhiteBalance();
        if (whiteBalance!=null)
        {
            if (whiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
            	parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        }
        List<String> sceneModes=parameters.getSupportedSceneModes();
        if (sceneModes!=null)
        {
        	if (sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO))
        		parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        }
        
        List<String> focus = parameters.getSupportedFocusModes();
        
        

		// From Gingerbread on, continuous-video focus is preferred over auto focus; the camera
		// default stays when neither is listed.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
			if (focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}
		else
		{
	        
	        if (focus.contains(Camera.Parameters.FOCUS_MODE_AUTO))
	        {
	        	parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	        }
		}
        
        WindowManager wm = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
  
        int w,h;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
        	Point size = new Point();
        	display.getSize(size);
        	w = size.x;
        	h = size.y;
        }
        else
        {

        	w = display.getWidth();
        	h = display.getHeight();
        	
        }
        Camera.Size bestSize=null;
        // -1 means no usable request, as when nothing is saved or the saved string fails to parse;
        // then only the smallest-area rule decides.
        int reqWidth=-1;
        int reqHeight=-1;
        String resolution=MainActivity.getSelectedResolution(context);
        if (resolution!=null)
        {
        	try
        	{
        		String[]parts=resolution.split("x");
        		reqWidth=Integer.parseInt(parts[0]);
        		reqHeight=Integer.parseInt(parts[1]);

        	}
        	catch (Exception ex)
        	{

        	}
        }
        
        List<Camera.Size>sizes=parameters.getSupportedPreviewSizes();
        Logger.log("cameraPreview selected="+reqWidth+"x"+reqHeight);
        for (Camera.Size size:sizes)
        {
        	Logger.log("Checking..."+size.width+"x"+size.height);
        	if (bestSize==null || (size.width*size.height < bestSize.width*bestSize.height))
        	{
        		bestSize=size;
        	}
        	if (reqWidth!=-1 && reqHeight!=-1)
        	{
        		// An exact match overrides the smallest-size pick and ends the scan. Example: with
        		// 1280x720, 640x480 and 320x240 supported, "640x480" gives 640x480, while
        		// "800x600" finds no match and 320x240 wins.
        		if (size.width==reqWidth && size.height==reqHeight)
        		{
        			bestSize=size;
        			break;
        		}
        	}
        }

        Logger.log("Runing with="+bestSize.width+"x"+bestSize.height);

    	parameters.setPreviewSize(bestSize.width,bestSize.height);
    	camera.setParameters(parameters);
    	
        try {
        	
            camera.setPreviewDisplay(holder);                        
            camera.startPreview();
            // Called after startPreview so the buffer matches the size the camera settled on.
            updatePreviewSize();
        } catch (IOException e) {
            Logger.log("Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) 
    {        
    	// Only the buffer reference is cleared; the camera is neither stopped nor released here.
    	previewBuffer=null;
    }   
    
}
