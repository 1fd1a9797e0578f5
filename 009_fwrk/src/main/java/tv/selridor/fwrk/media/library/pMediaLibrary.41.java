package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.UUID;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pSubtitleFileDocumentType;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.file.pVTTFileDocumentType;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.util.pMD5;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.xml.pXmlUtil;

public class pMediaLibrary
	extends
	pFrameworkObject_Folder
	implements
	pHasBackup,
	pMediaLibrary_ObjectImages,
	pHasSimpleAccessControl,
	pHasLastModified
{
	pHandler_Update m_handler_update = new pHandler_Update();

	public static interface pHasHandler_Counters {
		public pHandler_Counters getHandlerCounters();
	}

	public static class pMediaDocumentList extends pMediaLibrary_ObjectList implements pHasHandler_Counters {

		/**
		 * Parses media document metadata.<br>
		 *
		 * @param p_transaction
		 * transaction being processed - required.
		 * @param p_document
		 * document - required.
		 * @param p_mid
		 * Media ID - required.
		 * @param p_doc
		 * document being processed - required.
		 * @param p_file
		 * media file - required.
		 * @param p_metadata
		 * Existing metadata - optional.
		 */
		@SuppressWarnings({ "deprecation", "unchecked" })
		private void prepareMetaData(pRunnable_Add p_transaction,
			pMediaDocument p_document,
			int p_mid,
			Object p_doc,
			File p_file,
			pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
		{
			final String i_purchase_account = p_transaction.prepareStringMetaData(p_doc, "metadata.purchase.account", p_metadata);
			String i_provider = p_transaction.prepareStringMetaData(p_doc, "metadata.provider", p_metadata);
			// A purchase account with no explicit provider is taken to mean an iTunes purchase.
			if (!pString.isValid(i_provider) && pString.isValid(i_purchase_account)) {
				i_provider = "iTunes";
			}
			// For internet shortcut files the link's host decides the provider and overrides any
			// value found above. The later host check wins if both match.
			if (pURLFileDocumentType.getDefaultInstance().accept(p_file)) {
				final URL i_url = pURLUtil.getInternetShortcutFileURL(p_file);
				if (i_url.getHost().indexOf(".youtube.") > 0 // www.youtube.com
					|| i_url.getHost().endsWith(".youtu.be")) {
					i_provider = "youtube";
				}
				if (i_url.getHost().equals("www.talktalktvstore.co.uk")) {
					i_provider = "TalkTalk TVStore";
				}
			}
			p_transaction.setProvider(i_provider);
			//
			String i_artist_name = null;
			// Artist fallback order: the supplied metadata, the file's string provider, the
			// document default, then "(Unknown)". The result is only used as the ALBUM_ARTIST
			// fallback below.
			if (p_metadata != null) {
				final Object i_val = p_metadata.get("metadata.artist");
				i_artist_name = i_val != null ? i_val.toString() : null;
			}
			if (!pString.isValid(i_artist_name)) {
				i_artist_name = pStringProviders.getDefaultInstance("metadata.artist", false).toString(p_file);
			}
			if (!pString.isValid(i_artist_name)) {
				i_artist_name = p_document.getDefaultStringValue(pMediaUtil.METADATA_TYPE.ARTIST, p_file);
			}
			if (!pString.isValid(i_artist_name)) {
				i_artist_name = "(Unknown)";
			}
			//
			Object i_author_name = p_transaction.prepareObjectMetaData(p_doc, "metadata.author", p_metadata);
			// A File author keeps the folder under "metadata.author.folder" and uses only its name
			// as the author.
			if (i_author_name instanceof File) {
				p_document.putValue("metadata.author.folder", i_author_name);
				i_author_name = ((File)i_author_name).getName();
			}
			//
			Object i_models_name = p_transaction.prepareObjectMetaData(p_doc, "metadata.models", p_metadata);
			// A File models value keeps the folder under "metadata.models.folder" and uses its
			// absolute path as the name.
			if (i_models_name instanceof File) {
				p_document.putValue("metadata.models.folder", i_models_name);
				i_models_name = ((File)i_models_name).getAbsolutePath();
			}
			//
			final String i_xml = p_transaction.prepareStringMetaData(p_doc, "metadata.iTunMOVI", p_metadata);
			piTunesMetadataPlist i_plist = null;
			if (pString.isValid(i_xml)) {
				// A parse failure is only logged. The plist stays null and the fields fall back to
				// the other sources.
				try {
					i_plist = new piTunesMetadataPlist(pXmlUtil.readString(i_xml));
				} catch (Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("MediaLibrary", "Failed to parse iTunesMovie data", ex);
				}
			}
			//
			for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				String i_value = null;
				final String i_name = i_type.getID();
				// String fields: explicit metadata first, then the iTunes plist, then the document
				// default. The result is trimmed.
				if (i_type.getValueClass().equals(String.class)) {
					i_value = i_type.canonicalize(p_transaction.prepareStringMetaData(p_doc, i_name, p_metadata));
					if (!pString.isValid(i_value) && i_plist != null)
						i_value = i_plist.getMetadata().getString(i_name);
					if (!pString.isValid(i_value))
						i_value = p_document.getDefaultStringValue(i_type, p_file);
					i_value = pString.trim(i_value);
				}
				else {
					// Other fields take the raw supplied value. If there is none, the object
					// provider for the document is asked, and durations are rendered with
					// toFullString. The string metadata is used only when both return null.
					Object i_val = null;
					if (p_metadata != null)
						i_val = p_metadata.get(i_name);
					i_value = Objects.toString(i_val, null);
					if (i_val == null) {
						i_val = pObjectProviders.getDefaultInstance(i_name).toObject(p_doc);
						if (i_val instanceof pDuration)
							i_value = pDuration.toFullString(((pDuration)i_val).getMilliseconds()).toString();
						else
							i_value = Objects.toString(i_val, null);
					}
					if (i_val == null)
						i_value = i_type.canonicalize(p_transaction.prepareStringMetaData(p_doc, i_name, p_metadata));
				}
				switch (i_type) {
					case ARTIST:
						if (!pString.isValid(i_value))
							i_value = "(Unknown)";
						break;

					case ALBUM_ARTIST:
						if (!pString.isValid(i_value))
							i_value = i_artist_name;
						break;

					case ALBUM:
						if (!pString.isValid(i_value))
							i_artist_name = i_value = "(Unknown)";
						break;

					// The provider always comes from the transaction, as set above, whatever value
					// was loaded.
					case PROVIDER:
						i_value = p_transaction.getProvider();
						break;

					case TITLE:
						// Without a title the file name is used. The extension is stripped only
						// for regular files, so folder names keep their dots.
						if (!pString.isValid(i_value)) {
							i_value = p_file.getName();
							if (p_file.isFile())
								i_value = pFilenameUtil.removeExtension(i_value);
						}
						break;

					case STREAMS:
						if (!pString.isValid(i_value) && pMovies_Media.getDefaultPart(p_file) != null)
							i_value = pMovies_Media.getDefaultTitle(p_file);
						break;

					default:
						break;
				}
				setProperty(p_document.getID(), i_name, i_value);
				// Types that do not persist and that have their own library name are also written
				// under that name, with "(Unknown)" in place of an empty value.
				if (!i_type.persists()
					&& !i_type.getLibraryName().equals(i_type.getID())) {
					i_value = pString.isValid(i_value) ? i_value : "(Unknown)";
					setProperty(p_document.getID(),
						i_type.getLibraryName(),
						i_value);
				}
			}
			for (final String i_name : pMediaUtil.MNAME_NOTYPE) {
				String i_value = p_transaction.prepareStringMetaData(p_doc, i_name, p_metadata);
				// Subtitle files in the media file's folder are matched by name. "Film.mkv" takes
				// "Film.srt", with the language from the subtitle's provider, and "Film.en.srt",
				// "Film_en.srt" or "Film-en.srt", with the language parsed from the suffix.
				// "Filmx.srt" is skipped.
				if (i_name.equals("metadata.tracks")) { // external subtitles
					final File[] i_srts = p_file.getParentFile().listFiles(pSubtitleFileDocumentType.getDefaultInstance());
					// listFiles returns null when the folder cannot be read, so no subtitles are
					// added.
					if (i_srts != null
						&& i_srts.length > 0) {
						// check if subtitle files can be mapped to media file
						String i_lang = null;
						final String i_fname = p_file.getName();
						final int i_ext = pFilenameUtil.indexOfExtension(i_fname, i_fname.length());
						for (final File i_srt : i_srts) {
							i_lang = null;
							final String i_sname = i_srt.getName();
							final int i_sext = pFilenameUtil.indexOfExtension(i_sname, i_sname.length());
							if (pString.equals(i_fname, 0, i_ext, i_sname, 0, i_sext)) { // same base name
								i_lang = pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_srt);
							} else if (pString.startsWith(i_sname, 0, i_sext, i_fname, 0, i_ext)) { // base name, separator, language
								// After a matching prefix, the character at the media file's
								// extension index is the separator.
								final char i_schar = i_sname.charAt(i_ext);
								switch (i_schar) {
									case '.':
									case '_':
									case '-':
										i_lang = pLocaleUtil.getDefaultInstance().canonicalize(i_sname, i_ext + 1, i_sext);
										// A suffix that is not a known locale skips this subtitle
										// file.
										if (i_lang == null)
											continue;
										break;

									default:
										continue;
								}
								// For VTT files a language read from the file wins over the one
								// taken from the name.
								if (pVTTFileDocumentType.getDefaultInstance().accept(i_srt)) {
									i_lang = pString.selectValid(
										pStringProviders.getDefaultInstance("metadata.lang", false).toString(i_srt),
										i_lang);
								}
							}
							if (pString.isValid(i_lang)) {
								try {
									String i_d = pString.valueOf(pSubtitleFileDocumentType.getDefaultInstance().getValue(i_srt, "filetype"), null);
									i_d = pString.selectValid(i_d, "Subtitle Files");
									// Each track reads like "id:srt<md5>,type:s,name:Subtitle
									// Files,lang:en,f:<format>,filename:Film.en.srt". Tracks are
									// joined to any existing value with '|'.
									String i_t = new StringBuilder("id:srt").append((Object)pMD5.getMD5Checksum(i_srt)).append(",type:s,name:").append(i_d).append(",lang:").append(i_lang).toString();
									i_t += ",f:" + pString.selectValid(pString.valueOf(pSubtitleFileDocumentType.getDefaultInstance().getValue(i_srt, "metadata.format"), null), "");
									i_t += ",filename:" + i_srt.getName();
									i_value = pString.isValid(i_value) ? i_value + '|' + i_t : i_t;
								} catch (final Exception e) {
									if (pStaticTraceImpl.isWarningEnabled())
										pStaticTraceImpl.warn("MediaLibrary", "Failed to generate MD5 checksum for file: ", i_srt.getAbsolutePath());
								}
							}
						}
					}
				}
				//
				setProperty(p_document.getID(), i_name, i_value);
			}
			for (final String i_name : pMediaUtil.MNAMES_CREATE) {
				final Object i_value = p_transaction.prepareObjectMetaData(p_doc, i_name, p_metadata);
				setProperty(p_document.getID(), i_name, pString.valueOf(i_value, null));
			}
			final Dimension i_dim = p_document.getMetadata().getDimension();
			// Height 720 or more marks HD. Height 1080 or more sets both HD and FHD.
			if (i_dim != null
				&& i_dim.height >= 720) {
				setProperty(p_document.getID(), "metadata.video.hd", "true");
			}
			if (i_dim != null
				&& i_dim.height >= 1080) {
				setProperty(p_document.getID(), "metadata.video.fhd", "true");
			}
			//
			final String i_year = getProperty(p_document.getID(), "metadata.year");
			final String i_release_date = getProperty(p_document.getID(), "metadata.release.date");
			// The year is derived only when it is missing. "2014-05-02" gives "2014". No year is
			// set if there is no '-' or it is the first character.
			if (i_year == null) {
				if (i_release_date != null) {
					final int i_pos = i_release_date.indexOf('-');
					if (i_pos > 0)
						setProperty(p_document.getID(), "metadata.year", i_release_date.substring(0, i_pos));
				}
			}
			//
			if (i_plist != null) {
				for (final String i_key : i_plist.getMetadataSupportedKeys()) {
					final String i_value = i_plist.getMetadata().getString(i_key);
					if (i_value != null) {
						setProperty(p_document.getID(), i_key, i_value);
					}
				}
			}
			//
			prepareArtwork(p_transaction, p_document, p_doc, p_file, p_metadata, p_document.getMetadata().getDuration());
		}

		/**
		 * rescan metadata ...
		 */
		@SuppressWarnings({ "deprecation", "unchecked" })
		private void rescanMetaData(final String p_trace_prefix, pRunnable_Add p_transaction
			, pMediaDocument p_document, File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
			// p_metadata must not be null. Only the types it has keys for are refreshed, and their
			// values are read again from the file, not taken from the map.
			for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
				String i_value = null;
				final String i_name = i_type.getID();
				if (p_metadata.get(i_name) != null) {
					if (i_type.getValueClass().equals(String.class)) {
						i_value = i_type.canonicalize(p_transaction.prepareStringMetaData(p_file, i_name, null));
						if (!pString.isValid(i_value))
							i_value = p_document.getDefaultStringValue(i_type, p_file);
						i_value = pString.trim(i_value);
					}
					else {
						Object i_val = null;
						// i_val is always null here, so the object provider is always asked, with
						// the document as input.
						if (i_val == null) {
							i_val = pObjectProviders.getDefaultInstance(i_name).toObject(p_document);
							if (i_val instanceof pDuration)
								i_value = pDuration.toFullString(((pDuration)i_val).getMilliseconds()).toString();
							else
								i_value = Objects.toString(i_val, null);
						}
						if (i_val == null)
							i_value = i_type.canonicalize(p_transaction.prepareStringMetaData(p_file, i_name, null));
					}
					//
					if (pStaticTraceImpl.isInfoEnabled())
						pStaticTraceImpl.info("MediaLibrary", p_trace_prefix, "Rescan file ", p_file.getAbsolutePath(), ": ", i_name, ": ", i_value);
					setProperty(p_document.getID(), i_name, i_value);
					//
					if (!i_type.persists()
						&& !i_type.getLibraryName().equals(i_type.getID())) {
						i_value = pString.isValid(i_value) ? i_value : "(Unknown)";
						setProperty(p_document.getID(),
							i_type.getLibraryName(),
							i_value);
					}
				}
			}
			//
			if (p_metadata.get("metadata.artwork") != null)
				prepareArtwork(p_transaction, p_document, p_document, p_file, p_metadata, p_document.getMetadata().getDuration());
		}

		/**
		 * Configures artwork.<br>
		 *
		 * @param p_document
		 * document - required.
		 * @param i_art
		 * artwork (bytes, stream or file)
		 *
		 * @return <code>true</code> if the artwork was stored
		 */
		public boolean storeArtwork(pMediaDocument p_document, Object i_art) throws Exception {
			final int i_height = getMediaLibrary().getConfigHandler().getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
			if (i_art instanceof byte[]) {
				final File i_artf = getDefaultThumbnailFile(p_document.getID());
				pUnix.createFileFolder(i_artf);
				pUnix.writeFile((byte[])i_art, i_artf);
				pMediaPlugin.saveToJPEG(i_artf, i_artf, i_artf, i_height);
				final File i_backup = getMediaLibrary().getBackupFile(i_artf);
				if (i_backup != null)
					pUnix.copyFile(i_artf, i_backup);
				i_artf.setLastModified(System.currentTimeMillis());
				p_document.getMediaLibrary().putValue(new StringBuilder("session_t_").append(p_document.getListID()).append('_').append(p_document.getID()).toString(), UUID.randomUUID().toString());
				return true;
			}
			else if (i_art instanceof InputStream) {
				try {
					final File i_artf = getDefaultThumbnailFile(p_document.getID());
					pUnix.createFileFolder(i_artf);
					pUnix.copyFile((InputStream)i_art, i_artf);
					pMediaPlugin.saveToJPEG(i_artf, i_artf, i_artf, i_height);
					final File i_backup = getMediaLibrary().getBackupFile(i_artf);
					if (i_backup != null)
						pUnix.copyFile(i_artf, i_backup);
					i_artf.setLastModified(System.currentTimeMillis());
					p_document.getMediaLibrary().putValue(new StringBuilder("session_t_").append(p_document.getListID()).append('_').append(p_document.getID()).toString(), UUID.randomUUID().toString());
					return true;
				} catch (final Throwable ex) {
					ex.printStackTrace();
					try {
						((InputStream)i_art).close(); // we do not do anything with image anymore ...
					} catch (final IOException ex2) {
						ex2.printStackTrace();
					}
				}
			}
			else if (i_art instanceof File && pUnix.testFileExists((File)i_art)) {
				return storeArtFile(p_document, (File)i_art);
			}
			return false;
		}

		/**
		 * Resolve/prepare artwork.<br>
		 *
		 * @param p_transaction
		 * transation in progress - optional.
		 * @param p_document
		 * document - required.
		 * @param p_doc
		 * document - required.
		 * @param p_file
		 * file - optional.
		 * @param p_metadata
		 * metadata - optional.
		 * @param p_duration
		 * media duration.
		 *
		 * @return <code>true</code> if the artwork provided for the file was stored
		 */
		@SuppressWarnings("unchecked")
		public boolean prepareArtwork(pRunnable_Add p_transaction
			, pMediaDocument p_document, Object p_doc, File p_file
			, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, final pDuration p_duration) {
			final int i_height = getMediaLibrary().getConfigHandler().getInteger(pMediaLibraryConstants.PROP_LIBRARY_ARTWORK_HEIGHT);
			Object i_art = null;
			try {
				// Artwork from the file's own provider is tried first. Only success there makes
				// this method return true.
				i_art = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_file);
				if (storeArtwork(p_document, i_art)) {
					return true; // done
				}
				// With a transaction the fallbacks run in order: a URI string to download, artwork
				// next to p_doc, artwork next to p_file, then for movies "=Html/i-<folder>.jpg" in
				// the folder above, and last a screenshot of a video file.
				if (p_transaction != null) {
					boolean i_done = false;
					i_art = p_transaction.prepareObjectMetaData(p_doc, "metadata.artwork", p_metadata);
					if (i_art instanceof String) {
						try {
							getMediaLibrary().m_handler_update.downloadArtworkImage(p_document,
								new pImageURIDocument(new URI((String)i_art)));
							i_done = true;
						} catch (final Throwable ex) {
							ex.printStackTrace();
						}
					}
					// Artwork next to p_doc is looked up only when the transaction gave no artwork
					// value at all.
					if (i_art == null && p_doc instanceof File
						&& (i_art = getArtworkFile((File)p_doc)) != null) {
						storeArtFile(p_document, (File)i_art);
						i_done = true;
					}
					if (!i_done && p_file != null
						&& (i_art = getArtworkFile(p_file)) != null) {
						storeArtFile(p_document, (File)i_art);
						i_done = true;
					}
					if (i_art == null && p_file != null
						&& p_file.getParentFile() != null
						&& p_file.getParentFile().getParentFile() != null
						&& p_document instanceof pMovies_Media) {
						final File i_parent = p_file.getParentFile();
						final File i_thumb = new File(i_parent.getParentFile(),
							"=Html/i-" + i_parent.getName() + ".jpg");
						if (i_thumb.exists()) {
							storeArtFile(p_document, i_thumb);
							i_done = true;
						}
					}
					// Screenshots are taken only from regular files with video, and never from
					// ".url" shortcuts.
					if (!i_done && p_file != null
						&& p_file.isFile()
						&& p_document.getMetadata().hasVideo()
						&& !pFilenameUtil.extensionMatches(p_file.getName(), ".url")) {
						final pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
						pTranscoderManager.screenshot(p_file, -1L, i_thumb, p_duration, p_document.getFragment());
						if (i_thumb.exists()) {
							pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, i_height);
							storeArtFile(p_document, i_thumb, false);
							i_done = true;
						}
					}
				}
				else { // no p_transaction
					if (p_file != null
						&& (i_art = getArtworkFile(p_file)) != null) {
						storeArtFile(p_document, (File)i_art);
					}
				}
			} catch (final Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("MediaLibrary", "Failed to update artwork: ",
						i_art != null ? i_art.toString() : "null",
						ex);
			}
			// Whatever happened above, "=Html/SC_<base name>.jpg" beside the file is passed on as
			// an image. For example "Film.mkv" gives "=Html/SC_Film.jpg".
			if(p_file != null) {
				final String i_fname = p_file.getName();
				final File i_sc = new File(p_file.getParentFile(),
					pSubString.concat("=Html/SC_", i_fname, 0,
						pFilenameUtil.indexOfExtension(i_fname, i_fname.length()), ".jpg"));
				if (i_sc.exists())
					getMediaLibrary().m_handler_update.downloadImageImage(p_document,
						new pImageURIDocument(i_sc.toURI()));
			}
			// Reached even when a fallback stored artwork, so false does not mean that no artwork
			// was stored.
			return false;
		}

		/**
		 * Update artwork for file.<br>
		 *
		 * @param p_document
		 * document - required.
		 * @param i_art
		 * artwork file - required.
		 *
		 * @return result of storing the artwork file
		 */
		private boolean storeArtFile(pMediaDocument p_document, File i_art)
			throws pIOException
			, pFileNotFoundException
			, IOException {
			// This form always passes true as the third argument.
			return storeArtFile(p_document, i_art, true);
		}
	}
}
