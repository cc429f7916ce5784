/*
 * Drives the Wi-Fi step from camera events. The constructor registers for AV events and IO-control
 * replies. It asks for the network list at once if the camera is already connected, and otherwise
 * waits for AV event code 5007. Replies reach onRecvIOCtrlData and are handled on the UI thread: a
 * list reply opens the network dialog, a pick opens the password dialog, and its OK sends the set
 * request.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.fenbevel.ceres.whs.WHS;
import com.p2p.extend.Ex_SWifiAp;
import com.torriza.connect.R;

/**
 * The camera wizard's Wi-Fi step, over live view of the camera the wizard found (ActivityLiveView.wizard_curCamera):
 * once the camera is connected it is asked for the Wi-Fi networks it sees; the user picks the home network and types
 * its password; the camera takes them; then DlgWait0 counts down (WHS.b_Wizard_running set) and ends the wizard.
 * IO controls (reply type = request + 1): LISTWIFIAP_REQ, 4 zero bytes → count (4, little-endian) and count
 * Ex_SWifiAp records; SETWIFI_REQ, SSID (32, zero-filled) and password (64, zero-filled) → result (4).
 */
public class WizardWifiSetup implements IRecvIOCtrlListener, IAVListener {
	public static final int IOCTRL_TYPE_LISTWIFIAP_REQ = 0x0340;
	public static final int IOCTRL_TYPE_SETWIFI_REQ = 0x0342;

	private final Activity activity;
	private final P2PDev cam;
	/**
	 * Set only when a list request was sent without error, so repeated 5007 events ask just once;
	 * a failed send leaves it false and the next event tries again.
	 */
	private boolean listed = false;

	/** Starts the step if cam is the wizard's camera. */
	public static void start(Activity activity, P2PDev cam) {
		// Compared by identity, so only the very object the wizard holds starts the step.
		if (cam != null && cam == ActivityLiveView.wizard_curCamera) {
			new WizardWifiSetup(activity, cam);
		}
	}

	private WizardWifiSetup(Activity activity, P2PDev cam) {
		this.activity = activity;
		this.cam = cam;
		// Listeners go in before the connection check, so a camera that connects after the check
		// still reaches listWifi through code 5007.
		cam.regAVListener(this);
		cam.regRecvIOCtrlListener(this);
		if (cam.isConnected()) {
			listWifi();
		}
	}

	private void listWifi() {
		if (!listed) {
			// A negative return from the send counts as failure.
			listed = cam.sendIOCtrl_outer(IOCTRL_TYPE_LISTWIFIAP_REQ, new byte[4], 4) >= 0;
		}
	}

	public void updateAVInfo(int codeInfo, Object dev, int errCode, int intValue) {
		if (codeInfo == 5007) {
			listWifi();
		}
	}

	public void updateAVInfo2(int codeInfo, Object dev, int errCode, int intValue) {
	}

	public void updateVFrame(Bitmap bmp, Object dev) {
	}

	public void onRecvIOCtrlData(final int codeInfo, Object dev, final byte[] data) {
		// Dialogs are built on the UI thread, so the handling is posted there; codeInfo and data
		// are final so the Runnable can capture them.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (codeInfo == IOCTRL_TYPE_LISTWIFIAP_REQ + 1) {
					pickWifi(data);
				} else if (codeInfo == IOCTRL_TYPE_SETWIFI_REQ + 1) {
					// The 4-byte result in the reply is not read; any reply to the set request
					// starts the wait.
					WHS.b_Wizard_running = true;
					new DlgWait0(activity, 30, R.string.wizard_wifi_wait).show();
				}
			}
		});
	}

	private void pickWifi(byte[] data) {
		// The count heads the reply, and record i starts at 4 + i * Ex_SWifiAp.SIZE; with a count
		// of 2, records sit at 4 and at 4 + SIZE.
		final String[] ssids = new String[Packet.byteArrayToInt_Little(data, 0)];
		for (int i = 0; i < ssids.length; i++) {
			ssids[i] = new Ex_SWifiAp(data, 4 + i * Ex_SWifiAp.SIZE).ssid;
		}
		new AlertDialog.Builder(activity).setTitle(R.string.wizard_wifi_select)
				.setItems(ssids, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askPassword(ssids[which]);
					}
				}).show();
	}

	private void askPassword(final String ssid) {
		final EditText password = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle(ssid).setView(password)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The request holds 32 SSID bytes at 0, then 64 password bytes at 32. The
						// fresh array is all zeros, so shorter values end zero-filled and longer
						// ones are cut; a 40-byte SSID keeps its first 32 bytes. getBytes uses the
						// platform's default charset.
						byte[] req = new byte[96];
						byte[] s = ssid.getBytes();
						byte[] p = password.getText().toString().getBytes();
						System.arraycopy(s, 0, req, 0, Math.min(s.length, 32));
						System.arraycopy(p, 0, req, 32, Math.min(p.length, 64));
						cam.sendIOCtrl_outer(IOCTRL_TYPE_SETWIFI_REQ, req, req.length);
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();
	}
}
