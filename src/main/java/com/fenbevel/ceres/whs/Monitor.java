/*
 * Receives decoded video frames from a P2PDev through IAVListener and paints the newest one
 * stretched over the view; the state callbacks do nothing.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.velvalia.app02hd.IAVListener;

/** Shows a camera's video: draws the latest frame it was handed over the whole view. */
public class Monitor extends View implements IAVListener {
	/**
	 * Volatile because updateVFrame is called on the camera's video thread while onDraw reads the
	 * field on the UI thread.
	 */
	volatile Bitmap mFrame = null;

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateVFrame(Bitmap bmp, Object dev) {
		mFrame = bmp;
		// postInvalidate rather than invalidate, because the caller is not the UI thread.
		postInvalidate();
	}

	public void updateAVInfo(int codeInfo, Object dev, int errCode, int intValue) {}
	public void updateAVInfo2(int codeInfo, Object dev, int errCode, int intValue) {}

	@Override
	protected void onDraw(Canvas canvas) {
		// Read once into a local, so the null check and the draw see the same frame.
		Bitmap frame = mFrame;
		if (frame != null) {
			canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
