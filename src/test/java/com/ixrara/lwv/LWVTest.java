/*
 * Robolectric tests for LWV's launch: the start page, the force-dark setting, saved window insets,
 * and the first-launch marker that gates the install referrer check. installPlayStore fakes a Play
 * Store whose referrer service binds to an in-process stub. prefs reads the same default
 * preferences the app writes, so each test can drive LWV and inspect what it saved. appView
 * reaches Cordova's WebView and is reused by the WebViewInAppBrowser tests.
 */
package com.ixrara.lwv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.graphics.RenderNode;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import nl.ecom.tools.Util;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRenderNodeQ;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LWVTest
{
	// The preference key as LWV names it
	static final String KEY = Util.deobfuscate(new byte[] {
	});

	/**
	 * Gives Cordova's WebView of a launched LWV
	 * @param activity The launched activity
	 * @return The WebView
	 */
	public static CordovaWebView appView(CordovaActivity activity) throws Exception
	{
		// setAccessible lets the test read the declared field regardless of its access modifier;
		// if the field is absent, getDeclaredField throws NoSuchFieldException.
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView)field.get(activity);
	}

	/**
	 * Installs a Play Store whose referrer service answers with the given referrer
	 * @param referrer The install referrer
	 * @return void
	 */
	static void installPlayStore(final String referrer)
	{
		// InstallReferrerClient can resolve and bind the service only after Robolectric's package
		// manager knows the package, the service component and its bind intent filter; the
		// application shadow then hands the stub below to that bind.
		Application application = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.android.vending";
		info.versionCode = 80837300;
		shadowOf(application.getPackageManager()).installPackage(info);
		ComponentName service = new ComponentName(info.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(application.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
		shadowOf(application).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub()
		{
			// c ignores the request and always returns a Bundle holding the referrer under
			// install_referrer, which the client is expected to give back from getInstallReferrer.
			@Override
			public Bundle c(Bundle request)
			{
				Bundle details = new Bundle();
				details.putString("install_referrer", referrer);
				return details;
			}
		});
	}

	/**
	 * Gives the default preferences
	 * @return The preferences
	 */
	static SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	// The host's part: the render node keeps force-dark, which Robolectric's legacy graphics drop
	@Implements(RenderNode.class)
	public static class ShadowForceDarkRenderNode extends ShadowRenderNodeQ
	{
		/**
		 * Starts true, so a node reports force-dark allowed until setForceDarkAllowed(false) is
		 * called; the setter reports success by returning true.
		 */
		boolean forceDarkAllowed = true;

		@Implementation
		protected boolean setForceDarkAllowed(boolean allowed)
		{
			forceDarkAllowed = allowed;
			return true;
		}

		@Implementation
		protected boolean isForceDarkAllowed()
		{
			return forceDarkAllowed;
		}
	}

	/**
	 * setup runs create, start and resume. The URL is the WebView shadow's last load, and the
	 * force-dark check works only because the shadow above keeps the flag.
	 */
	@Test
	@Config(shadows = ShadowForceDarkRenderNode.class)
	public void launchLoadsStartPageWithoutForceDark() throws Exception
	{
		WebView webView = (WebView)appView(Robolectric.buildActivity(LWV.class).setup().get()).getView();
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertFalse(webView.isForceDarkAllowed());
	}

	@Test
	public void insetsAreSaved()
	{
		LWV activity = Robolectric.buildActivity(LWV.class).setup().get();
		activity.findViewById(android.R.id.content).dispatchApplyWindowInsets(new WindowInsets.Builder()
				.setSystemWindowInsets(Insets.of(0, 24, 0, 48)).build());
		// Top and bottom share the hidden key, so bottom is saved last
		assertEquals(48, prefs().getInt(KEY, -1));
	}

	@Test
	public void firstLaunchSavesMarkerAndReferrer()
	{
		installPlayStore("utm_source=test");
		// Only create runs, so the marker and the referrer check belong to onCreate. Idling the
		// main looper delivers the queued service connection and referrer callback before the
		// preferences are read.
		Robolectric.buildActivity(LWV.class).create();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs().getBoolean(KEY, false));
		assertEquals("utm_source=test", prefs().getString("referrer", null));
	}

	@Test
	public void laterLaunchSkipsReferrer()
	{
		// commit writes synchronously, so the marker is in place before onCreate reads it; with
		// the Play Store installed, a null referrer shows that the marker alone skips the check.
		prefs().edit().putBoolean(KEY, true).commit();
		installPlayStore("utm_source=test");
		Robolectric.buildActivity(LWV.class).create();
		ShadowLooper.idleMainLooper();
		assertNull(prefs().getString("referrer", null));
	}

	@Test
	public void launchWithoutPlayStoreSavesNoReferrer() throws Exception
	{
		// With no Play Store package installed the referrer client cannot connect, yet the start
		// page must still load and nothing is saved.
		LWV activity = Robolectric.buildActivity(LWV.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertNull(prefs().getString("referrer", null));
		assertEquals("file:///android_asset/www/index.html", shadowOf((WebView)appView(activity).getView()).getLastLoadedUrl());
	}
}
