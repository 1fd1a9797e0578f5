/*
 * Builds MP4 metadata for a file by running four external command-line tools and parsing their
 * text output. parseAtomicParsley first runs AtomicParsley to list tag atoms, which fill a
 * jaudiotagger Mp4Tag wrapped in a pMP4Data, and then asks it to extract artwork. It then gathers
 * per-track properties from mp4track and mp4info into one Properties map keyed by track id, and
 * finally copies values from the first enabled video and audio tracks into the result. Every tool
 * is started through exec, which delegates to pDesktop. A nonzero exit from the first tool, or any
 * throwable inside the parse, yields null.
 */
package tv.selridor.fwrk.mp4;

import java.awt.Dimension;
import java.io.File;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.mp4.Mp4AudioHeader;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.mp4.field.Mp4TagTextField;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * An MP4 client based on AtomicParsley.
 */
public class test_pAtomicParsleyClient {
    /**
     * Source prefix passed with every debug and error trace the parser writes.
     */
    public final static String TRACE_PREFIX = "MP4Plugin";

    /**
     * Parse the given media file using AtomicParsley, mp4track and mp4info.
     */
    private pJAudioTaggerClient.pMP4Data parseAtomicParsley(final File p_file) {
        try {
            if (pStaticTraceImpl.isDebugEnabled()) {
                pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ",
                    p_file.getAbsolutePath(), ": using atomicParsley...");
            }
            pExternalProcessResult i_result = null;
            // The -t run lists tag atoms one per line; only exit code 0 continues, otherwise the
            // method falls through to return null.
            i_result = this
                    .exec(
                        "c:\\bin\\AtomicParsley-win32-0.9.0\\AtomicParsley.exe",
                        new String[] { p_file.getAbsolutePath(), "-t" });
            if (i_result.getReturnCode() == 0) {
                final Mp4Tag tag = new Mp4Tag();
                final pJAudioTaggerClient.pMP4Data i_data = new pJAudioTaggerClient.pMP4Data(tag, new Mp4AudioHeader());
                // Counts nonempty lines handled, so i is 0 only while the first nonempty output
                // line is processed.
                int i = 0;
                for (String i_line:i_result.m_outputLines) {
                    if (i_line.length() >= 1) {
                        // Strips a leading byte order mark so the prefix tests below can match.
                        if (i_line.charAt(0) == '\ufeff') i_line = i_line.substring(1);
                        System.err.println("line: " + i_line);
                        // On the first nonempty line, drops leading characters one at a time until
                        // the line starts with "Atom " or is empty, discarding any text printed
                        // before the first atom.
                        if (i==0) {
                            while (!(i_line.startsWith("Atom ") || (i_line.length()<=0))) i_line=i_line.substring(1);
                        }
                        boolean i_found = false;
                        // Tries every jaudiotagger field key against the line; the loop does not
                        // stop at a match, and a failure on one key is printed and skipped so the
                        // remaining keys are still tried.
                        for (Mp4FieldKey i_key:Mp4FieldKey.values()) {
                            try {
                                if (i_line.startsWith("Atom \""+i_key.getFieldName()+"\" contains: ")) {
                                    // found key: value 
                                    final String i_value = i_line.substring(("Atom \""+i_key.getFieldName()+"\" contains: ").length());
                                    // Looks up a string provider named "atomic-parsley." plus the
                                    // atom name to convert the raw text; a null result keeps the
                                    // raw value.
                                    String i_tagvalue = pStringProviders.getDefaultInstance("atomic-parsley."+i_key.getFieldName(), false).toString(i_value);
                                    if (i_tagvalue==null) i_tagvalue = i_value;
                                    // These three keys are stored as plain text fields built
                                    // directly from the atom name, while every other key goes
                                    // through the tag's createField.
                                    if (i_key == Mp4FieldKey.AK_ID) {
                                        tag.addField(new Mp4TagTextField(i_key.getFieldName(), i_tagvalue));
                                    } else if (i_key == Mp4FieldKey.AP_ID) {
                                        tag.addField(new Mp4TagTextField(i_key.getFieldName(), i_tagvalue));
                                    } else if (i_key == Mp4FieldKey.SF_ID) {
                                        tag.addField(new Mp4TagTextField(i_key.getFieldName(), i_tagvalue));
                                    } else {
                                        tag.addField(tag.createField(i_key, i_tagvalue));
                                    }
                                    i_found = true;
                                }
                            } catch (final Throwable ex) {
                                System.err.println("Error with "+i_key.getFieldName());
                                ex.printStackTrace();
                            }
                        }
                        // For atoms no key matched, ldes and the iTunEXTC freeform atom are kept
                        // as extra data entries; anything else is printed and dropped.
                        if (!i_found) {
                            if (i_line.startsWith("Atom \"ldes\" contains: ")) {
                                i_data.setData("metadata.description.long", i_line.substring("Atom \"ldes\" contains: ".length()));
                            } else if (i_line.startsWith("Atom \"----\" [iTunEXTC] contains: ")) {
                                i_data.setData("metadata.tv.content.rating", i_line.substring("Atom \"----\" [iTunEXTC] contains: ".length()));
                            } else System.err.println("not found: "+i_line);
                        }
                        i++;
                    }
                }
                // The -E run extracts artwork beside the media file; on exit code 0 the artwork
                // path is computed from the file name rather than read from the tool output. For
                // example, if removeExtension turns show.m4v into show, the path is
                // show_artwork_1.jpg in the same folder.
                i_result = this
                        .exec(
                            "c:\\bin\\AtomicParsley-win32-0.9.0\\AtomicParsley.exe",
                            new String[] { p_file.getAbsolutePath(), "-E" });
                if (i_result.getReturnCode() == 0) {
                    i_data.m_artwork_file = new File(p_file.getParentFile(), pFilenameUtil.removeExtension(p_file.getName())+"_artwork_1.jpg");
                }
                i_result = this
                        .exec(
                            "C:\\Bin\\mp4v2-r479-windows-binaries\\bin\\Windows-Win32\\Release\\mp4track.exe",
                            new String[] { "--list", p_file.getAbsolutePath() });
                // Track ids in listing order, plus a flat map of properties keyed as id.name,
                // shared by the mp4track and mp4info parses and the final selection loop.
                Vector<String> i_tracks = new Vector<String>();
                Properties     i_props = new Properties();
                // t is the next expected track index, and id is the track whose property lines are
                // being read.
                int t = 0; String id = null;
                if (i_result.getReturnCode() == 0) {
                    for (String i_line:i_result.m_outputLines) {
                        if (i_line.length() >= 1) {
                            // Only a header carrying the next index in sequence starts a new
                            // track; for example, "track[0] id=1" makes id "1". Later lines
                            // indented by two spaces, such as "  type = video", become
                            // 1.type=video, split at the first '=' and trimmed.
                            if (i_line.startsWith("track["+t+"] id=")) {
                                t++;
                                id = i_line.substring(("track["+(t-1)+"] id=").length());
                                i_tracks.add(id);
                            } else if (id != null && i_line.startsWith("  ")) {
                                int i_pos = i_line.indexOf('=');
                                i_props.setProperty(id+"."+i_line.substring(0, i_pos).trim(), i_line.substring(i_pos+1).trim());
                            }
                        }
                    }
                }
                i_result = this
                        .exec(
                            "C:\\Bin\\mp4v2-r479-windows-binaries\\bin\\Windows-Win32\\Release\\mp4info.exe",
                            new String[] { p_file.getAbsolutePath() });
                // mp4info prints a table after a header line starting with "Track" and a tab. Rows
                // begin with a digit, the table ends at the first line starting with a space, and
                // lines with any other first character are ignored.
                if (i_result.getReturnCode() == 0) {
                    boolean i_ptracks = false;
                    for (String i_line:i_result.m_outputLines) {
                        if (i_line.length() >= 1) {
                            if (i_ptracks) {
                                if (i_line.charAt(0)==' ') break;
                                if (i_line.charAt(0)>='0'&&i_line.charAt(0)<='9') {
                                    int i_pos = i_line.indexOf('\t');
                                    id = i_line.substring(0, i_pos).trim();
                                    // Only tracks that mp4track reported as video or audio are
                                    // read; the id must already have a type in the map, or the
                                    // equals call throws and the outer catch returns null.
                                    if (i_props.getProperty(id+".type").equals("video")||i_props.getProperty(id+".type").equals("audio")) {
                                        i_pos = i_line.indexOf('\t', i_pos+1);
                                        // Text after the second tab is split at commas into codec,
                                        // duration, bitrate, then dimensions or sample rate. For
                                        // example, "H264, 5412.345 secs, 1500 kbps, 1280x720 @
                                        // 23.976 fps" gives length 5412, bitrate 1500, width 1280,
                                        // height 720 and frames 23.976.
                                        StringTokenizer i_st = new StringTokenizer(i_line.substring(i_pos+1).trim(), ",");
                                        // Skip the codec description
                                        i_st.nextToken();
                                        String i_value = i_st.nextToken().trim();
                                        // Duration
                                        i_props.setProperty(id+".length", i_value.substring(0, i_value.indexOf('.')));
                                        i_value = i_st.nextToken().trim();
                                        // Bitrate
                                        i_props.setProperty(id+".bitrate", i_value.substring(0, i_value.indexOf(' ')).trim());
                                        i_value = i_st.nextToken().trim();
                                        if (i_props.getProperty(id+".type").equals("video")) {
                                            // Dimensions, e.g. 1280x720 @ 23.976 fps
                                            final Pattern p = Pattern.compile("([0-9]+)x([0-9]+) @ ([0-9.]+) fps");
                                            final Matcher m = p.matcher(i_value);
                                            // The whole token must match the pattern; otherwise
                                            // width, height and frames stay unset for this track.
                                            if (m.matches()) {
                                               i_props.setProperty(id+".width" , m.group(1));
                                               i_props.setProperty(id+".height", m.group(2));
                                               i_props.setProperty(id+".frames", m.group(3));
                                            }
                                        } 
                                        // For audio the fourth token, such as "48000 Hz", keeps
                                        // only the text before the first space.
                                        if (i_props.getProperty(id+".type").equals("audio")) {
                                            // Sampling Rate
                                            i_props.setProperty(id+".sample", i_value.substring(0, i_value.indexOf(' ')).trim());
                                        }
                                    }
                                }
                            } else 
                            if (i_line.startsWith("Track\t")) i_ptracks = true;
                        }
                    }
                }
                // Walks tracks in mp4track order and, among those whose enabled property is
                // "true", takes the first video and the first audio track; later tracks of either
                // type are ignored.
                boolean i_audio = false;
                boolean i_video = false;
                for (String i_id:i_tracks) if (i_props.getProperty(i_id+".enabled").equals("true")) {
                    if (!i_video) {
                        if (i_props.getProperty(i_id+".type").equals("video")) {
                            // A missing width, height or other numeric property makes parseInt
                            // throw, which the outer catch turns into a null result.
                            i_data.setDimension(new Dimension(Integer.parseInt(i_props.getProperty(i_id+".width")),Integer.parseInt(i_props.getProperty(i_id+".height"))));
                            i_data.setData("metadata.frameRate", i_props.getProperty(i_id+".frames"));
                            i_data.setData("metadata.sampleRate.video", i_props.getProperty(i_id+".bitrate"));
                            i_video = true;
                        }
                    }
                    if (!i_audio) {
                        if (i_props.getProperty(i_id+".type").equals("audio")) {
                            i_data.getAudioHeader().setBitRate(Integer.parseInt(i_props.getProperty(i_id+".bitrate")));
                            // The length is the integer part of the mp4info duration token,
                            // already cut off at its decimal point.
                            i_data.getAudioHeader().setPreciseLength(Integer.parseInt(i_props.getProperty(i_id+".length")));
                            i_data.getAudioHeader().setSamplingRate(Integer.parseInt(i_props.getProperty(i_id+".sample")));
                            i_data.setData("metadata.lang", i_props.getProperty(i_id+".language"));
                            i_audio = true;
                        }
                    }
                }
                if (pStaticTraceImpl.isDebugEnabled()) {
                    pStaticTraceImpl.debug(TRACE_PREFIX, "Reading MP4 media file: ",
                        p_file.getAbsolutePath(), ": using atomicParsley... Done.");
                }
                return i_data;
            }
        } catch (final Throwable ex) {
            // Any throwable from the tools or from parsing ends here, and the method then returns
            // null just as it does for a nonzero first exit.
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read tag from MP4 media file: ",
                    p_file.getAbsolutePath(), ex);
            }
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Run the given executable with the given arguments, without going through "cmd /c".
     */
    public pExternalProcessResult exec(final String i_exec, final String[] p_args) throws Throwable {
        // Only one option is set: the cmd /c flag, keyed by the option's name, with the value
        // false. The returned result carries the exit code and output lines that the parser reads.
        final HashMap<String, Object> i_options = new HashMap<String, Object>();
        i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
        return pDesktop.getDefaultInstance().exec(new File(i_exec), p_args, i_options);
    }
}
