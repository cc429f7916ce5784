/*
 * Receives an IO control reply's type and payload from a P2PDev's connection thread.
 */
package com.velvalia.app02hd;

public interface IRecvIOCtrlListener {
	void onRecvIOCtrlData(int codeInfo, Object dev, byte[] data);
}
