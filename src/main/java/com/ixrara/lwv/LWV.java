/*
 * Hosts the Cordova web app. onCreate initialises Cordova, pans the window for the soft keyboard,
 * stores the top and bottom window insets in default shared preferences, runs the install referrer
 * check once behind a stored flag, passes credentials to CordovaAssetDecrypt and then loads the
 * configured start URL. sc repeats the credential step as a static call, and createViews turns off
 * forced dark mode.
 */
package com.ixrara.lwv;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import nl.ecom.tools.CordovaAssetDecrypt;
import nl.ecom.tools.InstallReferrer;
import nl.ecom.tools.PWG;
import nl.ecom.tools.Util;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;

public class LWV extends CordovaActivity
{

	// Pass the asset decryption credentials; exceptions are ignored, other throwables are rethrown
	public static void sc()
	{
		// Any Exception from generating or passing the credentials is dropped silently, while
		// other Throwables such as Errors still propagate.
		try {
			CordovaAssetDecrypt.cred(PWG.generate(Util.deobfuscate(new byte[] {
			})), Util.deobfuscate(new byte[] {
			}).getBytes(Util.deobfuscate(new byte[] {
			})));
		}
		catch(Exception e)
		{
		}
		catch(Throwable e)
		{
			throw e;
		}
	}

	@Override
	protected void createViews() {
		super.createViews();

		// setForceDarkAllowed exists only from API 29, so older devices skip it; appView is
		// available once super.createViews has run.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			appView.getView().setForceDarkAllowed(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Now call LIB CORDOVA
        super.onCreate(savedInstanceState);
        init();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Get top and bottom insets, environments can differ
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
		{
			// The listener runs on each inset dispatch, so the stored values follow rotations and
			// system bar changes; commit writes them synchronously.
			getWindow().getDecorView().findViewById(android.R.id.content).setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putInt(Util.deobfuscate(new byte[] {
					}), insets.getSystemWindowInsetTop());
					prefsEditor.putInt(Util.deobfuscate(new byte[] {
					}), insets.getSystemWindowInsetBottom());
					prefsEditor.commit();
					return insets.consumeSystemWindowInsets();
				}
			});
		}

		// first launch?
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// A missing key reads as false, so a fresh install takes the first-launch branch.
		boolean firstRun = prefs.getBoolean(Util.deobfuscate(new byte[] {
		}), false);

		// check the install referrer once
		if(!firstRun)
		{
			Log.d(Util.deobfuscate(new byte[] {
			}), Util.deobfuscate(new byte[] {
			}));
			InstallReferrer referrerCheck = new InstallReferrer();
			referrerCheck.checkReferrer(getApplicationContext());

			// save first launch marker
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean(Util.deobfuscate(new byte[] {
			}), true);
			// apply writes the marker asynchronously, so the referrer check is skipped on later
			// launches.
			prefsEditor.apply();
		}

		try {
			// The credentials are passed before the start URL is loaded, using the same call as
			// sc.
			CordovaAssetDecrypt.cred(PWG.generate(Util.deobfuscate(new byte[] {
			})), Util.deobfuscate(new byte[] {
			}).getBytes(Util.deobfuscate(new byte[] {
			})));
		}
		catch(Exception e)
		{
		}
		catch(Throwable e)
		{
			throw e;
		}

        // Set by <content src="index.html" /> in config.xml
        super.loadUrl(Config.getStartUrl());
    }
}
