/*
 * Keeps a genre grouping in step with a list of media document groups, filing each group under one
 * genre group per name in its genre string split on '|'. The strings last used for each group are
 * stored as properties keyed by list ID plus group ID, one under the library name and one under
 * the async ID. This lets removal find the same genre groups later. added files a group, removed
 * unfiles it and deletes genre groups left empty, and updated drops stale memberships and then
 * calls added.
 */
package tv.selridor.fwrk.media.library;

import java.util.ArrayList;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroup;
import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocumentGroupGroupList_Genres;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

final class pGenresListListener implements pSimpleListListener
{
	@Override
	public void added(pSimpleList p_list, Object p_value)
		{
		// Events the genre list does not accept, and values that are not document groups, are
		// ignored.
		if (!genres.acceptEvent(p_value))
			return;
		if (!(p_value instanceof pMediaDocumentGroup))
			return;
		pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_value;
		String i_libname = genres.m_metadata_type.getLibraryName();
		// The genre string comes from the default string provider for the library name, and the
		// async genres come from the group's value under the async ID.
		String i_new = pStringProviders.getDefaultInstance(i_libname, false).toString(i_group);
		String i_anew = pString.valueOf(i_group.getValue(genres.m_metadata_type.getAsyncID()), null);
		String i_gid = pStringUtil.concat(i_group.getListID(), ".", i_group.getID());
		// Both strings are saved before filing so that removed and updated can later tell which
		// genre groups hold this group.
		genres.setProperty(i_gid, i_libname, i_new);
		genres.setProperty(i_gid, genres.m_metadata_type.getAsyncID(), i_anew);
		pListUtil.pListIterator<String> i_genres = pStringTrimTokenizer.split(i_new, '|');
		pListUtil.pListIterator<String> i_agenres = pStringTrimTokenizer.split(i_anew, '|');
		// Async genres replace the primary ones only when the primary string gives no token or
		// just UNKNOWN and async is enabled. For example, a primary string equal to UNKNOWN with
		// async Comedy|Drama files the group under Comedy and Drama.
		if ((i_genres.size() < 1 || (i_genres.size() == 1 && i_genres.get(0).equals(pMediaUtil.UNKNOWN))) && genres.m_flag_async_enabled)
		{
			// use async groups instead
			int i_len = i_agenres.size();
			for (int i = 0; i < i_len; i++)
			{
				genres.addSystemNewGroupGroup(i_group, i_agenres.get(i));
			}
			// With no async tokens either, the group is filed under UNKNOWN.
			if (i_len == 0)
				genres.addSystemNewGroupGroup(i_group, pMediaUtil.UNKNOWN);
		}
		else if (pString.isValid(i_new))
		{
			// A primary string such as Action|Drama files the group under Action and under Drama.
			for (int i = 0, ii = i_genres.size(); i < ii; i++)
			{
				genres.addSystemNewGroupGroup(i_group, i_genres.get(i));
			}
		}
		else if (genres.m_flag_async_enabled)
		{
			// Reached only when the primary string fails pString.isValid.
			for (int i = 0, ii = i_agenres.size(); i < ii; i++)
			{
				genres.addSystemNewGroupGroup(i_group, i_agenres.get(i));
			}
		}
		}

	public void cleared(pSimpleList p_list)
		{
		}

	public void closed(pSimpleList p_list)
		{
		}

	@Override
	public void removed(pSimpleList p_list, Object p_value)
		{
		if (!genres.acceptEvent(p_value))
			return;
		if (!(p_value instanceof pMediaDocumentGroup))
			return;
		pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_value;
		String i_prop_id = pStringUtil.concat(i_group.getListID(), ".", i_group.getID());
		String i_libname = genres.m_metadata_type.getLibraryName();
		// The stored primary genre string lists the genre groups to leave; null means nothing was
		// stored for this group.
		String i_token, i_old = genres.getProperty(i_prop_id, i_libname);
		if (i_old != null)
		{
			pMediaDocumentGroupGroup i_ggroup;
			ArrayList<pMediaDocumentGroupGroup> i_emptys = null;
			i_token = null;
			// One-element cursor that nextToken advances through the string between calls.
			int[] i_data = new int[1];
			while ((i_token = pStringTrimTokenizer.nextToken(i_old, '|', i_data)) != null)
			{
				i_ggroup = genres.get(i_token);
				if (i_ggroup != null)
				{
					i_ggroup.removeElement(i_group);
					if (i_ggroup.empty())
					{
						if (i_emptys == null)
							i_emptys = new ArrayList<>(1);
						i_emptys.add(i_ggroup);
					}
				}
			}
			// Empty genre groups are deleted after the token loop, through the group's library.
			// The stored string is then blanked rather than removed.
			if (i_emptys != null)
				for (pMediaDocumentGroupGroup i_ggroup2 : i_emptys)
				{
					genres.remove(pMediaDocumentGroup.getRunnableMediaLibrary(i_group), i_ggroup2);
				}
			genres.setProperty(i_prop_id, i_libname, "");
		}
		// The same cleanup runs for the genres stored under the async ID.
		i_old = genres.getProperty(i_prop_id, genres.m_metadata_type.getAsyncID());
		if (i_old != null)
		{
			pMediaDocumentGroupGroup i_ggroup;
			ArrayList<pMediaDocumentGroupGroup> i_emptys = null;
			i_token = null;
			int[] i_data = new int[1];
			while ((i_token = pStringTrimTokenizer.nextToken(i_old, '|', i_data)) != null)
			{
				i_ggroup = genres.get(i_token);
				if (i_ggroup != null)
				{
					i_ggroup.removeElement(i_group);
					if (i_ggroup.empty())
					{
						if (i_emptys == null)
							i_emptys = new ArrayList<>(1);
						i_emptys.add(i_ggroup);
					}
				}
			}
			if (i_emptys != null)
				for (pMediaDocumentGroupGroup i_ggroup2 : i_emptys)
				{
					genres.remove(pMediaDocumentGroup.getRunnableMediaLibrary(i_group), i_ggroup2);
				}
			genres.setProperty(i_prop_id, genres.m_metadata_type.getAsyncID(), "");
		}

		// do for all first grouplevel groups
		ArrayList<pMediaDocumentGroupGroup> i_emptys = null;
		// A final sweep over every top-level genre group removes this group even where no stored
		// string named it. Deletion waits until the walk ends so the list is not changed while it
		// is iterated.
		for (Object i_obj : genres.getList().getObjectList())
		{
			if (i_obj instanceof pMediaDocumentGroupGroup)
			{
				pMediaDocumentGroupGroup i_ggroup = (pMediaDocumentGroupGroup) i_obj;
				i_ggroup.removeElement(i_group);
				if (i_ggroup.empty())
				{
					if (i_emptys == null)
						i_emptys = new ArrayList<>(1);
					i_emptys.add(i_ggroup);
				}
			}
		}
		if (i_emptys != null)
			for (pMediaDocumentGroupGroup i_ggroup2 : i_emptys)
			{
				genres.remove(pMediaDocumentGroup.getRunnableMediaLibrary(i_group), i_ggroup2);
			}
		}

	/**
	 * Compares the stored genre strings with a freshly computed one. Groups with no elements are
	 * skipped, so their stored genres stay as they were.
	 */
	public void updated(pSimpleList p_list, Object p_value)
		{
		if (!(p_value instanceof pMediaDocumentGroup))
			return;
		if (((pMediaDocumentGroup) p_value).size() < 1) // skip empty groups
			return;
		pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_value;
		String i_libname = genres.m_metadata_type.getLibraryName();
		String i_gid = pStringUtil.concat(i_group.getListID(), ".", i_group.getID());
		pListUtil.pListIterator<String> i_old = pStringTrimTokenizer.split(genres.getProperty(i_gid, i_libname), '|');
		pListUtil.pListIterator<String> i_aold = pStringTrimTokenizer.split(genres.getProperty(i_gid, genres.m_metadata_type.getAsyncID()), '|');
		// Old async names are also tested against this new primary list, not against a new async
		// one.
		pListUtil.pListIterator<String> i_new = pStringTrimTokenizer.split(pStringProviders.getDefaultInstance(i_libname, false).toString(i_group), '|');

		int i, i_len;
		String i_name;
		pMediaDocumentGroupGroup i_ggroup;
		pArrayListUtil.pArraySet<pMediaDocumentGroupGroup> i_emptys = null;

		// search old groups not in new list and remove them
		for (i = 0, i_len = i_old.size(); i < i_len; i++)
		{
			i_name = i_old.get(i);
			// Names still present are kept, so the group stays in those genre groups.
			if (i_new.contains(i_name))
				continue;
			i_ggroup = genres.get(i_name);
			if (i_ggroup != null)
			{
				i_ggroup.removeElement(i_group);
				if (i_ggroup.empty())
				{
					if (i_emptys == null)
						i_emptys = new pArrayListUtil.pArraySet<>();
					i_emptys.add(i_ggroup);
				}
			}
		}

		// first remove any UNKNOWN, if a new group exists those are added later.
		i_ggroup = genres.get(pMediaUtil.UNKNOWN);
		// UNKNOWN membership is always dropped here; added restores it if the group still has no
		// genres.
		if (i_ggroup != null)
		{
			i_ggroup.removeElement(i_group);
			if (i_ggroup.empty())
			{
				if (i_emptys == null)
					i_emptys = new pArrayListUtil.pArraySet<>();
				i_emptys.add(i_ggroup);
			}
		}

		// search async old groups not in new list and remove them
		for (i = 0, i_len = i_aold.size(); i < i_len; i++)
		{
			i_name = i_aold.get(i);
			if (i_new.contains(i_name))
				continue;
			i_ggroup = genres.get(i_name);
			if (i_ggroup != null)
			{
				i_ggroup.removeElement(i_group);
				if (i_ggroup.empty())
				{
					if (i_emptys == null)
						i_emptys = new pArrayListUtil.pArraySet<>();
					i_emptys.add(i_ggroup);
				}
			}
		}

		// Empty genre groups from all three passes are deleted together, before added re-files the
		// group under its current genres.
		if (i_emptys != null)
		{
			for (i = 0, i_len = i_emptys.size(); i < i_len; i++)
				genres.remove(
						pMediaDocumentGroup.getRunnableMediaLibrary(i_group),
						i_emptys.get(i));
		}

		// add all new groups
		added(p_list, p_value);
		}

	// attributes
	final pMediaDocumentGroupGroupList_Genres genres;

	// constructors
	pGenresListListener(pMediaDocumentGroupGroupList_Genres genres)
		{
		this.genres = genres;
		}
}
