// Stand-in for the app's string hiding: it undoes no hiding and gives back the bytes it is handed as text, unchanged.
// The hidden strings of the first commit stay hidden; see README.md.
package nl.ecom.tools;

import java.nio.charset.StandardCharsets;

public class Util
{
	/**
	 * Gives back the bytes as text, unchanged
	 * @param bytes The bytes
	 * @return The bytes as text
	 */
	public static String deobfuscate(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
