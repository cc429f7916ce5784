/*
 * Declares the callbacks a Wi-Fi screen implements to receive scan results and connection
 * outcomes, and to be told by OperationsType to connect or scan.
 */
package com.velvalia.WifiManager;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

public class WifiHotManager {
	public enum OperationsType {
		CONNECT, SCAN
	}

	public interface WifiBroadCastOperations {
		void disPlayWifiScanResult(List<ScanResult> wifiList);

		boolean disPlayWifiConResult(boolean result, WifiInfo wifiInfo);

		void operationByType(OperationsType type, String SSID, String pWd);
	}
}
