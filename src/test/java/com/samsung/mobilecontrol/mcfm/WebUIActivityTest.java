/*
 * Checks what WebUIActivity does besides the shared link jobs. At start it registers the folders
 * and revision, loads the bundled page with JavaScript on, and picks an orientation from the
 * screen size. It exposes a bridge object to the page whose getters read live link values. Its
 * WebViewClient toasts load errors, hands market links to the system and keeps every other link
 * inside the same view.
 */
package com.samsung.mobilecontrol.mcfm;

import static com.samsung.mobilecontrol.mcfm.LinkFolder.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.webkit.WebView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebUIActivityTest {

	@Before
	public void setUp(){
		reset();
	}

	private static ShadowWebView page(WebUIActivity act){
		return shadowOf((WebView)act.findViewById(R.id.mybrowser));
	}

	@Test
	public void startRegistersLinkAndShowsPageInPortrait() throws Exception {
		String strExt = Environment.getExternalStorageDirectory().toString();
		new File(strExt, "Movies").mkdir();
		WebUIActivity act = Start.build(WebUIActivity.class).setup().get();

		assertEquals("1 " + strExt + "/My Desktop\n6 " + strExt + "/Movies\n", read("units"));
		// Unlike LinkEngine, the revision line carries the version name 3.00 after the code.
		assertEquals("0003 3.00", read("revision"));
		assertEquals("page file:///android_asset/main.html", Start.screen(act));
		assertTrue(((WebView)act.findViewById(R.id.mybrowser)).getSettings().getJavaScriptEnabled());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, act.getRequestedOrientation());
	}

	@Test
	public void tabletScreenIsLandscape(){
		// A 1280x800 dp screen makes the activity ask for landscape instead of portrait.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		WebUIActivity act = Start.build(WebUIActivity.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
	}

	@Test
	public void bridgeGivesLiveValues() throws Exception {
		write("local", 1);
		write("remote", 2);
		write("tx", 7);
		write("rx", 3);
		WebUIActivity act = Start.build(WebUIActivity.class).setup().get();
		// The object registered under LinkEngineFunc; its getters are called directly, as the
		// page's JavaScript would.
		WebUIActivity.myJSFunction bridge = (WebUIActivity.myJSFunction)page(act).getJavascriptInterface("LinkEngineFunc");

		assertEquals("3.00", bridge.GetApkVersionName());
		assertEquals("3", bridge.GetApkVersionCode());
		assertEquals(1, bridge.GetLocalUsbState());
		assertEquals(2, bridge.GetRemoteUsbState());
		assertEquals(7, bridge.GetTxCounter());
		assertEquals(3, bridge.GetRxCounter());
		assertEquals("en_us", bridge.GetLanguage());
		assertEquals(Configuration.SCREENLAYOUT_SIZE_NORMAL, bridge.GetScreenSize());

		write("local", 0);
		write("tx", 8);
		idle(1000);
		assertEquals(0, bridge.GetLocalUsbState());
		// New values show after one idle second, so the getters follow the link rather than values
		// fixed at start.
		assertEquals(8, bridge.GetTxCounter());
	}

	@Test
	public void loadErrorToastsAndTappedMarketLinkGoesToSystem(){
		WebUIActivity act = Start.build(WebUIActivity.class).setup().get();
		WebView view = (WebView)act.findViewById(R.id.mybrowser);
		page(act).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", "http://pc.invalid/");
		// The toast is Error : followed by the description.
		assertEquals("Error :net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());

		// A market link returns true and goes to the system as an ACTION_VIEW intent for the same
		// URI.
		assertTrue(page(act).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=pc.app"));
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=pc.app", intent.getDataString());

		// Any other link opens in the page's own view.
		assertTrue(page(act).getWebViewClient().shouldOverrideUrlLoading(view, "file:///android_asset/main.html#help"));
		assertNull(shadowOf(act).getNextStartedActivity());
		// No activity is started, and the URL is loaded in the same WebView.
		assertEquals("file:///android_asset/main.html#help", page(act).getLastLoadedUrl());
	}
}
