// Stand-in for Cordova's asset decryption: it takes the credentials and decrypts nothing.
// The app's encrypted assets stay hidden and www/ ships plain; see README.md.
package nl.ecom.tools;

public class CordovaAssetDecrypt
{
	/**
	 * Takes the asset decryption credentials
	 * @param password The password
	 * @param key The key
	 * @return void
	 */
	public static void cred(String password, byte[] key)
	{
	}
}
