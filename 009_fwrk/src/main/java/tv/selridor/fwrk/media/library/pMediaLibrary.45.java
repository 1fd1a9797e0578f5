package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.concurrent.util.pThread;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.reflect.util.pArrayUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
	protected pMediaDocumentGroupList 	m_pictures_groups;
	
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	private pHandler_AddFiles m_handler_addfiles = new pHandler_AddFiles();
	pHandler_Update m_handler_update = new pHandler_Update();
	
	public class pRunnable_Add extends pRunnable_MediaLibrary
	{
		private pMetadataConfig m_config = new pMetadataConfig();
		private ArrayList<pMediaDocumentGroup> m_new_picture_groups = new ArrayList<>();
		private pFlags_AddFiles m_flags = pFlags_AddFiles.ADD_PLAYLIST_FILES; 

		@Override
		public void run()
		{
			long i_start = System.currentTimeMillis();
			try
			{
				// The first data element is a File, a File[] or a List of File; the optional
				// second element is a read-only metadata map, and anything else there is ignored.
				Object i_obj = getData()[0];
				pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata = 
						(getData().length > 1 && getData()[1] instanceof pMapUtil.pReadOnlyMap) ?
						(pMapUtil.pReadOnlyMap)getData()[1] : null;
				
				if (i_obj instanceof File)
					m_handler_addfiles.addFile(this, (File)i_obj, i_metadata, m_flags);

				if (i_obj instanceof File[])
				{
					for (File i_file : (File[])i_obj)
					{
						m_handler_addfiles.addFile(this, i_file, i_metadata, m_flags);
						// Abort is checked after each file, so the current file always finishes;
						// the grouping and save below still run after an abort.
						if (pThread.isAborted(this))
							break;
					}
				}
				
				if (i_obj instanceof List)
				{
					for (File i_file : (List<File>)i_obj)
					{
						m_handler_addfiles.addFile(this, i_file, i_metadata, m_flags);
						if (pThread.isAborted(this))
							break;
					}
				}
				
				// The metadata config is only consulted while files are added, so it is cleared
				// once all of them are done.
				m_config.clear();
				
				// Fold newly created single-document picture groups into their existing parent group
				synchronized (pMediaLibrary.this)
				{
					for (pMediaDocumentGroup i_group : m_new_picture_groups)
					{
						// Only groups holding exactly one document and no child groups are folded.
						// A group named "a/b" whose single document is "b" moves that document
						// into the existing group "a" and is removed.
						if (i_group.size() == 1 && i_group.getChildren().size() == 0)
						{
							String i_parent_name = dirname(i_group.getName());
							String i_doc_name = basename(i_group.getName());
							if (i_parent_name.length() > 0 && i_doc_name.length() > 0)
							{
								pMediaDocument i_doc = (pMediaDocument)i_group.elementAt(0);
								pGroupKey i_key = new pGroupKey(pMediaLibrary.this, i_parent_name, "");
								pMediaDocumentGroup i_parent = m_pictures_groups.get(i_key);
								if (i_parent != null && i_doc != null && i_doc.getName().equals(i_doc_name))
								{
									m_handler_update.moveToGroupImpl(this, i_doc, i_parent);
									m_pictures_groups.remove(this, i_group);
								}
							}
						}
					}
				}
				// Cleared so a later run of this task does not fold the same groups again.
				m_new_picture_groups.clear();
				
				save();
				
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
			}
			long i_end = System.currentTimeMillis();
			if (pStaticTraceImpl.isInfoEnabled())
				pStaticTraceImpl.info("MediaLibrary", "Library update completed (in ", pString.toString(i_end - i_start), "ms).");
		}

		public pMediaLibrary_FutureTask execute()
		{
			return m_handler_threads.start(this, 3);
		}

		public void cacheNewPictureGroup(pMediaDocumentGroup i_group)
		{
			m_new_picture_groups.add(i_group);
		}

		private String prepareStringMetaData(Object p_file, String p_name, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
		{
			// Non-string results, such as the author folder URI, are turned into strings here;
			// null stays null.
			return pString.valueOf(prepareObjectMetaData(p_file, p_name, p_metadata), null);
		}

		private Object prepareObjectMetaData(Object p_file, String p_name, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
		{
			String i_sresult = null;
			if (p_file != null)
			{
				if (p_metadata != null)
				{
					Object i_result = p_metadata.get(p_name);
					if (i_result != null)
						i_sresult = i_result.toString();
				}
				
				if (i_sresult == null)
					i_sresult = pStringProviders.getDefaultInstance(p_name, false).toString(p_file);

				if (i_sresult != null)
				{
					// With the iTunes provider or an over-read name, the value found so far is
					// kept only as a fallback, and the config, folder and file-name rules below
					// get the first say.
					boolean i_overread = (pString.equalsIgnoreCase(getProvider(), "iTunes")
						|| pArrayUtil.contains(pMediaLibraryConstants.MNAME_OVERREAD, p_name));
					if (!i_overread)
						return i_sresult;
				}
			}
			
			if (p_file instanceof File)
			{
				Object i_obj = m_config.getMetadata((File)p_file, p_name);
				String i_value = Objects.toString(i_obj, null);
				if (pString.isValid(i_value))
				{
					// Pairs of (name, value) whose configured value is to be ignored
					boolean i_ignore = false;
					// The ignored-values array is read as (name, value) pairs, so its length must
					// be even.
					for (int i = 0; i < pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES.length; i += 2)
					{
						if (p_name.equals(pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES[i]) &&
								i_value.equals(pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES[i + 1]))
						{
							i_ignore = true;
							break;
						}
					}
					if (!i_ignore)
						return i_obj;
				}
				
				// The author is the folder directly below an "=Authors" ancestor folder
				if (p_name.equals("metadata.author"))
				{
					File i_parent = ((File)p_file).getParentFile();
					File i_parent2 = (File)p_file;
					// The second variable trails one level below the first, so it ends on the
					// child of "=Authors". Example: for /m/=Authors/A/b/f.pdf the URI of
					// /m/=Authors/A is returned.
					while (i_parent != null)
					{
						if (i_parent.getName().equalsIgnoreCase("=Authors"))
							return i_parent2.toURI();
						
						i_parent = i_parent.getParentFile();
						i_parent2 = i_parent2.getParentFile();
					}
				}
				
				// Defaults from the file name apply only when nothing was found, or when the title
				// found is just the bare file name.
				if (i_sresult == null || (p_name.equals("metadata.title") && i_sresult.equals(((File)p_file).getName())))
				{
					if (p_name.equals("metadata.title"))
					{
						i_sresult = pMovies_Media.getDefaultTitle(((File)p_file));
						if (!pString.isValid(i_sresult))
							i_sresult = pTVShows_Episode.getDefaultTitle(((File)p_file));
					}

					if (p_name.equals("metadata.year"))
						i_sresult = pMovies_Media.getDefaultYear(((File)p_file));

					if (p_name.equals("metadata.show"))
						i_sresult = pTVShows_Episode.getDefaultTVShow(((File)p_file));

					if (p_name.equals("metadata.season"))
						i_sresult = pTVShows_Episode.getDefaultSeason(((File)p_file));

					if (p_name.equals("metadata.tv.episode"))
						i_sresult = pTVShows_Episode.getDefaultEpisode(((File)p_file));

					if (p_name.equals("metadata.tv.episode.id"))
						i_sresult = pTVShows_Episode.getDefaultEpisodeID(((File)p_file));

					// Picture folders are checked before the TV show hints; if neither matches,
					// the type stays as found, possibly null.
					if (p_name.equals("metadata.type"))
					{
						String i_type_pictures = pMediaLibraryConstants.getTypesForPictureFolders()[0];
						if (pMediaUtil.FILTER_PICTURE_FOLDER.accept((File)p_file))
							return i_type_pictures;

						String i_type_tvshow = pMediaLibraryConstants.getTypesForTVShowMedias()[0];
						if (pString.isValid(pTVShows_Episode.getDefaultTVShow((File)p_file)))
							return i_type_tvshow;
						if (pString.isValid(pTVShows_Episode.getDefaultSeason((File)p_file)))
							return i_type_tvshow;
						if (pString.isValid(pTVShows_Episode.getDefaultEpisode((File)p_file)))
							return i_type_tvshow;
						if (pString.isValid(pTVShows_Episode.getDefaultEpisodeID((File)p_file)))
							return i_type_tvshow;
					}
				}
			}
			return i_sresult;
		}
	}
	
	public static abstract class pRunnable_MediaLibrary extends pSwingUtil.pRunnable implements pHasSequencingID
	{
		private String m_data_username;
		private String m_data_seqid;

		public pRunnable_MediaLibrary(String p_username, Object p_target, Object[] p_data)
		{
			super(p_data);
			m_data_username = p_username;
			// The sequencing ID stays null unless the target provides one.
			if (p_target instanceof pHasSequencingID)
				m_data_seqid = ((pHasSequencingID)p_target).getSequencingID();
		}

		public String getUserName()
		{
			return m_data_username;
		}

		@Override
		public String getSequencingID()
		{
			return m_data_seqid;
		}
		
		@Override
		public abstract void run();

		/**
		 * Action codes: 0 is created, 1 is updated, 2 is removed.
		 */
		public void reportCreatedObject(Object p_doc)
		{
			addAction(new pMediaLibrary_FutureTask.pAction(0, p_doc));
		}

		public void reportUpdatedObject(Object p_doc)
		{
			addAction(new pMediaLibrary_FutureTask.pAction(1, p_doc));
		}

		public void reportRemovedObject(Object p_doc)
		{
			addAction(new pMediaLibrary_FutureTask.pAction(2, p_doc));
		}

		public List<pMediaLibrary_FutureTask.pAction> getActions()
		{
			// Output slot 0 holds the action list; it is created on first use, and this method and
			// addAction share it.
			Object i_out = getOutputData(0);
			if (i_out == null)
				setOutputData(i_out = new ArrayList<pMediaLibrary_FutureTask.pAction>());
			return (ArrayList<pMediaLibrary_FutureTask.pAction>)i_out;
		}

		public void addAction(pMediaLibrary_FutureTask.pAction p_action)
		{
			Object i_out = getOutputData(0);
			if (i_out == null)
				setOutputData(i_out = new ArrayList<pMediaLibrary_FutureTask.pAction>());
			ArrayList<pMediaLibrary_FutureTask.pAction> i_docs = (ArrayList<pMediaLibrary_FutureTask.pAction>)i_out;
			i_docs.add(p_action);
		}
	}

	private class pRunnable_UpdateMetadata extends pSwingUtil.pRunnable
	{
		private String[] m_data_listids = { 
			"movies.medias",
			"tvshows.medias",
			"music.medias",
			"homevideos.medias"
		};
		private String[] m_data_valueids = { 
			"metadata.bitrate.video",
			"metadata.tracks",
			"metadata.chapters.json"
		};
		private boolean m_flag_forced = false;
		
		public pRunnable_UpdateMetadata()
		{
			super(null);
			setTitle("Update missing data");
		}
		
		@Override
		public void run()
		{
			try
			{
				// A forced run always saves, even if no document changed.
				boolean i_save = m_flag_forced;
				for (String i_id : m_data_listids)
				{
					pSimpleList i_list = getList(i_id);
					for (Object i_obj : i_list.getObjectList())
					{
						if (i_obj instanceof pMediaDocument)
						{
							if (updateDocument((pMediaDocument)i_obj, m_data_valueids, m_flag_forced))
								i_save = true;
						}
					}
				}
				if (i_save)
					save();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
			}
			pStaticTraceImpl.info("MediaLibrary", "Library update completed.");
		}

		public boolean updateDocument(pMediaDocument p_doc, String[] p_valueids, boolean p_force)
		{
			boolean i_save = false;
			File i_file = p_doc.getResolvedFile();
			if (i_file == null)
				return false;

			String i_value = null;
			for (String i_vid : p_valueids)
			{
				// The current value is read from the parent's property table by document ID, so
				// the document must have a parent.
				i_value = p_doc.getParent().getProperty(p_doc.getID(), i_vid);
				if (p_force || !pString.isValid(i_value))
				{
					if (pStaticTraceImpl.isInfoEnabled())
						pStaticTraceImpl.info("MediaLibrary", "Updating data: ", i_vid, ": ", i_file.getAbsolutePath());
					i_value = pStringProviders.getDefaultInstance(i_vid, false).toString(i_file);
					// Only valid provider results are stored, so a failed lookup leaves the old
					// value in place.
					if (pString.isValid(i_value))
					{
						p_doc.setProperty(i_vid, i_value);
						i_save = true;
					}
				}
			}
			return i_save;
		}		
	}
}
