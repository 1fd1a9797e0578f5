/*
 * Factory that turns registered object ids into job instances created as inner objects of the
 * handler. Each job receives this manager and its id. The ids "tasks.0" to "tasks.13" each select
 * a specific job type, and any other id gets the generic default job.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredObjectManager;

class pMediaLibrary$pHandler_AutoAddFiles$1 extends pRegisteredObjectManager
{
	final pMediaLibrary.pHandler_AutoAddFiles m_handler;

	pMediaLibrary$pHandler_AutoAddFiles$1(pMediaLibrary.pHandler_AutoAddFiles p_handler,String p_name,String p_description)
	{
		super(p_name,p_description);
		m_handler=p_handler;
	}

	/**
	 * Ids tasks.2 to tasks.8 share one job class and differ only in the category string passed to
	 * it. Jobs 0, 1 and 9 to 13 each have their own class.
	 */
	protected pRegisteredObject createRegisteredObject(String p_id)
	{
		// Ids are matched exactly and case-sensitively. For example, "tasks.2" builds the metadata
		// job for "music.artists", while "Tasks.2" or "tasks.14" fall through to the default job.
		if (p_id.equals("tasks.0")==true)
			return(m_handler.new pDefaultAutoAddFileJob_AutoImport(this,p_id));
		else if (p_id.equals("tasks.1")==true)
			return(m_handler.new pDefaultAutoAddFileJob_AutoRemove(this,p_id));
		else if (p_id.equals("tasks.2")==true)
			return(m_handler.new pDefaultAutoAddFileJob_FindMetadata(this,p_id,"music.artists"));
		else if (p_id.equals("tasks.3")==true)
			return(m_handler.new pDefaultAutoAddFileJob_FindMetadata(this,p_id,"movies.actors"));
		else if (p_id.equals("tasks.4")==true)
			return(m_handler.new pDefaultAutoAddFileJob_FindMetadata(this,p_id,"music.albums"));
		else if (p_id.equals("tasks.5")==true)
			return(m_handler.new pDefaultAutoAddFileJob_FindMetadata(this,p_id,"movies.movies"));
		else if (p_id.equals("tasks.6")==true)
			return(m_handler.new pDefaultAutoAddFileJob_FindMetadata(this,p_id,"tvshows.seasons"));
		else if (p_id.equals("tasks.7")==true)
			return(m_handler.new pDefaultAutoAddFileJob_FindMetadata(this,p_id,"movies.medias"));
		else if (p_id.equals("tasks.8")==true)
			return(m_handler.new pDefaultAutoAddFileJob_FindMetadata(this,p_id,"tvshows.medias"));
		else if (p_id.equals("tasks.9")==true)
			return(m_handler.new pDefaultAutoAddFileJob_iPlayer(this,p_id));
		else if (p_id.equals("tasks.10")==true)
			return(m_handler.new pDefaultAutoAddFileJob_netflix(this,p_id));
		else if (p_id.equals("tasks.11")==true)
			return(m_handler.new pDefaultAutoAddFileJob_amazon(this,p_id));
		else if (p_id.equals("tasks.12")==true)
			return(m_handler.new pDefaultAutoAddFileJob_crunchyroll(this,p_id));
		else if (p_id.equals("tasks.13")==true)
			return(m_handler.new pDefaultAutoAddFileJob_rescan(this,p_id));
		else
			return(m_handler.new pDefaultAutoAddFileJob(this,p_id));
	}
}
