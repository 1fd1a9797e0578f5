/*
 * Writes bytes to one of three sinks chosen by name. "stdout"/"out" select System.out and
 * "stderr"/"err" select System.err, in any case; any other name is a file, opened for append or
 * truncation. init records the sink and setStream opens it. Before each write and flush,
 * refreshSinks reads System.out or System.err again, so a later System.setOut or System.setErr is
 * followed. Byte arrays are written in blocks of at most MAX_BLOCKSIZE bytes, and close closes
 * only a file sink.
 */
package tv.selridor.ptools.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import tv.selridor.ptools.unix.pUnix;

public class pFileOutputStream extends OutputStream
{
    protected static final int SINK_NONE = 0;
    protected static final int SINK_FILE = 1;
    protected static final int SINK_OUT  = 2;
    protected static final int SINK_ERR  = 3;

    /**
     * Shared by every instance and changeable at runtime. It must stay positive, because the write
     * loop advances by it.
     */
    public static int MAX_BLOCKSIZE = 254;

    protected String       m_name   = null;
    protected int          m_sink   = SINK_NONE;
    protected OutputStream m_output = null;

    /**
     * Read only inside setStream. The constructors that take a name call init at once, so this
     * takes effect only with the no-argument constructor, set before init.
     */
    public boolean m_createFolder = false;
    
    /**
     * Assigned inside the FileOutputStream argument, before the open runs, so getFile returns the
     * File even when opening failed. It stays null for stdout and stderr.
     */
    private File m_data_file;
    
    public pFileOutputStream()
    {
    }

    public pFileOutputStream(final String p_name) throws Exception
    {
        this.init(p_name, false);
    }

    public pFileOutputStream(final String  p_name,
                             final boolean p_append
                            ) throws Exception
    {
        this.init(p_name, p_append);
    }

    public pFileOutputStream(final String  p_name,
                             final boolean p_append,
                             final boolean p_onlySinkOut
                            ) throws Exception
    {
        this.init(p_name, p_append, p_onlySinkOut);
    }

    public void init(final String  p_name,
                     final boolean p_append,
                     final boolean p_onlySinkOut
                    ) throws Exception
    {
        m_name = p_name;

        // A null name leaves the sink SINK_NONE with no stream. Writes and flushes then do
        // nothing, without error.
        if (p_name != null)
        {
            if (m_name.equalsIgnoreCase("stdout") ||
                m_name.equalsIgnoreCase("out"   )
               )
            {
                m_sink = SINK_OUT;
            }
            else if (m_name.equalsIgnoreCase("stderr") ||
                     m_name.equalsIgnoreCase("err"   )
                    )
            {
                m_sink = SINK_ERR;
            }
            else
            {
                m_sink = SINK_FILE;
            }

            setStream(p_append);
        }
    }

    public void init(final String  p_name,
                     final boolean p_append
                    ) throws Exception
    {
        this.init(p_name, p_append, false);
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Mirrors pFileInputStream.streamNamesEqual for the out and err aliases, which are tested only
     * on p_name_1. ("OUT", "stdout") returns true; ("err", "out") returns false.
     */
    public static boolean streamNamesEqual(final String p_name_1,
                                           final String p_name_2
                                          )
    {
        if (p_name_1.equalsIgnoreCase("stdout") ||
            p_name_1.equalsIgnoreCase("out"   )
           )
        {
            if (p_name_2.equalsIgnoreCase("stdout") ||
                p_name_2.equalsIgnoreCase("out"   )
               )
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if (p_name_1.equalsIgnoreCase("stderr") ||
                 p_name_1.equalsIgnoreCase("err"   )
                )
        {
            if (p_name_2.equalsIgnoreCase("stderr") ||
                p_name_2.equalsIgnoreCase("err"   )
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

    protected void setStream(final boolean p_append) throws Exception
    {
        if (m_sink == SINK_OUT)
        {
            m_output = System.out;
        }
        else if (m_sink == SINK_ERR)
        {
            m_output = System.err;
        }
        else if (m_sink == SINK_FILE)
        {
            try
            {
                // Folder creation sits inside the try, so its failure also ends up as the generic
                // exception below.
                if (m_createFolder) pUnix.createFileFolder(m_name);
                
                m_output = new FileOutputStream((m_data_file = new File(m_name)), p_append);
            }
            catch (Exception e)
            {
                // Any failure becomes a plain Exception naming the file; the original exception is
                // not attached as the cause.
                throw new Exception("Cannot open or create output file '" + m_name + "'");
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        // System.out and System.err are never closed here, since other code keeps using them.
        if (SINK_FILE == m_sink && m_output != null) m_output.close();
    }

    @Override
    public void flush() throws IOException
    {
        refreshSinks();
        if (m_output != null) m_output.flush();
    }

    @Override
    public void write(final byte[] b) throws IOException
    {
        // A null array throws NullPointerException on b.length.
        write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] b,
                      final int off,
                      final int len
                     ) throws IOException
    {
        refreshSinks();
        
        // A zero or negative len writes nothing; no bounds check is made here.
        if (m_output != null && len > 0)
        {
            // With len 600 and MAX_BLOCKSIZE 254, the loop writes 254 bytes at off, 254 at
            // off+254, then the remaining 92 at off+508. With len exactly 254 it writes a single
            // block of 254.
            for (int i = 0; i < len; i += MAX_BLOCKSIZE)
            {
                if (i + MAX_BLOCKSIZE < len)
                    m_output.write(b, off + i, MAX_BLOCKSIZE);
                else
                    m_output.write(b, off + i, len - i);
            }
        }
    }

    @Override
    public void write(final int b) throws IOException
    {
        refreshSinks();
        
        if (m_output != null) m_output.write(b);
    }
    
    /**
     * Keeps m_output current if System.out or System.err were replaced after init. File sinks are
     * left untouched.
     */
    private void refreshSinks()
    {
        if (m_sink == SINK_OUT)
        {
            m_output = System.out;
        }
        else if (m_sink == SINK_ERR)
        {
            m_output = System.err;
        }        
    }
    
    public File getFile()
    {
        return m_data_file;
    }
}
