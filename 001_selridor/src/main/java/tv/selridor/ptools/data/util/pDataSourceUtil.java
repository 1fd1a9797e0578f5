package tv.selridor.ptools.data.util;

import java.io.File;
import java.util.Map;

import tv.selridor.ptools.data.pByteArrayDataSource;
import tv.selridor.ptools.data.pDataSource;
import tv.selridor.ptools.data.pFileDataSource;
import tv.selridor.ptools.data.pFileSlice;
import tv.selridor.ptools.data.pFileSliceDataSource;

/**
 * pDataSource tools.
 * 
 */

public class pDataSourceUtil
{
  /**
   * Create pDataSourceUtil object.
   */
  private pDataSourceUtil() {}

  /**
   * <p>Converts the given object to pDataSource instance.</p>
   * 
   * <p>Supported types are:</p>
   * 
   * <ul>
   * <li>NULL - Returns null.</li>
   * <li>pDataSource - Returns the same object.</li>
   * <li>byte[] - Returns pByteArrayDataSource.</li>
   * <li>File - Returns pFileDataSource</li>
   * <li>pFileSlice - Returns pFileSliceDataSource</li>
   * </ul>
   * 
   * @param p_object The object to convert.
   * 
   * @return pDataSource instance or null.
   * 
   * @throws Throwable
   */
  public pDataSource convert(Object p_object, Map<String,Object> p_options) throws Throwable
  {
    // Types not listed below also return null, so callers cannot tell an unsupported type from a
    // null input.
    if (p_object==null)
      return null;
    
    else if (p_object instanceof pDataSource)
      return (pDataSource)p_object;
    
    else if (p_object instanceof byte[])
      return new pByteArrayDataSource((byte[])p_object);
    
    else if (p_object instanceof File)
    {
      return new pFileDataSource((File)p_object);
    }

    else if (p_object instanceof pFileSlice)
    {
      return new pFileSliceDataSource((pFileSlice)p_object);
    }
      
    return null;
  }
  
  private static pDataSourceUtil DEFAULT;

  /**
   * Returns the default pDataSourceUtil instance.
   * 
   * @return The default pDataSourceUtil instance.
   */
  public static synchronized pDataSourceUtil getDefaultInstance()
  {
    // The instance is created lazily on first call. The method is synchronized, so all callers get
    // a single instance.
    if (DEFAULT==null)
      DEFAULT=new pDataSourceUtil();
    return DEFAULT;
  }
}
