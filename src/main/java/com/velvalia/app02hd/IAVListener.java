/*
 * Callbacks a P2PDev makes on its worker threads: a decoded frame, or a state code with its error
 * code.
 */
package com.velvalia.app02hd;

import android.graphics.Bitmap;

public interface IAVListener {
	void updateVFrame(Bitmap bmp, Object dev);

	void updateAVInfo(int codeInfo, Object dev, int errCode, int intValue);

	void updateAVInfo2(int codeInfo, Object dev, int errCode, int intValue);
}
