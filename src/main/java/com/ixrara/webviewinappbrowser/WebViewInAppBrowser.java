package com.ixrara.webviewinappbrowser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import nl.ecom.tools.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewInAppBrowser extends CordovaPlugin
{
	private static final String ACTION_OPEN = Util.deobfuscate(new byte[] {
	});
	private static final String ACTION_CLOSE = Util.deobfuscate(new byte[] {
	});
	private static final String ACTION_GO_BACK = Util.deobfuscate(new byte[] {
	});
	private static final String ACTION_SHOW = Util.deobfuscate(new byte[] {
	});
	private static final String ACTION_HIDE = Util.deobfuscate(new byte[] {
	});
	static final String JS_INTERFACE_NAME = Util.deobfuscate(new byte[] {
	});

	// Whether we're visible
	boolean visible = false;

	// Browser view
	WebView browserView;

	// File chooser callback
	ValueCallback<Uri[]> fileChooserCallback;

	// The callbackContext to receive messages
	CallbackContext callbackContext;

	// Layout params
	private FrameLayout.LayoutParams layoutParams;

	// Density for optical pixels
	private float density;

	// Keep last keyboard height
	private int keyboardHeight = 0;

	/**
	 * Close remove the WebView as child from the main WebView's parent
	 * @return void
	 */
	private void closeBrowser()
	{
		if(browserView != null)
		{
			cordova.getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// An earlier close may have removed it already
					if(browserView == null)
					{
						return;
					}

					((ViewGroup)browserView.getParent()).removeView(browserView);
					browserView.destroy();
					browserView = null;

					// Remove changed background
					webView.getView().setBackgroundColor(Color.WHITE);
				}
			});

			// Remove the touch listener
			webView.getView().setOnTouchListener(null);
		}
	}

	/**
	 * Navigate back in WebView's history or return PluginResult ERROR
	 * @param callback The callback to send the PluginResult
	 * @return void
	 */
	private void goBack(CallbackContext callback)
	{
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if((browserView != null)
						&& (browserView.canGoBack()))
				{
					browserView.goBack();
					callback.sendPluginResult(new PluginResult(PluginResult.Status.OK));
				}
				else
				{
					callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
				}
			}
		});
	}

	/**
	 * Loads url into a new WebView added to the main WebView's parent
	 * @param url The URL to be loaded in WebView
	 * @param layoutParams The layout params [top, left, width, height]
	 * @return void
	 */
	private void openBrowser(final String url,
							 final FrameLayout.LayoutParams layoutParams)
	{
		// Set to visible
		visible = true;

		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(browserView == null)
				{
					// Create a new WebView
					browserView = new WebView(cordova.getActivity());

					// Add it to the main view's parent
					((ViewGroup)webView.getView().getParent()).addView(browserView, layoutParams);

					// Bring mainview to front
					webView.getView().bringToFront();

					// Set for transparency
					webView.getView().setBackgroundColor(Color.TRANSPARENT);

					// Set the layout params
					applyLayoutParams();

					// Add a touch listener
					webView.getView().setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent)
						{
							// Disable touch events
							return !visible;
						}
					});

					// Enable JS, DOMStorage and support multiple windows
					browserView.getSettings().setJavaScriptEnabled(true);
					browserView.getSettings().setDomStorageEnabled(true);
					browserView.getSettings().setSupportMultipleWindows(true);

					// Load an interface
					browserView.setWebChromeClient(new WebChromeClient()
					{
						@Override
						public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
						{
							// Open the webview url in a seperate app
							String url = view.getHitTestResult().getExtra();

							if(url == null)
							{
								return false;
							}

							Context context = WebViewInAppBrowser.this.cordova.getContext();
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// Ignore a URL that no installed app handles
							try
							{
								context.startActivity(intent);
							}
							catch(ActivityNotFoundException activityNotFoundException)
							{
								activityNotFoundException.printStackTrace();
							}

							return false;
						}

						@Override
						public boolean onJsAlert(WebView view, String url, String message, JsResult result)
						{
							return super.onJsAlert(view, url, message, result);
						}

						@Override
						public boolean onShowFileChooser(
								WebView webView, ValueCallback<Uri[]> filePathCallback,
								WebChromeClient.FileChooserParams fileChooserParams)
						{
							// Make sure there is no existing callback
							if(fileChooserCallback != null)
							{
								fileChooserCallback.onReceiveValue(null);
								fileChooserCallback = null;
							}
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.addCategory(Intent.CATEGORY_OPENABLE);
							intent.setType(Util.deobfuscate(new byte[] {
							}));
							WebViewInAppBrowser.this.cordova.startActivityForResult(
									WebViewInAppBrowser.this,
									Intent.createChooser(intent,
											Util.deobfuscate(new byte[] {
											})),
									2);

							// Keep the callback once Cordova has cancelled the pending request
							fileChooserCallback = filePathCallback;

							return true;
						}
					});

					// Expose Java methods to JavaScript
					browserView.addJavascriptInterface(new JsObject(), JS_INTERFACE_NAME);

					browserView.setWebViewClient(new WebViewClient()
					{
						@Override
						public void onPageFinished(WebView view, String url)
						{
							// Run the injected script in the loaded page
							browserView.loadUrl(Util.deobfuscate(new byte[] {
							}) + Util.deobfuscate(new byte[] {
							}) +
									WebViewInAppBrowser.JS_INTERFACE_NAME + Util.deobfuscate(new byte[] {
									}) +
									Util.deobfuscate(new byte[] {
									}) + Util.deobfuscate(new byte[] {
									}));

							// Notify the main view that the InAppBrowser is loaded
							JSONObject result = new JSONObject();

							try
							{
								result.put(Util.deobfuscate(new byte[] {
								}), Util.deobfuscate(new byte[] {
								}));
							}

							catch(JSONException jsonException)
							{
								jsonException.printStackTrace();
							}

							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
							pluginResult.setKeepCallback(true);
							callbackContext.sendPluginResult(pluginResult);
						}

						@Override
						public void onReceivedError(
								WebView view,
								WebResourceRequest request,
								WebResourceError error)
						{
							// Notify the main view of the load error
							JSONObject result = new JSONObject();

							try
							{
								result.put(Util.deobfuscate(new byte[] {
								}), Util.deobfuscate(new byte[] {
								}));
							}

							catch(JSONException jsonException)
							{
								jsonException.printStackTrace();
							}

							PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
							pluginResult.setKeepCallback(true);

							// Only the main frame's error fails the page, not a sub-resource's
							if(request.isForMainFrame())
							{
								callbackContext.sendPluginResult(pluginResult);
							}

							super.onReceivedError(view, request, error);
						}
					});
				}

				// Load the URL
				browserView.loadUrl(url);
			}
		});
	}

	/**
	 * Applies stored layout params
	 * @return void
	 */
	final void applyLayoutParams()
	{
		// Set the layout params
		if(browserView == null)
		{
			return;
		}

		// Adjust the browserview height for the keyboard height
		if(keyboardHeight > 0)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				// Copy the stored layout params
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.layoutParams);

				lp.height -= keyboardHeight;
				browserView.setLayoutParams(lp);
			}
		}
		else
		{
			browserView.setLayoutParams(this.layoutParams);
		}
	}

	/**
	 * Listen for the global layout to detect keyboard changes
	 * @return void
	 */
	private void observeKeyboardHeight()
	{
		cordova.getActivity().findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						FrameLayout mainView = cordova.getActivity().findViewById(android.R.id.content);
						View mainRootView = mainView.getRootView();
						Rect rect = new Rect();
						mainRootView.getWindowVisibleDisplayFrame(rect);

						// Compare with the display's height minus bottom insets (available screen space)
						int rootBottom = rect.bottom;
						int displayHeight;
						int keyboardHeight = 0;

						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							// Compute the display's height minus bottom insets
							Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
							Point size = new Point();
							display.getSize(size);
							displayHeight = size.y;
						}

						// Compute the root's height
						else
						{
							displayHeight = mainRootView.getRootView().getHeight();
						}

						keyboardHeight = displayHeight - rootBottom;

						// Compute top and bottom insets if applicable
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
						{
							Window window = cordova.getActivity().getWindow();
							DisplayCutout cutout = window.getDecorView().getRootWindowInsets().getDisplayCutout();

							if(cutout != null)
							{
								int bottomInsets = cutout.getSafeInsetBottom();
								int topInsets = cutout.getSafeInsetTop();
								keyboardHeight += topInsets + bottomInsets;
							}
						}

						// When the keyboard height is greater than 100, store the height
						if(keyboardHeight > 100)
						{
							WebViewInAppBrowser.this.keyboardHeight = keyboardHeight;
						}
						else
						{
							WebViewInAppBrowser.this.keyboardHeight = 0;
						}

						// Apply layout params
						applyLayoutParams();
					}
				});
	}

	@Override
	public boolean execute(
			final String action,
			final JSONArray args,
			CallbackContext callbackContext)
			throws JSONException
	{
		// Open
		if(ACTION_OPEN.equalsIgnoreCase(action))
		{
			this.callbackContext = callbackContext;

			// Get the URL
			final String url = args.getString(0);

			// Get the params
			final JSONObject params = args.getJSONObject(1);

			// Open DisplayMetrics
			DisplayMetrics metrics = new DisplayMetrics();
			cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			density = metrics.density;

			// Set layout params
			layoutParams = new FrameLayout.LayoutParams((int)(params.getInt(Util.deobfuscate(new byte[] {
			})) * density),
					(int)(params.getInt(Util.deobfuscate(new byte[] {
					})) * density));
			layoutParams.topMargin = (int)(params.getInt(Util.deobfuscate(new byte[] {
			})) * density);
			layoutParams.leftMargin = (int)(params.getInt(Util.deobfuscate(new byte[] {
			})) * density);

			// Open the browser
			openBrowser(url, layoutParams);
		}

		// Close
		else if(ACTION_CLOSE.equalsIgnoreCase(action))
		{
			closeBrowser();
		}

		// Navigate back
		else if(ACTION_GO_BACK.equalsIgnoreCase(action))
		{
			goBack(callbackContext);
		}

		// Show
		else if(ACTION_SHOW.equalsIgnoreCase(action))
		{
			visible = true;
		}

		// Hide
		else if(ACTION_HIDE.equalsIgnoreCase(action))
		{
			visible = false;
		}

		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		// Observe global layout changes to detect keyboard showing and hiding
		observeKeyboardHeight();

		super.initialize(cordova, webView);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if(requestCode == 2)
			{
				if(fileChooserCallback != null)
				{
					fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
					fileChooserCallback = null;

					return;
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * JsObject class to expose the JavaScript method 'receiveMessage'.
	 */
	class JsObject
	{
		@JavascriptInterface
		public void receiveMessage(String json)
		{
			try
			{
				JSONObject result = new JSONObject(json);
				result.put(Util.deobfuscate(new byte[] {
				}),
						Util.deobfuscate(new byte[] {
						}));
				result.put(Util.deobfuscate(new byte[] {
				}), json);
				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
				pluginResult.setKeepCallback(true);
				callbackContext.sendPluginResult(pluginResult);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
