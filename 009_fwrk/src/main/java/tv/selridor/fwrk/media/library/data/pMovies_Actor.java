/*
 * Represents one actor as a group of movie groups, named from the key. The static block registers
 * per-class string providers: the display name for "metadata.actor", a fixed "Profile" description
 * label, and a thread name built from the handler counters' type and the display name. The
 * constructor stores the prettified actor name and its comparable form, so sorting by ACTOR and
 * ACTOR_SORT has values to read. Members sort by release date in ascending order, and users cannot
 * remove the group.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.Comparator;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;

public class pMovies_Actor extends pMediaLibrary.pMediaDocumentGroupGroup {
	static {
		pStringProviders.getDefaultInstance("metadata.actor", false).addStringProvider(pMovies_Actor.class, DEFAULT_PROVIDER_STRING_DISPLAY_NAME);

		// DESCRIPTION LABEL
		pStringProviders.getDefaultInstance("metadata.description.label", false).addStringProvider(pMovies_Actor.class, new pStringProviders.pStringProvider<pMovies_Actor>() {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMovies_Actor p_object) {
				return "Profile";
			}
		});

		// THREAD NAME
		new pStringProviders.pDefaultStringProvider<pMovies_Actor>("thread.name", pMovies_Actor.class) {
			@Override
			public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMovies_Actor p_object) {
				// The type and the display name are joined with a single space, type first.
				return new StringBuilder().append(p_object.getHandlerCounters().getType()).append(" ").append(p_object.getDisplayName()).toString();
			}
		}.register();
	}

	// GETTER: pMediaDocumentGroup

	@Override
	public String getType() {
		return "Movie Actor";
	}

	@Override
	public Comparator<Object> getListComparator() {
		return pMediaUtil.COMPARATOR_RELEASES_ASCENDING;
	}

	@Override
	public boolean userCanRemove() {
		return false;
	}

	/**
	 * A single shared array that getComparableStringIDs returns, so every actor instance gets the
	 * same array object and changing an element affects all of them.
	 */
	public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS_MOVIES_ACTOR = new pMediaUtil.METADATA_TYPE[] {pMediaUtil.METADATA_TYPE.ACTOR, pMediaUtil.METADATA_TYPE.ACTOR_SORT};

	public pMediaUtil.METADATA_TYPE[] getComparableStringIDs() {
		return COMPARABLE_STRING_IDS_MOVIES_ACTOR;
	}

	// Constructor

	public pMovies_Actor(pMediaLibrary.pMediaDocumentGroupGroupList p_list, pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);

		String i_actor = pString.toPrettyPersonsName(p_key);
		putValue("metadata.actor", i_actor);
		// The sort key is derived from the prettified name, not the raw key, so it stays
		// consistent with the stored "metadata.actor" value.
		putValue("metadata.actor.sort", pMediaUtil.METADATA_TYPE.getComparableString(i_actor));
	}
}
