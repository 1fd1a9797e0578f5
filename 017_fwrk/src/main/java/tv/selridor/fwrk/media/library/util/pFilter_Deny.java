/*
 * Decides whether a library object is hidden from a user by a deny filter. accept runs its checks
 * in order: the "denied" user list on group-groups, the genre lists for seasons and movies, then
 * the deny group list through accept2 (or only this filter's own contains check when there is no
 * group list). A local denial returns false at once, and only then is the parent filter asked. For
 * every user other than "all" the parent is the "all" deny filter, so anything denied there is
 * denied to that user as well.
 */
package tv.selridor.fwrk.media.library.util;

import tv.selridor.fwrk.media.library.data.pBooks_Group;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;

public class pFilter_Deny extends pFilter_Access {

	public static final String PLAYLIST_NAME = "Deny";

	public pFilter_Deny(final pMediaLibrary p_library, final String p_username) {
		super(p_library, new pMediaLibrary.pGroupKey_Default(p_library, PLAYLIST_NAME, p_username), null);

		// Every user except "all" also inherits the "all" deny filter
		switch (p_username) {
			case "all":

				break;

			default:
				// The parent filter comes from the library. The "all" filter gets none, which ends
				// the chain of parents.
				this.setParentFilter(p_library.getFilterDeny("all"));
				break;
		}

		// The key name is the user name in brackets, for example "Deny (bob)" for user "bob".
		m_group_keyname = pStringUtil.concat("Deny (", p_username, ")");
	}

	/**
	 * Returns false when the object, or any group it sits under, is in the deny group-group or in
	 * this filter's document list. It calls itself on containers and parent groups, and that
	 * recursion stops at a group whose parent is null.
	 */
	private boolean accept2(final Object p_object, final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_deny) {
		if (p_object instanceof pMediaLibrary.pMediaDocument) {
			for (final Object i_obj : i_ggroup_deny.getObjectList()) {
				if (i_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
					final pMediaLibrary.pMediaDocumentGroup i_group = (pMediaLibrary.pMediaDocumentGroup) i_obj;
					// A document that is a member of any group in the deny list is denied, even
					// when the document itself is not listed.
					if (i_group.contains((pMediaLibrary.pMediaDocument) p_object)) {
						return false;
					}
				}
			}

			final pMediaLibrary.pMediaDocumentGroup i_group_deny = this.getDocumentList();
			if (i_group_deny != null && i_group_deny.contains((pMediaLibrary.pMediaDocument) p_object)) {
				return false;
			}

			pictures_groups: {
				if (p_object instanceof pPictures_PictureFolder) {
					final pMediaLibrary.pMediaLibrary_ObjectList i_list = this.getMediaLibrary().getObjectList("pictures.groups");
					if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
						{
							// A picture folder is also checked through its "container" value, so
							// denying the container hides the folder.
							final Object i_container = ((pMediaLibrary.pMediaDocument) p_object).getValue("container");
							if (i_container instanceof pMediaLibrary.pMediaDocumentGroup) {
								if (!this.accept2(i_container, i_ggroup_deny)) {
									return false;
								}
							}
						}
						// search gives the IDs of the groups that hold the document. The parent of
						// each of those groups is checked recursively, so denying an ancestor
						// group hides the document.
						for (final String i_gid : ((pMediaLibrary.pMediaDocumentGroupList) i_list).search((pMediaLibrary.pMediaDocument) p_object)) {
							final pMediaLibrary.pMediaDocumentGroup i_group = ((pMediaLibrary.pMediaDocumentGroupList) i_list).getByID(i_gid);
							final pMediaLibrary.pMediaDocumentGroup i_parent_group = i_group.getParentGroup();
							if (i_parent_group != null) {
								if (!this.accept2(i_parent_group, i_ggroup_deny)) {
									return false;
								}
							}
						}
						// This break only leaves the labeled block. The books check below runs
						// either way, and a picture folder matches it only if it is also a
						// pBooks_Media.
						break pictures_groups;
					}
				}
			}

			if (p_object instanceof pBooks_Media) {
				final pMediaLibrary.pMediaLibrary_ObjectList i_list = this.getMediaLibrary().getObjectList("books.groups");
				if (i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
					for (final String i_gid : ((pMediaLibrary.pMediaDocumentGroupList) i_list).search((pMediaLibrary.pMediaDocument) p_object)) {
						final pMediaLibrary.pMediaDocumentGroup i_group = ((pMediaLibrary.pMediaDocumentGroupList) i_list).getByID(i_gid);
						final pMediaLibrary.pMediaDocumentGroup i_parent_group = i_group.getParentGroup();
						if (i_parent_group != null) {
							if (!this.accept2(i_parent_group, i_ggroup_deny)) {
								return false;
							}
						}
					}
				}
			}

			return true;
		} else if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
			// A group is denied when the deny group-group holds it directly.
			if (i_ggroup_deny.contains((pMediaLibrary.pMediaDocumentGroup) p_object)) {
				return false;
			}

			// Picture groups and book groups nest. Walking up through getParentGroup denies the
			// whole subtree under a denied ancestor.
			if (p_object instanceof pPictures_Group || p_object instanceof pBooks_Group) {
				final pMediaLibrary.pMediaDocumentGroup i_parent_group = ((pMediaLibrary.pMediaDocumentGroup) p_object).getParentGroup();
				if (i_parent_group != null) {
					if (!this.accept2(i_parent_group, i_ggroup_deny)) {
						return false;
					}
				}
			}
		}

		// A group-group is denied only when every child counts as denied. For example, 3 children
		// with 3 denied returns false, and 3 with 2 denied returns true. Values that are not
		// groups are never counted, so they keep it accepted. With no children both counts are
		// zero, so it is denied.
		if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
			int i_denied = 0;
			for (final Object i_ggchild : ((pMediaLibrary.pMediaDocumentGroupGroup) p_object).values()) {
				if (i_ggchild instanceof pMediaLibrary.pMediaDocumentGroup) {
					if (i_ggroup_deny.contains((pMediaLibrary.pMediaDocumentGroup) i_ggchild)) {
						i_denied += 1;
					}
				}
			}

			if (i_denied == ((pMediaLibrary.pMediaDocumentGroupGroup) p_object).size()) {
				return false;
			}
			return true;
		}

		return true;
	}

	@Override
	public boolean accept(final Object p_object) {
		// The group-group's own "denied" property is checked before any deny list.
		if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
			if (!this.accept((pMediaLibrary.pMediaDocumentGroupGroup) p_object)) {
				return false;
			}
		}

		// Any genre that contains the season and names this user in its "denied" property rejects
		// the season.
		if (p_object instanceof pTVShows_Season) {
			for (final Object i_genre : this.getMediaLibrary().getList("tvshows.genres").getObjectList()) {
				if (i_genre instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
					if (!this.acceptByGenre((pMediaLibrary.pMediaDocumentGroup) p_object, (pMediaLibrary.pMediaDocumentGroupGroup) i_genre)) {
						return false;
					}
				}
			}
		}

		if (p_object instanceof pMovies_Movie) {
			for (final Object i_genre : this.getMediaLibrary().getList("movies.genres").getObjectList()) {
				if (i_genre instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
					if (!this.acceptByGenre((pMediaLibrary.pMediaDocumentGroup) p_object, (pMediaLibrary.pMediaDocumentGroupGroup) i_genre)) {
						return false;
					}
				}
			}
		}

		/**
		 * Deny
		 */

		final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup_deny = this.getGroupList();
		// With no group list, only this filter's document list and the parent decide.
		if (i_ggroup_deny == null) {
			// Without a group list, only this filter's own contains check can deny here.
			if (p_object instanceof pMediaLibrary.pMediaDocument && this.contains((pMediaLibrary.pMediaDocument) p_object)) {
				return false;
			}
			return m_parent_filter != null ? m_parent_filter.accept(p_object) : true;
		}

		final boolean i_accept = this.accept2(p_object, i_ggroup_deny);
		if (!i_accept) {
			return false;
		}

		return m_parent_filter != null ? m_parent_filter.accept(p_object) : true;
	}

	private String m_group_keyname;

	@Override
	public String getGroupKeyName() {
		return m_group_keyname;
	}

	/**
	 * A genre that does not contain the object cannot deny it. Otherwise the genre's "denied"
	 * property decides.
	 */
	private boolean acceptByGenre(final pMediaLibrary.pMediaDocumentGroup p_object, final pMediaLibrary.pMediaDocumentGroupGroup p_ggroup) {
		if (!p_ggroup.contains(p_object)) {
			return true;
		}

		return this.accept(p_ggroup);
	}

	private boolean accept(final pMediaLibrary.pMediaDocumentGroupGroup p_ggroup) {
		// "denied" holds a comma-separated list of user names
		final String i_deny = p_ggroup.getProperty("denied");
		if (pString.isValid(i_deny)) {
			final int[] i_data = pStringTrimTokenizer.nextSubstringData();
			// Each comma-separated token, given by the index range in i_data[1] and i_data[2], is
			// compared with this filter's username. With "bob,ann", user "ann" is denied. If no
			// token matches, or the property fails pString.isValid, the result is true.
			for (; pStringTrimTokenizer.nextSubstring(i_deny, ',', i_data);) {
				if (pCharSequenceUtil.equals(i_deny, i_data[1], i_data[2], this.getUsername())) {
					return false;
				}
			}

			return true;
		}

		return true;
	}

}
