/*
 * Keeps a lazily built list of image documents for one media-library object and keeps it in step
 * with a metadata property that holds image URIs. getImages creates the list on its first call and
 * seeds it with the object's current default image files, chosen by the watched property id. It
 * then registers a listener that rebuilds the URI-derived entries whenever that property changes.
 * Entries flagged as added by the user or by this handler survive a rebuild, and the rest are
 * dropped and recreated from the separated URI string. Static helpers fetch or convert images into
 * temporary JPEG files and copy backdrop, poster or image files between groups and their child
 * documents.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.desktop.pImagesDesktop;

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
import tv.selridor.fwrk.media.library.pMediaLibrary;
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
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pHandler_ObjectImages implements pObject.pCanDispose {
	public static final String TRACE_PREFIX = "HandlerObjectImage";
	/**
	 * Value key that marks entries the listener's rebuild must keep; pImageURIDocument_User sets
	 * it for images the user supplied.
	 */
	public static final String VNAME_ADDED_BY_USER = "added.by.user";
	/**
	 * Value key for entries seeded from the object's own default files; the listener keeps these
	 * across rebuilds as well.
	 */
	public static final String VNAME_ADDED_BY_THIS = "added.by.this";

	private pMediaLibrary.pMediaLibrary_Object m_target = null;
	/**
	 * Property name being watched, already carrying the "async." prefix; null means nothing is
	 * watched and the list is seeded with the thumbnail file only.
	 */
	private String m_main_uris_id = null;
	/**
	 * Stays null until getImages first runs, and is null again after dispose.
	 */
	private pMySimpleList m_images = null;

	/**
	 * Image document for a file the user supplied. It is flagged so listener rebuilds keep it, and
	 * it holds the list it sits in so it can remove itself.
	 */
	private static class pImageURIDocument_User extends pImageURIDocument implements pCanRemove {
		private pMediaLibrary.pMediaLibrary_Object m_target = null;
		private pSwingUtil.pDefaultSimpleList<pDocument> m_data_list = null;

		public pImageURIDocument_User(pSwingUtil.pDefaultSimpleList<pDocument> p_list, pMediaLibrary.pMediaLibrary_Object p_target, final File p_file) {
			super(pURIUtil.toURI(p_file));
			m_target = p_target;
			m_data_list = p_list;
			// *** Extract metadata value
			final Object i_dimension = pObjectProviders.getDefaultInstance("metadata.dimension").toObject(p_file);
			putValue("metadata.dimension", i_dimension);
			// *** Set user
			putValue(VNAME_ADDED_BY_USER, true);
		}

		@Override
		public void dispose() {
			if(m_target != null) {
				for (Object i_action : getActions()) {
					if(i_action instanceof pObject.pCanDispose) {
						((pObject.pCanDispose)i_action).dispose();
					}
				}
				setActions(null);
			}
			m_target = null;
			m_data_list = null;
			super.dispose();
		}

		@Override
		public boolean userRemove() {
			if(m_data_list != null) {
				return m_data_list.removeElement(this);
			}
			return false;
		}

		@Override
		public boolean userCanRemove() {
			if(m_data_list != null) {
				return true;
			}
			return false;
		}
	}

	/**
	 * This is the list that getImages hands out. Cloning it yields a pMySimpleListClone, and both
	 * clone parent and clone root are reported as null.
	 */
	private class pMySimpleList extends pSwingUtil.pDefaultSimpleList<pDocument> implements pCloneable, pCloned, pCanRemoveChildren {
		private class pMySimpleListClone extends pSwingUtil.pDefaultSimpleList<pDocument> implements pCanRemoveChildren {
			/**
			 * Presizes to the source's size and adds each element in order, so the clone is a
			 * separate list that holds the same document objects.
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

		@Override
		public Object createClone() throws CloneNotSupportedException {
			return new pMySimpleListClone(this);
		}

		@Override
		public Object getCloneParent() {
			return null;
		}

		@Override
		public Object getCloneRoot() {
			return null;
		}
	}

	/**
	 * Rebuilds the URI-derived part of the list. getImages also calls it with a null event for the
	 * first fill, so the event is never read.
	 */
	private PropertyChangeListener m_listener_image_uris = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent p_event) {
			if(m_images == null) {
				return;
			}
			// Drops every entry that has neither flag, so entries built from the previous property
			// value do not pile up beside the new ones.
			for (Object i_obj : m_images.getObjectList()) {
				if(pBooleanUtil.convert(((pImageURIDocument)i_obj).getValue(VNAME_ADDED_BY_USER))) {
					continue;
				}
				if(pBooleanUtil.convert(((pImageURIDocument)i_obj).getValue(VNAME_ADDED_BY_THIS))) {
					continue;
				}
				m_images.removeElement((pImageURIDocument)i_obj);
			}
			// The URI string is looked up in the parent list's properties, keyed by this object's
			// id and the watched property name.
			final pMediaLibrary.pMediaLibrary_ObjectList i_parent = (pMediaLibrary.pMediaLibrary_ObjectList)m_target.getParent();
			final String i_id = m_target.getID();
			final String i_uris = i_parent.getProperty(i_id, m_main_uris_id);
			if(i_uris != null) {
				// *** Add from comma separated list
				// *** Check if we get a separator from the metadata
				final String m_main_uris_id_sep = m_main_uris_id + ".sep";
				// An optional separator is stored under the watched name plus ".sep". When it is
				// not valid, a comma is used, so "a.jpg, b.jpg" yields "a.jpg" and "b.jpg" after
				// trimming. StringTokenizer treats each character of the separator as a delimiter
				// and never returns empty tokens.
				final String i_separator = pString.selectValid(i_parent.getProperty(i_id, m_main_uris_id_sep), ",");
				final StringTokenizer i_st = new StringTokenizer(i_uris, i_separator);
				while(i_st.hasMoreTokens()) {
					final String i_token = i_st.nextToken().trim();
					if(!pString.isValid(i_token)) {
						continue;
					}
					// *** Create an image-uri-document and add it to the list
					try {
						// The resolver name is built from the watched id, for example
						// "resolve.thumbnail.async.metadata.poster.uris".
						final pImageURIDocument i_doc = pImageURIDocument.create(i_token, "resolve.thumbnail." + m_main_uris_id);
						m_images.addElement(i_doc);
					} catch (URISyntaxException ex) {
						// A malformed token is logged and skipped, and the remaining tokens are
						// still added.
						if(pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibrary: Error creating image uri document: ", i_token, ex);
						}
					}
				}
			}
		}
	};

	public pHandler_ObjectImages(pMediaLibrary.pMediaLibrary_Object p_target) {
		this(p_target, null);
	}

	/**
	 * getImages compares against the prefixed id, so "metadata.poster.uris" must become
	 * "async.metadata.poster.uris" to enable poster seeding.
	 */
	public pHandler_ObjectImages(pMediaLibrary.pMediaLibrary_Object p_target, final String p_main_uris_id) {
		m_target = p_target;
		if (p_main_uris_id != null) {
			m_main_uris_id = "async." + p_main_uris_id;
		}
	}

	@Override
	public void dispose() {
		// The listener is removed under the same prefixed id that getImages registered it with.
		if (m_main_uris_id != null && m_target != null) {
			m_target.removePropertyChangeListener(m_main_uris_id, m_listener_image_uris);
		}
		m_listener_image_uris = null;
		if(m_images != null) {
			m_images.dispose();
		}
		m_images = null;
		m_target = null;
	}

	private void addSelectedImageFile(File p_file) {
		// Uses "SELECTED" as the entry name.
		addSelectedImageFile(p_file, "SELECTED");
	}

	/**
	 * Missing files are skipped. The flag is set after addImage has placed the document in the
	 * list, and it lets the document survive listener rebuilds.
	 */
	private void addSelectedImageFile(File p_file, final String p_name) {
		if (p_file.exists()) {
			final pImageURIDocument i_doc = addImage(p_file);
			if (i_doc != null) {
				i_doc.putValue(VNAME_ADDED_BY_THIS, true);
				i_doc.putValue("name", p_name);
			}
		}
	}

	/**
	 * Synchronized, so concurrent first calls build and seed the list only once.
	 */
	public synchronized pSimpleList getImages() {
		if(m_images == null) {
			// The list is assigned before seeding because addImage calls getImages. With m_images
			// still null here, that call would start building the list again.
			m_images = new pMySimpleList();
			// *** Add currently selected
			if (pString.equals(m_main_uris_id, "async.metadata.backdrop.uris")) {
				final File i_file = m_target.getDefaultBackdropFile();
				if (i_file.exists()) {
					try {
						final pImageURIDocument i_doc = pImageURIDocument.create(i_file);
						i_doc.putValue(VNAME_ADDED_BY_THIS, true);
						i_doc.putValue("name", "SELECTED");
						addImage(i_doc);
					} catch (URISyntaxException ex) {
						if(pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibrary: Error creating image uri document: ", i_file.getAbsolutePath(), ex);
						}
					}
				}
			}
			// For the image property, the default image becomes "SELECTED" and the default
			// screenshot becomes "SCREENSHOT", each only if the file exists.
			if (pString.equals(m_main_uris_id, "async.metadata.image.uris")) {
				addSelectedImageFile(m_target.getDefaultImageFile());
				addSelectedImageFile(m_target.getDefaultScreenshotFile(), "SCREENSHOT");
			}
			if (pString.equals(m_main_uris_id, "async.metadata.poster.uris")) {
					final File i_file = m_target.getDefaultPosterFile();
					if (i_file.exists()) {
						try {
							final pImageURIDocument i_doc = pImageURIDocument.create(i_file);
							i_doc.putValue(VNAME_ADDED_BY_THIS, true);
							i_doc.putValue("name", "SELECTED");
							addImage(i_doc);
						} catch (URISyntaxException ex) {
							if(pStaticTraceImpl.isErrorEnabled()) {
								pStaticTraceImpl.error("MediaLibrary: Error creating image uri document: ", i_file.getAbsolutePath(), ex);
							}
						}
					}
			}
			// *** Monitor
			if(m_main_uris_id != null) {
				// The listener is registered before the manual first call, so property changes
				// after this point also rebuild the list.
				m_target.addPropertyChangeListener(m_main_uris_id, m_listener_image_uris);
				// *** Add first images
				m_listener_image_uris.propertyChange(null);
			} else {
				// With no watched property, the list holds just the thumbnail file, and only if
				// that file exists.
				if (m_target!=null) {
					// ** Add the media file icon
					addImage(m_target.getDefaultThumbnailFile());
				}
			}
		}
		return m_images;
	}

	/**
	 * Returns null for a null or missing file, and when the file cannot be turned into a URI.
	 * Otherwise it returns the document that was just added to the list.
	 */
	public pImageURIDocument addImage(File p_file) {
		if(p_file == null) {
			return null;
		}
		if(!p_file.exists()) {
			return null;
		}
		pImageURIDocument i_doc = null;
		try {
			i_doc = pImageURIDocument.create(p_file);
			addImage(i_doc);
		} catch (URISyntaxException ex) {
			if(pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibrary: Error creating image uri document: ", p_file.getAbsolutePath(), ex);
			}
		}
		return i_doc;
	}

	/**
	 * A null document is ignored. The getImages call ensures the list exists and is seeded before
	 * anything is appended.
	 */
	public void addImage(pDocument p_doc) {
		if(p_doc == null) {
			return;
		}
		// *** Make sure the list exists
		getImages();
		// *** Add to the list
		m_images.addElement(p_doc);
	}

	/**
	 * Tries each comma-separated token in turn. A token is resolved through the
	 * "resolve.image.uri" string provider, fetched and scaled, rendered, and written to a
	 * temporary JPEG, which is added as a user image. The method returns true at the first
	 * success. If anything fails for a token, the stack trace is printed and the next token is
	 * tried. It returns false when no token works.
	 */
	public boolean addFirstUserImage(String p_uris_id, String p_uris) {
		if(!pString.isValid(p_uris)) {
			return false;
		}
		final StringTokenizer i_st = new StringTokenizer(p_uris, ",");
		while(i_st.hasMoreTokens()) {
			final String i_token = i_st.nextToken().trim();
			if(!pString.isValid(i_token)) {
				continue;
			}
			if(pString.isValid(i_token)) {
				final String i_uri = pStringProviders.getDefaultInstance("resolve.image.uri", false).toString(i_token);
				if(pString.isValid(i_uri)) {
					try {
						final File i_file = pFileUtil.createTempFile("poster/poster", ".jpg");
						// The image is scaled with both size limits set to 600 before being
						// rendered for the JPEG writer.
						Image i_img =  pImageUtil.getScaledInstance(pURLUtil.create(i_uri), 600, 600);
						i_img = pImageUtil.renderImage(i_img);
						pJPEGUtil.write((RenderedImage)i_img, i_file);
						m_images.addElement(new pImageURIDocument_User(m_images, m_target, i_file));
						return true;
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns null for an invalid string, an unparseable URI, or a URI that
	 * pImageURIDocument.accept rejects. Otherwise the image is downloaded into a temporary file. A
	 * null download result is turned into an exception, so it is logged and null is returned like
	 * any other failure.
	 */
	public static pTempFile imageURItoFile(final String i_uri, int p_max_size) {
		if(!pString.isValid(i_uri)) {
			return null;
		}
		URI i_uuri = null;
		try {
			if(!pImageURIDocument.accept(i_uuri = new URI(i_uri))) {
				return null;
			}
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
			return null;
		}
		try {
			final pTempFile i_target = pFileUtil.createTempFile("poster/poster", ".jpg");
			if(pImagesDesktop.getDefaultInstance().downloadImage(null, new pImageURIDocument(i_uuri), i_target, null) == null) {
				throw new Exception("Unsupported image uri");
			}
			// With a positive size, the temporary file is re-saved as JPEG in place with that size
			// limit; zero or a negative value keeps the downloaded file as it is.
			if(p_max_size > 0) {
				pMediaPlugin.saveToJPEG(i_target, i_target, i_target, p_max_size);
			}
			return i_target;
		} catch (Throwable ex) {
			if(pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to download image: ", pExceptionUtil.safe(i_uri), "...", ex);
			}
			return null;
		}
	}

	/**
	 * Follows the same flow as imageURItoFile but starts from a local file. Here a null download
	 * result returns null without logging.
	 */
	public static pTempFile imageFiletoFile(File p_source, int p_max_size) {
		if(p_source == null) {
			return null;
		}
		try {
			final pTempFile i_target = pFileUtil.createTempFile("poster/poster", ".jpg");
			if(pImagesDesktop.getDefaultInstance().downloadImage(null, p_source, i_target, null) == null) {
				return null;
			}
			// The temporary copy is made writable before the optional in-place JPEG re-save.
			pFileUtil.setCanWrite(i_target);
			if(p_max_size > 0) {
				pMediaPlugin.saveToJPEG(i_target, i_target, i_target, p_max_size);
			}
			return i_target;
		} catch (Throwable ex) {
			if(pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to download image from file: ", p_source.getAbsolutePath(), "...", ex);
			}
			return null;
		}
	}

	/**
	 * Copies the backdrop and then the poster from the document to the group. Each copy happens
	 * only when the group lacks that image and the document has it, so an existing group image is
	 * never replaced.
	 */
	public static void copyImages(pMediaLibrary.pMediaDocument i_doc, pMediaLibrary.pMediaDocumentGroup i_season) {
		// *** Copy the backdrop
		File i_bd_doc = i_doc.getDefaultBackdropFile();
		File i_bd_mov = i_season.getDefaultBackdropFile();
		if(!i_bd_mov.exists()) {
			if (i_bd_doc.exists()) {
				i_season.getMediaLibrary().setImage(pMediaLibrary.IMAGE_TYPE.BACKDROP, null, i_season, 
						new pImageURIDocument(i_bd_doc.toURI()), i_bd_mov.getAbsolutePath(), false, false);
			}
		}
		// *** Copy the poster
		i_bd_doc = i_doc.getDefaultPosterFile();
		i_bd_mov = i_season.getDefaultPosterFile();
		if(!i_bd_mov.exists()) {
			if (i_bd_doc.exists()) {
				i_season.getMediaLibrary().setImage(pMediaLibrary.IMAGE_TYPE.POSTER, null, i_season, 
						new pImageURIDocument(i_bd_doc.toURI()), i_bd_mov.getAbsolutePath(), false, false);
			}
		}
	}

	/**
	 * For a movie or season, the group's image of the given type is copied to each child media
	 * document, and every copied file is passed to setImage. For an episode and the IMAGE type,
	 * the episode's own source image is copied to the image path derived from its resolved file.
	 */
	public static void copyImageToChildren(pMediaLibrary.IMAGE_TYPE p_type, Object p_object) {
		// *** Copy the image to the child documents ***
		if(p_object instanceof pMovies_Movie || p_object instanceof pTVShows_Season) {
			final pMediaLibrary.pMediaDocumentGroup i_doc = (pMediaLibrary.pMediaDocumentGroup) p_object;
			for (Object i_sdoc : i_doc.getObjectList()) {
				if (i_sdoc instanceof pMediaLibrary.pMediaDocument) {
					File i_target = copyImageToChildren(p_type, (pMediaLibrary.pMediaLibrary_Object)p_object, (pMediaLibrary.pMediaDocument)i_sdoc);
					if (i_target!=null) {
						((pMediaLibrary.pMediaDocument)i_sdoc).getMediaLibrary().setImage(p_type, null, (pMediaLibrary.pMediaDocument)i_sdoc, i_target, null);
					}
				}
			}
		}
		// *** Copy thumbnail ***
		if(p_type == pMediaLibrary.IMAGE_TYPE.IMAGE && p_object instanceof pTVShows_Episode) {
			copyImageToChildren(pMediaLibrary.IMAGE_TYPE.IMAGE, (pMediaLibrary.pMediaLibrary_Object)p_object, (pMediaLibrary.pMediaDocument)p_object);
		}
	}

	/**
	 * The source comes from pMediaLibrary.getSourceFile, and the target path comes from
	 * p_type.getFile applied to the target's resolved file. Returns null when the source is
	 * missing, the target has no resolved file, or the copy fails (the stack trace is printed).
	 */
	public static File copyImageToChildren(pMediaLibrary.IMAGE_TYPE p_type, pMediaLibrary.pMediaLibrary_Object p_source, pMediaLibrary.pMediaDocument p_target) {
		final File i_file_source = pMediaLibrary.getSourceFile(p_type, p_source);
		if(!i_file_source.exists()) {
			return null;
		}
		final File i_file = p_target.getResolvedFile();
		if (i_file != null) {
			try {
				final File  i_target = p_type.getFile(i_file);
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
