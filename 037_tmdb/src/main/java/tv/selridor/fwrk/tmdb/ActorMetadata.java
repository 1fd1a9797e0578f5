/*
 * Resolves one field of a person record for an actor entry. The framework calls toString with an
 * actor, and resolveActor looks the person up through pTMDBPlugin.findPerson and hands it to
 * readField, which subclasses override to shape the value. test reads the field straight from a
 * TMDBPerson and otherwise defers to the base provider. Lookup failures become null, except API
 * errors under the parent "async.metadata.ids", which yield pTMDBPlugin.errorKey.
 */
package tv.selridor.fwrk.tmdb;

import java.net.UnknownHostException;

import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders.pDefaultStringProvider;
import tv.selridor.ptools.string.pStringProviders.pMainStringProvider;
import tv.selridor.ptools.trace.pStaticTraceImpl;

class ActorMetadata extends pDefaultStringProvider {

	/**
	 * JSON field name read by the base readField; some subclasses pass null here and read other
	 * fields instead.
	 */
	private final String key;

	public ActorMetadata(String label, String key) {
		// The prefix is added at most once, so "cast" becomes "async.cast" while "async.cast"
		// stays unchanged.
		super(label.startsWith("async.") ? label : "async.".concat(label), pMovies_Actor.class);
		this.key = key;
	}

	public final String getKey() {
		return key;
	}

	private String resolveActor(pMovies_Actor data) {
		String value = null;
		try {
			value = readField(pTMDBPlugin.findPerson(data));
			// Invalid text is reported as null, so callers see a single "no value" result.
			return pString.isValid(value) ? value : null;
		} catch (pAPIClient.pException e) {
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

	public String readField(TMDBPerson data) {
		return data == null ? null : data.getUTF8String(key);
	}

	@Override
	public String test(Object data) {
		if (data instanceof TMDBPerson) {
			try {
				return readField((TMDBPerson) data);
			} catch (Exception e) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("Object", "Failed to get ", key, " metadata for ", data.toString());
			}
		}
		return super.test(data);
	}

	public String toString(pMainStringProvider mainProvider, Object data) {
		return resolveActor((pMovies_Actor) data);
	}

}
