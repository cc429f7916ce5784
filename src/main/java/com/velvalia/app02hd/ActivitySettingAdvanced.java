/*
 * Builds two text fields with OK buttons in code, and each button sends its text as a 32-byte IO
 * control over the camera's session. The camera's replies arrive on its connection thread through
 * onRecvIOCtrlData, which switches to the UI thread before reacting. The listener is registered in
 * onCreate and removed in onDestroy.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenbevel.ceres.whs.WHS;
import com.torriza.connect.R;

/**
 * A camera's advanced settings, opened once its admin password was accepted (extra "P2PDev_index", the
 * camera in WHS.ms_devs): a new security code (IO control 21, reply 22) and a new admin password (49, reply
 * 50), each up to 32 bytes. An accepted security code goes to WHS as
 * MSG_P2P_CAMERA_NEW_SECURITY_CODE and MSG_CAMERA_MODIFY_SECURITY_CODE.
 */
public class ActivitySettingAdvanced extends Activity implements IRecvIOCtrlListener {
	private P2PDev mCam;
	/**
	 * The code typed for type 21, kept until its reply so an accepted code can be stored; a second
	 * send before the reply replaces it.
	 */
	private String mNewSecurityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCam = WHS.ms_devs.get(getIntent().getIntExtra("P2PDev_index", 0));
		mCam.regRecvIOCtrlListener(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addSetting(layout, R.string.adv_new_security_code, 21);
		addSetting(layout, R.string.adv_new_admin_passwd, 49);
		setContentView(layout);
	}

	private void addSetting(LinearLayout layout, int hint, final int ioType) {
		final EditText edt = new EditText(this);
		edt.setHint(hint);
		Button btn = new Button(this);
		btn.setText(R.string.btn_ok);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				byte[] value = edt.getText().toString().getBytes();
				// A fixed 32-byte field: shorter text is zero-padded and longer text is cut, so 40
				// bytes send only the first 32.
				byte[] data = new byte[32];
				System.arraycopy(value, 0, data, 0, Math.min(value.length, 32));
				if (ioType == 21) {
					mNewSecurityCode = edt.getText().toString();
				}
				// A negative result means there is no session. Any reply comes later through
				// onRecvIOCtrlData.
				if (mCam.sendIOCtrl_outer(ioType, data, data.length) < 0) {
					Alert.showToast(ActivitySettingAdvanced.this, getString(R.string.camera_connect_failed));
				}
			}
		});
		layout.addView(edt);
		layout.addView(btn);
	}

	public void onRecvIOCtrlData(final int codeInfo, Object dev, final byte[] data) {
		// Other IO control replies from the same camera belong to other listeners.
		if (codeInfo != 22 && codeInfo != 50) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				// The reply's first byte is 0 when the camera accepted the change.
				if (data[0] != 0) {
					Alert.showToast(ActivitySettingAdvanced.this, getString(R.string.adv_setting_failed));
				} else if (codeInfo == 50) {
					Alert.showToast(ActivitySettingAdvanced.this, getString(R.string.password_ok));
				} else {
					// Updates the camera object, so conn logs in with the new code the next time
					// it connects.
					mCam.view_pwd = mNewSecurityCode;
					WHS.getHandler().obtainMessage(WHS.MSG_P2P_CAMERA_NEW_SECURITY_CODE, mNewSecurityCode).sendToTarget();
					WHS.getHandler().obtainMessage(WHS.MSG_CAMERA_MODIFY_SECURITY_CODE, mNewSecurityCode).sendToTarget();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		mCam.unregRecvIOCtrlListener(this);
		super.onDestroy();
	}
}
