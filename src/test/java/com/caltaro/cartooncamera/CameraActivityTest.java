/*
 * Drives the camera screen under Robolectric with a shadow camera. Each test starts the activity,
 * feeds the preview callback a synthetic frame and waits on the main looper for the result, then
 * checks what the drawer, dialogs, toasts or saved files show. A frame travels from the shadow
 * camera's callback into the activity's frame processor task and comes back as the drawer's
 * bitmap. The tests read private state (the camera, the lock, the processor's matrices) by
 * reflection or direct field access, and expect a pause to drop the processor and release the
 * camera.
 */
package com.caltaro.cartooncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	/**
	 * The preview size the activity is expected to pick for an 800x480 surface; frames, bitmaps
	 * and saved photos are all checked against it.
	 */
	private static final int WIDTH = 320, HEIGHT = 240;

	private ActivityController<CameraActivity> controller;
	private CameraActivity activity;

	/**
	 * Runs before each test: one camera mounted at 90 degrees, a display turned to 90 degrees and
	 * the camera feature reported present, so the activity opens a camera and draws in landscape
	 * unless a test overrides one of these.
	 */
	@Before
	public void deviceInLandscape() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	/**
	 * Surface callbacks are called by hand on the preview, the first child of the camera
	 * container, so the camera is opened and sized before any frame is sent; the assertion pins
	 * the chosen preview width at 320 for an 800x480 surface.
	 */
	private void startCamera() {
		controller = Robolectric.buildActivity(CameraActivity.class).setup();
		activity = controller.get();
		RelativeLayout container = activity.findViewById(R.id.camera_preview);
		CameraPreview preview = (CameraPreview) container.getChildAt(0);
		preview.surfaceCreated(preview.getHolder());
		preview.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 800, 480);
		assertEquals(WIDTH, preview.getCameraPreviewWidth());
	}

	/**
	 * Reads the activity's private field named camera by reflection, so renaming that field breaks
	 * these tests.
	 */
	private Camera camera() {
		return ReflectionHelpers.getField(activity, "camera");
	}

	/** A dark frame with a bright square in the middle and neutral colour. */
	private static byte[] squareFrame() {
		// A luminance plane of 320*240 = 76800 bytes followed by half as many colour bytes, 115200
		// in total; the bright square spans x 100 to 219 and y 60 to 179, a 120-pixel square
		// centred on (160, 120).
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
				frame[y * WIDTH + x] = (byte) (x >= 100 && x < 220 && y >= 60 && y < 180 ? 200 : 50);
		// Every colour byte is 128, so only brightness varies across the frame.
		for (int i = WIDTH * HEIGHT; i < frame.length; i++)
			frame[i] = (byte) 128;
		return frame;
	}

	/**
	 * Polls up to 3000 times with a 10 ms sleep, about 30 seconds, running queued main-looper work
	 * each round so results posted from the background task reach the views; the last assertion
	 * fails the test if the condition never became true.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	private int[] filteredPixels(int level, int width) throws InterruptedException {
		// The quality level is saved before the activity is built so it is read at startup; commit
		// writes synchronously.
		RuntimeEnvironment.getApplication().getSharedPreferences("CARTOONPREFS", 0).edit().putInt("GRAPH_LEVEL", level).commit();
		startCamera();
		CameraDrawer drawer = activity.findViewById(R.id.cameraDrawer);
		// Before any frame arrives the drawer has no bitmap and shows the loading text, and
		// callback buffers have already been handed to the camera.
		assertNull(drawer.bitmap);
		assertEquals(activity.getString(R.string.loading_camera_), drawer.loadingText);
		assertFalse(shadowOf(camera()).getAddedCallbackBuffers().isEmpty());
		SeekBar seekBar = activity.findViewById(R.id.seekPower);
		// Moves the power seek bar to 50 as if by the user, before the frame is processed.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
		try {
			shadowOf(camera()).invokePreviewCallback(squareFrame());
			idleUntil(() -> drawer.bitmap != null);
			Bitmap bitmap = drawer.bitmap;
			assertEquals(width, bitmap.getWidth());
			int[] pixels = new int[WIDTH * HEIGHT];
			// Stride is the bitmap width and the row count is 76800 / width, so a 320-wide
			// landscape bitmap is read as 240 rows and a 240-wide portrait one as 320 rows; the
			// array length is the same either way.
			bitmap.getPixels(pixels, 0, width, 0, 0, width, WIDTH * HEIGHT / width);
			// Each pass frees the frame matrix of the pass before
			Object lock = ReflectionHelpers.getField(activity, "lock");
			// The matrix is read under the activity's own lock, then the loop waits until a later
			// pass has replaced it, after which the old one must be empty.
			Mat first;
			synchronized (lock) {
				first = activity.frameProcessor.yuvMat;
			}
			idleUntil(() -> {
				synchronized (lock) {
					return activity.frameProcessor.yuvMat != first;
				}
			});
			assertTrue(first.empty());
			return pixels;
		} finally {
			// The camera reference is taken before pausing so the released check runs on the same
			// object the activity held.
			Camera camera = camera();
			controller.pause();
			assertNull(activity.frameProcessor);
			assertTrue(shadowOf(camera).isReleased());
		}
	}

	/**
	 * Checks the cartoon look on landscape-ordered pixels: the square's centre (160, 120) and a
	 * background point (20, 20) are non-black with red and green on multiples of 32; points near
	 * opposite corners of each region match those samples, so each region is one flat colour; the
	 * square is redder; and some pixel in x 97 to 102 on row 120, across the square's left border
	 * at x 100, is black.
	 */
	private static void assertCartoon(int[] pixels) {
		int inside = pixels[120 * WIDTH + 160], outside = pixels[20 * WIDTH + 20];
		for (int pixel : new int[]{inside, outside}) {
			assertNotEquals(Color.BLACK, pixel);
			assertEquals(0, Color.red(pixel) % 32);
			assertEquals(0, Color.green(pixel) % 32);
		}
		assertEquals(inside, pixels[65 * WIDTH + 105]);
		assertEquals(inside, pixels[174 * WIDTH + 214]);
		assertEquals(outside, pixels[230 * WIDTH + 310]);
		assertTrue(Color.red(inside) > Color.red(outside));
		boolean edge = false;
		for (int x = 97; x <= 102; x++)
			edge |= pixels[120 * WIDTH + x] == Color.BLACK;
		assertTrue(edge);
	}

	@Test
	public void framesAreDrawnAsACartoonAtTheSavedQuality() throws InterruptedException {
		// At level 0 the camera info dialog appears; after the dialog record is reset, level 2
		// gives the same look with no dialog.
		assertCartoon(filteredPixels(0, WIDTH));
		assertEquals(activity.getString(R.string.info_camera), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.reset();
		assertCartoon(filteredPixels(2, WIDTH));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void inPortraitTheFrameIsTurnedAQuarter() throws InterruptedException {
		// With the display at rotation 0 the bitmap comes out HEIGHT wide, 240 by 320.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		int[] pixels = filteredPixels(0, HEIGHT);
		// Turned clockwise, the frame's (x, y) lands at (HEIGHT - 1 - y, x)
		int[] unturned = new int[WIDTH * HEIGHT];
		// Example: frame point (0, 0) is read from bitmap row 0, column 239, and (319, 239) from
		// row 319, column 0.
		for (int y = 0; y < HEIGHT; y++)
			for (int x = 0; x < WIDTH; x++)
				unturned[y * WIDTH + x] = pixels[x * HEIGHT + HEIGHT - 1 - y];
		assertCartoon(unturned);
	}

	@Test
	public void pauseBeforeAnyFrameIsFilteredEndsTheTaskCleanly() throws InterruptedException {
		startCamera();
		final CameraActivity.FrameProcessor processor;
		// Holding the activity's lock across the frame and the pause means any step of the
		// processing task that takes the same lock waits until pause has run.
		synchronized (ReflectionHelpers.<Object>getField(activity, "lock")) {
			shadowOf(camera()).invokePreviewCallback(squareFrame());
			processor = activity.frameProcessor;
			controller.pause();
		}
		// The task must then finish normally rather than be cancelled, and leave its RGB matrix
		// cleared.
		idleUntil(() -> processor.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(processor.isCancelled());
		assertNull(processor.rgbMat);
	}

	@Test
	public void noCameraShowsAToastAndFinishes() {
		// Overrides the setup's camera feature; only create is run, and the activity must toast
		// the literal text and finish.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).create().get();
		assertEquals("Camera not found.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void photoTapSavesTheNextFrameAsJpeg() throws InterruptedException {
		// Storage is mounted and write permission granted so the photo tap saves without asking
		// first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		startCamera();
		// The tap comes before the frame, so the frame that follows is the one saved; any toast
		// ends the wait.
		activity.findViewById(R.id.photo).performClick();
		try {
			shadowOf(camera()).invokePreviewCallback(squareFrame());
			idleUntil(() -> ShadowToast.getLatestToast() != null);
		} finally {
			controller.pause();
		}
		assertEquals(activity.getString(R.string.photo_saved_in_phone_gallery_), ShadowToast.getTextOfLatestToast());
		// Exactly one file must land in the Pictures subfolder, named cartoon_ plus eight digits,
		// an underscore and six digits, and it must decode at the unrotated 320x240 frame size.
		File[] photos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Cartoon Camera").listFiles();
		assertEquals(1, photos.length);
		assertTrue(photos[0].getName().matches("cartoon_\\d{8}_\\d{6}\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(photos[0].getPath());
		assertEquals(WIDTH, saved.getWidth());
		assertEquals(HEIGHT, saved.getHeight());
	}

	@Test
	public void photoWithoutStoragePermissionAsksAndRefusalShowsDialog() {
		// Pausing first keeps frames out of the way; without storage permission the photo tap
		// issues a request with code 1002.
		startCamera();
		controller.pause();
		activity.findViewById(R.id.photo).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1002, request.requestCode);

		// A denial shows the write-permission dialog, whose positive button issues a fresh
		// request; a later grant only toasts the take-picture hint.
		activity.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.permission_msg_write), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(request != shadowOf(activity).getLastRequestedPermission());

		activity.onRequestPermissionsResult(1002, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(activity.getString(R.string.take_picture), ShadowToast.getTextOfLatestToast());
	}
}
