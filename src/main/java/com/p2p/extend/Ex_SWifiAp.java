package com.p2p.extend;

public class Ex_SWifiAp {
}
