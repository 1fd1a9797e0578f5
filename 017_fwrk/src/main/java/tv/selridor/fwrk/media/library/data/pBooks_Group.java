/*
 * Represents a user-renamable book group that counts as a main container and sorts by title sort
 * and then by name. Loading the class registers an empty author string for it, plus a
 * picturefolder provider that scans the group's own documents before its sub-groups.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pStringProviders;

public class pBooks_Group extends pMediaLibrary.pMediaDocumentGroup_Group
{

	static
	{
		// Groups get an empty author string from this provider rather than one derived from their
		// contents.
		pStringProviders.getDefaultInstance("metadata.author", false).addStringProvider(pBooks_Group.class, pMediaLibrary.pMediaDocumentGroup.DEFAULT_PROVIDER_EMPTY_STRING);

		pStringProviders.getDefaultInstance("metadata.picturefolder", false)
				.addStringProvider(pBooks_Group.class, new pStringProviders.pStringProvider<pBooks_Group>()
				{

					@Override
					public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pBooks_Group p_object)
					{
						// first check own children
						for (final Object i_doc : p_object.getObjectList())
						{
							// Each child is evaluated through the parent provider, and false is
							// the fallback for convertXMLvalue. The first child that evaluates
							// true ends the scan.
							if (pBooleanUtil.convertXMLvalue(p_parent.toString(i_doc), false))
								return "true";
						}
						// then check sub-groups
						for (final Object i_group : p_object.getChildren().getObjectList())
						{
							// Sub-groups are checked only after every own document has come back
							// false.
							if (pBooleanUtil.convertXMLvalue(p_parent.toString(i_group), false))
								return "true";
						}

						// Null, not "false", is returned when nothing matches, for example for an
						// empty group with no sub-groups.
						return null;
					}
				});
	}

	public pBooks_Group(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id)
	{
		super(p_list, p_docs, p_key, p_id);
	}

	@Override
	public boolean isMainContainer()
	{
		return true;
	}

	@Override
	public String getType()
	{
		return "Book Group";
	}

	@Override
	public Comparator<? super Object> getListComparator()
	{
		return pMediaUtil.COMPARATOR_TITLE_SORT_AND_NAME_ASCENDING;
	}

	@Override
	public boolean userCanRename()
	{
		return true;
	}

}
