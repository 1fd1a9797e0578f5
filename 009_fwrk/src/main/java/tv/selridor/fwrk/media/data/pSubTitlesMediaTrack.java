/*
 * Subtitle track that stores its name with type code "s" and reports a fixed, read-only set of
 * keys it accepts.
 */
package tv.selridor.fwrk.media.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes subtitles stream
 */
public class pSubTitlesMediaTrack extends pMediaTrack
{

 /**
  * The type code "s" marks the track as subtitles.
  */
 public pSubTitlesMediaTrack(String p_name)
  {
   super();
   put("name",p_name);
   put("type","s");
  }

 /**@{private}*/

 @Override
 public Set<String> getSupportedKeys()
  {
   // Returns the shared set, so every instance reports the same keys.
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
   // Wrapping makes later add calls throw UnsupportedOperationException, though the field itself
   // can still be reassigned.
   SUPPORTED_KEYS=Collections.unmodifiableSet(SUPPORTED_KEYS);
  }

 /**@}*/

}
