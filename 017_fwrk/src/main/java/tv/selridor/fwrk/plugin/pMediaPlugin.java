/*
 * Keeps derived image files beside media files, supplies file metadata, and reacts to file events.
 * getDefaultInstance lazily builds one plugin whose constructor registers several things: string
 * and object providers (picture and subtitle type, subtitle languages, folder artwork),
 * property-change listeners for the pFileUtil created, renamed, copied, deleted, updated and
 * updated.thumbnail events, and service providers that write metadata. Most file events go to
 * pFileListener_Thumbnails, which keeps a JPEG and a WEBP thumbnail under "=Thumbs" and scaled
 * JPEG copies in size folders. Renames also go to pFileListener_SubtitleFiles, which moves
 * matching subtitle files. Images are produced by saveToJPEG, which decodes, rotates by EXIF
 * orientation and rescales an image, or transcodes it first; pImageMetadata reads per-folder
 * metadata.cfg files to resolve date taken, width and height with fallbacks.
 */
package tv.selridor.fwrk.plugin;

import java.awt.Dimension;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pBookFileDocumentType;
import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.fwrk.document.file.pImageFileDocumentType;
import tv.selridor.fwrk.document.file.pJPGFileDocumentType;
import tv.selridor.fwrk.document.file.pMediaFileDocumentType;
import tv.selridor.fwrk.document.file.pMediaLibraryFileDocumentType;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.document.file.pSRTFileDocumentType;
import tv.selridor.fwrk.document.file.pSubtitleFileDocumentType;
import tv.selridor.fwrk.document.file.pVTTFileDocumentType;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.fwrk.img.pImageUtil;
import tv.selridor.fwrk.img.pJPEGUtil;
import tv.selridor.fwrk.img.util.SimpleImageInfo;
import tv.selridor.fwrk.img.util.pImageSourceUtil;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.cue.pCUESheet;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer;
import tv.selridor.fwrk.media.library.pTheaterView;
import tv.selridor.fwrk.media.library.provider.pAmazonPrimeMedia;
import tv.selridor.fwrk.media.library.provider.pBBCiPlayerMedia;
import tv.selridor.fwrk.media.library.provider.pCrunchyrollMedia;
import tv.selridor.fwrk.media.library.provider.pDisneyPlusMedia;
import tv.selridor.fwrk.media.library.provider.pGooglePlayMedia;
import tv.selridor.fwrk.media.library.provider.pNetflixMedia;
import tv.selridor.fwrk.media.library.provider.pRakutenTVMedia;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.media.transcode.pMediaTranscoder;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.swing.util.service.pCompressImageFile;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * The constructor is private, so the single instance comes only from getDefaultInstance;
 * addResource and getErrorEventHandler come from pBasePlugin.
 */
public class pMediaPlugin extends pBasePlugin {

	/**
	 * Singleton slot, set on the first getDefaultInstance call under the class lock and never
	 * reset here.
	 */
	private static pMediaPlugin DEFAULT;
	
	/**
	 * ImageMetadata
	 */
	public static class pImageMetadata {
		
		/**
		 * Orders files by comparing the strings from getDateTaken, so the order is lexicographic:
		 * the unknown marker "-1" sorts before any value that starts with a digit.
		 */
		private class pComparator_DateTaken implements Comparator<File> {
			/**
			 * Folder metadata and thumbnail metadata handed to getDateTaken on every comparison;
			 * either may be null.
			 */
			private pProperties m_props, m_props_thumbs;
		
			public pComparator_DateTaken(pProperties p_props, pProperties p_props_thumbs) {
				m_props=p_props;
				m_props_thumbs=p_props_thumbs;
			}
			
			/**
			 * Both dates are recomputed on every call, including any provider lookup, because
			 * nothing is cached per file.
			 */
			@Override public int compare(File p_a, File p_b) {
				return getDateTaken(p_a, null, m_props, m_props_thumbs).compareTo(getDateTaken(p_b, null, m_props, m_props_thumbs));
			}
		}
		
		/**
		 * Built lazily by getDateFormat_ImageMagik and used to parse "yyyy:MM:dd HH:mm:ss" values
		 * read from metadata.
		 */
		private pDateUtil.pDateFormat m_data_format_imm;
		/**
		 * Built lazily by getDateFormat_JSON and used to re-emit parsed dates.
		 */
		private pDateUtil.pDateTimeFormat_JSON m_data_format_json;
		/**
		 * metadata.cfg contents cached per parent folder and created on first use; entries are
		 * never removed or reloaded here, so later edits to a metadata.cfg go unseen by this
		 * instance.
		 */
		private HashMap<File, pProperties> m_data_metadata;
		
		/**
		 * Constructor
		 */
		public pImageMetadata() {
		}
		
		/**
		 * getFileMetadata
		 * @param p_library
		 * @param p_file
		 * @return metadata
		 */
		public pProperties getFileMetadata(final pMediaLibrary p_library, final File p_file) {
			// All files in one folder share one properties object, keyed by the parent directory.
			final File i_parent=p_file.getParentFile();
			pProperties i_props=m_data_metadata==null ? null : m_data_metadata.get(i_parent);
			// An empty pProperties is cached even when metadata.cfg is missing or fails to load,
			// so each folder's file is read at most once.
			if (i_props==null) {
				if (m_data_metadata==null) {
					m_data_metadata=new HashMap<File, pProperties>();
				}
				m_data_metadata.put(i_parent, i_props=new pProperties());
				// The metadata file is looked up in the same folder as the media file.
				final File i_metadata=new File(i_parent, "metadata.cfg");
				if (i_metadata.exists())
					loadProperties(p_library, i_props, i_metadata);
			}
			return i_props;
		}
		
		/**
		 * @return date format
		 */
		public pDateUtil.pDateTimeFormat_JSON getDateFormat_JSON() {
			if (m_data_format_json==null)
				m_data_format_json=new pDateUtil.pDateTimeFormat_JSON();
			return m_data_format_json;
		}

		/**
		 * @return date format
		 */
		public pDateUtil.pDateFormat getDateFormat_ImageMagik() {
			if (m_data_format_imm==null)
				m_data_format_imm=new pDateUtil.pDateFormat("yyyy:MM:dd HH:mm:ss");
			return m_data_format_imm;
		}
		
		/**
		 * loadProperties
		 * @param p_library
		 * @param p_props 
		 * @param p_file 
		 * @return success
		 */
		private boolean loadProperties(final pMediaLibrary p_library, final Properties p_props, final File p_file) {
			// The return value is ignored by getFileMetadata; a failed load simply leaves the
			// cached properties empty.
			try {
				pPropertiesUtil.load(p_props, p_file);
				return true;
			}
			catch (final Exception ex) {
				// The error reaches a library's error handler only when one is given;
				// getDateTaken(File) passes null, so then only the trace log records it.
				if (p_library!=null)
					p_library.getErrorEventHandler().addError(ex, "Failed to load property file: ".concat(p_file.getAbsolutePath()), new Object[]{p_file});
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("Object", "Failed to load property file: ", p_file.getAbsolutePath());
				return false;
			}
		}
		
		/**
		 * getDateTaken
		 * @param i_file 
		 * @param i_name 
		 * @param i_props 
		 * @param i_props_thumbs 
		 */
		public String getDateTaken(final File i_file, String i_name, final pProperties i_props, final pProperties i_props_thumbs) {
			// The key is "(" plus the part of the path from indexOfBasename to its end plus
			// ").metadata.release.date"; i_name replaces the file path when given.
			String i_value, i_path=i_name!=null ? i_name : i_file.getPath(); int i_pos=pFilenameUtil.indexOfBasename(i_path);
			final CharSequence i_metadata_propname=pStringUtil.concat("(", i_path, i_pos, i_path.length(), ").metadata.release.date");
			// Folder metadata wins; thumbnail metadata is consulted only when the first lookup
			// gives no valid value.
			i_value=i_props==null ? null : i_props.getProperty(i_metadata_propname, null);
			if (!pString.isValid(i_value))
				i_value=i_props_thumbs==null ? null : i_props_thumbs.getProperty(i_metadata_propname, null);
			// A stored value in "yyyy:MM:dd HH:mm:ss" form is reformatted through the JSON date
			// format; when parsing yields null the raw string is kept unchanged.
			if (pString.isValid(i_value)) {
				final Date i_date=getDateFormat_ImageMagik().parse(i_value);
				if (i_date!=null)
					i_value=getDateFormat_JSON().format(i_date);
			}
			// Last source before the marker is the registered "metadata.release.date" string
			// provider, which is always asked about i_file, even when i_name was supplied.
			if (!pString.isValid(i_value))
				i_value=pStringProviders.getDefaultInstance("metadata.release.date", false).toString(i_file);
			// "-1" marks an unknown date, so callers and the comparator always get a non-null
			// string.
			if (!pString.isValid(i_value))
				i_value="-1";
			return i_value;
		}
		
		/**
		 * getDateTaken
		 * @param i_file 
		 * @return dataTaken
		 */
		public String getDateTaken(final File i_file) {
			// Uses only the folder's cached metadata.cfg, no thumbnail metadata and no library for
			// error reporting.
			return getDateTaken(i_file, null, getFileMetadata(null, i_file), null);
		}
		
		/**
		 * getComparator_DateTaken
		 * @param p_props 
		 * @param p_props_thumbs 
		 */
		public Comparator<File> getComparator_DateTaken(final pProperties p_props, final pProperties p_props_thumbs) {
			// A new comparator per call, sharing this instance's lazily built date formats.
			return new pComparator_DateTaken(p_props, p_props_thumbs);
		}
		
		/**
		 * getWidth
		 * @param i_file 
		 * @param i_props 
		 * @param i_props_thumbs 
		 */
		public static String getWidth(final File i_file, final pProperties i_props, final pProperties i_props_thumbs) {
			// Lookup chain: "metadata.width" in folder metadata, then "metadata.owidth" in
			// thumbnail metadata, then the "metadata.dimension" object provider, and finally "-1".
			final String i_path=i_file.getPath(); int i_pos=pFilenameUtil.indexOfBasename(i_path);
			String i_value=null;
			if (i_props!=null)
				i_value=i_props.getProperty("(", i_path, i_pos, i_path.length(), ").metadata.width", null);
			if (!pString.isValid(i_value) && i_props_thumbs!=null)
				i_value=i_props_thumbs.getProperty("(", i_path, i_pos, i_path.length(), ").metadata.owidth", null);
			if (!pString.isValid(i_value)) {
				Dimension i_dim=null;
				// The provider result counts only when pDimensionUtil.cast yields a Dimension; its
				// double width is truncated to int.
				if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file)))!=null)
					i_value=pString.toString((int) i_dim.getWidth());
			}
			// "-1" again marks an unknown value instead of null.
			if (!pString.isValid(i_value))
				i_value="-1";
			return i_value;
		}
		
		/**
		 * getHeight
		 * @param i_file 
		 * @param i_props 
		 * @param i_props_thumbs 
		 */
		public static String getHeight(final File i_file, final pProperties i_props, final pProperties i_props_thumbs) {
			// Same chain as getWidth with the height keys, "metadata.height" and then
			// "metadata.oheight".
			final String i_path=i_file.getPath(); int i_pos=pFilenameUtil.indexOfBasename(i_path);
			String i_value=null;
			if (i_props!=null)
				i_value=i_props.getProperty("(", i_path, i_pos, i_path.length(), ").metadata.height", null);
			if (!pString.isValid(i_value) && i_props_thumbs!=null)
				i_value=i_props_thumbs.getProperty("(", i_path, i_pos, i_path.length(), ").metadata.oheight", null);
			if (!pString.isValid(i_value)) {
				Dimension i_dim=null;
				// The height of the provider's Dimension is truncated to int.
				if ((i_dim=pDimensionUtil.cast(pObjectProviders.getDefaultInstance("metadata.dimension").toObject(i_file)))!=null)
					i_value=pString.toString((int) i_dim.getHeight());
			}
			if (!pString.isValid(i_value))
				i_value="-1";
			return i_value;
		}
	}
	
	/**
	 * pFileListener_Thumbnails
	 */
	public static class pFileListener_Thumbnails {

		/**
		 * Key and value pairs written to a thumbnail's metadata when it is deleted; every key is
		 * paired with null.
		 */
		private static final String[] METADATA_DELETE_THUMBNAIL=new String[] {
			"metadata.width", null,
			"metadata.height", null,
			"metadata.owidth", null,
			"metadata.oheight", null,
			"metadata.release.date", null,
			"metadata.orientation.exif", null
		};

		/**
		 * @return file
		 */
		public File getThumbnailFile(final File i_new) {
			return pMediaPlugin.getThumbnailFile(i_new);
		}

		/**
		 * @return file
		 */
		public File getThumbnailFile_WEBP(final File i_new) {
			return pMediaPlugin.getThumbnailFile_WEBP(i_new);
		}

		/**
		 * @return file
		 */
		public File getThumbnailFile(final File p_parent, final String p_name) {
			// Passes no virtual file creator, so the static overload builds a plain File under
			// p_parent.
			return pMediaPlugin.getThumbnailFile(null, p_parent, p_name);
		}

		/**
		 * @return file
		 */
		public File getScaledFile(final File p_folder, final File i_new) {
			return pMediaPlugin.getScaledFile(p_folder, i_new);
		}

		/**
		 * @return file
		 */
		public File getScaledFile(final File p_folder, final String p_filename) {
			return pMediaPlugin.getScaledFile(p_folder, p_filename);
		}

		/**
		 * created
		 * @param p_file
		 */
		public void created(final int i_batch_index, final int i_batch_size, final File p_file) {
			// Only image documents are handled, and a thumbnail is made only when the "=Thumbs"
			// folder already exists, so folders without one never get thumbnails on creation.
			if (pImageFileDocumentType.DEFAULT.accept(p_file)) {
				final File i_file_thumb=getThumbnailFile(p_file);
				// Null means the file sits in an artwork folder, has no parent, or is a directory.
				if (i_file_thumb==null)
					return;
				if (i_file_thumb.getParentFile().exists())
					createThumbnail(i_batch_index, i_batch_size, p_file, i_file_thumb);
			}
		}

		/**
		 * updated
		 * @param p_file
		 */
		public void updated(final int i_batch_index, final int i_batch_size, final File p_file) {
			// Directories are walked through updatedFolder; plain files go to updatedFile.
			if (p_file.isDirectory())
				updatedFolder(p_file);
			else
				updatedFile(i_batch_index, i_batch_size, p_file);
		}

		/**
		 * updatedFolder
		 * @param p_file
		 */
		private void updatedFolder(final File p_file) {
			final File i_parent_new=p_file.getParentFile();
			if (i_parent_new==null)
				return;
			// "=Html" and "=Thumbs" folders themselves are skipped, so generated files never get
			// thumbnails of their own.
			if (pFilenameUtil.nameEqualsIgnoreCase(p_file, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS))
				return;
			// The folder's write lock is held for the whole recursive walk, while nested calls
			// take locks on each child.
			final pFileReadWriteLock.pWriteLock i_lock=pFileReadWriteLock.getWriteLock(p_file);
			try {
				final File[] i_files=p_file.listFiles();
				if (i_files!=null) {
					// The batch index counts from 1 over the folder's entries and is used only in
					// log lines.
					int i=1;
					for (final File i_file : i_files)
						updated(i++, i_files.length, i_file);
				}
				final File i_folder_thumbs=new File(p_file, pMediaPlugin.FILE_THUMB_PREFIX);
				// Purging only runs when "=Thumbs" exists; scaled-size folders are not purged
				// otherwise.
				if (i_folder_thumbs.exists()) {
					// thumbnails
					ArrayList<File> i_thumbs=null;
					File[] i_tfiles=i_folder_thumbs.listFiles();
					if (i_tfiles!=null) {
						// Keep list of expected names: a JPEG and a WEBP thumbnail name for each
						// entry of the folder.
						i_thumbs=new ArrayList<File>(i_tfiles.length * 2);
						for (int i=0; i<i_files.length; i++) {
							// getThumbnailFile returns null for subdirectories, so they add no
							// names to the keep list.
							File i_thumb=getThumbnailFile(i_files[i]);
							if (i_thumb!=null) i_thumbs.add(i_thumb);
							i_thumb=getThumbnailFile_WEBP(i_files[i]);
							if (i_thumb!=null) i_thumbs.add(i_thumb);
						}
						// Every .jpg or .webp in "=Thumbs" whose source entry is gone is deleted.
						purge(i_tfiles, i_thumbs);
					}
					// scaled files
					for (final pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
						final File i_folder_scaled=new File(p_file, i_size.getThumbFolderName());
						if (!i_folder_scaled.exists() || !i_folder_scaled.isDirectory())
							continue;
						i_tfiles=i_folder_scaled.listFiles();
						if (i_tfiles!=null) {
							// The thumbnail keep list is cleared and reused, so it holds only the
							// names for the current size folder.
							if (i_thumbs==null)
								i_thumbs=new ArrayList<File>();
							else
								i_thumbs.clear();
							for (int i=0; i<i_files.length; i++) {
								// The scaled name is the full source name plus ".jpg"; for example
								// "a.png" expects "a.png.jpg".
								final File i_scaled=getScaledFile(i_folder_scaled, i_files[i]);
								if (i_scaled!=null) i_thumbs.add(i_scaled);
							}
							purge(i_tfiles, i_thumbs);
						}
					}
				}
			}
			finally {
				// Released in finally so an exception while walking or purging cannot leave the
				// folder locked.
				i_lock.unlock();
			}
		}

		/**
		 * updatedFile
		 * @param p_file
		 */
		private void updatedFile(final int i_batch_index, final int i_batch_size, final File p_file) {
			// On update only web image types get thumbnails and scaled copies.
			if (pWebImageFileDocumentType.getDefaultInstance().accept(p_file)) {
				File i_file_thumb=getThumbnailFile(p_file);
				if (i_file_thumb==null)
					return;
				// As on creation, the thumbnail is rebuilt only when "=Thumbs" already exists.
				if (i_file_thumb.getParentFile().exists())
					createThumbnail(i_batch_index, i_batch_size, p_file, i_file_thumb);
				// Scaled copies are attempted whether or not the thumbnail folder exists;
				// createScaled skips size folders that are missing.
				createScaled(i_batch_index, i_batch_size, p_file);
			}
		}

		/**
		 * purge
		 * @param i_tfiles 
		 * @param p_keep 
		 */
		private void purge(final File[] i_tfiles, final List<File> p_keep) {
			// A null listing means nothing to purge.
			if (i_tfiles==null)
				return;
			for (final File i_tfile : i_tfiles) {
				// Only regular .jpg and .webp files are candidates, so subfolders and metadata.cfg
				// stay.
				if (i_tfile.isFile() && (pFilenameUtil.extensionMatches(i_tfile, ".jpg") || pFilenameUtil.extensionMatches(i_tfile, ".webp"))) {
					// contains relies on File.equals, so kept names must match the paths the
					// thumbnail and scaled helpers build; a null keep list deletes every
					// candidate.
					if (p_keep==null || !p_keep.contains(i_tfile)) {
						final String i_path=i_tfile.getAbsolutePath();
						try {
							if (pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info("Object", "Deleting file: ", i_path, "...");
							// Deletes without verbose output and without recycling; failures are
							// logged and not rethrown, so one bad file does not stop the purge.
							tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(i_tfile, false, false);
							if (pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info("Object", "Deleting file: ", i_path, "... Done.");
						}
						catch (final Throwable ex) {
							if (pStaticTraceImpl.isErrorEnabled())
								pStaticTraceImpl.error("Object", "Failed to delete file: ", i_path, ex);
						}
					}
				}
			}
		}

		/**
		 * createThumbnail
		 * @param p_file
		 * @param p_file_thumb
		 */
		private void createThumbnail(final int i_batch_index, final int i_batch_size, final File p_file, final File p_file_thumb) {
			// The lock is taken on the source image, not the thumbnail, so all work derived from
			// one source is serialised.
			final pFileReadWriteLock.pWriteLock i_lock=pFileReadWriteLock.getWriteLock(p_file);
			try {
				// The source timestamp is later stamped on the thumbnail and its WEBP copy and
				// serves as their freshness marker.
				final long i_last_modified=p_file.lastModified();
				final File i_fmetadata=pMetadataLiteConfig.getMetadataFile(p_file);
				// Without a metadata file location nothing is produced.
				if (i_fmetadata==null)
					return;
				// Work is skipped only when all three hold: metadata newer than the source, JPEG
				// thumbnail time equal to the source time, and WEBP thumbnail time equal to it;
				// for a source at 100 with thumbnails at 100 and metadata at 150 it returns, while
				// a thumbnail at 99 is rebuilt.
				if (i_fmetadata.exists() && i_fmetadata.lastModified()>i_last_modified) {
					if (p_file_thumb.exists() && p_file_thumb.lastModified()==i_last_modified) {
						final File i_file_thumb_webp=getThumbnailFile_WEBP(p_file);
						if (i_file_thumb_webp.exists() && i_file_thumb_webp.lastModified()==i_last_modified)
							return;
					}
				}
				final String i_path=p_file.getAbsolutePath();
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Creating thumbnail file for: ", i_path, "...");
				try {
					// A failure to create "=Thumbs" is only logged; the download below then
					// decides whether anything is written.
					pUnix.createFileFolder(p_file_thumb);
				}
				catch (final Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Failed to create folder: ", p_file_thumb.getParentFile().getAbsolutePath(), ex);
				}
				// The source is first copied to the thumbnail path with the temp-image copy
				// option; a null result skips conversion and all metadata writes.
				if (pDesktop.getDefaultInstance().download(null, p_file, p_file_thumb, pDesktop.DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE)!=null) {
					final File i_file_thumb_webp=getThumbnailFile_WEBP(p_file);
					// Made writable before saveToJPEG rewrites the copy in place.
					p_file_thumb.setWritable(true);
					try {
						// The copy is re-encoded at a height of 600 pixels, while the original
						// source decides between direct decoding and transcoding.
						final pMetadata i_metadata=pMediaPlugin.saveToJPEG(p_file, p_file_thumb, 600);
						pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(p_file_thumb, p_file_thumb));
						// The timestamp is set after compression, the last write, so the freshness
						// check above sees the source time.
						p_file_thumb.setLastModified(i_last_modified);
						if (i_file_thumb_webp!=null) {
							if (i_file_thumb_webp!=null)
								i_file_thumb_webp.setWritable(true);
							// The WEBP is transcoded from the finished JPEG thumbnail, not from
							// the source.
							pTranscoderManager.convert(p_file_thumb, i_file_thumb_webp);
							if (i_file_thumb_webp.exists())
								i_file_thumb_webp.setLastModified(i_last_modified);
						}
						// Null metadata, meaning conversion failed, leaves every metadata entry
						// unchanged.
						if (i_metadata!=null) {
							final Dimension i_dim=i_metadata.getDimension(); final String i_orientation=i_metadata.getString("metadata.orientation.exif");
							// The source records its original pixel size as width and height,
							// clears owidth and oheight, and stores orientation "1" (no rotation)
							// as null.
							pMetadataLiteConfig.setMetadata(p_file,
									new String[] {
										"metadata.width", i_metadata.getString("metadata.owidth"),
										"metadata.height", i_metadata.getString("metadata.oheight"),
										"metadata.owidth", null,
										"metadata.oheight", null,
										"metadata.release.date", i_metadata.getString("metadata.release.date"),
										"metadata.orientation.exif", pString.equals(i_orientation, "1") ? null : i_orientation,
										"metadata.tags", i_metadata.getString("metadata.tags")
									}
								);
							// The thumbnail records the size of the image as written; the
							// source-only keys are cleared.
							pMetadataLiteConfig.setMetadata(p_file_thumb,
									new String[] {
										i_dim!=null ? "metadata.width" : null, i_dim!=null ? pString.toString(i_dim.width) : null,
										i_dim!=null ? "metadata.height" : null, i_dim!=null ? pString.toString(i_dim.height) : null,
										"metadata.owidth", null,
										"metadata.oheight", null,
										"metadata.release.date", null,
										"metadata.orientation.exif", null,
										"metadata.tags", i_metadata.getString("metadata.tags")
									}
								);
							// The WEBP copy gets the same entries only when transcoding actually
							// produced a file.
							if (i_file_thumb_webp.exists())
								pMetadataLiteConfig.setMetadata(i_file_thumb_webp,
									new String[] {
										i_dim!=null ? "metadata.width" : null, i_dim!=null ? pString.toString(i_dim.width) : null,
										i_dim!=null ? "metadata.height" : null, i_dim!=null ? pString.toString(i_dim.height) : null,
										"metadata.owidth", null,
										"metadata.oheight", null,
										"metadata.release.date", null,
										"metadata.orientation.exif", null,
										"metadata.tags", i_metadata.getString("metadata.tags")
									}
								);
						}
					}
					catch (final Exception ex) {
						// Failures in conversion, compression, transcoding or metadata writes are
						// logged only, so the thumbnail can be left partly updated.
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Failed to save metadata for file: ", i_path, ex);
					}
				}
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Creating thumbnail file for: ", i_path, "... Done.");
			}
			finally {
				i_lock.unlock();
			}
		}

		/**
		 * deleteThumbnail
		 * @param p_file
		 * @param p_file_thumb
		 */
		private boolean deleteThumbnail(final File p_file, final File p_file_thumb) {
			// Null, which happens for directories, root files and files in artwork folders,
			// returns false with no lock taken.
			if (p_file_thumb==null)
				return false;
			final pFileReadWriteLock.pWriteLock i_lock=pFileReadWriteLock.getWriteLock(p_file); boolean i_exist=false;
			try {
				// The result reports whether the thumbnail existed before deletion.
				if ((i_exist=p_file_thumb.exists()))
					delete(p_file_thumb, false, false);
				try {
					// Metadata keys are reset even when the thumbnail file did not exist.
					pMetadataLiteConfig.setMetadata(p_file_thumb, METADATA_DELETE_THUMBNAIL);
				}
				catch (final Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("Object", "Failed to save metadata for file: ", p_file_thumb.getAbsolutePath(), ex);
				}
			}
			finally {
				i_lock.unlock();
			}
			return i_exist;
		}

		/**
		 * createScaled
		 * @param p_file
		 */
		private void createScaled(final int i_batch_index, final int i_batch_size, final File p_file) {
			// Scaled copies share the source's lock with thumbnail creation.
			final pFileReadWriteLock.pWriteLock i_lock=pFileReadWriteLock.getWriteLock(p_file);
			try {
				final String i_path=p_file.getAbsolutePath();
				final long i_last_modified=p_file.lastModified();
				boolean i_trace=false;
				// Dimensions come from the "metadata.dimension" provider; any other type, or a
				// zero or negative side, creates nothing.
				final Object i_obj=pObjectProviders.getDefaultInstance("metadata.dimension").toObject(p_file);
				if (i_obj instanceof Dimension) {
					final Dimension i_dim=(Dimension) i_obj;
					if (i_dim.width>0 && i_dim.height>0) {
						for (final pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
							// Size folders sit beside the source image and must already exist;
							// none are created here.
							final File i_folder_scaled=new File(p_file.getParent(), i_size.getThumbFolderName());
							if (!i_folder_scaled.exists() || !i_folder_scaled.isDirectory())
								continue;
							final File i_s=getScaledFile(i_folder_scaled, p_file);
							// An image that fits inside a size's box gets no scaled copy and any
							// stale one is removed; with a 1280 by 720 size, a 1000 by 700 image
							// fits, while a 1920 by 1080 one is scaled.
							if (i_dim.width<=i_size.getWidth() && i_dim.height<=i_size.getHeight()) {
								if (i_s.exists())
									delete(i_s, false, false);
								continue;
							}
							if (i_s.exists()) {
								// A copy whose time equals the source time is up to date and kept.
								if (i_s.lastModified()==i_last_modified)
									continue;
							}
							try {
								// The start message is logged once per source, not once per size.
								if (!i_trace) {
									if (pStaticTraceImpl.isInfoEnabled())
										pStaticTraceImpl.info("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Creating scaled file for: ", i_path, "...");
									i_trace=true;
								}
								// The copy comes first, saveToJPEG then rewrites it at the size's
								// height, compression follows, and the timestamp is stamped last.
								pUnix.copyFile(p_file, i_s);
								pMediaPlugin.saveToJPEG(p_file, i_s, i_size.getHeight());
								pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(i_s, i_s));
								i_s.setLastModified(i_last_modified);
							}
							catch (final Exception ex) {
								// A failure on one size is logged and the loop goes on with the
								// next size.
								if (pStaticTraceImpl.isErrorEnabled())
									pStaticTraceImpl.error("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Failed to create scaled file: ", i_s.getAbsolutePath(), ex);
							}
						}
					}
				}
				// The closing message is logged only when the start message was.
				if (i_trace)
					if (pStaticTraceImpl.isInfoEnabled())
						pStaticTraceImpl.info("Object", pString.toString(i_batch_index), "/", pString.toString(i_batch_size), ": Creating scaled file for: ", i_path, "... Done.");
			}
			finally {
				i_lock.unlock();
			}
		}

		/**
		 * deleteScaled
		 * @param p_file
		 */
		private void deleteScaled(final File p_file) {
			final pFileReadWriteLock.pWriteLock i_lock=pFileReadWriteLock.getWriteLock(p_file);
			try {
				for (final pMediaLibraryConstants.pScalingSize i_size : pMediaLibraryConstants.SCALING_SIZES) {
					// Scaled copies are removed from every existing size folder next to the file.
					final File i_folder_scaled=new File(p_file.getParent(), i_size.getThumbFolderName());
					if (!i_folder_scaled.exists() || !i_folder_scaled.isDirectory())
						continue;
					final File i_s=getScaledFile(i_folder_scaled, p_file);
					if (i_s.exists())
						delete(i_s, false, false);
				}
			}
			finally {
				i_lock.unlock();
			}
		}

		/**
		 * updateThumbnail
		 * @param i_new 
		 * @param i_thumbnail 
		 */
		public boolean updateThumbnail(final File i_new, final File i_thumbnail) {
			// Writes to the "=Html/i-" artwork file, not to "=Thumbs"; a file in an artwork folder
			// or without a parent gets false.
			final File i_file_thumb=pMediaPlugin.getArtworkFile(i_new);
			if (i_file_thumb==null)
				return false;
			// The supplied image is copied to the artwork path, then re-encoded at 600 pixels
			// high; i_new is passed as the original, so its type chooses decoding or transcoding.
			if (pDesktop.getDefaultInstance().download(null, i_thumbnail, i_file_thumb, pDesktop.DOWNLOAD_OPTIONS_COPY_TEMP_IMAGE)!=null) {
				pMediaPlugin.saveToJPEG(i_new, i_file_thumb, 600);
				pCompressImageFile.invoke(new pCompressImageFile.pCompressImageFile_Request(i_file_thumb, i_file_thumb));
				// True means the copy succeeded; the result of saveToJPEG is not checked.
				return true;
			}
			return false;
		}

		/**
		 * renamed
		 * @param i_old
		 * @param i_new
		 */
		public void renamed(final int i_batch_index, final int i_batch_size, final File i_old, final File i_new) {
			final File i_parent_old=i_old.getParentFile();
			if (i_parent_old==null)
				return;
			final File i_parent_new=i_new.getParentFile();
			if (i_parent_new==null)
				return;
			// Renames into an artwork folder are ignored.
			if (pFilenameUtil.nameEqualsIgnoreCase(i_parent_new, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS))
				return;
			// Artwork with the "=Html/TN_", "SC_", "BD_" and "PS_" prefixes is named by the base
			// name without extension plus ".jpg" and moved; an existing target is never
			// overwritten.
			for (final String i_prefix : pMediaPlugin.FILE_PREFIXES1) {
				File i_thumb_old=new File(i_parent_old, pFilenameUtil.getNameNoExtension(i_prefix, i_old, ".jpg").toString());
				File i_thumb_new=new File(i_parent_new, pFilenameUtil.getNameNoExtension(i_prefix, i_new, ".jpg").toString());
				if (i_thumb_old.exists() && !i_thumb_new.exists()) {
					move(i_thumb_old, i_thumb_new);
				}
			}
			// Old thumbnails and scaled copies are deleted rather than moved; i_exist records
			// whether the old JPEG thumbnail existed.
			final boolean i_exist=deleteThumbnail(i_old, getThumbnailFile(i_old));
			deleteThumbnail(i_old, getThumbnailFile_WEBP(i_old));
			deleteScaled(i_old);
			// When it did, "=Thumbs" is created for the new location, because the update below
			// only builds thumbnails where that folder exists.
			if (i_exist) {
				final File i_thumb_new=getThumbnailFile(i_new);
				if (i_thumb_new!=null) {
					try {
						pUnix.createFileFolder(i_thumb_new);
					}
					catch (final pIOException e) {
						e.printStackTrace();
					}
					catch (final pFileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			// Regenerates thumbnails and scaled copies under the new name, walking it recursively
			// when it is a directory.
			updated(i_batch_index, i_batch_size, i_new);
			// "=Html/i-" artwork uses the full name plus ".jpg" and is moved only after the update
			// above.
			for (final String i_prefix : pMediaPlugin.FILE_PREFIXES2) {
				File i_thumb_old=new File(i_parent_old, pFilenameUtil.getName(i_prefix, i_old, ".jpg").toString());
				File i_thumb_new=new File(i_parent_new, pFilenameUtil.getName(i_prefix, i_new, ".jpg").toString());
				if (i_thumb_old.exists() && !i_thumb_new.exists()) {
					move(i_thumb_old, i_thumb_new);
				}
			}
		}

		/**
		 * deleted
		 * @param p_deleted
		 */
		public void deleted(final File p_deleted) {
			final File i_parent=p_deleted.getParentFile();
			if (i_parent==null)
				return;
			if (pFilenameUtil.nameEqualsIgnoreCase(i_parent, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS))
				return;
			// One builder serves both loops; setLength(0) clears it before each name.
			pBaseStringBuilder i_builder=null;
			for (final String i_prefix : pMediaPlugin.FILE_PREFIXES1) {
				if (i_builder==null)
					i_builder=new pBaseStringBuilder();
				else
					i_builder.setLength(0);
				// Prefixed artwork uses the name without extension plus ".jpg", matching the names
				// renamed moves.
				pFilenameUtil.appendNameNoExtension(i_builder, i_prefix, p_deleted, ".jpg");
				File i_thumb_new=new File(i_parent, i_builder.toString());
				if (i_thumb_new.exists()) {
					delete(i_thumb_new, false, false);
				}
			}
			// Both thumbnail formats and every scaled copy of the deleted file are removed.
			deleteThumbnail(p_deleted, getThumbnailFile(p_deleted));
			deleteThumbnail(p_deleted, getThumbnailFile_WEBP(p_deleted));
			deleteScaled(p_deleted);
			for (final String i_prefix : pMediaPlugin.FILE_PREFIXES2) {
				if (i_builder==null)
					i_builder=new pBaseStringBuilder();
				else
					i_builder.setLength(0);
				// "=Html/i-" artwork uses the full name plus ".jpg".
				pFilenameUtil.appendName(i_builder, i_prefix, p_deleted, ".jpg");
				File i_thumb_new=new File(i_parent, i_builder.toString());
				if (i_thumb_new.exists()) {
					delete(i_thumb_new, false, false);
				}
			}
		}
	}

	/**
	 * pFileListener_SubtitleFiles
	 */
	private static class pFileListener_SubtitleFiles extends pFileListener_Thumbnails {

		/**
		 * renamed
		 * @param i_old
		 * @param i_new
		 */
		public void renamed(final File i_old, final File i_new) {
			// This two-argument method adds to the four-argument renamed rather than replacing it;
			// the rename listener calls both.
			final File i_parent_old=i_old.getParentFile();
			if (i_parent_old==null)
				return;
			final File i_parent_new=i_new.getParentFile();
			if (i_parent_new==null)
				return;
			// Both the old and the new name must be media files, so renames to or from other types
			// move no subtitles.
			if (!pMediaFileDocumentType.getDefaultInstance().accept(i_old))
				return;
			if (!pMediaFileDocumentType.getDefaultInstance().accept(i_new))
				return;
			// Subtitles are searched in the old folder and moved into the new file's folder.
			final File i_parent=i_old.getParentFile();
			final FilenameFilter i_filter=(FilenameFilter) pSubtitleFileDocumentType.getDefaultInstance();
			final String[] i_srts=i_parent.list();
			if (i_srts!=null && i_srts.length>0) {
				String i_name_old=i_old.getName();
				int i_ext_old=pFilenameUtil.indexOfExtension(i_name_old);
				String i_name_new=i_new.getName();
				int i_ext_new=pFilenameUtil.indexOfExtension(i_name_new);
				for (final String i_name_srt : i_srts) {
					if (i_filter.accept(i_parent, i_name_srt)) {
						int i_ext_srt=pFilenameUtil.indexOfExtension(i_name_srt);
						// When a subtitle's base equals the old media base, it gets the new base
						// plus its own extension part; with "movie.mkv" renamed to "film.mkv",
						// "movie.srt" becomes "film.srt".
						if (pCharSequenceUtil.equals(i_name_srt, 0, i_ext_srt, i_name_old, 0, i_ext_old)) {
							pMediaPlugin.move(
									new File(i_parent, i_name_srt),
									new File(i_new.getParent(), pStringUtil.concat(i_name_new, 0, i_ext_new, i_name_srt, i_ext_srt, i_name_srt.length()))
								);
						}
						else if (pString.startsWith(i_name_srt, 0, i_ext_srt, i_name_old, 0, i_ext_old)) {
							pMediaPlugin.move(
									new File(i_parent, i_name_srt),
									new File(i_new.getParent(), pStringUtil.concat(i_name_new, 0, i_ext_new, i_name_srt, i_ext_old, i_name_srt.length()))
								);
						}
					}
				}
			}
		}

		/**
		 * deleted
		 * @param i_new
		 */
		@Override
		public void deleted(final File i_new) {
		}
	}

	/**
	 * Receives created, renamed, deleted, updated and updated.thumbnail events from the listeners
	 * registered in the constructor.
	 */
	private pFileListener_Thumbnails         m_file_listener_thumbnails;
	/**
	 * Receives only rename events; its deleted method does nothing.
	 */
	private pFileListener_SubtitleFiles      m_file_listener_subtitles;

	/**
	 * Name of the per-folder thumbnail subfolder; it also appears in FILE_ARTWORK_SUBFOLDERS, so
	 * its contents are never processed as sources.
	 */
	public static final String FILE_THUMB_PREFIX="=Thumbs";

	/**
	 * Constructor
	 */
	private pMediaPlugin() {
		// The listeners must exist before the anonymous listeners below reference them.
		m_file_listener_thumbnails=new pFileListener_Thumbnails();
		m_file_listener_subtitles=new pFileListener_SubtitleFiles();
		// URLStreamHandlerFactory_Template
		addResource(new pTheaterView.URLStreamHandlerFactory_Template());
		// provider: metadata for book files
		addResource(pBookFileDocumentType.m_provider_file_metadata_type);
		// provider: metadata for Picture files
		addResource(new pStringProviders.pDefaultStringProvider<File>("metadata.type", File.class) {
			@Override
			public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final File p_file) {
				// Files that match the picture filter report "Picture"; any other file gets null.
				if (pMediaLibrary.FILTER_FILE_PICTURE.accept(p_file))
					return "Picture";
				else
					return null;
			}
		});
		// provider: metadata for Subtitle files
		addResource(new pStringProviders.pDefaultStringProvider<File>("metadata.type", File.class) {
			@Override
			public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final File p_file) {
				// VTT files are excluded first, so only the other subtitle types report
				// "Subtitles".
				if (pVTTFileDocumentType.getDefaultInstance().accept(p_file))
					return null;
				else if (!pSubtitleFileDocumentType.getDefaultInstance().accept(p_file))
					return null;
				return "Subtitles";
			}
		});
		// provider: metadata for Subtitle files
		addResource(new pStringProviders.pDefaultStringProvider<File>("metadata.lang.subtitles", File.class) {
			@Override
			public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final File p_file) {
				if (pVTTFileDocumentType.getDefaultInstance().accept(p_file))
					return null;
				else if (!pSubtitleFileDocumentType.getDefaultInstance().accept(p_file))
					return null; 
				// The language comes from the subtitle file itself; VTT files and non-subtitle
				// files get null.
				return pSubtitleFileDocumentType.getLanguage(p_file);
			}
		});
		// provider: metadata for Subtitle files
		addResource(new pStringProviders.pDefaultStringProvider<File>("metadata.lang", File.class) {
			@Override
			public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final File p_file) {
				if (pVTTFileDocumentType.getDefaultInstance().accept(p_file))
					return null;
				else if (!pSubtitleFileDocumentType.getDefaultInstance().accept(p_file))
					return null; 
				// Same answer as the "metadata.lang.subtitles" provider above, registered under
				// the plain "metadata.lang" key.
				return pSubtitleFileDocumentType.getLanguage(p_file);
			}
		});
		// provider: subtitle languages of a media file
		addResource(new pStringProviders.pDefaultStringProvider<File>("metadata.lang.subtitles", File.class) {
			@Override
			public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final File p_file) {
				// Missing files, directories and non-media files get null.
				if (!p_file.exists())
					return null;
				if (p_file.isDirectory())
					return null;
				if (!pMediaFileDocumentType.getDefaultInstance().accept(p_file))
					return null;
				final File i_parent=p_file.getParentFile();
				final FilenameFilter i_filter=(FilenameFilter) pSubtitleFileDocumentType.getDefaultInstance();
				// Every subtitle in the same folder is checked, and getSubtitleFileLang decides
				// whether it belongs to this media file and which language it has.
				final String[] i_srts=i_parent.list();
				if (i_srts!=null && i_srts.length>0) {
					final StringBuilder i_result=new StringBuilder();
					for (final String i_srt : i_srts) {
						if (i_filter.accept(i_parent, i_srt)) {
							final String i_lang=pSubtitleFileDocumentType.getSubtitleFileLang(p_file, new File(i_parent, i_srt));
							if (pString.isValid(i_lang)) {
								if (i_result.length()>0) i_result.append('|');
								i_result.append(i_lang);
							}
						}
					}
					// A leading '|' is added, so "en" and "fr" give "|en|fr"; when no language is
					// found the result is an empty string rather than null.
					if (i_result.length()>0) i_result.insert(0, '|');
					return i_result.toString();
				}
				else
					return null;
			}
		});
		// provider: subtitle languages of a file container
		addResource(new pStringProviders.pDefaultStringProvider<pFileUtil.pFileContainer>("metadata.lang.subtitles", pFileUtil.pFileContainer.class) {
			@Override
			public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final pFileUtil.pFileContainer p_object) {
				// Containers hand their wrapped file back to the main provider, so the file
				// providers answer.
				return p_parent.toString(p_object.getFile());
			}
		});
		// listener: renamed: rename metadata property key
		addResource(new pCanRegister.pDefault_PropertyChangeListener(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(), "pFileUtil.file.renamed") {
			@Override
			public void propertyChange(final PropertyChangeEvent p_event) {
				final File i_old=(File) p_event.getOldValue(), i_new=(File) p_event.getNewValue();
				// Metadata keys follow the file to its new name.
				pMetadataConfig.renameFile(i_old, i_new);
			}
		});
		// listener: copied: copy metadata property key
		addResource(new pCanRegister.pDefault_PropertyChangeListener(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(), "pFileUtil.file.copied") {
			@Override
			public void propertyChange(final PropertyChangeEvent p_event) {
				final File i_old=(File) p_event.getOldValue(), i_new=(File) p_event.getNewValue();
				// The metadata of the old file is copied to the new one.
				pMetadataConfig.copyFile(i_old, i_new);
			}
		});
		// CUE Sheet
		addResource(new pFileSetMetadata.pAbstractServiceProvider() {
			@Override
			public boolean provide(final File p_source, final Map<String, Object> p_values) throws Throwable {
				// Writes a metadata change to CUE sheets through pCUESheet.update.
				return pCUESheet.update(p_source, p_values);
			}
		});
		// listener: created: create thumbnail
		addResource(new pCanRegister.pDefault_PropertyChangeListener(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(), "pFileUtil.file.created") {
			@Override
			public void propertyChange(final PropertyChangeEvent p_event) {
				final File i_new=(File) p_event.getNewValue();
				// A single event counts as batch 1 of 1 in the log messages.
				m_file_listener_thumbnails.created(1, 1, i_new);
			}
		});
		// listener: renamed: rename thumbnail
		addResource(new pCanRegister.pDefault_PropertyChangeListener(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(), "pFileUtil.file.renamed") {
			@Override
			public void propertyChange(final PropertyChangeEvent p_event) {
				final File i_old=(File) p_event.getOldValue(), i_new=(File) p_event.getNewValue();
				// Thumbnail handling runs before subtitle handling on every rename.
				m_file_listener_thumbnails.renamed(1, 1, i_old, i_new);
				m_file_listener_subtitles.renamed(i_old, i_new);
			}
		});
		// listener: deleted: delete thumbnail
		addResource(new pCanRegister.pDefault_PropertyChangeListener(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(), "pFileUtil.file.deleted") {
			@Override
			public void propertyChange(final PropertyChangeEvent p_event) {
				final File i_old=(File) p_event.getOldValue();
				// Subtitle files are not touched on deletion.
				m_file_listener_thumbnails.deleted(i_old);
			}
		});
		// listener: updated: create/update thumbnail
		addResource(new pCanRegister.pDefault_PropertyChangeListener(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(), "pFileUtil.file.updated") {
			@Override
			public void propertyChange(final PropertyChangeEvent p_event) {
				final File i_new=(File) p_event.getNewValue();
				// Updated directories are walked recursively through updatedFolder.
				m_file_listener_thumbnails.updated(1, 1, i_new);
			}
		});
		// listener: updated.thumbnail: create/update thumbnail
		addResource(new pCanRegister.pDefault_PropertyChangeListener(tv.selridor.fwrk.util.pFileUtil.getDefaultInstance(), "pFileUtil.file.updated.thumbnail") {
			@Override
			public void propertyChange(final PropertyChangeEvent p_event) {
				final File i_old=(File) p_event.getOldValue();
				final File i_thumb=(File) p_event.getNewValue();
				// The old value is the media file and the new value is the image to use as its
				// artwork.
				m_file_listener_thumbnails.updateThumbnail(i_old, i_thumb);
			}
		});
		// adapter
		addResource(new pFileSetMetadata.pAbstractServiceProvider() {
			@Override
			public boolean provide(final File p_source, final Map<String, Object> p_values) throws Throwable {
				// Folder artwork writes from metadata services go through update below.
				return pMediaPlugin.this.update(p_source, p_values);
			}
		});
		// provider: folder artwork
		addResource(new pObjectProviders.pDefaultObjectProvider<File>("metadata.artwork", File.class) {
			@Override
			public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent, final File p_object) {
				// Only directories get an artwork file, named "=Html/i-<folder>.jpg" in their
				// parent.
				return p_object.isDirectory() ? pMediaPlugin.getArtworkFile(p_object) : null;
			}
		});
		// media providers
		new pAmazonPrimeMedia((String) null);
		new pNetflixMedia((String) null);
		new pCrunchyrollMedia((String) null);
		new pBBCiPlayerMedia((String) null);
		new pGooglePlayMedia(null);
		new pRakutenTVMedia(null);
		new pDisneyPlusMedia((String) null);
	}
	
	/**
	 * stop
	 */
	@Override
	public void stop() {
		// The base plugin stops first; the cached data of each listed document type is cleared
		// afterwards.
		super.stop();
		pBookFileDocumentType.getDefaultInstance().clearCache();
		pCUESheetFileDocumentType.getDefaultInstance().clearCache();
		pMediaFileDocumentType.getDefaultInstance().clearCache();
		pMediaLibraryFileDocumentType.getDefaultInstance().clearCache();
		pMovieFileDocumentType.getDefaultInstance().clearCache();
		pPlaylistFileDocumentType.getDefaultInstance().clearCache();
		pSRTFileDocumentType.getDefaultInstance().clearCache();
		pWebImageFileDocumentType.getDefaultInstance().clearCache();
	}
	
	/**
	 * Relative path of the metadata file inside the thumbnail folder: "=Thumbs/metadata.cfg".
	 */
	public static final String FILE_THUMB_PREFIX_AND_METADATA=
		pStringUtil.concat(pMediaPlugin.FILE_THUMB_PREFIX, "/", "metadata.cfg")
	;

	/**
	 * Artwork path prefix relative to the source's folder: "=Html/" followed by "i-".
	 */
	private static final String FILE_ARTWORK_PREFIX="=Html/i-";
	public static final String FILE_THUMB_PREFIX_SLASH=pStringUtil.concat(pMediaPlugin.FILE_THUMB_PREFIX, "/");
	/**
	 * Folder names that mark generated content; files inside them are skipped by the listeners and
	 * helpers, compared ignoring case.
	 */
	public static final String[] FILE_ARTWORK_SUBFOLDERS=new String[] { "=Html", "=Thumbs" };

	/**
	 * Artwork prefixes whose names drop the source extension; FILE_PREFIXES2 keeps the full name.
	 */
	private static final String[] FILE_PREFIXES1=new String[] { "=Html/TN_", "=Html/SC_", "=Html/BD_", "=Html/PS_" };
	private static final String[] FILE_PREFIXES2=new String[] { "=Html/i-"                                           };

	/**
	 * @return file
	 */
	public static File getArtworkFile(final File i_new) {
		final File i_parent_new=i_new.getParentFile();
		if (i_parent_new==null)
			return null;
		// Files inside "=Html" or "=Thumbs" have no artwork of their own.
		if (pString.equalsIgnoreCase(i_parent_new.getName(), pMediaPlugin.FILE_ARTWORK_SUBFOLDERS))
			return null;
		String i_name=i_new.getName();
		// Three naming cases: "a.jpg" gives "=Html/i-a.jpg", a folder "Album" gives
		// "=Html/i-Album.jpg", and any other file gives the name up to its extension plus ".jpg".
		if (pFilenameUtil.extensionMatches(i_new, ".jpg"))
			return new File(i_new.getParent(), pMediaPlugin.FILE_ARTWORK_PREFIX.concat(i_name));
		if (i_new.isDirectory())
			return new File(i_new.getParent(), pStringUtil.concat(pMediaPlugin.FILE_ARTWORK_PREFIX, i_name, ".jpg"));
		return new File(i_new.getParent(), pStringUtil.concat(pMediaPlugin.FILE_ARTWORK_PREFIX, i_name, 0, pFilenameUtil.indexOfExtension(i_name), ".jpg"));
	}

	/**
	 * @return file
	 */
	public static File getThumbnailFile(final File i_new) {
		final File i_parent_new=i_new.getParentFile();
		if (i_parent_new==null)
			return null;
		if (pFilenameUtil.nameEqualsIgnoreCase(i_parent_new, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS))
			return null;
		// Directories and files inside artwork folders get null, so the callers skip them.
		if (i_new.isDirectory())
			return null;
		final String i_path=i_new.getPath(); int i_len=i_path.length(); int i_pos=pFilenameUtil.indexOfBasename(i_path);
		// The full name is kept and ".jpg" appended: "/pics/a.png" gives
		// "/pics/=Thumbs/a.png.jpg".
		return new File(i_parent_new, pStringUtil.concat(pMediaPlugin.FILE_THUMB_PREFIX_SLASH, i_path, i_pos, i_len, ".jpg"));
	}

	/**
	 * @return file
	 */
	public static File getThumbnailFile_WEBP(final File i_new) {
		final File i_parent_new=i_new.getParentFile();
		if (i_parent_new==null)
			return null;
		if (pFilenameUtil.nameEqualsIgnoreCase(i_parent_new, pMediaPlugin.FILE_ARTWORK_SUBFOLDERS))
			return null;
		if (i_new.isDirectory())
			return null;
		final String i_path=i_new.getPath(); int i_len=i_path.length(); int i_pos=pFilenameUtil.indexOfBasename(i_path);
		// Same path as the JPEG thumbnail but ending in ".webp", e.g. "=Thumbs/a.png.webp".
		return new File(i_parent_new, pStringUtil.concat(pMediaPlugin.FILE_THUMB_PREFIX_SLASH, i_path, i_pos, i_len, ".webp"));
	}

	/**
	 * @return file
	 */
	public static File getThumbnailFile(final pFolderUtil.pVirtualFileCreator p_creator, final File p_parent, final String p_name) {
		// With a virtual file creator the relative "=Thumbs/<name>.jpg" path is resolved by it;
		// otherwise under p_parent. p_name is used as given, so callers pass the full file name.
		return p_creator!=null ? p_creator.createFile(pStringUtil.concat(pMediaPlugin.FILE_THUMB_PREFIX_SLASH, p_name, ".jpg"), false) :
			                     new File(p_parent, pStringUtil.concat(pMediaPlugin.FILE_THUMB_PREFIX_SLASH, p_name, ".jpg"))
		;
	}

	/**
	 * @return file
	 */
	public static File getThumbnailFile_WEBP(final pFolderUtil.pVirtualFileCreator p_creator, final File p_parent, final String p_name) {
		// The WEBP twin of the overload above, with the same rules for the creator and p_name.
		return p_creator!=null ? p_creator.createFile(pStringUtil.concat(pMediaPlugin.FILE_THUMB_PREFIX_SLASH, p_name, ".webp"), false) :
			                    new File(p_parent, pStringUtil.concat(pMediaPlugin.FILE_THUMB_PREFIX_SLASH, p_name, ".webp"))
		;
	}

	/**
	 * @return file
	 */
	public static File getScaledFile(final File p_folder, final File i_new) {
		// Only the name of i_new is used, so the scaled copy lands in p_folder whatever the source
		// folder.
		return pMediaPlugin.getScaledFile(p_folder, i_new.getName());
	}

	/**
	 * @return file
	 */
	public static File getScaledFile(final File p_folder, final String p_filename) {
		// For example "a.png" in a size folder becomes "a.png.jpg".
		return new File(p_folder, pStringUtil.concat(p_filename, ".jpg"));
	}

	/**
	 * saveToJPEG
	 * @param p_org
	 * @param p_source
	 * @param p_height
	 * @return metadata
	 */
	public static pMetadata saveToJPEG(final File p_org, final File p_source, final int p_height) {
		// In-place form: the source is read and overwritten.
		return saveToJPEG(p_org, p_source, p_source, p_height);
	}

	/**
	 * saveToJPEG
	 * @param p_org
	 * @param p_source
	 * @param p_target
	 * @param p_height
	 * @return metadata
	 */
	public static pMetadata saveToJPEG(final File p_org, final File p_source, final File p_target, final int p_height) {
		Image i_img=null; String i_path=p_source.getAbsolutePath();
		try {
			String i_mime;
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("Object", "Converting file to ", pString.toString(p_height), " pixels JPEG file: ", i_path, "...");
			// The MIME type comes from the image header of the original first, then from its file
			// name.
			final SimpleImageInfo i_info=pImageUtil.getImageInfo(p_org);
			if (!pString.isValid(i_mime=i_info!=null ? i_info.getMimeType() : null))
				i_mime=pHTTPRequestHandler_FileResponse.getMimeType(p_org);
			// A MIME type in the no-transcoding list is decoded directly with ImageIO; any other
			// goes through a transcoder.
			if (pString.equals(i_mime, pMediaLibraryHTTPViewer.NO_TRANSCODING_MIME_IMAGE_TYPES)) {
				i_img=ImageIO.read(p_source);
				// ImageIO.read returns null when no reader handles the data; that becomes an
				// IOException, logged by the outer catch, and null is returned.
				if (i_img==null)
					throw new IOException("Unable to decode image: ".concat(i_path));
				// Original size is taken before rotation, so for orientations 6 and 8 owidth and
				// oheight are the unrotated values.
				final int i_owidth=i_img.getWidth(null), i_oheight=i_img.getHeight(null);
				final String i_date=pStringProviders.getDefaultInstance("metadata.release.date", false).toString(p_source);
				final String i_orientation=pStringProviders.getDefaultInstance("metadata.orientation.exif", false).toString(p_source);
				if (i_orientation!=null) {
					// EXIF orientations 3, 6 and 8 rotate by 180, 90 and 270 degrees; any other
					// value leaves the pixels as decoded.
					switch (i_orientation) {
						case "3":
							if (pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info("Object", "Rotating to 180deg: ", i_path, "...");
							i_img=pImageUtil.rotate(pImageUtil.renderImage(i_img), 180);
							break;
						case "6":
							if (pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info("Object", "Rotating to 90deg: ", i_path, "...");
							i_img=pImageUtil.rotate(pImageUtil.renderImage(i_img), 90);
							break;
						case "8":
							if (pStaticTraceImpl.isInfoEnabled())
								pStaticTraceImpl.info("Object", "Rotating to 270deg: ", i_path, "...");
							i_img=pImageUtil.rotate(pImageUtil.renderImage(i_img), 270);
							break;
					}
				}
				// A height of zero or less keeps the size; thumbnails pass 600.
				if (p_height>0)
					i_img=pImageUtil.getScaledInstanceForHeight(i_img, p_height, Image.SCALE_SMOOTH);
				// Writes to p_target, which is p_source for the in-place overload.
				pJPEGUtil.write(pImageUtil.renderImage(i_img), p_target);
				// The returned metadata holds the written size, date and orientation when valid,
				// the original size and the tags.
				final pMetadata i_metadata=new pMetadataImpl();
				i_metadata.setDimension(new Dimension(i_img.getWidth(null), i_img.getHeight(null)));
				if (pString.isValid(i_date))
					i_metadata.put("metadata.release.date", i_date);
				if (pString.isValid(i_orientation))
					i_metadata.put("metadata.orientation.exif", i_orientation);
				i_metadata.put("metadata.owidth", pString.toString(i_owidth));
				i_metadata.put("metadata.oheight", pString.toString(i_oheight));
				// Date, orientation and tags are read from p_source, not from p_org.
				i_metadata.put("metadata.tags", pStringProviders.getDefaultInstance("metadata.tags", false).toString(p_source));
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("Object", "Converting file to ", pString.toString(p_height), " pixels JPEG file: ", i_path, "... Done.");
				return i_metadata;
			}
			else {
				try {
					final pMediaTranscoder i_transcoder=pTranscoderManager.getDefaultInstance().getVideoTranscoder(
							p_org, pMediaLibraryHTTPViewer.QUERY_PARAMS_TRANSCODE_IMAGE
						);
					// The output is read right after start returns; only transcoders that
					// implement pHasOutputFile yield a result.
					i_transcoder.start();
					if (i_transcoder instanceof pHasOutputFile) {
						final File i_result=((pHasOutputFile) i_transcoder).getOutputFile();
						if (i_result!=null && i_result.exists() && i_result.isFile())
							return saveToJPEG(i_result, i_result, p_target, p_height);
					}
					return null;
				}
				catch (final Throwable ex) {
					// Any throwable from the transcoder path is logged and turned into null; the
					// outer catch only takes IOException, so other runtime exceptions in the
					// direct path reach the caller.
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error("Object", "Failed to convert file to ", pString.toString(p_height), " pixels as JPEG file: ", i_path, ex);
					return null;
				}
			}
		}
		catch (final IOException ex) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("Object", "Failed to convert file to ", pString.toString(p_height), " pixels as JPEG file: ", i_path, ex);
			return null;
		}
	}

	/**
	 * updateThumbnails
	 * @param p_file
	 */
	public void updateThumbnails(final File p_file) {
		// Public entry point counted as batch 1 of 1; a directory is processed recursively.
		m_file_listener_thumbnails.updated(1, 1, p_file);
	}

	/**
	 * update
	 * @param p_file
	 * @param p_values
	 * @return success
	 */
	public boolean update(final File p_file, final Map<String, Object> p_values) throws Throwable {
		// Only existing, readable directories are handled; files and everything else return false.
		if (!p_file.exists())
			return false;
		if (!p_file.canRead())
			return false;
		if (p_file.isDirectory()) {
			final String i_path=p_file.getAbsolutePath();
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.info("Object", "Writing Folder: ", i_path, ": changing data:\n", pMapUtil.toString(p_values).toString());
			else if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("Object", "Writing Folder: ", i_path, ": changing data...");
			try {
				// Only the pObject.NULL marker skips the artwork step.
				final Object i_artwork=p_values.get("metadata.artwork");
				if (i_artwork!=pObject.NULL) {
					final pImageSource i_cover=pImageSourceUtil.getDefaultInstance().convert(i_artwork, null);
					// The converted cover is saved as JPG at the folder's artwork file, e.g.
					// "Album" gives "=Html/i-Album.jpg" in its parent.
					if (i_cover!=null)
						pImageDocument.save(i_cover.getImage(), getArtworkFile(p_file), pJPGFileDocumentType.getDefaultInstance());
				}
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug("Object", "Writing Folder: ", i_path, ": changing data... Done.");
				return true;
			}
			catch (final Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("Object", "Writing Folder: ", i_path, ": changing data... Failed", ex);
				// The failure is wrapped with the values attached, reported to the plugin's error
				// handler, and the original throwable rethrown so the caller sees it.
				final pException i_ex=new pException(ex);
				i_ex.addAttachment("Values", p_values);
				this.getErrorEventHandler().addError(i_ex, pStringUtil.concat("Object", ": Writing Folder: ", i_path, ": changing data..."), new Object[]{p_file, p_values});
				throw ex;
			}
		}
		return false;
	}

	/**
	 * getDefaultInstance
	 * @return singleton
	 */
	public static synchronized pMediaPlugin getDefaultInstance() {
		// Synchronized so two first calls cannot build two plugins, each registering its own
		// resources.
		if (pMediaPlugin.DEFAULT==null)
			pMediaPlugin.DEFAULT=new pMediaPlugin();
		return pMediaPlugin.DEFAULT;
	}

	/**
	 * move
	 * @param p_old
	 * @param p_new
	 */
	private static void move(final File p_old, final File p_new) {
		try {
			// Failures are logged, not thrown, so one failed move does not stop a rename.
			pFileUtil.move(p_old, p_new, true, true);
		}
		catch (final Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("Object", "Failed to move file: ", p_old.getAbsolutePath(), " to: ", p_new.getAbsolutePath(), ex);
		}
	}

	/**
	 * delete
	 * @param p_file
	 */
	private static void delete(final File p_file, final boolean p_verbose, final boolean p_recycle) {
		try {
			// Failures are logged, not thrown, so callers go on with their remaining deletions.
			tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle);
		}
		catch (final Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("Object", "Failed to delete file: ", p_file.getAbsolutePath(), ex);
		}
	}

	/**
	 * backup
	 * @param i_source
	 */
	public static boolean backup(final File i_source) throws Throwable {
		// The backup is placed under "[Originals]" beside the source with ".org" appended through
		// pFilenameUtil.getName.
		File i_backup=new File(i_source.getParent(), pFilenameUtil.getName("[Originals]/", i_source, ".org").toString());
		// An existing backup is never overwritten, so the first saved copy is kept.
		if (!i_backup.exists()) {
			try {
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("Object", "Saving backup of media file: ", i_source.getAbsolutePath(), "...");
				pUnix.createFileFolder(i_backup);
				pFileUtil.copy(i_source, i_backup, true);
				if (pStaticTraceImpl.isInfoEnabled())
					pStaticTraceImpl.info("Object", "Saving backup of media file: ", i_source.getAbsolutePath(), "... Done.");
			}
			catch (final Throwable ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error("Object", "Failed to back up media file: ", i_source.getAbsolutePath(), ex);
				// Failures are logged and rethrown; the method returns true both after a new copy
				// and when a backup already exists.
				throw ex;
			}
		}
		else if (pStaticTraceImpl.isDebugEnabled())
			pStaticTraceImpl.debug("Object", "Backup of media file: ", i_source.getAbsolutePath(), ": already exists...");
		return true;
	}
}
