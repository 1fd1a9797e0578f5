/*
 * Turns each pattern match into an HTML link to a Discogs master, fetched through
 * DiscogsMaster.getMaster by the match's first group, with its "title" as link text.
 */
package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.ptools.string.pPatternReplacer;

final class MasterLinkReplacer implements pPatternReplacer
{
	@Override
	public String replace( Matcher matcher, String original )
	{
		String replaced = original;
		int from = 0;
		// Matches whose master is not found, or whose handling throws, stay as they are and the
		// search resumes at their end.
		while( matcher.find( from ) )
		{
			try
			{
				String id = matcher.group( 1 );
				DiscogsMaster master = DiscogsMaster.getMaster( DiscogsApiClient.getInstance(), id );
				if( master == null ) { from = matcher.end(); continue; }
				String htmlId = escapeHtml( id );
				String link = "<a class=\"link-discogs\" data-discogs_master=\""+htmlId+"\" href=\"http://www.discogs.com/master/"+htmlId+"\">"+escapeHtml( pJSONUtil.getString( master.getJson(), "title") ) + "</a>";
				replaced = replaced.substring( 0, matcher.start() ) + link + replaced.substring( matcher.end() );
				// Resumes right after the inserted link, so the link's own text is never matched
				// again.
				from = matcher.start() + link.length();
				// Rebuilt because replaced is a new string; the old matcher would keep reading the
				// text from before the insertion.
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
	 * Escapes &, <, >, " and ' so the id and title can't break out of the attribute or element
	 * text; for example, Tom & Jerry becomes Tom &amp; Jerry, and null stays null.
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
