package com.p2p.pppp_api;

public class PPPP_APIs {
	public static int ms_verAPI = 0;
}
