/*
 * Keeps a lazily built list of image documents for one media library object, plus static helpers
 * that download, convert and copy image files. getImages fills the list on first call. With a uris
 * id, it seeds the list from the object's default files, registers a listener on that property and
 * runs it at once. Without an id, it adds only the default thumbnail. The listener drops every
 * entry flagged by neither value name and re-adds one document per token of the parent's property.
 * dispose unregisters the listener and releases the list and target.
 */
package tv.selridor.fwrk.media.library.data;

import java.awt.Image;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.img.pJPEGUtil;
import tv.selridor.fwrk.media.library.pImageUtil.IMAGE_TYPE;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_Object;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaLibrary_ObjectList;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pExceptionUtil;
import tv.selridor.ptools.net.util.pURLUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCanRemove;
import tv.selridor.ptools.util.pCanRemoveChildren;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.swing.util.pSwingUtil.pDefaultSimpleList;

public class pHandler_ObjectImages implements pObject.pCanDispose {

	public static final String TRACE_PREFIX = "HandlerObjectImage";
	/**
	 * Value name set to true on documents built from a user-supplied file; the listener keeps such
	 * entries when it rebuilds the list.
	 */
	public static final String VNAME_ADDED_BY_USER = "added.by.user";
	/**
	 * Value name set to true on documents seeded from the object's default files; the listener
	 * keeps these too.
	 */
	public static final String VNAME_ADDED_BY_THIS = "added.by.this";
	private pMediaLibrary_Object m_target;
	/**
	 * The given id with "async." in front, or null; it picks the seeding case in getImages and is
	 * also the property the listener watches.
	 */
	private final String m_main_uris_id;
	private pMySimpleList m_images;

	/**
	 * Image document for a file the user supplied; it holds the list it was added to so the user
	 * can take it out again.
	 */
	private static class pImageURIDocument_User extends pImageURIDocument implements pCanRemove {
		private pMediaLibrary_Object m_target;
		private pDefaultSimpleList<pDocument> m_data_list;

		public pImageURIDocument_User(pDefaultSimpleList<pDocument> p_list, pMediaLibrary_Object p_target, File p_file) {
			super(pURIUtil.toURI(p_file));
			m_target = p_target;
			m_data_list = p_list;
			// The dimension is read from the file by the "metadata.dimension" object provider and
			// stored under the same value name.
			Object i_dimension = pObjectProviders.getDefaultInstance("metadata.dimension").toObject(p_file);
			putValue("metadata.dimension", i_dimension);
			putValue(VNAME_ADDED_BY_USER, true);
		}

		@Override
		public void dispose() {
			// Actions are disposed only while the target is still set, so a second dispose does
			// not reach them again.
			if (m_target != null) {
				for (Object i_action : getActions()) {
					if (i_action instanceof pObject.pCanDispose) {
						((pObject.pCanDispose) i_action).dispose();
					}
				}
				setActions(null);
			}

			// With the list cleared, userCanRemove reports false and userRemove does nothing.
			m_target = null;
			m_data_list = null;
			super.dispose();
		}

		public boolean userRemove() {
			if (m_data_list != null) {
				return m_data_list.removeElement(this);
			}

			return false;
		}

		public boolean userCanRemove() {
			if (m_data_list != null) {
				return true;
			}
			return false;
		}

	}

	/**
	 * List type whose clone is a separate list holding the same document objects.
	 */
	private class pMySimpleList extends pDefaultSimpleList<pDocument> implements pCloneable, pCanRemoveChildren {

		private class pMySimpleListClone extends pDefaultSimpleList<pDocument> implements pCanRemoveChildren {

			/**
			 * Sizes the new list to the source, then adds each document in source order; the
			 * documents are shared, not copied.
			 */
			public pMySimpleListClone(pMySimpleList p_list) {
				super(p_list.size());

				for (Object i_obj : p_list.getObjectList()) {
					addElement((pDocument) i_obj);
				}
			}

			@Override
			public void dispose() {
				super.dispose();
			}

		}

		@Override
		public void dispose() {
			super.dispose();
		}

		public Object createClone() throws CloneNotSupportedException {
			return new pMySimpleListClone(this);
		}

		public Object getCloneParent() {
			return null;
		}

		public Object getCloneRoot() {
			return null;
		}
	}

	/**
	 * Rebuilds the part of the list derived from the target's property. getImages also calls it
	 * directly with a null event, so the event is never read.
	 */
	private PropertyChangeListener m_listener_image_uris = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (m_images == null) {
				return;
			}
			
			// Entries flagged by either value name survive; all others came from an earlier parse
			// and are dropped before re-parsing.
			for(Object i_obj:m_images.getObjectList()) {
				if(!pBooleanUtil.convert(((pImageURIDocument)i_obj).getValue(VNAME_ADDED_BY_USER))) {
					if(!pBooleanUtil.convert(((pImageURIDocument)i_obj).getValue(VNAME_ADDED_BY_THIS))) {
						m_images.removeElement( (pImageURIDocument)i_obj);
					}
				}
			}

			pMediaLibrary_ObjectList i_parent = (pMediaLibrary_ObjectList) m_target.getParent();
			String i_id = m_target.getID();

			String i_uris = i_parent.getProperty(i_id, m_main_uris_id);
			if (i_uris != null) {
				// The separator is chosen by pString.selectValid from the ".sep" property and a
				// comma. With ";" as separator, "a.jpg; b.jpg" gives the tokens "a.jpg" and
				// "b.jpg" after trimming.
				StringTokenizer i_st = new StringTokenizer(i_uris, pString.selectValid(i_parent.getProperty(i_id, m_main_uris_id + ".sep"), ","));
				while (i_st.hasMoreTokens()) {
					String i_token = i_st.nextToken().trim();
					// Empty tokens, as in "a,,b", are skipped.
					if (!pString.isValid(i_token)) {
						continue;
					}

					try {
						// Each document gets a resolver name built from the watched property id.
						pImageURIDocument i_doc = pImageURIDocument.create(i_token, "resolve.thumbnail."+m_main_uris_id);
						m_images.addElement(i_doc);
					} catch (URISyntaxException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibrary: Error creating image uri document: ", i_token, ex);
						}
					}
				}
				return;
			}
		}

	};

	public pHandler_ObjectImages(pMediaLibrary_Object p_target) {
		// Without an id, no listener is registered and getImages shows only the default thumbnail.
		this(p_target, null);
	}

	public pHandler_ObjectImages(pMediaLibrary_Object p_target, String p_main_uris_id) {
		m_target = p_target;

		if (p_main_uris_id != null) {
			// The prefix matters: getImages' switch compares against "async.metadata.…" names, and
			// the same string names the property listened to.
			m_main_uris_id = "async." + p_main_uris_id;
		} else {
			m_main_uris_id = null;
		}
	}

	@Override
	public void dispose() {
		// A listener is only registered when an id exists, so removal follows the same check, and
		// it runs before the target is cleared.
		if (m_main_uris_id != null) {
			if (m_target != null) {
				m_target.removePropertyChangeListener(m_main_uris_id, m_listener_image_uris);
			}
		}
		m_listener_image_uris = null;

		if (m_images != null) {
			m_images.dispose();
		}
		m_images = null;

		m_target = null;
	}

	private void addSelectedImageFile(File p_file) {
		addSelectedImageFile(p_file, "SELECTED");
	}
	
	/**
	 * Only existing files are added. The new document is tagged as added by this handler and
	 * named, so the listener keeps it.
	 */
	private void addSelectedImageFile(File p_file, String p_name) {
		if (p_file.exists()) {
			pImageURIDocument i_doc = addImage(p_file);
			if(i_doc!=null) {
				i_doc.putValue(pHandler_ObjectImages.VNAME_ADDED_BY_THIS, true);
				i_doc.putValue("name", p_name);
			}
		}
	}

	/**
	 * A null list is built from scratch.
	 */
	public synchronized pSimpleList getImages() {
		if (m_images == null) {
			// The field is set before seeding because seeding goes through addImage, which calls
			// getImages again. With the field set, that nested call returns at once instead of
			// recursing.
			m_images = new pMySimpleList();

			if (m_main_uris_id != null) {
				switch (m_main_uris_id) {
				// The image id seeds two entries: the default image named "SELECTED" and the
				// screenshot named "SCREENSHOT".
				case "async.metadata.image.uris": {

					addSelectedImageFile(m_target.getDefaultImageFile());
					addSelectedImageFile(m_target.getDefaultScreenshotFile(), "SCREENSHOT");

				}
					break;

				case "async.metadata.backdrop.uris": {
					File i_file = m_target.getDefaultBackdropFile();
					if (i_file.exists()) {
						try {
							// The document is built here rather than through addImage(File) so it
							// can be tagged before it enters the list.
							pImageURIDocument i_doc = pImageURIDocument.create(i_file);
							i_doc.putValue(pHandler_ObjectImages.VNAME_ADDED_BY_THIS, true);
							i_doc.putValue("name", "SELECTED");
							addImage(i_doc);
						} catch (URISyntaxException ex) {
							if (pStaticTraceImpl.isErrorEnabled()) {
								pStaticTraceImpl.error("MediaLibrary: Error creating image uri document: ", i_file.getAbsolutePath(), ex);
							}
						}
					}
				}
					break;

				case "async.metadata.poster.uris": {
					File i_file = m_target.getDefaultPosterFile();
					if (i_file.exists()) {
						try {
							pImageURIDocument i_doc = pImageURIDocument.create(i_file);
							i_doc.putValue(pHandler_ObjectImages.VNAME_ADDED_BY_THIS, true);
							i_doc.putValue("name", "SELECTED");
							addImage(i_doc);
						} catch (URISyntaxException ex) {
							if (pStaticTraceImpl.isErrorEnabled()) {
								pStaticTraceImpl.error("MediaLibrary: Error creating image uri document: ", i_file.getAbsolutePath(), ex);
							}
						}
						
					}
				}
					break;
				}
			}

			if (m_main_uris_id != null) {
				// The listener is registered, then run once so the list reflects the property's
				// current value straight away.
				m_target.addPropertyChangeListener(m_main_uris_id, m_listener_image_uris);
				m_listener_image_uris.propertyChange(null);
			} else if (m_target != null) {
				// With neither an id nor a target, the list stays empty.
				addImage(m_target.getDefaultThumbnailFile());
			}
		}
		return m_images;
	}

	/**
	 * Returns null when the file is null, missing, or its URI cannot be built; otherwise returns
	 * the document it added.
	 */
	public pImageURIDocument addImage(File p_file) {
		if (p_file == null) {
			return null;
		}

		if (!p_file.exists()) {
			return null;
		}

		try {
			pImageURIDocument i_doc = pImageURIDocument.create(p_file);
			addImage(i_doc);
			return i_doc;
		} catch (URISyntaxException ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibrary: Error creating image uri document: ", p_file.getAbsolutePath(), ex);
			}
			return null;
		}
	}

	public void addImage(pDocument p_doc) {
		if (p_doc == null) {
			return;
		}

		// Makes sure the list exists; on a first call this also seeds it, so the new document
		// lands after the seeded entries.
		getImages();
		m_images.addElement(p_doc);
	}

	/**
	 * Tries the comma-separated tokens in order. The first one that resolves, loads and renders is
	 * written as a temporary JPEG and added as a user image, and the method returns true. A
	 * failing token prints its stack trace and the next token is tried.
	 */
	public boolean addFirstUserImage(String p_uris_id, String p_uris) {
		if (!pString.isValid(p_uris)) {
			return false;
		}

		StringTokenizer i_st = new StringTokenizer(p_uris, ",");
		while (i_st.hasMoreTokens()) {
			String i_token = i_st.nextToken().trim();
			if (!pString.isValid(i_token)) {
				continue;
			}

			if (!pString.isValid(i_token)) {
				continue;
			}
			
			// The token is mapped by the "resolve.image.uri" string provider; an invalid result
			// skips the token.
			String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_token);
			if (pString.isValid(i_uri)) {
				try {
					File i_file = pFileUtil.createTempFile("poster/poster", ".jpg");
					
					Image i_img = pImageUtil.getScaledInstance(pURLUtil.create(i_uri), 600, 600); // scale to at most 600x600, then render
					
					i_img = pImageUtil.renderImage(i_img);
					
					pJPEGUtil.write((RenderedImage) i_img, i_file);
					
					// The document keeps a reference to this list so that userRemove can take it
					// out later.
					m_images.addElement(new pImageURIDocument_User(m_images, m_target, i_file));
					
					return true;
				} catch (Throwable ex) {
					ex.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Returns a temporary JPEG of the image, or null. An invalid URI, or one pImageURIDocument
	 * does not accept, is rejected before any file is created.
	 */
	public static pTempFile imageURItoFile(String i_uri, int p_max_size) {
		if (!pString.isValid(i_uri)) {
			return null;
		}
		URI i_uuri = null;
		try {
	
			if(!pImageURIDocument.accept(i_uuri = new URI(i_uri))) {
				return null;
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		try {
			pTempFile i_target = pFileUtil.createTempFile("poster/poster", ".jpg");
			// A null download result is raised as an exception, so the catch below traces it and
			// returns null.
			if (pDesktop.getDefaultInstance().downloadImage(null, new pImageURIDocument(i_uuri), i_target, null) == null) {
				throw new Exception("Unsupported image uri");
			}
		
			// For WebP data URIs, the downloaded bytes are copied to a .webp temp file, then
			// transcoded back into the .jpg target.
			if(i_uri.startsWith("data:image/webp;")) {
				pTempFile i_webp = pFileUtil.createTempFile("poster/poster", ".webp");
				pFileUtil.copy(i_target, i_webp, false);
				
				pTranscoderManager.convert(i_webp, i_target);
			}
			
			// A max size of zero or less leaves the image at its downloaded size.
			if(p_max_size>0) {
				pMediaPlugin.saveToJPEG(i_target, i_target, i_target, p_max_size);
			}
			return i_target;
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to download image: ", pExceptionUtil.safe(i_uri), "...", ex);
			}
			return null;
		}
	}

	/**
	 * Same result as imageURItoFile, for a local file. A null copy result returns null without
	 * tracing.
	 */
	public static pTempFile imageFiletoFile(File p_source, int p_max_size) {
		if(p_source==null) {
			return null;
		}
		try {
			pTempFile i_target = pFileUtil.createTempFile("poster/poster", ".jpg");
			if (pDesktop.getDefaultInstance().downloadImage(null, p_source, i_target, pDesktop.DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE) == null) {
				return null;
			}
			
			// WebP sources are transcoded straight from the source into the target, replacing the
			// copied bytes.
			if(pFilenameUtil.extensionMatches(p_source, ".webp")) {
				pTranscoderManager.convert(p_source, i_target);
			}
			
			// Made writable so saveToJPEG can rewrite the file in place.
			pFileUtil.setCanWrite(i_target);
	
			if(p_max_size>0) {
				pMediaPlugin.saveToJPEG(i_target, i_target, i_target, p_max_size);
			}
			return i_target;
		}catch(Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to download image from file: ", p_source.getAbsolutePath(), "...", ex);
			}
			return null;
		}
	}

	/**
	 * Copies backdrop and poster from the document to the group, each only where the group lacks
	 * the file and the document has it. Existing group images are never overwritten.
	 */
	public static void copyImages(pMediaDocument i_doc, pMediaDocumentGroup i_season) {
		File i_bd_doc = i_doc.getDefaultBackdropFile();
		File i_bd_mov = i_season.getDefaultBackdropFile();
		if (!i_bd_mov.exists()) {
			if (i_bd_doc.exists()) {
				i_season.getMediaLibrary().setImage(IMAGE_TYPE.BACKDROP, null, i_season, new pImageURIDocument(i_bd_doc.toURI()), i_bd_mov.getAbsolutePath(), false, false);
			}
		}

		i_bd_doc = i_doc.getDefaultPosterFile();
		i_bd_mov = i_season.getDefaultPosterFile();
		if (!i_bd_mov.exists()) {
			if (i_bd_doc.exists()) {
				i_season.getMediaLibrary().setImage(IMAGE_TYPE.POSTER, null, i_season, new pImageURIDocument(i_bd_doc.toURI()), i_bd_mov.getAbsolutePath(), false, false);
			}
		}
	}

	/**
	 * For a movie or season, the group's image of the given type is copied next to each media
	 * document child and registered with its library. An episode with type IMAGE copies its own
	 * image to the path derived from its own file, without registering it.
	 */
	public static void copyImageToChildren(IMAGE_TYPE p_type, Object p_object) {
		if (p_object instanceof pMovies_Movie || p_object instanceof pTVShows_Season) {
			for (Object i_sdoc : ((pMediaDocumentGroup) p_object).getObjectList()) {
				if (i_sdoc instanceof pMediaDocument) {
					File i_target = copyImageToChildren(p_type, (pMediaLibrary_Object) p_object, (pMediaDocument) i_sdoc);
					if (i_target != null) {
						((pMediaDocument) i_sdoc).getMediaLibrary().setImage(p_type, null, (pMediaDocument) i_sdoc, i_target, null);
					}
				}
			}
		}

		if (p_type == IMAGE_TYPE.IMAGE && p_object instanceof pTVShows_Episode) {
			copyImageToChildren(IMAGE_TYPE.IMAGE, (pMediaLibrary_Object) p_object, (pMediaDocument) p_object);
		}
	}

	/**
	 * Returns null when the source image is missing, the target has no resolved file, or the copy
	 * fails. On failure the stack trace is printed. The destination path comes from p_type.getFile
	 * applied to the resolved file.
	 */
	public static File copyImageToChildren(IMAGE_TYPE p_type, pMediaLibrary_Object p_source, pMediaDocument p_target) {
		File i_file_source = pMediaLibrary.getSourceFile(p_type, p_source);
		if (!i_file_source.exists()) {
			return null;
		}

		File i_file = p_target.getResolvedFile();
		if (i_file != null) {
			try {
				File i_target = p_type.getFile(i_file);
				pUnix.copyFile(i_file_source, i_target);
				return i_target;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (pFileNotFoundException e) {
				e.printStackTrace();
			} catch (pIOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
