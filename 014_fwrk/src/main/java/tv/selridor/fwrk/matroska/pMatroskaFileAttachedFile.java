/*
 * Holds one attached file from a Matroska file in public fields: its UID, name, MIME type and a
 * pDataSource with its content. getImageSource wraps that data source in a pDataImageSource on the
 * first call and caches it, so m_data must be set before that first call.
 */
package tv.selridor.fwrk.matroska;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.selridor.fwrk.img.pDataImageSource;
import tv.selridor.fwrk.img.pImageSource;
import tv.selridor.ptools.data.pDataSource;

public class pMatroskaFileAttachedFile
{
  /**
   * A shared, unmodifiable empty list; trying to add to it throws UnsupportedOperationException.
   */
  public static final List<pMatroskaFileAttachedFile> ATTACHEDFILE_EMPTY_LIST = 
    Collections.unmodifiableList(new ArrayList<pMatroskaFileAttachedFile>(0));

  public long FileUID;

  public String m_name;

  public String  m_data_mime_type;
  public pDataSource m_data;
  
  private pImageSource m_data_source_img;

  public pMatroskaFileAttachedFile()
         
  { // constructor
  } // constructor

  public String toString()
  { // toString
    // String.concat throws NullPointerException if m_name is still null.
    return "\t\tName:".concat(m_name);
  } // toString

  ///////////////////////////////////////////////////////////////////////////
  // Instance Methods

  public String getName()
  { // getName
    return m_name;
  } // getName

  public String getMimeType()
  { // getMimeType
    return m_data_mime_type;
  } // getMimeType

  public void setMimeType(String mimeType)
  { // setMimeType
    m_data_mime_type = mimeType;

  } // setMimeType

  public pDataSource getDataSource()
  { // getDataSource
    return m_data;

  } // getDataSource

  public pImageSource getImageSource()
  { // getImageSource
    // Built once; if m_data is reassigned later, the cached wrapper does not follow it.
    if (m_data_source_img == null)
      m_data_source_img = new pDataImageSource(m_data);
    return m_data_source_img;

  } // getImageSource

  ///////////////////////////////////////////////////////////////////////////

} // pMatroskaFileAttachedFile
