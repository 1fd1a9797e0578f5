package tv.selridor.ptools.io;

import java.io.InputStream;

/**
 * An input stream with no data: every read reports the end of the stream.
 */
public class pNullInputStream extends InputStream
{
	public static final pNullInputStream DEFAULT = new pNullInputStream();

	@Override
	public int read()
	{
		return -1;
	}
}
