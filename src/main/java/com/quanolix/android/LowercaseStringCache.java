package com.quanolix.android;

import java.util.HashMap;

public class LowercaseStringCache
{
	/**
	 * Unbounded and unsynchronized: entries are never evicted, and concurrent callers share the
	 * map.
	 */
	public static HashMap<String, String> cachedLowercaseKeys = new HashMap<String, String>();
	public static int hitCount = 0;  /* Just a statistical tracker to see if this is an effective mechanism */
	public static int missCount = 0;

	/**
	 * Returns the lowercase form of a string, caching the result.
	 */

	public static String LowercaseOf(String in)
	{
		if (cachedLowercaseKeys.containsKey(in) == false)
		{
			String lc = in.toLowerCase();
			if (lc.equals(in))
				lc = in; // Reuse the original when it is already lowercase.
			cachedLowercaseKeys.put(in, lc);
			missCount++;
		} else
			hitCount++;

		return cachedLowercaseKeys.get(in);
	}
}
