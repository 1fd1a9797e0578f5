/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.SortCriterion
 * (Cling is served by no package registry), written from its callers (pDirectoryService and the
 * stand-in's control handler in UpnpServiceImpl): one "+property" or "-property" entry of a
 * Browse action's SortCriteria argument.
 */
package org.fourthline.cling.support.model;

import java.util.ArrayList;
import java.util.List;

public class SortCriterion
{
	private final boolean ascending;

	private final String propertyName;

	public SortCriterion(final boolean ascending, final String propertyName)
	{
		this.ascending = ascending;
		this.propertyName = propertyName;
	}

	/**
	 * Parses a comma-separated SortCriteria value such as "+dc:title,-dc:date"; an entry without
	 * a sign sorts ascending. An empty or null value gives an empty array.
	 */
	public static SortCriterion[] valueOf(final String s)
	{
		final List<SortCriterion> list = new ArrayList<SortCriterion>();
		if(s != null)
		{
			for(String token : s.split(","))
			{
				token = token.trim();
				if(token.isEmpty()) continue;
				final char c = token.charAt(0);
				if(c == '+' || c == '-')
					list.add(new SortCriterion(c == '+', token.substring(1)));
				else
					list.add(new SortCriterion(true, token));
			}
		}
		return list.toArray(new SortCriterion[list.size()]);
	}
}
