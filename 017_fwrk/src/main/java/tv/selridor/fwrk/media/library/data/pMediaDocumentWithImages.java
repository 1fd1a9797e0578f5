/*
 * Media documents of this type expose backdrop, image and poster lists through object providers
 * that are registered once, when the class loads. Each getter builds its pHandler_ObjectImages on
 * first use from a fixed metadata URI key and keeps it for later calls. dispose() releases all
 * three handlers and clears them, so a getter called afterwards builds a fresh handler.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pMediaDocumentWithImages extends pMediaLibrary.pMediaDocument
{
	// Caching the images
	private pHandler_ObjectImages m_handler_backdrops;
	private pHandler_ObjectImages m_handler_images;
	private pHandler_ObjectImages m_handler_posters;

	static
	{
		// The providers are looked up by metadata id and by this class, so callers reach the lists
		// by key rather than through the private getters.
		pObjectProviders.getDefaultInstance("metadata.backdrops").addObjectProvider(
			pMediaDocumentWithImages.class, new pObjectProviders.pObjectProvider<pMediaDocumentWithImages>()
			{
				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentWithImages p_object)
				{
					return p_object.getBackdrops();
				}
			});
		pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(
			pMediaDocumentWithImages.class, new pObjectProviders.pObjectProvider<pMediaDocumentWithImages>()
			{
				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentWithImages p_object)
				{
					return p_object.getImages();
				}
			});
		pObjectProviders.getDefaultInstance("metadata.posters").addObjectProvider(
			pMediaDocumentWithImages.class, new pObjectProviders.pObjectProvider<pMediaDocumentWithImages>()
			{
				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pMediaDocumentWithImages p_object)
				{
					return p_object.getPosters();
				}
			});
	}


	/**
	 * Constructor.
	 */
	public pMediaDocumentWithImages(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id)
	{
		super(p_parent, p_file, p_id, false);
	}

	@Override
	public void dispose()
	{
		// Images
		if (m_handler_backdrops != null) m_handler_backdrops.dispose();
		// The field is cleared even when no handler was ever built, which makes dispose() harmless
		// to call more than once.
		m_handler_backdrops = null;
		if (m_handler_images != null) m_handler_images.dispose();
		m_handler_images = null;
		if (m_handler_posters != null) m_handler_posters.dispose();
		m_handler_posters = null;

		// Finish
		super.dispose();
	}

	private pSimpleList getBackdrops()
	{
		// The first call for backdrops creates the handler; later calls reuse it until dispose()
		// clears it.
		if (m_handler_backdrops == null)
		{
			m_handler_backdrops = new pHandler_ObjectImages(this, "metadata.backdrop.uris");
		}
		return m_handler_backdrops.getImages();
	}

	private pSimpleList getImages()
	{
		if (m_handler_images == null)
		{
			m_handler_images = new pHandler_ObjectImages(this, "metadata.image.uris");
		}
		return m_handler_images.getImages();
	}

	private pSimpleList getPosters()
	{
		if (m_handler_posters == null)
		{
			m_handler_posters = new pHandler_ObjectImages(this, "metadata.poster.uris");
		}
		return m_handler_posters.getImages();
	}
}
