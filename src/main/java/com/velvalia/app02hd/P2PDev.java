package com.velvalia.app02hd;

public class P2PDev {
	public static boolean ms_bNetworkAvailable = false;
	public String dev_id1 = "", view_pwd = "", cam_name = "", cam_seat = "";
	public boolean m_bEnterLiveView = false;
	public int m_nConnInfo = 0;

	public static void initAll() {}
	public int sendIOCtrl_outer(int type, byte[] data, int len) { return -1; }
	public int isVelvaLiaCanView() { return -1; }
	public void regRecvIOCtrlListener(IRecvIOCtrlListener l) {}
	public void unregRecvIOCtrlListener(IRecvIOCtrlListener l) {}
	public void regAVListener(IAVListener l) {}
	public void unregAVListener(IAVListener l) {}
	public boolean isConnected() { return false; }
	public int getDevMode() { return 0; }
	public void audioStart() {}
	public void audioStop() {}
	public void startAV(int a, int b, int c) {}
	public void stopAV() {}
	public void startConn(int delayMs) {}
	public void stopConn(boolean b) {}
	public String getP2PDevStateStr(int codeInfo, int errCode) { return null; }
	public void assembleUID() {}
	public void startGetOnePicFromRealStream() {}
}
