package com.p2p.pppp_api;

public class P2P_Error_Message {
	public static String getErrorMsgFromErrorCode(int code) { return null; }
}
