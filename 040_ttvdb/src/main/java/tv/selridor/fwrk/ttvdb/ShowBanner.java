/*
 * Wraps one TTVDB image entry from a JSON response. It builds full banner URLs from the entry's
 * file names, parses its resolution on first use, and carries the language the image was requested
 * in. ShowImageCollection creates one per returned image.
 */
package tv.selridor.fwrk.ttvdb;

import java.awt.Dimension;

import net.sf.json.JSONObject;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.awt.util.pDimensionUtil.pHasDimension;
import tv.selridor.fwrk.json.pJSONUtil$pObject;
import tv.selridor.ptools.data.pHasLanguage;
import tv.selridor.ptools.string.pString;

public class ShowBanner extends pJSONUtil$pObject implements
		pHasDimension,
		pHasLanguage {
	private Dimension dimension;
	private String language;

	/**
	 * This constructor leaves the language null.
	 */
	public ShowBanner(TTVDBClient pAPI, JSONObject pJSONObject,
			ArtworkType pArtType) {
		super(pAPI, pJSONObject, pArtType.toString());
	}

	public ShowBanner(TTVDBClient pAPI, JSONObject pJSONObject,
			ArtworkType pArtType, String pLanguage) {
		super(pAPI, pJSONObject, pArtType.toString());
		language = pLanguage;
	}

	/**
	 * Both URL getters prefix the client's site URL and "/banners/", and return null for an
	 * invalid file name. ShowImageCollection deduplicates banners on this value, so banners with a
	 * null URL count as one.
	 */
	public String getFileUrl() {
		String lFile = getString("fileName");
		if (pString.isValid(lFile))
			return ((TTVDBClient) getApi()).getSiteURL() + "/banners/" + lFile;
		else
			return null;
	}

	public String getThumbnailUrl() {
		String lFile = getString("thumbnail");
		if (pString.isValid(lFile))
			return ((TTVDBClient) getApi()).getSiteURL() + "/banners/" + lFile;
		else
			return null;
	}

	public Dimension getDimension() {
		// The parsed value is cached, but a null parse result is parsed again on the next call.
		if (dimension == null)
			dimension = pDimensionUtil.parse(getString("resolution"));
		return dimension;
	}

	public String getLanguage() {
		return language;
	}

}
