/*
 * Video track entry that stores its name with type code "v", reports a fixed read-only set of
 * supported keys, and extends the parent's short text form with the frame size.
 */
package tv.selridor.fwrk.media.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;

public class pVideoMediaTrack extends pMediaTrack {
	public static Set<String> SUPPORTED_KEYS;
	static {
		SUPPORTED_KEYS = new HashSet<String>();
		SUPPORTED_KEYS.add("id");
		SUPPORTED_KEYS.add("type");
		SUPPORTED_KEYS.add("name");
		SUPPORTED_KEYS.add("metadata.track.default");
		SUPPORTED_KEYS.add("metadata.track.forced");
		SUPPORTED_KEYS.add("metadata.format");
		SUPPORTED_KEYS.add("metadata.lang");
		SUPPORTED_KEYS = Collections.unmodifiableSet(SUPPORTED_KEYS);
	}
	
	public pVideoMediaTrack(String p_name) {
		put("name",				p_name);
		put("type",				"v");
	}
	
	@Override
	public Set<String> getSupportedKeys() {
		return SUPPORTED_KEYS;
	}
	
	@Override
	public String toShortString() {
		// Width and height are cast to int, so a 1920x1080 dimension appends ",w:1920,h:1080" to
		// the parent's short string; without a dimension the parent's form is returned unchanged.
		if (getDimension()!=null)
			return pStringUtil.concat(super.toShortString(),",w:",pString.toString((int)getDimension().getWidth()),
					",h:",pString.toString((int)getDimension().getHeight()));
		return super.toShortString();
	}
	
	@Override
	public void append(pJSONObjectBuilder i_result) {
		// Adds nothing beyond the parent's JSON fields.
		super.append(i_result);
	}
}
