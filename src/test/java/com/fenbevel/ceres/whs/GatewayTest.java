/*
 * Tests that the WHS activity reaches a gateway served by a DeviceHost in this JVM, loaded from
 * stubs/gateway.json, and that its answers reach the page. The pppp.server system property points
 * the app at the host, and the tests drive the app through the Echo plugin and through the object
 * the page knows as "native". Answers come back in two ways: as plugin results caught by Reply, or
 * as javascript: URLs loaded into the shadowed WebView. until() runs the main looper and records
 * each new URL in js, and awaitJs() reads that list in order through the jsSeen cursor. start()
 * must run before each test, and stop() must close both the app and the host afterwards, because
 * WHS keeps static state such as mItemsList, AES_ENABLE and the AES key.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.galvirex.plugin.Echo;
import com.p2p.device.DeviceHost;
import com.p2p.device.GatewayDevice;
import com.torriza.connect.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The page drives the gateway stand-in through Echo and `native`, over the PPPP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	/**
	 * A DID the host does not serve at first, so connecting to it fails until a test registers it
	 * with host.register.
	 */
	private static final String NO_DID = "JSWGW-000009-NONE";
	private DeviceHost host;
	GatewayDevice gateway;
	WHS whs;
	private ShadowWebView web;
	WebAppInterface page;
	/**
	 * Every URL the WebView loaded, in the order until() saw them; jsSeen is the index of the
	 * first entry awaitJs has not yet looked at.
	 */
	private final List<String> js = new ArrayList<String>();
	private int jsSeen = 0;
	/**
	 * Compared with != in until(), so equal text loaded again still counts as a new call whenever
	 * it is a different String object.
	 */
	private String lastUrl;

	@Before
	public void start() throws Exception {
		// The host's real port is read back through host.port() when pppp.server is set below.
		host = new DeviceHost(0).start();
		gateway = GatewayDevice.on(host, "stubs/gateway.json");
		// Set before WHS is built, so the app can only see this host's address.
		System.setProperty("pppp.server", "127.0.0.1:" + host.port());
		whs = Robolectric.buildActivity(WHS.class).setup().get();
		web = shadowOf((WebView) whs.getAppView().getEngine().getView());
		// The very object the page's JavaScript calls, so tests call its methods directly and read
		// its answers.
		page = (WebAppInterface) web.getJavascriptInterface("native");
	}

	@After
	public void stop() throws Exception {
		whs.fullExitApp();
		host.stop();
	}

	/**
	 * Keeps the last plugin result. The fields are volatile because sendPluginResult may run on a
	 * thread other than the one polling them in until().
	 */
	private class Reply extends CallbackContext {
		volatile int status;
		volatile String text;

		Reply() {
			// Uses whs's view, so a Reply can only be made after start() has built the activity.
			super("test", whs.getAppView());
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			// getStatus gives the ordinal of PluginResult.Status, which is why the tests compare
			// it with Status.ERROR.ordinal().
			status = result.getStatus();
			text = result.getMessage();
		}
	}

	/**
	 * Calls Echo.execute directly with the argument as the single entry of the array. The
	 * assertion only proves the action was accepted; the result may arrive later, so callers wait
	 * for reply.text.
	 */
	Reply echo(String action, String arg) throws Exception {
		Reply reply = new Reply();
		assertTrue(((Echo) whs.getAppView().getPluginManager().getPlugin("Echo")).execute(action, new JSONArray().put(arg), reply));
		return reply;
	}

	/** Runs the main looper's tasks one by one, noting each JavaScript call the page gets, until done. */
	void until(Callable<Boolean> done) throws Exception {
		// The 10 s limit is checked only after the looper is idle and done is false, so a task
		// that is already running is never cut short.
		long end = System.currentTimeMillis() + 10000;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (true) {
			while (!main.isIdle()) {
				main.runOneTask();
				// Checking after every single task catches each page call, even when several are
				// loaded before the looper goes idle.
				if (web.getLastLoadedUrl() != lastUrl) {
					js.add(lastUrl = web.getLastLoadedUrl());
				}
			}
			if (done.call()) {
				return;
			}
			// On timeout the message lists every page call seen, which shows where the flow
			// stopped.
			assertTrue("page got " + js, System.currentTimeMillis() < end);
			// Gives the network threads real time to answer and post their work to the main
			// looper.
			Thread.sleep(5);
		}
	}

	/** Waits for a JavaScript call containing part, after the one last waited for. */
	void awaitJs(final String part) throws Exception {
		// The cursor also moves past entries that do not match, so they are never looked at again.
		// For example, with js = [x, Connecting, AuthOK], awaitJs("Connecting") checks x and
		// Connecting and leaves jsSeen = 2; awaitJs("AuthOK") then starts at index 2.
		until(() -> {
			while (jsSeen < js.size()) {
				if (js.get(jsSeen++).contains(part)) {
					return true;
				}
			}
			return false;
		});
	}

	void awaitToast(final int id) throws Exception {
		// Only the latest toast is compared, so an earlier toast with the same text satisfies this
		// at once.
		until(() -> whs.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	private Reply tree() throws Exception {
		final Reply tree = echo("devicejsontree", "");
		until(() -> tree.text != null);
		return tree;
	}

	private String command(String method, String param) throws Exception {
		// callid is always "7" and option is always empty. param is pasted in as it is and method
		// is not escaped, so both must already be valid JSON.
		final Reply reply = echo("command", "{\"callid\":\"7\",\"method\":\"" + method + "\",\"param\":" + param + ",\"option\":{}}");
		until(() -> reply.text != null);
		return reply.text;
	}

	private void connect(String did, String password) throws Exception {
		echo("connect_gateway", "{\"did\":\"" + did + "\",\"password\":\"" + password + "\"}");
		// Returns as soon as the attempt starts; callers wait for the outcome themselves.
		awaitJs("native_p2p_connect_result('Connecting'");
	}

	void login() throws Exception {
		connect(gateway.did, gateway.password);
		awaitJs("native_p2p_connect_result('AuthOK'");
	}

	void loadTree() throws Exception {
		command("devicejsontree", "{}");
		// Relies on the tree served from stubs/gateway.json having two items; mItemsList is static
		// on WHS.
		until(() -> WHS.mItemsList.size() == 2);
	}

	private AlertDialog retryDialog() {
		// Asserts that the latest dialog is the connect-failed one; its negative button retries
		// the connection.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(whs.getString(R.string.Gateway_connect_failed), shadowOf(dialog).getMessage());
		return dialog;
	}

	@Test
	public void connectGatewayLogsIn() throws Exception {
		login();
		assertEquals(whs.getString(R.string.password_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wrongPasswordAndUnknownDidFail() throws Exception {
		// A wrong password must give AuthNotOK. An unknown DID must give ConnectFailed together
		// with the retry dialog.
		connect(gateway.did, "000000");
		awaitJs("native_p2p_connect_result('AuthNotOK'");
		connect(NO_DID, gateway.password);
		awaitJs("native_p2p_connect_result('ConnectFailed'");
		// The DID is registered before the retry, so only the retry itself can bring AuthOK.
		host.register(NO_DID, gateway);
		retryDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitJs("native_p2p_connect_result('Connecting'");
		awaitJs("native_p2p_connect_result('AuthOK'");
	}

	@Test
	public void commandsReachGatewayAndRepliesReachPage() throws Exception {
		login();
		assertEquals(gateway.did, new JSONObject(tree().text).getJSONObject("result").getJSONObject("gateway").getString("did"));
		loadTree();
		// The version and DID come from the gateway's tree, which is why loadTree runs first.
		assertEquals("1.0.7", page.getConnectGatewayVersion());
		assertEquals(gateway.did, page.getConnectGatewayDID());
		JSONObject ip = new JSONObject(command("getIpValue", "{}"));
		assertEquals("192.0.2.20 1 192.0.2.1", ip.getString("wan_ip") + " " + ip.getString("dhcp_enable") + " " + ip.getString("wan_dns"));
		assertEquals("{\"onoff\":\"true\"}", command("getGatewaySiren", "{}"));
		assertTrue(command("getMultiItemOneStatus", "{}").contains("\"DOOR01\":\"Open\""));
		assertTrue(page.isDoorSensorOpening().endsWith("Front door at Hall"));
		// Waited for rather than asserted, because the camera may be added only after the
		// command's reply.
		until(() -> page.IsCameraExist("JSWC-000001-CAMAA"));
		command("removeItem", "{\"id\":\"CAM01\"}");
		assertFalse(page.IsCameraExist("JSWC-000001-CAMAA"));
		assertEquals(3, new JSONObject(command("getEventListMix", "{}")).getJSONArray("result").length());
	}

	@Test
	public void garbledOrMissingReplyGivesErrorcode() throws Exception {
		login();
		// true makes the next command report errorcode 1 and false makes it report 2; the failure
		// is set again before every command it should hit.
		gateway.failNextReply(true);
		assertEquals("1", new JSONObject(command("getGatewaySiren", "{}")).getString("errorcode"));
		gateway.failNextReply(false);
		assertEquals("2", new JSONObject(command("getGatewaySiren", "{}")).getString("errorcode"));
		gateway.failNextReply(false);
		final Reply tree = echo("devicejsontree", "");
		until(() -> tree.text != null);
		assertEquals("2", new JSONObject(tree.text).getString("errorcode"));
		// Runs the failing command with AES turned off as well. The finally restores the static
		// flag so later tests keep AES.
		WHS.AES_ENABLE = false;
		try {
			gateway.failNextReply(false);
			assertEquals("2", new JSONObject(command("addItem", "{}")).getString("errorcode"));
		} finally {
			WHS.AES_ENABLE = true;
		}
		assertFalse(command("addItem", "{}").contains("repeat"));
	}

	@Test
	public void treeWithoutGatewayOrUnreadableReplyGivesError() throws Exception {
		// Before any login, the tree request must end with an ERROR result.
		assertEquals(PluginResult.Status.ERROR.ordinal(), tree().status);
		login();
		// With a key different from the gateway's, the tree reply cannot be read and ends in
		// ERROR. The default key is restored because the key is shared by later tests.
		AESUtils.setAesKey("FEDCBA9876543210");
		try {
			assertEquals(PluginResult.Status.ERROR.ordinal(), tree().status);
		} finally {
			AESUtils.setAesKey(AESUtils.AES_KEY_DEFAULT);
		}
	}

	@Test
	public void gatewayPushesReachPage() throws Exception {
		login();
		gateway.push(GatewayDevice.NEXT_ACTION, "{\"action\":\"arm\"}");
		awaitJs("native_sensor_next_action('NextAction', '{\"action\":\"arm\"}')");
		String status = "{\"status\":\"RFLinkstaus\",\"source\":{\"name\":\"Plug\",\"id\":\"PW01\",\"value\":\"Off\"}}";
		gateway.push(GatewayDevice.ITEM_STATUS, status);
		// Order matters: the cursor must find updatePowerSwitchStatus before native_sensor_status.
		awaitJs("updatePowerSwitchStatus('PW01'");
		awaitJs("native_sensor_status('NextAction', '" + status + "')");
		assertEquals(String.format(whs.getString(R.string.Error_PowerLine_Off), "Plug"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void itemsOfTreeAnswerSensorQueries() throws Exception {
		login();
		loadTree();
		// An empty string means no door sensor is open.
		assertEquals("", page.isDoorSensorOpening());
		// The lower-case id checks that the lookup ignores case, as does "rf-00a1b2" below.
		page.updateSensorStatusByTrigger("door01", "Open");
		assertEquals("Unable to arm.\nDoor sensor is still open:\nFront door at Hall", page.isDoorSensorOpening());
		assertTrue(page.checkIfSensorExisting("rf-00a1b2"));
		assertFalse(page.checkIfSensorExisting("RF-FFFFFF"));
	}

	@Test
	public void logoutExitAndGatewayGoingAway() throws Exception {
		login();
		echo("logout", "{\"did\":\"" + gateway.did + "\"}");
		awaitToast(R.string.logout);
		// After logout a command gets errorcode 2, as it does when no reply comes back.
		assertEquals("2", new JSONObject(command("getGatewaySiren", "{}")).getString("errorcode"));
		login();
		gateway.drop();
		awaitJs("native_p2p_gateway_broken");
		AlertDialog retry = retryDialog();
		// Because of the cursor, the two Connecting waits need two separate calls: one from
		// reconnect_gateway and one from the dialog's retry.
		echo("reconnect_gateway", "");
		awaitJs("native_p2p_connect_result('Connecting'");
		retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		awaitJs("native_p2p_connect_result('Connecting'");
		awaitJs("native_p2p_connect_result('AuthOK'");
		echo("exit", "{}");
		// On exit the page must be told to log out with 'null' arguments, and the connected DID
		// must be cleared.
		awaitJs("javascript:logout_gateway('null', 'null');");
		assertEquals("", page.getConnectGatewayDID());
	}

	@Test
	public void pinLockAndAdvanceModeNeedGateway() throws Exception {
		// Both settings must be refused with "fail" until a gateway is logged in.
		assertEquals("fail", page.setPINLockEnabled("yes"));
		assertEquals("fail", page.setAdvanceMode("yes"));
		login();
		assertEquals("success", page.setPINLockEnabled("yes"));
		assertEquals("success", page.setAdvanceMode("yes"));
	}

	@Test
	public void checkSequenceAfterLoginSavesAesKey() throws Exception {
		login();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Moves the looper's clock forward so the timed steps after login, such as the PIN setup
		// prompt, can run.
		main.idleFor(1, TimeUnit.SECONDS);
		AlertDialog pinSetup = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(whs.getString(R.string.Setup_PIN_Lock_now), shadowOf(pinSetup).getMessage());
		pinSetup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		main.idleFor(2, TimeUnit.SECONDS);
		// Declining PIN setup must not bring up another dialog within 2 s.
		assertSame(pinSetup, ShadowAlertDialog.getLatestAlertDialog());
		// Acts as if key setup had saved a key, then hands its result to WHS so the check sequence
		// goes on and marks this DID as saved.
		whs.getSharedPreferences("aes", 0).edit().putString("aes_key", "ABCDEFGHIJKLMNOP").commit();
		whs.doActivityResult(WHS.ACTIVITY_REQUEST_CODE_AESKEY_SETUP, Activity.RESULT_OK, new Intent());
		main.idleFor(1, TimeUnit.SECONDS);
		until(() -> whs.getSharedPreferences("aes", 0).getBoolean(gateway.did + "_saved", false));
	}

	@Test
	public void resetAllGatewaysReportsEach() throws Exception {
		JSONArray saved = new JSONArray().put(new JSONObject().put("name", "home").put("did", gateway.did).put("password", gateway.password));
		// Two saved gateways: the one served here and NO_DID, which no host serves, so the second
		// reset must fail.
		JSONSharedPreferences.saveJSONArray(whs, "WHS", "gateway_list", saved.put(new JSONObject().put("name", "away").put("did", NO_DID).put("password", "1")));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With external storage mounted and a factoryreset file present, showResetButton must
		// return true.
		new File(Environment.getExternalStorageDirectory(), "factoryreset").createNewFile();
		assertTrue(page.showResetButton());
		page.resetAllGateway();
		// The cursor needs both 'hidden' calls to come before the per-gateway results, with OK for
		// the served gateway and Fail for NO_DID.
		awaitJs("native_gateway_reset_result('" + gateway.did + "', 'hidden')");
		awaitJs("native_gateway_reset_result('" + NO_DID + "', 'hidden')");
		awaitJs("native_gateway_reset_result('" + gateway.did + "', 'OK')");
		awaitJs("native_gateway_reset_result('" + NO_DID + "', 'Fail')");
		awaitToast(R.string.reset_all_gateways_finish);
	}
}
