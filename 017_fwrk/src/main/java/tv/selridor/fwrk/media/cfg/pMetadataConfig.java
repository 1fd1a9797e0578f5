package tv.selridor.fwrk.media.cfg;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pFilenameUtil;

public class pMetadataConfig extends pMetadataLiteConfig {
	
	
	// [PICTURE-PREF] ============================================================
	
	
	private static final String [] SUPPORTED_KEYS_PICTURE_FOLDER = new String [] {
		
		"metadata.author",
		"metadata.copyright",
		"metadata.tags",
		
	};
	
	
	// [MEMBERS] =================================================================
	
	
	private boolean m_flag_read_img_metadata = true;
	// Extract the metadata informations from image files
	
	
	// [METHODS] =================================================================
	
	
	public void setReadImageMetadata (boolean p_set) { this.m_flag_read_img_metadata = p_set; }
	public boolean readImageMetadata () { return this.m_flag_read_img_metadata; }
	
	
	public Object getMetadata (File p_file, String p_key) {
		// When the flag is off, folders also go straight to prepareObjectMetaData, so the folder's
		// pictures are never listed.
		if (this.readImageMetadata()) {
			String i_value = null;
			if (p_file.isDirectory() && ((i_value = getPictureFolderMetadata(p_file, p_key)) != null))
				return i_value;
			// [NOTE] Get an overview of the picture folder's content
		}
		// A folder is its own context and a plain file uses its parent directory, which is null
		// for a path with no parent.
		return prepareObjectMetaData(p_file, (p_file.isDirectory() ? p_file : p_file.getParentFile()), p_key);
	}
	
	
	/**
	 * Sets specific metadata information to the provided media file
	 * 
	 * @param p_file the target media file
	 * @param p_values a map with metadata information
	 */
	public static void setTypedMetadata (File p_file, Map<pMediaUtil.METADATA_TYPE, String> p_values) {
		// Targets that do not exist are ignored and nothing is created.
		if (!p_file.exists())
			return;
		pFilePersistentProperties i_props = null;
		try {
			if (p_file.isDirectory()) {
				// For a folder, entries live in its own metadata.cfg under each type's bracket ID,
				// and mergeValues gets the type ID with the prefix "(.).".
				File i_cfg = new File(p_file, "metadata.cfg");
				i_props = pFilePersistentProperties.open(i_cfg);
				
				String i_bracket_id, i_value;
				
				for (pMediaUtil.METADATA_TYPE i_type : p_values.keySet()) {
					i_bracket_id = i_type.getBracketID();
					i_value = mergeValues(i_props, i_cfg, i_type.getID(), "(.).", p_values.get(i_type));
					
					// A merged value that fails isValid deletes the entry instead of storing it.
					if (pString.isValid(i_value)) {
						i_props.setProperty(i_bracket_id, i_value, pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
						// [NOTE] Make sure it's there
					} else i_props.remove(i_bracket_id, pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
				}
			} else {
				File i_parent = p_file.getParentFile();
				if (i_parent != null) {
					String i_path = p_file.getPath();
					// Keys have the form (name).id, where name runs from the index returned by
					// indexOfBasename to the end of the path; a path ending in pic.jpg and a type
					// whose ID is author give (pic.jpg).author.
					int i_pos = pFilenameUtil.indexOfBasename(i_path);
					pBaseStringBuilder i_bid = new pBaseStringBuilder(32);
					
					File i_cfg = new File(i_parent, "metadata.cfg");
					i_props = pFilePersistentProperties.open(i_cfg);
					
					String i_id, i_svalue, i_value;
					
					for (pMediaUtil.METADATA_TYPE i_type : p_values.keySet()) {
						// The builder is shared by all types, so it is cleared before each key is
						// built.
						i_bid.setLength(0);
						i_bid.append('(');
						i_bid.append(i_path, i_pos, i_path.length());
						i_bid.append(')');
						i_bid.append('.');
						i_bid.append(i_type.getID());
						i_id = i_bid.toString();
						
						i_value = mergeValues(i_props, i_cfg, i_id, null, p_values.get(i_type));
												
						// The old per-file entry is removed first and written back only when
						// nothing is stored under the type's star ID or that value differs, so a
						// per-file value equal to the star value is not kept.
						i_props.remove(i_id, pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
						if (pString.isValid(i_value)) {
							if (((i_svalue = i_props.getProperty(i_type.getStarID())) == null) || !i_svalue.equals(i_value))
								i_props.setProperty(i_id, i_value, pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
						}
					}
				}
			}
		} finally {
			// Runs on every exit, including exceptions thrown by open or mergeValues, and i_props
			// can still be null here.
			pFilePersistentProperties.close(i_props);
		}
	}
	
	
	/**
	 * Collects the valid values that the default string provider for p_name returns for each
	 * picture in the folder, skips repeats and joins the rest with '|'. With two or more distinct
	 * values a leading '|' is added: values A, B, A give "|A|B", and a single A gives "A". Returns
	 * null for an unsupported key, a folder that cannot be listed or is empty, or when no picture
	 * yields a valid value.
	 */
	public static String getPictureFolderMetadata (File p_file, String p_name) {
		if (pString.equals(p_name, SUPPORTED_KEYS_PICTURE_FOLDER)) {
			String [] i_names = p_file.list();
			if (i_names == null)
				return null;
			if (i_names.length < 1)
				return null;
			ArrayList<String> i_values = null;
			StringBuilder i_result = null;
			String i_value;
			int i_count = 0;
			for (String i_name : i_names) {
				if (pMediaLibrary.FILTER_FILE_PICTURE.accept(p_file, i_name)) {
					i_value = pStringProviders.getDefaultInstance(p_name, false).toString(new File(p_file, i_name));
					// Repeats are caught by a linear contains check, so i_count counts distinct
					// values only.
					if (pString.isValid(i_value) && ((i_values == null) || !i_values.contains(i_value))) {
						if (i_values == null)
							i_values = new ArrayList<String>(i_names.length);
						if (i_result == null)
							i_result = new StringBuilder();
						i_values.add(i_value);
						if (i_result.length() > 0)
							i_result.append('|');
						i_result.append(i_value);
						++i_count;
					}
				}
			}
			if (i_result == null)
				return null;
			else if ((i_result.length() > 0) && (i_count > 1)) {
				i_result.insert(0, '|');
				return i_result.toString();
			} else return (i_result.length() > 0 ? i_result.toString() : null);
			
		} else return null;
	}
	
	
}
