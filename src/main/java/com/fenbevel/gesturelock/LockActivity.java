/*
 * Checks a drawn pattern against the one LockSetupActivity stored under "gestrue_lock"/"lock_key".
 * LockPatternView calls onPatternDetected when the finger lifts: a mismatch shows a tip and keeps
 * the screen open, and a match finishes it. When the screen is started with a "gateway" extra, a
 * match also looks that DID up in the saved "WHS"/"gateway_list" array and returns its password as
 * the result.
 */
package com.fenbevel.gesturelock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fenbevel.ceres.whs.JSONSharedPreferences;
import com.torriza.connect.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The unlock screen: the stored pattern finishes it, another is refused. Started by WHS for a
 * gateway (MSG_GESTURE_UNLOCK, extra "gateway" = the page's JSON {"did"}), it returns that gateway's
 * "did" and its saved password as "pw".
 */
public class LockActivity extends Activity implements LockPatternView.OnPatternListener {
	/**
	 * Protected, so LockSetupActivity can show its own tips in the same view.
	 */
	protected TextView mTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock);
		mTip = (TextView) findViewById(R.id.lock_tip);
		((LockPatternView) findViewById(R.id.lock_view)).setOnPatternListener(this);
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// With no pattern stored, getString returns its default null, so no drawn pattern matches.
		if (!LockPatternView.patternToString(pattern).equals(getSharedPreferences("gestrue_lock", MODE_PRIVATE).getString("lock_key", null))) {
			mTip.setText(R.string.pinlock_wrong);
			return;
		}
		String gateway = getIntent().getStringExtra("gateway");
		if (gateway != null) {
			try {
				String did = new JSONObject(gateway).getString("did");
				JSONArray list = JSONSharedPreferences.loadJSONArray(this, "WHS", "gateway_list");
				// Every entry with the DID sets the result, so the last duplicate wins. With no
				// match the result stays at the default RESULT_CANCELED.
				for (int i = 0; i < list.length(); i++)
					if (did.equals(list.getJSONObject(i).getString("did")))
						setResult(RESULT_OK, new Intent().putExtra("did", did).putExtra("pw", list.getJSONObject(i).getString("password")));
			} catch (JSONException e) {
				// A malformed extra or list still finishes the screen, with no result set.
				e.printStackTrace();
			}
		}
		// Reached for every correct pattern, with or without a gateway.
		finish();
	}

	/** Back leaves the app locked in the background; as the gateway unlock it cancels. */
	@Override
	public void onBackPressed() {
		// Without a gateway this is the app-wide lock, so Back sends the task to the background
		// instead of revealing the screen below.
		if (getIntent().getStringExtra("gateway") == null) {
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}
}
