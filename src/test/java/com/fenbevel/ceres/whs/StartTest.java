/*
 * Follows the launch path: ActivitySplash starts WHS and finishes itself. WHS, built from that
 * same intent, is then checked for its start page, its "native" JavaScript bridge and its Echo
 * plugin.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: the launcher leads to WHS, which loads the page, adds the bridge and reaches the Echo plugin. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartsWhsWithPageBridgeAndEcho() {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(WHS.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Builds WHS from the very intent the splash started, as the launch path delivers it.
		WHS whs = Robolectric.buildActivity(WHS.class, next).setup().get();
		ShadowWebView web = shadowOf((WebView) whs.getAppView().getEngine().getView());
		// The printed lines are diagnostics only; the asserts below decide the result.
		System.out.println("WHS loaded: " + web.getLastLoadedUrl());
		System.out.println("JavaScript interface 'native': " + web.getJavascriptInterface("native"));
		System.out.println("Cordova plugin 'Echo': " + whs.getAppView().getPluginManager().getPlugin("Echo"));
		assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
		assertTrue(web.getJavascriptInterface("native") instanceof WebAppInterface);
		assertNotNull(whs.getAppView().getPluginManager().getPlugin("Echo"));
	}
}
