/*
 * Checked exception that carries, next to its message, the File that was not found. getFile
 * returns the File as given, which may be null.
 */
package tv.selridor.ptools.io;

import java.io.File;

public class pFileNotFoundException extends Exception
{
    private static final long serialVersionUID = -530010256921171931L;
    
    private File m_file;
    
    public pFileNotFoundException(final File   p_file,
                                  final String p_text
                                 )
    {
        super(p_text);
        m_file = p_file;
    }
    
    public File getFile()
    {
        return m_file;
    }
}
