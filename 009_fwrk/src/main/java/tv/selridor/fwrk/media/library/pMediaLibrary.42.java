package tv.selridor.fwrk.media.library;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
	public interface pHasHandler_Counters
	{
		pHandler_Counters getHandlerCounters();
	}
	
	/**
	 * Lists and manages media documents.
	 */
	public static class pMediaDocumentList extends pMediaLibrary_ObjectList implements pHasHandler_Counters
	{
		/**
		 * Documents.
		 */
 		private pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument> m_medias;
 		/**
 		 * Documents are fast located by file path.
 		 */
		private java.util.HashMap<File, Object> m_medias_index;
		/**
		 * The upper bound of the stored document indices.
		 */
		private int m_medias_max_index = 0;

		/**
		 * Stores the <code>i_art</code> file for this <code>p_document</code>.
		 * @param p_document  The document to store artwork file for. 
		 * @param i_art  The <code>File</code> to store, never {@code null}.
		 * @param p_refer_enabled  Enables the artwork to be referred as location in this library.
		 * @return  Whether any art has been stored.
		 * @throws pIOException
		 * @throws pFileNotFoundException
		 * @throws IOException  
		 */
		private boolean storeArtFile(pMediaDocument p_document, File i_art, boolean p_refer_enabled) throws pIOException, pFileNotFoundException, IOException
		{
			// The art.(path).id property records which document first copied this artwork as its
			// default thumbnail. If it names another document, that copy is shared rather than
			// duplicated.
			String i_id = getProperty("art.("+i_art.getAbsolutePath()+").id", null);
			if (i_id != null && !pString.equals(i_id, p_document.getID())) {
				// this artwork already stored as default thumbnail for another document in this list
				// so share that default thumbnail, i.e. NOT store a separate/new default thumbnail.
				String i_sharing = getProperty("art.("+i_art.getAbsolutePath()+").shares", null, "");
				// The shares value is a comma-separated list of IDs. With owner 3 and this
				// document 7, "3" becomes "3,7".
				setProperty("art.("+i_art.getAbsolutePath()+").shares", null, i_sharing + "," +p_document.getID());

				setProperty(p_document.getID(), "metadata.artwork.id", i_id); // point to the same id as exactly like that of the art
				p_document.getMediaLibrary().putValue("session_t_"+p_document.getListID()+'_'+p_document.getID(), pString.toString(i_art.lastModified()));
				return true;
			}
			File i_artf = getDefaultThumbnailFile(p_document.getID());
			if (i_artf != null) {
				// a default thumbnail location is available
				if (!(i_artf instanceof pTempFile) && p_refer_enabled &&
					getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED, getID()))
				{
					// thumbnail can be replaced by a reference-ed file
					setProperty(p_document.getID(), "metadata.artwork", i_art.getAbsolutePath());

					// The old thumbnail's time must be read before the delete below, because
					// File.lastModified returns 0 once the file is gone.
					String i_uid = pString.toString(i_artf.lastModified());
					// The copied thumbnail is dropped because the document now refers to the
					// original artwork path instead.
					getMediaLibrary().delete(i_artf, false, false); // this deletes file
					p_document.getMediaLibrary().putValue("session_t_"+p_document.getListID()+'_'+p_document.getID(), i_uid);
					return true;
				} else {
					// now actually copy the file into the folder of this library
					pUnix.createFileFolder(i_artf);
					pUnix.copyFile(i_art, i_artf);
					// The copy is stamped with the current time, while the session value below
					// still takes the source artwork's time.
					i_artf.setLastModified(System.currentTimeMillis());
	
					File i_backup = null;
					// A failed backup is only logged; the artwork still counts as stored.
					try {
						i_backup = getMediaLibrary().getBackupFile(i_artf);
						if (i_backup != null && pUnix.testFileExists(i_artf)) {
							pUnix.copyFile(i_artf, i_backup);
						}
					} catch (Exception ex) {
						if (pStaticTraceImpl.isWarningEnabled()) {
							pStaticTraceImpl.warn("MediaLibrary", "Failed to save backup for file: ", i_artf.getAbsolutePath(), ex.getMessage());
						}
					}
	
					setProperty(p_document.getID(), "metadata.artwork.id", p_document.getID()); // point to the default thumbnail name of this metadata object
					setProperty("art.("+i_art.getAbsolutePath()+").id", null, p_document.getID());
					setProperty("art.("+i_art.getAbsolutePath()+").shares", null, p_document.getID());
					setProperty("art."+p_document.getID(), null, i_art.getAbsolutePath());
					p_document.getMediaLibrary().putValue("session_t_"+p_document.getListID()+'_'+p_document.getID(), pString.toString(i_art.lastModified()));
					return true;
				}
			} else {
				// Without a default thumbnail location nothing is stored or recorded.
				return false;
			}
		}

		/**
		 * Preparations of the media library that have disk operations.
		 * @param p_transaction  the transaction that is processing.
		 * @param p_doc  the document.
		 * @param p_file  the video file.
		 */
		private void prepareBackdrop(pRunnable_Add p_transaction, pMediaDocument p_doc, File p_file)
		{
			File i_parent = p_file.getParentFile();
			String i_fname = p_file.getName();

			File i_bd;
			// PS is poster, BD is backdrop
			i_bd = new File(i_parent, pSubString.concat("=Html/BD_", i_fname, 0, pFilenameUtil.indexOfExtension(i_fname, i_fname.length()), ".jpg"));
			if (i_bd.exists()) {
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP, p_doc, i_bd);
				return;
			}
			i_bd = new File(i_parent, "=Html/BD_ALL.jpg");
			if (i_bd.exists()) {
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.BACKDROP, p_doc, i_bd);
				return;
			}

			// With neither image present, the existing default backdrop is deleted so no earlier
			// backdrop stays on the document.
			getMediaLibrary().delete(p_doc.getDefaultBackdropFile(), false, false);
		}
		/**
		 * Preparations of the media library that have disk operations.
		 * @param p_transaction  the transaction that is processing.
		 * @param p_doc  the document.
		 * @param p_file  the video file.
		 */
		private void preparePoster(pRunnable_Add p_transaction, pMediaDocument p_doc, File p_file)
		{
			File i_parent = p_file.getParentFile();
			String i_fname = p_file.getName();

			File i_bd;
			// PS is poster, BD is backdrop
			i_bd = new File(i_parent, pSubString.concat("=Html/PS_", i_fname, 0, pFilenameUtil.indexOfExtension(i_fname, i_fname.length()), ".jpg"));
			if (i_bd.exists()) {
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.POSTER, p_doc, i_bd);
				return;
			}
			i_bd = new File(i_parent, "=Html/PS_ALL.jpg");
			if (i_bd.exists()) {
				p_doc.getMediaLibrary().m_handler_setImage.downloadImage(IMAGE_TYPE.POSTER, p_doc, i_bd);
				return;
			}

			// With no poster image found, the existing default poster file is deleted.
			getMediaLibrary().delete(p_doc.getDefaultPosterFile(), false, false);
		}
		
		/**
		 * Preparations of the media library that have disk operations.
		 * @param p_transaction  the transaction that is processing.
		 * @param p_doc  the document.
		 * @param p_file  the video file.
		 */
		private void prepareImage(pRunnable_Add p_transaction, pMediaDocument i_doc, File p_file)
		{
			// Only real files with video get a capture; ".url" entries are skipped.
			if (!p_file.isFile() || !i_doc.getMetadata().hasVideo() || pFilenameUtil.extensionMatches(p_file.getName(), ".url")) {
				return;
			}
			
			// capture a screenshot of the video as its image
			try {
				pTempFile i_thumb = pFileUtil.createTempFile("scc", ".jpg");
				pTranscoderManager.screenshot(p_file, -1L, i_thumb, i_doc.getMetadata().getDuration(), i_doc.getFragment());
				if (i_thumb.exists()) {
					// The capture is re-saved in place as JPEG before it is set as the document
					// image.
					pMediaPlugin.saveToJPEG(i_thumb, i_thumb, i_thumb, 600);

					// An IOException anywhere in the capture leaves the document image unchanged,
					// with nothing reported.
					i_doc.getMediaLibrary().setImage(IMAGE_TYPE.IMAGE, null, i_doc, new pImageURIDocument(i_thumb.toURI()), "capture");
				}
			} catch (IOException ex2) {
			}


		}

		/**
		 * Gets the document currently loaded in library.
		 * @param p_id  the id of the document;
		 * @return the document or {@code null} if no such document is loaded.
		 */
		public pMediaDocument get(String p_id)
		{
			return (pMediaDocument)m_medias.get(p_id);
		}
		/**
		 * Gets the document currently loaded in library.
		 * @param p_file  the file loaded from;
		 * @return the document or {@code null} if no such document is loaded.
		 */
		public pMediaDocument get(File p_file)
		{
			Object i_doc = m_medias_index.get(p_file);
			// When several documents share the file the index holds an array, so this returns
			// null.
			if (i_doc instanceof pMediaDocument) {
				return (pMediaDocument)i_doc;
			}
			return null;
		}

		private pMediaDocument remove(pRunnable_MediaLibrary p_runnable, pMediaDocument p_doc)
		{
			if (p_doc == null) {
				return null;
			}
			String i_mid = p_doc.getID();
			if (i_mid == null) {
				return null;
			}
			if (p_runnable != null) {
				p_runnable.reportRemovedObject(p_doc);
			}
			// The runnable above is told of the removal even when the ID is not in this list. In
			// that case p_doc is still returned, without any cleanup.
			pMediaDocument i_doc = (pMediaDocument)m_medias.remove(i_mid);
			if (i_doc != null) {
				getMediaLibrary().m_handler_findMetadata.remove(i_doc);

				File i_file = p_doc.getFile();
				if (i_file != null) {
					// This drops the whole index entry for the file, which may be an array shared
					// with other documents.
					m_medias_index.remove(i_file);

					// keep file reference
					setProperty(i_mid, "file", "#"+i_file.getAbsolutePath());
				}
				getHandlerCounters().remove(p_doc);

				removeDocumentPositionFragment(i_doc);
				addDeletedId(i_mid);
				setDefaultThumbnailFile(p_doc, null);
				for (File i_afile : i_doc.getDefaultImageFiles()) {
					getMediaLibrary().delete(i_afile, false, false);
				}
				setProperty(i_mid, "metadata.artwork", null);
				setProperty(i_mid, "metadata.title.sort", null);

				p_doc.getMediaLibrary().putValue("session_t_"+p_doc.getListID()+'_'+p_doc.getID(), null);
				// Dispose runs last, because every cleanup step above still uses the document's ID
				// and list ID.
				p_doc.dispose();
				updated();
				return p_doc;
			}
			return p_doc;
		}
		/**
		 * Removes the documents loaded from the given file from this list.
		 * @param p_runnable  the runnable to report removed documents to, may be {@code null}.
		 * @param p_file  the file of the documents to remove.
		 * @return the removed document if the file had a single document, otherwise {@code null}.
		 */
		public pMediaDocument remove(pRunnable_MediaLibrary p_runnable, File p_file)
		{
			if (p_file == null) {
				return null;
			}
			Object i_obj = m_medias_index.get(p_file);
			if (i_obj instanceof pMediaDocument) {
				return remove(p_runnable, (pMediaDocument)i_obj);
			}
			// Several documents loaded from one file are all removed, and null is returned since
			// there is no single result.
			if (i_obj instanceof pMediaDocument[]) {
				for (pMediaDocument i_doc : (pMediaDocument[])i_obj) {
					remove(p_runnable, i_doc);
				}
				return null;
			}
			return null;
		}
		
		/**
		 * Loads the documents stored in the properties of this list.
		 */
		private void load()
		{
			if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library...");

			// Document IDs are the decimal strings 0 to max-1. With a max of 3, IDs "0", "1" and
			// "2" are scanned.
			m_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger(getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null));
			m_medias = new pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument>(m_medias_max_index) {
			};

			m_medias_index = new HashMap<File, Object>(m_medias_max_index);
			int n = 0;
			for (int i = 0; i < m_medias_max_index; i++) {
				String i_id = pString.toString(i);

				String i_file = getProperty(i_id, "file");
				// IDs with no file property are skipped entirely and are not recorded as deleted.
				if (i_file != null) {
					// entries starting with '#' are removed documents
					if (!i_file.startsWith("#") && pString.isValid(i_file)) {
						if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", i_file, " into library...");
						File i_afile = new pFileUtil.pFile(i_file);
						pMediaDocument i_doc = createNewDocument(i_afile, i_id);
						i_doc.m_data_parent_list = this;

						i_doc.setAdded(0);
						m_medias.put(i_doc.getID(), i_doc);

						// several documents may share the same file
						Object i_obj = m_medias_index.get(i_afile);
						// The index value grows from one document to an array: d1, then [d1,d2],
						// then [d1,d2,d3], in load order.
						if (i_obj != null) {
							if (i_obj instanceof pMediaDocument) {
								pMediaDocument[] i_docs = new pMediaDocument[] {(pMediaDocument)i_obj, i_doc};
								m_medias_index.put(i_afile, i_docs);
							}
							if (i_obj instanceof pMediaDocument[]) {
								pMediaDocument[] i_docs = new pMediaDocument[((pMediaDocument[])i_obj).length + 1];
								for (int j = 0; j < ((pMediaDocument[])i_obj).length; j++) {
									i_docs[j] = ((pMediaDocument[])i_obj)[j];
								}
								i_docs[i_docs.length - 1] = i_doc;
								m_medias_index.put(i_afile, i_docs);
							}
						} else {
							m_medias_index.put(i_afile, i_doc);
						}
						getHandlerCounters().add(i_doc, true);

						// stored position fragments
						loadDocumentPositionFragment(i_doc);
						n++;
					} else {
						addDeletedId(i_id);
					}
				}
			}
			updated();
			
			if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", getType(), " into library... (", pString.toString(n), " document(s)) Done.");
		}
		
		private void loadDocumentPositionFragment(pMediaDocument i_doc)
		{
			pFragmentPosition i_position = null;

			String i_start = getProperty(i_doc.getID(), "start-time");
			String i_end   = getProperty(i_doc.getID(), "stop-time");
			// Start and stop are applied only as a pair. A parse failure is ignored, leaving any
			// earlier fragment on the document.
			if (i_start != null && i_end != null) {
				try {
					if (i_position == null) {
						i_position = new pFragmentPosition();
					}
					i_position.setStartPosition(pLongUtil.parsePositiveLong(i_start, 0, i_start.length(), 10));
					i_position.setEndPosition(pLongUtil.parsePositiveLong(i_end, 0, i_end.length(), 10));
					i_doc.setFragment(i_position);
				} catch (NumberFormatException ex2) {
				}
			}

			for (String i_name : pFragmentPosition.getSupportedPositionNames()) {
				String i_value = getProperty(i_doc.getID(), i_name);
				if (pString.isValid(i_value)) {
					try {
						if (i_position == null) {
							i_position = new pFragmentPosition();
						}
						// Named positions are parsed as int, while start and stop are parsed as
						// positive longs.
						i_position.setPosition(i_name, Integer.parseInt(i_value, 10));
						// The same position object is set again after each name, so the document
						// ends up holding all parsed values.
						i_doc.setFragment(i_position);
					} catch (NumberFormatException ex2) {
					}
				}
			}

		}

		private void saveDocumentPositionFragment(pMediaDocument i_doc)
		{
			Object i_fragment = i_doc.getFragment();
			
			// Only pFragmentPosition fragments are saved; any other fragment leaves the stored
			// properties unchanged.
			if (i_fragment instanceof pFragmentPosition) {
				pFragmentPosition i_position = (pFragmentPosition)i_fragment;
				setProperty(i_doc.getID(), "start-time", pString.toString(i_position.getStartPosition()));
				setProperty(i_doc.getID(), "stop-time" , pString.toString(i_position.getEndPosition()));
	
				// Only names present in this position are written. Removal clears every supported
				// name, so stale names can remain until then.
				for (String i_name : i_position.getPositionNames()) {
					setProperty(i_doc.getID(), i_name, pString.toString(i_position.getPosition(i_name)));
				}
			}
		}

		private void removeDocumentPositionFragment(pMediaDocument i_doc)
		{
			setProperty(i_doc.getID(), "start-time", null);
			setProperty(i_doc.getID(), "stop-time" , null);

			for (String i_name : pFragmentPosition.getSupportedPositionNames()) {
				setProperty(i_doc.getID(), i_name, null);
			}
		}

		public List<String> search(pString.pTextMatch p_text, pString.pTextMatch p_textb, List<String> i_result, List<pString.pTextMatch.pMatch> p_matches)
		{
			// A caller-supplied result list is cleared and reused, so earlier contents are lost.
			if (i_result == null) {
				i_result = new ArrayList<String>();
			} else {
				i_result.clear();
			}

			for (String i_id : pMediaLibraryConstants.MNAME_SEARCH) {
				// p_matches is a scratch buffer shared by every search name and is cleared before
				// each one.
				if (p_matches == null) {
					p_matches = new ArrayList<pString.pTextMatch.pMatch>();
				} else {
					p_matches.clear();
				}
				List<pString.pTextMatch.pMatch> i_matches = m_medias_storage.search(i_id, p_text, p_textb, p_matches);
				if (i_matches != null) {
					int i_len = i_matches.size();
					for (int i = 0; i < i_len; i++) {
						pString.pTextMatch.pMatch i_match = i_matches.get(i);
						String i_skey = Objects.toString(i_match.getUserObject(), null);
						// IDs are de-duplicated across search names and kept in first-found order.
						// A match with no user object adds null, at most once.
						if (!i_result.contains(i_skey)) {
							i_result.add(i_skey);
						}
					}
				}
			}
			return i_result;
		}
	}

	/**
	 * Handles the retrieval of metadata/meta-data.
	 */
	private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();
	/**
	 * Handles setting of the images of a meta-data.
	 */
	private pHandler_SetImage m_handler_setImage = new pHandler_SetImage();

}
