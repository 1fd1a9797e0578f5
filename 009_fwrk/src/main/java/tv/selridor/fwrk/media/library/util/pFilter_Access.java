/*
 * Filters media library objects against two deny lists kept as playlists in the library under the
 * group key: a document playlist in "playlists.medias" and a group playlist in
 * "group.playlists.medias" named after the key. accept rejects a document that is listed or that
 * sits in a listed group, rejects a listed group, and rejects a group of groups only when all its
 * children are listed. The add methods create a missing list on demand, and add and remove lock
 * the library and save it after changing a list; lastModified reports the newer of the two lists.
 * After dispose, the library and key are gone and the methods that use them can no longer run.
 */
package tv.selridor.fwrk.media.library.util;

import java.util.Iterator;

import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibrary.pGroupKey;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObject;

public class pFilter_Access
implements pFilter, pHasLastModified, pObject.pCanDispose {

	/**
	 * Category used for every error trace in this class.
	 */
	public static final String TRACE_PREFIX = "FilterAccess";

	private pMediaLibrary m_data_library;
	/**
	 * Stored only for getUsername; accept and the list methods never read it.
	 */
	private String m_data_username;
	private pGroupKey m_key;

	public pFilter_Access(pMediaLibrary p_library, String p_username, pGroupKey p_key)
	{
		super();
		m_data_library = p_library;
		m_data_username = p_username;
		m_key = p_key;
	}
	@Override
	public void dispose()
	{
		m_data_library = null;
		m_key = null;
	}

	public pMediaLibrary getMediaLibrary()
	{
		return m_data_library;
	}
	public String getUsername()
	{
		return m_data_username;
	}
	public pMediaLibrary.pGroupKey getGroupKey()
	{
		return m_key;
	}

	public pMediaLibrary.pMediaDocumentGroupGroup getGroupList()
	{
		// Looked up by the key's name, while the document list below is looked up by the key
		// itself.
		return getMediaLibrary().getMediaDocumentGroupGroup("group.playlists.medias", getGroupKey().getName());
	}
	public pMediaDocumentGroup getDocumentList()
	{
		return getMediaLibrary().getMediaDocumentGroup("playlists.medias", getGroupKey());
	}

	@Override
	public boolean accept(Object p_object)
	{
		pMediaDocumentGroupGroup i_ggroup_deny;

		// Read once here and used for the group and group-of-groups checks; a document reaches the
		// group list again through the recursive accept calls.
		i_ggroup_deny = getMediaLibrary().getMediaDocumentGroupGroup("group.playlists.medias", m_key.getName());
		// Until the group deny list exists, only documents in the document deny list are
		// rejected.
		if (i_ggroup_deny == null && !(p_object instanceof pMediaDocument))
			return true;
		if (p_object instanceof pMediaDocument)
		{
			pMediaDocumentGroup i_group;

			// A document is rejected as soon as any group that holds it is on the group deny list,
			// before the document deny list is checked.
			for(Iterator iterator=getMediaLibrary().getMediaDocumentGroups((pMediaDocument)p_object).iterator(); iterator.hasNext(); )
			{
				i_group = (pMediaDocumentGroup)iterator.next();
				if (!accept(i_group))
					return false;
			}
			{
				pMediaDocumentGroup i_group_deny;

				i_group_deny = getMediaLibrary().getMediaDocumentGroup("playlists.medias", m_key);
				if (i_group_deny == null)
					return true;
				else if (i_group_deny.contains((pMediaDocument)p_object))
					return false;
				else
					return true;
			}
		}
		else if (p_object instanceof pMediaDocumentGroup)
		{
			if (i_ggroup_deny.contains((pMediaDocumentGroup)p_object))
				return false;
			else
				return true;
		}
		else if (p_object instanceof pMediaDocumentGroupGroup)
		{
			Object i_ggchild;
			int i_denied;

			i_denied = 0;
			// Only children that are document groups can be counted as denied: with 3 group
			// children of which 2 are listed the object is accepted, and with all 3 listed it is
			// rejected.
			for(Iterator iterator=((pMediaDocumentGroupGroup)p_object).values().iterator(); iterator.hasNext(); )
			{
				i_ggchild = iterator.next();
				if (i_ggchild instanceof pMediaDocumentGroup &&
					i_ggroup_deny.contains((pMediaDocumentGroup)i_ggchild))
					i_denied++;
			}
			// An empty group of groups has size 0 and 0 denied children, so it is rejected.
			if (i_denied == ((pMediaDocumentGroupGroup)p_object).size())
				return false;
			else
				return true;
		}
		else
			return true;
	}

	public void createDocumentList()
	{
		pMediaLibrary i_library;
		pMediaDocumentGroup i_group_deny;

		i_library = getMediaLibrary();
		// Locking the library keeps two callers from both finding the list missing and creating it
		// twice; unlike createGroupList, no save is called here.
		synchronized(i_library)
		{
			i_group_deny = i_library.getMediaDocumentGroup("playlists.medias", m_key);
			if (i_group_deny == null)
			{
				try
				{
					i_group_deny = i_library.addNewPlaylist(m_key.getName(), pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PRIVATE);
				}
				catch (Exception ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create playlist: ", m_key.getName(), ex);
				}
			}
		}
	}
	public void createGroupList()
	{
		pMediaLibrary i_library;
		pMediaDocumentGroupGroup i_ggroup_deny;

		i_library = getMediaLibrary();
		synchronized(i_library)
		{
			i_ggroup_deny = i_library.getMediaDocumentGroupGroup("group.playlists.medias", m_key.getName());
			if (i_ggroup_deny == null)
			{
				try
				{
					i_ggroup_deny = i_library.addNewGroupPlaylist(m_key.getName());
					// The new group list is marked private with owner $admin before the library is
					// saved.
					i_ggroup_deny.setProperty("metadata.library.private", "true");
					i_ggroup_deny.setProperty("metadata.library.owner", "$admin");
					i_library.save();
				}
				catch (Exception ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create playlist: ", m_key.getName(), ex);
				}
			}
		}
	}
	public boolean add(pMediaDocument p_doc)
	{
		pMediaLibrary i_library;
		pMediaDocumentGroup i_group_deny;

		i_library = getMediaLibrary();
		synchronized(i_library)
		{
			i_group_deny = i_library.getMediaDocumentGroup("playlists.medias", m_key);
			if (i_group_deny == null)
			{
				try
				{
					// A failure to create the missing list is logged and reported as false, and
					// nothing is added.
					i_group_deny = i_library.addNewPlaylist(m_key.getName(), pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PRIVATE);
				}
				catch (Exception ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create playlist: ", m_key.getName(), ex);
					return false;
				}
			}
			i_group_deny.addElement(p_doc);
			i_library.save();
			return true;
		}
	}
	public boolean contains(pMediaDocument p_doc)
	{
		pMediaDocumentGroup i_group_deny;

		i_group_deny = getMediaLibrary().getMediaDocumentGroup("playlists.medias", m_key);
		if (i_group_deny == null)
			return false;
		else
			return i_group_deny.contains(p_doc);
	}
	public boolean remove(pMediaDocument p_doc)
	{
		pMediaLibrary i_library;
		pMediaDocumentGroup i_group_deny;

		i_library = getMediaLibrary();
		synchronized(i_library)
		{
			i_group_deny = i_library.getMediaDocumentGroup("playlists.medias", m_key);
			// With no list the document is already not denied, so removal counts as done and
			// nothing is saved.
			if (i_group_deny == null)
				return true;
			else
			{
				boolean i_result;

				i_result = i_group_deny.removeElement(p_doc);
				i_library.save();
				return i_result;
			}
		}
	}
	public boolean add(pMediaDocumentGroup p_group)
	{
		pMediaLibrary i_library;
		pMediaDocumentGroupGroup i_ggroup_deny;

		i_library = getMediaLibrary();
		synchronized(i_library)
		{
			i_ggroup_deny = i_library.getMediaDocumentGroupGroup("group.playlists.medias", m_key.getName());
			if (i_ggroup_deny == null)
			{
				try
				{
					// Created with the same private flag and $admin owner as in createGroupList,
					// but saved only once, after the group is added.
					i_ggroup_deny = i_library.addNewGroupPlaylist(m_key.getName());
					i_ggroup_deny.setProperty("metadata.library.private", "true");
					i_ggroup_deny.setProperty("metadata.library.owner", "$admin");
				}
				catch (Exception ex)
				{
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create playlist: ", m_key.getName(), ex);
					return false;
				}
			}
			i_ggroup_deny.addElement(p_group);
			i_library.save();
			return true;
		}
	}
	public boolean contains(pMediaDocumentGroup p_group)
	{
		pMediaDocumentGroupGroup i_ggroup_deny;

		i_ggroup_deny = getMediaLibrary().getMediaDocumentGroupGroup("group.playlists.medias", m_key.getName());
		if (i_ggroup_deny == null)
			return false;
		else
			return i_ggroup_deny.contains(p_group);
	}
	public boolean remove(pMediaDocumentGroup p_group)
	{
		pMediaLibrary i_library;
		pMediaDocumentGroupGroup i_ggroup_deny;

		i_library = getMediaLibrary();
		synchronized(i_library)
		{
			i_ggroup_deny = i_library.getMediaDocumentGroupGroup("group.playlists.medias", m_key.getName());
			if (i_ggroup_deny == null)
				return true;
			else
			{
				boolean i_result;

				i_result = i_ggroup_deny.removeElement(p_group);
				i_library.save();
				return i_result;
			}
		}
	}

	public long lastModified()
	{
		pMediaDocumentGroupGroup i_ggroup;
		pMediaDocumentGroup i_group;

		i_ggroup = getGroupList();
		i_group = getDocumentList();
		// A missing list counts as 0, so when only the document list exists its time is returned.
		return Math.max(i_ggroup==null?0:i_ggroup.lastModified(),
						i_group==null?0:i_group.lastModified());
	}
	public void updated()
	{
	}
}
