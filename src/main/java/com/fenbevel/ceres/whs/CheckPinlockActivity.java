/*
 * An activity that shares WHS's static lock flags. onStop marks the app as gone to the background
 * while the PIN lock is on. The next onResume clears that mark and opens LockActivity when a
 * gesture password exists.
 */
package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.content.Intent;

import com.fenbevel.gesturelock.LockActivity;

/** Like WHS.onResume/onStop: shows LockActivity when the app returns from the background while the PIN lock is on. */
public class CheckPinlockActivity extends Activity {
	@Override
	protected void onResume() {
		super.onResume();
		if (WHS.mAppRunInBackground && WHS.mPinlockEnabled && WHS.mGesturePwExist) {
			// Cleared first, so a later resume does not open the lock screen again until the app
			// has gone to the background once more.
			WHS.mAppRunInBackground = false;
			startActivity(new Intent(this, LockActivity.class));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (WHS.mPinlockEnabled && !WHS.SELF.isAppOnForeground())
			WHS.mAppRunInBackground = true;
	}
}
