package tv.selridor.fwrk.media.cfg;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

public class pMetadataConfig extends pMetadataLiteConfig
{
	/**
	 * Only these keys start aggregation over the folder's files in getPictureFolderMetadata; any
	 * other key gets null there.
	 */
	private final static String[] SUPPORTED_KEYS_PICTURE_FOLDER =
	{
		"metadata.author",
		"metadata.copyright",
		"metadata.tags"
	};
	
	private boolean m_flag_read_img_metadata = true;
	
	public pMetadataConfig()
	{
	}

	public void setReadImageMetadata(boolean p_set)
	{
		m_flag_read_img_metadata = p_set;
	}
	
	public boolean readImageMetadata()
	{
		return m_flag_read_img_metadata;
	}

	public Object getMetadata(File p_file, String p_key)
	{
		if(readImageMetadata())
		{
			String i_value = null;
			
			// A null from folder aggregation falls through to the cfg-based lookup below.
			if(p_file.isDirectory())
				if((i_value = getPictureFolderMetadata(p_file, p_key)) != null)
					return i_value;
		}
		
		// For a plain file, the lookup uses its parent directory, where its cfg is kept.
		return prepareObjectMetaData(p_file, p_file.isDirectory() ? p_file : p_file.getParentFile(), p_key);
	}

	public static void setTypedMetadata(File p_file, Map<pMediaUtil.METADATA_TYPE, String> p_values)
	{
		if(!p_file.exists()) // dir, file
			return;
		
		pFilePersistentProperties i_props = null;
		
		try
		{
			if(p_file.isDirectory())
			{
				File i_cfg = new File(p_file, "metadata.cfg");
				String i_bracket_id,i_value;
				
				i_props = pFilePersistentProperties.open(i_cfg);
				
				for(pMediaUtil.METADATA_TYPE i_type : p_values.keySet())
				{
					i_bracket_id = i_type.getBracketID();
					
					// Directory values are merged with the "(.)." prefix and stored under the
					// bracket ID; an invalid merged value removes that key instead.
					i_value = mergeValues(i_props, i_cfg, i_type.getID(), "(.).", p_values.get(i_type));
					
					if(pString.isValid(i_value))
					{
						i_props.setProperty(i_bracket_id, i_value, pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
					}
					else
						i_props.remove(i_bracket_id, pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
				}
			}
			else
			{
				File i_parent = p_file.getParentFile(); 
				
				if(i_parent != null)
				{
					String i_ifile = "(" + p_file.getName() + ").";

					File i_cfg = new File(i_parent, "metadata.cfg");
					String i_id,i_value;
					
					i_props = pFilePersistentProperties.open(i_cfg);
					
					for(pMediaUtil.METADATA_TYPE i_type : p_values.keySet())
					{
						i_id = i_ifile + i_type.getID();
						i_value = mergeValues(i_props, i_cfg, i_type.getID(), i_ifile, p_values.get(i_type));

						// The per-file entry is removed first, so it stays removed when the merged
						// value is invalid or equals the value stored under the type's star ID.
						i_props.remove(i_id, pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
						
						if(pString.isValid(i_value))
						{
							String i_svalue = i_props.getProperty(i_type.getStarID());
							
							if(i_svalue != null && i_svalue.equals(i_value))
								continue;
						
							i_props.setProperty(i_id, i_value, pFilePersistentProperties.SETFLAGS_DONT_PERSIST);
						}
					}
				}
			}
		}
		finally
		{
			// Runs even if a write throws; i_props is still null when the file has no parent.
			pFilePersistentProperties.close(i_props);
		}
	}

	public static String getPictureFolderMetadata(File p_file, String p_name)
	{
		if(pString.equals(p_name, SUPPORTED_KEYS_PICTURE_FOLDER))
		{
			// listFiles gives null when the path cannot be listed as a directory, which is handled
			// below.
			File []i_files = p_file.listFiles((java.io.FileFilter) pMediaLibrary.FILTER_FILE_PICTURE);

			if(i_files == null)
				return null;
		
			if(i_files.length < 1)
				return null;

			ArrayList <String> i_values = new ArrayList <String>(i_files.length);
			StringBuilder i_result = new StringBuilder();
			String i_value;
			int count = 0;
		
			for(File i_file : i_files)
			{
				i_value = pStringProviders.getDefaultInstance(p_name, false).toString(i_file);
		
				if(pString.isValid(i_value))
				{
					if(!i_values.contains(i_value))
					{
						i_values.add(i_value);
						
						if(i_result.length() > 0)
							i_result.append('|');
						
						i_result.append(i_value);
						
						count++;
					}
				}
			}
			
			// Example: files with values A, B and A give "A|B" with count 2, returned as "|A|B"; a
			// single distinct value A comes back as "A" with no leading bar.
			if((i_result.length()>0) && (count>1))
			{
				i_result.insert(0, '|');
				return i_result.toString();
			}
			else
				return (i_result.length() > 0) ? i_result.toString() : null;
		}
		else
			return null;
	}
}
