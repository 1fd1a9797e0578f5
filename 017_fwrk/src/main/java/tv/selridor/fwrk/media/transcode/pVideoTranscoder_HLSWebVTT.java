/*
 * Prepares HLS output with WebVTT subtitles: a subtitle stream is extracted from the input,
 * converted from ASS to WebVTT, and linked from a master playlist to the main stream playlist.
 * extractSubtitles returns the first subtitle that can be extracted, either by track id from the
 * track list or, when there is no track list, by language from the document metadata.
 * prepareIndexFile writes one media entry per subtitle and calls prepareSubIndexFile with the same
 * number, so each entry's URI names the single-segment playlist written for it.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.util.pOutputStreamWriterUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pVideoTranscoder_HLSWebVTT extends pVideoTranscoder_HLS {
  public pVideoTranscoder_HLSWebVTT(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
    super(p_id, p_manager, p_output, p_input, p_params);
  }

  @Override
  protected pSubtitle extractSubtitles() throws Exception {
    pSubtitle i_ret = null;

    pMediaTrackList i_tracks = getTrackList();
    if (i_tracks != null) {
      for (int i = 0, i_len = i_tracks.size(); i < i_len; i++) {
        pMediaTrack i_track = i_tracks.get(i);
        if (i_track instanceof pSubTitlesMediaTrack) {
          String i_id = i_track.getString("id");
          // Track id 3 gives subtitles.3.ass here and subtitles.3.vtt below, both in the output
          // folder. The extraction call must return true and the file must exist; otherwise the
          // loop moves to the next track.
          File i_file = new File(getOutputFolder(), pStringUtil.concat("subtitles.", i_id, ".ass"));
          if (pFileExtractSubtitlesByTrack.invoke(getInputFile(), i_file, i_id) && i_file.exists()) {
            File i_file_webvtt = new File(getOutputFolder(), pStringUtil.concat("subtitles.", i_id, ".vtt"));
            pVTTFileDocumentType.getDefaultInstance().saveAs(pASSFileDocumentType.getDefaultInstance().parse(i_file), i_file_webvtt);

            String i_lang = i_track.getString("metadata.lang");
            pSubtitle i_subtitle = new pSubtitle();
            i_subtitle.m_file = i_file_webvtt;
            i_subtitle.setLang(i_lang);
            i_subtitle.setName(i_track.getString("name"));
            // A missing name or the literal text null falls back to the canonicalized language
            // alone; otherwise the canonicalized language is appended in parentheses after the
            // track name.
            if ((!pString.isValid(i_subtitle.getName())) || i_subtitle.getName().equalsIgnoreCase("null")) {
              i_subtitle.setName(pLocaleUtil.getDefaultInstance().canonicalize(i_lang));
            } else {
              i_subtitle.setName(pStringUtil.concat(i_subtitle.getName(), " (", pLocaleUtil.getDefaultInstance().canonicalize(i_lang), ")"));
            }
            // These flags later set AUTOSELECT and FORCED in the master playlist.
            i_subtitle.setDefault(pMetadataUtil.parseMetadataTrackDefault(i_track.getString("metadata.track.default")));
            i_subtitle.setForced(pMetadataUtil.parseMetadataTrackForced(i_track.getString("metadata.track.forced")));
            i_ret = i_subtitle;
            // Only the first subtitle that extracts successfully is returned; null is returned
            // when none does.
            break;
          }
        }
      }
    } else {
      // Without a track list, the wanted languages come from the document's
      // metadata.lang.subtitles value, a |-separated list tried in order, each converted to an ISO
      // language before extraction.
      String i_lang_subtitles = pStringProviders.getDefaultInstance("metadata.lang.subtitles", false).toString(getDocument());
      if (pString.isValid(i_lang_subtitles)) {
        pListUtil.pListIterator<String> i_langs = pStringTrimTokenizer.split(i_lang_subtitles, '|');
        for (int i = 0, i_len = i_langs.size(); i < i_len; i++) {
          String i_lang = (String) i_langs.get(i);
          i_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(i_lang);
          File i_file = new File(getOutputFolder(), pStringUtil.concat("subtitles.", i_lang, ".ass"));
          if (pFileExtractSubtitlesByLang.invoke(getInputFile(), i_file, i_lang) && i_file.exists()) {
            File i_file_webvtt = new File(getOutputFolder(), pStringUtil.concat("subtitles.", i_lang, ".vtt"));
            pVTTFileDocumentType.getDefaultInstance().saveAs(pASSFileDocumentType.getDefaultInstance().parse(i_file), i_file_webvtt);
            pSubtitle i_subtitle = new pSubtitle();
            i_subtitle.m_file = i_file_webvtt;
            i_subtitle.setLang(i_lang);
            i_subtitle.setName(pLocaleUtil.getDefaultInstance().canonicalize(i_lang));
            i_ret = i_subtitle;
            break;
          }
        }
      }
    }

    return i_ret;
  }

  @Override
  protected void prepareIndexFile(pDuration i_duration, java.awt.Dimension i_dimension, List<pSubtitle> p_subtitles) throws Exception {
    pOutputStreamWriter i_writer = null;
    FileOutputStream i_fos = null;
    try {

      i_fos = new FileOutputStream(getOutputFilePlaylist());
      i_writer = new pOutputStreamWriter(i_fos, pUseEncoding.CHARSET_UTF_8);

      i_writer.write("#EXTM3U\n");

      // i numbers the subtitle playlists from 1 and is post-incremented only in the
      // prepareSubIndexFile call, so the URI written above and the file created for it share a
      // number: two subtitles give start-subtitles-1.m3u8 and start-subtitles-2.m3u8.
      int i = 1, i_len = p_subtitles.size();
      for (int s = 0; s < i_len; s++) {
        pSubtitle i_subtitle = p_subtitles.get(s);

        i_writer.write("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"");
        i_subtitle.appendName(i_writer);
        // DEFAULT is always NO; only AUTOSELECT follows the subtitle's default flag.
        i_writer.write("\",DEFAULT=NO,AUTOSELECT=");
        i_writer.write(i_subtitle.isDefault() ? "YES" : "NO");
        i_writer.write(",FORCED=");
        i_writer.write(i_subtitle.isForced() ? "YES" : "NO");
        i_writer.write(",LANGUAGE=\"");
        i_writer.write(i_subtitle.getISO3Lang());
        i_writer.write("\",URI=\"start-subtitles-");
        i_writer.write(pString.toString(i));
        i_writer.write(".m3u8\"\n");

        prepareSubIndexFile(i++, i_subtitle, i_duration);
      }

      // A single variant stream follows all media entries. It points at start.m3u8 and joins the
      // subtitle group through SUBTITLES="subs", which must match the GROUP-ID written above.
      i_writer.write("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2914000,RESOLUTION=");

      // Width and height are cast to long, so a 1920.0 by 1080.0 dimension is written as
      // RESOLUTION=1920x1080.
      pOutputStreamWriterUtil.write(i_writer, (long) i_dimension.getWidth());
      i_writer.write('x');
      pOutputStreamWriterUtil.write(i_writer, (long) i_dimension.getHeight());

      i_writer.write(",SUBTITLES=\"subs\"");

      i_writer.write("\nstart.m3u8\n");

      i_writer.flush();

      i_fos.flush();

    } finally {
      if (i_writer != null)
        i_writer.close();
      if (i_fos != null)
        i_fos.close();
    }

  }

  @Override
  protected void prepareSubIndexFile(int i, pSubtitle i_subtitle, pDuration i_duration) throws IOException {

    pOutputStreamWriter i_writer = null;
    FileOutputStream i_fos = null;
    try {

      i_fos = new FileOutputStream(new File(getOutputFolder(), pStringUtil.concat("start-subtitles-", i, ".m3u8")));
      i_writer = new pOutputStreamWriter(i_fos, pUseEncoding.CHARSET_UTF_8);

      i_writer.write("#EXTM3U\n");
      i_writer.write("#EXT-X-TARGETDURATION:");
      // Target duration and segment length are both whole seconds by integer division, so 5400900
      // ms gives 5400.
      pOutputStreamWriterUtil.write(i_writer, i_duration.getMilliseconds() / 1000);
      i_writer.write("\n#EXT-X-MEDIA-SEQUENCE:1\n");
      i_writer.write("#EXT-X-PLAYLIST-TYPE:VOD\n");
      i_writer.write("#EXTINF:");
      pOutputStreamWriterUtil.write(i_writer, i_duration.getMilliseconds() / 1000);
      i_writer.write(",\n");
      String i_path = i_subtitle.m_file.getPath();
      // Only the basename of the VTT file is written, so the segment URI is relative to the output
      // folder that holds both the playlist and the VTT file.
      int i_pos = pFilenameUtil.indexOfBasename(i_path);
      i_writer.write(i_path, i_pos, i_path.length() - i_pos);
      i_writer.write("\n#EXT-X-ENDLIST\n");

      i_writer.flush();
      i_fos.flush();

    } finally {
      if (i_writer != null)
        i_writer.close();
      if (i_fos != null)
        i_fos.close();
    }

  }

  @Override
  protected File getSubtitleFileForEncoding(List<pSubtitle> p_subtitles) {
    // The subtitle list is ignored and no file is offered for encoding; in this class, subtitles
    // are referenced only from the playlists written above.
    return null;
  }
}
