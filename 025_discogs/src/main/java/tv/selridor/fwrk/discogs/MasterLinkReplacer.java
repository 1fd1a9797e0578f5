/*
 * Replaces each regex match in a text with an HTML anchor for a Discogs master release. Capture
 * group 1 is the master id. The link text is the "title" field of the master's JSON, read through
 * pJSONUtil and HTML-escaped. A new matcher is built over each rewritten text, so every find
 * starts from the beginning.
 */
package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;

import tv.selridor.fwrk.json.pJSONUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pPatternReplacer;

final class MasterLinkReplacer implements pPatternReplacer {
    public final String replace(Matcher matcher,String s) {
        while (matcher.find( )) {
            try {
                String masterId=matcher.group(1);
                DiscogsMaster m=DiscogsMaster.getMasterById(DiscogsApi.getInstance( ),masterId); 
                // quoteReplacement keeps a $ or \ in a title from being taken as a group reference
                // by replaceFirst.
                s=matcher.replaceFirst(Matcher.quoteReplacement(
                    pStringUtil.concat("<a class=\"link-discogs\" data-discogs_master=\"",masterId,"\" href=\"http://www.discogs.com/master/",
                        masterId,"\">",escapeHtml(pJSONUtil.getString(m.getJson( ),"title")),"</a>")));
                matcher=(matcher.pattern( ).matcher(s));
           } catch (Exception x) {
               x.printStackTrace( );
               break;
           }
        }
        return s;
    }   
    /**
     * Escapes the characters & < > " and ', so the title "Rock & Roll" appears in the link as
     * "Rock &amp; Roll". Null is returned unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length( ));
        for (int i = 0; i < text.length( ); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString( );
    }
}
