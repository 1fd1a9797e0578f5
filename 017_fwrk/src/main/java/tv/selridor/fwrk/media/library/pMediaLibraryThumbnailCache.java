/*
 * Fills a thumbnail cache with each library object's default thumbnail file, keyed by the object's
 * ID. fillup sorts the list's objects by ID and calls update for every pMediaLibrary_Object,
 * ignoring other entries. It shares pMediaLibrary.THUMBNAILS as its provider and, unlike the
 * poster variant, reports false from useThumbs.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.Arrays;

import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;

class pMediaLibraryThumbnailCache extends pThumbnailCache
{
	final pMediaLibrary.pMediaLibrary_ObjectList mList;
	/**
	 * Passes the cache file, folder and ID to the parent and keeps the list that fillup reads
	 * from.
	 */
	pMediaLibraryThumbnailCache(final pMediaLibrary.pMediaLibrary_ObjectList pList, final File pCacheFile, final String pCacheFolder, final String pCacheID) throws pIOException, pFileNotFoundException
	{
		super(pCacheFile, pCacheFolder, pCacheID);
		mList = pList;
	}
	@Override
	protected void fillup()
	{
		final Object[] pList = mList.getList().getObjectList();
		// Sorting by ID makes update run in ascending ID order.
		Arrays.sort(pList, pMediaLibrary.pMediaLibrary_ObjectList.COMPARATOR_ID);
		for (final Object tObject : pList)
			if (tObject instanceof pMediaLibrary.pMediaLibrary_Object)
				update(((pMediaLibrary.pMediaLibrary_Object)tObject).getID(), ((pMediaLibrary.pMediaLibrary_Object)tObject).getDefaultThumbnailFile());
	}
	@Override
	public pMediaPlugin.pFileListener_Thumbnails getThumbnailProvider()
	{
		return pMediaLibrary.THUMBNAILS;
	}
	@Override
	public boolean useThumbs()
	{
		return false;
	}
}
