package tv.selridor.fwrk.media.transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pMediaFileDocument;
import tv.selridor.fwrk.media.impl.pMetadataAndFile;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByTrack;
import tv.selridor.ptools.event.pDefaultErrorEventHandler;
import tv.selridor.ptools.event.pErrorEvent;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.runtime.pTimeoutException;
import tv.selridor.ptools.unix.pExternalProcess;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pDuration;

/**
 * Media made by ffmpeg (lavfi sources) turned into what the player asks for, through the transcoder
 * manager as the viewer uses it: an HLS playlist with segments and a WebVTT subtitle playlist taken
 * from the file's subtitle track, and an MP3 from an audio file. ffmpeg must be on the PATH.
 */
public class pTranscoderManagerTest {

	private static File s_media;
	private static File s_clip;
	private static ServerSocket s_viewer_port;

	private static void ffmpeg(String... p_args) throws Exception {
		List<String> i_cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
		i_cmd.addAll(List.of(p_args));
		Process i_process = new ProcessBuilder(i_cmd).directory(s_media).inheritIO().start();
		assertEquals("ffmpeg " + i_cmd, 0, i_process.waitFor());
	}

	@BeforeClass
	public static void makeMedia() throws Exception {
		File i_home = Files.createTempDirectory("transcode-test").toFile();
		for (String i_name : new String[] { "config", "temp", "local" }) {
			System.setProperty("framework.(*).folder." + i_name, new File(i_home, i_name).getAbsolutePath());
		}
		s_media = new File(i_home, "media");
		s_media.mkdirs();
		Files.writeString(new File(s_media, "clip.srt").toPath(),
				"1\n00:00:00,500 --> 00:00:02,000\nHello there\n\n2\n00:00:02,500 --> 00:00:03,500\nSecond line\n");
		// 4 s of 160x120 video (stream 0), a tone (stream 1) and an English ASS subtitle track (stream 2).
		s_clip = new File(s_media, "clip.mkv");
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=4", "-f", "lavfi", "-i", "sine=frequency=440:duration=4",
				"-i", "clip.srt", "-map", "0", "-map", "1", "-map", "2", "-c:v", "libx264", "-c:a", "aac", "-c:s", "ass",
				"-metadata:s:s:0", "language=eng", s_clip.getName());
		// The viewer holds the HTTP port 14080 while the transcoders run.
		try {
			s_viewer_port = new ServerSocket(14080);
		} catch (IOException ex) {
			s_viewer_port = null; // already taken
		}
		// Loaded at start by the media plug-in: the metadata providers documents answer from.
		Class.forName(pMediaUtil.class.getName());
	}

	@AfterClass
	public static void releasePort() throws IOException {
		if (s_viewer_port != null) {
			s_viewer_port.close();
		}
	}

	/** The document the viewer hands the transcoder: the file with its length, frame size and tracks. */
	private static pMediaFileDocument document(File p_clip, long p_ms, String p_tracks) {
		pMetadataAndFile i_metadata = new pMetadataAndFile(p_clip);
		i_metadata.setDuration(pDuration.getInstance(p_ms));
		i_metadata.setDimension(new Dimension(160, 120));
		if (p_tracks != null) {
			i_metadata.put("metadata.tracks", p_tracks);
		}
		pMediaFileDocument i_doc = new pMediaFileDocument(p_clip);
		i_doc.setMetadata(i_metadata);
		return i_doc;
	}

	private static pMediaTranscoder play(String p_query, String p_tracks) throws Throwable {
		return play(s_clip, 4000L, p_query, p_tracks);
	}

	private static pMediaTranscoder play(File p_clip, long p_ms, String p_query, String p_tracks) throws Throwable {
		pTranscoderManager i_manager = pTranscoderManager.getDefaultInstance();
		pMediaTranscoder i_transcoder = i_manager.getVideoTranscoder(p_clip, new pQueryParameters(p_query));
		i_transcoder.setDocument(document(p_clip, p_ms, p_tracks));
		i_transcoder.start();
		for (int i = 0; i < 600 && !i_transcoder.completed() && !i_transcoder.failed(); i++) {
			Thread.sleep(100);
		}
		i_manager.playEnded(i_transcoder);
		assertTrue("transcoding completed", i_transcoder.completed());
		assertFalse("transcoding failed", i_transcoder.failed());
		return i_transcoder;
	}

	private static String read(File p_folder, String p_name) throws IOException {
		return Files.readString(new File(p_folder, p_name).toPath(), StandardCharsets.UTF_8);
	}

	/** Every segment the media playlist names has been written. */
	private static void assertSegments(File p_folder) throws IOException {
		int i_count = 0;
		for (String i_line : read(p_folder, "start.m3u8").split("\n")) {
			if (i_line.endsWith(".ts")) {
				assertTrue(i_line, new File(p_folder, i_line).length() > 0);
				i_count++;
			}
		}
		assertEquals(2, i_count);
	}

	@Test
	public void hlsWithWebVTTSubtitlesFromTrack() throws Throwable {
		pMediaTranscoder i_transcoder = play("subtitles=webvtt&subtitle-trackID=0x2", "type:v,id:0|type:a,id:1,lang:eng|type:s,id:0x2,lang:eng");
		assertTrue(i_transcoder instanceof pVideoTranscoder_HLSWebVTT);
		File i_out = i_transcoder.getOutputFolder();

		String i_index = read(i_out, "index.m3u8");
		assertTrue(i_index, i_index.contains("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\""));
		assertTrue(i_index, i_index.contains("LANGUAGE=\"eng\",URI=\"start-subtitles-1.m3u8\""));
		assertTrue(i_index, i_index.contains("RESOLUTION=160x120,SUBTITLES=\"subs\"\nstart.m3u8\n"));
		assertSegments(i_out);

		// The subtitle track, extracted by ffmpeg as ASS, is served as WebVTT.
		assertTrue(read(i_out, "start-subtitles-1.m3u8").contains("\nsubtitles.0x2.vtt\n"));
		String i_vtt = read(i_out, "subtitles.0x2.vtt");
		assertTrue(i_vtt, i_vtt.contains("WEBVTT"));
		assertTrue(i_vtt, i_vtt.contains("Hello there"));

		// The progress URL given to ffmpeg (localhost) is the manager's own live server, not the viewer's port.
		int i_port = pHTTPServerUtil.getPort(((pAbstractFFMPEGTranscoder) i_transcoder).getProgressHTTPServer());
		assertTrue(i_port > 0);
		assertNotEquals(14080, i_port);
		new Socket("localhost", i_port).close();
	}

	/** A file no plug-in knows the tracks of is still played, without subtitles. */
	@Test
	public void hlsWithoutTrackInformation() throws Throwable {
		pMediaTranscoder i_transcoder = play("maxrate=1000k", null);
		File i_out = i_transcoder.getOutputFolder();
		assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2914000,RESOLUTION=160x120\nstart.m3u8\n", read(i_out, "index.m3u8"));
		assertSegments(i_out);
	}

	/** With no subtitle extracted, the master playlist names no subtitle group it does not declare. */
	@Test
	public void hlsWebVTTWithoutSubtitles() throws Throwable {
		pMediaTranscoder i_transcoder = play("subtitles=webvtt", null);
		assertEquals("#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2914000,RESOLUTION=160x120\nstart.m3u8\n", read(i_transcoder.getOutputFolder(), "index.m3u8"));
	}

	/** 6 s make two 3 s segments, and the playlist lists no third one. */
	@Test
	public void hlsWholeNumberOfSegments() throws Throwable {
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=6", "-c:v", "libx264", "six.mkv");
		assertSegments(play(new File(s_media, "six.mkv"), 6000L, "maxrate=1000k", null).getOutputFolder());
	}

	/** A conversion ffmpeg fails on is reported once, and its error is what isCompleted throws. */
	@Test
	public void failedConversionReportedOnce() throws Throwable {
		File i_bad = new File(s_media, "broken.mkv");
		Files.writeString(i_bad.toPath(), "not a video");
		List<Object> i_errors = new ArrayList<>();
		String i_id = pConversionManager.getDefaultInstance().convert(new pMetadataAndFile(i_bad), new File(s_media, "broken.mp4"), null, new pDefaultErrorEventHandler() {
			@Override
			public String addError(pErrorEvent p_event) {
				i_errors.add(p_event);
				return null;
			}
		});
		try {
			for (int i = 0; i < 600 && !pConversionManager.getDefaultInstance().isCompleted(i_id); i++) {
				Thread.sleep(100);
			}
			fail("conversion succeeded");
		} catch (pDesktop.pDesktopExecutionException ex) {
			assertEquals(1, i_errors.size());
		}
	}

	/** The options the transcoders run a tool with, here a shell: no cmd /C, output not traced. */
	private static Map<String, Object> shOptions(boolean p_background) {
		Map<String, Object> i_options = new HashMap<>();
		i_options.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), p_background);
		i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
		i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), false);
		return i_options;
	}

	/** A background run, as the HLS transcoders start ffmpeg, that writes more than a pipe holds still ends and reaches its observer. */
	@Test
	public void backgroundRunWithLongOutputReachesObserver() throws Throwable {
		CountDownLatch i_ended = new CountDownLatch(1);
		pExternalProcessResult[] i_result = new pExternalProcessResult[1];
		Map<String, Object> i_options = shOptions(true);
		i_options.put(pDesktop.EXEC_OPTION_OBSERVER.getName(), (pExternalProcess.pExternalProcessObserver) p_result -> {
			i_result[0] = p_result;
			i_ended.countDown();
		});
		pDesktop.getDefaultInstance().exec("sh", new String[] { "-c", "seq 100000; seq 100000 >&2" }, i_options);
		assertTrue("observer called", i_ended.await(10, TimeUnit.SECONDS));
		assertEquals(100000, i_result[0].m_outputLines.length);
		assertEquals(100000, i_result[0].m_errorLines.length);
	}

	/** A run that writes more to stderr than a pipe holds, before its stdout ends, ends. */
	@Test(timeout = 10000)
	public void runWithLongErrorOutputEnds() throws Throwable {
		pExternalProcessResult i_result = pDesktop.getDefaultInstance().exec("sh", new String[] { "-c", "seq 100000 >&2; echo done" }, shOptions(false));
		assertEquals(100000, i_result.m_errorLines.length);
		assertEquals("done", i_result.m_outputLines[0]);
	}

	/** A timed run of a tool that hangs with its output open ends at its timeout. */
	@Test(timeout = 10000)
	public void timedRunOfHangingToolTimesOut() throws Throwable {
		Process i_process = new ProcessBuilder("sh", "-c", "exec sleep 30").start();
		try {
			new pExternalProcess().exec(i_process, true, true, 500);
			fail("no timeout");
		} catch (pTimeoutException ex) {
			// expected
		} finally {
			i_process.destroy();
		}
	}

	/** A run whose line consumer stops at the first line, while the tool writes more than a pipe holds, ends. */
	@Test(timeout = 10000)
	public void runWithStoppedConsumerEnds() throws Throwable {
		assertEquals(0, new pExternalProcess().exec(new String[] { "sh", "-c", "seq 100000" }, p_line -> false, p_line -> true));
	}

	@Test
	public void missingSubtitleTrackIsNotExtracted() {
		File i_out = new File(s_media, "missing.ass");
		assertFalse(pFileExtractSubtitlesByTrack.invoke(s_clip, i_out, "0x7"));
		assertFalse(i_out.exists());
	}

	@Test
	public void audioFileToMP3() throws Throwable {
		File i_wav = new File(s_media, "tone.wav");
		ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=2", i_wav.getName());
		File i_mp3 = new File(s_media, "tone.mp3");
		List<Throwable> i_errors = new ArrayList<>();
		String i_id = pConversionManager.getDefaultInstance().convert(new pMetadataAndFile(i_wav), i_mp3, null, new pDefaultErrorEventHandler() {
			@Override
			public String addError(Throwable p_ex, String p_context, Object[] p_data) {
				i_errors.add(p_ex);
				return null;
			}
		});
		for (int i = 0; i < 600 && !pConversionManager.getDefaultInstance().isCompleted(i_id); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of(), i_errors);
		byte[] i_data = Files.readAllBytes(i_mp3.toPath());
		// An ID3 tag or an MPEG audio frame header.
		assertTrue(new String(i_data, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3") || ((i_data[0] & 0xFF) == 0xFF && (i_data[1] & 0xE0) == 0xE0));
		assertTrue(i_data.length > 1000);
	}
}
