/*
 * Builds the scheduled library jobs for the auto-add handler from string IDs. getLoadingIDs
 * supplies the IDs to load, and createRegisteredObject turns each ID into a job object that is an
 * inner instance of the shared handler. Each job receives this manager and its own ID.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredObjectManager;
import tv.selridor.ptools.string.pString;

final class pAutoAddFilesManager extends pRegisteredObjectManager
{
	// attributes
	final pMediaLibrary.pHandler_AutoAddFiles handler;

	// constructors/finalizer
	pAutoAddFilesManager(pMediaLibrary.pHandler_AutoAddFiles file_handler, String p_category, String p_name)
		{
		super(p_category, p_name);
		this.handler = file_handler;
		}

	// implementation
	public String getLoadingIDs()
		{
		// When no IDs are configured, the sixteen built-in IDs are the fallback. Either way the
		// full built-in list is appended, so tasks.0 to tasks.15 are always requested even if the
		// configuration names only some of them.
		return pString.valueOf(getConfigHandler().getString(PROP_OBJECT_IDS),
				",tasks.0,tasks.1,tasks.2,tasks.3,tasks.4,tasks.5,tasks.6,tasks.7,tasks.8,tasks.9,tasks.10,tasks.11,tasks.12,tasks.13,tasks.14,tasks.15")
				.concat(",tasks.0,tasks.1,tasks.2,tasks.3,tasks.4,tasks.5,tasks.6,tasks.7,tasks.8,tasks.9,tasks.10,tasks.11,tasks.12,tasks.13,tasks.14,tasks.15");
		}

	protected pRegisteredObject createRegisteredObject(String p_id)
		{
		// A null ID throws NullPointerException, because switching on a null String does. IDs
		// tasks.2 to tasks.8 all build the metadata-finding job and differ only in the category
		// key passed to it.
		switch (p_id)
		{
			case "tasks.0":
				return handler.new pDefaultAutoAddFileJob_AutoImport(this, p_id);
			case "tasks.1":
				return handler.new pDefaultAutoAddFileJob_AutoRemove(this, p_id);
			case "tasks.2":
				return handler.new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "music.artists");
			case "tasks.3":
				return handler.new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "movies.actors");
			case "tasks.4":
				return handler.new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "music.albums");
			case "tasks.5":
				return handler.new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "movies.movies");
			case "tasks.6":
				return handler.new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "tvshows.seasons");
			case "tasks.7":
				return handler.new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "movies.medias");
			case "tasks.8":
				return handler.new pDefaultAutoAddFileJob_FindMetadata(this, p_id, "tvshows.medias");
			case "tasks.9":
				return handler.new pDefaultAutoAddFileJob_iPlayer(this, p_id);
			case "tasks.10":
				return handler.new pDefaultAutoAddFileJob_netflix(this, p_id);
			case "tasks.11":
				return handler.new pDefaultAutoAddFileJob_amazon(this, p_id);
			case "tasks.12":
				return handler.new pDefaultAutoAddFileJob_crunchyroll(this, p_id);
			case "tasks.13":
				return handler.new pDefaultAutoAddFileJob_rescan(this, p_id);
			case "tasks.14":
				return handler.new pDefaultAutoAddFileJob_DisneyPlus(this, p_id);
			case "tasks.15":
				return handler.new pJob_SaveMetadata(this, p_id);
		}
		// Any ID outside the sixteen, such as tasks.20, gets the generic job.
		return handler.new pDefaultAutoAddFileJob(this, p_id);
		}
}
