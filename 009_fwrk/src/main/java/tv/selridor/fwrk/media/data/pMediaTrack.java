/*
 * Treats one media track as metadata and converts it to and from text. A static table links each
 * long metadata key to a short key and a value type; the short-string writer emits short:value
 * pairs separated by commas, and create parses that form back into an audio, video or subtitle
 * track. The JSON writers emit only keys with a known type, turn dots in key names into
 * underscores and coerce the channel count to a number.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;

import tv.selridor.fwrk.media.data.util.pMetadataUtil;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHashMapUtil;

public class pMediaTrack extends pMetadataImpl
{
	public static final String TRACE_PREFIX = "MediaTrack";
	/**
	 * Bidirectional so the writer maps long to short and create maps short back to long.
	 */
	private static pHashMapUtil.pConcurrentBidiMap<String, String> MAP_MNAME_TRACKSHORT = new pHashMapUtil.pConcurrentBidiMap<String, String>();
	private static HashMap<String, Class<?>> MAP_MNAME_TRACKCLASS = new HashMap<String, Class<?>>();
	static
	{
		// Read in groups of three: long key, short key for the compact string, and value type for
		// the JSON writers.
		Object m_values[] = {
			"id", "id", String.class,
			"type", "type", String.class,
			"name", "name", String.class,
			"filename", "filename", String.class,
			"metadata.track.default", "def", Boolean.class,
			"metadata.track.forced", "for", Boolean.class,
			"metadata.bitrate", "br", String.class,
			"metadata.channels", "ch", Integer.class,
			"metadata.format", "f", String.class,
			"metadata.lang", "lang", String.class,
			"metadata.sampleRate", "sr", String.class
		};
		for (int i = 0; i < m_values.length; i += 3)
		{
			MAP_MNAME_TRACKSHORT.put(m_values[i].toString(), m_values[i+1].toString());
			MAP_MNAME_TRACKCLASS.put(m_values[i].toString(), (Class<?>) m_values[i+2]);
		}
	}
	
	public static String getTrackShort (String p_name)
	{
		return MAP_MNAME_TRACKSHORT.get(p_name);
	}

	public static String getTrackLong (String p_name)
	{
		return MAP_MNAME_TRACKSHORT.getKey(p_name);
	}

	public static Class<?> getTrackClass (String p_name)
	{
		return MAP_MNAME_TRACKCLASS.get(p_name);
	}

	/**
	 * Produces text such as type:a,ch:2,lang:eng; keys with no valid value or no short name are
	 * skipped, and a comma precedes the first pair if the appendable already holds text.
	 */
	public void appendShortString (pAppendable i_result)
	{
		for (String i_name : getSupportedKeys())
		{
			String i_value = getString(i_name);
			if (!pString.isValid(i_value))
				continue;
			String i_vname = getTrackShort(i_name);
			if (!pString.isValid(i_vname))
				continue;
			if (i_result.length() > 0)
				i_result.append(',');
			i_result.append(i_vname);
			i_result.append(':');
			pStringTokenizer.escape(i_result, i_value, ',');
		}
	}

	public String toShortString ()
	{
		pBaseStringBuilder i_result = new pBaseStringBuilder();
		appendShortString(i_result);
		return i_result.toString();
	}
	
	public void append (pJSONObjectBuilder i_result)
	{
		for (String i_name : getSupportedKeys())
		{
			String i_value = getString(i_name);
			if (!pString.isValid(i_value))
				continue;
			Class<?> i_class = getTrackClass(i_name);
			if (i_class == null)
				continue;
			// Only metadata.channels has the Integer type: Stereo, Joint Stereo and anything
			// ending in dual give 2, Mono gives 1, and a number such as 6 is parsed as is.
			if (i_class.equals(Integer.class))
			{
				if (pString.equalsIgnoreCase(i_value, "Stereo"))
				{
					i_result.addMember(i_name.replace('.', '_'), 2);
					continue;
				}
				if (pString.equalsIgnoreCase(i_value, "Joint Stereo"))
				{
					i_result.addMember(i_name.replace('.', '_'), 2);
					continue;
				}
				if (pString.equalsIgnoreCase(i_value, "Mono"))
				{
					i_result.addMember(i_name.replace('.', '_'), 1);
					continue;
				}
				if (pString.endsWithIgnoreCase(i_value, "dual"))
				{
					i_result.addMember(i_name.replace('.', '_'), 2);
					continue;
				}
				try
				{
					i_result.addMember(i_name.replace('.', '_'), Integer.parseInt(i_value));
				}
				catch (NumberFormatException ex)
				{
					if (pStaticTraceImpl.isWarningEnabled())
						pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to parse channels: ", i_value);
					// An unparseable count such as 5.1 is logged and written as 2 rather than
					// dropped.
					i_result.addMember(i_name.replace('.', '_'), 2);
				}
				continue;
			}
			if (i_class.equals(Boolean.class))
			{
				i_result.addMember(i_name.replace('.', '_'), pBooleanUtil.convert(i_value));
				continue;
			}
			i_result.addMember(i_name.replace('.', '_'), i_value);
		}
	}
	
	/**
	 * Builds the same members as append as raw JSON text without surrounding braces, e.g.
	 * "id":"1","metadata_channels":2; it checks only its own buffer, so there is no leading comma.
	 */
	public String toJSONObjectContentString ()
	{
		StringBuilder i_result = new StringBuilder();
		for (String i_name : getSupportedKeys())
		{
			String i_value = getString(i_name);
			if (!pString.isValid(i_value))
				continue;
			Class<?> i_class = getTrackClass(i_name);
			if (i_class == null)
				continue;
			if (i_result.length() > 0)
				i_result.append(',');
			i_result.append('"');
			pJSON.appendJSON(i_result, i_name.replace('.', '_'));
			i_result.append("\":");
			// The member name is already written, so each branch below must append exactly one
			// value before moving on.
			if (i_class.equals(Integer.class))
			{
				if (pString.equalsIgnoreCase(i_value, "Stereo"))
				{
					i_result.append('2');
					continue;
				}
				if (pString.equalsIgnoreCase(i_value, "Joint Stereo"))
				{
					i_result.append('2');
					continue;
				}
				if (pString.equalsIgnoreCase(i_value, "Mono"))
				{
					i_result.append('1');
					continue;
				}
				if (pString.endsWithIgnoreCase(i_value, "dual"))
				{
					i_result.append('2');
					continue;
				}
				try
				{
					i_result.append(Integer.parseInt(i_value));
				}
				catch (NumberFormatException ex)
				{
					if (pStaticTraceImpl.isWarningEnabled())
						pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to parse channels: ", i_value);
					i_result.append('2');
				}
				continue;
			}
			if (i_class.equals(Boolean.class))
			{
				i_result.append(pBooleanUtil.convert(i_value));
				continue;
			}
			i_result.append('"');
			pJSON.appendJSON(i_result, i_value);
			i_result.append('"');
		}
		return i_result.toString();
	}
	
	/**
	 * Parses the span p_start to p_end of p_track, e.g. type:v,w:1920,h:1080,lang:eng into a video
	 * track; returns null when no known type token is present or a token cannot be split.
	 */
	public static pMediaTrack create (String p_track, int p_start, int p_end)
	{
		pMediaTrack i_track = null;
		// First pass finds the track type, second pass reads the fields
		int[] i_data = pStringTrimTokenizer.nextSubstringData(p_start, p_end);
		while (pStringTrimTokenizer.nextSubstring(p_track, p_start, p_end, ',', i_data))
		{
			// The loop does not stop at a match, so with several type tokens the last one decides
			// the class.
			if (pString.equals(p_track, i_data[1], i_data[2], "type:a"))
			{
				i_track = new pAudioMediaTrack(null);
			}
			else if (pString.equals(p_track, i_data[1], i_data[2], "type:v"))
			{
				i_track = new pVideoMediaTrack(null);
			}
			else if (pString.equals(p_track, i_data[1], i_data[2], "type:s"))
			{
				i_track = new pSubTitlesMediaTrack(null);
			}
		}
		if (i_track != null)
		{
			i_data = pStringTrimTokenizer.nextSubstringData(p_start, p_end);
			while (pStringTrimTokenizer.nextSubstring(p_track, p_start, p_end, ',', i_data))
			{
				int i_pos = pString.indexOf(p_track, ':', i_data[1], i_data[2]);
				// A position below 1, as for a token without a colon, rejects the whole string and
				// discards the track built so far.
				if (i_pos < 1)
				{
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse track info (", p_track.substring(i_data[1], i_data[2]), "): ", p_track);
					return null;
				}
				// Short names not in the table, such as w and h, are not stored; the type token is
				// stored under type with its short value, e.g. a.
				String i_name = getTrackLong(p_track.substring(i_data[1], i_pos));
				if (i_name != null)
					i_track.put(i_name, p_track.substring(i_pos+1, i_data[2]));
				// Width and height are applied only to video tracks through pMetadataUtil; a bad
				// number is logged and the remaining tokens are still read.
				if (i_track instanceof pVideoMediaTrack)
				{
					if (pString.startsWith(p_track, i_data[1], i_data[2], "w:"))
					{
						try
						{
							pMetadataUtil.setWidth(i_track, pIntegerUtil.parseInt(p_track, i_pos+1, i_data[2], 10));
						}
						catch (NumberFormatException ex)
						{
							if (pStaticTraceImpl.isErrorEnabled())
								pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse width for track info: ", p_track);
						}
					}
					if (pString.startsWith(p_track, i_data[1], i_data[2], "h:"))
					{
						try
						{
							pMetadataUtil.setHeight(i_track, pIntegerUtil.parseInt(p_track, i_pos+1, i_data[2], 10));
						}
						catch (NumberFormatException ex)
						{
							if (pStaticTraceImpl.isErrorEnabled())
								pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse height for track info: ", p_track);
						}
					}
				}
			}
		}
		return i_track;
	}
	
	/**
	 * Null-tolerant shortcut for the entry stored under the key id.
	 */
	public static String getID (pMediaTrack p_track)
	{
		return p_track != null ? p_track.getString("id") : null;
	}
}
