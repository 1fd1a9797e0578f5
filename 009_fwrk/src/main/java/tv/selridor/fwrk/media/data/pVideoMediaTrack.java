/*
 * Video track that stores its name with type code "v" and extends the short string and JSON forms
 * with width and height when a dimension is known. It accepts the same fixed key set as the
 * subtitle track.
 */
package tv.selridor.fwrk.media.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes video stream
 */
public class pVideoMediaTrack extends pMediaTrack
{

 /**
  * The type code "v" marks the track as video.
  */
 public pVideoMediaTrack(String p_name)
  {
   super();
   put("name",p_name);
   put("type","v");
  }

 /**
  * With a dimension of 1920.0 by 1080.0 the result ends ",w:1920,h:1080"; the int cast drops any
  * fraction, and without a dimension the base string is returned as is.
  */
 @Override
 public String toShortString()
  {
   if (getDimension()!=null) return super.toShortString()+",w:"+(int)getDimension().getWidth()+",h:"+(int)getDimension().getHeight();
    else return super.toShortString();
  }

 /**@{private}*/

 @Override
 public String toJSONObjectContentString()
  {
   // The leading comma joins "width" and "height" after the base members; without a dimension both
   // are left out.
   if (getDimension()!=null) return super.toJSONObjectContentString()+",\"width\":"+(int)getDimension().getWidth()+",\"height\":"+(int)getDimension().getHeight();
    else return super.toJSONObjectContentString();
  }

 @Override
 public Set<String> getSupportedKeys()
  {
   return SUPPORTED_KEYS;
  }

 public static Set<String> SUPPORTED_KEYS;
 static
  {
   SUPPORTED_KEYS=new HashSet<>();
   SUPPORTED_KEYS.add("id");
   SUPPORTED_KEYS.add("type");
   SUPPORTED_KEYS.add("name");
   SUPPORTED_KEYS.add("metadata.track.default");
   SUPPORTED_KEYS.add("metadata.track.forced");
   SUPPORTED_KEYS.add("metadata.format");
   SUPPORTED_KEYS.add("metadata.lang");
   // "width" and "height" are not in this set; they come only from getDimension() in the two
   // output methods.
   SUPPORTED_KEYS=Collections.unmodifiableSet(SUPPORTED_KEYS);
  }

 /**@}*/

}
