/*
 * Adds WebVTT subtitles to the HLS output of the parent transcoder. extractSubtitles finds the
 * first subtitle it can extract, either by track id from the probed track list or by language from
 * the document's metadata. It converts that ASS file to .vtt and describes it as a pSubtitle.
 * prepareIndexFile then writes a master playlist declaring that subtitle as a rendition, plus a
 * one-segment subtitle playlist, and points the video variant at start.m3u8.
 * getSubtitleFileForEncoding supplies no file, so subtitles reach the player only as separate
 * playlists.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.util.List;

import tv.selridor.fwrk.document.file.pASSFileDocumentType;
import tv.selridor.fwrk.document.file.pVTTFileDocumentType;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.media.data.util.pMetadataUtil;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByLang;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByTrack;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pUseEncoding;

public class pVideoTranscoder_HLSWebVTT extends pVideoTranscoder_HLS {
	// ------------------------------------------
	// Constructor

	public pVideoTranscoder_HLSWebVTT(String p_id, pTranscoderManager p_manager,
			File p_output, File p_input, pQueryParameters p_params)
			throws Exception {
		super(p_id, p_manager, p_output, p_input, p_params);
	}

	// ------------------------------------------
	// pVideoTranscoder_HLS

	@Override
	protected pSubtitle extractSubtitles(pProperties p_props) throws Exception {
		// Uses the probed track list; when it is null, the document's metadata.lang.subtitles
		// string is used instead. Only the first subtitle that extracts successfully is returned,
		// and later ones are ignored.
		pMediaTrackList i_tracks = getTrackList();
		if (i_tracks != null) {
			int i_len = i_tracks.size();
			for (int i = 0; i < i_len; i++) {
				pMediaTrack i_track = i_tracks.get(i);
				if (i_track instanceof pSubTitlesMediaTrack) {
					String i_id = i_track.getString("id");
					File i_file = new File(getOutputFolder(),
							"subtitles." + i_id + ".ass");
					// Extraction must report success and leave the .ass file on disk before it is
					// parsed and rewritten as subtitles.<id>.vtt in the same folder.
					if (pFileExtractSubtitlesByTrack.invoke(getInputFile(),
							i_file, i_id) && i_file.exists()) {
						File i_file_webvtt = new File(getOutputFolder(),
								"subtitles." + i_id + ".vtt");
						pVTTFileDocumentType.getDefaultInstance().saveAs(
								pASSFileDocumentType.getDefaultInstance()
										.parse(i_file), i_file_webvtt);
						String i_lang = i_track
								.getString("metadata.lang");
						pSubtitle i_subtitle = new pSubtitle();
						i_subtitle.m_file = i_file_webvtt;
						i_subtitle.setLang(i_lang);
						// String.valueOf turns a null name into the text "null", which the next
						// test treats like an unusable name.
						i_subtitle.setName(String.valueOf(i_track
								.getString("name")));
						// E.g. name Director with lang fr gives 'Director (' plus the
						// canonicalized fr plus ')'; without a usable name, only the canonicalized
						// language is used.
						if (pString.isValid(i_subtitle.getName())
								&& !i_subtitle.getName().equalsIgnoreCase(
										"null")) {
							i_subtitle.setName(i_subtitle.getName()
									+ " ("
									+ pLocaleUtil.getDefaultInstance()
											.canonicalize(i_lang) + ")");
						} else {
							i_subtitle.setName(pLocaleUtil
									.getDefaultInstance().canonicalize(i_lang));
						}
						i_subtitle
								.setDefault(pMetadataUtil
										.parseMetadataTrackDefault(i_track
												.getString("metadata.track.default")));
						i_subtitle.setForced(pMetadataUtil
								.parseMetadataTrackForced(i_track
										.getString("metadata.track.forced")));
						return i_subtitle;
					}
				}
			}
			// Also reached when tracks exist but none is a subtitle track or every extraction
			// fails.
			return null;
		} else {
			String i_lang_subtitles = pStringProviders.getDefaultInstance(
					"metadata.lang.subtitles", false).toString(getDocument());
			if (pString.isValid(i_lang_subtitles)) {
				// E.g. 'en|fr' is tried in order; each entry is first mapped through
				// getISOLanguage, and that mapped value also names the files.
				pListUtil.pListIterator<String> i_langs = pStringTrimTokenizer.split(
						i_lang_subtitles, '|');
				int i_len = i_langs.size();
				for (int i = 0; i < i_len; i++) {
					String i_lang = i_langs.get(i);
					i_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(
							i_lang);
					File i_file = new File(getOutputFolder(), "subtitles."
							+ i_lang + ".ass");
					if (pFileExtractSubtitlesByLang.invoke(getInputFile(),
							i_file, i_lang) && i_file.exists()) {
						File i_file_webvtt = new File(getOutputFolder(),
								"subtitles." + i_lang + ".vtt");
						pVTTFileDocumentType.getDefaultInstance().saveAs(
								pASSFileDocumentType.getDefaultInstance()
										.parse(i_file), i_file_webvtt);
						// This fallback sets no default or forced flag, leaving whatever pSubtitle
						// holds by itself.
						pSubtitle i_subtitle = new pSubtitle();
						i_subtitle.m_file = i_file_webvtt;
						i_subtitle.setLang(i_lang);
						i_subtitle.setName(pLocaleUtil.getDefaultInstance()
								.canonicalize(i_lang));
						return i_subtitle;
					}
				}
				return null;
			} else {
				return null;
			}
		}
	}

	@Override
	protected void prepareIndexFile(pDuration i_duration,
			Dimension i_dimension, pSubtitle p_subtitle)
			throws Exception {
		// At most one subtitle, so i_len is 0 or 1 and at most one rendition and one subtitle
		// playlist are written.
		List<pSubtitle> p_subtitles = p_subtitle != null ? List.of(p_subtitle) : List.of();
		// List index file
		StringBuilder i_index = new StringBuilder();
		i_index.append("#EXTM3U\n");

		// Create an index for the subtitles
		int i = 1;
		int i_len = p_subtitles.size();
		for (int s = 0; s < i_len; s++) {
			pSubtitle i_subtitle = p_subtitles.get(s);
			i_index.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"");
			i_subtitle.appendName(i_index);
			// DEFAULT is always NO; only AUTOSELECT follows the track's default flag.
			i_index.append("\",DEFAULT=NO,AUTOSELECT="
					+ (i_subtitle.isDefault() ? "YES" : "NO") + ",FORCED="
					+ (i_subtitle.isForced() ? "YES" : "NO")
					+ ",LANGUAGE=\"");
			i_index.append(i_subtitle.getISO3Lang());
			// i starts at 1, so the rendition points to start-subtitles-1.m3u8, the file written
			// just below.
			i_index.append("\",URI=\"start-subtitles-" + i + ".m3u8\"\n");

			StringBuilder i_subtitles_index = new StringBuilder();
			i_subtitles_index.append("#EXTM3U\n");
			i_subtitles_index.append("#EXT-X-TARGETDURATION:");
			// The whole video is one segment: the target duration and EXTINF are the duration in
			// whole seconds, e.g. 125500 ms gives 125.
			i_subtitles_index.append(i_duration.getMilliseconds() / 1000);
			i_subtitles_index.append("\n");
			i_subtitles_index.append("#EXT-X-MEDIA-SEQUENCE:1\n");
			i_subtitles_index.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
			i_subtitles_index.append("#EXTINF:");
			i_subtitles_index.append(i_duration.getMilliseconds() / 1000);
			i_subtitles_index.append(",\n");
			i_subtitles_index.append(i_subtitle.m_file.getName());
			i_subtitles_index.append("\n#EXT-X-ENDLIST\n");
			pUnix.writeTextFile(i_subtitles_index.toString(), new File(
					getOutputFolder(), "start-subtitles-" + i + ".m3u8"),
					pUseEncoding.CHARSET_UTF_8);
			i++;
		}

		// Playlist index file
		i_index.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2914000,RESOLUTION=");
		i_index.append((long) i_dimension.getWidth());
		i_index.append('x');
		i_index.append((long) i_dimension.getHeight());
		// The SUBTITLES attribute is added only when the subs group was declared above.
		if (i_len > 0) {
			i_index.append(",SUBTITLES=\"subs\"");
		}
		i_index.append("\n");
		// The variant stream playlist, referenced relative to the master playlist.
		i_index.append("start.m3u8\n");
		pUnix.writeTextFile(i_index.toString(), getOutputFilePlaylist(),
				pUseEncoding.CHARSET_UTF_8);
	}

	@Override
	protected File getSubtitleFileForEncoding(pSubtitle p_subtitles) {
		// Returns null for every subtitle, so none is passed through this hook for encoding.
		return null;
	}
}
