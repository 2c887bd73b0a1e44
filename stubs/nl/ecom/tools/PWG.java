// Stand-in for the asset password generator: it generates nothing and gives back its seed.
// The app's encrypted assets stay hidden and www/ ships plain; see README.md.
package nl.ecom.tools;

public class PWG
{
	/**
	 * Gives back the seed
	 * @param seed The seed
	 * @return The seed
	 */
	public static String generate(String seed)
	{
		return seed;
	}
}
