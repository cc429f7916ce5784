package com.p2p.device;

import com.p2p.extend.Ex_SWifiAp;
import com.velvalia.app02hd.WizardWifiSetup;

/**
 * Stand-in for a camera's Wi-Fi settings: its answers to the wizard's Wi-Fi IO controls (layouts in
 * WizardWifiSetup and stubs/README.md). The camera stand-in hands it each IO control it gets and sends back
 * what it returns as reply type + 1.
 */
public class CameraWifi {
	private final String[] aps;
	/** The network the camera was told to join, or null. */
	public volatile String ssid, password;

	/** aps: the SSIDs the camera sees. */
	public CameraWifi(String... aps) {
		this.aps = aps;
	}

	/** The reply data to IO control type, or null for a type that is not a Wi-Fi one. */
	public byte[] answer(int type, byte[] data) {
		if (type == WizardWifiSetup.IOCTRL_TYPE_LISTWIFIAP_REQ) {
			byte[] reply = new byte[4 + aps.length * Ex_SWifiAp.SIZE];
			reply[0] = (byte) aps.length;
			for (int i = 0; i < aps.length; i++) {
				System.arraycopy(aps[i].getBytes(), 0, reply, 4 + i * Ex_SWifiAp.SIZE, aps[i].length());
			}
			return reply;
		}
		if (type == WizardWifiSetup.IOCTRL_TYPE_SETWIFI_REQ) {
			ssid = new Ex_SWifiAp(data, 0).ssid;
			password = new String(data, 32, 64).trim();
			return new byte[4];
		}
		return null;
	}
}
