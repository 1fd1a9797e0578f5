package tv.selridor.fwrk.media.library;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.provider.pProviderClient;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pDefaultAPIClient;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
	
	public static final Pattern PATTERN_URL_TITLE;
	public static final Pattern PATTERN_URL_TITLE2;

	private Hashtable<String, pMediaLibrary_ObjectList> m_data_lists = new Hashtable<>();
	
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	pHandler_Update m_handler_update = new pHandler_Update();

	private boolean m_ignoreCase = true;
	private boolean m_ignoreCase_set = false;

	private pHandler_SetMetadata m_handler_setMetadata = new pHandler_SetMetadata();
	private pHandler_Remove m_handler_remove = new pHandler_Remove();
	private pHandler_Rename m_handler_rename = new pHandler_Rename();

	private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");

	/**
	 * Adds a web page as a library entry and returns the task doing the work, or null on failure.
	 * With provider metadata and a matching provider client, the client does the import. Otherwise
	 * page metadata is scraped and a .url file is written under the library folder.
	 */
	public pMediaLibrary_FutureTask add(URL p_url, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pMediaDocument p_reuse_doc) {
		try {
			if (p_metadata != null) {
				String i_provider = pString.valueOf(p_metadata.get("metadata.provider"), null);
				if (!pString.isValid(i_provider)) {
					// With no provider in the metadata, the URL host picks the provider client.
					i_provider = p_url.getHost();
				}
				pProviderClient i_client = pProviderClient.getDefaultInstance(i_provider, p_url.toString());
				// With no client for the provider, the method falls through to the generic scrape
				// below.
				if (i_client != null) {
					try {
						pMediaLibrary_FutureTask i_task = null;
						if (p_reuse_doc != null) {
							// The old entry is removed without deleting its files, and the new
							// import starts only after that removal has finished and succeeded.
							i_task = remove(p_reuse_doc, false, false, false);
							if (i_task == null) {
								throw new Exception("Removal of current URL failed");
							}
							synchronized (i_task) {
								i_task.get();
							}
							if (!i_task.succeeded()) {
								throw new Exception("Removal of current URL failed");
							}
						}
						i_task = i_client.addDiscoveredMovieToLibrary(this, false, true);
						if (i_task == null) {
							throw new Exception("Unexpected Failure");
						}
						return i_task;
					}
					catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error("MediaLibrary", "Failed to reimport ", i_provider, " URL: ", i_client.getURL(), ex);
						}
						// Rethrown so the outer catches see it, and those only catch Exception, so
						// an Error from this branch escapes the method.
						throw ex;
					}
				}
			}
			HashMap<CharSequence,Object> i_metadata = new HashMap<CharSequence,Object>();
			// The final add receives this combined view rather than i_metadata, so both caller
			// values and the values scraped below reach it.
			pMapUtil.pReadOnlyMap<CharSequence,Object> map = new pMapUtil.pReadOnlyMap_pReadOnlyMap(p_metadata, new pMapUtil.pReadOnlyMap_Map(i_metadata));
			String i_type = pString.selectValid((String)i_metadata.get("metadata.type"), "Movie");
			if ("Movie".equals(i_type)) {
				pAPIClient i_client = new pDefaultAPIClient();
				String i_body = pAPIClient.pAPIResponse.toString(i_client.invoke(p_url.toString(), null, null, true, true));
				if (pString.isValid(i_body)) {
					String i_value = pString.valueOf(i_metadata.get("metadata.title"), null);
					String i_value2 = null;
					if (!pString.isValid(i_value)) {
						CharSequence i_content = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:title", "content");
						if (pString.isValid(i_content)) {
							// PATTERN_URL_TITLE splits the text into a title (group 1) and a year
							// (group 2). PATTERN_URL_TITLE2 then trims the title further, so it
							// runs second on the already reduced text.
							Matcher i_matcher = PATTERN_URL_TITLE.matcher(i_content);
							if (i_matcher.matches()) {
								i_content = i_matcher.group(1);
								i_value2 = i_matcher.group(2);
							}
							i_matcher = PATTERN_URL_TITLE2.matcher(i_content);
							if (i_matcher.matches()) {
								i_content = i_matcher.group(1);
							}
							if (pString.isValid(i_content)) {
								i_metadata.put("metadata.title", i_content.toString().trim());
							}
							if (pString.isValid(i_value2)) {
								// A scraped year never overrides one already present.
								if (!pString.isValid(pString.valueOf(i_metadata.get("metadata.year"), null))) {
									i_metadata.put("metadata.year", i_value2.trim());
								}
							}
						}
						else {
							// No og:title, fall back to the page title
							i_content = pHTMLUtil.getElementValue(i_body, 0, "title");
							Matcher i_matcher = PATTERN_URL_TITLE.matcher(i_content);
							if (i_matcher.matches()) {
								i_content = i_matcher.group(1);
								i_value2 = i_matcher.group(2);
							}
							i_matcher = PATTERN_URL_TITLE2.matcher(i_content);
							if (i_matcher.matches()) {
								i_content = i_matcher.group(1);
							}
							if (pString.isValid(i_content)) {
								i_metadata.put("metadata.title", i_content.toString().trim());
							}
							if (pString.isValid(i_value2)) {
								if (!pString.isValid(pString.valueOf(i_metadata.get("metadata.year"), null))) {
									i_metadata.put("metadata.year", i_value2.trim());
								}
							}
						}
					}
					i_value = pString.valueOf(i_metadata.get("metadata.description"), null);
					if (!pString.isValid(i_value)) {
						CharSequence i_content = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:description", "content");
						if (pString.isValid(i_content)) {
							i_value = i_content.toString();
							if (i_value.startsWith("TalkTalk TV")) {
								// Drop the leading sentence up to the first period
								int i_pos = i_value.indexOf('.');
								// The text is kept unchanged when there is no period or the period
								// is the first character.
								if (i_pos > 0) {
									i_value = i_value.substring(i_pos + 1).trim();
								}
							}
						}
						if (pString.isValid(i_value)) {
							i_metadata.put("metadata.description", i_value);
						}
					}
					i_value = Objects.toString(i_metadata.get("metadata.dimension"), null);
					if (!pString.isValid(i_value)) {
						CharSequence i_width = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:video:width", "content");
						if (pString.isValid(i_width)) {
							CharSequence i_height = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:video:height", "content");
							if (pString.isValid(i_height)) {
								try {
									// Dimension.toString gives, for 1280 and 720,
									// "java.awt.Dimension[width=1280,height=720]". Non-numeric
									// values leave the dimension unset.
									Dimension i_dim = new Dimension(pIntegerUtil.parseInt(i_width, 0, i_width.length(), 10), pIntegerUtil.parseInt(i_height, 0, i_height.length(), 10));
									i_metadata.put("metadata.dimension", i_dim.toString());
								}
								catch (NumberFormatException ex) {
								}
							}
						}
					}
					i_value = Objects.toString(i_metadata.get("metadata.length"), null);
					if (!pString.isValid(i_value)) {
						CharSequence i_seconds = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:duration", "content");
						if (pString.isValid(i_seconds)) {
							try {
								// og:duration is in seconds and is converted to milliseconds:
								// "5400" becomes 5400000.
								i_metadata.put("metadata.length", pDuration.getInstance(pIntegerUtil.parseInt(i_seconds, 0, i_seconds.length(), 10) * 1000));
							}
							catch (NumberFormatException ex) {
							}
						}
					}
					// The "duration" element is read only when og:duration was missing or failed
					// to parse.
					i_value = Objects.toString(i_metadata.get("metadata.length"), null);
					if (!pString.isValid(i_value)) {
						CharSequence i_duration = pHTMLUtil.getElementValueByAttribute(i_body, 0, "class", "duration");
						if (pString.isValid(i_duration)) {
							i_metadata.put("metadata.length", pDuration.getInstance(i_duration));
						}
					}
					if (pString.equalsIgnoreCase(pString.valueOf(i_metadata.get("metadata.provider"), null), "youtube")) {
						i_value = Objects.toString(i_metadata.get("metadata.artwork"), null);
						if (!pString.isValid(i_value)) {
							CharSequence i_content = pHTMLUtil.getElementAttributeByAttribute(i_body, 0, "property", "og:image", "content");
							if (pString.isValid(i_content)) {
								try {
									i_metadata.put("metadata.artwork", new URI(i_content.toString()));
								}
								catch (Throwable ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				}
			}
			// Create dummy file
			File i_file_url = null;
			if (p_reuse_doc != null) {
				// A reused document keeps its existing file path, so the re-added entry lands in
				// the same place.
				i_file_url = p_reuse_doc.getResolvedFile();
			}
			if (i_file_url == null) {
				String i_title = pString.valueOf(i_metadata.get("metadata.title"), "");
				String i_year = pString.valueOf(i_metadata.get("metadata.year"), "");
				String i_provider = (String)i_metadata.get("metadata.provider");
				if (pString.isValid(i_title)) {
					// For title "Alien", year "1979", provider "yt" and type "Movie", this gives
					// medias/Movies/Alien (1979)/Alien (1979)-yt.url. A null provider becomes the
					// "null" suffix.
					i_title = pFilenameUtil.toFilename(i_title, pString.trimStart(i_title),	pString.trimEnd(i_title), '-');
					if (pString.isValid(i_year)) {
						i_title = new StringBuilder(String.valueOf(i_title)).append(" (").append(i_year.trim()).append(')').toString();
					}
					i_file_url = new File(getFolder(), new StringBuilder("medias/").append(i_type).append("s/").append(i_title).append('/').append(i_title).append('-').append(pFilenameUtil.toFilename(i_provider == null ? "null" : i_provider)).append(".url").toString());
				}
				else {
					// Only the generated unique name is used
					i_file_url = File.createTempFile("url", ".url");
					i_file_url = new File(getFolder(), new StringBuilder("medias/").append(i_type).append('s').append('/').append(i_file_url.getName()).toString());
				}
			}
			pUnix.createFileFolder(i_file_url);
			// The file holds only a "[url]" section with a URL= line pointing to the page.
			pUnix.writeTextFile(new StringBuilder("[url]\nURL=").append(p_url.toString()).toString(), i_file_url);
			// The type is stored with the file before adding, so the file add can read it.
			pMetadataLiteConfig.setMetadata(i_file_url, "metadata.type", i_type);
			return add(i_file_url, map, null);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A null or missing file counts as deleted. False means only that the delete utility reported
	 * failure or threw.
	 */
	private boolean delete(File p_file, boolean p_verbose, boolean p_recycle) {
		if (p_file == null) {
			return true;
		}
		if (!p_file.exists()) {
			return true;
		}
		try {
			return tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().delete(p_file, p_verbose, p_recycle);
		}
		catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) {
				pStaticTraceImpl.error("MediaLibrary", "Failed to delete file: ", p_file.getAbsolutePath(), ex);
			}
		}
		return false;
	}
	
	public pMediaLibrary_FutureTask add(File p_file) {
		return add(p_file, null, null);
	}
	
	/**
	 * A null file gives a null task and schedules nothing.
	 */
	public pMediaLibrary_FutureTask add(File p_file, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags) {
		if (p_file == null) {
			return null;
		}
		pRunnable_Add i_runnable = new pRunnable_Add(p_file, p_metadata);
		i_runnable.setFlags(p_flags);
		return i_runnable.execute();
	}
	
	public pMediaLibrary_FutureTask add(List<File> p_files, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, pFlags_AddFiles p_flags) {
		if (p_files == null) {
			return null;
		}
		pRunnable_Add i_task = new pRunnable_Add(p_files, p_metadata);
		i_task.setFlags(p_flags);
		return i_task.execute();
	}
	
	public pMediaLibrary_FutureTask remove(Object p_object, boolean p_delete, boolean p_verbose, boolean p_recycle) {
		return m_handler_remove.remove(p_object, p_delete, p_verbose, p_recycle);
	}
	
	public pMediaLibrary_FutureTask remove(Object[] p_objects, boolean p_delete, boolean p_verbose, boolean p_recycle) {
		return m_handler_remove.remove(p_objects, p_delete, p_verbose, p_recycle);
	}
	
	public pMediaLibrary_FutureTask renameParentFolder(pMediaDocumentGroup p_group, File p_old, File p_new, boolean p_replace) {
		return m_handler_rename.renameParentFolder(p_group, p_old, p_new, p_replace);
	}
	
	/**
	 * The group and metadata methods below share one pattern: they delegate to their handler, and
	 * with no handler the state handler throws. The null return is reached only if it does not
	 * throw.
	 */
	public pMediaLibrary_FutureTask moveToGroup(Object[] m_targets, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.moveToGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask moveToGroupGroup(Object[] m_targets, pMediaDocumentGroupGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.moveToGroupGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}

	public pMediaLibrary_FutureTask copyToGroup(Object m_target, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.copyToGroup(m_target, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}

	public pMediaLibrary_FutureTask copyToGroup(Object[] m_targets, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.copyToGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask removeFromGroup(Object m_target, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.removeFromGroup(m_target, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask removeFromGroup(Object[] m_targets, pMediaDocumentGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.removeFromGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}

	public pMediaLibrary_FutureTask copyToGroupGroup(Object[] m_targets, pMediaDocumentGroupGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.copyToGroupGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask removeFromGroupGroup(Object[] m_targets, pMediaDocumentGroupGroup p_group) {
		if (m_handler_update != null) {
			return m_handler_update.removeFromGroupGroup(m_targets, p_group);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask addValueToMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
		if (m_handler_setMetadata != null) {
			return m_handler_setMetadata.addValueToMetadata(m_targets, p_type, p_values);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask removeValueFromMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
		if (m_handler_setMetadata != null) {
			return m_handler_setMetadata.removeValueFromMetadata(m_targets, p_type, p_values);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask changeMetadata(String p_username, Object m_target, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
		if (m_handler_setMetadata != null) {
			return m_handler_setMetadata.changeMetadata(p_username, m_target, p_values, p_rename, p_replace, p_addvalues);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask changeMetadata(String p_username, Object[] m_targets, Map<String,Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
		if (m_handler_setMetadata != null) {
			return m_handler_setMetadata.changeMetadata(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask markAsPlayed(Object[] p_objects) {
		if (m_handler_update != null) {
			return m_handler_update.markAsPlayed(p_objects);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}
	
	public pMediaLibrary_FutureTask resetPlays(Object[] p_objects) {
		if (m_handler_update != null) {
			return m_handler_update.resetPlays(p_objects);
		}
		m_handler_state.throwIllegalStateException();
		return null;
	}

	/**
	 * Synchronized, so a save from asyncSave and a direct call never overlap. The saved date is
	 * written only after every list has saved, so an exception from a list leaves the previous
	 * date.
	 */
	public synchronized void save() {
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug("MediaLibrary", "Saving...");
		}
		Iterator<pMediaLibrary_ObjectList> i_list_i = m_data_lists.values().iterator();
		while (i_list_i.hasNext()) {
			i_list_i.next().save();
		}
		pMediaLibraryConstants.PROP_LIBRARY_SAVED_DATE.setValue(getUserProperties(), null, System.currentTimeMillis());
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug("MediaLibrary", "Saving... Done.");
		}
	}
	
	/**
	 * Saves on a library worker thread and reports completion or failure through the
	 * "notify.status" property.
	 */
	private void asyncSave() {
		pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(null) {
			
			/**
			 * Executes action.
			 */
			@Override
			public void run() {
				try {
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				}
				catch (Throwable ex) {
					ex.printStackTrace();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}
		};
		i_runnable.setTitle("Save...");
		m_handler_threads.start(i_runnable, 3);
	}

	/**
	 * @return true if the library ignores case; the setting is read once from the properties
	 */
	public boolean ignoreCase() {
		// The value is read from the properties on first call and cached, so later property
		// changes are not seen.
		if (!m_ignoreCase_set) {
			m_ignoreCase = pMediaLibraryConstants.PROP_LIBRARY_IGNORECASE.getBoolean(getUserProperties(), getComponentProperties());
			m_ignoreCase_set = true;
		}
		return m_ignoreCase;
	}

	/**
	 * A null library gives null. Otherwise the library is opened again from its folder.
	 */
	public static pMediaLibrary openLibrary(pMediaLibrary p_library, Object p_lock_owner, boolean p_load) throws Throwable {
		if (p_library == null) {
			return null;
        }
        return openLibrary(p_library.getFolder(), p_lock_owner, p_load);
	}

}
