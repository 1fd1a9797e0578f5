package tv.selridor.ptools.io;

import java.io.BufferedWriter;
import java.io.Writer;

/**
 * Buffered writer meant for one thread at a time (write, newLine and flush come from BufferedWriter).
 */
public class pSingleThreadBufferedWriter extends BufferedWriter
{
	public pSingleThreadBufferedWriter(final Writer p_out)
	{
		super(p_out);
	}
}
