/*
 * Reads an EPUB package (OPF) document into a metadata map, a map of manifest item ids to hrefs,
 * and a cover href, and builds virtual folders that expose an EPUB's images for thumbnails. Each
 * constructor funnels into parse(Document). That method first copies Dublin Core elements under
 * metadata into metadata keys through the static m_keys table, then indexes the manifest. The
 * static cache at the end calls getOPFDocument for an accepted file and uses getItemHREF to decide
 * which zip entries its folder lists. Shared static state (key tables, persistent cache folder) is
 * set up once when the class loads.
 */
package tv.selridor.fwrk.epub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tv.selridor.fwrk.document.file.pEPUBFileDocumentType;
import tv.selridor.fwrk.media.impl.pHasMetadataImpl;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.net.pURLFileCache;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.zip.util.pZipFileUtil;
import tv.selridor.xml.pXmlElementUtil;
import tv.selridor.xml.pXmlNodeUtil;
import tv.selridor.xml.pXmlUtil;

public class pOPFDocument extends pHasMetadataImpl
{
  public static final String                           TRACE_PREFIX    = "OPF";

  public static final String                           NAMESPACE_OPF   = "http://www.idpf.org/2007/opf";

  private static File                                  m_folder_default;
  static
  {
    // Resolved against the configuration folder when the class loads; the persistent cache on the
    // next line is built from it, so this block must stay above that field.
    m_folder_default = new File(pConfigUtil.getConfFolder(),"archive-file-cache");
  }

  /**
   * Supplies the per-EPUB output folder that createVirtualFolder hands to the zip folder, so
   * extracted images persist between runs.
   */
  static pURLFileCache                                 m_persistent_cache    = pURLFileCache.getDefaultInstance(m_folder_default);

  /**
   * Maps each metadata key to the Dublin Core element name read from the metadata block; parse
   * iterates over these keys.
   */
  private static                                       HashMap<String, String> m_keys = new HashMap<String, String>();
  /**
   * Reverse of m_keys, element name to metadata key; where two keys share an element name the
   * later put wins, so creator maps to metadata.illustrator and date to metadata.year.
   */
  private static                                       HashMap<String, String> m_maps = new HashMap<String, String>();
  private static                                       Set<String> m_supported_keys;
  /**
   * Href of the last manifest item whose id is cover-image or cover-img; stays null when the
   * metadata block or such an item is absent.
   */
  public String                                        m_data_cover_href;

  /**
   * Fills both tables at once so they stay each other's inverse apart from shared element names.
   */
  private static void put(String p_key,String p_value)
  {
    m_keys.put(p_key,p_value);
    m_maps.put(p_value,p_key);
  }

  static
  {

    // Author and illustrator both read creator, and year and release.date both read date; parse
    // tells the pairs apart by role and by format.
    put("metadata.author"          ,"creator"    );
    put("metadata.copyright"       ,"rights"     );
    put("metadata.description"     ,"description");
    put("metadata.illustrator"     ,"creator"    );
    put("metadata.lang"            ,"language"   );
    put("metadata.publisher"       ,"publisher"  );
    put("metadata.release.date"    ,"date"       );
    put("metadata.title"           ,"title"      );
    put("metadata.year"            ,"date"       );
    // Supported keys are every mapped key plus metadata.picturefolder, which parse never fills;
    // the set is wrapped unmodifiable so callers can't alter the shared static copy.
    m_supported_keys = new HashSet<String>(m_keys.keySet());
    m_supported_keys.add("metadata.picturefolder");
    m_supported_keys = Collections.unmodifiableSet(m_supported_keys);
  }

  /**
   * Manifest item id to href, filled only for items with a non-empty id and href; a later
   * duplicate id overwrites the earlier one.
   */
  private final HashMap<String, String>                m_data_items = new HashMap<String, String>();

  /**
   * Opens and closes the stream itself; the finally block closes it even when parsing throws.
   */
  public pOPFDocument(File p_file)  throws SAXException,IOException,ParserConfigurationException
  {
    InputStream i_stream = null;
    try
    {
      parse(i_stream = new FileInputStream(p_file));
    }
    finally
    {
      pCloseableUtil.close(i_stream,TRACE_PREFIX,p_file);
    }
  }

  /**
   * Parses from the caller's stream and does not close it, so the caller keeps ownership.
   */
  public pOPFDocument(InputStream p_stream) throws SAXException,IOException,ParserConfigurationException
  {
    parse(p_stream);
  }

  public pOPFDocument(Document p_document) throws SAXException,IOException,ParserConfigurationException
  {
    parse(p_document);
  }

  private void parse(InputStream p_stream) throws SAXException,IOException,ParserConfigurationException
  {
    DocumentBuilder db = pXmlUtil.createDocumentBuilder();
    // resolve external entities to empty content, avoiding network access
    db.setEntityResolver(new EntityResolver()
    {
      @Override
      public InputSource resolveEntity(String publicId,String systemId) throws SAXException,IOException
      {
        return new InputSource(new StringReader(""));
      }
    });
    parse(db.parse(p_stream));
  }
  /**
   * Metadata and the cover href are read only when a metadata element exists, while the manifest
   * item index below is built either way.
   */
  private void parse(Document p_document) throws SAXException,IOException,ParserConfigurationException
  {
    Element                            i_plist;
    Element                            i_metadata;
    Element                            i_manifest;
    Attr                               i_attr;
    List<Element>                      i_nodes;
    String                             i_key;
    String                             i_value;
    String                             i_refines;
    String                             i_role;
    i_plist = p_document.getDocumentElement();
    if((i_metadata = pXmlElementUtil.getChildElement(i_plist,NAMESPACE_OPF,"metadata")) != null)
    {
      // HashMap order is unspecified, so the order keys are visited and values added can't be
      // relied on.
      for(String i_key1 : m_keys.keySet())
      {
        if(((i_nodes = pXmlElementUtil.getChildElements(i_metadata,"http://purl.org/dc/elements/1.1/",m_keys.get(i_key1))) != null) && (i_nodes.size() >= 1))
        {
          for(Element i_node : i_nodes)
          {
            // HTML entities are unescaped only for non-empty text; the result is checked again
            // because unescaping may leave nothing.
            if(pString.isValid(i_value = pXmlNodeUtil.getElementValue(i_node)))i_value = pHTMLUtil.unescapeHtml3(i_value).toString();
            if(pString.isValid(i_value))
            {
              if(i_key1.equals("metadata.author"))
              {
                // Older OPF form: the role sits on the creator element as opf:role, and only aut
                // counts as an author.
                if((i_attr = pXmlNodeUtil.getAttribute(i_node,"role",NAMESPACE_OPF)) != null)
                {
                  if(pString.equals(i_attr.getNodeValue(),"aut"))((pMetadataImpl)getMetadata()).add(i_key1,i_value.trim());
                }
                // Newer OPF form: a meta element with refines="#id" and property="role" gives the
                // role, e.g. creator id="c1" matches refines="#c1". A creator carrying both forms
                // is added once for each.
                if((i_attr = pXmlNodeUtil.getAttribute(i_node,"id")) != null)
                {
                  i_refines = "#"+i_attr.getNodeValue();
                  // Reassigning i_nodes here doesn't disturb the enhanced for over the creator
                  // list, which keeps its own iterator.
                  if((i_nodes = pXmlElementUtil.getChildElements(i_metadata,NAMESPACE_OPF,"meta")) != null)
                  {
                    for(Element i_meta : i_nodes)
                    {
                      if(((i_attr = pXmlNodeUtil.getAttribute(i_meta,"refines")) != null) && (pString.equals(i_refines,i_attr.getNodeValue())))
                      {
                        if(((i_attr = pXmlNodeUtil.getAttribute(i_meta,"property")) != null) && (pString.equals("role",i_attr.getNodeValue())))
                        {
                          i_role = pXmlNodeUtil.getElementValue(i_meta);
                          if(pString.equals(i_role,"aut"))((pMetadataImpl)getMetadata()).add(i_key1,i_value.trim());
                        }
                      }
                    }
                  }
                }
              }
              else
              if(i_key1.equals("metadata.illustrator"))
              {
                // Same two role checks as for authors, but matching ill.
                if((i_attr = pXmlNodeUtil.getAttribute(i_node,"role",NAMESPACE_OPF)) != null)
                {
                  if(pString.equals(i_attr.getNodeValue(),"ill"))((pMetadataImpl)getMetadata()).add(i_key1,i_value.trim());
                }
                if((i_attr = pXmlNodeUtil.getAttribute(i_node,"id")) != null)
                {
                  i_refines = "#"+i_attr.getNodeValue();
                  if((i_nodes = pXmlElementUtil.getChildElements(i_metadata,NAMESPACE_OPF,"meta")) != null)
                  {
                    for(Element i_meta : i_nodes)
                    {
                      if(((i_attr = pXmlNodeUtil.getAttribute(i_meta,"refines")) != null) && (pString.equals(i_refines,i_attr.getNodeValue())))
                      {
                        if(((i_attr = pXmlNodeUtil.getAttribute(i_meta,"property")) != null) && (pString.equals("role",i_attr.getNodeValue())))
                        {
                          i_role = pXmlNodeUtil.getElementValue(i_meta);
                          if(pString.equals(i_role,"ill"))((pMetadataImpl)getMetadata()).add(i_key1,i_value.trim());
                        }
                      }
                    }
                  }
                }
              }
              else
              if(i_key1.equals("metadata.lang"))((pMetadataImpl)getMetadata()).add(i_key1,i_value.trim());
              else
              if(i_key1.equals("metadata.year"))
              {
                // YYYY-MM-DD
                int i_pos = i_value.trim().indexOf('-',0);
                // Only a value whose first dash sits at index 4 yields a year: "2011-05-03" gives
                // "2011", while a bare "2011" has no dash and adds nothing.
                if(i_pos == 4)
                {
                  ((pMetadataImpl)getMetadata()).add(i_key1,i_value.trim().substring(0,4));
                }
              }
              else
              {
                getMetadata().put(i_key1,i_value);
                break;
              }
            }
          }
        }
      }
      // If both ids occur, whichever item comes later in the manifest sets the cover href.
      i_manifest = pXmlElementUtil.getChildElement(i_plist,NAMESPACE_OPF,"manifest");
      if(i_manifest != null)
      {
        if(((i_nodes = pXmlElementUtil.getChildElements(i_manifest,NAMESPACE_OPF,"item")) != null) && (i_nodes.size() >= 1))
        {
          for(Element i_node : i_nodes)
          {
            i_value = pXmlNodeUtil.getAttributeValue(i_node,"id");
            if(pString.equals(i_value,"cover-image"))
            {
              m_data_cover_href = pXmlNodeUtil.getAttributeValue(i_node,"href");
            }
            if(pString.equals(i_value,"cover-img"))
            {
              m_data_cover_href = pXmlNodeUtil.getAttributeValue(i_node,"href");
            }
          }
        }
      }
    }
    // Indexes every manifest item so getItemHREF can resolve ids such as cover-img and img_2.
    i_manifest = pXmlElementUtil.getChildElement(i_plist,NAMESPACE_OPF,"manifest");
    if(i_manifest != null)
    {
      if(((i_nodes = pXmlElementUtil.getChildElements(i_manifest,NAMESPACE_OPF,"item")) != null) && (i_nodes.size() >= 1))
      {
        for(Element i_node : i_nodes)
        {
          if((i_attr = pXmlNodeUtil.getAttribute(i_node,"id")) != null)
          {
            if(pString.isValid(i_key = i_attr.getNodeValue()))
            {
              if(((i_attr = pXmlNodeUtil.getAttribute(i_node,"href")) != null) && (pString.isValid(i_value = i_attr.getNodeValue())))m_data_items.put(i_key,i_value);
            }
          }
        }
      }
    }
  }
  @Override
  public Set<String> getMetadataSupportedKeys()
  {
    return getMetadataKeys();
  }
  /**
   * Returns null for an id not in the manifest, or one whose href was empty.
   */
  public String getItemHREF(String p_id)
  {
    return m_data_items.get(p_id);
  }
  public static Set<String> getMetadataKeys()
  {
    return m_supported_keys;
  }

  /**
   * Builds zip-backed virtual folders only for files the EPUB document type accepts.
   */
  private final static pFileUtil.pCache_VirtualFolder m_data_cache = new pFileUtil.pCache_VirtualFolder("0", "EPUB Virtual Folder Cache")
  {
    @Override
    public boolean accept(File p_file)
    {
      return pEPUBFileDocumentType.getDefaultInstance().accept(p_file);
    }
    @Override
    protected pFolderUtil.pVirtualFolder createVirtualFolder(pFolderUtil.pVirtualFolderCache p_this,File p_file)
    {
      int            n,i;
      pOPFDocument   i_doc;
      String         i_href;
      // The folder is keyed on the manifest id cover-img alone; a book whose cover uses only
      // cover-image gets no folder here.
      if((i_doc = pEPUBFileDocumentType.getOPFDocument(p_file)) != null)
      {
        if(pString.isValid(i_href = i_doc.getItemHREF("cover-img")))
        {
          // After each entry is extracted, thumbnails are regenerated for it; a failure is logged
          // and doesn't stop extraction.
          pZipFileUtil.pFolder_ZipFile i_result = new pZipFileUtil.pFolder_ZipFile(p_file)
          {
            @Override
            protected void postextract(File p_file)
            {
              File i_thumb;
              try
              {
                if((i_thumb = pMediaPlugin.getThumbnailFile(p_file)) != null)
                {
                  // The thumbnail's parent folder is created before updateThumbnails is asked to
                  // write there.
                  tv.selridor.ptools.util.pFileUtil.createFolder(i_thumb.getParentFile());
                  pMediaPlugin.getDefaultInstance().updateThumbnails(p_file);
                }
              }
              catch(Throwable ex)
              {
                if(pStaticTraceImpl.isErrorEnabled())pStaticTraceImpl.error(TRACE_PREFIX,"Failed to optimize extracted file: ",p_file.getAbsolutePath(),ex);
              }
            }
          };
          // If the persistent cache can't give a node, the error is logged and the zip folder
          // keeps its own default output settings.
          try
          {
            pURLFileCache.pURLFileCacheNode i_node = m_persistent_cache.get(p_file.toURL(),null,null);
            i_result.setOutputFolder(i_node.getOutputFolder());
            i_result.setDeleteFilesOnExit(false);
          }
          catch(Exception ex)
          {
            if(pStaticTraceImpl.isErrorEnabled())pStaticTraceImpl.error(TRACE_PREFIX,"Failed to retrieve cached OPF file: ",p_file.getAbsolutePath(),ex);
          }
          // Entry size, name length and entry count limits come from the EPUB plugin
          // configuration.
          i_result.setEntryMaxSize(pEPUBPlugin.getDefaultInstance().getConfigHandler().getLong(pEPUBPlugin.PROP_PLUGIN_ZIPENTRY_MAXSIZE));
          i_result.setEntryNameMaxSize(pEPUBPlugin.getDefaultInstance().getConfigHandler().getInteger(pEPUBPlugin.PROP_PLUGIN_ZIPENTRY_NAME_MAXSIZE));
          i_result.setMaxEntries(pEPUBPlugin.getDefaultInstance().getConfigHandler().getInteger(pEPUBPlugin.PROP_PLUGIN_ZIPFILE_MAX_ENTRIES));
          // Manifest hrefs are taken as relative to OEBPS inside the archive.
          i_result.addValidEntry("OEBPS/"+i_href);
          // additional images are listed as img_2, img_3, ...
          for(n = 0,i = 2;pString.isValid(i_href = i_doc.getItemHREF(pStringUtil.concat("img_",i)));i++)
          {
            i_result.addValidEntry("OEBPS/"+i_href);
            n++;
          }
          // A folder is returned only when at least img_2 exists: cover-img, img_2 and img_3 give
          // three entries and n = 2, but cover-img alone gives n = 0 and null. The loop stops at
          // the first missing number, so img_4 after a missing img_3 is never added.
          if(n > 0)return i_result;
        }
      }
      return null;
    }
  };
  /**
   * Delegates to the shared cache, whose folders are produced by createVirtualFolder above.
   */
  public static pFolderUtil.pVirtualFolder getVirtualFolder(File p_file)
  {
    return m_data_cache.get(p_file);
  }
}
