package tv.selridor.fwrk.media.library;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pTVShows_Seasons;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;

/** The Class pMediaLibrary.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
  {
  /**
   * Keys passed to the file metadata service as unchanged values when the caller did not supply
   * them, so a partial save keeps title, year, numbering and show data.
   */
  public static final String[] MNAME_UNCHANGED = new String[]{"metadata.title", "metadata.year", "metadata.artist", "metadata.album", "metadata.track", "metadata.disc", "metadata.season", "metadata.tv.episode", "metadata.tv.episode.id", "metadata.show" };
  
  /** The handler. */
  private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();  
  private pHandler_Rename m_handler_rename = new pHandler_Rename();
  pHandler_Update m_handler_update = new pHandler_Update();
  
  /** The Class pHandler_SetMetadata. */
  private class pHandler_SetMetadata
    {
    /** The Class pRunnable_SetMetadata. */
    protected class pRunnable_SetMetadata extends pRunnable_MediaLibrary
      {
      /**
       * Applies p_values to one media document in this order: library properties, then the media
       * file, then an optional rename, then a re-import if the media type read back from the file
       * differs from the type held before the change.
       */
      protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable, final pMediaDocument p_doc, final Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues)
        {
        if (pStaticTraceImpl.isInfoEnabled())
          {
          pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "...");
          }
        String p_value = null;
        // Captured before anything changes, so the type read back from the file further down can
        // be compared with it.
        String i_mtype = pStringProviders.getDefaultInstance("metadata.type",false).toString(p_doc);
        boolean i_updated = false;
        pMediaUtil.METADATA_TYPE i_type;
        boolean i_report_done = false;
        // Holds alternating id and value entries, e.g. ["metadata.genre", "Drama",
        // "metadata.year", "1999"], handed to changeMetadata as one array after the loop.
        ArrayList<String> i_metadata_to_save = null;
        for (String i_pname : p_values.keySet())
          {
          i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
          if (i_type == null)
            continue;
          if (pStaticTraceImpl.isDebugEnabled())
            {
            pStaticTraceImpl.debug("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... ", i_pname, "...");
            }
          
          p_value = Objects.toString(p_values.get(i_pname),null);
          // A rating is stored per user and needs the runnable's user name, so without a runnable
          // the key is ignored. It never reaches the generic property path below.
          if (i_type == pMediaUtil.METADATA_TYPE.RATING)
            {
            if (p_runnable!=null)
              {
              int i_ivalue = pUserRatings.toInteger(p_value);
              p_doc.setUserRating(p_runnable.getUserName(), i_ivalue);
              i_updated = true;                
              // Only the first change in a call reports the document and tags it with the running
              // transaction. The tag is cleared again once the parent list has been told of the
              // update.
              if (!i_report_done)
                {
                i_report_done = true;
                if (p_runnable!=null)
                  p_runnable.reportUpdatedObject(p_doc);
                p_doc.putValue("tmp.transaction", p_runnable);
                }
              }
            continue;
            }
          
          if (!pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties()))
            {
            String i_value = p_doc.m_data_parent_list.getProperty(p_doc.getID(), i_type.getLibraryName());
            if ( (i_value!=null) && (p_value!=null) && (i_value.equals(p_value)) )
              return;
            }
          
          // Process types
          switch (i_type)
            {
            case CONTENT:
            case GENRE:
            case ACTOR:
            case DIRECTOR:
            case WRITER:
            case LANGUAGE:
              {
              // With p_addvalues the current value is put in front of the new one before
              // de-duplication, e.g. "Drama|Crime" plus "Crime|Thriller" gives
              // "Drama|Crime|Crime|Thriller" for uniqTrim. An empty result falls back to
              // "(Unknown)".
              if (p_addvalues)
                {
                String i_ovalue = i_type.getProvider().toString(p_doc);
                if (pString.isValid(i_ovalue))
                  p_value = i_ovalue+"|"+p_value;
                }
              String i_value = p_value;
              i_value = pStringList.uniqTrim(i_value,'|','|',"(Unknown)");
              i_value = pString.selectValid(i_value.toString(),"(Unknown)");
              p_value = i_value;
              }
            case IMDB_TVEPISODE:
              {
              // A value matching the season pattern is reduced to its first captured group.
              Matcher i_matcher = pTVShows_Seasons.PATTERN_SEASON.matcher(p_value);
              if (i_matcher.matches())
                {
                p_value = i_matcher.group(1);
                }
              break;
              }
            default: break;
            }
          // Types whose library name differs from their id also get a property under the library
          // name. That property is never left blank and takes "(Unknown)" instead, while the id
          // property keeps the value as given.
          if (!i_type.getLibraryName().equals(i_type.getID()))
            {
            if (pString.isValid(p_value))
              p_doc.m_data_parent_list.setProperty(p_doc.getID(), i_type.getLibraryName(), p_value);
            else
              p_doc.m_data_parent_list.setProperty(p_doc.getID(), i_type.getLibraryName(), "(Unknown)");
            }
          if (!i_report_done)
            {
            i_report_done = true;
            if (p_runnable!=null)
              p_runnable.reportUpdatedObject(p_doc);
            p_doc.putValue("tmp.transaction", p_runnable);
            }
          p_doc.m_data_parent_list.setProperty(p_doc.getID(), i_type.getID(), p_value);
          if (i_metadata_to_save==null)
            i_metadata_to_save = new ArrayList<>();
          i_metadata_to_save.add(i_type.getID());
          i_metadata_to_save.add(p_value);
          pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(), null, p_doc);
          i_updated = true;
          }
        if (i_metadata_to_save != null)
          p_doc.changeMetadata(i_metadata_to_save.toArray(pString.STRINGS_EMPTY_ARRAY));
        // MNAME_PRES is read in steps of two, and only the even-indexed entries serve as keys.
        // Only valid values are written, so a missing or blank key keeps the stored value.
        for(int i=0; i<pMediaLibraryConstants.MNAME_PRES.length; i+=2)
          {
          String i_key = pMediaLibraryConstants.MNAME_PRES[i];
          if (pStaticTraceImpl.isDebugEnabled())
            {
            pStaticTraceImpl.debug("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... ", i_key, "...");
            }
          
          p_value = Objects.toString(p_values.get(i_key),null);
          if (pString.isValid(p_value))
            {
            p_doc.m_data_parent_list.setProperty(p_doc.getID(), i_key, p_value);
            if (!i_report_done)
              {
              i_report_done = true;
              if (p_runnable!=null)
                p_runnable.reportUpdatedObject(p_doc);
              p_doc.putValue("tmp.transaction", p_runnable);
              }
            i_updated = true;
            }
          }
        if (i_updated)
          {
          // Tells the media list once, after all properties are set, then drops the transaction
          // tag.
          p_doc.m_data_parent_list.m_medias.updated(p_doc); // report update
          p_doc.putValue("tmp.transaction", null);
          }
        if (pStaticTraceImpl.isInfoEnabled())
          {
          pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Metadata done.");
          }
        // Retrieve file
        File i_file = p_doc.getFile();
        i_file = pFileUtil.resolveFile(i_file);
        // Now update the media file...
        if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties()) &&
            !pBooleanUtil.convert(p_values.get(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getName())) &&
            !(p_doc instanceof pPictures_PictureFolder) &&
            !(p_doc instanceof pBooks_Media))
          {
          // Only library values are modified
            if (p_values.containsKey("metadata.artwork"))
              {
              File i_saved = pMediaLibraryUtil.saveArtworkToMediaFile(p_values, i_file);
              if (i_saved!=null)
                {
                try
                  {
                  // A failure here is only logged; the library changes made above stay in place.
                  p_doc.getParent().setDefaultThumbnailFile(p_doc, null);
                  p_doc.m_data_parent_list.storeArtwork(p_doc,i_saved);
                  }
                catch (Exception ex)
                  {
                  if (pStaticTraceImpl.isErrorEnabled())
                    pStaticTraceImpl.error("MediaLibrary", "Failed to store artwork: ", i_saved.getAbsolutePath() , ex);
                  }
                }
              }
          }
        else
          {
          // Invoke the media file info manager
          pFileSetMetadata i_service = null;
          if (i_updated)
            {
            // When the document names a tracks file, all values are written there first, and
            // i_file now points to it. The later save, artwork and rename then act on that file.
            String i_tracks_file = Objects.toString(p_doc.getValue("metadata.tracks.file"),null);
            if (pString.isValid(i_tracks_file))
              {
              i_file = new File(i_tracks_file);
              i_file = pFileUtil.resolveFile(i_file);
              i_service = pFileSetMetadata.newInstance(i_file);
              for(String i_pname : p_values.keySet())
                {
                i_service.putValue(i_pname, p_values.get(i_pname));
                }
              if (pStaticTraceImpl.isInfoEnabled())
                {
                pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Save changes info file...");
                }
              i_service.invoke();
              if (pStaticTraceImpl.isInfoEnabled())
                {
                pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Save changes info file... Done.");
                }
              }
            }
          String i_provider = pStringProviders.getDefaultInstance("metadata.provider",false).toString(p_doc);
          // Documents whose provider is iTunes, in any case, are not written here. For others,
          // artwork alone is enough to trigger a save.
          if ( (i_updated || p_values.containsKey("metadata.artwork")) && !pString.equalsIgnoreCase(i_provider,"iTunes") )
            {
            if (pStaticTraceImpl.isInfoEnabled())
              {
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Save info into file...");
              }
            if (i_service!=null)
              {
              i_service = pFileSetMetadata.newInstance(i_file);
              for(String i_pname : i_service.getValues().keySet())
                {
                // The rating is left out of the file unless the configuration enables saving it.
                if (!pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING))
                  if (i_pname.equals("metadata.rating"))
                    continue;
                i_service.putValue(i_pname, i_service.getValues().get(i_pname));
                }
              }
            else
              {
              i_service = pFileSetMetadata.newInstance(i_file);
              for(String i_pname : p_values.keySet())
                {
                if (!pMediaLibrary.this.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED_RATING))
                  if (i_pname.equals("metadata.rating"))
                    continue;
                i_service.putValue(i_pname, p_values.get(i_pname));
                }
              }
           
            // Keys absent from the service are passed with the document's current values, so they
            // travel with the save as unchanged.
            for(String i_key : MNAME_UNCHANGED)
              {
              if (!i_service.contains(i_key))
                i_service.putUnchangedValue(i_key, p_doc.getValue(i_key));
              }
           
            // Do not invoke the media file info manager if metadata is managed by iTunes
            i_service.invoke();
            if (pStaticTraceImpl.isInfoEnabled())
              {
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Save info into file... Done.");
              }
            }
          
          if (p_values.containsKey("metadata.artwork"))
            {
            // If the service has updated the artwork, we do not overwrite
            if (i_service==null || i_service.getValues().containsKey("metadata.artwork"))
              pMediaLibraryUtil.saveArtworkToMediaFile(p_values, i_file);
            p_doc.getParent().setDefaultThumbnailFile(p_doc, null);
            p_doc.m_data_parent_list.prepareArtwork(null, p_doc,p_doc,i_file,null,null);
            }
          }
        
        // A metadata.type key in p_values asks for the type check. A rename that succeeds skips
        // it.
        boolean i_check = p_values.containsKey("metadata.type");
        // Now we might rename the file
        if (p_rename!=null)
          {
          if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Renaming file...");
          
          if (pMediaLibrary.this.m_handler_rename.renameImpl(p_runnable, null, i_file, p_rename ,p_replace))
            i_check = false;
          if (pStaticTraceImpl.isInfoEnabled())
            {
            pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Renaming file... Done.");
            }
          }
        
        // If media type changed, re-add the media again 
        if (i_check)
          {
          // The type is read again from the file through a fresh add transaction. If it changed,
          // the file is added again without playlist files, its actions move to the caller's
          // runnable, and the language step is skipped.
          pRunnable_Add i_transaction = new pRunnable_Add(i_file,null);
          String i_ntype = i_transaction.prepareStringMetaData(i_file, "metadata.type", null);
          if (!pString.equals(i_ntype,i_mtype))
            {
            if (pStaticTraceImpl.isInfoEnabled())
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Re-importing file...");
            pMediaLibrary.this.m_handler_addfiles.addFile(i_transaction,i_file,null,pFlags_AddFiles.DONT_ADD_PLAYLIST_FILES);
            if (p_runnable!=null)
              for(pMediaLibrary_FutureTask.pAction i_action : i_transaction.getActions())
                p_runnable.addAction(i_action);
            if (pStaticTraceImpl.isInfoEnabled())
              {
              pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Re-importing file... Done.");
              }
            return;
            }
          }
        // If language changed then update track list
        if (   (p_values.get("metadata.lang")!=null)
            || (p_values.get("metadata.lang.subtitles")!=null) )
          {
          if (pStaticTraceImpl.isInfoEnabled())
            {
            pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Updating track list (async)...");
            }
          
          new pRunnable_UpdateMetadata().updateDocument(p_doc, new String[]{"metadata.tracks"}, true);

          if (pStaticTraceImpl.isInfoEnabled())
            {
            pStaticTraceImpl.info("MediaLibrary", "Changing metadata for ", p_doc.toString(), "... Updating track list (async)... Done.");
            }
          }
        }
      
      
      /**
       * Applies p_values to a whole group. Unlike the document version, it always reports the
       * group as updated and falls back to downloading artwork given as a File.
       */
      protected void changeMetadataImpl(pRunnable_MediaLibrary p_runnable, final pMediaDocumentGroup p_group, final Map<String, Object> p_values, boolean p_addvalues)
        {      
        // Check if original values are protected
        boolean i_forced = pMediaLibraryConstants.PROP_LIBRARY_SET_METADATA_FORCED.getBoolean(pMediaLibrary.this.getUserProperties());
          
        // Now proceed and update the library
        String i_value_old = null;
        String i_value_new = null;
        pMediaUtil.METADATA_TYPE i_type;
        boolean i_report_done = false;
        for (String i_pname : p_values.keySet())
          {
          i_type = pMediaUtil.METADATA_TYPE.getType(i_pname);
          if (i_type == null)
            continue;
          
          // Read before the change so the "updated." event can carry the old and new values.
          i_value_old = i_type.getProvider().toString(p_group);
          i_value_new = Objects.toString(p_values.get(i_pname),null);
          
          if (!i_forced)
            {
            String i_value = p_group.getProperty(i_type.getLibraryName());
            if ( (i_value!=null) && (i_value_new!=null) && (i_value.equals(i_value_new)) )
              return;
            }
          
          // Process types
          switch (i_type)
            {
            case CONTENT:
            case GENRE:
            case ACTOR:
            case DIRECTOR:
            case WRITER:
            case LANGUAGE:
              {
              if (p_addvalues)
                {
                String i_ovalue = i_type.getProvider().toString(p_group);
                if (pString.isValid(i_ovalue))
                  i_value_new = i_ovalue+"|"+i_value_new;
                }
              String i_value = i_value_new;
              i_value = pStringList.uniqTrim(i_value,'|','|',"(Unknown)");
              i_value = pString.selectValid(i_value.toString(),"(Unknown)");
              i_value_new = i_value;
              break;
              }
            default: break;
            }
          // Update the group
          if (!i_type.getLibraryName().equals(i_type.getID()))
            {
            if (pString.isValid(i_value_new))
              p_group.setProperty(i_type.getLibraryName(), i_value_new);
            else
              p_group.setProperty(i_type.getLibraryName(), "(Unknown)");
            }
          p_group.setProperty(i_type.getID(), i_value_new);
          // Report the updated object
          if (!i_report_done)
            {
            i_report_done = true;
            if (p_runnable!=null)
              p_runnable.reportUpdatedObject(p_group);
            p_group.putValue("tmp.transaction", p_runnable);
            }
          // The detailed event fires only when the value really changed. The update id event below
          // fires for every recognised key.
          if (!pString.equals(i_value_old,i_value_new))
            pMediaLibrary.this.firePropertyChange( "updated."+i_type.getID(), null, new PropertyChangeEvent(p_group,i_type.getID(),i_value_old,i_value_new));
          pMediaLibrary.this.firePropertyChange(i_type.getUpdateID(), null, p_group);
          }
        // Now store the string metadata
        for(int i=0; i<pMediaLibraryConstants.MNAME_PRES.length; i+=2)
          {
          String i_key = pMediaLibraryConstants.MNAME_PRES[i];
          i_value_new = Objects.toString(p_values.get(i_key),null);
          i_value_old = Objects.toString(p_group.getValue(i_key),null);
          p_group.setProperty(i_key,i_value_new);
          if (!i_report_done)
            {
            i_report_done = true;
            if (p_runnable!=null)
              p_runnable.reportUpdatedObject(p_group);
            p_group.putValue("tmp.transaction", p_runnable);
            }
          }
        // Report group updated
        p_group.getParentList().m_medias.updated(p_group); // Report update
        p_group.putValue("tmp.transaction", null);
        // Check if the library must be updated
        boolean i_artwork_done = false;
        // When saving is off and the group is neither pictures nor books, only artwork goes to the
        // group folder. A null folder or an unsaved artwork leaves i_artwork_done false for the
        // fallback below.
        if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_ENABLED.getBoolean(pMediaLibrary.this.getUserProperties()) &&
            !(p_group instanceof pPictures_Group) &&
            !(p_group instanceof pBooks_Group))
          {
          if (p_values.containsKey("metadata.artwork"))
            {
            File i_folder = p_group.resolveFolder();
            if (i_folder!=null)
              {
              File i_saved = pMediaLibraryUtil.saveArtworkToMediaFile(p_values, i_folder);
              if (i_saved!=null)
                {
                p_group.getParentList().updateArtwork(p_group, i_folder);
                i_artwork_done = true;
                }
              }
            }
          }
        else
          {
          // Else update the media
          File i_folder = p_group.resolveFolder();
          if (i_folder!=null)
            {
            // Every key in p_values goes to the folder's metadata service, recognised or not.
            pFileSetMetadata i_service = pFileSetMetadata.newInstance(i_folder);
            for(String i_pname : p_values.keySet())
              {
              i_service.putValue(i_pname, p_values.get(i_pname));
              }
            i_service.invoke();
            if (p_values.containsKey("metadata.artwork"))
              {
              // If the service has not updated the artwork, we do overwritten it
              if (i_service.getValues().containsKey("metadata.artwork"))
                pMediaLibraryUtil.saveArtworkToMediaFile(p_values, i_folder);
              else
                i_artwork_done = true;
              p_group.getParentList().updateArtwork(p_group, i_folder);
              i_artwork_done = true;
              }
            }
          }
        // Now update artwork
        if ( p_values.containsKey("metadata.artwork") && !i_artwork_done )
          {
          Object i_file  =  p_values.get("metadata.artwork");
          if (i_file instanceof File)
            {
            pMediaLibrary.this.m_handler_update.downloadArtworkImage(p_group,new pImageURIDocument(((File)i_file).toURI()));
            }
          }
        }
      }
    }
  
  }
