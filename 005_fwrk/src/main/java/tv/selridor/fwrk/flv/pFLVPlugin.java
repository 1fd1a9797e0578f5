/*
 * Reads the duration and frame size from the start of FLV files and offers them as metadata
 * through a media data provider. A static file cache calls parseData, which reads the leading
 * header bytes, finds each property name as text and decodes the eight bytes after it as a double.
 * The plugin registers that cache and the provider as resources, and the provider looks up the
 * cached record for a file and picks a field by key. Stopping the plugin clears the FLV document
 * type's cache.
 */
package tv.selridor.fwrk.flv;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tv.selridor.fwrk.document.file.pFLVFileDocumentType;
import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.media.pMediaDataProvider;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;

/***********************************************************
 * FLV Tag Plugin
 ***********************************************************/
 
public class pFLVPlugin
  extends pBasePlugin
{
  
  /**************************************************
   * constants
   **************************************************/
  public static final String TRACE_PREFIX = "FLVPlugin";

  /**
   * Parsed values for one file; both fields stay null until parseData fills them.
   */
  private static class pFLVData implements Serializable 
  {
    private static final long serialVersionUID = 6085011766377157178L;
    private pDuration m_duration;
    private Dimension m_dimension;
  }

  private static Set<String> KEYS = new HashSet<String>(2);
  static {
    KEYS.add("metadata.dimension");
    KEYS.add("metadata.length");
    // The mutable set is replaced by an unmodifiable view, so getKeys can hand out this same set
    // and callers cannot modify it.
    KEYS = Collections.unmodifiableSet(KEYS);
  }
  
  /**************************************************
   * the file cache
   **************************************************/
  private static final pFileUtil.pExtendedCache_File<pFLVData> m_cache_flvdata
    = new pFileUtil.pExtendedCache_File<pFLVData>
    (
      TRACE_PREFIX,
      "0",
      "FLV Tags",
      pFLVFileDocumentType.getDefaultInstance()
    )
  {
    // Any Throwable while reading gives null instead of a record, and the provider below turns
    // that into null for every key.
    @Override
    public pFLVData parseData(File p_file, boolean p_parse_siblings)
    {
      InputStream fis = null;
      try
      {
        if(pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug
            (
              TRACE_PREFIX,
              "Reading FLV media file: ", 
              p_file.getAbsolutePath(),
              ": parsing data..."
            );
        
        pFLVData i_result = new pFLVData();
        
        fis = new FileInputStream(p_file);
        
        // Only properties whose names and values lie inside these first 400 bytes can be found;
        // positions not filled by the read stay zero.
        byte bytes[] = new byte[400];

        fis.read(bytes);
        
        // The decoded double is scaled by 1000 before truncating to long, e.g. 12.5 becomes 12500.
        i_result.m_duration = pDuration.getInstance((long) (pFLVPlugin.getDouble(bytes, "duration") * 1000L));
        // The casts truncate toward zero, e.g. 640.0 gives a width of 640.
        i_result.m_dimension = new Dimension((int) pFLVPlugin.getDouble(bytes, "width"), (int) pFLVPlugin.getDouble(bytes, "height"));

        if(pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.debug
            (
              TRACE_PREFIX,
              "Reading FLV media file: ", 
              p_file.getAbsolutePath(),
              ": parsing data... Done."
            );
        return i_result;
      
      }
      catch(Throwable ex)
      {
        if(pStaticTraceImpl.isDebugEnabled())
          pStaticTraceImpl.error
            (
              TRACE_PREFIX,
              "Failed to read tag from FLV media file: ", 
              p_file.getAbsolutePath(),
              ex
            );
      } 
      finally {
          // Runs on success and on failure, so the stream is closed on both paths.
          pCloseableUtil.close(fis, p_file);
      }
      return null;
    }
  };

  /**************************************************
   * the default instance
   **************************************************/
  private static pFLVPlugin DEFAULT;

  public static synchronized pFLVPlugin getDefaultInstance()
  {
    if(DEFAULT==null)
      DEFAULT = new pFLVPlugin();
    return DEFAULT;
  }

  /**
   * Private, so the only instance comes from getDefaultInstance.
   */
  private pFLVPlugin()
  {
    this.addResource(m_cache_flvdata.getCache());
    this.addResource
      (
        new pMediaDataProvider("FLVPLugin", null)
        {
          public pFileDocumentType getFileType()
            { return pFLVFileDocumentType.getDefaultInstance(); }
          public Set<String> getKeys()
            { return KEYS; }
          public Object getObjectValue(File p_file, String p_key)
          {
            pFLVData i_result = m_cache_flvdata.getData(p_file);
            if(i_result == null)
              return null;
            
            // Keys are matched with equals on p_key, so a null key throws NullPointerException
            // once a record exists.
            if(p_key.equals("metadata.length"))
              return i_result.m_duration;
            else if(p_key.equals("metadata.dimension"))
              return i_result.m_dimension;
            return null;
          }
          // This provider never supplies string values.
          public String getStringValue(File p_file, String p_key)
          {
            return null;
          }
        }
      );
  }
  
  @Override
  public void stop()
  {
    super.stop();
    // The FLV document type's cache is cleared after the base plugin has stopped.
    pFLVFileDocumentType.getDefaultInstance().clearCache();
  }
  
  // reads the 8-byte double that follows the property name (and its type marker) in the header
  private static double getDouble(byte[] bytes, String property) {
    // one character per byte, so the index found is the byte offset
    String metaData = new String(bytes, StandardCharsets.ISO_8859_1);
    int i = metaData.indexOf(property);
    if (i != -1) {
        // ByteBuffer reads big-endian; e.g. "width" found at index 50 gives bytes 56 to 63.
        return ByteBuffer.wrap(getBytes(bytes, i + property.length() + 1, 8)).getDouble();
    }
    // With an absent property, the -1 becomes a duration of -1000 or a dimension side of -1.
    return -1;
  }
 

  /**
   * The caller must keep i + length within the array, or an ArrayIndexOutOfBoundsException is
   * thrown.
   */
  private static byte[] getBytes(byte[] bytes, int i, int length) {
    byte[] requiredBytes = new byte[length];
    for (int j = 0; j < requiredBytes.length; j++) {
        requiredBytes[j] = bytes[i];
        i++;
    }
    return requiredBytes;

  }  

}
