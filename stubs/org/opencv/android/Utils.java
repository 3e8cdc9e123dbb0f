/*
 * Stand-in for OpenCV's Android bitmap bridge, whose published build runs only on a device.
 * Only the member the app calls: it copies an 8-bit RGB or RGBA Mat into a bitmap's pixels.
 */
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Mat;

public class Utils {

    /**
     * No size check, unlike OpenCV, which throws on mismatch.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0, p = 0; i < pixels.length; i++, p += channels) {
            int alpha = channels == 4 ? data[p + 3] & 0xff : 0xff;
            pixels[i] = Color.argb(alpha, data[p] & 0xff, data[p + 1] & 0xff, data[p + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
