package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;

import tv.selridor.ptools.string.pPatternReplacer;

/**
 * Replaces each matched artist ID with an HTML link whose label is the artist name looked up by
 * that ID.
 */
final class ArtistLinkReplacer implements pPatternReplacer
{
	@Override
	public String replace( Matcher matcher, String original )
	{
		String replaced = original;
		int from = 0;
		while( matcher.find( from ) )
		{
			try
			{
				String id = matcher.group( 1 );
				DiscogsArtist artist = DiscogsArtist.getArtistById( DiscogsApiClient.getInstance(), id );
				if( artist == null ) { from = matcher.end(); continue; }
				String htmlId = escapeHtml( id );
				String link = "<a class=\"link-discogs\" data-discogs_artist=\""+htmlId+"\" href=\"http://www.discogs.com/artist/"+htmlId+"\">"+escapeHtml( artist.getName() )+"</a>";
				replaced = replaced.substring( 0, matcher.start() ) + link + replaced.substring( matcher.end() );
				from = matcher.start() + link.length();
				// The text has changed, so a new matcher over the updated text is needed.
				// Each search resumes just after the inserted link.
				matcher = matcher.pattern().matcher( replaced );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				from = matcher.end();
			}
		}
		return replaced;
	}

	/**
	 * Escapes the five HTML-special characters; for example, a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. Null stays null.
	 */
	private static String escapeHtml( String text )
	{
		if( text == null ) { return null; }
		StringBuilder sb = new StringBuilder( text.length() + 16 );
		for( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt( i );
			switch( c )
			{
				case '&': sb.append( "&amp;" ); break;
				case '<': sb.append( "&lt;" ); break;
				case '>': sb.append( "&gt;" ); break;
				case '"': sb.append( "&quot;" ); break;
				case '\'': sb.append( "&#39;" ); break;
				default: sb.append( c );
			}
		}
		return sb.toString();
	}
}
