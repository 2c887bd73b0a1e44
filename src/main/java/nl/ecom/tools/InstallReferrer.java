/*
 * Reads the Play Store install referrer through InstallReferrerClient and stores it as a string
 * under "referrer" in the default shared preferences. checkReferrer only starts the connection and
 * returns at once. The result arrives later in onInstallReferrerSetupFinished, which saves only on
 * an OK response and ends the connection on every path.
 */
package nl.ecom.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

public class InstallReferrer
{
	/**
	 * Asks Google Play for the install referrer and saves it in the default preferences
	 * @param context The application context
	 * @return void
	 */
	public void checkReferrer(final Context context)
	{
		// Connect to Google Play's install referrer service
		final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
		client.startConnection(new InstallReferrerStateListener()
		{
			@Override
			public void onInstallReferrerSetupFinished(int responseCode)
			{
				// Save the referrer when Google Play answers
				if(responseCode == InstallReferrerClient.InstallReferrerResponse.OK)
				{
					// A RemoteException from the service call is printed and nothing is saved; the
					// connection is still ended below.
					try
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
						prefs.edit().putString("referrer", client.getInstallReferrer().getInstallReferrer()).apply();
					}
					catch(RemoteException e)
					{
						e.printStackTrace();
					}
				}

				// End the connection
				client.endConnection();
			}

			@Override
			public void onInstallReferrerServiceDisconnected()
			{
			}
		});
	}
}
