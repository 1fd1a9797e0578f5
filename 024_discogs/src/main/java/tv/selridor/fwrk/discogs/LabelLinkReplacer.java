package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;

import tv.selridor.ptools.string.pPatternReplacer;

/**
 * Replaces each matched label ID with an HTML link whose label is the "name" field fetched by that
 * ID.
 */
final class LabelLinkReplacer implements pPatternReplacer
{
	@Override
	public String replace( Matcher matcher, String original )
	{
		String replaced = original;
		while( matcher.find() )
		{
			try
			{
				String id = matcher.group( 1 );
				Artist label = Artist.getById( DiscogsApiClient.getInstance(), id );
				String htmlId = escapeHtml( id );
				replaced = matcher.replaceFirst( Matcher.quoteReplacement( "<a class=\"link-discogs\" data-discogs_label=\""+htmlId+"\" href=\"http://www.discogs.com/label/"+htmlId+"\">"+escapeHtml( label.getString("name") )+"</a>" ) );
				// replaceFirst resets the matcher, so matching restarts on the new text; an
				// inserted link must never match the pattern.
				matcher = matcher.pattern().matcher( replaced );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				break;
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
