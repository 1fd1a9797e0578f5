package tv.selridor.fwrk.media.cue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.pMetadata;

/**
 * One track of a CUE sheet: its number, its start and end in the media file (milliseconds) and its
 * metadata (the track's own values, completed by the sheet's).
 */
public class pCUETrack
{
	/**
	 * The metadata keys a track takes from its CUE sheet.
	 */
	private static final Set<String> KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"metadata.title", "metadata.artist", "metadata.album", "metadata.albumArtist",
			"metadata.genre", "metadata.year", "metadata.track")));

	private final int m_number;
	private long m_start = -1;
	private long m_end = -1;
	private final pMetadataImpl m_metadata = new pMetadataImpl()
	{
		@Override
		public Set<String> getSupportedKeys()
		{
			return KEYS;
		}
	};

	pCUETrack(int p_number)
	{
		m_number = p_number;
		m_metadata.put("metadata.track", String.valueOf(p_number));
	}

	public static Set<String> getMetadataKeys()
	{
		return KEYS;
	}

	/**
	 * The track number, as text.
	 */
	public String getID()
	{
		return String.valueOf(m_number);
	}

	public long getStart()
	{
		return m_start;
	}

	void setStart(long p_start)
	{
		m_start = p_start;
	}

	/**
	 * -1 when the end is unknown (last track of a sheet read without the media length).
	 */
	public long getEnd()
	{
		return m_end;
	}

	void setEnd(long p_end)
	{
		m_end = p_end;
	}

	/**
	 * End minus start, in milliseconds; -1 when the end is unknown.
	 */
	public long getDuration()
	{
		return m_end >= 0 && m_start >= 0 ? m_end - m_start : -1;
	}

	public pMetadata getMetadata()
	{
		return m_metadata;
	}
}
