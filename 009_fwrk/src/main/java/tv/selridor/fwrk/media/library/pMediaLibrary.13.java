package tv.selridor.fwrk.media.library;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pMusic_Artist;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.provider.pAmazonPrimeMedia;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
	public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public pMediaLibrary getMediaLibrary ();
		public boolean userCanRemove ();
		public boolean userCanRename ();
		public boolean userCanPlay ();
		public String getListID ();
		
		public File getDefaultThumbnailFile ();
		
		public Object getParent ();
		public void notityUpdatedInParentList ();
		
		public Object getValue (
			final CharSequence i_item_name);
		public void putValue (
			final String i_item_name, 
			final Object i_value);
		public void updated ();
		public File getDefaultBackdropFile ();
		public File getDefaultImageFile ();
		public File getDefaultPosterFile ();
		public File getDefaultScreenshotFile ();
		public File getDefaultBannerFile ();
		public File [] getDefaultImageFiles ();
		public String getType ();
	}
	
	private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata ();
	private pHandler_Threads m_handler_threads = new pHandler_Threads (this);
    pHandler_Update m_handler_update = new pHandler_Update ();
	
	private class pHandler_FindMetadata {
		protected class pRunnable_FindMetadata extends pRunnable_MediaLibrary {
			
			public void run () {
				// Looks up web ids and metadata for the object, then applies them and downloads its images
				synchronized (m_handler_findMetadata) {
					if (pStaticTraceImpl.isInfoEnabled ()) {
						pStaticTraceImpl.info ("MediaLibrary", this.getTitle (), "...");
					}
					try {
						// Data slot 1 holds the object to look up, and slot 2 holds the flag that
						// says whether a web lookup is done at all.
						Object i_obj = (Object) this.getData ()[1];
						boolean i_find_data = (Boolean) this.getData (2);
						int i_found = 0;
						HashMap<String, Object> i_metadata = null;
						List<pMediaDocument> i_twins = null;
						if (i_find_data) {
							i_twins = 
								i_obj instanceof pMediaDocument ? ((pMediaDocument) i_obj).getTwins () : 
								pMediaDocument.OBJECTS_EMPTY_LIST;
							i_metadata = new HashMap<String, Object> ();
							// Temp data is cleared before the lookup so nothing left over from an
							// earlier run leaks in. It is cleared again afterwards so nothing is
							// kept.
							clearTempData (i_obj, i_twins);
							i_found += findWebIDS (i_obj, i_metadata, i_twins);
							i_found += findMetadata (i_obj, i_metadata, i_twins);
							clearTempData (i_obj, i_twins);
						}
						// i_found can only be positive when the lookup ran, so i_metadata is never
						// null inside this block.
						if (i_found > 0) {
							// The first matching type wins, so the order of these checks matters.
							// Seasons and movies are updated as document groups. Only plain
							// documents pass the metadata on to their twins.
							if (i_obj instanceof pTVShows_Season) {
								this.asyncUpdate ((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMovies_Movie) {
								this.asyncUpdate ((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMediaDocument) {
								this.asyncUpdate ((pMediaDocument) i_obj, i_metadata);
								for (pMediaDocument i_twin : i_twins)
									this.asyncUpdate (i_twin, i_metadata);
							} else if (i_obj instanceof pMediaDocumentGroup) {
								this.asyncUpdate ((pMediaDocumentGroup) i_obj, i_metadata);
							} else if (i_obj instanceof pMediaDocumentGroupGroup) {
								this.asyncUpdate ((pMediaDocumentGroupGroup) i_obj, i_metadata);
							}
						}
						// The streaming lookups run even when no metadata was found or the lookup
						// was turned off.
						if (i_obj instanceof pMovies_Movie) {
							this.findOnNetflix ((pMovies_Movie) i_obj);
							this.findOnAmazonPrime ((pMovies_Movie) i_obj);
						}
						pMediaLibrary.this.firePropertyChange ("notify.status", null, "Library update completed.");
					} catch (Throwable ex) {
						ex.printStackTrace ();						
						pMediaLibrary.this.firePropertyChange ("notify.status", null, "Library update failed.");
						this.setOutputData (new Object []  { ex });
					}
					if (pStaticTraceImpl.isInfoEnabled ()) {
						pStaticTraceImpl.info ("MediaLibrary", this.getTitle (), "... Done.");
					}
				}
			}
			
			/**
			 * The thread slot uses the same mapping as getExecutePriority: 0 for a document, 1 for
			 * a group, 2 for a group of groups. If an object matches both group types, the later
			 * check wins. Keep the two methods in sync.
			 */
			public pMediaLibrary_FutureTask execute () {
				int n = 0;
				Object i_obj = (Object) this.getData ()[1];
				if (i_obj instanceof pMediaDocumentGroup) n = 1;
				if (i_obj instanceof pMediaDocumentGroupGroup) n = 2;
				return m_handler_threads.start (this, n);
			}
			
			public int getExecutePriority () {
				Object i_obj = (Object) this.getData ()[1];
				if (i_obj instanceof pMediaDocumentGroup) return 1;
				if (i_obj instanceof pMediaDocumentGroupGroup) return 2;
				return 0;
			}
			
			private void asyncUpdate (
				final pMediaDocument p_doc, 
				final Map<String, Object> p_metadata) {
				synchronized (m_handler_findMetadata) {
					String i_id = p_doc.getID ();
					pMediaDocument i_doc = getMediaDocumentByID (p_doc.getListID (), i_id);
					// Metadata is applied only if this object is still the one registered under
					// its ID. A replaced or removed document gets no property changes. Its image,
					// timestamp and save steps below still run.
					if (i_doc == p_doc) {
						for (String i_name : p_metadata.keySet ()) {
							// Artwork goes to updateArkwork instead of being stored as a text
							// property.
							if (i_name.equals ("metadata.artwork")) {
								p_doc.m_data_parent_list.updateArkwork (p_doc, i_id, p_metadata.get (i_name));
							} else {
								// A null value is stored as null, not as the text "null".
								String i_new = Objects.toString (p_metadata.get (i_name), null);
								p_doc.m_data_parent_list.setProperty (i_id, i_name, i_new);
								p_doc.firePropertyChange (i_name, null, null);
							}
						}
					}
					// The value is a comma-separated list. The main-language entry is tried first,
					// then the first entry. If resolving it yields nothing valid, no download
					// happens.
					String i_img_uris = p_doc.m_data_parent_list.getProperty (i_id, "async.metadata.image.uris");
					if (pString.isValid (i_img_uris)) {
						String i_uri = pMediaLibrary.selectMainLangURI (p_doc, i_img_uris);
						if (i_uri == null) i_uri = pString.listSelect (i_img_uris, ",", 0);
						if (pString.isValid (i_uri)) {
							i_uri = pStringProviders.getDefaultInstance (
								"resolve.thumbnail.async.metadata.image.uris", false).toString (i_uri);
							if (pString.isValid (i_uri))
								try {
									m_handler_update.downloadImageImage (
										p_doc, new pImageURIDocument (new URI (i_uri)));
								} catch (final URISyntaxException ex) {
									// A malformed URI is only traced, so the timestamp and save
									// below still run.
									pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
								}
						}
					}
					// Records when the update was applied, in epoch milliseconds.
					p_doc.m_data_parent_list.setProperty (i_id, "metadata.asyncupdated", pString.toString (System.currentTimeMillis ()));
					p_doc.firePropertyChange ("properties.name", null, null);
					p_doc.m_data_parent_list.updated (p_doc);
					reportUpdatedObject (p_doc);
					// The library is saved after every single object update, while the lock is
					// still held.
					save ();
				}
			}
			
			private void asyncUpdate (
				final pMediaDocumentGroup p_group, 
				final Map<String, Object> p_metadata) {
				synchronized (m_handler_findMetadata) {
					// Groups are matched by group key. Groups of groups are matched by name below.
					pMediaDocumentGroup i_group = getMediaDocumentGroup (p_group.getListID (), p_group.getGroupKey ());
					if (i_group == p_group) {
						boolean i_updated = false;
						for (String i_name : p_metadata.keySet ()) {
							if (i_name.equals ("metadata.artwork")) {
								p_group.m_parent.updateArkwork (p_group, p_group.getID (), p_metadata.get (i_name));
							} else {
								String i_new = Objects.toString (p_metadata.get (i_name), null);
								p_group.m_parent.setProperty (p_group.getID (), i_name, i_new);
								p_group.firePropertyChange (i_name, null, null);
								i_updated = true;
							}
						}
						if (i_updated) {
							p_group.updated ();
						}
					}
					this.downloadBackdrop (p_group);
					this.downloadPoster (p_group);
					if (p_group instanceof pTVShows_Season)
						this.downloadSeasonBanner ((pTVShows_Season) p_group);
					// This runs even when no text property changed, because images may have been
					// downloaded.
					p_group.updated ();
					p_group.firePropertyChange ("properties.name", null, null);
					p_group.m_parent.m_medias.updated (p_group);
					reportUpdatedObject (p_group);
					save ();
				}
			}
			
			private void findOnNetflix (
				final pMovies_Movie p_group) {
				// Skipped if the user turned it off or the movie already has a Netflix entry. The
				// same rule applies to Amazon Prime below.
				if (! pMediaLibraryConstants.PROP_LIBRARY_FIND_ON_NETFLIX_ENABLED.getBoolean (pMediaLibrary.this.getUserProperties ()))
					return;
				if (hasProvider (p_group, "netflix"))
					return;
				pNetflixMedia.addMovie (p_group);
			}
			
			private void findOnAmazonPrime (
				final pMovies_Movie p_group) {
				if (! pMediaLibraryConstants.PROP_LIBRARY_FIND_ON_AMAZON_PRIME_ENABLED.getBoolean (pMediaLibrary.this.getUserProperties ()))
					return;
				if (hasProvider (p_group, "amazon"))
					return;
				pAmazonPrimeMedia.addMovie (p_group);
			}
				
			private void asyncUpdate (
				final pMediaDocumentGroupGroup p_ggroup, 
				final Map<String, Object> p_metadata) {
				synchronized (m_handler_findMetadata) {
					pMediaDocumentGroupGroup i_group = getMediaDocumentGroupGroup (p_ggroup.getListID (), p_ggroup.getName ());
					if (i_group == p_ggroup) {
						boolean i_updated = false;
						for (String i_name : p_metadata.keySet ()) {
							if (i_name.equals ("metadata.artwork")) {
								p_ggroup.m_parent.updateArkwork (p_ggroup, p_ggroup.getID (), p_metadata.get (i_name));
							} else {
								String i_new = pString.valueOf (p_metadata.get (i_name), null);
								p_ggroup.m_parent.setProperty (p_ggroup.getID (), i_name, i_new);
								p_ggroup.firePropertyChange (i_name, null, null);
								i_updated = true;
							}
						}
						if (i_updated) {
							p_ggroup.updated ();
						}
					}
					this.downloadImage (p_ggroup);
					p_ggroup.m_parent.setProperty (p_ggroup.getID (), "metadata.asyncupdated", pString.toString (System.currentTimeMillis ()));
					p_ggroup.firePropertyChange ("properties.name", null, null);
					p_ggroup.m_parent.m_medias.updated (p_ggroup);
					reportUpdatedObject (p_ggroup);
					save ();
				}
			}
			
			private void downloadBackdrop (
				final pMediaLibrary_Object p_obj) {
				String i_sbackdrop_uris = pString.valueOf (p_obj.getValue ("metadata.backdrop.uris"), null);
				String i_backdrop_uris = pString.valueOf (p_obj.getValue ("async.metadata.backdrop.uris"), null);
				// When a backdrop is already chosen, only the candidate that resolves to exactly
				// that URI is downloaded. If none matches, nothing is downloaded, and there is no
				// fallback to the first entry. If a backdrop is chosen but there are no
				// candidates, nothing happens either.
				if (pString.isValid (i_sbackdrop_uris) && pString.isValid (i_backdrop_uris)) {
					String i_token = null;
					// Carries the tokenizer's state from one nextToken call to the next.
					final int [] i_data = new int [1];								
					while ((i_token = pStringTrimTokenizer.nextToken (i_backdrop_uris, ',', i_data)) != null) {
						String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_token);
						if (pString.equals (i_uri, i_sbackdrop_uris)) {							
							try {
								m_handler_update.downloadBackdropImage (
									p_obj, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
							return;
						}
					}
				} else if (pString.isValid (i_backdrop_uris)) {
					// With no chosen backdrop, the first candidate is used.
					i_backdrop_uris = pString.listSelect (i_backdrop_uris, ",", 0);
					if (pString.isValid (i_backdrop_uris)) {
						String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_backdrop_uris);
						if (pString.isValid (i_uri)) {
							try {
								m_handler_update.downloadBackdropImage (
									p_obj, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
						}
					}
				}
			}
			
			private void downloadImage (
				final pMediaLibrary_Object p_obj) {
				// Only music artists and movie actors get an image here; other objects are left
				// alone.
				if (p_obj instanceof pMusic_Artist || p_obj instanceof pMovies_Actor) {
					String i_backdrop_uris = pString.valueOf (p_obj.getValue ("async.metadata.image.uris"), null);
					if (pString.isValid (i_backdrop_uris)) {
						i_backdrop_uris = pString.listSelect (i_backdrop_uris, ",", 0);
						if (pString.isValid (i_backdrop_uris)) {
							String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_backdrop_uris);
							if (pString.isValid (i_uri)) {
								try {
									m_handler_update.downloadArtworkImage (
										p_obj, new pImageURIDocument (new URI (i_uri)));
								} catch (final URISyntaxException ex) {
									pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
								}
							}
						}
					}
				}
			}
			
			private void downloadPoster (
				final pMediaLibrary_Object p_obj) {
				String i_sposter_uris = pString.valueOf (p_obj.getValue ("metadata.poster.uris"), null);
				String i_poster_uris = null;
				// A season prefers its own poster list and falls back to the show-level list when
				// that list is missing or invalid.
				if (p_obj instanceof pTVShows_Season) {
					i_poster_uris = pString.valueOf (p_obj.getValue ("async.metadata.season.poster.uris"), null);
				}
				if (! pString.isValid (i_poster_uris)) {
					i_poster_uris = pString.valueOf (p_obj.getValue ("async.metadata.poster.uris"), null);
				}
				if (pString.isValid (i_sposter_uris) && pString.isValid (i_poster_uris)) {
					String i_token = null;
					final int [] i_data = new int [1];								
					while ((i_token = pStringTrimTokenizer.nextToken (i_poster_uris, ',', i_data)) != null) {
						String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_token);
						if (pString.equals (i_uri, i_sposter_uris)) {							
							try {
								m_handler_update.downloadPosterImage (
									p_obj, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
							return;
						}
					}
				} else if (pString.isValid (i_poster_uris)) {
					// With no chosen poster, the main-language entry is used, or else the first
					// entry.
					String i_uri = pMediaLibrary.selectMainLangURI (p_obj, i_poster_uris);
					if (i_uri == null) i_uri = pString.listSelect (i_poster_uris, ",", 0);
					if (pString.isValid (i_uri)) {
						i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_uri);
						if (pString.isValid (i_uri)) {
							try {
								m_handler_update.downloadPosterImage (
									p_obj, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
						}
					}
				}
			}
			
			private void downloadSeasonBanner (
				final pTVShows_Season p_season) {
				String i_sposter_uris = pString.valueOf (p_season.getValue ("metadata.season.banner.uris"), null);
				String i_poster_uris = pString.valueOf (p_season.getValue ("async.metadata.season.banner.uris"), null);
				if (pString.isValid (i_sposter_uris) && pString.isValid (i_poster_uris)) {
					String i_token = null;
					final int [] i_data = new int [1];								
					while ((i_token = pStringTrimTokenizer.nextToken (i_poster_uris, ',', i_data)) != null) {
						String i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_token);
						if (pString.equals (i_uri, i_sposter_uris)) {							
							try {
								m_handler_update.downloadBannerImage (
									p_season, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
							return;
						}
					}
				} else if (pString.isValid (i_poster_uris)) {
					String i_uri = null;
					for (String i_lang : pLocaleUtil.getDefaultInstance ().getPreferredLanguages (pMediaLibrary.this)) {
						if ((i_uri = pMediaLibrary.selectLangURI (i_poster_uris, i_lang)) != null)
							break;
					}
					if (i_uri == null) i_uri = pMediaLibrary.selectMainLangURI (p_season, i_poster_uris);
					if (i_uri == null) i_uri = pString.listSelect (i_poster_uris, ",", 0);
					if (pString.isValid (i_uri)) {
						i_uri = pStringProviders.getDefaultInstance ("resolve.image.uri", false).toString (i_uri);
						if (pString.isValid (i_uri)) {
							try {
								m_handler_update.downloadBannerImage (
									p_season, new pImageURIDocument (new URI (i_uri)));
							} catch (final URISyntaxException ex) {
								pURISyntaxException.trace ("MediaLibrary", ex, i_uri);
							}
						}
					}
				}
			}
		}
	}
}
