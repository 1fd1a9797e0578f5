package tv.selridor.ptools.io;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class pFilterOutputStream extends FilterOutputStream
{
	/**
	 * Creates an output stream filter built on top of the specified
	 * underlying output stream.
	 *
	 * @param   p_out the underlying output stream to be assigned to
	 *                the field <tt>this.out</tt> for later use, or
	 *                <code>null</code> if this instance is to be
	 *                created without an underlying stream.
	 */
	public pFilterOutputStream(OutputStream p_out)
	{
		super(p_out);
	}

	/**
	 * Set the output stream.
	 *
	 * @param p_out output stream.
	 */
	public void setOutputStream(OutputStream p_out)
	{
		// Replaces the underlying stream without flushing or closing the previous one, so the
		// caller stays responsible for both streams.
		out = p_out;
	}

}
