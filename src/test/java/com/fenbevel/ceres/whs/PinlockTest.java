/*
 * Tests the gesture lock and AES key setup screens by sending them synthetic touches and Back
 * keys, then checks their results, what they store in SharedPreferences and what WHS does with
 * them. A pattern is a string of cell indices from 0 to 8, row by row; draw() turns the indices
 * into touches at cell centres, and storePattern() writes a pattern directly in the same form.
 * Tests that need a logged-in gateway start a DeviceHost through startGateway(), and stop() then
 * exits WHS.SELF and stops that host. returnFromBackground() makes the app look backgrounded and
 * then foregrounded, which is what brings up the lock screen.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fenbevel.gesturelock.LockActivity;
import com.fenbevel.gesturelock.LockSetupActivity;
import com.p2p.device.DeviceHost;
import com.p2p.device.GatewayDevice;
import com.torriza.connect.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** Gesture PIN lock (setup, state, unlock on return, gateway unlock) and AES key setup, driven by touches. */
@RunWith(RobolectricTestRunner.class)
public class PinlockTest {
	/**
	 * Static so the static helpers can set it; it stays null in tests that start no gateway, and
	 * then stop() does nothing.
	 */
	private static DeviceHost host;

	private static void echo(WHS whs, String action, String arg) throws Exception {
		CordovaPlugin echo = whs.getAppView().getPluginManager().getPlugin("Echo");
		assertTrue(echo.execute(action, new JSONArray().put(arg), new CallbackContext("1", whs.getAppView())));
		// Runs the work execute posted, so its effects can be checked straight after.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Connects WHS to the gateway stand-in and waits for the login. */
	private static void connectGateway(WHS whs) throws Exception {
		startGateway();
		// The DID and password the test expects the gateway from stubs/gateway.json to accept.
		echo(whs, "connect_gateway", "{\"did\":\"JSWGW-000001-TESTA\",\"password\":\"888888\"}");
		awaitAuthOK(whs);
	}

	private static void startGateway() throws Exception {
		host = new DeviceHost(0).start();
		GatewayDevice.on(host, "stubs/gateway.json");
		System.setProperty("pppp.server", "127.0.0.1:" + host.port());
	}

	private static void awaitAuthOK(WHS whs) throws Exception {
		// Alternates idling the looper with 20 ms sleeps, up to 10 s, until the latest page call
		// reports AuthOK.
		for (long end = System.currentTimeMillis() + 10000; !lastJs(whs).contains("'AuthOK'") && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastJs(whs), lastJs(whs).contains("'AuthOK'"));
	}

	@After
	public void stop() throws Exception {
		if (host != null) {
			// WHS.SELF is used because stop() gets no reference to the test's activity.
			WHS.SELF.fullExitApp();
			host.stop();
			host = null;
		}
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** Draws through the cells (index = row * 3 + column) of the activity's pattern view. */
	private static void draw(Activity a, int... cells) {
		View v = a.findViewById(R.id.lock_view);
		// Cell centres fall at odd sixths of the view. For example, cell 5 is row 1, column 2, so
		// the touch lands at x = 5/6 of the width and y = 3/6 of the height. The first cell gets
		// DOWN, the rest get MOVE, and UP ends the gesture.
		for (int i = 0; i < cells.length; i++)
			touch(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
					v.getWidth() * (2 * (cells[i] % 3) + 1) / 6f, v.getHeight() * (2 * (cells[i] / 3) + 1) / 6f);
		touch(v, MotionEvent.ACTION_UP, 0, 0);
	}

	private static void back(Activity a) {
		// Sends both halves of a Back press, as a real key press would.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static String tip(Activity a) {
		return ((TextView) a.findViewById(R.id.lock_tip)).getText().toString();
	}

	private static String lastJs(WHS whs) {
		return shadowOf((WebView) whs.getAppView().getEngine().getView()).getLastLoadedUrl();
	}

	private static void storePattern(Context c, String p) {
		// Uses the "gestrue_lock" file and lock_key key, spelled as the app reads them. The setup
		// test shows the pattern is saved as its digits, so "0125" matches drawing 0, 1, 2, 5.
		c.getSharedPreferences("gestrue_lock", Context.MODE_PRIVATE).edit().putString("lock_key", p).commit();
	}

	private static void returnFromBackground(ActivityController<?> controller) {
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(controller.get().getPackageName(), 1, null);
		// The process is reported as cached while the activity pauses and stops, then as
		// foreground before it restarts and resumes. That makes the return look like one from the
		// background.
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));
		controller.pause().stop();
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		controller.restart().resume();
	}

	@Test
	public void pinlockSetupSavesTwoEqualPatternsAndRefusesDifferentOnes() throws Exception {
		WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
		echo(whs, "PinlockSetup", "");
		IntentForResult started = shadowOf(whs).getNextStartedActivityForResult();
		assertEquals(LockSetupActivity.class.getName(), started.intent.getComponent().getClassName());
		// PinlockSetup must start LockSetupActivity with request code 7.
		assertEquals(7, started.requestCode);

		LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class, started.intent).setup().get();
		draw(setup, 0, 1, 2, 5);
		assertEquals(whs.getString(R.string.pinlock_draw_again), tip(setup));
		// The second drawing differs from the first, so nothing is saved and the screen stays
		// open. The next two equal drawings, 6, 4, 2 twice, are needed to save "642".
		draw(setup, 0, 4, 8);
		assertEquals(whs.getString(R.string.pinlock_differ), tip(setup));
		assertFalse(setup.isFinishing());
		assertNull(whs.getSharedPreferences("gestrue_lock", 0).getString("lock_key", null));

		draw(setup, 6, 4, 2);
		draw(setup, 6, 4, 2);
		assertTrue(setup.isFinishing());
		assertEquals("642", whs.getSharedPreferences("gestrue_lock", 0).getString("lock_key", null));
		// Hands the setup screen's result back to WHS, which must confirm it with a toast.
		shadowOf(whs).receiveResult(started.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
		assertEquals(whs.getString(R.string.pinlock_setup_ok), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pinlockStateIsReadBackAndLocksOnceOnReturnFromBackground() throws Exception {
		ActivityController<WHS> controller = Robolectric.buildActivity(WHS.class).setup();
		WHS whs = controller.get();
		WebAppInterface page = (WebAppInterface) shadowOf((WebView) whs.getAppView().getEngine().getView()).getJavascriptInterface("native");
		connectGateway(whs);
		// Enabling needs the logged-in gateway; PinlockChangeState must then switch the value read
		// back by getPINLockEnabled.
		assertEquals("success", page.setPINLockEnabled("yes"));
		assertEquals("yes", page.getPINLockEnabled());
		echo(whs, "PinlockChangeState", "{\"enable\":false}");
		assertEquals("no", page.getPINLockEnabled());
		echo(whs, "PinlockChangeState", "{\"enable\":true}");
		assertEquals("yes", page.getPINLockEnabled());

		storePattern(whs, "0125");
		// Clears earlier launches, so only what the return from background starts is checked.
		shadowOf(whs).clearNextStartedActivities();
		returnFromBackground(controller);
		Intent lock = shadowOf(whs).getNextStartedActivity();
		assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
		// A pause and resume that is not a return from background must not lock again.
		controller.pause().resume();
		assertNull(shadowOf(whs).getNextStartedActivity());
		// AESKeySetup's base CheckPinlockActivity locks the same way.
		ActivityController<AESKeySetup> aes = Robolectric.buildActivity(AESKeySetup.class).setup();
		returnFromBackground(aes);
		assertEquals(LockActivity.class.getName(), shadowOf(aes.get()).getNextStartedActivity().getComponent().getClassName());

		LockActivity unlock = Robolectric.buildActivity(LockActivity.class, lock).setup().get();
		// Back must not close the lock screen opened on return. Only the saved pattern 0, 1, 2, 5
		// closes it, while 0, 4, 8 shows the wrong-pattern tip.
		back(unlock);
		assertFalse(unlock.isFinishing());
		draw(unlock, 0, 4, 8);
		assertEquals(whs.getString(R.string.pinlock_wrong), tip(unlock));
		assertFalse(unlock.isFinishing());
		draw(unlock, 0, 1, 2, 5);
		assertTrue(unlock.isFinishing());
	}

	@Test
	public void gestrureUnlockConnectsTheGatewayWithItsSavedPassword() throws Exception {
		WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
		startGateway();
		// The saved gateway list gives the lock screen the password it returns for this DID.
		JSONSharedPreferences.saveJSONArray(whs, "WHS", "gateway_list",
				new JSONArray("[{\"name\":\"Home\",\"did\":\"JSWGW-000001-TESTA\",\"password\":\"888888\"}]"));
		storePattern(whs, "0125");
		echo(whs, "gestrure_unlock", "{\"did\":\"JSWGW-000001-TESTA\"}");
		IntentForResult started = shadowOf(whs).getNextStartedActivityForResult();
		assertEquals(LockActivity.class.getName(), started.intent.getComponent().getClassName());
		// gestrure_unlock starts LockActivity for a result with request code 5. Unlike the lock
		// shown on return, Back here finishes it as cancelled.
		assertEquals(5, started.requestCode);

		LockActivity cancelled = Robolectric.buildActivity(LockActivity.class, started.intent).setup().get();
		back(cancelled);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		LockActivity unlock = Robolectric.buildActivity(LockActivity.class, started.intent).setup().get();
		draw(unlock, 2, 4, 6);
		assertFalse(unlock.isFinishing());
		draw(unlock, 0, 1, 2, 5);
		assertTrue(unlock.isFinishing());
		Intent result = shadowOf(unlock).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
		assertEquals("JSWGW-000001-TESTA", result.getStringExtra("did"));
		assertEquals("888888", result.getStringExtra("pw"));

		// Handing the OK result to WHS must connect with the returned DID and password and log in.
		shadowOf(whs).receiveResult(started.intent, Activity.RESULT_OK, result);
		awaitAuthOK(whs);
		assertEquals("JSWGW-000001-TESTA", whs.getConnectGatewayDID());
	}

	@Test
	public void aesKeySetupMakesAKeyFromFourTouchesAndTheCheckGoesOnAtStep3() throws Exception {
		WHS whs = Robolectric.buildActivity(WHS.class).setup().get();
		connectGateway(whs);
		Intent start = new Intent(whs, AESKeySetup.class).putExtra("did", "GW-2");
		AESKeySetup aes = Robolectric.buildActivity(AESKeySetup.class, start).setup().get();
		View view = aes.findViewById(R.id.aeskey_view);
		Button ok = (Button) aes.findViewById(R.id.right_btn);
		// The OK button stays disabled until the fourth touch, each at a different point.
		for (int i = 0; i < 4; i++) {
			assertFalse(ok.isEnabled());
			touch(view, MotionEvent.ACTION_DOWN, 40 + 50 * i, 30 + 20 * i);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ok.isEnabled());
		ok.performClick();
		String key = shadowOf(aes).getResultIntent().getStringExtra("aeskey");
		assertEquals(Activity.RESULT_OK, shadowOf(aes).getResultCode());
		assertEquals(16, key.length());
		assertEquals(key, whs.getSharedPreferences("aes", 0).getString("aes_key", null));
		// After the key is saved, this DID's saved flag must exist and be false.
		assertTrue(whs.getSharedPreferences("aes", 0).contains("GW-2_saved"));
		assertFalse(whs.getSharedPreferences("aes", 0).getBoolean("GW-2_saved", true));

		// Request code 8 with the key setup's result must lead, within 1 s, to the step-3 check
		// that is logged.
		whs.doActivityResult(8, Activity.RESULT_OK, shadowOf(aes).getResultIntent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(ShadowLog.getLogsForTag(WHS.TAG).stream().anyMatch(l -> l.msg.equals("WHS> checkStep3DeviceSavedAesKey()")));

		// the same four touches make another key: none of its characters come from the points alone
		AESKeySetup again = Robolectric.buildActivity(AESKeySetup.class, start).setup().get();
		for (int i = 0; i < 4; i++) {
			touch(again.findViewById(R.id.aeskey_view), MotionEvent.ACTION_DOWN, 40 + 50 * i, 30 + 20 * i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		again.findViewById(R.id.right_btn).performClick();
		String another = shadowOf(again).getResultIntent().getStringExtra("aeskey");
		// The pattern keeps the characters at even positions, for example "ABCDEF" becomes "ACE";
		// these must differ between the two keys made from the same touches.
		assertNotEquals(key.replaceAll("(.).", "$1"), another.replaceAll("(.).", "$1"));

		AESKeySetup cancelled = Robolectric.buildActivity(AESKeySetup.class, start).setup().get();
		((Button) cancelled.findViewById(R.id.left_btn)).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		assertEquals("error", shadowOf(cancelled).getResultIntent().getStringExtra("aeskey"));
	}
}
