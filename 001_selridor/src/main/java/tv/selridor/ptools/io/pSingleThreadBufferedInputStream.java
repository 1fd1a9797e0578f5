package tv.selridor.ptools.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered stream with no synchronization, so an instance must be used by one thread at a time.
 * Marks are not supported. Bytes m_data_pos..m_data_count-1 of m_data_buffer are still unread;
 * a subclass that swaps {@code in} sets m_data_count to 0 to drop them.
 */
public class pSingleThreadBufferedInputStream extends FilterInputStream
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
	 * The index of the next byte to read from the buffer.
	 */
	protected int m_data_pos;

	public pSingleThreadBufferedInputStream(InputStream in)
	{
		this(in, DEFAULT_BUFFER_SIZE);
	}

	public pSingleThreadBufferedInputStream(InputStream in, int size)
	{
		super(in);
		if (size <= 0)
		{
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		m_data_buffer = new byte[size];
	}

	/**
	 * Refills the buffer from in; returns false at the end of the stream.
	 */
	private boolean fill() throws IOException
	{
		m_data_pos = 0;
		m_data_count = 0;
		final int n = in.read(m_data_buffer, 0, m_data_buffer.length);
		if (n > 0)
		{
			m_data_count = n;
		}
		return n > 0;
	}

	@Override
	public int read() throws IOException
	{
		// ">=" also covers a count reset to 0 while the position still points into old data.
		if (m_data_pos >= m_data_count && !fill())
		{
			return -1;
		}
		return m_data_buffer[m_data_pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		if (m_data_pos >= m_data_count)
		{
			// A read at least as large as the buffer bypasses it.
			if (len >= m_data_buffer.length)
			{
				m_data_pos = m_data_count = 0;
				return in.read(b, off, len);
			}
			if (!fill())
			{
				return -1;
			}
		}
		final int n = Math.min(len, m_data_count - m_data_pos);
		System.arraycopy(m_data_buffer, m_data_pos, b, off, n);
		m_data_pos += n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		if (n <= 0)
		{
			return 0;
		}
		final int i_avail = Math.max(0, m_data_count - m_data_pos);
		if (i_avail == 0)
		{
			return in.skip(n);
		}
		final int i_skipped = (int) Math.min(n, i_avail);
		m_data_pos += i_skipped;
		return i_skipped;
	}

	@Override
	public int available() throws IOException
	{
		return Math.max(0, m_data_count - m_data_pos) + in.available();
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public void mark(int readlimit)
	{}

	@Override
	public void reset() throws IOException
	{
		throw new IOException("mark/reset not supported");
	}
}
