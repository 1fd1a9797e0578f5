/*
 * Keeps a static registry of resolvers, keyed by ID, that compute a value for one media library
 * object; some resolvers also record that value in a passed map under their metadata type's ID. A
 * factory hands the shared template handler to URL for the "template" protocol once it is
 * registered. The media library filter is built once per session and library and cached in the
 * session's "filters" map under the user's write lock. It then decides visibility for each object
 * by checking the admin name or role, then privacy, then the allow and deny filters, then the
 * parental-control filters, in that order.
 */
package tv.selridor.fwrk.media.library;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.safety.pParentalControls;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;

/*
 * Resolver contracts and their default implementations, a URL stream handler
 * factory for template URLs, and a filter that limits media library content
 * according to the session user's rights and parental controls.
 */
public class pTheaterView implements pObject.pCanDispose {
	// -------------------------------------------------------------------------
	// STATIC
	// -------------------------------------------------------------------------
	private static final pHashMapUtil.pHashMap_CharSequence<pResolver> m_resolvers = new pHashMapUtil.pHashMap_CharSequence<pResolver>();
	
	/**
	 * Computes a value for one library object from the view and the map; implementations may also
	 * write into the map.
	 */
	private static interface pResolver extends pHasID {
		public abstract Object get(pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object);
	};
	
	// -------------------------------------------------------------------------
	// CLASSES
	// -------------------------------------------------------------------------
	public static class URLStreamHandlerFactory_Template implements URLStreamHandlerFactory, pCanRegister {
		/**
		 * Keeps register from calling URL.setURLStreamHandlerFactory twice through this instance,
		 * since the JDK throws an Error when a factory is set a second time in one JVM.
		 */
		private boolean m_flag_registered = false;

		@Override
		public URLStreamHandler createURLStreamHandler(String protocol) {
			// Only "template" gets a handler; returning null for every other protocol lets URL use
			// its built-in handlers.
			if ("template".equals(protocol)) {
				return URLStreamHandler_Template.DEFAULT;
			}
			return null;
		}

		public void register() {
			if (!m_flag_registered) {
				URL.setURLStreamHandlerFactory(this);
				m_flag_registered = true;
			}
		}

		public void unregister() {}
	}
	private static class URLStreamHandler_Template extends URLStreamHandler {
		/**
		 * One shared instance is returned for every template URL.
		 */
		private static final URLStreamHandler_Template DEFAULT = new URLStreamHandler_Template();
		
		@Override
		protected URLConnection openConnection(URL p_url) throws IOException {
			return null;
		}
		
	}
	
	/**
	 * Base resolver with an optional string provider; register stores it in the shared registry
	 * under its getID().
	 */
	private static abstract class pDefaultResolver extends pDefaultHasID implements pResolver {
		protected pStringProviders.pMainStringProvider<Object> m_provider;
		
		public pDefaultResolver(String p_id) {
			super(p_id);
		}
		public pDefaultResolver(String p_id, pStringProviders.pMainStringProvider<Object> p_provider) {
			super(p_id);
			m_provider = p_provider;
		}
		
		@Override
		public abstract Object get(pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object);
		
		public void register() {
			m_resolvers.put(getID(), this);
		}
	};
	/**
	 * Resolver without a provider that adds an append method to write its output into a
	 * pAppendable.
	 */
	private static abstract class pDefaultResolver2 extends pDefaultHasID implements pResolver {
		public pDefaultResolver2(String p_id) {
			super(p_id);
		}

		@Override
		public abstract Object get(pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object);
		
		public abstract boolean append(pAppendable p_sb, pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object);
		
		public void register() {
			m_resolvers.put(getID(), this);
		}
	};
	
	private static class pDefaultResolver_ObjectType extends pDefaultResolver {
		protected final pMediaUtil.METADATA_TYPE m_type;

		public pDefaultResolver_ObjectType(String p_id, pMediaUtil.METADATA_TYPE p_type) {
			super(p_id);
			m_type = p_type;
		}

		@Override
		public Object get(pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_key) {
			Object i_value = null;
			// The type's object provider turns the library object into a value, and the default
			// string provider renders it. A null value becomes "", so the map always gets a
			// non-null entry under m_type.getID().
			i_value = m_type.getObjectProvider().toObject(p_key);
			if (i_value != null) {
				i_value = pStringProviders.getDefaultInstance().toString(i_value);
			} else {
				i_value = "";
			}
			p_map.put(m_type.getID(), i_value);
			return i_value;
		}
	}
	private static class pDefaultResolver_StringProvider extends pDefaultResolver {
		public pDefaultResolver_StringProvider(String p_id) {
			// The provider is looked up by this resolver's own ID.
			super(p_id, pStringProviders.getDefaultInstance(p_id, false));
		}

		@Override
		public Object get(pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_key) {
			// Returns the provider's string for the object and leaves the map untouched.
			return m_provider.toString(p_key);
		}
	}
	private static class pDefaultResolver_StringType extends pDefaultResolver {
		protected final pMediaUtil.METADATA_TYPE m_type;

		public pDefaultResolver_StringType(String p_id, pMediaUtil.METADATA_TYPE p_type) {
			super(p_id);
			m_type = p_type;
		}

		@Override
		public Object get(pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object) {
			// The type's string provider renders the object, with "" given as the fallback; the
			// result is stored under the type's ID and returned.
			String i_svalue = pString.valueOf(m_type.getProvider().toString(p_object), "");
			p_map.put(m_type.getID(), i_svalue);
			return i_svalue;
		}
	}
	private static class pDefaultResolver_StringValue extends pDefaultResolver {
		public pDefaultResolver_StringValue(String p_id) {
			super(p_id);
		}
		
		@Override
		public Object get(pTheaterView p_view, pHashMap p_map, pMediaLibrary.pMediaLibrary_Object p_object) {
			// Reads the object's value stored under this resolver's ID, with null as the fallback,
			// and does not write to the map.
			return pString.valueOf(p_object.getValue(getID()), null);
		}
	}
	
	private static class pFilter_MediaLibrary implements pFilter {
		/**
		 * Movies and TV seasons go to the parental-controls rated filter; any other object passes.
		 */
		private static final pFilter FILTER_RATED = new pFilter() {
			@Override
			public boolean accept(Object p_object) {
				if (p_object instanceof pMovies_Movie) {
					return pParentalControls.FILTER_RATED.accept(p_object);
				} else if (p_object instanceof pTVShows_Season) {
					return pParentalControls.FILTER_RATED.accept(p_object);
				} else {
					return true;
				}
			};
		};
		
		/**
		 * Captured once at construction and used for every accept call.
		 */
		private final pRegisteredUser m_data_user;
		
		private final pFilter m_data_filter_allow; // Documents it accepts are allowed without further checks
		private final pFilter m_data_filter_deny; // Documents it rejects are denied
		/**
		 * Each of these four filters is null when the session's matching parental-control property
		 * converts to false, which turns that check off.
		 */
		private final pFilter m_data_filter_unrated;
		private final pFilter m_data_filter_clean;
		private final pFilter m_data_filter_not_adult;
		private final pFilter m_data_filter_rating;
		
		public pFilter_MediaLibrary(pHTTPUserSession p_session, pMediaLibrary p_library) {
			m_data_user = p_session.getRegisteredUser();
			// With no library, there are no allow or deny filters.
			m_data_filter_allow = (p_library != null) ? p_library.getFilterAllow(p_session.getUsername()) : null;
			m_data_filter_deny = (p_library != null) ? p_library.getFilterDeny(p_session.getUsername()) : null;
			m_data_filter_unrated = pBooleanUtil.convert(p_session.getValue(pParentalControls.PROP_HIDE_UNRATED_VIDEOS.getName())) ? FILTER_RATED : null;
			m_data_filter_clean = pBooleanUtil.convert(p_session.getValue(pParentalControls.PROP_HIDE_EXPLICIT_MEDIAS.getName())) ? pParentalControls.FILTER_CLEAN : null;
			m_data_filter_not_adult = pBooleanUtil.convert(p_session.getValue(pParentalControls.PROP_HIDE_ADULT_MEDIAS.getName())) ? pParentalControls.FILTER_NOT_ADULT : null;
			// The max rating score is read only when the hide-max-rating flag is on.
			m_data_filter_rating = pBooleanUtil.convert(p_session.getValue(pParentalControls.PROP_HIDE_MAX_RATING_SCORE.getName())) ?
					pParentalControls.pFilter_PC_RatingScore.getInstance(pIntegerUtil.convert(p_session.getValue(pParentalControls.PROP_MAX_RATING_SCORE.getName()))) : null;
		}
		
		@Override
		public boolean accept(Object p_doc) {
			// A null object is accepted.
			if (p_doc == null) {
				return true;
			}
			// A user named "admin" skips every check, as does any user with the admin role.
			switch (m_data_user.getName()) {
				case "admin":
					return true;
				default:
			}
			if (pRegisteredUser.hasAdminRole(m_data_user)) { // Default: allow
				return true;
			}
			// The privacy check runs for any object that has access control, before the media-type
			// test, so a private object is hidden even when the allow filter would accept it.
			if (p_doc instanceof pHasSimpleAccessControl) {
				if (pRegisteredUser.isPrivate((pHasSimpleAccessControl)p_doc, m_data_user)) {
					return false;
				}
			}
			// Media (document) //
			if (p_doc instanceof pMediaLibrary.pMediaDocument ||
				p_doc instanceof pMediaLibrary.pMediaDocumentGroup ||
				p_doc instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
				// Order matters here. A match in the allow filter returns true before the deny and
				// parental filters run, so an unrated or adult document that is allowed still
				// passes. The deny filter hides a document when it does not accept it. Example:
				// the allow filter rejects, the deny filter accepts, and the rating filter
				// rejects, so the result is false.
				if ((m_data_filter_allow != null) && m_data_filter_allow.accept(p_doc)) { // Exception to default rule: ALLOW
					return true;
				} else
				if ((m_data_filter_deny != null) && (!m_data_filter_deny.accept(p_doc))) { // Exception to default rule: DENY
					return false;
				} else 
				if ((m_data_filter_unrated != null) && (! m_data_filter_unrated.accept(p_doc))) {
					return false;
				} else
				if ((m_data_filter_clean != null) && (! m_data_filter_clean.accept(p_doc))) {
					return false;
				} else
				if ((m_data_filter_not_adult != null) && (! m_data_filter_not_adult.accept(p_doc))) {
					return false;
				} else
				if ((m_data_filter_rating != null) && (! m_data_filter_rating.accept(p_doc))) {
					return false;
				} else {
					return true;
				}
			}
			// Objects that are not media documents, and that pass the privacy check, are accepted.
			return true;
		}
		
		public static pFilter getFilter(pHTTPUserSession p_session, pMediaLibrary p_library) {
			// Returns null, and builds no filter, for a null session and for admin users.
			if (p_session == null) return null;
			pRegisteredUser i_user = p_session.getRegisteredUser();
			switch (i_user.getName()) {
				case "admin": return null;
				default:
			}
			if (pRegisteredUser.hasAdminRole(i_user)) return null;
			pFilter i_filter = null;
			// The write lock makes the lookup and the insert one step, so two threads on the same
			// session do not build separate filters for the same key.
			ReentrantReadWriteLock i_lock = p_session.getUserLock();
			try {
				i_lock.writeLock().lock();
				// "*" is the cache key when no library is given.
				String i_id = (p_library == null) ? "*" : p_library.getID();
				@SuppressWarnings("unchecked")
				HashMap<String,pFilter> i_filters = (HashMap<String,pFilter>) p_session.getValue("filters");
		 		i_filter = i_filters.get(i_id);
				if (i_filter == null) {
					// The cached filter keeps the session values read at its creation, so later
					// changes to the parental-control properties do not reach it.
					i_filters.put(i_id, i_filter = new pFilter_MediaLibrary(p_session, p_library));
				}
			} finally {
				i_lock.writeLock().unlock();
			}
			return i_filter;
		}
	};
	
}
