/*
 * Media string provider that reads the JSON array under its key from a Movie record and joins the
 * "name" of each element into one "|"-separated string.
 */
package tv.selridor.fwrk.tmdb;

import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.util.pUseEncoding;

class JsonNameList
	extends MediaStringBase
{
	public JsonNameList( final String name, final String key )
	{
	//1	call the superconstructor
		super( name, key );
	}

	@Override
	public String fetchFromRecord( final Movie record )
	{
	//1	if the record is set, return the joined names
		if( record != null ) return joinNames( record.getJSONArray( getKey() ) );

	//2	no valid data is found
		return null;
	}

	/**
	 * Example: [{name:"A"},{name:"B"}] gives "|A|B"; a null or empty array, a null element or a
	 * null name makes the whole result null.
	 */
	public static String joinNames( final JSONArray array )
	{
		if( array != null ) {
			final
			pBaseStringBuilder
			sb = new pBaseStringBuilder();
			for( int $i = 0, $size = array.size(); $i < $size; $i++ ) {
				final
				JSONObject
				object = (JSONObject) array.get( $i );

				if( object == null ) return null;

				final
				String
				name = object.getString( "name" );

				if( name == null ) return null;
				else {
					if( sb.length() > 0 ) sb.append( '|' );

					byte[]
					array0 = name.getBytes( StandardCharsets.UTF_8 );
					sb.append( pUseEncoding.CHARSET_UTF_8, array0, 0, array0.length );
				}
			}
			// The leading '|' is added only after the loop, so every name, the first included,
			// ends up behind one separator.
			if( sb.length() > 0 ) {
				sb.insert( 0, '|' );
				return sb.toString();
			}
		}
		return null;
	}
}
