package com.fenbevel.ceres.whs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.velvalia.app02hd.IAVListener;

public class Monitor extends View implements IAVListener {
	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void updateVFrame(Bitmap bmp, Object dev) {}
	public void updateAVInfo(int codeInfo, Object dev, int errCode, int intValue) {}
	public void updateAVInfo2(int codeInfo, Object dev, int errCode, int intValue) {}
}
