package com.p2p.pppp_api;

/** Stand-in for the PPPP library's error texts: a message for each error code PPPP_APIs gives, null for others. */
public class P2P_Error_Message {
	private static final int[] CODES = {PPPP_APIs.ERROR_PPPP_NOT_INITIALIZED, PPPP_APIs.ERROR_PPPP_TIME_OUT,
			PPPP_APIs.ERROR_PPPP_INVALID_ID, PPPP_APIs.ERROR_PPPP_DEVICE_NOT_ONLINE,
			PPPP_APIs.ERROR_PPPP_INVALID_SESSION_HANDLE, PPPP_APIs.ERROR_PPPP_SESSION_CLOSED_REMOTE,
			PPPP_APIs.ERROR_PPPP_SESSION_CLOSED_CALLED};
	private static final String[] MESSAGES = {"PPPP is not initialized", "Time out", "Invalid DID",
			"Device is not online", "Invalid session handle", "Session closed by the device", "Session closed"};

	public static String getErrorMsgFromErrorCode(int code) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == code) {
				return MESSAGES[i];
			}
		}
		return null;
	}
}
