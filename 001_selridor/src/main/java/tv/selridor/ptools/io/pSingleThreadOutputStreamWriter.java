package tv.selridor.ptools.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Output stream writer meant for one thread at a time.
 */
public class pSingleThreadOutputStreamWriter extends OutputStreamWriter
{
	public pSingleThreadOutputStreamWriter(final OutputStream p_out, final Charset p_charset)
	{
		super(p_out, p_charset);
	}
}
