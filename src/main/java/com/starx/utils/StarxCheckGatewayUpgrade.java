package com.starx.utils;

import android.content.Context;

import com.fenbevel.ceres.whs.WHS;

public class StarxCheckGatewayUpgrade {
	public interface GwDownloadListener {
		void onDownloadFinish(String newVersion);
	}

	public StarxCheckGatewayUpgrade(WHS activity, Context context, String serverUrl, String verJson, String fwFile, String curVersion) {}
	public void setListenre(GwDownloadListener l) {}
	public void startCheckUpgrade() {}
	public void stopUpgradeProgress() {}
}
