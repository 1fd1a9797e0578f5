/*
 * An image source backed by a file: the file feeds a pFileDataSource for decoding, and convert
 * returns that same file, ignoring its options.
 */
package tv.selridor.fwrk.img;

import java.io.File;
import java.util.Map;

import tv.selridor.ptools.data.pFileConverter;
import tv.selridor.ptools.data.pFileDataSource;

public class pFileImageSource
        extends pDataImageSource
        implements pFileConverter
{
    private final File m_data_file;
    
    public pFileImageSource( File p_file )
    {
        super( new pFileDataSource( p_file ) );
        m_data_file = p_file;
    }

    public File getFile()
    {
        return m_data_file;
    }
    
    @Override
    public File convert( Map<String, Object> p_options ) throws Throwable
    {
        return getFile();
    }

}
