/*
 * Represents a podcast album group that takes its title from its group key and exposes backdrop,
 * image and poster lists through the shared object providers. Each list is backed by a handler
 * that is created on first request and bound to one metadata key, and dispose releases all three.
 * The static block registers, for this class, a provider per name that calls the matching private
 * getter, plus the default thumbnail provider that uses children.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pPodcasts_Album extends pMediaLibrary.pMediaDocumentGroup
{
    private pHandler_ObjectImages m_handler_backdrops = null;
    private pHandler_ObjectImages m_handler_images = null;
    private pHandler_ObjectImages m_handler_posters = null;

    public pPodcasts_Album(pMediaLibrary.pMediaDocumentGroupList p_parent, pMediaLibrary.pMediaDocumentList p_docs,
        pMediaLibrary.pGroupKey p_key, String p_id)
    {
        super(p_parent, p_docs, p_key, p_id);
        // The title is the key's name, so albums keyed by the same name show the same title.
        putValue("metadata.title", p_key.getName());
    }

    @Override
    public String getType()
    {
        return "Podcast";
    }

    /**
     * Each handler is disposed and set to null; a later provider request creates a fresh one.
     */
    @Override
    public void dispose()
    {
        if (m_handler_backdrops != null)
        {
            m_handler_backdrops.dispose();
        }
        m_handler_backdrops = null;

        if (m_handler_images != null)
        {
            m_handler_images.dispose();
        }
        m_handler_images = null;

        if (m_handler_posters != null)
        {
            m_handler_posters.dispose();
        }
        m_handler_posters = null;

        super.dispose();
    }

    /**
     * Created on the first call from this album's "metadata.backdrop.uris" value and reused
     * afterwards; images and posters follow the same pattern with their own keys.
     */
    private pSimpleList getBackdrops()
    {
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

    /**
     * Runs once when the class loads, so the providers exist before any album is requested through
     * them; outside this class the private getters are reached only through these providers.
     */
    static
    {
        pObjectProviders
            .getDefaultInstance("thumbnail.file")
            .addObjectProvider(pPodcasts_Album.class, DEFAULT_PROVIDER_THUMBNAIL_FILE_WITH_CHILDREN);

        pObjectProviders.getDefaultInstance("metadata.backdrops").addObjectProvider(pPodcasts_Album.class,
            (new pObjectProviders.pObjectProvider<pPodcasts_Album>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pPodcasts_Album p_object)
                {
                    return p_object.getBackdrops();
                }
            }));
        pObjectProviders.getDefaultInstance("metadata.images").addObjectProvider(pPodcasts_Album.class,
            (new pObjectProviders.pObjectProvider<pPodcasts_Album>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pPodcasts_Album p_object)
                {
                    return p_object.getImages();
                }
            }));
        pObjectProviders.getDefaultInstance("metadata.posters").addObjectProvider(pPodcasts_Album.class,
            (new pObjectProviders.pObjectProvider<pPodcasts_Album>() {
                @Override
                public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pPodcasts_Album p_object)
                {
                    return p_object.getPosters();
                }
            }));
    }

}
