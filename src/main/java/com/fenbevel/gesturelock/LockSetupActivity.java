/*
 * Reuses LockActivity's screen and pattern view but replaces its check. The first drawn pattern is
 * held in mFirst, and the second either saves it as the lock LockActivity compares against or
 * resets the attempt.
 */
package com.fenbevel.gesturelock;

import com.torriza.connect.R;

import java.util.List;

/** The user draws a pattern twice; equal patterns are stored in "gestrue_lock"/"lock_key" and end with RESULT_OK. */
public class LockSetupActivity extends LockActivity {
	/**
	 * null while waiting for the first drawing.
	 */
	private String mFirst = null;

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		String s = LockPatternView.patternToString(pattern);
		if (mFirst == null) {
			mFirst = s;
			mTip.setText(R.string.pinlock_draw_again);
		} else if (mFirst.equals(s)) {
			getSharedPreferences("gestrue_lock", MODE_PRIVATE).edit().putString("lock_key", s).commit();
			setResult(RESULT_OK);
			finish();
		} else {
			// The patterns differ: nothing is stored and the user starts over.
			mFirst = null;
			mTip.setText(R.string.pinlock_differ);
		}
	}
}
