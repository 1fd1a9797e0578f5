/*
 * Rewrites each regex match in a text into an HTML anchor for a Discogs artist. Capture group 1 is
 * the artist id, and the link text is the artist's name, fetched through the shared DiscogsApi
 * instance and passed through escapeHtml. After each replacement a new matcher is built over the
 * new text, so the next find starts again from its beginning.
 */
package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pPatternReplacer;

final class ArtistLinkReplacer implements pPatternReplacer {
    public final String replace (Matcher matcher,String s) {
        while (matcher.find( )) {
            try {
                String artistId=matcher.group(1);
                // replaceFirst resets the matcher and replaces the first match in its current
                // input, which is the match find just located. quoteReplacement keeps a $ or \ in
                // the name from being read as a group reference.
                matcher=(matcher.pattern( ).matcher(s=matcher.replaceFirst(Matcher.quoteReplacement(
                    pStringUtil.concat("<a class=\"link-discogs\" data-discogs_artist=\"",artistId,"\" href=\"http://www.discogs.com/artist/",
                        artistId,"\">",escapeHtml(DiscogsArtist.fetch(DiscogsApi.getInstance( ),artistId).getName( )),"</a>"))
                )));
           } catch (Exception x) {
               // Any exception, such as a failed fetch, ends the loop, and the text is returned
               // with the replacements made so far.
               x.printStackTrace( );
               break;
           }
        }
        return s;
    }
    /**
     * Replaces the five HTML-special characters with entities, e.g. "A&B" becomes "A&amp;B". Null
     * stays null.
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
