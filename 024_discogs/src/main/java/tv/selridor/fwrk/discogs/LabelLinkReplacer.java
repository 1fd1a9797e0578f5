/*
 * Replaces each pattern match in a text with an HTML link to a Discogs label. The match's first
 * group is the label id, fetched through the API to get the label's name for the link text.
 */
package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;

import net.sf.json.JSONObject;

import tv.selridor.ptools.string.pPatternReplacer;

final class LabelLinkReplacer implements pPatternReplacer
{
	@Override
	public String replace( Matcher matcher, String original )
	{
		String replaced = original;
		int from = 0;
		// A match whose label can't be fetched, or whose handling throws, stays in place and the
		// search resumes at its end, so no match is tried twice.
		while( matcher.find( from ) )
		{
			try
			{
				String id = matcher.group( 1 );
				// Each match costs one API request, with no caching here; a null reply means no
				// label.
				JSONObject json = DiscogsApiClient.getInstance().request( "/labels/"+id );
				DiscogsResource label = json != null ? new DiscogsResource( json, "Label" ) : null;
				if( label == null ) { from = matcher.end(); continue; }
				String htmlId = escapeHtml( id );
				// Both the id and the label name are escaped because they end up in attribute
				// values and element text.
				String link = "<a class=\"link-discogs\" data-discogs_label=\""+htmlId+"\" href=\"http://www.discogs.com/label/"+htmlId+"\">"+escapeHtml( label.getString("name") )+"</a>";
				replaced = replaced.substring( 0, matcher.start() ) + link + replaced.substring( matcher.end() );
				// Resuming at start plus link length skips the new markup: a match at 5 replaced
				// by a 60-character link resumes at 65.
				from = matcher.start() + link.length();
				// The text has changed, so matching goes on in a new matcher over it, just after
				// the inserted link.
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
	 * Escapes the five HTML-special characters; for example, R&B becomes R&amp;B. Null stays null.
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
