package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.lang.pBaseStringBuilder;

final class AlsoKnownAsList
	extends ActorStringBase
{
	AlsoKnownAsList( final pTMDBPlugin plugin, final String id, final String key )
	{
	//1	call the superconstructor
		super( id, key );
	}

	@Override
	public final String fetchFromRecord( final Person record )
	{
	//1	fetch the data
		final
		pBaseStringBuilder sb;
		if(
			record != null &&
			(sb = record.getCharSequenceList( "also_known_as", "|", "" )).length() > 0
		) {
		//2	if the data is valid, return it
			sb.insert( 0, '|' );
			sb.append( '|' );
			sb.append( record.getUTF8String( "name" ) );
			return sb.toString();
		}

	//3	return null if no valid data was found
		return null;
	}
}
