/*
 * Shows a short toast of a string resource using the activity held by a
 * CameraActivity.FrameProcessor. As a Runnable, it can be handed to a thread with a Looper, which
 * Toast needs.
 */
package com.caltaro.cartooncamera;

import android.widget.Toast;

class ToastRunnable implements Runnable {

			final CameraActivity.FrameProcessor owner;
			final int messageId;

			ToastRunnable(CameraActivity.FrameProcessor owner, int messageId)
			{
				this.owner=owner;
				this.messageId=messageId;
			}
			@Override
			public void run() {
				Toast.makeText(owner.activity, messageId, Toast.LENGTH_SHORT).show();
			}
		}
