/*
 * Robolectric tests for the WebViewInAppBrowser Cordova plugin inside a running LWV. Before each
 * test, open launches LWV, looks the plugin up in Cordova's plugin manager and runs its action
 * with a URL and a params object holding 400 under KEY. It then keeps the created browserView.
 * Every PluginResult sent to the shared callback collects in results. The tests drive the
 * browser's WebViewClient, WebChromeClient and JavaScript interface through their Robolectric
 * shadows, then check layout, results and started intents.
 */
package com.ixrara.webviewinappbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Display;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.FrameLayout;

import com.ixrara.lwv.LWV;
import com.ixrara.lwv.LWVTest;

import nl.ecom.tools.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WebViewInAppBrowserTest
{
	// Action and params key as the plugin names them
	static final String KEY = Util.deobfuscate(new byte[] {
	});

	// The host's part: the window's visible frame ends above the keyboard
	@Implements(Display.class)
	public static class ShadowKeyboardDisplay extends ShadowDisplay
	{
		/**
		 * Static, so a test sets it before dispatching a layout pass. getRectSize then reports the
		 * full display size minus this height, as the visible frame when a keyboard covers the
		 * bottom.
		 */
		static int keyboardHeight;

		@RealObject
		Display display;

		@Implementation
		protected void getRectSize(Rect rect)
		{
			Point size = new Point();
			display.getSize(size);
			rect.set(0, 0, size.x, size.y - keyboardHeight);
		}
	}

	LWV activity;
	CordovaWebView appView;
	WebViewInAppBrowser plugin;
	WebView browser;
	List<PluginResult> results = new ArrayList<>();

	// Records what the bridge would hand to the web app
	CallbackContext callback = new CallbackContext("1", null)
	{
		// Overriding sendPluginResult keeps every result in results, in call order, so tests can
		// count and inspect what the plugin reported.
		@Override
		public void sendPluginResult(PluginResult pluginResult)
		{
			results.add(pluginResult);
		}
	};

	@Before
	public void open() throws Exception
	{
		// Launch LWV and open the browser as the web app's cordova.exec does
		activity = Robolectric.buildActivity(LWV.class).setup().get();
		appView = LWVTest.appView(activity);
		plugin = (WebViewInAppBrowser)appView.getPluginManager().getPlugin("WebViewInAppBrowser");
		plugin.execute(KEY, new JSONArray().put("https://example.com/").put(new JSONObject().put(KEY, 400)), callback);
		// Idling the main looper runs any work the plugin queued there, so browserView is set
		// before it is read.
		ShadowLooper.idleMainLooper();
		browser = plugin.browserView;
	}

	@Test
	public void openAddsBrowserAndReportsLoads()
	{
		ViewGroup parent = (ViewGroup)appView.getView().getParent();
		assertSame(parent, browser.getParent());
		// The app's own WebView stays the last child of the shared parent, so it draws above the
		// browser.
		assertSame(appView.getView(), parent.getChildAt(parent.getChildCount() - 1));
		assertEquals("https://example.com/", shadowOf(browser).getLastLoadedUrl());
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)browser.getLayoutParams();
		// Under xhdpi the density is 2. The expected 800 px for width, height, top margin and left
		// margin is the 400 from the params doubled.
		assertEquals(800, lp.width);
		assertEquals(800, lp.height);
		assertEquals(800, lp.topMargin);
		assertEquals(800, lp.leftMargin);

		// A finished page and a load error each notify the caller
		shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://example.com/");
		// The proxy answers getUrl with the page URI and every other call with true, which serves
		// boolean getters such as isForMainFrame.
		WebResourceRequest request = (WebResourceRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://example.com/") : true);
		WebResourceError error = new WebResourceError()
		{
			@Override
			public int getErrorCode()
			{
				return WebViewClient.ERROR_HOST_LOOKUP;
			}

			@Override
			public CharSequence getDescription()
			{
				return "net::ERR_NAME_NOT_RESOLVED";
			}
		};
		shadowOf(browser).getWebViewClient().onReceivedError(browser, request, error);
		// One result comes from the finished page and one from the error. Each keeps the callback,
		// so later events still reach the same caller.
		assertEquals(2, results.size());
		for(PluginResult result : results)
		{
			assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
			assertTrue(result.getKeepCallback());
		}
	}

	@Test
	public void openWithoutParamsFails()
	{
		// A params object without the key makes execute throw JSONException to the caller rather
		// than send an error result.
		assertThrows(JSONException.class, () -> plugin.execute(KEY, new JSONArray().put("https://example.com/").put(new JSONObject()), callback));
	}

	@Test
	public void messagesReachTheOpenCaller() throws Exception
	{
		WebViewInAppBrowser.JsObject js = (WebViewInAppBrowser.JsObject)shadowOf(browser).getJavascriptInterface(WebViewInAppBrowser.JS_INTERFACE_NAME);
		js.receiveMessage("{\"a\":1}");
		// Text that is not JSON adds no result and throws nothing out of receiveMessage, so only
		// the first message is counted.
		js.receiveMessage("not json");
		assertEquals(1, results.size());
		assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
		assertTrue(results.get(0).getKeepCallback());
		// The received string comes back wrapped in a JSON object under KEY as the result's
		// message.
		assertEquals("{\"a\":1}", new JSONObject(results.get(0).getMessage()).getString(KEY));
	}

	@Test
	public void fileChooserHandsPickedUriToThePage() throws Exception
	{
		// The host's WebView provider parses the chooser's result
		WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> new Uri[] {((Intent)args[1]).getData()});
		// WebChromeClient.FileChooserParams.parseResult asks the WebView provider's statics to
		// parse a chooser result. Setting the static sProviderInstance makes every provider call
		// return statics, and every statics call returns the data URI of its second argument, the
		// result intent.
		Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
		provider.setAccessible(true);
		provider.set(null, Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));

		// A second chooser hands null to the first one's callback
		List<Uri[]> first = new ArrayList<>();
		List<Uri[]> second = new ArrayList<>();
		WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
		chrome.onShowFileChooser(browser, first::add, null);
		chrome.onShowFileChooser(browser, second::add, null);
		assertEquals(1, first.size());
		assertNull(first.get(0));

		// The picked URI reaches the second chooser's page
		shadowOf(activity).getNextStartedActivityForResult();
		// The call above discards the first chooser's launch. This one is the second chooser's,
		// with request code 2 and an ACTION_GET_CONTENT intent wrapped in EXTRA_INTENT.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent)started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://files/1");
		// RESULT_OK with the picked URI goes back to the activity, and the proxy statics turn it
		// into a one-element array for the second callback.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] {picked}, second.get(0));
	}

	@Test
	public void newWindowOpensInAnotherApp()
	{
		WebChromeClient chrome = shadowOf(browser).getWebChromeClient();
		// A hit test result with no URL makes onCreateWindow start nothing. With a URL, the
		// activity starts an ACTION_VIEW intent for it, flagged NEW_TASK.
		shadowOf(browser).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));
		chrome.onCreateWindow(browser, false, true, null);
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(browser).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/"));
		chrome.onCreateWindow(browser, false, true, null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/", intent.getDataString());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	@Config(shadows = ShadowKeyboardDisplay.class)
	public void keyboardShrinksBrowser()
	{
		ViewTreeObserver observer = activity.findViewById(android.R.id.content).getViewTreeObserver();
		ShadowKeyboardDisplay.keyboardHeight = 300;
		observer.dispatchOnGlobalLayout();
		// A 300 px keyboard takes 300 off the browser's 800 px height, leaving 500.
		assertEquals(500, browser.getLayoutParams().height);

		// 100 px or less is no keyboard
		ShadowKeyboardDisplay.keyboardHeight = 100;
		observer.dispatchOnGlobalLayout();
		assertEquals(800, browser.getLayoutParams().height);
	}
}
