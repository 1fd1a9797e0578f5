package tv.selridor.ptools.io;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * Buffered reader meant for one thread at a time (readLine() and the rest come from BufferedReader).
 */
public class pSingleThreadBufferedReader extends BufferedReader
{
	public pSingleThreadBufferedReader(final Reader p_in)
	{
		super(p_in);
	}
}
