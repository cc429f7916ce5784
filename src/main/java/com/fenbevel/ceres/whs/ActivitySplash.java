/*
 * Opens WHS as soon as the launcher activity is created, then finishes, so Back from WHS does not
 * come back here.
 */
package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The launcher: starts WHS and finishes. */
public class ActivitySplash extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, WHS.class));
		finish();
	}
}
