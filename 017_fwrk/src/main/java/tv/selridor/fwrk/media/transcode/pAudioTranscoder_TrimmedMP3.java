/*
 * Copies an audio file into the output folder under the same name with its leading ID3v2 tag
 * removed. trim measures the tag with getID3TagLength, skips that many bytes of the source and
 * copies the rest through a buffer. It then carries over the modification time and the read-only
 * state. getID3TagLength opens the file separately, so the source is opened twice.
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
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.util.pProperties;

public class pAudioTranscoder_TrimmedMP3 extends pDefaultMediaTranscoder
{
	// PUBLIC
	// ==========================================================================

	public pAudioTranscoder_TrimmedMP3(String p_id,
																		 pTranscoderManager p_manager,
																		 File p_output,
																		 File p_input,
																		 pQueryParameters p_params) throws Exception
	{
		super(p_id, p_manager, p_output, p_input, p_params);
	}

	@Override
	protected void startImpl(pProperties p_props,
													 long i_duration,
													 Dimension i_dimension) throws Throwable
	{
		trim(getInputFile(),
				 new File(getOutputFolder(),
									getInputFile().getName()));
	}

	// UTILS
	// ==========================================================================

	/**
	 * Copies the source file into the target file, skipping its leading ID3 tag.
	 */
	public static void trim(File p_src,
													File p_target) throws Throwable
	{
		InputStream i_input = new FileInputStream(p_src);
		OutputStream i_output = null;
		try
		{
			// The buffer size comes from the file.copy.buffer.size system property, default 32768;
			// a zero or negative value falls back to 32768.
			int i_size = Integer.getInteger("file.copy.buffer.size",
																			32 * 1024);
			if (i_size <= 0)
			{
				i_size = 32 * 1024;
			}

			byte[] i_buffer = new byte[i_size];
			i_output = new FileOutputStream(p_target);
			{
				// skip
				{
					long ID3TagLength = getID3TagLength(p_src);
					// A tag length of 0 copies the whole file.
					i_input.skip(ID3TagLength);
				}

				// copy
				int i_n;
				while (-1 != (i_n = i_input.read(i_buffer)))
				{
					i_output.write(i_buffer,
												 0,
												 i_n);
				}
			}
			// The streams are closed and nulled here, so the finally block closes them only on the
			// error path, and the timestamp is set after the data is written.
			i_output.flush();
			i_output.close();
			i_output = null;
			i_input.close();
			i_input = null;

			long i_sourceLastModified = p_src.lastModified();
			// The copy takes the source's modification time.
			if (i_sourceLastModified >= 0)
			{
				p_target.setLastModified(i_sourceLastModified);
			}

			// Preserve the file security
			if (!p_src.canWrite())
			{
				p_target.setReadOnly();
			}
		}
		catch (FileNotFoundException ex)
		{
			// Both exception kinds are wrapped the same way, with a message naming source and
			// target.
			throw new pIOException(p_src,
														 pStringUtil.concat("Failed to copy file ",
																								p_src.getAbsolutePath(),
																								" into ",
																								p_target.getAbsolutePath()),
														 ex);
		}
		catch (IOException ex)
		{
			throw new pIOException(p_src,
														 pStringUtil.concat("Failed to copy file ",
																								p_src.getAbsolutePath(),
																								" into ",
																								p_target.getAbsolutePath()),
														 ex);
		}
		finally
		{
			pCloseableUtil.close(i_output,
													 p_target);

			pCloseableUtil.close(i_input,
													 p_src);
		}
	}

	// UTILS
	// ==========================================================================

	public static long getID3TagLength(File p_file) throws IOException
	{
		// Files shorter than 150 bytes are treated as having no tag.
		if (p_file.length() < 150)
		{
			return 0;
		}

		InputStream i_input = new FileInputStream(p_file);
		try
		{
			final byte[] i_id = new byte[10];
			// A short read of the 10-byte header also counts as no tag.
			if (10 != i_input.read(i_id))
			{
				return 0;
			}

			if (i_id[0] != 'I' || i_id[1] != 'D' || i_id[2] != '3')
			{
				return 0;
			}

			long ToRet = 0;

			// Flag bit 0x10 of the header means a 10-byte footer follows the tag.
			int Footer = i_id[5] & 0x10;

			// The size is synchsafe, 7 bits per byte: bytes 00 00 02 01 give 2*128+1 = 257, plus
			// the 10-byte header gives 267, and a footer adds 10 for 277.
			ToRet = i_id[6] << 21;
			ToRet += i_id[7] << 14;
			ToRet += i_id[8] << 7;
			ToRet += i_id[9];
			ToRet += 10;

			if (Footer > 0)
			{
				ToRet += 10;
			}

			return ToRet;
		}
		finally
		{
			pCloseableUtil.close(i_input,
													 p_file);
		}
	}
}
