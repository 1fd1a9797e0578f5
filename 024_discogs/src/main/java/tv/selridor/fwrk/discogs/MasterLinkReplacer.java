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
		while( matcher.find() )
		{
			try
			{
				String id = matcher.group( 1 );
				DiscogsMaster master = DiscogsMaster.getMaster( DiscogsApiClient.getInstance(), id );
				String htmlId = escapeHtml( id );
				replaced = matcher.replaceFirst( Matcher.quoteReplacement( "<a class=\"link-discogs\" data-discogs_master=\""+htmlId+"\" href=\"http://www.discogs.com/master/"+htmlId+"\">"+escapeHtml( pJSONUtil.getString( master.getJson(), "title") ) + "</a>" ) );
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
