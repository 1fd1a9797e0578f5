/*
 * Wraps an artist-group JSON resource; toString renders it as URL parameters: ids built from
 * "discogs:" and the resource id, the name without a trailing " (number)" suffix, and the "active"
 * flag, which defaults to true.
 */
package tv.selridor.fwrk.discogs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import tv.selridor.ptools.net.pURLBuilder;

public final class ArtistGroup extends DiscogsResource
{
  public static final ArtistGroup EMPTY_ARRAY[] = new ArtistGroup[0];

  private static Pattern g_cNameSuffixPattern = Pattern.compile("(.+) \\([0-9]+\\)");

  public ArtistGroup(JSONObject jResource)
  {
    super(jResource, "Artist Group");
  }

  @Override
  public final String toString()
  {
    Matcher cMatcher;

    pURLBuilder sB;
    sB = new pURLBuilder(true).param("async.metadata.ids", "discogs:", getID());

    String sName = getString("name");
    // For example, "Foo (2)" matches the pattern and is sent as "Foo", while "Foo" does not match
    // and is sent unchanged.
    sB = sB.param("async.metadata.artist", (cMatcher = g_cNameSuffixPattern.matcher(sName)).matches() ? cMatcher.group(1) : sName);

    String sParam = sB.param("async.metadata.active", getBoolean("active", true) ? "true" : "false").toString();

    return (sParam);
  }
}
