package com.velvalia.app02hd;

import android.app.Activity;
import android.os.Bundle;

import com.fenbevel.ceres.whs.WHS;

public class ActivityLiveView extends Activity {
	public static P2PDev wizard_curCamera = null;

	public static void quit() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WizardWifiSetup.start(this, WHS.ms_devs.get(getIntent().getIntExtra("index", 0)));
	}
}
