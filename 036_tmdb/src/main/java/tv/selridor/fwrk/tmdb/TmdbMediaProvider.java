/*
 * Reads one named field of a movie's TMDB record for media library objects. The constructor makes
 * sure the id starts with "async." and registers the provider for pMediaLibrary_Object. toString
 * casts its object and calls lookupMedia, which resolves the movie through pTMDBPlugin.findMovie
 * and pulls the field out with extractValue. extractValue is the hook that subclasses override to
 * return ratings or image lists instead. test applies extractValue directly to a Movie that has
 * already been fetched, and appendYoutubeSource separately formats a trailer entry into a buffer.
 */
package tv.selridor.fwrk.tmdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary$pMediaLibrary_Object;
import tv.selridor.fwrk.net.pAPIClient$pException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders$pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders$pMainStringProvider;
import tv.selridor.ptools.util.pHTMLUtil;

class TmdbMediaProvider extends pStringProviders$pDefaultStringProvider
{
    /**
     * Name of the JSON field read from the movie; the image-list subclasses pass null here because
     * their extractValue never reads it.
     */
    private String key;

    public TmdbMediaProvider(String id, String key)
    {
        // Example: "rating" becomes "async.rating", while "async.rating" stays as it is.
        super(id.startsWith("async.") ? id: "async." + id, 
            pMediaLibrary$pMediaLibrary_Object.class);
        
        this.key = key;
    }    
    
    /**
     * @return The property whose value is returned to the caller
     */
    public final String getKey() 
    {
        return key;
    }
     
    private String lookupMedia(pMediaLibrary$pMediaLibrary_Object obj)
    {
        // Only pMovies_Media and pMovies_Movie are looked up. Other objects, and null, return null
        // without calling findMovie.
        if ( !(obj instanceof pMovies_Media) && !(obj instanceof pMovies_Movie) )
            return null;

        try 
        {
            String ret;
            // Values that pString.isValid rejects are mapped to null, so an empty field looks the
            // same as a missing movie.
            if ( !pString.isValid(ret = extractValue
                (pTMDBPlugin.findMovie(obj))) )
                return null;
            
            return ret;
        }
        catch (pAPIClient$pException ex) 
        {
            // the metadata IDs provider gets an error marker instead of nothing
            if ( getParentID().equals("async.metadata.ids") )
                return "tmdb:error";
            
            return null;
        }
        catch (UnknownHostException ex)
        {
            return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
    
    public String extractValue(Movie movie)
    {
        if ( movie != null )
            if ( key.equals("overview") )
                return pString.valueOf
                    (pHTMLUtil.unescapeHtml3(movie.getUTF8String(key)), null);
            else
                return movie.getUTF8String(key);
        
        return null;
    } 

    @Override
    public String test(Object object)
    {
        // A Movie passed in directly skips the lookup. If extraction throws, the exception is
        // printed and the call falls through to the superclass test.
        if ( object instanceof Movie )
        {
            try 
            {
                return extractValue((Movie) object);
            } 
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return super.test(object);
    }

    /**
     * Appends a YouTube source and optional name and certificate to the given
     * buffer.
     */
    public static void appendYoutubeSource
        (StringBuilder buf, TmdbVideoInfo trailer)
    {
        if ( trailer != null )
        {
            String youtube; if ( !pString.isValid
                (youtube = trailer.getString("source")) )
                return; // null, empty

            String quality = trailer.getString("size"); // "HD"
            String certs = trailer.getString("name");

            TmdbVideoInfo.init();
            buf.append('|');
            buf.append("url:http://www.youtube.com/watch?v=");
            buf.append(youtube);

            // Only an exact "HD" size adds the "&hd=1" flag; any other size, or none, leaves the
            // plain URL.
            if ( pString.equals(quality, "HD") )
                buf.append("&hd=1");

            if ( pString.isValid(certs) )
            {
                buf.append(";name:");
                buf.append(certs);
            }

            if ( pString.isValid(certs = null) )
            {
                buf.append(";certs:");
                buf.append(certs);
            }
        }
    }

    @Override
    public String toString
        (pStringProviders$pMainStringProvider prov, Object object)
    {
        return lookupMedia((pMediaLibrary$pMediaLibrary_Object) object);
    }
}
