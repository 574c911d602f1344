/*
 * Predicate for accepting or rejecting strings. The private constructor means the only instances
 * come from the two factories: one that accepts everything and one that accepts members of a given
 * set.
 */
package com.ralsalia.simplelauncher.permissions;

import java.util.Set;

public abstract class StringFilter
{
	private StringFilter()
	{
	}

	public abstract boolean accepts(String value);

	public static StringFilter acceptAll()
	{
		return new StringFilter()
		{
			@Override
			public boolean accepts(String value)
			{
				return true;
			}
		};
	}

	/**
	 * The set is used as given, not copied, so later changes to it change what the filter accepts.
	 */
	public static StringFilter fromSet(final Set<String> allowableValues)
	{
		return new StringFilter()
		{
			@Override
			public boolean accepts(String value)
			{
				return allowableValues.contains(value);
			}
		};
	}
}
