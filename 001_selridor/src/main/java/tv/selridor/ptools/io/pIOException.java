/*
 * Checked exception pairing a message, and optionally an IOException as cause, with the File
 * involved. It extends Exception rather than IOException, so catch (IOException) blocks do not
 * catch it.
 */
package tv.selridor.ptools.io;

import java.io.File;
import java.io.IOException;

public class pIOException extends Exception
{
    private static final long serialVersionUID = 878476701243877319L;
    
    private File m_file;
    
    public pIOException(final File   p_file,
                        final String p_text
                       )
    {
        super(p_text);
        m_file = p_file;
    }
    
    public pIOException(final File      p_file,
                        final String    p_text,
                        final IOException ex
                       )
    {
        super(p_text, ex);
        m_file = p_file;
    }
    
    public File getFile()
    {
        return m_file;
    }
}
