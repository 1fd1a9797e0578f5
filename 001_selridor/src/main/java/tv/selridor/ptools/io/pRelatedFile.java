/*
 * A File holding p_file's absolute path and carrying a second File, returned by getRelatedFile.
 * Equality and hashing stay File's and ignore the related file.
 */
package tv.selridor.ptools.io;

import java.io.File;

public class pRelatedFile extends File
{
    private static final long serialVersionUID = 8822978113925215620L;
    
    private File m_data_related;
    
    public pRelatedFile(final File p_file, final File p_related)
    {
        // A null p_file throws NullPointerException here.
        super(p_file.getAbsolutePath());
        
        m_data_related = p_related;
    }
    
    public File getRelatedFile()
    {
        return m_data_related;
    }
}
