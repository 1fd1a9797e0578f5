/*
 * Resolves one field of a movie record. toString passes a pHasValues item to resolveMovie, which
 * skips items that pMediaLibraryConstants.isMovie rejects, fetches the movie with
 * pTMDBPlugin.findMovie, and lets readField, overridden by subclasses, shape the value. test reads
 * a TMDBMovie directly and otherwise defers to the base provider. The static appendVideos helper
 * formats trailer entries for other callers.
 */
package tv.selridor.fwrk.tmdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasValues;

class MovieMetadata extends pDefaultStringProvider {

	private final String key;

	public MovieMetadata(String label, String key) {
		// The prefix is added at most once, so "title" becomes "async.title" and "async.title" is
		// kept as is.
		super(label.startsWith("async.") ? label : "async.".concat(label), pHasValues.class);
		this.key = key;
	}

	public final String getKey() {
		return key;
	}

	private String resolveMovie(pHasValues data) {
		if (!pMediaLibraryConstants.isMovie(data))
			return null;

		String value = null;
		try {
			value = readField(pTMDBPlugin.findMovie(data));
			return pString.isValid(value) ? value : null;
		} catch (pAPIClient.pException e) {
			// API errors return pTMDBPlugin.errorKey only when the parent id is
			// "async.metadata.ids". Other parents, unknown-host failures and other exceptions give
			// null, and only the last kind is logged.
			switch (getParentID()) {
			case "async.metadata.ids":
				return pTMDBPlugin.errorKey;
			default:
				return null;
			}
		} catch (UnknownHostException e) {
			return null;
		} catch (Exception e) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("Object", "Failed to get ", key, " metadata for ", data.toString(), e);
			return null;
		}
	}

	public String readField(TMDBMovie data) {
		if (data != null) {
			String k = key;
			switch (k) {
			// Overview text is HTML-unescaped before it is returned; every other key returns the
			// raw UTF-8 field.
			case "overview":
				return pString.valueOf(pHTMLUtil.unescapeHtml3(data.getUTF8String(key)), null);

			default:
				return data.getUTF8String(key);
			}
		}
		return null;
	}

	@Override
	public String test(Object data) {
		if (data instanceof TMDBMovie) {
			try {
				return readField((TMDBMovie) data);
			} catch (Exception e) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("Object", "Failed to get ", key, " metadata for ", data.toString());
			}
		}
		return super.test(data);
	}

	// appends a trailer as a YouTube link with optional HD flag, name and certifications
	public static void appendVideos(pBaseStringBuilder sb, TMDBTrailer trailer) {
		String videoId = null;
		if (trailer != null && pString.isValid((videoId = trailer.getString("source")))) {
			String size;
			// For source "abc" with size "HD" and name "T", the entry becomes the pipe, the watch
			// address ending in "abc", then "&hd=1;name:T".
			sb.append("|", "url:http://www.youtube.com/watch?v=", videoId);
			if (pString.equals((size = trailer.getString("size")), "HD"))
				sb.append("&hd=1");
			String name = trailer.getString("name");
			if (pString.isValid(name))
				sb.append(";name:", name);
			// Certifications come from a static TMDBTrailer call and are not read from this
			// trailer.
			String certifications = TMDBTrailer.getCertifications();
			if (pString.isValid(certifications))
				sb.append(";certs:", certifications);
		}
	}

	public String toString(pMainStringProvider mainProvider, Object data) {
		return resolveMovie((pHasValues) data);
	}

}
