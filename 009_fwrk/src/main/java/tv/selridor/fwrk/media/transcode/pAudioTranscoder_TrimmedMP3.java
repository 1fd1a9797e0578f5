/*
 * Copies the input audio file into the output folder under the same name, dropping a leading ID3v2
 * tag. trim streams the bytes after the tag length given by getID3TagLength. It then copies the
 * source's modification time, and its read-only state when the source is not writable.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pProperties;

public class pAudioTranscoder_TrimmedMP3 extends pDefaultMediaTranscoder {
	public pAudioTranscoder_TrimmedMP3(final String p_id,
			final pTranscoderManager p_manager,
			final File p_output,
			final File p_input,
			final pQueryParameters p_params) throws Exception {
		super(p_id, p_manager, p_output, p_input, p_params);
	}

	@Override
	protected void startImpl(final pProperties p_props, final pDuration i_duration, final Dimension i_dimension) throws Throwable {
		trim(getInputFile(), new File(getOutputFolder(), getInputFile().getName()));
	}

	public static void trim(final File p_src, final File p_target)
			throws Throwable {
		InputStream i_input = new FileInputStream(p_src);
		OutputStream i_output = null;
		try {
			// The buffer size comes from the system property file.copy.buffer.size, and falls back
			// to 32768 when that is missing or not positive.
			int i_size = Integer.getInteger("file.copy.buffer.size", 32768);
			if (i_size <= 0) {
				i_size = 32768;
			}
			final byte[] i_buffer = new byte[i_size];
			i_output = new FileOutputStream(p_target);
			// getID3TagLength opens its own stream, so this skip counts from the start of the
			// file.
			i_input.skip(getID3TagLength(p_src));
			int n;
			while (-1 != (n = i_input.read(i_buffer))) {
				i_output.write(i_buffer, 0, n);
			}
			i_output.flush();
			i_output.close();
			// The streams are set to null after closing so the catch and finally blocks do not
			// close them again.
			i_output = null;
			i_input.close();
			i_input = null;
			final long i_sourceLastModified = p_src.lastModified();
			if (i_sourceLastModified >= 0) {
				p_target.setLastModified(i_sourceLastModified);
			}
			if (!p_src.canWrite()) {
				p_target.setReadOnly();
			}
		} catch (final FileNotFoundException ex) {
			if (i_output != null) {
				i_output.close();
			}
			if (i_input != null) {
				i_input.close();
			}

			throw new pIOException(p_src, "Failed to copy file " + p_src.getAbsolutePath() + " into " + p_target.getAbsolutePath(), ex);
		} catch (final IOException ex) {
			if (i_output != null) {
				i_output.close();
			}
			if (i_input != null) {
				i_input.close();
			}

			throw new pIOException(p_src, "Failed to copy file " + p_src.getAbsolutePath() + " into " + p_target.getAbsolutePath(), ex);
		} finally {
			pCloseableUtil.close(i_output, p_target);
			pCloseableUtil.close(i_input, p_src);
		}
	}

	/**
	 * Returns 0 for files under 150 bytes or without an "ID3" header. Bytes 6 to 9 carry 7 bits
	 * each. For example, 00 00 02 01 gives 2<<7 + 1 = 257, plus the 10-byte header gives 267, plus
	 * 10 more when footer flag 0x10 in byte 5 is set, giving 277.
	 */
	public static long getID3TagLength(final File p_file) throws IOException {
		if (p_file.length() < 150) {
			return 0;
		}
		final InputStream i_input = new FileInputStream(p_file);
		try {
			final byte[] i_id = new byte[10];
			if (10 != i_input.read(i_id)
					|| (i_id[0] != 'I')
					|| (i_id[1] != 'D')
					|| (i_id[2] != '3')) {
				return 0;
			}

			long ToRet = 0;
			final int Footer = i_id[5] & 0x10;
			ToRet = i_id[6] << 21;
			ToRet += i_id[7] << 14;
			ToRet += i_id[8] << 7;
			ToRet += i_id[9];
			ToRet += 10;

			if (Footer > 0) {
				ToRet += 10;
			}
			return ToRet;
		} finally {
			pCloseableUtil.close(i_input, p_file);
		}
	}
}
