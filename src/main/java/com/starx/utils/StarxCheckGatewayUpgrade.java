/*
 * The work runs in check, on one background thread started by startCheckUpgrade. It fetches the
 * version JSON, compares versions through FWVersion, then fetches the firmware file; both fetches
 * go through fetch, which builds each URL as serverUrl plus the name. stopUpgradeProgress sets a
 * volatile flag that fetch checks between chunks and post checks before sending, so a stopped
 * check ends in an IOException and reports nothing. setListener must be called before
 * startCheckUpgrade, because check calls mListener with no null check once a download finishes.
 */
package com.starx.utils;

import android.content.Context;

import com.fenbevel.ceres.whs.WHS;
import com.util.FWVersion;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Checks the firmware server for a newer gateway firmware off the UI thread: reads verJson from serverUrl
 * ({"version":"1.0.8"}), compares it with the gateway's version and, when it is newer, downloads fwFile to
 * <storage root>/WHS/ and calls onDownloadFinish(newVersion). Otherwise WHS's handler gets
 * MSG_CHECK_GATEWAY_UPGRADE_EXIT with a string resource name (no newer version, or no current one), or
 * MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR when the server or the file can't be had.
 */
public class StarxCheckGatewayUpgrade {
	public interface GwDownloadListener {
		void onDownloadFinish(String newVersion);
	}

	private final String mServerUrl, mVerJson, mFwFile, mCurVersion;
	private GwDownloadListener mListener;
	private volatile boolean mStopped = false;

	public StarxCheckGatewayUpgrade(WHS activity, Context context, String serverUrl, String verJson, String fwFile, String curVersion) {
		mServerUrl = serverUrl;
		mVerJson = verJson;
		mFwFile = fwFile;
		mCurVersion = curVersion;
	}

	public void setListener(GwDownloadListener l) {
		mListener = l;
	}

	public void startCheckUpgrade() {
		new Thread(new Runnable() {
			public void run() {
				check();
			}
		}).start();
	}

	/** Ends the check: nothing more is fetched, reported or handed to the listener. */
	public void stopUpgradeProgress() {
		mStopped = true;
	}

	private void check() {
		try {
			ByteArrayOutputStream json = new ByteArrayOutputStream();
			fetch(mVerJson, json);
			String newVersion = new JSONObject(json.toString("UTF-8")).getString("version");
			FWVersion cur = version(mCurVersion), got = version(newVersion);
			// A null current version reports can_not_get_gateway_version. An unreadable server
			// version, the same version or an older one reports gateway_no_new_version.
			if (cur == null || got == null || got.compareTo(cur) != FWVersion.COMPARE_NEW) {
				post(WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT, cur == null ? "can_not_get_gateway_version" : "gateway_no_new_version");
				return;
			}
			String root = StarxFileHandler.getSDRootPath();
			if (root == null) {
				// Missing storage takes the same path as a failed download:
				// MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR.
				throw new IOException("no storage");
			}
			// The parts are joined as they are, so the separators must come from WHS.APP_DIR.
			File file = new File(root + WHS.APP_DIR + mFwFile);
			// Creates the folder on first use. Its result is not checked; a folder that cannot be
			// made shows up as the FileOutputStream's IOException.
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				fetch(mFwFile, out);
			}
			// Called on the worker thread, not the UI thread.
			mListener.onDownloadFinish(newVersion);
		} catch (IOException | JSONException e) {
			// JSON errors, including a missing "version" key, are also reported as a download
			// error.
			post(WHS.MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR, null);
		}
	}

	/** Copies the server's file name to out; throws once the check is stopped. */
	private void fetch(String name, OutputStream out) throws IOException {
		// The URL is serverUrl and name joined as they are, so serverUrl must end with its
		// separator.
		try (InputStream in = new URL(mServerUrl + name).openStream()) {
			byte[] buf = new byte[8192];
			// Ends at the stream's end (read returns -1) or, between chunks, once the check is
			// stopped.
			for (int n; (n = in.read(buf)) > 0 && !mStopped; ) {
				out.write(buf, 0, n);
			}
		}
		// The throw sends a stop into check's catch, whose post then sends nothing because
		// mStopped is set.
		if (mStopped) {
			throw new IOException("stopped");
		}
	}

	private void post(int what, Object obj) {
		if (!mStopped) {
			WHS.getHandler().obtainMessage(what, obj).sendToTarget();
		}
	}

	/** "1.0.7" as the bytes {1, 0, 7}; null when the text is no such version. */
	private static FWVersion version(String text) {
		// Splits on literal dots, so "1.0.7" gives three parts.
		String[] parts = text.split("\\.");
		byte[] bytes = new byte[parts.length];
		try {
			for (int i = 0; i < bytes.length; i++) {
				// Each part must fit a byte (-128..127), so "1.300.0" is no version and gives
				// null.
				bytes[i] = Byte.parseByte(parts[i]);
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return FWVersion.create(false, bytes);
	}
}
