/*
 * Reads and writes media metadata kept in one properties file named metadata.cfg per folder, where
 * keys of the form "(name).key" belong to one entry of that folder and "(.).key" to the folder
 * itself. The instance lookup path walks from a file's folder up through its ancestors: each
 * folder's file is loaded once into an in-memory cache, its expressions are resolved with path
 * variables, and the first non-null value found wins. The static writers lock the target file,
 * open the folder's persistent properties, merge values for play date, play count, rating and
 * played-until, and close the properties before releasing the lock. Copy and rename carry a file's
 * "(old)." entries over to "(new)." in the destination folder's file, and the static readers fetch
 * a single key directly with no inheritance.
 */
package tv.selridor.fwrk.media.cfg;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.media.pPlayCount;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.fwrk.media.pPlayedUntil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * The only state is the cache of parsed folder files, so one instance shares loaded metadata
 * across all lookups made through it, while every static method reads or writes the files
 * directly.
 */
public class pMetadataLiteConfig {
	
	public static final String TRACE_PREFIX = "MetadataConfig";
	public static final String FILENAME = "metadata.cfg";
	/**
	 * Values equal to this, ignoring case, are treated as "no value" by setProperty and cause the
	 * key to be removed.
	 */
	public static final String UNKNOWN = "(Unknown)".intern();
	
	/**
	 * Remove in memory all what was cached
	 */
	public void clear() {
		// After this, each lookup reloads the folder files from disk, so edits made through the
		// static setters become visible to getMetadata(File, String).
		m_cache_folder_metadata.clear();
	}

	/**
	 * Keyed by the metadata.cfg File, not by the folder; a folder whose file is missing or
	 * unreadable is never stored, so it is probed again on every lookup.
	 */
	private pObjectCache m_cache_folder_metadata = new pObjectCache();
	
	/**
	 * Takes a folder and returns its freshly loaded properties, or null when the file is missing,
	 * is not a regular file, fails to load, or is already cached.
	 */
	private pProperties cacheFolderMetadata(File p_file) {
		if (p_file == null) return null;

		// Turns the folder into its metadata.cfg path, which also becomes the cache key matched by
		// prepareObjectMetaData.
		p_file = getMetadataFile(p_file, true);
		// note: null value will also be returned if the object is already cached
		if (m_cache_folder_metadata.get(p_file) instanceof Properties) return null;

		if (p_file.exists()) {
			if (!p_file.isFile()) return null;
			
			try {
				pUnix.checkFileExists(p_file);
				
				pProperties i_props = new pProperties(p_file);
				// Only a successful load is cached, so a file that failed is retried on the next
				// lookup.
				m_cache_folder_metadata.put(p_file,  i_props);
				return i_props;

			} catch (Exception ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to cache metadata file: ",
							p_file.getAbsolutePath(), ex);
				
				return null;
			}

		}
		
		return null;
	}
	
	/**
	 * Looks up a metadata value in the metadata file of the given folder,
	 * then in the ones of its parent folders until a value is found.
	 * 
	 * @param p_file
	 * @param p_file_parent
	 * @param p_name
	 */
	protected Object prepareObjectMetaData(File p_file,
											File p_file_parent, String p_name) {
		// Recursion ends here once the walk has passed the root folder, so a key found nowhere
		// yields null.
		if (p_file_parent == null) return null;

		File i_cfg = new File(p_file_parent, FILENAME);
		try {
			// Callers reach cacheFolderMetadata only on a cache miss, which matters because that
			// method returns null for an entry that is already cached.
			pProperties i_props = (pProperties) m_cache_folder_metadata.get(i_cfg);
			if (i_props == null) {
				i_props = cacheFolderMetadata(i_cfg.getParentFile());
			}
			
			if (i_props != null) {
				// "*" is the fallback id used when no file is given or no id rule matches, so the
				// lookup below then tries "*.<name>".
				String i_id = "*";
				HashMap<String, Object> i_variables = new HashMap<String, Object>();

				// These variables are offered to every expression resolved below; paths use
				// forward slashes so patterns behave the same on Windows. With no file they stay
				// empty.
				if (p_file != null) {
					String i_name = p_file.getName();
					String i_parent_path = p_file.getParentFile().getAbsolutePath().replace('\\', '/');

					i_variables.put("file", p_file);
					i_variables.put("path", p_file.getAbsolutePath().replace('\\', '/'));
					i_variables.put("folder", i_parent_path);
					i_variables.put("basename", i_name);
					i_variables.put("ext", pFilenameUtil.getExtension(i_name));
					i_variables.put("dirname", i_parent_path);
					
					String i_cfg_name = i_cfg.getName();
					String i_cfg_parent_path = i_cfg.getParentFile().getAbsolutePath().replace('\\', '/');
					i_variables.put("cfg.file", i_cfg);
					i_variables.put("cfg.path", i_cfg.getAbsolutePath().replace('\\', '/'));
					i_variables.put("cfg.folder", i_cfg_parent_path);
					i_variables.put("cfg.basename", i_cfg_name);
					i_variables.put("cfg.ext", pFilenameUtil.getExtension(i_cfg_name));
					i_variables.put("cfg.dirname", i_cfg_parent_path);
				}

				// Each "jll.prepare." entry is resolved only for what resolvePropertyValue does
				// while evaluating it; its result is not kept, and a failure is logged as a
				// warning without stopping the lookup.
				for(String i_propname: pPropertiesUtil.getPropertyNames(i_props)) {
					if (i_propname.startsWith("jll.prepare.")) {
						String i_value = i_props.getProperty(i_propname.toString());
						try {
							i_props.resolvePropertyValue(i_value, null, i_variables);
						} catch(Exception ex) {
							if (pStaticTraceImpl.isWarningEnabled())
								pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to parse expression:\n\tfile: ", i_cfg.getAbsolutePath(), "\n\tpropperty: ", i_propname, " = ", i_value, "\n\texception: ", ex.getMessage());
						}
					}
				}
				
				if (p_file != null) {
					// A folder asking about itself is addressed as "(.)", and anything else by its
					// own name, so "(.).metadata.rating" in /m/metadata.cfg serves /m itself.
					String i_fname = p_file.equals(p_file_parent) ? "." : p_file.getName();
					String i_ffname = p_file.getName();
					Object i_value = null;
					String i_pname = null;
					try {
						for(Object i_opname: i_props.keySet()) {
							i_pname = i_opname.toString();
							// Matches keys shaped like "(relative/path).<p_name>"; the captured
							// path is resolved against the folder being searched, so a parent's
							// file can hold entries for files in deeper subfolders.
							Matcher i_matcher = Pattern.compile("\\((.+)\\)\\." + p_name.replaceAll("\\.", "\\.")).matcher(i_pname);
							if (i_matcher.matches()) {
								// Example: searching /m for /m/show/a.mkv, the key
								// "(show/a.mkv).metadata.rating" matches because new File("/m",
								// "show/a.mkv") equals the file.
								if (new File(p_file_parent, i_matcher.group(1)).equals(p_file)) {
									i_value = i_props.getProperty(i_pname);
									break;
								}
							}
						}
						// The plain "(name).<p_name>" key is tried only in the file's own folder,
						// or when the file is that folder, never while the walk is in a higher
						// ancestor.
						if (i_value == null && (p_file.equals(p_file_parent) || p_file_parent.equals(p_file.getParentFile()))) 
							i_value = i_props.getProperty(pStringUtil.concat("(", i_fname, ").", p_name));
						// A found value is run through the expression resolver with the path
						// variables; with nothing found, null is passed on and the id rules below
						// are tried.
						i_value = i_props.resolvePropertyValue(i_value == null ? null : i_value.toString(), null, i_variables);
					} catch(Exception ex) {
						if (pStaticTraceImpl.isWarningEnabled())
							pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to parse expression:\n\tfile: ", i_cfg.getAbsolutePath(), "\n\tpropperty: ", i_pname, " = ", String.valueOf(i_value), "\n\texception: ", ex.getMessage());
					}
					// A direct per-file entry takes priority over every id rule and wildcard
					// below.
					if (i_value != null) return i_value.toString();
					
					// The id picks which "<id>.<p_name>" key is read later: first an explicit
					// "id.<name>" entry, then "id.*", then the "id.regex.*" rules.
					i_id = i_props.getProperty("id.".concat(i_fname));
					// Breaking out of this block stops the search at the first rule that yields an
					// id.
					label_lookup: {
						if (i_id == null) {
							try {
								// "id.*" may resolve to a Pattern, whose first group taken from
								// the file name becomes the id, or to any other value, whose text
								// is the id. Any error counts as no id.
								Object i_oid = i_props.resolvePropertyValue(i_props.getProperty("id.*"), null, i_variables);
								if (i_oid instanceof Pattern) {
									Matcher i_matcher = ((Pattern) i_oid).matcher(p_file.getName());
									if (i_matcher.matches()) {
										i_id = i_matcher.group(1);
										if (i_id != null) {
											break label_lookup;
										}
									}
								} else if (i_oid != null) {
									i_id = i_oid.toString();
									if (i_id != null) {
										break label_lookup;
									}
								}
							} catch (Throwable ex) {
								i_id = null;
							}
						}
						if (i_id == null) {
							// The regular expression is the key text after "id.regex.", and it
							// must match the whole file name. Example: "id.regex..*\.mkv=movie"
							// gives the id "movie" to a.mkv.
							for(Object i_prop: i_props.keySet()) {
								if (i_prop.toString().startsWith("id.regex.")) {
									if (i_ffname.matches(i_prop.toString().substring("id.regex.".length()))) {
										i_id = i_props.getProperty(i_prop.toString());
										break label_lookup;
									}
								}
							}
						}
					}
				}
				
				// Without a file, or when no id rule applied, lookups fall back to the wildcard
				// id.
				if (i_id == null) 
					i_id = "*";
				
				String i_name = null;
				// The first pass reads "<id>.<p_name>" and the second "*.<p_name>", so the
				// wildcard default applies only when the id-specific key is absent or fails. With
				// id "*" both passes read the same key.
				for(int i = 0; i < 2; i++) {
					if (i == 0) 
						i_name = pStringUtil.concat(i_id, ".", p_name);
					else 
						i_name = "*.".concat(p_name);
					try {
						// The id is passed to the resolver along with the variables so expressions
						// can refer to it.
						Object i_value = i_props.resolvePropertyValue(i_props.getProperty(i_name), i_id, i_variables);
						if (i_value instanceof Pattern) {
							if (p_file != null) {
								Matcher i_matcher = null;
								// A pattern containing '/' is matched against the whole
								// forward-slash path; otherwise only against the file name, so
								// "(.*)\.mkv" needs no directory part.
								if (((Pattern) i_value).pattern().indexOf('/', 0) >= 0) {
									i_matcher = ((Pattern) i_value).matcher(p_file.getAbsolutePath().replace('\\', '/'));
								} else {
									i_matcher = ((Pattern) i_value).matcher(p_file.getName());
								}
								// The first capture group is the value, so a Pattern value must
								// contain at least one group.
								if (i_matcher.matches()) return i_matcher.group(1);
							}
						}
						// A non-null value that is not a matching Pattern is returned as is, so
						// callers can receive objects other than strings.
						if (i_value != null) return i_value;
					} catch (Throwable ex) {
						if (pStaticTraceImpl.isDebugEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX, "Failed to evaluate property: ", i_props.getProperty(i_name), ex);
							pStaticTraceImpl.error(TRACE_PREFIX, "Variables: ", i_variables.toString());
						}
						// A failing expression is logged only at debug level and the wildcard pass
						// is still tried.
						continue;
					}
				}
			}

		} catch (Exception ex) {
			if (pStaticTraceImpl.isDebugEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read file: ",
						i_cfg.getAbsolutePath(), ex);

		}
		
		// Reached when this folder gave no value or could not be read; the same file is looked up
		// in the parent folder's metadata.cfg.
		return prepareObjectMetaData(p_file, p_file_parent.getParentFile(), p_name);
	}
	
	public Object getMetadata(File p_file, String p_key) {
		
		// Starts the inheriting lookup in the file's own folder, or in the folder itself when a
		// folder is given.
		return prepareObjectMetaData(p_file, p_file.isDirectory() ? p_file : p_file.getParentFile(), p_key);
		
	}
	
	private static void setProperty(pProperties i_props, CharSequence p_name,
			String p_value) {
		// A null value, "(Unknown)" and "|(unknown)", compared ignoring case, all delete the key
		// rather than store a placeholder.
		if (p_value == null) {
			i_props.remove(p_name);
		} else if (p_value.equalsIgnoreCase(UNKNOWN)) {
			i_props.remove(p_name);
		} else if (p_value.equalsIgnoreCase("|(unknown)")) {
			i_props.remove(p_name);
		} else {
			i_props.setProperty(p_name.toString(), p_value);
		}
	}
	
	private static void setMetadataFile(pProperties i_props, File p_file,
			CharSequence p_name, String p_value) {

		// The key prefix is "(basename).", taken from the path after the last separator as found
		// by indexOfBasename. Example: /m/a.mkv gives "(a.mkv).".
		String i_path = p_file.getPath();
		int i_pos = pFilenameUtil.indexOfBasename(i_path);

		int i_len = i_path.length();
		// The extra 3 leaves room for '(', ')' and '.'.
		pBaseStringBuilder i_name = new pBaseStringBuilder(i_len - i_pos + 3 + p_name.length());
		
		i_name.append('(');
		i_name.append(i_path, i_pos, i_len);
		i_name.append(')');
		i_name.append('.');
		
		// Merging runs while the builder still holds only the "(basename)." prefix, because
		// mergeValues appends the key name to that prefix itself; appending the name first would
		// make it look up the wrong key.
		if (pString.isValid(p_value)) {
			p_value = mergeValues(i_props, p_file, p_name, i_name, p_value);
		}
		
		i_name.append(p_name);

		String i_sname = i_name.toString();
		// The old entry is removed first, so an invalid value leaves the key deleted.
		i_props.remove(i_sname);

		// same, but uppercase extension
		int i_ext = pFilenameUtil.indexOfExtension(i_path);
		// A variant spelled with an upper-case extension, such as "(a.MKV).metadata.rating", is
		// removed too, so only the lower-case spelling remains after a write.
		if (i_ext > 0) {
			i_name.setLength(0);

			i_name.append('(');
			i_name.append(i_path, i_pos, i_ext);
			i_name.appendUpperCase(i_path, i_ext, i_len);
			i_name.append(')');
			i_name.append('.');

			i_name.append(p_name);
			
			i_props.remove(i_name);
		}
		
		// A value equal to the folder's "*.<name>" default is not written, since the removal above
		// already lets the default apply.
		if (pString.isValid(p_value)) {
			String i_svalue = i_props
					.getProperty("*.", p_name, null);
			if (i_svalue == null || !i_svalue.equals(p_value)) {
				setProperty(i_props, i_sname, p_value);
			}
		}
	}
	
	/**
	 * Writes one key: a folder gets "(.).<name>" in its own metadata.cfg, and a file, existing or
	 * not, gets "(basename).<name>" in its parent's file, provided that parent is an existing
	 * folder.
	 */
	@SuppressWarnings("resource")
	public static void setMetadata(File p_file, String p_name, String p_value) throws Exception {
		pFilePersistentProperties i_props = null;
		pFileReadWriteLock.pWriteLock i_file_lock = null;
		try {
			
			File i_parent = p_file.getParentFile();
			if (p_file.exists()) {
				if (p_file.isDirectory()) {
					File i_file_props = getMetadataFile(p_file, true);
					// The write lock is taken on the media file or folder itself, not on
					// metadata.cfg, and is released only after the properties are closed in the
					// finally block.
					i_file_lock = pFileReadWriteLock.getWriteLock(p_file);
					
					i_props = pFilePersistentProperties.open(i_file_props);
					
					// Merging against the current "(.).<name>" value runs even when the new value
					// is empty, before deciding whether to store or remove the key.
					p_value = mergeValues(i_props, i_file_props, p_name, "(.).", p_value);
					
					// (.).metadata.played
					if (pString.isValid(p_value))
						setProperty(i_props, "(.).".concat(p_name), p_value);
					else 
						i_props.remove("(.).".concat(p_name));
						
					// Only the folder branch calls saveOptions directly; the file branches toggle
					// the "autosave" option around setMetadataFile.
					i_props.saveOptions(true);

				} else if (i_parent != null) {
					File i_file_props = getMetadataFile(p_file, false);
					
					i_file_lock = pFileReadWriteLock.getWriteLock(p_file);
					i_props = pFilePersistentProperties.open(i_file_props);
					// "autosave" is set to false while setMetadataFile removes and sets several
					// keys, and back to true afterwards.
					i_props.setProperty("autosave", "false", null);

					setMetadataFile(i_props, p_file, p_name, p_value);

					i_props.setProperty("autosave", "true", null);
				} else if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl
							.error(TRACE_PREFIX, "Failed to save metadata, file is not folder nor has parent: ",
									p_file.getAbsolutePath());
			} else if (i_parent != null && i_parent.exists() && i_parent.isDirectory()) {
				// A file that does not exist yet can still get metadata, as long as its parent
				// folder exists.
				File i_file_props = getMetadataFile(p_file, false);
				i_file_lock = pFileReadWriteLock.getWriteLock(p_file);

				i_props = pFilePersistentProperties
						.open(i_file_props);
				i_props.setProperty("autosave", "false", null);

				setMetadataFile(i_props, p_file, p_name, p_value);

				i_props.setProperty("autosave", "true", null);
			}
		} finally {
			// Properties are closed before the lock is released so no other writer can open the
			// file while it is still being written.
			if (i_props != null) pFilePersistentProperties.close(i_props);
			
			if (i_file_lock != null) i_file_lock.unlock();
		}

	}
	
	/**
	 * Returns metadata.cfg inside an existing folder, in the parent of an existing file, or in the
	 * existing parent folder of a missing file; otherwise null, as for an existing file with no
	 * parent.
	 */
	public static File getMetadataFile(File p_file) {
		if (p_file.exists()) {
			if (p_file.isDirectory()) 
				return new File(p_file, FILENAME);
			String i_parent = p_file.getParent();
			if (i_parent != null) 
				return new File(i_parent, FILENAME);
		} else {
			File i_parent = p_file.getParentFile();
			if (i_parent != null && i_parent.exists() && i_parent.isDirectory()) {
				return new File(i_parent, FILENAME);
			}
		}
		return null;
	}
	
	/**
	 * Same placement rules as the single-key setter, with p_data holding name, value pairs at even
	 * and odd indices; the array must have an even length because p_data[i + 1] is read for every
	 * name. Empty names are skipped.
	 */
	@SuppressWarnings("resource")
	public static void setMetadata(File p_file, String[] p_data) throws Exception {
		pFilePersistentProperties i_props = null;
		pFileReadWriteLock.pWriteLock i_file_lock = null;
		File i_parent = p_file.getParentFile();
		try {
			if (p_file.exists()) {
				if (p_file.isDirectory()) {
					File i_file_props = getMetadataFile(p_file, true);
					i_file_lock = pFileReadWriteLock.getWriteLock(p_file);
					
					i_props = pFilePersistentProperties.open(i_file_props);
					i_props.setProperty("autosave", "false", null);

					// Each pair is merged and stored on its own, so a later pair with the same
					// name overwrites an earlier one.
					for(int i = 0, i_len = p_data.length; i < i_len; i += 2) {
						String p_name = p_data[i];
						if (!pString.isValid(p_name)) continue;
						String p_value = mergeValues(i_props, i_file_props, p_name, "(.).", p_data[i + 1]);
						// (.).metadata.played
						if (pString.isValid(p_value))
							setProperty(i_props, "(.).".concat(p_name), p_value);
						else 
							i_props.remove("(.).".concat(p_name));
					}

					i_props.setProperty("autosave", "true", null);
					i_props.saveOptions(true);

					return;
				} else if (i_parent != null) {
					File i_file_props = getMetadataFile(p_file, false);
					
					i_file_lock = pFileReadWriteLock.getWriteLock(p_file);
					i_props = pFilePersistentProperties.open(i_file_props);
					i_props.setProperty("autosave", "false", null);

					for(int i = 0, i_len = p_data.length; i < i_len; i += 2) {
						String i_name = p_data[i];
						if (!pString.isValid(i_name)) continue;
						setMetadataFile(i_props, p_file, i_name, p_data[i + 1]);
					}

					i_props.setProperty("autosave", "true", null);

					return;
				} else if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl
							.error(TRACE_PREFIX, "Failed to save metadata, file is not folder nor has parent: ",
									p_file.getAbsolutePath());
			} else if (i_parent != null && i_parent.exists() && i_parent.isDirectory()) {
				File i_file_props = getMetadataFile(p_file, false);
				i_file_lock = pFileReadWriteLock.getWriteLock(p_file);

				i_props = pFilePersistentProperties
						.open(i_file_props);
				i_props.setProperty("autosave", "false", null);

				for(int i = 0, i_len = p_data.length; i < i_len; i += 2) {
					String i_name = p_data[i];
					if (!pString.isValid(i_name)) continue;
					setMetadataFile(i_props, p_file, i_name, p_data[i + 1]);
				}

				i_props.setProperty("autosave", "true", null);

				return;
			}
		} finally {
			pFilePersistentProperties.close(i_props);
			
			if (i_file_lock != null) i_file_lock.unlock();
		}

	}
	
	/**
	 * List form of the pair-based setter, with the same layout: names at even positions, values at
	 * the following odd ones.
	 */
	public static void setMetadata(File p_file, List<String> p_data) throws Exception {
		pFilePersistentProperties i_props = null;
		pFileReadWriteLock.pWriteLock i_file_lock = null;
		File i_parent = p_file.getParentFile();
		try {
			if (p_file.exists()) {
				if (p_file.isDirectory()) {
					File i_file_props = getMetadataFile(p_file, true);
					i_file_lock = pFileReadWriteLock.getWriteLock(p_file);
					
					i_props = pFilePersistentProperties.open(i_file_props);
					i_props.setProperty("autosave", "false", null);

					for(int i = 0, i_len = p_data.size(); i < i_len; i += 2) {
						String i_name = p_data.get(i);
						if (!pString.isValid(i_name)) continue;
						String p_value = mergeValues(i_props, i_file_props, i_name, "(.).", p_data.get(i + 1));
						// (.).metadata.played
						if (pString.isValid(p_value))
							setProperty(i_props, "(.).".concat(i_name), p_value);
						else 
							i_props.remove("(.).".concat(i_name));
					}

					i_props.setProperty("autosave", "true", null);
					i_props.saveOptions(true);

					return;
				} else if (i_parent != null) {
					File i_file_props = getMetadataFile(p_file, false);
					
					i_file_lock = pFileReadWriteLock.getWriteLock(p_file);
					i_props = pFilePersistentProperties.open(i_file_props);
					i_props.setProperty("autosave", "false", null);

					for(int i = 0, i_len = p_data.size(); i < i_len; i += 2) {
						String i_name = p_data.get(i);
						if (!pString.isValid(i_name)) continue;
						setMetadataFile(i_props, p_file, i_name, p_data.get(i + 1));
					}

					i_props.setProperty("autosave", "true", null);

					return;
				} else if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl
							.error(TRACE_PREFIX, "Failed to save metadata, file is not folder nor has parent: ",
									p_file.getAbsolutePath());
			} else if (i_parent != null && i_parent.exists() && i_parent.isDirectory()) {
				File i_file_props = getMetadataFile(p_file, false);
				i_file_lock = pFileReadWriteLock.getWriteLock(p_file);

				i_props = pFilePersistentProperties
						.open(i_file_props);
				i_props.setProperty("autosave", "false", null);

				for(int i = 0, i_len = p_data.size(); i < i_len; i += 2) {
					String i_name = p_data.get(i);
					if (!pString.isValid(i_name)) continue;
					setMetadataFile(i_props, p_file, i_name, p_data.get(i + 1));
				}

				i_props.setProperty("autosave", "true", null);

				return;
			}
		} finally {
			pFilePersistentProperties.close(i_props);
			
			if (i_file_lock != null) i_file_lock.unlock();
		}

	}
	
	/**
	 * Map form of the pair-based setter: keys are read by position with getKey and each value is
	 * turned into text with pString.valueOf, null mapping to null.
	 */
	public static void setMetadata(File p_file, pMapUtil.pReadOnlyMap<CharSequence, Object> p_data) throws Exception {
		pFilePersistentProperties i_props = null;
		pFileReadWriteLock.pWriteLock i_file_lock = null;
		File i_parent = p_file.getParentFile();
		try {
			if (p_file.exists()) {
				if (p_file.isDirectory()) {
					File i_file_props = getMetadataFile(p_file, true);
					i_file_lock = pFileReadWriteLock.getWriteLock(p_file);
					
					i_props = pFilePersistentProperties.open(i_file_props);
					i_props.setProperty("autosave", "false", null);

					for(int i = 0, i_len = p_data.size(); i < i_len; i++) {
						CharSequence i_name = (CharSequence) p_data.getKey(i);
						if (!pString.isValid(i_name)) continue;
						// A null map value becomes null here, so the folder key is removed unless
						// merging yields a valid value.
						String p_value = mergeValues(i_props, i_file_props, i_name.toString(), "(.).", pString.valueOf(p_data.get(i_name), null));
						// (.).metadata.played
						if (pString.isValid(p_value))
							setProperty(i_props, pStringUtil.concat("(.).", i_name), p_value);
						else 
							i_props.remove(pStringUtil.concat("(.).", i_name));
					}
						
					i_props.setProperty("autosave", "true", null);
					i_props.saveOptions(true);

					return;
				} else if (i_parent != null) {
					File i_file_props = getMetadataFile(p_file, false);
					i_file_lock = pFileReadWriteLock.getWriteLock(p_file);
					
					i_props = pFilePersistentProperties.open(i_file_props);
					i_props.setProperty("autosave", "false", null);

					for(int i = 0, i_len = p_data.size(); i < i_len; i++) {
						CharSequence i_name = (CharSequence) p_data.getKey(i);
						if (!pString.isValid(i_name)) continue;
						setMetadataFile(i_props, p_file, i_name.toString(), pString.valueOf(p_data.get(i_name), null));
					}

					i_props.setProperty("autosave", "true", null);

					return;
				} else if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl
							.error(TRACE_PREFIX, "Failed to save metadata, file is not folder nor has parent: ",
									p_file.getAbsolutePath());
			} else if (i_parent != null && i_parent.exists() && i_parent.isDirectory()) {
				File i_file_props = getMetadataFile(p_file, false);
				i_file_lock = pFileReadWriteLock.getWriteLock(p_file);

				i_props = pFilePersistentProperties
						.open(i_file_props);
				i_props.setProperty("autosave", "false", null);

				for(int i = 0, i_len = p_data.size(); i < i_len; i++) {
					CharSequence i_name = (CharSequence) p_data.getKey(i);
					if (!pString.isValid(i_name)) continue;
					setMetadataFile(i_props, p_file, i_name.toString(), pString.valueOf(p_data.get(i_name), null));
				}

				i_props.setProperty("autosave", "true", null);

				return;
			}
		} finally {
			pFilePersistentProperties.close(i_props);
			
			if (i_file_lock != null) i_file_lock.unlock();
		}

	}

	/**
	 * Only the four known keys are merged; any other key keeps p_value unchanged. With a prefix,
	 * p_id must be the bare key name, and without one the full "(x).key" is matched by its suffix.
	 */
	protected static String mergeValues(pProperties i_props, File p_file,
			CharSequence p_id, CharSequence p_prefix, String p_value) {
		// check known properties and see if we can merge with the current
		// value found in the properties file: pPlayLastDate, pPlayCount,
		// pUserRatings and pPlayedUntil
		if (pCharSequenceUtil.equals(p_id, "metadata.played")
				|| (p_prefix == null && pCharSequenceUtil.endsWith(p_id, ").metadata.played"))
			) {
			// With a prefix, the current value is read from the key formed by the prefix followed
			// by p_id. Example: prefix "(a.mkv)." and id "metadata.played.count" read
			// "(a.mkv).metadata.played.count".
			String i_value_props = p_prefix == null ? i_props.getProperty(p_id, null) : i_props.getProperty(p_prefix, p_id, null);
			// When nothing is stored yet there is nothing to merge with, and the new value is
			// returned unchanged.
			if (pString.isValid(i_value_props)) {
				pPlayLastDate i_date = new pPlayLastDate(i_value_props, p_file);
				i_date.merge(p_value, p_file);
				return i_date.toString();
			}
		}
		else if (pCharSequenceUtil.equals(p_id, "metadata.played.count")
				|| (p_prefix == null && pCharSequenceUtil.endsWith(p_id, ").metadata.played.count"))
			) {
			String i_value_props = p_prefix == null ? i_props.getProperty(p_id, null) : i_props.getProperty(p_prefix, p_id, null);
			if (pString.isValid(i_value_props)) {
				pPlayCount i_count = new pPlayCount(i_value_props, p_file);
				i_count.merge(p_value, p_file);
				return i_count.toString();
			}
		}
		else if (pCharSequenceUtil.equals(p_id, "metadata.rating")
				|| (p_prefix == null && pCharSequenceUtil.endsWith(p_id, ").metadata.rating"))
			) {
			String i_value_props = p_prefix == null ? i_props.getProperty(p_id, null) : i_props.getProperty(p_prefix, p_id, null);
			if (pString.isValid(i_value_props)) {
				pUserRatings i_count = new pUserRatings(i_value_props, p_file);
				i_count.merge(p_value, p_file);
				return i_count.toString();
			}
		}
		else if (pCharSequenceUtil.equals(p_id, "metadata.played.until")
				|| (p_prefix == null && pCharSequenceUtil.endsWith(p_id, ").metadata.played.until"))
			) {
			String i_value_props = p_prefix == null ? i_props.getProperty(p_id, null) : i_props.getProperty(p_prefix, p_id, null);
			if (pString.isValid(i_value_props)) {
				pPlayedUntil i_date = new pPlayedUntil(i_value_props, p_file);
				i_date.merge(p_value, p_file);
				return i_date.toString();
			}
		}
		// Also reached for ").metadata.played.count" ids, because the exact and suffix checks for
		// "metadata.played" do not match that longer key.
		return p_value;
	}
	
	/**
	 * Copies the "(oldname)." entries of the old file's folder into the new file's folder as
	 * "(newname).", leaving the old metadata.cfg untouched.
	 */
	@SuppressWarnings("resource")
	public static void copyFile(final File p_old, final File p_new) {
		// The copy must already exist as a regular file, and the old folder's metadata must be
		// readable and non-empty; otherwise nothing happens.
		if (!p_new.exists()) return;
		if (p_new.isDirectory()) return;
		
		File i_new_parent = p_new.getParentFile();
		if (i_new_parent == null) return;
		
		File i_old_parent = p_old.getParentFile();
		if (i_old_parent == null) return;
		
		File i_props_file_old = new File(i_old_parent, FILENAME);
		if (!i_props_file_old.exists()) return;

		if (!i_props_file_old.canRead() || i_props_file_old.length() <= 0) return;
		
		pFilePersistentProperties i_props_new = null;
		try {
			// Only keys that start with exactly this prefix are copied, so an upper-case extension
			// spelling of the old name is not carried over.
			final String i_prefix = pStringUtil.concat("(", p_old.getName(), ").");

			final pBaseStringBuilder i_nname = new pBaseStringBuilder();

			i_props_new = pFilePersistentProperties.open(new File(i_new_parent, FILENAME));
			i_props_new.setProperty("autosave", "false", null);
			final pFilePersistentProperties i_props = i_props_new;
			
			// Loading goes through this put override, so entries are rewritten one at a time as
			// they are parsed instead of after the whole file is read.
			pProperties.pTempProperties i_props_old = new pProperties.pTempProperties() {
				private static final long serialVersionUID = -8087412808824141982L;

				@Override
				public Object put(Object p_name, Object p_value) {
					String i_sname = p_name.toString();
					if (i_sname.startsWith(i_prefix)) {
						i_nname.setLength(0);
						i_nname.append('(');
						pFilenameUtil.appendName(i_nname, null, p_new, null);
						i_nname.append(").");
						i_nname.append(i_sname, i_prefix.length(), i_sname.length());
						
						// Example: old a.mkv and new b.mkv turn "(a.mkv).metadata.rating" into
						// "(b.mkv).metadata.rating" in the new folder's properties.
						i_props.setProperty(i_nname.toString(), p_value.toString(), pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
						setUpdated(true);
						
						return null; // stored under the new file name, not kept here
					}
					return super.put(p_name, p_value);
				}
			};
			// The temporary properties are never saved here, so the old file keeps all its
			// entries.
			pPropertiesUtil.load(i_props_old, i_props_file_old);
		} catch (Exception ex) {
			if (pStaticTraceImpl.isErrorEnabled()) 
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to copy metadata file from ", p_old.getAbsolutePath(), " to ", p_new.getAbsolutePath(), ex);
		} finally {
			if (i_props_new != null)
				i_props_new.setProperty("autosave", "true", null);
			pFilePersistentProperties.close(i_props_new);
		}

	}
	
	/**
	 * Works like copyFile, but the matching entries are also dropped from the old folder's
	 * metadata.cfg, so the metadata follows the file to its new name.
	 */
	@SuppressWarnings("resource")
	public static void renameFile(final File p_old, final File p_new) {
		if (!p_new.exists()) return;
		if (p_new.isDirectory()) return;
		
		File i_new_parent = p_new.getParentFile();
		if (i_new_parent == null) return;
		
		File i_old_parent = p_old.getParentFile();
		if (i_old_parent == null) return;
		
		File i_props_file_old = new File(i_old_parent, FILENAME);
		if (!i_props_file_old.exists()) return;

		if (!i_props_file_old.canRead() || i_props_file_old.length() <= 0) return;
		
		pFilePersistentProperties i_props_new = null;
		try {
			final String i_prefix = pStringUtil.concat("(", p_old.getName(), ").");

			final pBaseStringBuilder i_nname = new pBaseStringBuilder();

			i_props_new = pFilePersistentProperties.open(new File(i_new_parent, FILENAME));
			final pFilePersistentProperties i_props = i_props_new;
			
			pProperties.pTempProperties i_props_old = new pProperties.pTempProperties() {
				private static final long serialVersionUID = 2973365340898408312L;

				@Override
				public Object put(Object p_name, Object p_value) {
					String i_sname = p_name.toString();
					if (i_sname.startsWith(i_prefix)) {
						i_nname.setLength(0);
						i_nname.append('(');
						pFilenameUtil.appendName(i_nname, null, p_new, null);
						i_nname.append(").");
						i_nname.append(i_sname, i_prefix.length(), i_sname.length());
						
						i_props.setProperty(i_nname.toString(), p_value.toString(), pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
						setUpdated(true);
						
						return null; // moved to the new file name, dropped from the old file
					}
					return super.put(p_name, p_value);
				}
			};
			// Entries not belonging to the old file stay in the temporary properties, which is
			// what gets written back.
			pPropertiesUtil.load(i_props_old, i_props_file_old);
			// The old file is rewritten only when at least one entry was moved; the file is then
			// saved without the moved keys.
			if (i_props_old.updated()) 
				pFilePersistentProperties.saveOptions(i_props_old, i_props_file_old, null);
		} catch (Exception ex) {
			if (pStaticTraceImpl.isErrorEnabled()) 
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to move metadata file from ", p_old.getAbsolutePath(), " to ", p_new.getAbsolutePath(), ex);
		} finally {
			pFilePersistentProperties.close(i_props_new);
		}
		
	}
	
	/**
	 * A File that also implements pHasValues remembers its metadata.cfg under the FILENAME key;
	 * the first call's p_isdirectory decides the stored path, and later calls return it whatever
	 * flag they pass.
	 */
	private static File getMetadataFile(final File p_file,
			boolean p_isdirectory) {
		if (p_file instanceof pHasValues) {
			pHasValues i_hasvalues = (pHasValues) p_file;
			Object i_cfg = i_hasvalues.getValue(FILENAME);
			if (i_cfg instanceof File) {
				return (File) i_cfg;
			}
			i_hasvalues.putValue(FILENAME, i_cfg = getMetadataFileImpl(p_file, p_isdirectory));
			return (File) i_cfg;
		}
		
		return getMetadataFileImpl(p_file, p_isdirectory);
	}

	/**
	 * For a file, the path is built from getParent without checking it; a file with no parent gets
	 * a relative "metadata.cfg".
	 */
	private static File getMetadataFileImpl(final File p_file,
			boolean p_isdirectory) {
		if (p_isdirectory)
			return new File(p_file, FILENAME);
		else
			return new File(p_file.getParent(), FILENAME);
	}
	
	/**
	 * Returns the played-until position for the user from the file's single metadata key, or 0
	 * when the file is missing or the read fails. No inheritance or expressions apply.
	 */
	public static long getStartTime(File p_file, String p_username) {
		if (!p_file.exists()) return 0;
		pFilePersistentProperties i_props = null;
		try {
			if (p_file.isDirectory()) {
				File i_cfg = getMetadataFile(p_file, true);
				return pPlayedUntil.getPlayedUntil(
											pPropertiesUtil.readSingleProperty(i_cfg, "(.).metadata.played.until", null), 
											i_cfg,
											p_username);
			} else {
				File i_cfg = getMetadataFile(p_file, false);
				// Reads "(basename).metadata.played.until" from the parent's metadata.cfg; the
				// basename is passed as a slice of the path rather than copied into a new string.
				String i_path = p_file.getPath();
				int i_pos = pFilenameUtil.indexOfBasename(i_path);
				return pPlayedUntil.getPlayedUntil(
						pPropertiesUtil.readSingleProperty(i_cfg, "(", i_path, i_pos, i_path.length(), ").metadata.played.until", null), 
						i_cfg,
						p_username);
			}
		} catch (Exception ex) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read metadata file for ",
						p_file.getAbsolutePath(), ex);
		} finally {
			pFilePersistentProperties.close(i_props);
		}
		
		return 0;
	}
	
	/**
	 * Direct read of one key, "(.).<name>" for a folder or "(basename).<name>" for a file, from
	 * that one metadata.cfg only, without the parent walk, id rules or expressions used by
	 * getMetadata(File, String).
	 */
	public static String getMetadata(File p_file, String p_name, String p_default) {
		// p_default is used only when the file is missing or reading throws; a missing key is
		// passed through pString.valueOf with a null default.
		if (!p_file.exists()) return p_default;
		try {
			if (p_file.isDirectory()) {
				return pString.valueOf(pPropertiesUtil.readSingleProperty(getMetadataFile(p_file, true), "(.).", p_name, null), null);
			} else {
				String i_path = p_file.getPath();
				int i_pos = pFilenameUtil.indexOfBasename(i_path);
				return pString.valueOf(pPropertiesUtil.readSingleProperty(getMetadataFile(p_file, false), "(", i_path, i_pos, i_path.length(), ").", p_name, null), null);
			}
		} catch (Exception ex) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read metadata file for ",
						p_file.getAbsolutePath(), ex);
		}
		
		return p_default;
	}
}
