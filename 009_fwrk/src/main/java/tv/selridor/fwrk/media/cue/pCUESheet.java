package tv.selridor.fwrk.media.cue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.pMetadata;

/**
 * A CUE sheet: the tracks of one media file, each starting at its "INDEX 01" position
 * (minutes:seconds:frames, 75 frames a second) and ending where the next one starts; the last one
 * ends at the media length given. Sheet values: TITLE (album), PERFORMER, REM GENRE, REM DATE.
 * Read as UTF-8 (a byte order mark is skipped), or as windows-1252 when not valid UTF-8.
 */
public class pCUESheet
{
	private static final Charset CHARSET_LEGACY = Charset.forName("windows-1252");

	/**
	 * Sheet-level commands written by update, with the metadata key each one holds.
	 */
	private static final Map<String, String> COMMANDS = new LinkedHashMap<String, String>();
	static
	{
		COMMANDS.put("TITLE", "metadata.title");
		COMMANDS.put("PERFORMER", "metadata.artist");
		COMMANDS.put("REM GENRE", "metadata.genre");
		COMMANDS.put("REM DATE", "metadata.year");
	}

	private final pMetadataImpl m_metadata = new pMetadataImpl();
	private final ArrayList<pCUETrack> m_tracks = new ArrayList<pCUETrack>();

	/**
	 * @param p_default_duration the length of the media file in milliseconds, the end of the last
	 *            track; 0 or less when unknown
	 */
	public pCUESheet(File p_file, long p_default_duration) throws IOException
	{
		parse(readLines(p_file), p_default_duration);
	}

	/**
	 * The sheet's values: "metadata.title" (the album), "metadata.artist", "metadata.genre",
	 * "metadata.year".
	 */
	public pMetadata getMetadata()
	{
		return m_metadata;
	}

	public List<pCUETrack> getTracks()
	{
		return m_tracks;
	}

	private void parse(List<String> p_lines, long p_default_duration)
	{
		pCUETrack i_track = null;
		long i_index00 = -1;
		for (String i_line : p_lines)
		{
			final List<String> i_args = split(i_line);
			if (i_args.isEmpty()) continue;
			String i_cmd = i_args.get(0).toUpperCase();
			if (i_cmd.equals("REM") && i_args.size() > 2)
			{
				i_cmd = "REM " + i_args.get(1).toUpperCase();
				i_args.remove(0);
			}
			final String i_value = i_args.size() > 1 ? i_args.get(1) : null;
			switch (i_cmd)
			{
				case "TRACK":
					closeTrack(i_track, i_index00);
					i_index00 = -1;
					try
					{
						i_track = new pCUETrack(Integer.parseInt(i_value));
					}
					catch (NumberFormatException ex)
					{
						i_track = new pCUETrack(m_tracks.size() + 1);
					}
					m_tracks.add(i_track);
					break;
				case "INDEX":
					if (i_track != null && i_args.size() > 2)
					{
						final long i_pos = parsePosition(i_args.get(2));
						if ("01".equals(i_value) || "1".equals(i_value)) i_track.setStart(i_pos);
						else if ("00".equals(i_value) || "0".equals(i_value)) i_index00 = i_pos;
					}
					break;
				case "TITLE":
				case "PERFORMER":
				case "REM GENRE":
				case "REM DATE":
					if (i_value == null) break;
					if (i_track == null) m_metadata.put(COMMANDS.get(i_cmd), i_value);
					else if (i_cmd.equals("TITLE")) i_track.getMetadata().put("metadata.title", i_value);
					else if (i_cmd.equals("PERFORMER")) i_track.getMetadata().put("metadata.artist", i_value);
					break;
				default:
					break;
			}
		}
		closeTrack(i_track, i_index00);

		for (int i = 0; i < m_tracks.size(); i++)
		{
			final pCUETrack i_cur = m_tracks.get(i);
			if (i + 1 < m_tracks.size())
			{
				i_cur.setEnd(m_tracks.get(i + 1).getStart());
			}
			else if (p_default_duration > i_cur.getStart())
			{
				i_cur.setEnd(p_default_duration);
			}
			final pMetadata i_data = i_cur.getMetadata();
			copy(m_metadata, "metadata.title", i_data, "metadata.album");
			copy(m_metadata, "metadata.artist", i_data, "metadata.albumArtist");
			copy(m_metadata, "metadata.artist", i_data, "metadata.artist");
			copy(m_metadata, "metadata.genre", i_data, "metadata.genre");
			copy(m_metadata, "metadata.year", i_data, "metadata.year");
		}
	}

	/**
	 * A track without "INDEX 01" starts at its "INDEX 00".
	 */
	private static void closeTrack(pCUETrack p_track, long p_index00)
	{
		if (p_track != null && p_track.getStart() < 0 && p_index00 >= 0) p_track.setStart(p_index00);
	}

	/**
	 * Copies a value the target does not have yet.
	 */
	private static void copy(pMetadata p_from, String p_from_key, pMetadata p_to, String p_to_key)
	{
		final String i_value = p_from.getString(p_from_key);
		if (i_value != null && p_to.getString(p_to_key) == null) p_to.put(p_to_key, i_value);
	}

	/**
	 * "mm:ss:ff" to milliseconds; -1 when malformed.
	 */
	static long parsePosition(String p_value)
	{
		final String[] i_parts = p_value.split(":");
		if (i_parts.length != 3) return -1;
		try
		{
			final long i_min = Long.parseLong(i_parts[0]);
			final long i_sec = Long.parseLong(i_parts[1]);
			final long i_frames = Long.parseLong(i_parts[2]);
			return (i_min * 60 + i_sec) * 1000 + i_frames * 1000 / 75;
		}
		catch (NumberFormatException ex)
		{
			return -1;
		}
	}

	/**
	 * Splits a line into words; a double-quoted word may hold spaces.
	 */
	private static List<String> split(String p_line)
	{
		final ArrayList<String> i_result = new ArrayList<String>();
		final int i_len = p_line.length();
		int i = 0;
		while (i < i_len)
		{
			final char c = p_line.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
			}
			else if (c == '"')
			{
				final int i_end = p_line.indexOf('"', i + 1);
				i_result.add(p_line.substring(i + 1, i_end < 0 ? i_len : i_end));
				i = i_end < 0 ? i_len : i_end + 1;
			}
			else
			{
				int i_end = i;
				while (i_end < i_len && !Character.isWhitespace(p_line.charAt(i_end))) i_end++;
				i_result.add(p_line.substring(i, i_end));
				i = i_end;
			}
		}
		return i_result;
	}

	private static List<String> readLines(File p_file) throws IOException
	{
		final byte[] i_bytes = Files.readAllBytes(p_file.toPath());
		String i_text;
		try
		{
			i_text = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(i_bytes)).toString();
		}
		catch (CharacterCodingException ex)
		{
			i_text = new String(i_bytes, CHARSET_LEGACY);
		}
		if (i_text.length() > 0 && i_text.charAt(0) == '\uFEFF') i_text = i_text.substring(1);
		final ArrayList<String> i_lines = new ArrayList<String>();
		for (String i_line : i_text.split("\r\n|\r|\n"))
		{
			i_lines.add(i_line);
		}
		return i_lines;
	}

	/**
	 * Writes sheet values into a CUE sheet file: "metadata.title", "metadata.artist",
	 * "metadata.genre" and "metadata.year" replace its TITLE, PERFORMER, REM GENRE and REM DATE
	 * lines before the first track (a missing line is added before the first FILE line; an empty
	 * value removes the line). Other keys are left. Returns false, writing nothing, for a file that
	 * is not a CUE sheet or when no value is for the sheet.
	 */
	public static boolean update(File p_source, Map<String, Object> p_values) throws IOException
	{
		if (p_source == null || p_values == null) return false;
		if (!pCUESheetFileDocumentType.getDefaultInstance().accept(p_source)) return false;

		final LinkedHashMap<String, String> i_changes = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> i_entry : COMMANDS.entrySet())
		{
			if (p_values.containsKey(i_entry.getValue()))
			{
				final Object i_value = p_values.get(i_entry.getValue());
				i_changes.put(i_entry.getKey(), i_value == null ? "" : i_value.toString().trim());
			}
		}
		if (i_changes.isEmpty()) return false;

		final List<String> i_lines = readLines(p_source);
		final ArrayList<String> i_result = new ArrayList<String>(i_lines.size() + i_changes.size());
		final LinkedHashMap<String, String> i_pending = new LinkedHashMap<String, String>(i_changes);
		boolean i_header = true;
		for (String i_line : i_lines)
		{
			final List<String> i_args = split(i_line);
			String i_cmd = i_args.isEmpty() ? "" : i_args.get(0).toUpperCase();
			if (i_cmd.equals("REM") && i_args.size() > 1) i_cmd = "REM " + i_args.get(1).toUpperCase();
			if (i_header && (i_cmd.equals("FILE") || i_cmd.equals("TRACK")))
			{
				addLines(i_result, i_pending);
				i_header = false;
			}
			if (i_header && i_changes.containsKey(i_cmd))
			{
				final String i_value = i_pending.remove(i_cmd);
				if (i_value != null && i_value.length() > 0) i_result.add(formatLine(i_cmd, i_value));
				continue;
			}
			i_result.add(i_line);
		}
		if (i_header) addLines(i_result, i_pending);

		final StringBuilder i_text = new StringBuilder();
		for (String i_line : i_result)
		{
			i_text.append(i_line).append("\r\n");
		}
		Files.write(p_source.toPath(), i_text.toString().getBytes(StandardCharsets.UTF_8));
		return true;
	}

	private static void addLines(List<String> p_result, Map<String, String> p_pending)
	{
		for (Map.Entry<String, String> i_entry : p_pending.entrySet())
		{
			if (i_entry.getValue().length() > 0) p_result.add(formatLine(i_entry.getKey(), i_entry.getValue()));
		}
		p_pending.clear();
	}

	private static String formatLine(String p_cmd, String p_value)
	{
		return p_cmd + " \"" + p_value.replace('"', '\'') + "\"";
	}
}
