/*
 * Wraps an image JSON resource; getTypeName returns the record's own "type" string.
 */
package tv.selridor.fwrk.discogs;

import net.sf.json.JSONObject;

public final class Image extends DiscogsResource
{
  public static final Image EMPTY_ARRAY[] = new Image[0];

  public Image(JSONObject jResource)
  {
    super(jResource, "Image");
  }

  @Override
  public final String getTypeName()
  {
    return (getString("type"));
  }
}
