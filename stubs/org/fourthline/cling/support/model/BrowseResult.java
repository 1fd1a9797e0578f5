/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.model.BrowseResult
 * (Cling is served by no package registry), written from its callers (pDirectoryService and the
 * stand-in's control handler in UpnpServiceImpl): the Result, NumberReturned and TotalMatches
 * output arguments of a Browse action.
 */
package org.fourthline.cling.support.model;

public class BrowseResult
{
	private final String result;

	private final long count;

	private final long totalMatches;

	public BrowseResult(final String result, final long count, final long totalMatches)
	{
		this.result = result;
		this.count = count;
		this.totalMatches = totalMatches;
	}

	public String getResult()
	{
		return result;
	}

	public long getCountLong()
	{
		return count;
	}

	public long getTotalMatchesLong()
	{
		return totalMatches;
	}
}
