/*
 * Keeps genre group-groups in step with a list of pMediaDocumentGroup objects by listening to its
 * add, remove and update events. added() renders each group's genres with the string provider for
 * the metadata type's library name and reads its async-ID value. It stores both strings as owner
 * properties keyed "listID.ID", then files the group under one group-group per '|'-separated
 * genre. removed() and updated() read those stored properties back to find the memberships to
 * undo, so added() must have stored them first. Group-groups left empty are removed from the
 * owner.
 */
package tv.selridor.fwrk.media.library;

import java.util.ArrayList;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

class pMediaLibrary$pMediaDocumentGroupGroupList_Genres$1 implements pSimpleListListener
{

	/**
	 * Enclosing genre group-group list. It supplies the event filter, metadata type, async flag,
	 * property store and group-group lookup that the handlers use.
	 */
	final pMediaLibrary.pMediaDocumentGroupGroupList_Genres owner;

	pMediaLibrary$pMediaDocumentGroupGroupList_Genres$1(final pMediaLibrary.pMediaDocumentGroupGroupList_Genres owner)
	{
		super();
		this.owner = owner;
	}

	public void added(final pSimpleList p_list, final Object p_value)
	{
		if (!owner.acceptEvent(p_value))
		{
			return;
		}
		if (!(p_value instanceof pMediaLibrary.pMediaDocumentGroup))
		{
			return;
		}
		final pMediaLibrary.pMediaDocumentGroup i_group = (pMediaLibrary.pMediaDocumentGroup) p_value;
		final String i_libname = owner.m_metadata_type.getLibraryName();
		final String i_new = pStringProviders.getDefaultInstance(i_libname, false).toString(i_group);
		final String i_anew = pString.valueOf(i_group.getValue(owner.m_metadata_type.getAsyncID()), null);
		// Both strings are stored under "listID.ID" so that removed() and updated() can later find
		// exactly the memberships this call creates.
		owner.setProperty(i_group.getListID() + "." + i_group.getID(), i_libname, i_new);
		owner.setProperty(i_group.getListID() + "." + i_group.getID(), owner.m_metadata_type.getAsyncID(), i_anew);
		final pListUtil.pListIterator<String> i_genres = pStringTrimTokenizer.split(i_new, '|');
		final pListUtil.pListIterator<String> i_agenres = pStringTrimTokenizer.split(i_anew, '|');
		// without a known genre and with async lookup enabled, group by the async genres (or "(Unknown)")
		if (!(i_genres.size() < 1 || (i_genres.size() == 1 && i_genres.get(0).equals("(Unknown)"))) || !owner.m_flag_async_enabled)
		{
			// This branch runs when the genres are known or async is disabled, and it files the
			// group under each token of i_new. For example, "Rock|Jazz" puts the group in the
			// "Rock" and "Jazz" group-groups. With async disabled and no valid i_new, the group
			// joins no group-group here.
			if (pString.isValid(i_new))
			{
				final int i_len = i_genres.size();
				for (int i = 0; i < i_len; i++)
				{
					owner.addSystemNewGroupGroup(i_group, i_genres.get(i));
				}
			}
			else
			{
				// Async is enabled here only when i_genres held a token other than a lone
				// "(Unknown)" but pString.isValid rejected i_new; the async genres are used
				// instead.
				if (owner.m_flag_async_enabled)
				{
					final int i_len = i_agenres.size();
					for (int i = 0; i < i_len; i++)
					{
						owner.addSystemNewGroupGroup(i_group, i_agenres.get(i));
					}
				}
			}
		}
		else
		{
			// This branch runs when async is enabled and the genre string is empty or only
			// "(Unknown)". For example, i_new "(Unknown)" with i_anew "Pop" files the group under
			// "Pop".
			final int i_len = i_agenres.size();
			for (int i = 0; i < i_len; i++)
			{
				owner.addSystemNewGroupGroup(i_group, i_agenres.get(i));
			}
			// This fallback membership is recorded in neither stored property unless i_new was
			// "(Unknown)". removed() reaches it through its final sweep, and updated() through its
			// explicit "(Unknown)" removal.
			if (i_len == 0)
			{
				owner.addSystemNewGroupGroup(i_group, "(Unknown)");
			}
		}
	}

	public void cleared(final pSimpleList p_list)
	{
	}

	/**
	 * Undoes added(). For each genre in the stored library-name property, and then in the async
	 * property, it removes the group from that group-group, drops group-groups it leaves empty and
	 * blanks the property. A final pass over every group-group in the owner's list catches
	 * memberships that neither property names.
	 */
	public void removed(final pSimpleList p_list, final Object p_value)
	{
		if (!owner.acceptEvent(p_value))
		{
			return;
		}
		if (!(p_value instanceof pMediaLibrary.pMediaDocumentGroup))
		{
			return;
		}
		final pMediaLibrary.pMediaDocumentGroup i_group = (pMediaLibrary.pMediaDocumentGroup) p_value;
		String i_old;
		final String i_prop_id = i_group.getListID() + "." + i_group.getID();
		final String i_libname = owner.m_metadata_type.getLibraryName();
		i_old = owner.getProperty(i_prop_id, i_libname);
		if (i_old != null)
		{
			// Emptied group-groups are collected during the token walk and removed from the owner
			// only after the walk ends.
			ArrayList<pMediaLibrary.pMediaDocumentGroupGroup> i_emptys = null;
			String i_token = null;
			final int[] i_data = new int[1];
			// The same one-element array goes to each nextToken call over i_old, and the loop
			// stops when nextToken returns null.
			while ((i_token = pStringTrimTokenizer.nextToken(i_old, '|', i_data)) != null)
			{
				final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = owner.get(i_token);
				if (i_ggroup != null)
				{
					i_ggroup.removeElement(i_group);
					if (i_ggroup.empty())
					{
						if (i_emptys == null)
						{
							i_emptys = new ArrayList<pMediaLibrary.pMediaDocumentGroupGroup>(1);
						}
						i_emptys.add(i_ggroup);
					}
				}
			}
			if (i_emptys != null)
			{
				for (final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup : i_emptys)
				{
					owner.remove(pMediaLibrary.pMediaDocumentGroup.getRunnableMediaLibrary(i_group), i_ggroup);
				}
			}
			// The property is set to "" rather than left as is, so a later read no longer yields
			// these genres.
			owner.setProperty(i_prop_id, i_libname, "");
		}
		i_old = owner.getProperty(i_prop_id, owner.m_metadata_type.getAsyncID());
		if (i_old != null)
		{
			ArrayList<pMediaLibrary.pMediaDocumentGroupGroup> i_emptys = null;
			String i_token = null;
			final int[] i_data = new int[1];
			while ((i_token = pStringTrimTokenizer.nextToken(i_old, '|', i_data)) != null)
			{
				final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = owner.get(i_token);
				if (i_ggroup != null)
				{
					i_ggroup.removeElement(i_group);
					if (i_ggroup.empty())
					{
						if (i_emptys == null)
						{
							i_emptys = new ArrayList<pMediaLibrary.pMediaDocumentGroupGroup>(1);
						}
						i_emptys.add(i_ggroup);
					}
				}
			}
			if (i_emptys != null)
			{
				for (final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup : i_emptys)
				{
					owner.remove(pMediaLibrary.pMediaDocumentGroup.getRunnableMediaLibrary(i_group), i_ggroup);
				}
			}
			owner.setProperty(i_prop_id, owner.m_metadata_type.getAsyncID(), "");
		}
		// Final sweep over every group-group in the owner's list, whether or not a stored property
		// named it, such as the "(Unknown)" fallback from added().
		ArrayList<pMediaLibrary.pMediaDocumentGroupGroup> i_emptys = null;
		for (final Object i_obj : owner.getList().getObjectList())
		{
			if (!(i_obj instanceof pMediaLibrary.pMediaDocumentGroupGroup))
			{
				continue;
			}
			final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = (pMediaLibrary.pMediaDocumentGroupGroup) i_obj;
			i_ggroup.removeElement(i_group);
			if (i_ggroup.empty())
			{
				if (i_emptys == null)
				{
					i_emptys = new ArrayList<pMediaLibrary.pMediaDocumentGroupGroup>(1);
				}
				i_emptys.add(i_ggroup);
			}
		}
		if (i_emptys != null)
		{
			for (final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup2 : i_emptys)
			{
				owner.remove(pMediaLibrary.pMediaDocumentGroup.getRunnableMediaLibrary(i_group), i_ggroup2);
			}
		}
	}

	/**
	 * Skips groups with no elements. Unlike added() and removed(), it does not consult
	 * acceptEvent, so the removals below run even when the closing added() call rejects the value.
	 * Memberships named by the old stored genres but absent from the new rendering are dropped,
	 * and the "(Unknown)" membership is always dropped.
	 */
	public void updated(final pSimpleList p_list, final Object p_value)
	{
		if (!(p_value instanceof pMediaLibrary.pMediaDocumentGroup))
		{
			return;
		}
		if (((pMediaLibrary.pMediaDocumentGroup) p_value).size() < 1)
		{
			return;
		}
		final pMediaLibrary.pMediaDocumentGroup i_group = (pMediaLibrary.pMediaDocumentGroup) p_value;
		final String i_libname = owner.m_metadata_type.getLibraryName();
		final pListUtil.pListIterator<String> i_old = pStringTrimTokenizer.split(owner.getProperty(i_group.getListID() + "." + i_group.getID(), i_libname), '|');
		final pListUtil.pListIterator<String> i_aold = pStringTrimTokenizer.split(owner.getProperty(i_group.getListID() + "." + i_group.getID(), owner.m_metadata_type.getAsyncID()), '|');
		final pListUtil.pListIterator<String> i_new = pStringTrimTokenizer.split(pStringProviders.getDefaultInstance(i_libname, false).toString(i_group), '|');
		pArrayListUtil.pArraySet<pMediaLibrary.pMediaDocumentGroupGroup> i_emptys = null;
		int i_len = i_old.size();
		String i_name;
		for (int i = 0; i < i_len; i++)
		{
			i_name = i_old.get(i);
			// Genres still present in the new rendering keep their membership. For example, old
			// "Rock|Jazz" and new "Rock" removes the group only from "Jazz".
			if (!i_new.contains(i_name))
			{
				final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = owner.get(i_name);
				if (i_ggroup != null)
				{
					i_ggroup.removeElement(i_group);
					if (i_ggroup.empty())
					{
						if (i_emptys == null)
						{
							i_emptys = new pArrayListUtil.pArraySet<pMediaLibrary.pMediaDocumentGroupGroup>();
						}
						i_emptys.add(i_ggroup);
					}
				}
			}
		}
		final pMediaLibrary.pMediaDocumentGroupGroup i_uggroup = owner.get("(Unknown)");
		if (i_uggroup != null)
		{
			i_uggroup.removeElement(i_group);
			if (i_uggroup.empty())
			{
				if (i_emptys == null)
				{
					i_emptys = new pArrayListUtil.pArraySet<pMediaLibrary.pMediaDocumentGroupGroup>();
				}
				i_emptys.add(i_uggroup);
			}
		}
		i_len = i_aold.size();
		for (int i = 0; i < i_len; i++)
		{
			i_name = i_aold.get(i);
			// Old async genres are compared against i_new, the library-name rendering, not against
			// a fresh async value.
			if (!i_new.contains(i_name))
			{
				final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = owner.get(i_name);
				if (i_ggroup != null)
				{
					i_ggroup.removeElement(i_group);
					if (i_ggroup.empty())
					{
						if (i_emptys == null)
						{
							i_emptys = new pArrayListUtil.pArraySet<pMediaLibrary.pMediaDocumentGroupGroup>();
						}
						i_emptys.add(i_ggroup);
					}
				}
			}
		}
		if (i_emptys != null)
		{
			for (int i = 0, i_len2 = i_emptys.size(); i < i_len2; i++)
			{
				owner.remove(pMediaLibrary.pMediaDocumentGroup.getRunnableMediaLibrary(i_group), i_emptys.get(i));
			}
		}
		// Stores the new property strings and files the group under its current genres; this runs
		// after the emptied group-groups have been removed.
		added(p_list, p_value);
	}

	public void closed(final pSimpleList p_list)
	{
	}

}
