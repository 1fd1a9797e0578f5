/*
 * Prepares an HLS output folder for one input file and starts ffmpeg to fill it. startImpl runs
 * the steps in a fixed order: it reads track metadata, picks a subtitle file (by track ID, by
 * embedded language, or from a sidecar .ass beside the input), writes the master playlist
 * index.m3u8 and the media playlist start.m3u8 listing every 3-second segment in advance, chooses
 * the audio stream, expands the configured argument template and launches ffmpeg with the output
 * folder as working directory. The index of the last segment written into start.m3u8 is kept in
 * m_data_last, which getNextFilename later uses to step through segment names. The static
 * getInstance picks or restores the transcoder class for an output folder, and createURI builds
 * the request URI with defaulted options.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.swing.util.service.pFileExtractFonts;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByLang;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByTrack;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringResolver_Array;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pReflect;

public class pVideoTranscoder_HLS extends pAbstractFFMPEGTranscoder
{
	/**
	 * Query parameter names read from the request URI: lang and lang-trackID steer audio selection
	 * in startImpl, subtitle-lang and subtitle-trackID steer extractSubtitles, maxrate feeds the
	 * ${maxrate} template variable, and subtitles=webvtt makes getInstance choose the WebVTT
	 * variant for a new output folder.
	 */
	public static final String OPTION_LANG = "lang";
	public static final String OPTION_LANG_TRACKID = "lang-trackID";

	public static final String OPTION_SUBTITLE_LANG = "subtitle-lang";
	public static final String OPTION_SUBTITLE_TRACKID = "subtitle-trackID";

	public static final String OPTION_MAXRATE = "maxrate";

	public static final String OPTION_SUBTITLES = "subtitles";

	public static final String DEFAULT_MAXRATE = "3000k";

	/**
	 * Property keys under which exec records the ffmpeg executable path and the space-joined
	 * argument list in the transcoder properties.
	 */
	private static final pProperty PROP_FFMEG_EXE = new pProperty("comdline.ffmpeg.exe", null);

	private static final pProperty PROP_FFMEG_ARGS = new pProperty("comdline.ffmpeg.args", null);
	/**
	 * Prefix of every segment file; the template's %05d.ts suffix, prepareStartFile and
	 * MEDIA_TS_FILES_BY_ID all append a zero-padded five-digit index to it, so mts-00007.ts is
	 * segment 7 everywhere.
	 */
	private static final String FILE_BASENAME = "mts-";
	/**
	 * Default ffmpeg argument template. -segment_time 3, key frames forced every 3 seconds and
	 * -segment_start_number 0 make ffmpeg cut segments whose names and lengths match the entries
	 * prepareStartFile writes ahead of time. The -filter_complex value depends on file_subtitles:
	 * the shell-style :+ form adds the graph ending in the subtitles filter only when a subtitle
	 * file name is set, and the :- form supplies the plain scale graph when it is empty. Each
	 * ${audio:+...} token expands to nothing when no audio track was found.
	 */
	private static final String DEFAULT_PROP_EXEC_ARGS = ("" + "-i ${file_input} -loglevel error -y -segment_format mpegts"
					+ " -f segment -segment_time 3" + " -flags -global_header" + " -segment_start_number 0 -copyts -map_metadata -1 ${progress1} ${progress2}" + " ${vcrop}-vcodec libx264 -crf 19 -pix_fmt yuv420p -maxrate ${maxrate} -bufsize 6000k -preset veryfast" + " -x264opts cabac=0:8x8dct=1:bframes=0:subme=1:me_range=4:rc_lookahead=10:me=hex:8x8dct=0:partitions=none:bframes=3:cabac=1"
					+ " -force_key_frames expr:gte(t,0+n_forced*3)" + " -filter_complex ${file_subtitles:-[0:v]scale=w=iw:h=ih:force_original_aspect_ratio=decrease[n0];[n0]copy[out]}" + " ${file_subtitles:+[0:v]scale=w=iw:h=ih:force_original_aspect_ratio=decrease[n0];[n0]copy[n1];[n1]subtitles=${file_subtitles}[out]}"
					+ " -map [out]" + " ${audio:+-acodec}" + " ${audio:+aac}" + " ${audio:+-strict} ${audio:+-2}" + " ${audio:+-cutoff} ${audio:+15000}"
					+ " ${audio:+-ac} ${audio:+${ac}}" + " ${audio:+-ab} ${audio:+${ab}k}"
					+ " ${audio:+-map} ${audio:+${aid}}"
					+ " -max_delay 5000000" + " " + FILE_BASENAME + "%05d.ts" + "");

	/**
	 * Configured argument template, falling back to DEFAULT_PROP_EXEC_ARGS; startImpl reads it
	 * through the manager's config handler on each run.
	 */
	private static final pConfigProperty PROP_EXEC_ARGS = new pConfigProperty("hls.exec.args",
					DEFAULT_PROP_EXEC_ARGS, true, false, true, false, true);

	/**
	 * The chosen subtitle: the file handed to ffmpeg plus an optional name and language. Name and
	 * language are stored as a backing string with start and end offsets, so a token of a
	 * comma-separated request list can be kept without cutting it out; getName and getLang take
	 * the substring only when asked.
	 */
	protected static class pSubtitle
	{
		/**
		 * Read by getSubtitleFileForEncoding; startImpl passes only its last name element to
		 * ffmpeg, which resolves it against the output folder.
		 */
		public File m_file;
		private String m_name;
		private int m_nstart;
		private int m_nend;
		private String m_lang;
		private int m_lstart;
		private int m_lend;
		private boolean m_default = false;
		private boolean m_forced = false;

		public void setDefault(boolean p_set)
		{
			m_default = p_set;
		}

		public boolean isDefault()
		{
			return m_default;
		}

		public boolean isForced()
		{
			return m_forced;
		}

		public void setForced(boolean p_set)
		{
			m_forced = p_set;
		}

		/**
		 * Needs a prior setName call; the two-argument getSubtitle sets none, leaving m_name null.
		 */
		public String getName()
		{
			return m_name.substring(m_nstart, m_nend);
		}

		public void setName(String p_name, int p_start, int p_end)
		{
			m_name = p_name;
			m_nstart = p_start;
			m_nend = p_end;
		}

		/**
		 * Covers the whole string, e.g. setName("eng") stores offsets 0 and 3.
		 */
		public void setName(String p_name)
		{
			m_name = p_name;
			m_nstart = 0;
			m_nend = p_name.length();
		}

		public String getLang()
		{
			return m_lang.substring(m_lstart, m_lend);
		}

		/**
		 * Converts the stored range through pLocaleUtil directly, without building the substring
		 * first.
		 */
		public String getISO3Lang()
		{
			return pLocaleUtil.getDefaultInstance().getISO3Language(m_lang, m_lstart, m_lend);
		}

		public void setLang(String p_name, int p_start, int p_end)
		{
			m_lang = p_name;
			m_lstart = p_start;
			m_lend = p_end;
		}

		public void setLang(String p_name)
		{
			m_lang = p_name;
			m_lstart = 0;
			m_lend = p_name.length();
		}

		/**
		 * Appends the name range straight into the builder with no intermediate String.
		 */
		public void appendName(StringBuilder p_builder)
		{
			p_builder.append(m_name, m_nstart, m_nend);
		}
	}

	/**
	 * Output names subtitles.0.ass to subtitles.9.ass for track IDs "0" to "9"; any other ID
	 * misses here and falls back to subtitles.ass.
	 */
	private static final HashMap<String, String> SUBTITLE_FILES_BY_ID = new HashMap<>(10);

	/**
	 * Output name subtitles.<ISO name>.ass for each language pLocaleUtil reports as available.
	 * Keyed by CharSequence; extractSubtitles looks up both String tokens and its reusable
	 * pSubString here.
	 */
	private static final HashMap<CharSequence, String> SUBTITLE_FILES_BY_LANG = new HashMap<>();

	static
	{
		for (int i = 0; i < 10; i++)
		{
			SUBTITLE_FILES_BY_ID.put(pString.toString(i), new StringBuilder("subtitles.").append(i).append(".ass").toString());
		}

		for (pLocaleUtil.pLang i_locale : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
		{
			SUBTITLE_FILES_BY_LANG.put(i_locale.getISOName(), new StringBuilder("subtitles.").append(i_locale.getISOName()).append(".ass").toString());
		}
	}

	/**
	 * Segment names for indices 0 to 999, padded to five digits, e.g. 42 becomes mts-00042.ts;
	 * getNextFilename builds larger indices on the fly.
	 */
	private static final String[] MEDIA_TS_FILES_BY_ID = new String[1000];
	static
	{
		for (int i = 0; i < MEDIA_TS_FILES_BY_ID.length; i++)
		{
			if (i < 10)
			{
				MEDIA_TS_FILES_BY_ID[i] = new StringBuilder(FILE_BASENAME).append("0000").append(i).append(".ts").toString();
			}
			else if (i < 100)
			{
				MEDIA_TS_FILES_BY_ID[i] = new StringBuilder(FILE_BASENAME).append("000").append(i).append(".ts").toString();
			}
			else if (i < 1000)
			{
				MEDIA_TS_FILES_BY_ID[i] = new StringBuilder(FILE_BASENAME).append("00").append(i).append(".ts").toString();
			}
			else if (i < 10000)
			{
				MEDIA_TS_FILES_BY_ID[i] = new StringBuilder(FILE_BASENAME).append("0").append(i).append(".ts").toString();
			}
		}
	}

	/**
	 * Master playlist path, fixed at construction as index.m3u8 in the output folder and
	 * overwritten by prepareIndexFile.
	 */
	private File m_data_list;
	/**
	 * Index of the last segment listed in start.m3u8. It stays -1 until prepareStartFile runs, and
	 * while it is -1 getNextFilename returns null for any parsable name, since every parsed index
	 * is at least 0.
	 */
	private long m_data_last = -1;
	/**
	 * Parsed from track metadata in startImpl and null when none was valid; the audio selection
	 * and extractSubtitles' track-ID branch both read it.
	 */
	private pMediaTrackList m_data_tracks;
	/**
	 * One pSubString per thread, re-pointed with init at each subtitle-language token before it is
	 * used as a map key; a reference to it only holds its value until the next init on the same
	 * thread.
	 */
	private static final ThreadLocal<pSubString> m_data_substring = new ThreadLocal<pSubString>()
	{
		@Override
		protected pSubString initialValue()
		{
			return new pSubString("", 0, 0);
		}
	};

	public pVideoTranscoder_HLS(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception
	{
		super(p_id, p_manager, p_output, p_input, p_params);

		m_data_list = new File(getOutputFolder(), "index.m3u8");
	}

	/**
	 * The file exists only once startImpl has run prepareIndexFile.
	 */
	public File getOutputFilePlaylist()
	{
		return m_data_list;
	}

	/**
	 * Called from both getSubtitle overloads, so fonts are only prepared when a subtitle file was
	 * found. It extracts the input's attached fonts into the output folder and writes a fonts.conf
	 * there whose dir entry is ".", which the fontconfig variables set in exec point ffmpeg at.
	 */
	private void prepareFonts() throws Exception
	{
		pFileExtractFonts.invoke(getInputFile(), getOutputFolder());

		pUnix.writeTextFile("<dir>.</dir>", new File(getOutputFolder(), "fonts.conf"));

		// Arial is taken from the Windows fonts folder when windir is set, otherwise from the
		// msttcorefonts path if that file exists; when neither applies no Arial copy is made.
		final String i_windir = System.getenv("windir");
		if (pString.isValid(i_windir))
		{
			pUnix.copyFile(new File(new File(i_windir), "fonts/arial.ttf"), new File(getOutputFolder(), "arial.ttf"));
		}
		else
		{
			final File ff = new File("/usr/share/fonts/truetype/msttcorefonts/arial.ttf");
			if (ff.exists())
			{
				pUnix.copyFile(ff, new File(getOutputFolder(), "arial.ttf"));
			}
		}
	}

	/**
	 * Writes start.m3u8 before ffmpeg produces any segment, so the whole list is known up front
	 * and ends with EXT-X-ENDLIST. Example: 7500 ms gives p_time 7, 4 and 1, i.e. entries of 3, 3
	 * and 1 seconds for mts-00000.ts to mts-00002.ts, leaving m_data_last at 2; 6000 ms gives only
	 * two 3-second entries because the loop stops at 0. In finally the writer is closed before the
	 * stream, each only if it was opened.
	 */
	private void prepareStartFile(pDuration i_duration) throws IOException
	{
		OutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try
		{
			i_fos = new FileOutputStream(new File(getOutputFolder(), "start.m3u8"));
			i_writer = new OutputStreamWriter(i_fos);

			i_writer.write("#EXTM3U\n");
			i_writer.write("#EXT-X-TARGETDURATION:3\n");
			i_writer.write("#EXT-X-ALLOW-CACHE:NO\n");
			i_writer.write("#EXT-X-MEDIA-SEQUENCE:0\n");

			// one 3 second segment entry per step of the total duration; a remainder of 0 gets no
			// entry, except that a clip under a second still gets its one segment
			for (long p_time = i_duration.getMilliseconds() / 1000; p_time > 0 || m_data_last < 0; p_time = p_time - 3)
			{
				// m_data_last starts at -1, so the first entry gets index 0; nothing here resets
				// it, so a second call would continue numbering from the previous last index.
				m_data_last++;
				i_writer.write("#EXTINF:");
				if (p_time >= 3)
				{
					i_writer.write("3");
				}
				else
				{
					i_writer.write(pString.toString(p_time));
				}
				i_writer.write(", nodesc\n");
				i_writer.write(FILE_BASENAME);
				// Same padding as MEDIA_TS_FILES_BY_ID and the template's %05d; indices of 10000
				// and above get no padding.
				if (m_data_last < 10)
				{
					i_writer.write("0000");
				}
				else if (m_data_last < 100)
				{
					i_writer.write("000");
				}
				else if (m_data_last < 1000)
				{
					i_writer.write("00");
				}
				else if (m_data_last < 10000)
				{
					i_writer.write("0");
				}
				i_writer.write(pString.toString(m_data_last));
				i_writer.write(".ts\n");
			}

			i_writer.write("#EXT-X-ENDLIST\n");

			i_writer.flush();
			i_fos.flush();
		}
		finally
		{
			if (i_writer != null)
			{
				i_writer.close();
			}
			if (i_fos != null)
			{
				i_fos.close();
			}
		}
	}

	/**
	 * Writes index.m3u8 as a master playlist with one variant, start.m3u8, at a fixed advertised
	 * bandwidth. RESOLUTION is added only when a dimension is known, with width and height
	 * truncated to whole numbers, e.g. 1280x720.
	 */
	protected void prepareIndexFile(pDuration i_duration, Dimension i_dimension, pSubtitle p_subtitles) throws Exception
	{
		OutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try
		{
			i_fos = new FileOutputStream(m_data_list);
			i_writer = new OutputStreamWriter(i_fos);

			i_writer.write("#EXTM3U\n");
			i_writer.write("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2914000");
			if (i_dimension != null)
			{
				i_writer.write(",RESOLUTION=");
				i_writer.write(pString.toString((long) i_dimension.getWidth()));
				i_writer.write("x");
				i_writer.write(pString.toString((long) i_dimension.getHeight()));
			}
			i_writer.write("\n");
			i_writer.write("start.m3u8");
			i_writer.write("\n");
			i_writer.flush();
			i_fos.flush();

		}
		finally
		{
			if (i_writer != null)
			{
				i_writer.close();
			}
			if (i_fos != null)
			{
				i_fos.close();
			}
		}
	}

	/**
	 * Both overloads prepare fonts and record the subtitle's absolute path as the subtitles.file
	 * property; this one leaves name and language unset.
	 */
	private pSubtitle getSubtitle(pProperties p_props, File i_ofile) throws Exception
	{
		prepareFonts();

		pSubtitle i_subtitle = new pSubtitle();
		i_subtitle.m_file = i_ofile;

		p_props.setProperty("subtitles.file", i_ofile.getAbsolutePath());

		return i_subtitle;
	}

	/**
	 * Stores the same offset range of i_lang as both language and name, e.g. range 3 to 5 of
	 * "en,fr" gives "fr" for each.
	 */
	private pSubtitle getSubtitle(pProperties p_props, File i_ofile, String i_lang, int i_lstart, int i_lend) throws Exception
	{
		prepareFonts();

		pSubtitle i_subtitle = new pSubtitle();
		i_subtitle.m_file = i_ofile;
		i_subtitle.setLang(i_lang, i_lstart, i_lend);
		i_subtitle.setName(i_lang, i_lstart, i_lend);

		p_props.setProperty("subtitles.file", i_ofile.getAbsolutePath());

		return i_subtitle;
	}

	/**
	 * Returns one subtitle file, or null. With track metadata in p_props, each ID from
	 * subtitle-trackID is tried in order; without it, each subtitle-lang language is extracted
	 * from the input when the document lists embedded subtitle languages, else sidecar .ass files
	 * beside the input are searched. The first success returns; startImpl stores metadata.tracks
	 * in p_props before calling.
	 */
	protected pSubtitle extractSubtitles(pProperties p_props) throws Exception
	{
		final File i_parent = getInputFile().getParentFile();

		final String i_tracks = p_props.getProperty("metadata.tracks");
		if (pString.isValid(i_tracks))
		{
			// With track metadata but no subtitle-trackID, no subtitle is chosen and the
			// language-based lookups are not tried.
			final String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_TRACKID, "");
			if (pString.isValid(i_subtitles))
			{
				String i_id = null;
				final int[] i_data = new int[1];
				while ((i_id = pStringTrimTokenizer.nextToken(i_subtitles, ',', i_data)) != null)
				{
					String i_filename = null;
					File i_file = null;
					final pMediaTrack i_t = getTrackList().getTrackByID(i_id);
					if (i_t instanceof pSubTitlesMediaTrack)
					{
						i_filename = i_t.getString("filename");
						if (pString.isValid(i_filename))
						{
							i_file = new File(i_parent, i_filename);
							if (i_file.exists())
							{
								try
								{
									// A subtitle track stored as a separate file next to the input
									// is copied into the output folder under the same name; the
									// returned pSubtitle still points at the original, but ffmpeg,
									// running in the output folder, receives only its name and
									// reads the copy.
									pUnix.copyFile(i_file, new File(getOutputFolder(), i_filename));

									return getSubtitle(p_props, i_file);
								}
								catch (Exception ex)
								{
									if (pStaticTraceImpl.isErrorEnabled())
									{
										pStaticTraceImpl.error("Transcoder", "Failed to extract subtitles from file: ", i_file.getAbsolutePath(), ex);
									}
								}
								// Once such a file exists the search ends here whether or not the
								// copy worked; a failed copy is logged and no further IDs are
								// tried.
								return null;
							}
						}
					}
					// Otherwise the track is extracted from the input itself, e.g. ID "3" into
					// subtitles.3.ass and ID "12" into subtitles.ass; the result counts only if
					// the extractor reports success and the file exists.
					i_filename = SUBTITLE_FILES_BY_ID.get(i_id);
					i_file = new File(getOutputFolder(), (i_filename == null ? "subtitles.ass" : i_filename));
					if (pFileExtractSubtitlesByTrack.invoke(getInputFile(), i_file, i_id))
						if (i_file.exists()) return getSubtitle(p_props, i_file);
				}
				return null;
			}
		}
		else
		{
			// The embedded subtitle language list is stored in the properties whenever it is
			// non-null, even when empty, before choosing between extraction and sidecar lookup.
			final String i_lang_subtitles = pStringProviders.getDefaultInstance("metadata.lang.subtitles", false).toString(getDocument());
			if (i_lang_subtitles != null)
				p_props.setProperty("metadata.lang.subtitles", i_lang_subtitles);
			if (pString.isValid(i_lang_subtitles))
			{
				final String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_LANG, "");
				if (pString.isValid(i_subtitles))
				{
					String i_lang = null;
					final int[] i_data = new int[1];
					while ((i_lang = pStringTrimTokenizer.nextToken(i_subtitles, ',', i_data)) != null)
					{
						// Tokens that are not among the available language ISO names share the
						// name subtitles.ass.
						final String i_filename = SUBTITLE_FILES_BY_LANG.get(i_lang);
						final File i_ofile = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");
						if (pFileExtractSubtitlesByLang.invoke(getInputFile(), i_ofile, i_lang))
							if (i_ofile.exists()) return getSubtitle(p_props, i_ofile);
					}
					return null;
				}
			}
			else
			{
				final String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_LANG, "");
				if (pString.isValid(i_subtitles))
				{
					final String i_fname = getInputFile().getName();
					int i_ext = pFilenameUtil.indexOfExtension(i_fname);
					// A name without an extension uses its full length as the base.
					if (i_ext < 0) i_ext = i_fname.length();
					{
						final int[] i_data = pStringTrimTokenizer.nextSubstringData();
						// look for a language specific subtitle file next to the input
						while (pStringTrimTokenizer.nextSubstring(i_subtitles, ',', i_data))
						{
							final pSubString i_sstring = m_data_substring.get();
							i_sstring.init(i_subtitles, i_data[1], i_data[2]);
							final File i_file = new File(i_parent, pSubString.concat(i_fname, 0, i_ext, ".", i_subtitles, i_data[1], i_data[2], ".ass"));
							// The candidate is the input name cut before its extension, then ".",
							// the language token and ".ass", in the input's folder; isInFolder
							// rejects tokens whose separators and ".." elements lead out of that
							// folder.
							if (isInFolder(i_parent, i_file) && i_file.exists())
							{
								if (i_file.isFile())
								{
									if (i_file.canRead())
									{
										final String i_filename = SUBTITLE_FILES_BY_LANG.get(i_sstring);
										final File i_ofile = new File(getOutputFolder(), (i_filename != null ? i_filename : "subtitles.ass"));
										pUnix.copyFile(i_file, i_ofile);
										// The copy is named after the token, and the returned
										// subtitle records that token's range of the request
										// string as its language and name.
										return getSubtitle(p_props, i_ofile, i_subtitles, i_data[1], i_data[2]);
									}
								}
							}
						}
					}
					// fall back to a subtitle file with the input's base name
					final int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while (pStringTrimTokenizer.nextSubstring(i_subtitles, ',', i_data))
					{
						final pSubString i_sstring = m_data_substring.get();
						i_sstring.init(i_subtitles, i_data[1], i_data[2]);
						// This path does not depend on the token, so a readable input-named .ass
						// file is taken on the first token, which alone decides the output name
						// and the recorded language.
						final File i_file = new File(i_parent, pSubString.concat(i_fname, 0, i_ext, ".ass"));
						if (i_file.exists())
						{
							if (i_file.isFile())
							{
								if (i_file.canRead())
								{
									final String i_filename = SUBTITLE_FILES_BY_LANG.get(i_sstring);
									final File i_ofile = new File(getOutputFolder(), (i_filename != null ? i_filename : "subtitles.ass"));
									pUnix.copyFile(i_file, i_ofile);
									return getSubtitle(p_props, i_ofile, i_subtitles, i_data[1], i_data[2]);
								}
							}
						}
					}
				}
				return null;
			}
		}

		return null;
	}

	/**
	 * Each phase is bracketed by timestamps in i_times, which writeTimers receives at the end.
	 */
	@Override
	protected void startImpl(pProperties p_props, pDuration i_duration, Dimension i_dimension) throws Throwable
	{
		// Fifteen timestamps are written below, so the sixteen slots leave room for one more.
		final long[] i_times = new long[16];
		int i_time = 0;

		// Autosave stays off while the properties are filled and is turned back on only after
		// ffmpeg has been launched; an exception on the way leaves it off.
		p_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);

		//---
		// /B/ parse media file show/track data  
		//---

		String i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(getDocument());
		// Track metadata comes from the document first and, if that gives nothing usable, from the
		// input file; it is stored before extractSubtitles, which reads it back from p_props.
		if (!pString.isValid(i_tracks))
		{
			i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(getInputFile());
		}
		if (i_tracks != null)
			p_props.setProperty("metadata.tracks", i_tracks);

		if (pString.isValid(i_tracks))
		{
			m_data_tracks = new pMediaTrackList(i_tracks);
		}

		//---
		// /C/ prepare subtitles, fallback to extract from original media binary file (ffmpeg)
		//---

		i_times[i_time++] = System.currentTimeMillis();

		final pSubtitle i_subtitles = extractSubtitles(p_props);

		i_times[i_time++] = System.currentTimeMillis();

		//---
		// /D/ prepare index file
		//---

		i_times[i_time++] = System.currentTimeMillis();

		// Both playlists are written before ffmpeg starts, so they exist while segments are still
		// being produced.
		prepareIndexFile(i_duration, i_dimension, i_subtitles);

		i_times[i_time++] = System.currentTimeMillis();

		//---
		// /D1/ prepare start file
		//---

		i_times[i_time++] = System.currentTimeMillis();

		prepareStartFile(i_duration);

		i_times[i_time++] = System.currentTimeMillis();

		//---
		// /E/ prepare progress observer
		//---

		i_times[i_time++] = System.currentTimeMillis();

		// The progress arguments may be null, in which case ${progress1} and ${progress2} expand
		// empty and are dropped.
		final String[] i_args_progress = prepareProgressServer();

		i_times[i_time++] = System.currentTimeMillis();

		//---
		// /F/ prepare command line arguments
		//---

		i_times[i_time++] = System.currentTimeMillis();

		pAudioMediaTrack i_track_audio = null;

		String i_audio_id = getURI().getQueryParameter(OPTION_LANG_TRACKID);

		// Without lang-trackID the audio track is chosen through the lang list; a track whose
		// language pLocaleUtil cannot map is skipped.
		if (i_audio_id == null)
		{
			final pListUtil.pListIterator<String> i_langs = pStringTrimTokenizer.split(getURI().getQueryParameter(OPTION_LANG, ""), ',');
			if (i_langs.size() > 0 && m_data_tracks != null)
			{
				// i_best holds the list position of the language matched so far; capping the inner
				// loop at it lets only an earlier language replace the pick. Example: lang "fr,en"
				// with tracks [video, en audio, fr audio] first picks index 1 at position 1, then
				// index 2 at position 0, giving "0:2".
				int i_best = Integer.MAX_VALUE;
				for (int i = 0, i_len = m_data_tracks.size(); i < i_len; i++)
				{
					final pMediaTrack i_track = m_data_tracks.get(i);
					if (i_track instanceof pAudioMediaTrack)
					{
						String i_track_lang = i_track.getString("metadata.lang");
						if (pString.isValid(i_track_lang))
						{
							i_track_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(i_track_lang);
							if (pString.isValid(i_track_lang))
							{
								// The first audio track of the earliest requested language wins.
								// Like a requested ID below, the track's position in the whole
								// list is the stream index.
								for (int l = 0, i_llen = i_langs.size(); l < i_llen && l < i_best; l++)
								{
									String i_pre_lang = i_langs.get(l);
									if (pString.equals(i_track_lang, pLocaleUtil.getDefaultInstance().getISOLanguage(i_pre_lang)))
									{
										i_audio_id = pString.toString(i);
										i_track_audio = (pAudioMediaTrack) i_track;
										i_best = l;
										break;
									}
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// With lang-trackID the matching audio track's ID is replaced by its position in the
			// list; if none matches the raw ID stays. i_track_audio is not set in this branch.
			if (m_data_tracks != null)
			{
				loop: for (int i = 0, i_len = m_data_tracks.size(); i < i_len; i++)
				{
					final pMediaTrack i_track = m_data_tracks.get(i);
					if (i_track instanceof pAudioMediaTrack)
					{
						if (pMediaTrack.getID(i_track).equals(i_audio_id))
						{
							i_audio_id = pString.toString(i);
							break loop;
						}
					}
				}
			}
		}

		// Reached with null whenever lang-trackID was given or no language matched; the first
		// audio track then decides whether audio is encoded at all.
		if (i_track_audio == null && m_data_tracks != null)
		{
			i_track_audio = m_data_tracks.getFirstAudioTrack();
		}

		if (m_data_tracks != null)
		{
			// With a single audio track the explicit index is dropped, so the map becomes "0:a".
			if (m_data_tracks.countAudioMediaTrack() == 1)
			{
				i_audio_id = null;
			}
		}

		// The map argument, e.g. "0:2", or "0:a" when no index remains. With no track list at all
		// i_track_audio stays null, audio expands empty and the command carries no audio options,
		// mapping only the video graph.
		i_audio_id = (i_audio_id != null ? "0:" + i_audio_id : "0:a");
		// Audio bitrate and channel count for ${ab}k and ${ac}, i.e. 281k in two channels.
		int i_ab = 281;
		int i_ac = 2;

		i_times[i_time++] = System.currentTimeMillis();

		i_times[i_time++] = System.currentTimeMillis();

		// Only the file name goes into the template because ffmpeg runs with the output folder as
		// working directory; null yields an empty file_subtitles.
		final File i_file_subtitles = getSubtitleFileForEncoding(i_subtitles);

		i_times[i_time++] = System.currentTimeMillis();

		// The config string is split on single spaces before expansion, so a variable that expands
		// to text containing spaces still stays one argument.
		@SuppressWarnings("unchecked")
		final ArrayList<String> i_args = (ArrayList<String>) pStringList.split(getManager().getConfigHandler().getString(PROP_EXEC_ARGS), " ");

		// vcrop becomes an empty string when no valid crop argument is produced.
		final String i_crop = pFFMPEGUtil.getCroppingArg("-filter:v ", i_dimension);

		// Name and value in alternating slots for pStringResolver_Array; audio is "true" only when
		// an audio track was found.
		String[] i_vars = { "file_input", getInputFile().getAbsolutePath(), //
				"progress1", i_args_progress != null ? i_args_progress[0] : "", //
				"progress2", i_args_progress != null ? i_args_progress[1] : "", //
				"maxrate", getURI().getQueryParameter(OPTION_MAXRATE, DEFAULT_MAXRATE), //
				"file_subtitles", i_file_subtitles != null ? i_file_subtitles.getName() : "", //
				"audio", i_track_audio != null ? "true" : "", //
				"ac", pString.toString(i_ac), "ab", pString.toString(i_ab), "aid", i_audio_id, //
				"vcrop", (pString.isValid(i_crop) ? i_crop : ""), };

		int i = 0;
		int i_len = i_args.size();
		final pStringResolver_Array i_resolver = new pStringResolver_Array(i_vars);
		// Each template token is replaced in place by its expansion.
		for (i = 0; i < i_len; i++)
		{
			String i_arg = i_args.get(i);
			i_args.set(i, i_resolver.expand(i_arg).toString());
		}

		// drop arguments that expanded to nothing
		for (i = 0; i < i_args.size(); i++)
		{
			if (!pString.isValid(i_args.get(i)))
			{
				i_args.remove(i);
				// After a removal the index steps back so the element that shifted into this slot
				// is checked too; two empty tokens in a row are both removed.
				i--;
			}
		}

		i_times[i_time++] = System.currentTimeMillis();

		//---
		// /G/ execute command
		//---

		i_times[i_time++] = System.currentTimeMillis();

		exec(p_props, i_args);

		i_times[i_time++] = System.currentTimeMillis();

		writeTimers(p_props, i_times);

		p_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
	}

	/**
	 * Both paths are made absolute and normalized so ".." elements are resolved, and
	 * Path.startsWith compares whole name elements, so /data/in2/x is not inside /data/in. A null
	 * folder means the current directory.
	 */
	private static boolean isInFolder(File p_folder, File p_file)
	{
		final Path i_base = (p_folder != null ? p_folder : new File("")).toPath().toAbsolutePath().normalize();
		return p_file.toPath().toAbsolutePath().normalize().startsWith(i_base);
	}

	/**
	 * Overridable hook choosing which subtitle file is burned into the video; null selects the
	 * plain filter graph.
	 */
	protected File getSubtitleFileForEncoding(pSubtitle p_subtitles)
	{
		return p_subtitles != null ? p_subtitles.m_file : null;
	}

	/**
	 * Builds the launch options, records the ffmpeg executable and argument list in both the
	 * properties and the inherited fields, starts ffmpeg through the manager and hands its process
	 * to setProcess.
	 */
	private pExternalProcessResult exec(pProperties p_props, List<String> p_args) throws Throwable
	{
		final HashMap<String, Object> i_options = new HashMap<String, Object>(11);
		i_options.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), true);
		i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), getManager().getConfigHandler().getBoolean(pTranscoderManager.PROP_FFMPEG_EXE_CMDC));
		i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(), getOutputFolder());
		i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), true);
		i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
		// These fontconfig variables point at "." and fonts.conf relative to the working
		// directory, which is the output folder where prepareFonts wrote fonts.conf and the fonts.
		i_options.put("env.FC_CONFIG_DIR", ".");
		i_options.put("env.FC_CONFIG_FILE", "./fonts.conf");
		i_options.put("env.FONTCONFIG_FILE", "fonts.conf");
		i_options.put("env.FONTCONFIG_PATH", ".");
		i_options.put("env.AV_LOG_FORCE_NOCOLOR", "x");

		i_options.put(pDesktop.EXEC_OPTION_OBSERVER.getName(), getProcessObserver());

		final File i_ffmpeg = getManager().getFFmpeg();
		if (i_ffmpeg != null)
		{
			// The executable property is only set when the manager reports an ffmpeg file.
			p_props.setProperty(PROP_FFMEG_EXE, m_ffmpeg = i_ffmpeg.getAbsolutePath());
		}

		m_ffargs = p_args;
		p_props.setProperty(PROP_FFMEG_ARGS, pStringList.toString(m_ffargs, " ", false));

		// exec
		final pExternalProcessResult i_pr = getManager().execFFMpeg(m_ffargs, m_desktop_options = i_options);
		setProcess(i_pr.getProcess());

		return i_pr;
	}

	/**
	 * Returns the segment name after p_name, or null when p_name is at or past the last listed
	 * segment. Example: "mts-00007.ts" parses 7 from the characters between '-' and the
	 * three-character .ts suffix; with m_data_last 20 it returns mts-00008.ts, with m_data_last 7
	 * it returns null.
	 */
	public String getNextFilename(String p_name)
	{
		// A name without '-' restarts at the first segment, as does one whose parse throws
		// NumberFormatException.
		int i_pos = p_name.indexOf('-');
		if (i_pos < 0)
		{
			return MEDIA_TS_FILES_BY_ID[0];
		}

		try
		{
			long i_index = pLongUtil.parsePositiveLong(p_name, i_pos + 1, p_name.length() - 3, 10);

			if (i_index >= m_data_last)
			{
				return null;
			}

			i_index++;

			// Indices from 1000 on are built with the same padding rules as prepareStartFile.
			if (i_index < MEDIA_TS_FILES_BY_ID.length)
			{
				return MEDIA_TS_FILES_BY_ID[(int) i_index];
			}

			StringBuilder i_n = new StringBuilder(FILE_BASENAME);
			if (i_index < 10)
			{
				i_n.append("0000");
			}
			else if (i_index < 100)
			{
				i_n.append("000");
			}
			else if (i_index < 1000)
			{
				i_n.append("00");
			}
			else if (i_index < 10000)
			{
				i_n.append('0');
			}
			i_n.append(i_index);
			i_n.append(".ts");

			return i_n.toString();
		}
		catch (NumberFormatException ex)
		{
			return MEDIA_TS_FILES_BY_ID[0];
		}
	}

	/**
	 * Null until startImpl has parsed valid track metadata.
	 */
	public pMediaTrackList getTrackList()
	{
		return m_data_tracks;
	}

	/**
	 * Synchronized, so one caller at a time decides and creates a transcoder. For an existing
	 * output folder it first tries the class named in its transcoder.cfg; otherwise, or when that
	 * fails, it chooses by the type parameter and the input extension. An existing folder yields a
	 * transcoder only when completed, and a failed transcoder always yields null.
	 */
	public static synchronized pMediaTranscoder getInstance(String p_id, pTranscoderManager p_manager, File p_output, File p_file, pQueryParameters p_params)
					throws Exception
	{
		pMediaTranscoder i_result = null;

		final boolean i_output_exists = p_output.exists();

		if (i_output_exists)
		{
			final pFilePersistentProperties i_props = pFilePersistentProperties.open(new File(p_output, "transcoder.cfg"));

			final String i_classname = pDefaultMediaTranscoder.PROP_CLASSNAME.getValue(i_props);

			if (pString.isValid(i_classname))
			{
				try
				{
					// The named class needs a constructor with these five parameter types; any
					// reflection or construction error is printed and the type-based choice below
					// is used instead.
					Class<?> i_class = pReflect.loadClass(i_classname);

					final Object i_instance = pReflect
									.newInstance(
												i_class,
												new Class[] { String.class, pTranscoderManager.class, File.class, File.class, pQueryParameters.class }, //
												new Object[] { p_id, p_manager, p_output, p_file, p_params });

					if (i_instance instanceof pMediaTranscoder)
					{
						i_result = (pMediaTranscoder) i_instance;
					}
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		}

		if (i_result == null)
		{
			// type defaults to hls; "img" and "mp4" pick their transcoders, then an .mp3 input
			// picks the trimmed MP3 transcoder.
			String i_mode = (p_params != null ? p_params.getQueryParameter("type", "hls") : "hls");

			if (pString.equals(i_mode, "img"))
			{
				i_result = new pImageTranscoder(p_id, p_manager, p_output, p_file, p_params);
			}
			else if (pString.equals(i_mode, "mp4"))
			{
				i_result = new pVideoTranscoder(p_id, p_manager, p_output, p_file, p_params);
			}
			else if (p_file != null && pFilenameUtil.extensionMatches(p_file.getName(), ".mp3"))
			{
				i_result = new pAudioTranscoder_TrimmedMP3(p_id, p_manager, p_output, p_file, p_params);
			}
			else
			{
				final String i_mode_subtitles = (p_params != null ? p_params.getQueryParameter(OPTION_SUBTITLES, null) : null);
				boolean i_webvtt = pString.equalsIgnoreCase(i_mode_subtitles, "webvtt");
				// The WebVTT variant is only created for a new output folder; an existing folder
				// without a usable class name gets the plain HLS transcoder.
				if (!i_output_exists && i_webvtt)
				{
					i_result = new pVideoTranscoder_HLSWebVTT(p_id, p_manager, p_output, p_file, p_params);
				}
				else
				{
					i_result = new pVideoTranscoder_HLS(p_id, p_manager, p_output, p_file, p_params);
				}
			}
		}

		// For an existing folder a transcoder that has not completed gives null; completed and
		// failed are read from the instance just built.
		if (i_output_exists)
		{
			if (!i_result.completed())
			{
				return null;
			}
		}

		return i_result.failed() ? null : i_result;
	}

	/**
	 * Builds the request URI: the file URI with spaces as %20, every given parameter copied, and
	 * lang, subtitle-lang and maxrate filled with defaults.
	 */
	public static pURIAndQueryParameters createURI(pTranscoderManager p_manager, File p_file, pQueryParameters p_params)
	{
		pURIAndQueryParameters i_uri = new pURIAndQueryParameters(pPattern.replaceSpace(p_file.toURI().toString(), "%20"));

		if (p_params != null)
		{
			for (int i = 0, i_len = p_params.getQueryParameterCount(); i < i_len; i++)
			{
				i_uri.putValue(p_params.getQueryParameterName(i), p_params.getQueryParameterValue(i));
			}
		}

		// Preferred languages joined with "|" are the default for both lang and subtitle-lang;
		// lang is always canonicalized.
		String i_langs = pStringList.toString(pLocaleUtil.getDefaultInstance().getPreferredLanguages(p_manager), "|", true);
		i_uri.putValue(OPTION_LANG, pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_uri.getQueryParameter(OPTION_LANG, i_langs)));

		String i_slang = i_uri.getQueryParameter(OPTION_SUBTITLE_LANG, i_langs);
		// The value "none" is kept verbatim instead of being canonicalized.
		if (!pString.equals(i_slang, "none"))
		{
			i_slang = pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_slang);
		}
		i_uri.putValue(OPTION_SUBTITLE_LANG, i_slang);

		// maxrate is written back so the URI always carries it, defaulting to 3000k.
		i_uri.putValue(OPTION_MAXRATE, i_uri.getQueryParameter(OPTION_MAXRATE, DEFAULT_MAXRATE));

		return i_uri;
	}
}
