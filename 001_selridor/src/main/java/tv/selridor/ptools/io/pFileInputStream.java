/*
 * Reads bytes from one wrapped InputStream, which is opened from a File, a FileDescriptor, or a
 * name. When the name is "stdin" or "in" in any case, the stream is System.in; any other name is
 * opened as a file path. Every read, skip, available and reset is passed to that stream, and each
 * throws IOException when no stream exists, which happens after the no-argument constructor until
 * init is called. m_source is set only by init and lets close leave System.in open.
 */
package tv.selridor.ptools.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class pFileInputStream extends InputStream
{
    protected static final int SOURCE_NONE = 0;
    protected static final int SOURCE_FILE = 1;
    protected static final int SOURCE_IN   = 2;
    
    /**
     * Stays null for the no-argument and FileDescriptor constructors. The File constructor stores
     * only the last path element; init stores the name exactly as given.
     */
    protected String    m_name     = null;
    /**
     * The File and FileDescriptor constructors leave this SOURCE_NONE, so close still closes their
     * streams.
     */
    protected int       m_source   = SOURCE_NONE;
    protected InputStream  m_input  = null;
    
    
    public pFileInputStream()
    {

    }

    public pFileInputStream(final File file) throws FileNotFoundException
    {
        m_input = new FileInputStream( file );
        m_name = file.getName();
    }

    public pFileInputStream( FileDescriptor fdObj )
    {
        m_input = new FileInputStream( fdObj );
    }

    public pFileInputStream(final String p_name) throws Exception
    {
        this.init(p_name);
    }
    
    public pFileInputStream(final String  p_name,
                            final boolean p_fileSinkOnly
                           ) throws Exception
    {
        this.init(p_name);
    }
    
    public void init(final String  p_name,
                     final boolean p_fileSinkOnly
    ) throws Exception
    {
        // The name is passed first, so a null p_name throws NullPointerException here. "STDIN",
        // "In" and "stdin" all select System.in.
        if (pFileInputStream.streamNamesEqual(p_name, "stdin"))
        {
            m_source = SOURCE_IN;
            m_input = System.in;
        }
        else
        {
            m_source = SOURCE_FILE;
            // If this throws FileNotFoundException, m_source is already SOURCE_FILE, but m_input
            // and m_name keep their earlier values.
            m_input = new FileInputStream(p_name);
        }
        
        m_name = p_name;
    }
    
    public void init(final String p_name) throws Exception
    {
        this.init(p_name, false);
    }
    
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Only p_name_1 is tested for the stdin aliases. ("in", "STDIN") returns true and ("in",
     * "data") returns false. ("data", "in") falls through to File.compareTo, which compares the
     * two path strings without resolving them, so "./x" and "x" differ.
     */
    public static boolean streamNamesEqual(final String p_name_1,
                                           final String p_name_2
                                          )
    {
        if (p_name_1.equalsIgnoreCase("stdin") ||
            p_name_1.equalsIgnoreCase("in"   )
           )
        {
            if (p_name_2.equalsIgnoreCase("stdin") ||
                p_name_2.equalsIgnoreCase("in"   )
               )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (new File(p_name_1).compareTo(new File(p_name_2)) == 0)
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    public int read() throws IOException
    {
        if (m_input != null) return m_input.read();
        else throw new IOException("No file input stream open");
    }
    
    @Override
    public int read(final byte[] b) throws IOException
    {
        if (m_input != null) return m_input.read(b);
        else throw new IOException("No file input stream open");
    }
    
    @Override
    public int read(final byte[] b,
                    final int off,
                    final int len
                   ) throws IOException
    {
        if (m_input != null) return m_input.read(b, off, len);
        else throw new IOException("No file input stream open");
    }
    
    @Override
    public long skip(final long n) throws IOException
    {
        if (m_input != null) return m_input.skip(n);
        else throw new IOException("No file input stream open");
    }
    
    @Override
    public int available() throws IOException
    {
        if (m_input != null) return m_input.available();
        else throw new IOException("No file input stream open");
    }
    
    @Override
    public void close() throws IOException
    {
        // System.in is shared by the whole process, so it is left open for other readers.
        if (SOURCE_IN != m_source)
        {
            // After the no-argument constructor with no init, close throws instead of doing
            // nothing.
            if (m_input != null) m_input.close();
            else throw new IOException("No file input stream open");
        }
    }
    
    @Override
    public void mark(final int readlimit)
    {
        // mark cannot throw IOException, so a missing stream is silently ignored here.
        if (m_input != null) m_input.mark(readlimit);
    }
    
    @Override
    public void reset() throws IOException
    {
        if (m_input != null) m_input.reset();
        else throw new IOException("No file input stream open");
    }
    
    @Override
    public boolean markSupported()
    {
        // With no stream there is nothing that could support mark, so the answer is false.
        if (m_input != null) return m_input.markSupported();
        else return false;
    }
}
