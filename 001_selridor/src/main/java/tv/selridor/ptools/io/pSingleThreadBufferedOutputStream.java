package tv.selridor.ptools.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffered stream with no synchronization, so an instance must be used by one thread at a time.
 * close() is inherited: FilterOutputStream.close calls flush() first, which empties the buffer.
 */
public class pSingleThreadBufferedOutputStream extends FilterOutputStream
{
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * The internal buffer where data is stored.
	 */
	protected byte[] m_data_buffer;

	/**
	 * The number of valid bytes in the buffer.
	 */
	protected int m_data_count;

	/**
	 * Creates a new {@code BufferedOutputStream} to write data to the
	 * specified underlying output stream.
	 * 
	 * @param out
	 *            the underlying output stream to be assigned to
	 *            {@code this.out}. To avoid undesirable effects the stream
	 *            should not be used directly anymore.
	 */
	public pSingleThreadBufferedOutputStream(OutputStream out)
	{
		this(out, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Creates a new {@code BufferedOutputStream} to write data to the specified
	 * underlying output stream with the specified buffer size.
	 * 
	 * @param out
	 *            the underlying output stream to be assigned to {@code
	 *              this.out}.
	 * @param size The size of the buffer to be used.
	 */
	public pSingleThreadBufferedOutputStream(OutputStream out, int size)
	{
		super(out);
		// Checked after super(out) because the super call must come first. A buffer of size zero
		// could hold no byte at all.
		if (size <= 0)
		{
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		m_data_buffer = new byte[size];
	}

	/**
	 * Writes any buffered data to the output stream.
	 * 
	 * @throws IOException
	 *             if an error occurred while writing the data.
	 */
	private void flushBuffer() throws IOException
	{
		if (0 < m_data_count)
		{
			out.write(m_data_buffer, 0, m_data_count);
			m_data_count = 0;
		}
	}

	/**
	 * Writes the specified byte to this {@code BufferedOutputStream}.
	 * 
	 * @param b
	 *            the byte to be written.
	 * @throws IOException
	 *             if an error occurred while writing to this stream.
	 */
	public void write(int b) throws IOException
	{
		// The buffer is emptied only when full, so a full buffer waits for the next write or
		// flush.
		if (m_data_count >= m_data_buffer.length)
		{
			flushBuffer();
		}
		m_data_buffer[m_data_count++] = (byte) b;
	}

	/**
	 * Writes at most {@code len} bytes from the specified byte array starting
	 * at offset {@code off} to this {@code BufferedOutputStream}.
	 * 
	 * @param b
	 *            the buffer to be written.
	 * @param off
	 *            the start offset in the buffer.
	 * @param len
	 *            the maximum number of bytes to write.
	 * @throws IOException
	 *             if an error occurred while writing to this stream.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		// A write at least as large as the whole buffer bypasses it. Pending bytes are flushed
		// first to keep their order. Example with 8192: a 10000-byte write goes straight to out.
		if (len >= m_data_buffer.length)
		{
			// If the request length exceeds the size of the output buffer,
			// flush the output buffer and then write the data directly.
			// In this way buffered streams will cascade harmlessly.
			flushBuffer();
			out.write(b, off, len);
			return;
		}

		// Flushes only if the data does not fit in the remaining space, so one write is never
		// split across a flush.
		if (len > m_data_buffer.length - m_data_count)
		{
			flushBuffer();
		}

		System.arraycopy(b, off, m_data_buffer, m_data_count, len);
		m_data_count += len;
	}

	/**
	 * Flushes this {@code BufferedOutputStream} to ensure all pending data is
	 * written to the target stream. Afterwards the underlying stream {@code
	 * out} is flushed as well.
	 * 
	 * @throws IOException
	 *             if an error occurs while flushing this stream.
	 */
	public void flush() throws IOException
	{
		// Buffered bytes must reach out before out itself is flushed, otherwise they would be left
		// behind.
		flushBuffer();
		out.flush();
	}
}
