package com.velvalia.app02hd;

import android.app.Activity;

public class ActivityLiveView extends Activity {
	public static P2PDev wizard_curCamera = null;

	public static void quit() {}
}
