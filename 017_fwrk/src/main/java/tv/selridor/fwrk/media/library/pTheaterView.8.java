/*
 * Resolves the keys used by a media library view's templates into values. It does this through
 * pHashMap, a caching map that a transformer queries one key at a time. A lookup is first
 * redirected to a child map when the transformer's current user object differs from the map's own
 * object. After that it checks the cache, then the static resolver registry filled by
 * pDefaultResolver2.register, and last dispatches on key prefixes such as metadata., async., id:,
 * list., library., pres., user. and session_. Most computed values are written back into the map,
 * so a repeat lookup is served from the cache until setObject clears it.
 */
package tv.selridor.fwrk.media.library;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.data.pComparator;
import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.data.pRegisteredUserManager;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pDefaultQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;

/**
 * Holds the resolver registry and the three library-list key patterns that every pHashMap shares;
 * pHashMap is an inner class so that resolvers receive this outer view as their owner.
 */
public class pTheaterView implements pObject.pCanDispose {
	/**
	 * A lookup in pHashMap.get or append finds a resolver only when the whole key text equals a
	 * registered ID.
	 */
	private static final pHashMapUtil.pHashMap_CharSequence<pResolver> m_resolvers = new pHashMapUtil.pHashMap_CharSequence<pResolver>();

	/**
	 * Each pattern must capture the list ID in group 1, since getLibrary reads group(1) after a
	 * full match.
	 */
	private static final Pattern PATTERN_LIST_NON_EMPTY;
	private static final Pattern PATTERN_LIST_EMPTY;
	private static final Pattern PATTERN_LIST_COUNT;

	/**
	 * Computes the value of one key for a given media object; its ID is also the key under which
	 * pHashMap stores the result.
	 */
	private interface pResolver extends pHasID {
		public Object get(pTheaterView p_owner, pHashMap p_hashmap, pMediaLibrary.pMediaLibrary_Object p_object);
	}

	private abstract static class pDefaultResolver2 extends pDefaultHasID implements pResolver {
		public pDefaultResolver2(String p_id) {
			super(p_id);
		}
		public abstract Object get(pTheaterView p_owner, pHashMap p_hashmap, pMediaLibrary.pMediaLibrary_Object p_object);
		/**
		 * Writes the value straight to the output and returns whether the key was handled;
		 * pHashMap.append uses only resolvers of this subtype and returns false for the others.
		 */
		public abstract boolean append(pAppendable p_appendable, pTheaterView p_owner, pHashMap p_hashmap, pMediaLibrary.pMediaLibrary_Object p_object);
		/**
		 * A resolver is only found once this has run, since lookups consult nothing but
		 * m_resolvers.
		 */
		public void register() {
			m_resolvers.put(this.getID(), this);
		}
	}

	/**
	 * Lazily fills four fixed keys from the wrapped rating, and any other key yields null; a null
	 * from a getter is stored but reads the same as a missing entry, so that getter runs again on
	 * the next lookup.
	 */
	private static class pHashMap_ContentRating extends HashMap<CharSequence, Object>  {
		private static final long serialVersionUID = 1378337580213257996L;

		private pContentRating m_object;

		public pHashMap_ContentRating(pContentRating p_object) {
			m_object = p_object;
		}

		@Override
		public Object get(Object p_key) {
			Object i_value = super.get(p_key);
			if(i_value != null) {
				return i_value;
			}

			if(p_key.equals("rating")) {
				this.put("rating", (i_value = m_object.getRATING()));
				return i_value;
			}
			else if(p_key.equals("metadata.description")) {
				this.put("metadata.description", (i_value = m_object.getDescription()));
				return i_value;
			}
			else if(p_key.equals("metadata.standard")) {
				this.put("metadata.standard", (i_value = m_object.getStandard()));
				return i_value;
			}
			else if(p_key.equals("metadata.score")) {
				this.put("metadata.score", (i_value = m_object.getScore()));
				return i_value;
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Per-object value cache keyed by key text, where pObject.NULL marks a value already resolved
	 * to null so get returns an empty string instead of computing it again.
	 */
	private class pHashMap extends HashMap<CharSequence, Object> implements pMapUtil.pCanAppendValues {
		private static final long serialVersionUID = -2314254082006920063L;
		private pMyXmlToJava m_transformer;
		private pMediaLibrary.pMediaLibrary_Object m_object;
		/**
		 * Maps for library and content-rating objects met as the current user object, keyed by
		 * that object so each one keeps its own cache.
		 */
		private HashMap<Object, HashMap<CharSequence, Object>> m_data_children;
		/**
		 * User and session are copied into m_child when it is created, but m_library is not, so a
		 * child takes its library from its object.
		 */
		public pRegisteredUser m_data_user;
		public pHTTPUserSession m_data_session;
		public pMediaLibrary m_library;

		private pFilter m_data_filter;

		/**
		 * One reusable child for whichever media object the transformer is on; switching objects
		 * resets it through setObject, which clears its cache.
		 */
		private pHashMap m_child;
		public pHashMap(pMyXmlToJava p_transformer, pMediaLibrary.pMediaLibrary_Object p_season, pFilter p_filter) {
			super(40);
			m_transformer = p_transformer;
			this.setObject(p_season);

			m_data_filter = p_filter;
		}

		/**
		 * Clears every cached entry because each was computed for the previous object; m_child and
		 * m_data_children are kept.
		 */
		public void setObject(pMediaLibrary.pMediaLibrary_Object p_season) {
			m_object = p_season;
			this.clear();
		}

		/**
		 * Prefers the object's own library, so m_library only matters while no object is set.
		 */
		public pMediaLibrary getMediaLibrary() {
			if(m_object != null) {
				return m_object.getMediaLibrary();
			}
			else {
				return m_library;
			}
		}

		/**
		 * The instanceof test also makes a null object count as not private.
		 */
		private boolean metadataIsPrivate() {
			if(m_object instanceof pMediaLibrary.pMediaLibrary_Object) {
				return pRegisteredUser.isPrivate(m_object, m_data_user);
			}
			else {
				return false;
			}
		}

		/**
		 * Caches under metadata.tv.content.rating, storing pObject.NULL when there is no rating;
		 * since getDefault skips the sentinel handling in get, a repeat call for an object without
		 * a rating returns pObject.NULL rather than null.
		 */
		private Object getContentRating(pMediaLibrary.pMediaLibrary_Object p_object) {
			Object i_value = this.getDefault("metadata.tv.content.rating");
			if(i_value == null) {
				i_value = pContentRating.getContentRating(p_object);
				this.put("metadata.tv.content.rating", (i_value != null ? i_value : pObject.NULL));
			}
			return i_value;
		}

		/**
		 * Raw cache read, without the redirection, sentinel translation and computation that get
		 * performs.
		 */
		public Object getDefault(Object p_key) {
			return super.get(p_key);
		}
		@Override
		public Object get(Object p_key) {
			// The bare keys async and metadata always resolve to null; only their dotted forms
			// carry values.
			if(p_key.equals("async")) {
				return null;
			}
			else if(p_key.equals("metadata")) {
				return null;
			}

			// Keys starting with action. are always answered by this map; any other key goes to a
			// map built for the transformer's current object whenever that object is not m_object.
			if(!pSubString.startsWith(p_key, "action.") && m_transformer != null) {
				Object i_current = m_transformer.getCurrentUserObject();
				if(i_current != m_object) {
					if(i_current instanceof pMediaLibrary.pMediaLibrary_Object) {
						if(m_child == null) {
							m_child = new pHashMap(m_transformer, (pMediaLibrary.pMediaLibrary_Object)i_current, m_data_filter);
							m_child.m_data_session = m_data_session;
							m_child.m_data_user = m_data_user;
						}
						else if(m_child.m_object != (pMediaLibrary.pMediaLibrary_Object)i_current) {
							// Resetting the child only when its object changes keeps its cache
							// while the transformer stays on one object.
							m_child.setObject((pMediaLibrary.pMediaLibrary_Object)i_current);
						}
						return m_child.get(p_key);
					}
					else if(i_current instanceof pMediaLibrary) {
						// A library map is created on first use for each library object and kept
						// for later lookups.
						HashMap<CharSequence, Object> i_map = (m_data_children != null) ? m_data_children.get(i_current) : null;
						if(i_map == null) {
							if(m_data_children == null) {
								m_data_children = new HashMap<Object, HashMap<CharSequence, Object>>(2);
							}
							m_data_children.put(i_current, (i_map = new pHashMap_Library((pMediaLibrary)i_current, m_data_filter)));
						}
						return i_map.get(p_key);
					}
					else if(i_current instanceof pContentRating) {
						HashMap<CharSequence, Object> i_map = (m_data_children != null) ? m_data_children.get(i_current) : null;
						if(i_map == null) {
							if(m_data_children == null) {
								m_data_children = new HashMap<Object, HashMap<CharSequence, Object>>(2);
							}
							m_data_children.put(i_current, (i_map = new pHashMap_ContentRating((pContentRating)i_current)));
						}
						return i_map.get(p_key);
					}
					else if(i_current != m_object && (i_current instanceof String)) {
						// For a string current object only isString is answered here; any other
						// key falls through to this map's own lookup for m_object.
						switch(p_key.toString()) {
						case "isString":
							return true;
						}
					}
				}
			}

			// A cache hit holding pObject.NULL stands for a resolved null and comes back as an
			// empty string.
			Object i_value = super.get(p_key);
			if(i_value == pObject.NULL) {
				return "";
			}
			else if(i_value != null) {
				return i_value;
			}

			// Registered resolvers take priority over the prefix rules below; the result is stored
			// under the resolver's ID, with null stored as pObject.NULL and returned as an empty
			// string.
			if(m_object != null && (p_key instanceof CharSequence)) {
				pResolver i_resolver = m_resolvers.get((CharSequence)p_key);
				if(i_resolver != null) {
					i_value = i_resolver.get(pTheaterView.this, this, m_object);

					this.put(i_resolver.getID(), ((i_value == null) ? pObject.NULL : i_value));
					return ((i_value == null) ? "" : i_value);
				}
			}

			// Prefix order matters: metadata.ids. is tested before metadata. and
			// async.metadata.ids. before async., otherwise the shorter rule would take the longer
			// keys.
			if(pSubString.startsWith(p_key, "metadata.ids.")) {
				return this.getMetadataIds(p_key);
				}
			else if(pSubString.startsWith(p_key, "async.metadata.ids.")) {
				return this.getAyncMetadataIds(p_key);
			}
			else if(pSubString.startsWith(p_key, "async.")) {
				return this.getAsync(p_key);
				}
			else if(pSubString.startsWith(p_key, "id:")) {
				return this.getID(p_key);
				}
			else if(pSubString.startsWith(p_key, "list.")) {
				// For list.recent:sort=title the built list is cached under the full key, while
				// getList receives recent:sort=title.
				String i_skey = p_key.toString();
				this.put(i_skey, (i_value = this.getList(i_skey.substring("list.".length()))));
				return i_value;
			}
			else if(pSubString.startsWith(p_key, "metadata.")) {
				return this.getMetadata(p_key);
			}
			else if(pSubString.startsWith(p_key, "pres.")) {
				return this.getPres(p_key);
			}

			else if(pSubString.startsWith(p_key, "library.")) {
				pMediaLibrary i_library = this.getMediaLibrary();
				// With no library the else-if chain is already past every other rule, so the key
				// yields null and nothing is cached.
				if(i_library != null) {
					return this.getLibrary(p_key, i_library);
				}
			}

			else if(pSubString.startsWith(p_key, "user.") && pSubString.endsWith(p_key, ".fullname")) {
				// For user.abc.fullname, the range between user. and .fullname is passed to the
				// user manager; a missing session, manager or user leaves null, which is stored
				// but reads as absent, so the lookup runs again next time.
				if(m_data_session != null) {
					Object i_mgr = m_data_session.getRegisteredUser().getManager();
					if(i_mgr instanceof pRegisteredUserManager) {
						pRegisteredUser i_user = ((pRegisteredUserManager)i_mgr).getUser((CharSequence)p_key,
								"user.".length(),
								((CharSequence)p_key).length() - ".fullname".length()
								);
						if(i_user != null) {
							i_value = i_user.getFullName();
						}
					}
				}

				this.put(p_key.toString(), i_value);
				return i_value;
			}
			else if(p_key.equals("session_t_0")) {
				if(m_object != null) {
					i_value = m_object.getMediaLibrary().getDefaultThumbnailFile().lastModified();
				}
				else if(m_library != null) {
					i_value = m_library.getDefaultThumbnailFile().lastModified();
				}

				this.put("session_t_0", i_value);
				return i_value;
			}
			else if(p_key.equals("session_b_0")) {
				if(m_object != null) {
					i_value = m_object.getMediaLibrary().getDefaultBackdropFile().lastModified();
				}
				else if(m_library != null) {
					i_value = m_library.getDefaultBackdropFile().lastModified();
				}

				this.put("session_b_0", i_value);
				return i_value;
			}
			else if(pSubString.startsWith(p_key, "session_")) {
				String i_skey = p_key.toString();
				if(m_object != null) {
					i_value = m_object.getMediaLibrary().getValue(i_skey);
				}

				this.put(i_skey.toString(), i_value);
				return i_value;
			}
			return null;
		}

		/**
		 * Reads the full pres. key from the object and caches its string form, or null when the
		 * object has no value for it.
		 */
		private Object getPres(Object p_key) {
			if(m_object == null) {
				return null;
			}

			String i_skey = p_key.toString();
			Object i_value = Objects.toString(m_object.getValue(i_skey), null);
			this.put(i_skey, i_value);
			return i_value;
		}

		/**
		 * Every branch caches its result under the full key. When the list does not exist, the
		 * non-empty and empty patterns both give false, and so does the count pattern instead of a
		 * number. A list of 3 items gives true, false and the string 3.
		 */
		private Object getLibrary(Object p_key, pMediaLibrary i_library) {
			String i_skey = p_key.toString();
			if(i_skey.equals("library.id")) {
				Object i_value;
				this.put(i_skey, (i_value = i_library.getID()));
				return i_value;
			}

			Matcher i_matcher = PATTERN_LIST_NON_EMPTY.matcher(i_skey);
			if(i_matcher.matches()) {
				Object i_value = false;
				String i_lid = i_matcher.group(1);
				pSimpleList i_list = i_library.getList(i_lid);
				if(i_list != null) {
					if(i_list.size() > 0) {
						i_value = true;
					}
				}
				this.put(i_skey, i_value);
				return i_value;
			}
			else {

				i_matcher = PATTERN_LIST_EMPTY.matcher(i_skey);
				if(i_matcher.matches()) {
					Object i_value = false;
					String i_lid = i_matcher.group(1);
					pSimpleList i_list = i_library.getList(i_lid);
					if(i_list != null) {
						if(i_list.size() == 0) {
							i_value = true;
						}
					}
					this.put(i_skey, i_value);
					return i_value;
				}
				else {

					i_matcher = PATTERN_LIST_COUNT.matcher(i_skey);
					if(i_matcher.matches()) {
						Object i_value = false;
						String i_lid = i_matcher.group(1);
						pSimpleList i_list = i_library.getList(i_lid);
						if(i_list != null) {
							i_value = pString.toString(i_list.size());
						}
						this.put(i_skey, i_value);
						return i_value;
					}
					else {

						// Keys that match no pattern are read as library configuration or user
						// properties.
						Object i_value = this.getLibraryProperty(i_skey);
						this.put(i_skey, i_value);
						return i_value;
					}
				}
			}
		}

		/**
		 * Splits the text after id: at its last dot into a group key and a name, looks up the
		 * matching document group in the object's library and caches that group's ID, or null when
		 * nothing is found.
		 */
		private Object getID(Object p_key) {
			if(m_object == null) {
				return null;
			}

			Object i_value = null;
			String i_skey = p_key.toString();
			int i_pos = pStringUtil.lastIndexOf(i_skey, "id:".length(), i_skey.length(), '.');
			if(i_pos > 0) {
				i_value = m_object
						.getMediaLibrary()
						.getMediaDocumentGroupGroup(i_skey.substring("id:".length(), i_pos), i_skey.substring(i_pos + 1));
				if(i_value != null) {
					i_value = ((pHasID)i_value).getID();
				}
			}
			this.put(i_skey, i_value);
			return i_value;
		}

		/**
		 * The default string provider for the key formats the value from the object, and the
		 * result is cached under the provider's ID; with no provider for the key, null is returned
		 * and nothing is cached.
		 */
		private Object getMetadata(Object p_key) {
			if(m_object == null) {
				return null;
			}

			Object i_value = null;
			pStringProviders.pMainStringProvider<Object> i_provider = pStringProviders.getDefaultInstance((CharSequence)p_key, false);
			if(i_provider != null) {
				this.put(i_provider.getID(), i_value = i_provider.toString(m_object));
			}
			return i_value;
		}

		/**
		 * Unlike getMetadata, this uses the object's raw value for the full key, turned into a
		 * string that defaults to empty; it is cached under the provider's ID when there is a
		 * provider, else under the key.
		 */
		private Object getAsync(Object p_key) {
			if(m_object == null) {
				return null;
			}

			Object i_value;
			pStringProviders.pMainStringProvider<Object> i_provider = pStringProviders.getDefaultInstance((CharSequence)p_key, false);
			if(i_provider != null) {
				this.put(i_provider.getID(), i_value = pString.valueOf(m_object.getValue((CharSequence)p_key), ""));
			}
			else {
				String i_skey = p_key.toString();
				this.put(i_skey, (i_value = pString.valueOf(m_object.getValue(i_skey), "")));
			}
			return i_value;
		}

		/**
		 * Parses the object's async.metadata.ids value in the same way getMetadataIds parses
		 * metadata.ids.
		 */
		private Object getAyncMetadataIds(Object p_key) {
			if(m_object == null) {
				return null;
			}

			Object i_value = m_object.getValue("async.metadata.ids");
			String i_ids = pString.valueOf(i_value, null);
			if(pString.isValid(i_ids)) {
				int i_klen = pSubString.length(p_key);
				int i_plen = "async.metadata.ids.".length();
				char i_sep = pStringList.getSeparator(i_ids, 0, i_ids.length());
				int i_idlen = i_ids.length();

				int[] i_data = pStringTrimTokenizer.nextSubstringData(i_sep != ',' ? 1 : 0, i_idlen);
				while(pStringTrimTokenizer.nextSubstring(i_ids, (i_sep != ',' ? 1 : 0), i_idlen, i_sep, i_data)) {
					int i_tlen = i_data[2] - i_data[1];
					if(pSubString.startsWith(i_ids, i_data[1], i_data[2], p_key, i_plen)) {
						if(i_klen - i_plen < i_tlen) {
							if(i_ids.charAt(i_data[1] + i_klen - i_plen) == ':') {
								i_value = i_ids.substring(i_data[1] + i_klen - i_plen + 1, i_data[2]);
								break;
							}
						}
					}
				}
			}
			this.put(p_key.toString(), i_value);
			return i_value;
		}

		/**
		 * Picks one ID out of the object's metadata.ids list. For key metadata.ids.tmdb and the
		 * list imdb:tt1,tmdb:456, the suffix tmdb (length 4) matches the token tmdb:456 (length 8)
		 * and is followed by a colon, so 456 is cached. If no token matches, the whole ids value
		 * read here is what gets cached.
		 */
		private Object getMetadataIds(Object p_key) {
			if(m_object == null) {
				return null;
			}

			Object i_value = m_object.getValue("metadata.ids");
			String i_ids = pString.valueOf(i_value, null);
			if(pString.isValid(i_ids)) {
				int i_klen = pSubString.length(p_key);
				int i_plen = "metadata.ids.".length();
				char i_sep = pStringList.getSeparator(i_ids, 0, i_ids.length());
				int i_idlen = i_ids.length();

				// When the detected separator is not a comma, tokenizing starts at index 1 and
				// skips the list's first character.
				int[] i_data = pStringTrimTokenizer.nextSubstringData(i_sep != ',' ? 1 : 0, i_idlen);
				while(pStringTrimTokenizer.nextSubstring(i_ids, (i_sep != ',' ? 1 : 0), i_idlen, i_sep, i_data)) {
					int i_tlen = i_data[2] - i_data[1];
					if(pSubString.startsWith(i_ids, i_data[1], i_data[2], p_key, i_plen)) {
						// The token must be longer than the suffix and have a colon right after
						// it, so tmdb does not match a token such as tmdbx:9.
						if(i_klen - i_plen < i_tlen) {
							if(i_ids.charAt(i_data[1] + i_klen - i_plen) == ':') {
								i_value = i_ids.substring(i_data[1] + i_klen - i_plen + 1, i_data[2]);
								break;
							}
						}
					}
				}
			}
			this.put(p_key.toString(), i_value);
			return i_value;
		}

		/**
		 * Writes the value of a key to the output and reports whether it did. Unlike get, it reads
		 * only the cache and resolvers of type pDefaultResolver2, so a prefix-based key that is
		 * not yet cached returns false.
		 */
		public boolean append(pAppendable p_appendable, Object p_key) {
			if(!pSubString.startsWith(p_key, "action.")) {
				if(m_transformer != null) {
					Object i_current = m_transformer.getCurrentUserObject();
					if(i_current instanceof pMediaLibrary.pMediaLibrary_Object) {
						if(i_current != m_object) {
							if(m_child == null) {
								m_child = new pHashMap(m_transformer, (pMediaLibrary.pMediaLibrary_Object)i_current, m_data_filter);
								m_child.m_data_session = m_data_session;
								m_child.m_data_user = m_data_user;
							}
							else if(m_child.m_object != (pMediaLibrary.pMediaLibrary_Object)i_current) {
								m_child.setObject((pMediaLibrary.pMediaLibrary_Object)i_current);
							}
							return m_child.append(p_appendable, p_key);
						}
					}
					else if(i_current instanceof pMediaLibrary) {
						// A library or content-rating object other than m_object has no data this
						// map can write, so the key is left unhandled.
						if(i_current != m_object) {
							return false;
						}
					}
					else if(i_current instanceof pContentRating) {
						if(i_current != m_object) {
							return false;
						}
					}
					else if(i_current != m_object && (i_current instanceof String)) {
						if(p_key.equals("isString")) {
							p_appendable.append("true");
							return true;
						}
					}
				}
			}

			// The bare async and metadata keys count as handled while writing nothing.
			if(p_key.equals("async")) {
				return true;
			}
			else if(p_key.equals("metadata")) {
				return true;
			}

			// A value cached by an earlier get or append is written in its string form.
			Object i_value = super.get(p_key);
			if(i_value != null) {
				p_appendable.append(i_value.toString());
				return true;
			}

			if(m_object != null && (p_key instanceof CharSequence)) {
				pResolver i_resolver = m_resolvers.get((CharSequence)p_key);
				if(i_resolver instanceof pDefaultResolver2) {
					return ((pDefaultResolver2)i_resolver).append(p_appendable, pTheaterView.this, this, m_object);
				}
				else {
					return false;
				}
			}
			else {
				return false;
			}
		}

		/**
		 * A key registered as a boolean config property is evaluated with its stored parameters;
		 * any other key is read from the library's user properties, and without a library the
		 * result is null.
		 */
		private Object getLibraryProperty(String i_skey) {
			pMediaLibrary i_library = this.getMediaLibrary();
			if(i_library != null) {
				pConfigHandler i_config = i_library.getConfigHandler();
				pConfigHandler.pConfigPropertyQuery.pConfigBooleanPropertyQuery i_boolean = i_config.getBooleanRegisteredProperty(i_skey);
				if(i_boolean != null) {
					return i_config.getBoolean(i_boolean.getBooleanProperty(), i_boolean.getParameters());
				}
				else {
					return i_library.getUserProperties().getProperty(i_skey);
				}
			}
			else {
				return null;
			}
		}

		/**
		 * Builds the list for an ID, optionally followed by query text after a colon. For
		 * recent:sort=des:year,title the ID is recent, year sorts descending and title ascending.
		 * Sort names with no metadata type are skipped, and if none remain the list comes back
		 * unsorted. Filters for the session and library go into the union before the list itself.
		 */
		private Object getList(String i_skey) {
			pFastListUnion i_list = new pFastListUnion();
			addFilters(m_data_session, this.getMediaLibrary(), i_list);

			pComparator i_comparator = null;
			String m_id = i_skey;
			int i_pos = m_id.indexOf(':');
			// A colon at index 0 is not taken as a separator, so the whole text is used as the
			// list ID.
			if(i_pos > 0) {
				pQueryParameters i_params = new pDefaultQueryParameters(m_id.substring(i_pos + 1));
				m_id = m_id.substring(0, i_pos);

				String i_param_sort = i_params.getQueryParameter("sort");
				if(pString.isValid(i_param_sort)) {
					i_comparator = new pComparator();

					boolean i_ascending;

					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while(pStringTrimTokenizer.nextSubstring(i_param_sort, ',', i_data)) {
						i_ascending = true;
						if(pCharSequenceUtil.startsWith(i_param_sort, i_data[1], i_data[2], "des:")) {
							// A bare des: with no name after it is skipped.
							if(i_data[2] - i_data[1] == "des:".length()) {
								continue;
							}

							i_ascending = false;
							// Moving the token start past des: leaves only the metadata name for
							// getType.
							i_data[1] += "des:".length();
						}

						pMediaUtil.METADATA_TYPE i_type = pMediaUtil.METADATA_TYPE.getType(i_param_sort, i_data[1], i_data[2]);
						if(i_type != null) {
							i_comparator.add(i_type.getComparator(i_ascending));
						}
					}

					if(i_comparator.size() < 1) {
						i_comparator = null;
					}
				}

				i_list.addList(this.getMediaLibrary().getList(m_id));
			}
			else {
				i_list.addList(this.getMediaLibrary().getList(m_id));
			}
			return i_list.getObjectArrayList(i_comparator);
		}
	}
}
