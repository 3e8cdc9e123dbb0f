/*
 * Shows the camera feed as a cartoon: preview frames go from PreviewFrameListener to a
 * FrameProcessor background task. The task turns each NV21 frame to match the display, runs OpenCV
 * edge detection, optional mean-shift colour smoothing and colour quantisation, and writes the
 * result into a bitmap that CameraDrawer paints. onResume opens the camera and attaches the
 * preview. onPause stops the task and releases the camera, preview and bitmap while holding the
 * same lock the task holds for each frame. A photo request only sets a flag, so the task itself
 * saves the next filtered frame as a JPEG.
 */
package com.caltaro.cartooncamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CameraActivity extends Activity {
    private SeekBar powerBar;
    private CameraPreview preview;
    private RelativeLayout previewContainer;
    /**
     * Read from MainActivity.getGraphLevel on each resume; 0 keeps the photo's colours with black
     * edges, 2 and 3 pick larger mean-shift radii, and any other non-zero value uses the smallest
     * radii.
     */
    private int effectMode = 0;
    CameraDrawer drawer;
    /**
     * Quantisation step for each colour channel: values are divided by it and multiplied back, so
     * with 16 a channel value of 203 becomes 12.6875, rounds to 13 and ends as 208.
     */
    int contrast = 16;
    FrameProcessor frameProcessor;
    /**
     * Sensor orientation in degrees; stays 90 when the camera info can't be read.
     */
    private int cameraOrientation = 90;
    private Camera camera;
    /**
     * Shared by onPause on the UI thread and FrameProcessor on its worker thread around the
     * camera, preview, drawer and bitmap.
     */
    private Object lock = new Object();
    /**
     * Set on the UI thread, then read and cleared by the worker after it finishes a frame.
     */
    boolean photoRequested = false;

    // loads the OpenCV native library
    static {
        try {
            // The error is swallowed so the class still loads even when the OpenCV native code is
            // absent.
            System.loadLibrary("opencv_java4");
        } catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Nothing is captured here; the worker saves the next bitmap it finishes.
     */
    private void requestPhotoSave() {
        photoRequested = true;
    }

    public void onClick_Photo(View view) {
        // From Android 6 on, writing to storage needs a runtime grant; without it, request code
        // 1002 is answered in onRequestPermissionsResult and this tap takes no photo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasWritePermission = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
            if (hasWritePermission) {
                requestPhotoSave();
            } else {
                int REQUEST_CODE = 1002;
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        } else {
            requestPhotoSave();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        if (hasCamera(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    // Only camera 0's orientation is read; a RuntimeException leaves the 90
                    // default in place.
                    Camera.getCameraInfo(0, info);
                    cameraOrientation = info.orientation;
                } catch (RuntimeException e) {
                }
            }


            powerBar = findViewById(R.id.seekPower);
            // Initial slider position; SeekBarListener receives this activity to react to changes.
            powerBar.setProgress(23);
            powerBar.setOnSeekBarChangeListener(new SeekBarListener(this));

            // The flag is stored before the dialog shows, so the dialog appears only on the first
            // launch on a device with a camera.
            if (!hasSeenInfoDialog(this)) {
                markInfoDialogShown();
                showInfoDialog();
            }

        } else {
            showMessageAndFinish("Camera not found.");
        }

    }

    /**
     * Dialog factory reached through showDialog; id 3 is the retry prompt after the storage
     * permission is refused, and any other id returns null.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        switch (id) {

            case 3:
                b.setTitle(R.string.permission_title);
                b.setIcon(android.R.drawable.ic_dialog_alert);
                b.setMessage(R.string.permission_msg_write);
                b.setPositiveButton(R.string.permission_again, new StoragePermissionListener(CameraActivity.this));
                b.setNegativeButton(R.string.permission_cancel, null);
                return b.create();
        }
        return null;
    }


    @Override
    public void onPause() {

        super.onPause();

        // Clearing the flag before taking the lock lets the worker's loop end after its current
        // frame instead of starting another.
        if (frameProcessor != null)
            frameProcessor.running = false;

        // Taking the lock waits for a frame in progress, so the camera, preview and bitmap are not
        // freed while the worker uses them.
        synchronized (lock) {
            if (frameProcessor != null) {
                Logger.log("onPause3");
                frameProcessor.running = false;
                frameProcessor = null;

            }

            if (camera != null) {
                // The callback is removed before release so no further frames reach
                // PreviewFrameListener.
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }

            if (preview != null && previewContainer != null) {
                previewContainer.removeView(preview);
                preview = null;
            }

            if (drawer != null) {
                // Dropping the drawer's bitmap makes its next draw show the loading text.
                drawer.bitmap = null;
                drawer = null;
            }

            System.gc();

        }
    }


    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1002:
                // When the permission is granted the user is only told to take the picture; the
                // earlier tap is not repeated. An empty result, as from a cancelled request,
                // counts as refused and shows dialog 3.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.take_picture, Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(3);
                }
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Re-read on each resume so a mode changed elsewhere applies to the next FrameProcessor.
        effectMode = MainActivity.getGraphLevel(this);


        // onPause leaves the camera null, so each resume opens it again and builds a new preview.
        if (camera == null) {
            camera = openCamera();
            if (camera == null) {
                showMessageAndFinish("Camera not found.");
            } else {
                drawer = findViewById(R.id.cameraDrawer);
                previewContainer = findViewById(R.id.camera_preview);
                // With this callback the camera fills only buffers queued through
                // addCallbackBuffer; the worker calls preview.addPreviewBuffer after each filtered
                // frame.
                camera.setPreviewCallbackWithBuffer(new PreviewFrameListener());
                preview = new CameraPreview(this, camera, cameraOrientation);
                // Added at index 0 with 1 by 1 layout params, so the raw preview takes almost no
                // space on screen.
                previewContainer.addView(preview, 0, new RelativeLayout.LayoutParams(1, 1));
            }
        }
    }


    private boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private int getPreviewRotation() {
        WindowManager wm = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        int degree = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }

        // Subtracts the display rotation from the sensor orientation. With a 90 degree sensor,
        // ROTATION_0 gives 90, ROTATION_90 gives 0, and ROTATION_270 gives (90 - 270 + 360) % 360
        // = 180.
        return (cameraOrientation - degree + 360) % 360;
    }

    private void markInfoDialogShown() {
        // Uses the same preferences file and key that hasSeenInfoDialog reads.
        SharedPreferences preferences = getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("DIALOG_AT_BEGG", true);
        editor.commit();
    }

    public void showInfoDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.info_camera);
        b.setPositiveButton(R.string.ok, null);
        b.show();
    }

    /**
     * Takes an NV21 frame of width by height and returns one of the same byte count. The Y plane
     * is transposed column by column, and the interleaved chroma pairs are transposed the same way
     * with each pair kept together. The result then goes through rotateYuv180 before it is
     * returned.
     */
    public static byte[] rotateYuv270(byte[] yuv, int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        int i = 0;
        int x = 0;
        int y = 0;
        int rotatedX = 0;
        int rotatedY = 0;
        int u_X_index = 0;
        int size = width * height;
        // NV21 has half as many chroma rows as luma rows; for a 640 by 480 frame the chroma area
        // starts at byte 307200 and holds 240 rows of 640 bytes.
        int half_height = height >> 1;

        // y edition
        for (x = 0; x < width; x++) {
            for (y = 0; y < height; y++) {
                frame[i++] = yuv[y * width + x];
            }
        }

        // U and V edition
        for (rotatedY = 0; rotatedY < width; rotatedY += 2) {
            // Each output chroma row restarts at the top of the source chroma plane and walks down
            // one column pair.
            u_X_index = size;

            for (rotatedX = 0; rotatedX < half_height; rotatedX++) {
                frame[i] = yuv[u_X_index + rotatedY];
                frame[i + 1] = yuv[u_X_index + rotatedY + 1];
                i += 2;
                u_X_index += width;
            }
        }

        return rotateYuv180(frame, width, height);
    }

    /**
     * Turns an NV21 frame a quarter turn clockwise into a new array of the same size; the result
     * is imageHeight wide and imageWidth tall.
     */
    public static byte[] rotateYuv90(byte[] data, int imageWidth,
                                     int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

        final int frameSize = imageWidth * imageHeight;

        // Rotate the Y luma
        int i = 0;
        for (int x = 0; x < imageWidth; x++) {
            // Each source column, read from bottom to top, becomes one output row.
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[i] = data[y * imageWidth + x];
                i++;
            }
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight * 3 / 2 - 1;

        // Stepping by two from the last column visits each interleaved chroma pair once for an
        // even width: with width 4, x is 3 and then 1.
        for (int x = imageWidth - 1; x > 0; x = x - 2) {

            for (int y = 0; y < imageHeight / 2; y++) {
                yuv[i] = data[(frameSize + (y * imageWidth) + x)];
                i--;
                yuv[i] = data[(frameSize + (y * imageWidth) + (x - 1))];
                i--;
            }
        }
        return yuv;
    }

    public static final boolean hasSeenInfoDialog(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("CARTOONPREFS", MODE_PRIVATE);
        return preferences.getBoolean("DIALOG_AT_BEGG", false);
    }

    /**
     * Half turn: the Y plane is copied in reverse byte order and the chroma pairs in reverse pair
     * order, with each pair keeping its byte order so the two colour channels don't swap.
     */
    private static byte[] rotateYuv180(byte[] yuv, int imageWidth,
                                       int imageHeight) {
        byte[] data = new byte[imageWidth * imageHeight * 3 / 2];

        int i = 0;
        int count = 0;
        for (i = imageWidth * imageHeight - 1; i >= 0; i--) {
            data[count] = yuv[i];
            count++;
        }
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth
                * imageHeight; i -= 2) {
            data[count++] = yuv[i - 1];
            data[count++] = yuv[i];
        }
        return data;
    }

    public static Camera openCamera() {
        Camera camera = null;
        try {
            // Returns null instead of throwing when the camera can't be opened, and onResume turns
            // that into a message and finish.
            camera = Camera.open();
        } catch (Exception e) {
        }
        return camera;
    }

    /**
     * Background task that filters the newest preview frame in a loop until running is cleared,
     * publishing the shared bitmap after each frame. Its size, rotation and filter radii are fixed
     * at construction.
     */
    class FrameProcessor extends AsyncTask<Void, Void, Void> {

        final CameraActivity activity = CameraActivity.this;

        public boolean running = false;
        private int width;
        private int height;
        private int spatialRadius;
        private int colorRadius;

        private int rotation;
        private Bitmap bitmap = null;
        /**
         * Newest frame handed over by the preview callback; the loop reads it without clearing it.
         */
        private byte[] pendingFrame = null;
        private byte[] frameData = null;
        /**
         * Holds the NV21 input and is then reused as the output of the edge or smoothing steps.
         */
        Mat yuvMat;
        Mat rgbMat = new Mat();
        /**
         * Set above 300000 pixels: 640 by 480 (307200) counts and 640 by 360 (230400) does not. It
         * adds a 2 by 2 dilation that thickens the edge lines.
         */
        boolean highRes = false;

        public FrameProcessor(int width, int height) {
            running = true;
            this.width = width;
            this.height = height;
            // Read only once, so a display rotation made after this task starts is not followed.
            rotation = getPreviewRotation();
            // A quarter turn swaps the frame's sides, so the output is height wide.
            boolean quarterTurn = rotation == 90 || rotation == 270;
            bitmap = Bitmap.createBitmap(quarterTurn ? this.height : this.width, quarterTurn ? this.width : this.height, Bitmap.Config.ARGB_8888);

            // The mean-shift radii grow with the mode; mode 0 never uses them.
            switch (effectMode) {
                case 2:
                    spatialRadius = 5;
                    colorRadius = 40;
                    break;
                case 3:
                    spatialRadius = 7;
                    colorRadius = 50;
                    break;
                default:
                    spatialRadius = 3;
                    colorRadius = 30;
                    break;
            }

            int pixNumber = width * height;
            if (pixNumber > 300000) {
                highRes = true;
            }

        }

        public void setFrame(byte[] data) {
            pendingFrame = data;
        }


        /**
         * Runs on the UI thread after each publishProgress and hands over the same bitmap object,
         * which the worker fills in place.
         */
        @Override
        protected void onProgressUpdate(Void... unused) {
            if (bitmap != null && drawer != null) {
                drawer.setNewBitmap(bitmap);
            }
        }

        @Override
        protected Void doInBackground(Void... unused) {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            while (running) {

                // Spins with yield until the first frame arrives.
                if (pendingFrame == null) {
                    Thread.yield();
                    continue;
                }
                frameData = pendingFrame;

                synchronized (lock) {
                    // Once onPause has cleared the preview, the frame is skipped.
                    if (preview == null || bitmap == null) {
                        continue;
                    }

                    // Rotation 0, or any value not listed, keeps the frame as captured.
                    switch (rotation) {
                        case 90:
                            frameData = rotateYuv90(frameData, width, height);
                            break;
                        case 180:
                            frameData = rotateYuv180(frameData, width, height);
                            break;
                        case 270:
                            frameData = rotateYuv270(frameData, width, height);
                            break;

                    }


                    // NV21 is seen as a single-channel image 1.5 times the height: Y rows first,
                    // then the interleaved VU rows, in the turned frame's size, which is the bitmap's.
                    // The previous pass's matrix is freed first.
                    if (yuvMat != null)
                        yuvMat.release();
                    yuvMat = new Mat(bitmap.getHeight() + bitmap.getHeight() / 2, bitmap.getWidth(), CvType.CV_8UC1);
                    // For a 640 by 480 preview turned 90 degrees the bitmap is 480 by 640, so this
                    // matrix is 960 rows of 480 bytes: 460800 bytes, which is 640 times 480 times
                    // 1.5.
                    yuvMat.put(0, 0, frameData);

                    if (effectMode == 0) {


                        // Mode 0 keeps the photo's colours: the frame becomes RGBA and only the
                        // edges are painted black.
                        Imgproc.cvtColor(yuvMat, rgbMat, Imgproc.COLOR_YUV2RGBA_NV21, 4);

                        if (highRes) {
                            Mat rgba = rgbMat.clone();
                            // Canny with thresholds 90 and 100 writes its edge mask into yuvMat,
                            // whose NV21 data is no longer needed.
                            Imgproc.Canny(rgbMat, yuvMat, 90, 100);
                            Imgproc.dilate(yuvMat, rgbMat, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2)));
                            // Pixels under the dilated mask turn black in the copy taken before
                            // edge detection.
                            rgba.setTo(new Scalar(0, 0, 0, 255), rgbMat);
                            // Dividing by contrast and multiplying back rounds each channel to a
                            // multiple of contrast, which flattens shading into bands.
                            Core.convertScaleAbs(rgba, rgbMat, 1 / (double) contrast, 0);
                            Core.convertScaleAbs(rgbMat, rgba, contrast, 0);
                            Utils.matToBitmap(rgba, bitmap);
                            rgba.release();
                        } else {
                            // Without dilation, the mask marks edges exactly as Canny found them.
                            Imgproc.Canny(rgbMat, yuvMat, 90, 100);
                            rgbMat.setTo(new Scalar(0, 0, 0, 255), yuvMat);
                            Core.convertScaleAbs(rgbMat, yuvMat, 1 / (double) contrast, 0);
                            Core.convertScaleAbs(yuvMat, rgbMat, contrast, 0);
                            Utils.matToBitmap(rgbMat, bitmap);
                        }

                    } else {
                        // Other modes work on three-channel RGB so pyrMeanShiftFiltering can
                        // flatten colour regions into yuvMat; the clone keeps the unsmoothed image
                        // for edge detection.
                        Imgproc.cvtColor(yuvMat, rgbMat, Imgproc.COLOR_YUV2RGB_NV21, 3);
                        if (highRes) {
                            Mat rgba = rgbMat.clone();
                            Imgproc.pyrMeanShiftFiltering(rgbMat, yuvMat, spatialRadius, colorRadius);

                            // Edges come from the unsmoothed copy and are painted black on the
                            // smoothed image.
                            Imgproc.Canny(rgba, rgbMat, 90, 100);
                            Imgproc.dilate(rgbMat, rgba, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2)));
                            yuvMat.setTo(new Scalar(0, 0, 0, 255), rgba);
                            Core.convertScaleAbs(yuvMat, rgba, 1 / (double) contrast, 0);
                            Core.convertScaleAbs(rgba, yuvMat, contrast, 0);
                            rgba.release();
                            // matToBitmap writes the three-channel result into the ARGB bitmap.
                            Utils.matToBitmap(yuvMat, bitmap);
                        } else {

                            Mat rgba = rgbMat.clone();
                            Imgproc.pyrMeanShiftFiltering(rgbMat, yuvMat, spatialRadius, colorRadius);

                            Imgproc.Canny(rgba, rgbMat, 90, 100);
                            rgba.release();
                            yuvMat.setTo(new Scalar(0, 0, 0, 255), rgbMat);
                            Core.convertScaleAbs(yuvMat, rgbMat, 1 / (double) contrast, 0);
                            Core.convertScaleAbs(rgbMat, yuvMat, contrast, 0);
                            Utils.matToBitmap(yuvMat, bitmap);
                        }

                    }

                    // Called once for each filtered frame, while the lock is held.
                    preview.addPreviewBuffer();

                    publishProgress();

                    // The photo is the filtered frame just published. It is saved on this worker
                    // thread while the lock is held, so onPause waits until the file is written.
                    if (photoRequested) {
                        photoRequested = false;
                        saveBitmap(bitmap);
                    }
                }
            }

            // Runs once the loop ends, dropping the buffers and releasing both native matrices.
            bitmap = null;
            frameData = null;
            pendingFrame = null;
            // Null when the loop ended before any frame was filtered.
            if (yuvMat != null)
                yuvMat.release();
            yuvMat = null;
            rgbMat.release();
            rgbMat = null;
            System.gc();
            return null;
        }

        private void saveBitmap(Bitmap bmp) {

            boolean saved = false;
            if (isSdCardMounted()) {
                // Saves to a Cartoon Camera folder under the public Pictures directory; if the
                // folder can't be made, opening the stream below throws and the failure toast is
                // shown.
                File storePath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cartoon Camera");
                storePath.mkdirs();
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String formatedDate = sdf.format(new Date());
                // Names use the time to the second, so two saves within one second share a name.
                File file = new File(storePath, "cartoon_" + formatedDate + ".jpg");
                try {


                    FileOutputStream fos = new FileOutputStream(file);
                    // Written as JPEG at quality 90, a format that keeps no alpha channel.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                    saved = true;

                } catch (Exception e) {
                    Logger.log("" + e.getMessage());
                }
                if (saved) {
                    // Scanning the file makes it visible to gallery apps.
                    MediaScannerConnection.scanFile(CameraActivity.this, new String[]{file.getPath()}, null, null);
                }
            }

            final int message = saved ? R.string.photo_saved_in_phone_gallery_ : R.string.unable_to_save_photo_in_phone_gallery;
            // The toast is posted to the UI thread, since this runs on the worker.
            runOnUiThread(new ToastRunnable(FrameProcessor.this, message));

        }

    }


    public void showMessageAndFinish(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }


    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Camera callback: drops frames until the preview reports a width and the drawer exists. It
     * creates and starts one FrameProcessor on the first usable frame, and afterwards only
     * replaces that processor's pending frame.
     */
    class PreviewFrameListener implements Camera.PreviewCallback {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (data == null) return;
            int width = preview.getCameraPreviewWidth();
            int height = preview.getCameraPreviewHeight();
            if (width == 0) return;
            if (drawer == null) return;
            if (frameProcessor != null) {
                frameProcessor.setFrame(data);
            } else {
                frameProcessor = new FrameProcessor(width, height);
                frameProcessor.setFrame(data);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The thread pool executor keeps this endless task off the serial executor
                    // that execute() uses from Honeycomb on, so other AsyncTasks aren't queued
                    // behind it.
                    frameProcessor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    frameProcessor.execute();
                }
            }

        }
    }

}
