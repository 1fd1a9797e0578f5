/*
 * Sends each write, flush and close to every stream in a named set, in insertion order. add and
 * pop rebuild the m_streams array from the LinkedHashMap, so the output loops run over an array
 * snapshot. Every method that touches the map or array is synchronized on this list. A failing
 * write or flush stops its loop, so streams after the failing one receive nothing. close tries
 * every stream before throwing the first error.
 */
package tv.selridor.ptools.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

import tv.selridor.ptools.string.pString;

public class pOutputStreamList extends OutputStream
{
    public  static final OutputStream[] OBJECT_EMPTY_ARRAY = new OutputStream[0];

    private LinkedHashMap<String, OutputStream> m_list;
    private OutputStream[] m_streams;

    public synchronized void add(final String p_name, final OutputStream p_output)
    {
        if (p_name == null) return;
        if (p_output == null) return;

        if (m_list == null) m_list = new LinkedHashMap<String, OutputStream>();

        // Re-adding an existing name replaces its stream but keeps its original position in the
        // order.
        m_list.put(p_name, p_output);
        m_streams = m_list.values().toArray(OBJECT_EMPTY_ARRAY);
    }

    public synchronized OutputStream pop()
    {
        if (m_list == null) return null;
        if (m_list.size() == 0) return null;

        String[] i_names = m_list.keySet().toArray(pString.STRINGS_EMPTY_ARRAY);
        // Removes the last key in insertion order. A name that was replaced keeps its earlier
        // slot, so it is not necessarily the stream added most recently.
        OutputStream i_result = m_list.remove(i_names[i_names.length - 1]);

        m_streams = m_list.values().toArray(OBJECT_EMPTY_ARRAY);

        return i_result;
    }

    public synchronized OutputStream get(final String name)
    {
        return (m_list != null) ? m_list.get(name) : null;
    }

    public synchronized String[] getNames()
    {
        return (m_list != null) ? m_list.keySet().toArray(pString.STRINGS_EMPTY_ARRAY) : pString.STRINGS_EMPTY_ARRAY;
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (m_list != null)
        {
            // Once the map exists, m_streams is always set too. After every stream is popped, the
            // map is empty and the loop does nothing.
            final int i_len = m_streams.length;
            // An exception from one stream is thrown only after all streams were closed.
            IOException i_error = null;
            for (int i = 0; i < i_len; i++)
            {
                try
                {
                    m_streams[i].close();
                }
                catch (IOException e)
                {
                    if (i_error == null) i_error = e;
                }
            }
            if (i_error != null) throw i_error;
        }
    }

    @Override
    public synchronized void flush() throws IOException
    {
        if (m_list != null)
        {
            final int i_len = m_streams.length;
            for (int i = 0; i < i_len; i++) m_streams[i].flush();
        }
    }

    @Override
    public void write(byte[] b) throws IOException
    {
        // Not synchronized itself; the three-argument write takes the lock. A null array throws
        // NullPointerException.
        write(b, 0, b.length);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (m_list != null)
        {
            final int i_len = m_streams.length;
            for (int i = 0; i < i_len; i++) m_streams[i].write(b, off, len);
        }
    }

    @Override
    public synchronized void write(int b) throws IOException
    {
        if (m_list != null)
        {
            final int i_len = m_streams.length;
            for (int i = 0; i < i_len; i++) m_streams[i].write(b);
        }
    }

    public synchronized int size()
    {
        return (m_list != null) ? m_list.size() : 0;
    }
}
