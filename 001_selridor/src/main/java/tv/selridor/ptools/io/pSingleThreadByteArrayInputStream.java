package tv.selridor.ptools.io;

import java.io.ByteArrayInputStream;

/**
 * Input stream over a byte array, meant for one thread at a time.
 */
public class pSingleThreadByteArrayInputStream extends ByteArrayInputStream
{
	public pSingleThreadByteArrayInputStream(final byte[] p_data)
	{
		super(p_data);
	}
}
