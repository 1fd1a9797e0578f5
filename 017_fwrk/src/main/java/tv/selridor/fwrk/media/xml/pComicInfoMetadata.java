/*
 * Links ComicInfo XML element names to framework metadata keys such as author, title and year. It
 * gives the XML base class one shared map, either to read an existing ComicInfo document from a
 * file, stream or DOM, or to start an empty document rooted at a ComicInfo element. All parsing
 * and write-back happen in the base class.
 */
package tv.selridor.fwrk.media.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class pComicInfoMetadata extends pXmlMetadata
{
    /**
     * Static and public, so every instance reads the same map, and any later put on it changes the
     * keys for all of them.
     */
    public static final pMetadataMap XML_METADATA_MAP = new pMetadataMap();
    static {
        XML_METADATA_MAP.put("metadata.author","Writer");
        XML_METADATA_MAP.put("metadata.description","Summary");
        XML_METADATA_MAP.put("metadata.genre","Genre");
        XML_METADATA_MAP.put("metadata.title","Title");
        XML_METADATA_MAP.put("metadata.year","Year");
    }
    
    public pComicInfoMetadata (File p_file) throws SAXException,IOException,ParserConfigurationException
    {
        super(p_file,XML_METADATA_MAP);
    }
    
    public pComicInfoMetadata (InputStream p_stream) throws SAXException,IOException,ParserConfigurationException
    {
        super(p_stream,XML_METADATA_MAP);
    }
    
    public pComicInfoMetadata (Document p_document) throws SAXException,IOException,ParserConfigurationException
    {
        super(p_document,XML_METADATA_MAP);
    }
    
    public pComicInfoMetadata ()
    {
        super("ComicInfo",XML_METADATA_MAP);
    }
}
