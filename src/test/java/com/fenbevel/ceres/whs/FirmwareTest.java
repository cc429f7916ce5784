/*
 * Runs the gateway firmware check against a FirmwareServer on a free port. The server serves
 * gateway_version.json and gateway.zip from a temporary folder, "whs.fw.server" points at it, and
 * external storage is mounted. The app side is a GatewayTest instance, which is started, logged in
 * and given its tree before each test. Its echo sends commands, and until and awaitJs wait for
 * state or page calls. serve rewrites the folder between checks, so a test can change the offered
 * version or remove the file mid-run.
 */
package com.fenbevel.ceres.whs;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;

import com.torriza.connect.R;
import com.torriza.stub.FirmwareServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/** Echo's checkGatewayUpgrade on a WHS logged in to the gateway stand-in (GatewayTest's session), with the firmware server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
	/**
	 * The exact bytes served as the firmware, compared with what lands in storage.
	 */
	private static final byte[] ZIP = "PK firmware 1.0.8".getBytes();
	private final GatewayTest g = new GatewayTest();
	private File folder;
	private FirmwareServer fw;

	@Before
	public void start() throws Exception {
		folder = Files.createTempDirectory("fw").toFile();
		// 1.0.8 is offered by default; serving 1.0.7 instead, as the second test does, yields the
		// no-new-version label.
		serve("1.0.8", ZIP);
		fw = new FirmwareServer(new InetSocketAddress("127.0.0.1", 0), folder);
		// The port differs per test, and stop clears the property.
		System.setProperty("whs.fw.server", "127.0.0.1:" + fw.port());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		g.start();
		g.login();
		g.loadTree();
	}

	@After
	public void stop() throws Exception {
		g.stop();
		fw.stop();
		System.clearProperty("whs.fw.server");
	}

	private void serve(String version, byte[] zip) throws Exception {
		Files.write(new File(folder, "gateway_version.json").toPath(), ("{\"version\":\"" + version + "\"}").getBytes());
		Files.write(new File(folder, "gateway.zip").toPath(), zip);
	}

	private String label(int id) {
		// A page call prefix that ends at the label's closing quote, so later arguments do not
		// matter.
		return "update_firemware_status_label('" + g.whs.getString(id) + "'";
	}

	/** Checks, and waits for the dialog that asks to start the upgrade the gateway now has. */
	private AlertDialog upgradeDialog() throws Exception {
		g.echo("checkGatewayUpgrade", "");
		final String title = g.whs.getString(R.string.Gateway_update_in_progress);
		g.until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog is picked out by its title, not just by being the latest one.
			return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void newerVersionIsDownloadedSentAndStartedOrNot() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The positive button gives the gateway "no", yet the file is still downloaded to
		// WHS/gateway.zip in external storage; the negative button gives "yes" and a progress
		// dialog.
		upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main.idle();
		assertEquals("no", g.gateway.startAnswers.poll(10, SECONDS));
		assertArrayEquals(ZIP, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "WHS/gateway.zip").toPath()));
		for (int i = 0; i < 2; i++) { // the second progress dialog counts down all over again
			upgradeDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			main.idle();
			assertEquals("yes", g.gateway.startAnswers.poll(10, SECONDS));
			Dialog progress = ShadowDialog.getLatestDialog();
			// The progress dialog is still showing after 299 s and gone by 301 s.
			main.idleFor(299, SECONDS);
			assertTrue(progress.isShowing());
			main.idleFor(2, SECONDS);
			assertFalse(progress.isShowing());
		}
	}

	@Test
	public void sameVersionRejectionAndDownloadErrors() throws Exception {
		serve("1.0.7", ZIP);
		g.echo("checkGatewayUpgrade", "");
		g.awaitJs(label(R.string.gateway_no_new_version));
		// With no newer version, the firmware file is never requested.
		assertFalse(fw.requests.toString().contains("gateway.zip"));
		serve("1.0.8", ZIP);
		// The gateway refuses the upgrade.
		g.gateway.rejectUpgrade = true;
		g.echo("checkGatewayUpgrade", "");
		g.awaitJs(label(R.string.gateway_reject_upgrade));
		// Without the file on the server, the download fails.
		new File(folder, "gateway.zip").delete();
		g.echo("checkGatewayUpgrade", "");
		g.awaitJs(label(R.string.gateway_download_firmware_error));
		// The socket closes when the try ends, so nothing listens on that port and the download
		// fails again.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("whs.fw.server", "127.0.0.1:" + closed.getLocalPort());
		}
		g.echo("checkGatewayUpgrade", "");
		g.awaitJs(label(R.string.gateway_download_firmware_error));
		// a tree without the gateway's version: no check starts
		g.gateway.tree(new JSONObject().put("gateway", new JSONObject().put("gateway_app_version", "").put("did", g.gateway.did)).put("item", new JSONObject()));
		g.echo("command", "{\"callid\":\"1\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}");
		// Waits until the page holds no gateway version.
		g.until(() -> g.page.getConnectGatewayVersion().isEmpty());
		g.echo("checkGatewayUpgrade", "");
		g.awaitJs("native_gateway_firmware_updates('Fail', 'can not find current version.')");
	}

	@Test
	public void stopEndsRunningCheck() throws Exception {
		// The latch is counted down only after the check has been stopped.
		fw.hold = new CountDownLatch(1);
		g.echo("checkGatewayUpgrade", "");
		g.until(() -> !fw.requests.isEmpty());
		// A second check while one runs only gets the check-in-progress label.
		g.echo("checkGatewayUpgrade", "");
		g.awaitJs(label(R.string.gateway_upgrade_check));
		g.page.stop_firmware_upgrade();
		g.awaitJs("native_gateway_firmware_updates('Fail', '" + g.whs.getString(R.string.Gateway_upgrade_user_cancel_msg) + "')");
		// No request reaches the server within 1 s of the release, so the stopped check does not
		// go on.
		fw.requests.clear();
		fw.hold.countDown();
		assertNull(fw.requests.poll(1, SECONDS));
	}

	@Test
	public void logoutDuringDownloadEndsTheCheck() throws Exception {
		fw.hold = new CountDownLatch(1);
		g.echo("checkGatewayUpgrade", "");
		g.until(() -> !fw.requests.isEmpty());
		g.echo("logout", "{\"did\":\"" + g.gateway.did + "\"}");
		g.awaitToast(R.string.logout);
		fw.hold.countDown();
		// The check flag falls only once the held download is released.
		g.until(() -> !WHS.mGatewayUpgradeCheck);
		g.login();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idleFor(1, SECONDS); // the login's own dialog first
		// A new check works after logging in again.
		upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main.idle();
	}
}
