/*
 * Actor string provider giving pTMDBPlugin.idToString of the person's profiles; it passes a null
 * key, and a null person gives null.
 */
package tv.selridor.fwrk.tmdb;

final class PluginMappedId
	extends ActorStringBase
{
	PluginMappedId( final pTMDBPlugin plugin, final String id, final String key )
	{
	//1	call the superconstructor
		super( id, null );
	}

	@Override
	public final String fetchFromRecord( final Person record )
	{
		if( record != null ) return pTMDBPlugin.idToString( record.getProfiles() );
		return null;
	}
}
