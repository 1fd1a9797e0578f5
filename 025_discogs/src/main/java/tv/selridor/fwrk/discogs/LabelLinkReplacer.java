/*
 * Turns each regex match in a text into an HTML anchor for a Discogs label. Capture group 1 is the
 * label id, and the link text is the fetched label's "name" field, HTML-escaped. Each replacement
 * builds a new matcher over the new text, so every find starts again from the beginning.
 */
package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pPatternReplacer;

final class LabelLinkReplacer implements pPatternReplacer {

    @Override
    public final String replace(Matcher matcher,String s) {
        while (matcher.find( )) {
            try {
                String labelId=matcher.group(1);
                DiscogsLabel label=DiscogsLabel.fetch(DiscogsApi.getInstance( ),labelId);
                // labelLinkEnd closes both the href value and the opening tag. For id 42 the link
                // points to label/42, and the escaped name follows as the link text.
                String labelLinkEnd=labelId+"\">";
                s=matcher.replaceFirst(Matcher.quoteReplacement(
                    pStringUtil.concat("<a class=\"link-discogs\" data-discogs_label=\"",labelId,"\" href=\"http://www.discogs.com/label/",
                        labelLinkEnd,escapeHtml(label.get("name")),"</a>")));
                matcher=(matcher.pattern( ).matcher(s));
           } catch (Exception x) {
               x.printStackTrace( );
               break;
           }
        }
        return s;
    }
    /**
     * Replaces the five HTML-special characters with entities, so "A<B" becomes "A&lt;B" and the
     * name shows as text, not markup. Null is returned unchanged.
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
