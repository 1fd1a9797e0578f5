/*
 * Media string provider listing a movie's recommendation ids, each written as "|tmdb:" plus the
 * id, and skipping ids that pString.isValid rejects.
 */
package tv.selridor.fwrk.tmdb;

import java.util.List;

import tv.selridor.ptools.string.pString;

final class TmdbPrefixedValueList
	extends MediaStringBase
{
	TmdbPrefixedValueList( final pTMDBPlugin plugin, final String id, final String key )
	{
	//1	call the superconstructor
		super( id, key );
	}

	@Override
	public final String fetchFromRecord( final Movie record )
	{
		if( record == null ) return null;

		String
		value;

		final
		StringBuilder
		sbuf = new StringBuilder();

		final
		List
		list;
		for(
			int
			$i = 0,
			$genre_group = (list = record.getRecommendationIds()).size();
			$i < $genre_group;
			$i++
		) {
			if( pString.isValid( value = (String) list.get( $i ) ) ) {
				sbuf.append( '|' );
				sbuf.append( "tmdb:" );
				sbuf.append( value );
			}
		}

		// Example: ids "12" and "34" give "|tmdb:12|tmdb:34"; an empty id list gives an empty
		// string, not null.
		return sbuf.toString();
	}
}
