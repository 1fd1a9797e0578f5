package tv.selridor.ptools.io.util;

import java.io.IOException;

import tv.selridor.ptools.io.pSingleThreadBufferedWriter;

/**
 * pSingleThreadBufferedWriter related utility resources.
 */
public class pSingleThreadWriterUtil
{
	private pSingleThreadWriterUtil()
	{}

	/**
	 * Writes the digits of an int in the given radix, e.g. (255, 16) writes "ff".
	 */
	public static void write(final pSingleThreadBufferedWriter p_writer, final int p_value, final int p_radix) throws IOException
	{
		p_writer.write(Integer.toString(p_value, p_radix));
	}
}
