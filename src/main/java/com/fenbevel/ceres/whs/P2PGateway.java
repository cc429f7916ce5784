package com.fenbevel.ceres.whs;

import android.os.Handler;

import java.nio.ByteBuffer;

public class P2PGateway {
	public String mGatewayDID, mGatewayPassword;
	public boolean isAuth = false, isConnected = false;

	public P2PGateway(Handler h, String initString, String did, String password) {
		mGatewayDID = did;
		mGatewayPassword = password;
	}
	public void start_to_connect() {}
	public void do_loop() {}
	public void disconnect() {}
	public byte[] sendAndWaitReply(ByteBuffer buf, int len) { return null; }
	public byte[] loopWaitReply(ByteBuffer buf, int len) { return null; }
	public void sendUserAesKey(String json) {}
	public void sendUpgradeRequest(long size, String md5, String version) {}
	public void sendUpgradeFirmware(String path) {}
	public void sendStartUpgradeCmd(String yesno) {}
}
