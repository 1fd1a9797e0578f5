/*
 * Builds genre groups from documents added to the watched list. added() reads the '|'-separated
 * genre string stored on the document's parent list under its ID and the metadata type's library
 * name. For each token it reuses a recycled group or creates one keyed by the genre name, then
 * adds the document. removed() hands the document to owner.remove, and updated() runs removed()
 * then added(), so a changed genre string regroups the document.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

class pMediaLibrary$pMediaDocumentGroupList_Genres$1 implements pSimpleListListener
{

	final pMediaLibrary.pMediaDocumentGroupList_Genres owner;

	pMediaLibrary$pMediaDocumentGroupList_Genres$1(final pMediaLibrary.pMediaDocumentGroupList_Genres owner)
	{
		super();
		this.owner = owner;
	}

	public void added(final pSimpleList p_list, final Object p_value)
	{
		if (!(p_value instanceof pMediaLibrary.pMediaDocument))
		{
			return;
		}
		final pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_value;
		final String i_libname = owner.m_metadata_type.getLibraryName();
		final String i_gvalue = i_doc.m_data_parent_list.getProperty(i_doc.getID(), i_libname);
		if (i_gvalue != null)
		{
			String i_genre_name = null;
			final int[] i_data = new int[1];
			while ((i_genre_name = pStringTrimTokenizer.nextToken(i_gvalue, '|', i_data)) != null)
			{
				final File i_folder = pMediaLibrary.getGenreFolder(i_doc, owner.m_metadata_type.getID(), i_genre_name);
				final pMediaLibrary.pGroupKey i_key = new pMediaLibrary.pGroupKey(owner.getMediaLibrary(), i_genre_name, null);
				pMediaLibrary.pMediaDocumentGroup i_genre = owner.getRecycled(i_key, i_folder, i_doc);
				boolean i_genre_new = false;
				if (i_genre == null)
				{
					i_genre_new = true;
					i_genre = owner.newGroup(i_key, null);
				}
				// A document is added to a genre only once. Each MNAMES_CREATE value that the
				// group still lacks is copied from the document, so the first document with a
				// value sets it and a later document's different value is ignored.
				if (!i_genre.contains(i_doc))
				{
					i_genre.addElement(i_doc);
					for (final String i_name : pMediaUtil.MNAMES_CREATE)
					{
						final Object i_value = i_doc.getValue(i_name);
						if (i_genre.getValue(i_name) == null)
						{
							i_genre.putValue(i_name, i_value);
						}
					}
				}
				// Only a new group is registered with the owner under its genre folder and
				// reported as created by this document; a recycled group is not added again here.
				if (i_genre_new)
				{
					owner.add(i_genre, i_folder, false);
					pMediaLibrary.pMediaDocument.reportCreatedObject(i_doc, i_genre);
				}
			}
		}
	}

	public void cleared(final pSimpleList p_list)
	{
	}

	public void removed(final pSimpleList p_list, final Object p_value)
	{
		if (!(p_value instanceof pMediaLibrary.pMediaDocument))
		{
			return;
		}
		owner.remove((pMediaLibrary.pMediaDocument) p_value);
	}

	public void updated(final pSimpleList p_list, final Object p_value)
	{
		removed(p_list, p_value);
		added(p_list, p_value);
	}

	public void closed(final pSimpleList p_list)
	{
	}

}
