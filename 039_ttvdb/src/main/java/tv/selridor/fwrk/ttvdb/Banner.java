/*
 * Wraps one image entry from the service's JSON as an image record with an optional language. File
 * and thumbnail URLs are built by joining the client's web base URL, "/banners/" and the stored
 * path. The resolution text is parsed into a Dimension on first use, and width and height fall
 * back to 0 when it cannot be parsed.
 */
package tv.selridor.fwrk.ttvdb;

import java.awt.Dimension;

import net.sf.json.JSONObject;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;

public class Banner extends pJSONUtil.pObject implements pDimensionUtil.pHasDimension, pHasLanguage {
    /**
     * Stays null while the resolution fails to parse, so every later call parses it again.
     */
    private Dimension dimension; // parse once the display dimension
    private final String language;

    public Banner(TTVDBClient client, JSONObject jsonObject, ImageType type) {
        this(client, jsonObject, type, null);
    }

    public Banner(TTVDBClient client, JSONObject jsonObject, ImageType type, String language) {
        super(client, jsonObject, type.toString());
        this.language = language;
    }

    public String getFileUrl() {
        String value;
        // Yields null unless fileName passes pString.isValid; for example, the path a/b.jpg gives
        // the base URL followed by /banners/a/b.jpg.
        if(pString.isValid(value=getString("fileName"))) {
            return pStringUtil.concat(((TTVDBClient)getApi()).getWebBaseURL(), "/banners/", value);
        }
        return null;
    }

    public String getThumbnailUrl() {
        String value;
        if(pString.isValid(value=getString("thumbnail"))) {
            return pStringUtil.concat(((TTVDBClient)getApi()).getWebBaseURL(), "/banners/", value);
        }
        return null;
    }
    
    public Dimension getDimension() {
        if(dimension == null) {
            dimension = pDimensionUtil.parse(getString("resolution"));
        }
        return dimension;
    }

    public boolean hasDimension() {
        return getDimension() != null;
    }

    public int getWidth() {
    	// hasDimension fills the dimension field first, so the cast never reads a null field.
    	return hasDimension() ? (int)dimension.getWidth() : 0;
    }

    public int getHeight() {
    	return hasDimension() ? (int)dimension.getHeight() : 0;
    }
    
    public String getLanguage() {
    	return language;
    }
}
