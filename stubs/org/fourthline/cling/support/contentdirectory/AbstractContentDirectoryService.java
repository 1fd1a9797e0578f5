/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.contentdirectory
 * .AbstractContentDirectoryService (Cling is served by no package registry), written from its
 * callers (pDirectoryService, the project's subclass, and the stand-in's control handler in
 * UpnpServiceImpl, which hands it the Browse actions clients send): the base of a UPnP
 * ContentDirectory service. Subclasses answer Browse; Search, unless overridden, finds nothing.
 */
package org.fourthline.cling.support.contentdirectory;

import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.SortCriterion;

public abstract class AbstractContentDirectoryService
{
	public AbstractContentDirectoryService()
	{
	}

	public abstract BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults,
			SortCriterion[] orderby) throws ContentDirectoryException;

	/**
	 * An empty DIDL-Lite result with no matches.
	 */
	public BrowseResult search(final String containerId, final String searchCriteria, final String filter, final long firstResult,
			final long maxResults, final SortCriterion[] orderBy) throws ContentDirectoryException
	{
		try
		{
			return new BrowseResult(new DIDLParser().generate(new DIDLContent()), 0, 0);
		}
		catch(final Exception ex)
		{
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}
}
