/*
 * In onCreate, registers a Monitor on the chosen P2PDev, marks the camera as in live view and
 * starts its stream; onDestroy undoes each step in reverse. The static ms_self lets quit close the
 * open screen from elsewhere.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenbevel.ceres.whs.Monitor;
import com.fenbevel.ceres.whs.WHS;

/**
 * A camera's video in a Monitor: extra "index" is the camera in WHS.ms_devs; "LiveViewType" 2 plays back
 * channel "CamIndex" from "PlaybackTime" (ms), else live. The stream stops when the screen closes.
 */
public class ActivityLiveView extends Activity {
	// the camera the wizard opened
	public static P2PDev wizard_curCamera = null;
	/**
	 * The screen created last. onDestroy clears it only while it still holds that screen, so an
	 * older screen's destroy never drops a newer screen's reference.
	 */
	private static ActivityLiveView ms_self = null;
	private P2PDev mCam;
	private Monitor mMonitor;

	public static void quit() {
		if (ms_self != null) {
			ms_self.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ms_self = this;
		mMonitor = new Monitor(this, null);
		setContentView(mMonitor);
		Intent in = getIntent();
		mCam = WHS.ms_devs.get(in.getIntExtra("index", 0));
		mCam.m_bEnterLiveView = true;
		mCam.regAVListener(mMonitor);
		WizardWifiSetup.start(this, mCam);
		// PlaybackTime in ms becomes whole seconds for startAV, so 90500 gives 90.
		mCam.startAV(in.getIntExtra("LiveViewType", 1), in.getIntExtra("CamIndex", 0), (int) (in.getLongExtra("PlaybackTime", 0) / 1000));
	}

	@Override
	protected void onDestroy() {
		mCam.unregAVListener(mMonitor);
		mCam.stopAV();
		mCam.m_bEnterLiveView = false;
		if (ms_self == this) {
			ms_self = null;
		}
		super.onDestroy();
	}
}
