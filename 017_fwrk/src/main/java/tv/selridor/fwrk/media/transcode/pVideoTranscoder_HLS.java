/*
 * Runs an FFmpeg-based HLS transcode of one input file into an output folder. startImpl reads
 * track metadata, picks or extracts a subtitle file and copies fonts beside it, writes index.m3u8
 * and a complete start.m3u8 that lists every 3-second segment up front, chooses an audio track
 * from the requested languages, expands a configured command template and launches FFmpeg in the
 * background with the output folder as working directory. getNextFilename later walks segment
 * names using m_data_last, which prepareStartFile sets. The static getInstance reuses or picks a
 * transcoder class for an output folder, and createURI builds the request URI that carries the
 * options these methods read.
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
import java.util.Map;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.swing.util.service.pFileExtractFonts;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByLang;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByTrack;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pWriterUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pComplexURIAndQueryParameters;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringResolver_Array;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pReadOnlyProperties;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pVideoTranscoder_HLS extends pAbstractFFMPEGTranscoder
{

	/**
	 * Query parameter names read through getURI(); createURI fills in defaults for lang,
	 * subtitle-lang and maxrate so the transcode always finds a value for them.
	 */
	public static final String OPTION_LANG ="lang";
	public static final String OPTION_LANG_TRACKID ="lang-trackID";
	public static final String OPTION_SUBTITLE_LANG ="subtitle-lang";
	public static final String OPTION_SUBTITLE_TRACKID ="subtitle-trackID";
	public static final String OPTION_MAXRATE ="maxrate";
	public static final String OPTION_SUBTITLES = "subtitles";
	public static final String DEFAULT_MAXRATE = "3000k";

	
	/**
	 * createURI stores the input's last-modified time and size under these two keys, so a change
	 * to either one gives a different URI.
	 */
	public static final String OPTION_FILE_LASTMODIFIED = "file-last-modified";
	public static final String OPTION_FILE_SIZE = "file-size";

	/**
	 * Keys under which exec records the FFmpeg executable path and the joined argument list in the
	 * transcode properties.
	 */
	private static final pProperty PROP_FFMEG_EXE = new pProperty("comdline.ffmpeg.exe", null);
	private static final pProperty PROP_FFMEG_ARGS = new pProperty("comdline.ffmpeg.args", null);

	
	/**
	 * Segment names are this prefix, a zero-padded index and FILE_EXT, matching the %05d pattern
	 * in the FFmpeg arguments; FILE_SBASENAME is the same prefix with a leading slash, as it
	 * appears in names passed to getNextFilename.
	 */
	private static final String FILE_BASENAME ="mts-";
	private static final String FILE_SBASENAME = "/mts-";
	private static final String FILE_EXT =".ts";

	
	/**
	 * Subtitle chosen for burning in: the file to hand to FFmpeg plus a name and language, each
	 * kept as a start/end range inside a source string, so a substring is only made when getName
	 * or getLang is called.
	 */
	protected static class pSubtitle 
	{
		public File m_file;
		private String m_name;
		private int m_nstart, m_nend;
		private String m_lang;
		private int m_lstart, m_lend;
		private boolean m_default = false;
		private boolean m_forced = false;

		public void setDefault(boolean p_set) { m_default = p_set; }
		public boolean isDefault() { return m_default; }
		public boolean isForced() { return m_forced; }
		public void setForced(boolean p_set) { m_forced = p_set; }

		/**
		 * Valid only after one of the setName overloads has run, because m_name is null until
		 * then; getLang and getISO3Lang have the same rule with setLang.
		 */
		public String getName() { return m_name.substring(m_nstart, m_nend); }
		public void setName(String p_name, int p_start, int p_end) { m_name = p_name; m_nstart = p_start; m_nend = p_end; }
		public void setName(String p_name) { m_name = p_name; m_nstart = 0; m_nend = p_name.length(); }
		
		public String getLang() { return m_lang.substring(m_lstart, m_lend); }
		public String getISO3Lang() { return pLocaleUtil.getDefaultInstance().getISO3Language(m_lang, m_lstart, m_lend); }
		public void setLang(String p_name, int p_start, int p_end) { m_lang = p_name; m_lstart = p_start; m_lend = p_end; }
		public void setLang(String p_name) { m_lang = p_name; m_lstart = 0; m_lend = p_name.length(); }

		public void appendName(StringBuilder p_builder) { p_builder.append(m_name, m_nstart, m_nend); }
		/**
		 * Writes m_nend - m_nstart characters starting at m_nstart, the same range that getName
		 * returns.
		 */
		public void appendName(OutputStreamWriter p_writer) throws IOException { p_writer.write(m_name, m_nstart, m_nend - m_nstart); }
	}
	
	/**
	 * Lookup tables built once: subtitle output names per track ID "0" to "9" and per available
	 * ISO language, and the 10000 segment names mts-00000.ts to mts-09999.ts, so the hot paths
	 * avoid building strings.
	 */
	private static final HashMap<String, String> SUBTITLE_FILES_BY_ID = new HashMap<String, String>(10);
	private static final pHashMapUtil.pHashMap_CharSequence<String> SUBTITLE_FILES_BY_LANG = new pHashMapUtil.pHashMap_CharSequence<String>();
	private static final String[] MEDIA_TS_FILES_BY_ID;
	
	static
	{
		pBaseStringBuilder i_sb = new pBaseStringBuilder(32);
		for (int i = 0; i < 10; i++)
			SUBTITLE_FILES_BY_ID.put(pString.toString(i), pBaseStringBuilder.append(i_sb, "subtitles.", pString.toString(i), ".ass").toString());
		for (pLocaleUtil.pLang i_locale : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
			SUBTITLE_FILES_BY_LANG.put(i_locale.getISOName(), pBaseStringBuilder.append(i_sb, "subtitles.", i_locale.getISOName(), ".ass").toString());
		MEDIA_TS_FILES_BY_ID = new String[10000];
		for (int i = 0; i < MEDIA_TS_FILES_BY_ID.length; i++)
		{
			// The padding brings the index to five digits: 7 gives mts-00007.ts and 1234 gives
			// mts-01234.ts.
			if (i < 10)
				MEDIA_TS_FILES_BY_ID[i] = pBaseStringBuilder.append(i_sb, FILE_BASENAME, "0000", pString.toString(i), FILE_EXT).toString();
			else if (i < 100)
				MEDIA_TS_FILES_BY_ID[i] = pBaseStringBuilder.append(i_sb, FILE_BASENAME, "000", pString.toString(i), FILE_EXT).toString();
			else if (i < 1000)
				MEDIA_TS_FILES_BY_ID[i] = pBaseStringBuilder.append(i_sb, FILE_BASENAME, "00", pString.toString(i), FILE_EXT).toString();
			else if (i < 10000)
				MEDIA_TS_FILES_BY_ID[i] = pBaseStringBuilder.append(i_sb, FILE_BASENAME, "0", pString.toString(i), FILE_EXT).toString();
		}
	}
	
	/**
	 * Path of the master playlist index.m3u8 in the output folder; prepareIndexFile writes it.
	 */
	private final File m_data_list;
	/**
	 * Index of the last segment listed in start.m3u8. It is -1 until prepareStartFile runs, and
	 * getNextFilename returns null once this index is reached.
	 */
	private long m_data_last = -1;
	/**
	 * Null when neither the document nor the input file yields track metadata; the audio selection
	 * and getTrackList callers must allow for that.
	 */
	private pMediaTrackList m_data_tracks;

	public pVideoTranscoder_HLS(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception 
	{
		super(p_id, p_manager, p_output, p_input, p_params);
		m_data_list = new File(getOutputFolder(), "index.m3u8");
	}

	public File getOutputFilePlaylist() { return m_data_list; }

	/**
	 * Command template whose ${name} placeholders match the variable names that startImpl builds.
	 * ${x:-...} and ${x:+...} are written in shell style, so the scaling filter gets the subtitles
	 * filter appended only when file_subtitles is set, and the audio options appear only when
	 * audio is non-empty.
	 */
	private static final String DEFAULT_PROP_EXEC_ARGS = "-i ${file_input} -loglevel error -y -segment_format mpegts -f segment -segment_time 3 -flags -global_header -segment_start_number 0 -copyts -map_metadata -1 ${progress1} ${progress2} ${vcrop}-vcodec h264-crf 19 -pix_fmt yuv420p -maxrate ${maxrate} -bufsize 6000k -preset veryfast -force_key_frames expr:gte(t,0+n_forced*3) -filter_complex ${file_subtitles:-[0:v]scale=w='min(1920,iw)':h='min(1080,ih)':force_original_aspect_ratio=decrease[out]} ${file_subtitles:+[0:v]scale=w='min(1920,iw)':h='min(1080,ih)':force_original_aspect_ratio=decrease[n1];[n1]subtitles=${file_subtitles_encoding:+charenc=${file_subtitles_encoding}:}filename='${file_subtitles}'[out]} -map [out] ${audio:+-acodec} ${audio:+aac} ${audio:+-strict} ${audio:+-2} ${audio:+-cutoff} ${audio:+15000} ${audio:+-ac} ${audio:+${ac}} ${audio:+-ab} ${audio:+${ab}k} ${audio:+-map} ${audio:+${aid}} -max_delay 5000000 "+FILE_BASENAME+"%05d"+FILE_EXT+"";

	/**
	 * Prepares the output folder so the subtitles filter can render text: fonts found in the input
	 * are extracted there, a fonts.conf naming "." as the font directory is written, and arial.ttf
	 * is copied in. This works because exec runs FFmpeg in the output folder with the fontconfig
	 * environment variables pointing at that fonts.conf.
	 */
	private void prepareFonts() throws Exception
	{
		pFileExtractFonts.invoke(getInputFile(), getOutputFolder());

		// Create default fonts.conf file
		pUnix.writeTextFile("<dir>.</dir>", new File(getOutputFolder(), "fonts.conf"));

		// Check Windows installed arial.ttf
		String i_windir = System.getenv("windir");
		// Without a windir variable the Linux msttcorefonts copy is used only if it exists; with
		// one, the copy from the Windows fonts folder is attempted without an existence check, so
		// a missing file there fails as pUnix.copyFile fails.
		if (!pString.isValid(i_windir))
		{
			File ff = new File("/usr/share/fonts/truetype/msttcorefonts/arial.ttf");
			if (ff.exists())
			{
				// Copy
				pUnix.copyFile(ff, new File(getOutputFolder(), "arial.ttf"));
			}
		}
		else
		{
			// Copy
			pUnix.copyFile(new File(new File(i_windir), "fonts/arial.ttf"), new File(getOutputFolder(), "arial.ttf"));
		}
	}
	
	/**
	 * Writes start.m3u8 as a finished VOD playlist that names every segment FFmpeg is expected to
	 * produce, before the process starts. i_duration is in milliseconds and is cut down to whole
	 * seconds.
	 */
	private void prepareStartFile(long i_duration) throws IOException
	{
		pOutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try 
		{
			// Write start playlist
			i_fos = new FileOutputStream(new File(getOutputFolder(), "start.m3u8"));
			i_writer = new pOutputStreamWriter(i_fos, pUseEncoding.CHARSET_UTF_8);
			i_writer.write("#EXTM3U\n");
			i_writer.write("#EXT-X-TARGETDURATION:3\n");
			i_writer.write("#EXT-X-ALLOW-CACHE:NO\n");
			i_writer.write("#EXT-X-MEDIA-SEQUENCE:0\n");
			// Worked example: 7500 ms gives 7 s, then entries of 3, 3 and 1 seconds, mts-00000.ts
			// to mts-00002.ts, leaving m_data_last at 2. A duration under 1000 ms lists no
			// segments.
			long i_time = i_duration/1000L;
			while (i_time >= 0)
			{
				if (i_time <= 0)
					break;
				// m_data_last is advanced here and not reset, so the names continue from its
				// current value; starting from -1, the first entry is segment 0.
				m_data_last++;
				i_writer.write("#EXTINF:");
				if (i_time >= 3)
					i_writer.write("3", 0, 1);
				else
					i_writer.write(pString.toString(i_time));
				i_writer.write(", nodesc\n");
				// Names past the precomputed table are built by hand; at 10000 and above no
				// padding branch applies, so the digits are written as they are.
				if (m_data_last < MEDIA_TS_FILES_BY_ID.length)
				{
					i_writer.write(MEDIA_TS_FILES_BY_ID[(int)m_data_last]);
					i_writer.write("\n");
				}
				else
				{
					i_writer.write(FILE_BASENAME);
					if (m_data_last < 10)
						i_writer.write("0000", 0, 4);
					else if (m_data_last < 100)
						i_writer.write("000", 0, 3);
					else if (m_data_last < 1000)
						i_writer.write("00", 0, 2);
					else if (m_data_last < 10000)
						i_writer.write("0", 0, 1);
					pWriterUtil.write(i_writer, m_data_last, 10);
					i_writer.write(FILE_EXT);
					i_writer.write("\n");
				}
				i_time -= 3;
			}
			i_writer.write("#EXT-X-ENDLIST\n");
			i_writer.flush();
			i_fos.flush();
		}
		finally
		{
			if (i_writer != null) i_writer.close();
			if (i_fos != null) i_fos.close();
		}
	}

	/**
	 * Writes the master playlist with one variant at a fixed BANDWIDTH that points to start.m3u8.
	 * RESOLUTION is added only when a dimension is known, for example ",RESOLUTION=1280x720".
	 */
	protected void prepareIndexFile(long i_duration, Dimension i_dimension, pSubtitle p_subtitles) throws Exception
	{
		pOutputStreamWriter i_writer = null;
		FileOutputStream i_fos = null;
		try 
		{
			// Write Master File
			i_fos = new FileOutputStream(m_data_list);
			i_writer = new pOutputStreamWriter(i_fos);
			i_writer.write("#EXTM3U\n");
			i_writer.write("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2914000");
			if (i_dimension != null)
			{
				i_writer.write(",RESOLUTION=");
				pWriterUtil.write(i_writer, (long)i_dimension.getWidth(), 10);
				i_writer.write("x",0, 1);
				pWriterUtil.write(i_writer, (long)i_dimension.getHeight(), 10);
			}
			i_writer.write("\nstart.m3u8\n");
			i_writer.flush();
			i_fos.flush();
		}
		finally
		{
			// Writer and stream are closed through pCloseableUtil with the playlist file passed
			// along, rather than by direct close calls as in prepareStartFile.
			pCloseableUtil.close(i_writer, m_data_list);
			pCloseableUtil.close(i_fos, m_data_list);
		}
	}
	
	/**
	 * Each subtitle found triggers prepareFonts and records the chosen file's absolute path as
	 * subtitles.file in the properties; this overload leaves the name and language unset.
	 */
	private pSubtitle getSubtitle(Map<String, String> p_props, File i_ofile) throws Exception
	{
		prepareFonts();
		pSubtitle i_subtitle = new pSubtitle();
		i_subtitle.m_file = i_ofile;
		p_props.put("subtitles.file", i_ofile.getAbsolutePath());
		return i_subtitle;
	}
	

	/**
	 * Same as the overload above, but the language range is used as both the language and the
	 * display name.
	 */
	private pSubtitle getSubtitle(Map<String, String> p_props, File i_ofile, String i_lang, int i_lstart, int i_lend) throws Exception
	{
		prepareFonts();
		pSubtitle i_subtitle = new pSubtitle();
		i_subtitle.m_file = i_ofile;
		i_subtitle.setLang(i_lang, i_lstart, i_lend);
		i_subtitle.setName(i_lang, i_lstart, i_lend);
		p_props.put("subtitles.file", i_ofile.getAbsolutePath());
		return i_subtitle;
	}

	/**
	 * Finds one subtitle file and returns on the first success, or null. When track metadata
	 * exists, each ID in subtitle-trackID is tried, first as an external file named by the track,
	 * then by extraction from the input. Otherwise, when the document has subtitle language
	 * metadata, extraction by each subtitle-lang entry is tried. Otherwise sidecar .ass files next
	 * to the input are looked up.
	 */
	protected pSubtitle extractSubtitles(Map<String, String> p_props) throws Exception
	{
		File i_parent = getInputFile().getParentFile();
		
		String i_tracks = p_props.get("metadata.tracks");
		if (pString.isValid(i_tracks))
		{
			String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_TRACKID, "");
			if (pString.isValid(i_subtitles))
			{
				String i_id = null;
				int[] i_data = new int[1];
				while ((i_id = pStringTrimTokenizer.nextToken(i_subtitles, ',', i_data)) != null)
				{
					String i_filename = null;
					File i_file = null;

					// Check for associated file
					pMediaTrack i_t = getTrackList().getTrackByID(i_id);
					if (i_t instanceof pSubTitlesMediaTrack)
					{
						i_filename = i_t.getString("filename");
						if (pString.isValid(i_filename))
						{
							i_file = new File(i_parent, i_filename);
							if (i_file.exists())
							{
								// Copy
								try
								{
									// The copy goes to the output folder under the same file name,
									// but the returned subtitle points at the source file beside
									// the input; startImpl passes only getName() to FFmpeg, which
									// then resolves to the copy.
									pUnix.copyFile(i_file, new File(getOutputFolder(), i_filename));
									return getSubtitle(p_props, i_file);
								}
								catch (Exception ex)
								{
									if (pStaticTraceImpl.isErrorEnabled()) 
										pStaticTraceImpl.error("Transcoder", "Failed to extract subtitles from file: ", i_file.getAbsolutePath(), ex);
									// A failed copy ends the search with no subtitles instead of
									// trying the remaining track IDs.
									return null;
								}
							}
						}
					}
					
					// Extract
					i_filename = SUBTITLE_FILES_BY_ID.get(i_id);
					// IDs 0 to 9 get distinct output names; any other ID, or a track without an
					// external file, is extracted to subtitles.ass.
					i_file = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");
					if (pFileExtractSubtitlesByTrack.invoke(getInputFile(), i_file, i_id))
					{
						if (i_file.exists())
						{
							return getSubtitle(p_props, i_file);
						}
					}
				}
			}				
		}
		else
		{
			// The value found is also stored in the properties, even when it is empty.
			String i_lang_subtitles = pStringProviders.getDefaultInstance("metadata.lang.subtitles", false).toString(getDocument());
			p_props.put("metadata.lang.subtitles", i_lang_subtitles);

			if (pString.isValid(i_lang_subtitles))
			{
				String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_LANG, "");
				if (pString.isValid(i_subtitles))
				{
					String i_lang = null;
					int[] i_data = new int[1];
					
					while ((i_lang = pStringTrimTokenizer.nextToken(i_subtitles, ',', i_data)) != null)
					{
						String i_filename = SUBTITLE_FILES_BY_LANG.get(i_lang);
						// Languages without an entry in SUBTITLE_FILES_BY_LANG share the name
						// subtitles.ass.
						File i_ofile = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");
						if (pFileExtractSubtitlesByLang.invoke(getInputFile(), i_ofile, i_lang))
						{
							if (i_ofile.exists())
							{
								return getSubtitle(p_props, i_ofile);
							}
						}
					}
				}
			}
			else
			{
				String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_LANG, "");
				if (pString.isValid(i_subtitles))
				{
					// Sidecar names are built from the input name without its extension: with
					// input movie.mkv and subtitle-lang "fre,eng", this loop tries movie.fre.ass
					// and then movie.eng.ass in the input's folder.
					String i_fname = getInputFile().getName();
					int i_ext = pFilenameUtil.indexOfExtension(i_fname);
					if (i_ext < 0) i_ext = i_fname.length();
					int[] i_data = pStringTrimTokenizer.nextSubstringData();
					while (pStringTrimTokenizer.nextSubstring(i_subtitles, ',', i_data))
					{
						File i_file = new File(i_parent, pStringUtil.concat(i_fname, 0, i_ext, ".", i_subtitles, i_data[1], i_data[2], ".ass"));
						// The language token comes from the query and becomes part of a path, so
						// the file must also stay inside the input's folder; a token such as
						// "/../../x" normalizes outside it and is skipped.
						if (isInFolder(i_parent, i_file) && i_file.exists() && i_file.isFile() && i_file.canRead())
						{
							// Copy the file
							String i_filename = SUBTITLE_FILES_BY_LANG.get(i_subtitles, i_data[1], i_data[2]);
							File i_ofile = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");
							pUnix.copyFile(i_file, i_ofile);
							return getSubtitle(p_props, i_ofile, i_subtitles, i_data[1], i_data[2]);
						}
					}

					// Second pass: movie.ass without a language part. The first token is tried
					// first, so if the file exists it is labelled with the first requested
					// language, fre in the example above.
					i_data = pStringTrimTokenizer.nextSubstringData();
					while (pStringTrimTokenizer.nextSubstring(i_subtitles, ',', i_data))
					{
						File i_file = new File(i_parent, pStringUtil.concat(i_fname, 0, i_ext, ".ass"));
						if (i_file.exists() && i_file.isFile() && i_file.canRead())
						{
							// Copy the file
							String i_filename = SUBTITLE_FILES_BY_LANG.get(i_subtitles, i_data[1], i_data[2]);
							File i_ofile = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");
							pUnix.copyFile(i_file, i_ofile);
							return getSubtitle(p_props, i_ofile, i_subtitles, i_data[1], i_data[2]);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Runs every preparation step, then starts FFmpeg. The i_times slots hold start and end
	 * timestamps in pairs, one pair per phase (subtitles, index, start playlist, progress server,
	 * audio, subtitle file, arguments, exec), and all of them go to writeTimers at the end.
	 */
	@Override
	protected void startImpl(Map<String, String> p_props, long i_duration, Dimension i_dimension) throws Throwable
	{
		long[] i_times = new long[16];

		//
		// prepare metas
		String i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(getDocument());
		// Track metadata is taken from the document first and from the input file if the document
		// has none; the stored metadata.tracks value then selects the branch in extractSubtitles.
		if (!pString.isValid(i_tracks))
			i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(getInputFile());
		p_props.put("metadata.tracks", i_tracks);
		if (pString.isValid(i_tracks))
		{
			m_data_tracks = new pMediaTrackList(i_tracks);
		}

		//
		// Prepare subtitles
		{
			i_times[0] = System.currentTimeMillis();
			// Must come after m_data_tracks is set, because extractSubtitles looks up track IDs
			// through getTrackList.
			pSubtitle i_subtitles = extractSubtitles(p_props);
			i_times[1] = System.currentTimeMillis();
	
			i_times[2] = System.currentTimeMillis();
			prepareIndexFile(i_duration, i_dimension, i_subtitles);
			i_times[3] = System.currentTimeMillis();
	
			i_times[4] = System.currentTimeMillis();
			// Sets m_data_last, which getNextFilename relies on once segments are requested.
			prepareStartFile(i_duration);
			i_times[5] = System.currentTimeMillis();
	
			i_times[6] = System.currentTimeMillis();
			String[] i_args_progress = prepareProgressServer();
			i_times[7] = System.currentTimeMillis();
	
			//
			// Prepare Audio
			i_times[8] = System.currentTimeMillis();
			pAudioMediaTrack i_track_audio = null;
			// An explicit lang-trackID wins; otherwise the first audio track that matches the
			// highest-ranked entry of the lang list is chosen.
			String i_audio_id = getURI().getQueryParameter(OPTION_LANG_TRACKID);
			if (i_audio_id == null)
			{
				pListUtil.pListIterator<String> i_langs = pStringTrimTokenizer.split(getURI().getQueryParameter(OPTION_LANG, ""), ',');
				if (i_langs.size() > 0 && m_data_tracks != null)
				{
					int i_best = Integer.MAX_VALUE;
					int i_len = m_data_tracks.size();
					for (int i = 0; i < i_len; i++)
					{
						pMediaTrack i_track = m_data_tracks.get(i);
						if (i_track instanceof pAudioMediaTrack)
						{
							String i_track_lang = i_track.getString("metadata.lang");
							if (pString.isValid(i_track_lang))
							{
								i_track_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(i_track_lang);
								if (pString.isValid(i_track_lang))
								{
									int i_llen = i_langs.size();
									// The bound l < i_best lets a later track replace the choice
									// only if it matches an earlier preference. With lang
									// "fre,eng", an eng track at index 1 sets i_best to 1, and a
									// fre track at index 3 then wins with i_best 0.
									for (int l = 0; l < i_llen && l < i_best; l++)
									{
										String i_pre_lang = i_langs.get(l);
										if (pString.equals(i_track_lang, pLocaleUtil.getDefaultInstance().getISOLanguage(i_pre_lang)))
										{
											// The ID becomes the track's position in
											// m_data_tracks, not its own ID, because it is later
											// used as an FFmpeg stream specifier "0:<position>".
											i_audio_id = pString.toString(i);
											i_track_audio = (pAudioMediaTrack)i_track;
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
			else if (m_data_tracks != null)
			{
				int i_len = m_data_tracks.size();
				for (int i = 0; i < i_len; i++)
				{
					pMediaTrack i_track = m_data_tracks.get(i);
					if (i_track instanceof pAudioMediaTrack)
					{
						// The requested track ID is turned into the matching track's position;
						// when no audio track matches, the raw requested value stays in
						// i_audio_id.
						if (pMediaTrack.getID(i_track).equals(i_audio_id))
						{
							i_audio_id = pString.toString(i);
							break;
						}
					}
				}
			}
			if (i_track_audio == null && m_data_tracks != null)
			{
				i_track_audio = m_data_tracks.getFirstAudioTrack();
			}
			// With a single audio track the specifier is dropped, and "0:a" selects the input's
			// audio.
			if (m_data_tracks != null && m_data_tracks.countAudioMediaTrack() == 1)
				i_audio_id = null;
			i_audio_id = i_audio_id != null ? "0:"+i_audio_id : "0:a";
			int i_ab = 281;
			int i_ac = 2;
			
			i_times[9] = System.currentTimeMillis();
	
			i_times[10] = System.currentTimeMillis();
			// Only the file name is used below, and FFmpeg runs in the output folder, where each
			// branch of extractSubtitles leaves a file of that name.
			File i_file_subtitles = getSubtitleFileForEncoding(i_subtitles);
			i_times[11] = System.currentTimeMillis();

			i_times[12] = System.currentTimeMillis();
			pConfigHandler i_config = getManager().getConfigHandler();
			String i_vcodec = i_config.getString(pTranscoderManager.PROP_HLS_H264_CODEC);
			// The command template comes from configuration, with the H.264 codec setting passed
			// as the second argument, and is split on single spaces, so each token is expanded on
			// its own.
			String i_cmd = (String)i_config.getString(pTranscoderManager.PROP_HLS_CODEC_EXEC_CMD, i_vcodec);
			ArrayList<String> i_args = (ArrayList<String>)pStringList.split(i_cmd, " ");

			String i_crop = pFFMPEGUtil.getCroppingArg("-filter:v ", i_dimension);
			String[] i_vars = new String[] {
					"file_input", getInputFile().getAbsolutePath(),
					"progress1", i_args_progress != null ? i_args_progress[0] : "",
					"progress2", i_args_progress != null ? i_args_progress[1] : "",
					"maxrate", getURI().getQueryParameter(OPTION_MAXRATE, DEFAULT_MAXRATE),
					"file_subtitles", i_file_subtitles != null ? i_file_subtitles.getName() : "",
					"file_subtitles_encoding", i_file_subtitles != null && pFilenameUtil.extensionMatches(i_file_subtitles, ".srt") ? "iso-8859-1" : null,
					"audio", i_track_audio != null ? "true" : "",
					"ac", pString.toString(i_ac),
					"ab", pString.toString(i_ab),
					"aid", i_audio_id,
					"vcrop", pString.isValid(i_crop) ? i_crop : "",
			};
			
			int i = 0;
			int i_len = i_args.size();
			pStringResolver_Array i_resolver = new pStringResolver_Array(i_vars);
			for (i = 0; i < i_len; i++)
			{
				String i_arg = i_args.get(i);
				i_args.set(i, i_resolver.expand(i_arg).toString());
			}
	
			// Tokens that expanded to nothing, such as an absent progress argument, are removed.
			// The index steps back after each removal so that the element shifted into slot i is
			// checked too.
			for (i = 0; i < i_args.size(); i++)
			{
				if (!pString.isValid(i_args.get(i)))
				{
					i_args.remove(i);
					i--;
				}
			}
			i_times[13] = System.currentTimeMillis();
	
			//
			// Start 
			i_times[14] = System.currentTimeMillis();
			exec(p_props, i_args);
			i_times[15] = System.currentTimeMillis();
		}
		writeTimers(p_props, i_times);
	}
	
	/**
	 * Compares normalized absolute paths by their components, so /media/a.ass lies in /media but
	 * /media2/a.ass does not. A null folder stands for the current directory.
	 */
	private static boolean isInFolder(File p_folder, File p_file)
	{
		Path i_base = (p_folder != null ? p_folder : new File("")).toPath().toAbsolutePath().normalize();
		return p_file.toPath().toAbsolutePath().normalize().startsWith(i_base);
	}

	/**
	 * Overridable hook for the subtitle file passed to FFmpeg; here it is the subtitle's own file,
	 * or null when none was found.
	 */
	protected File getSubtitleFileForEncoding(pSubtitle p_subtitles)
	{
		return p_subtitles != null ? p_subtitles.m_file : null;
	}
	
	/**
	 * Launches FFmpeg in the background with the output folder as working directory and the
	 * fontconfig variables pointing at the fonts.conf written by prepareFonts. A non-zero exit
	 * code is checked, and output is traced. The executable path, the argument list and the
	 * options are recorded in the properties and inherited fields before the process is registered
	 * with setProcess.
	 */
	private pExternalProcessResult exec(Map<String, String> p_props, List<String> p_args) throws Throwable
	{
		HashMap<String, Object> i_options = new HashMap<String, Object>(11);
		i_options.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), true);
		i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), getManager().getConfigHandler().getBoolean(pTranscoderManager.PROP_FFMPEG_EXE_CMDC));
		i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(), getOutputFolder());
		i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), true);
		i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
		i_options.put("env.FC_CONFIG_DIR", ".");
		i_options.put("env.FC_CONFIG_FILE", "./fonts.conf");
		i_options.put("env.FONTCONFIG_FILE", "fonts.conf");
		i_options.put("env.FONTCONFIG_PATH", ".");
		i_options.put("env.AV_LOG_FORCE_NOCOLOR", "x");
		i_options.put(pDesktop.EXEC_OPTION_OBSERVER.getName(), getProcessObserver());
		
		File i_ffmpeg = getManager().getFFmpeg();
		if (i_ffmpeg != null)
			p_props.put(PROP_FFMEG_EXE.getName(), m_ffmpeg = i_ffmpeg.getAbsolutePath());

		m_ffargs = p_args;
		p_props.put(PROP_FFMEG_ARGS.getName(), pStringList.toString(m_ffargs, " ", false));

		pTranscoderManager manager = getManager();
		List<String> i_ffargs = m_ffargs;
		m_desktop_options = i_options;
		pExternalProcessResult i_pr = manager.execFFMpeg(i_ffargs, i_options);
		setProcess(i_pr.getProcess());
		return i_pr;
	}
	
	/**
	 * Returns the segment that follows p_name, for example "/mts-00004.ts" gives "mts-00005.ts"
	 * without the slash. It returns null once the index reaches m_data_last, and returns the first
	 * segment for any name that doesn't match the pattern or doesn't parse.
	 */
	public String getNextFilename(String p_name)
	{
		if (!p_name.startsWith(FILE_SBASENAME)) return MEDIA_TS_FILES_BY_ID[0];
		if (!p_name.endsWith(FILE_EXT)) return MEDIA_TS_FILES_BY_ID[0];
		try
		{
			long i_index = pLongUtil.parsePositiveLong(p_name, FILE_SBASENAME.length(), p_name.length() - FILE_EXT.length(), 10);
			if (i_index >= m_data_last) return null;
			
			i_index++;
			if (i_index < MEDIA_TS_FILES_BY_ID.length)
				return MEDIA_TS_FILES_BY_ID[(int)i_index];
			else
			{
				pBaseStringBuilder i_n = new pBaseStringBuilder(12);
				i_n.append(FILE_BASENAME);
				if (i_index < 10)
					i_n.append("0000");
				else if (i_index < 100)
					i_n.append("000");
				else if (i_index < 1000)
					i_n.append("00");
				else if (i_index < 10000)
					i_n.append("0");
				i_n.append(i_index);
				i_n.append(FILE_EXT);
				return i_n.toString();
			}
		}
		catch (NumberFormatException ex)
		{
			return MEDIA_TS_FILES_BY_ID[0];
		}
	}


	public pMediaTrackList getTrackList() { return m_data_tracks; }

	/**
	 * Synchronized so that concurrent requests for one output folder don't build transcoders at
	 * the same time. If the folder exists, the class named in its transcoder.cfg is created by
	 * reflection with this constructor signature; otherwise, or if that fails, the type parameter
	 * chooses among mp4, file, img and the HLS variants, with .mp3 inputs handled separately.
	 */
	public static synchronized pMediaTranscoder getInstance(String p_id, pTranscoderManager p_manager, File p_output, File p_file, pQueryParameters p_params) throws Exception
	{
		pMediaTranscoder i_result = null;

		boolean i_output_exists = p_output.exists();
		if (i_output_exists)
		{
			pFilePersistentProperties i_props = pFilePersistentProperties.open(new File(p_output, "transcoder.cfg"));
			String i_classname = pDefaultMediaTranscoder.PROP_CLASSNAME.getValue((pReadOnlyProperties)i_props);
			if (pString.isValid(i_classname))
			{
				try
				{
					Class<?> i_class = pReflect.loadClass(i_classname);
					Object i_instance = pReflect.newInstance(i_class, new Class<?>[] { String.class, pTranscoderManager.class, File.class, File.class, pQueryParameters.class }, new Object[] { p_id, p_manager, p_output, p_file, p_params });
					if (i_instance instanceof pMediaTranscoder)
						i_result = (pMediaTranscoder)i_instance;
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		}

		if (i_result == null)
		{
			String i_mode = p_params != null ? p_params.getQueryParameter("type", "hls") : "hls";
			switch(i_mode)
			{
			case "mp4": i_result = new pVideoTranscoder(p_id, p_manager, p_output, p_file, p_params); break;
			case "file": i_result = new pFileTranscoder(p_id, p_manager, p_output, p_file, p_params); break;
			case "img": i_result = new pImageTranscoder(p_id, p_manager, p_output, p_file, p_params); break;
			default:
				// Check for special transcoders based on file extension
				if (p_file != null && pFilenameUtil.extensionMatches(p_file, ".mp3"))
					i_result = new pAudioTranscoder_TrimmedMP3(p_id, p_manager, p_output, p_file, p_params);
				else
				{
					String i_mode_subtitles = (p_params != null) ? p_params.getQueryParameter(pVideoTranscoder_HLS.OPTION_SUBTITLES, null) : null; 
					boolean i_webvtt = pString.equalsIgnoreCase(i_mode_subtitles, "webvtt");
					// The WebVTT variant is chosen only for a new output folder; an existing
					// folder without a usable class name falls back to plain HLS.
					if (!i_output_exists &&  i_webvtt)
					{
						i_result = new pVideoTranscoder_HLSWebVTT(p_id, p_manager, p_output, p_file, p_params);
					}
					else
						i_result = new pVideoTranscoder_HLS(p_id, p_manager, p_output, p_file, p_params);
				}
				break;
			}
		}
		// A new transcoder is returned unless it already failed. For an existing folder it is
		// returned only when completed and not failed, so an unfinished earlier run gives null.
		if (!i_output_exists || i_result.completed())
			return !i_result.failed() ? i_result : null;
		else
			return null;
	}
	
	
	/**
	 * Builds the request URI from the file's URI with spaces written as %20. It copies every
	 * parameter except v, agent and playid, then adds normalized language lists, maxrate, the
	 * file's timestamp and size, transcode=1 and a default type of hls.
	 */
	public static pComplexURIAndQueryParameters createURI(pTranscoderManager p_manager, File p_file, pQueryParameters p_params)
	{
		pComplexURIAndQueryParameters i_uri = new pComplexURIAndQueryParameters(pPattern.replaceSpace(pURIUtil.toURI(p_file, false, true).toString(), "%20"));
		if (p_params != null)
		{
			int i_len = p_params.getQueryParameterCount();
			for (int i = 0; i < i_len; i++)
			{
				String i_name = p_params.getQueryParameterName(i);
				switch (i_name)
				{
				case "v":
				case "agent":
				case "playid":
					continue;
				}
				i_uri.putValue(i_name, p_params.getQueryParameterValue(i));
			}
		}
		//
		// Override user preferences languages with specified ones
		String i_langs = pStringList.toString(pLocaleUtil.getDefaultInstance().getPreferredLanguages(p_manager), "|", true);
		i_uri.putValue(OPTION_LANG, pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_uri.getQueryParameter(OPTION_LANG, i_langs)));
		String i_slang = i_uri.getQueryParameter(OPTION_SUBTITLE_LANG, i_langs); 
		// The literal value "none" for subtitle languages is kept as it is, because canonicalizing
		// it as a language list could change it.
		if (!pString.equals(i_slang, "none"))
			i_slang = pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_slang);
		i_uri.putValue(OPTION_SUBTITLE_LANG, i_slang);

		// Store all relative informations
		i_uri.putValue(OPTION_MAXRATE, i_uri.getQueryParameter(OPTION_MAXRATE, pVideoTranscoder_HLS.DEFAULT_MAXRATE));
		i_uri.putValue(OPTION_FILE_LASTMODIFIED, Long.toString(p_file.lastModified()));
		i_uri.putValue(OPTION_FILE_SIZE, Long.toString(p_file.length()));
		i_uri.putValue("transcode", "1");

		// Add default parameters
		if (!pString.isValid(i_uri.getQueryParameter("type")))
			i_uri.putValue("type", "hls");
		return i_uri;
	}	

	
}
