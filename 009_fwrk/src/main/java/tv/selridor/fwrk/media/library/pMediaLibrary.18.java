package tv.selridor.fwrk.media.library;

import java.util.Map;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
	private class pHandler_SetMetadata
	{
		protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary
		{
			/**
			 * Applies the given metadata values to a group of groups and notifies listeners.
			 */
			protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_ggroup, Map<String,Object> p_values, boolean p_addvalues)
			{
				String                     p_value = null;

				for (String i_pname : p_values.keySet())
				{
					pMediaUtil.METADATA_TYPE         i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
					// Keys that name no metadata type are ignored.
					if (i_type==null)
						continue;

					p_value = Objects.toString(p_values.get(i_pname), null); 
					// Don't set same value.
					
					if (!pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties()))
					{
						String    i_value = p_ggroup.getProperty(i_type.getLibraryName());
						// Returns rather than continues, so one unchanged value ends the whole
						// call, and later keys, the update report and the reindex are skipped. A
						// null on either side never counts as unchanged.
						if (i_value!=null && p_value!=null && i_value.equals(p_value))
							return;
					}
					
					// Update/ normalize p_value.
					switch(i_type)
					{
						case KEYWORD :                    // add p_value to list of keywords.
						case GENRE :                      // add p_value to list of genres.
						case ACTOR :                      // add p_value to list of actors.
						case ALBUM :
						case ANALYSE :
						case PART :
							// For list types, adding puts the group's current value in front,
							// joined with '|', before uniqTrim runs; an invalid result becomes
							// "(Unknown)".
							if (p_addvalues)
							{
								String   i_ovalue = i_type.getProvider().toString(p_ggroup);
								if (pString.isValid(i_ovalue))
									p_value = i_ovalue+'|'+p_value;
							}
							
							String   i_nvalue = pStringList.uniqTrim(p_value, '|', '|', "(Unknown)");
							p_value = pString.selectValid(i_nvalue.toString(), "(Unknown)"); 
							break;

						default :
							break;
					}

					// Sanity check.
					if (!i_type.getLibraryName().equals(i_type.getID()))
					{
						// The library-name property always gets a valid value, falling back to
						// "(Unknown)"; the ID property below takes p_value as is, null included.
						if (pString.isValid(p_value))
							p_ggroup.setProperty(i_type.getLibraryName(), p_value);
						else
							p_ggroup.setProperty(i_type.getLibraryName(), "(Unknown)");
					}

					p_ggroup.setProperty(i_type.getID(), p_value);

					// Notify listeners of the updated metadata.
					pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(), null, p_ggroup);
				}
				
				// The runnable is optional; a null one skips only the report, not the reindex.
				if (p_runnable!=null)
					p_runnable.reportUpdatedObject(p_ggroup);
				
				// Reindex the group in its parent's media list.
				p_ggroup.m_parent.m_medias.updated(p_ggroup);
			}
		}
	}
}
