package tv.selridor.fwrk.media.impl;

import java.io.File;

import tv.selridor.ptools.util.pFileUtil;

/**
 * Metadata tied to a file; getFile returns the file given at construction.
 */
public class pMetadataAndFile
  extends pMetadataImpl
  implements pFileUtil.pFileContainer
{
  private File m_data_file;
  
  public pMetadataAndFile(File p_file)
  {
    m_data_file = p_file;
  }
  
  public File getFile()
  {
    return m_data_file;
  }
}
