/*
 * Loads the root element of an XML document into a metadata object and writes later metadata
 * changes back into that same DOM. Parsing goes through each XML name in the map, takes the
 * matching children of the root, and hands their values to storeString, which records the element
 * that backs each key. The metadata built by createMetadata calls changeString on every put, which
 * updates the backing element or appends a new one under the root. A flag stops that write-back
 * while parsing stores values. toString serializes the whole owning document.
 */
package tv.selridor.fwrk.media.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tv.selridor.fwrk.media.impl.pHasMetadataImpl;
import tv.selridor.fwrk.media.impl.pMetadataImpl;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.xml.pXmlDocument;
import tv.selridor.xml.pXmlElementUtil;
import tv.selridor.xml.pXmlNodeUtil;
import tv.selridor.xml.pXmlUtil;

public class pXmlMetadata extends pHasMetadataImpl
{
    public static final String TRACE_PREFIX = "XMLMetadata";
    
    private pMetadataMap m_data_map;
    
    /**
     * Maps each metadata key to the element that holds its value; it is created lazily, so it
     * stays null until a first value is stored or changed.
     */
    private HashMap<String,Element> m_data_elements;
    
    /**
     * Cleared by storeString around its own put, so the metadata's put override does not write a
     * parsed value straight back into the DOM.
     */
    private boolean m_flag_change_enabled = true;
    private Element m_data_dict;
    /**
     * toString assigns this only after a failed render, and changeString resets it to null on
     * every accepted change.
     */
    private String m_data_string;
    
    public pXmlMetadata (File p_file, pMetadataMap p_map) throws SAXException,IOException,ParserConfigurationException
    {
        m_data_map = p_map;
        FileInputStream i_stream = null;
        try
        {
            // The stream is assigned inside the call so the finally block can close it even when
            // parsing throws; if opening the file fails, null is passed to close.
            parse(i_stream = new FileInputStream(p_file));
        }
        finally
        {
            pCloseableUtil.close(i_stream,TRACE_PREFIX,p_file);
        }
    }
    
    public pXmlMetadata (InputStream p_stream, pMetadataMap p_map) throws SAXException,IOException,ParserConfigurationException
    {
        m_data_map = p_map;
        parse(p_stream);
    }
    
    public pXmlMetadata (Document p_document, pMetadataMap p_map) throws SAXException,IOException,ParserConfigurationException
    {
        m_data_map = p_map;
        parse(p_document);
    }
    
    /**
     * Starts a new document whose root element is p_name with no namespace; no values exist until
     * put is called on the metadata.
     */
    public pXmlMetadata (String p_name, pMetadataMap p_map)
    {
        m_data_map = p_map;
        pXmlDocument i_doc = new pXmlDocument();
        i_doc.getDocument().appendChild(
            m_data_dict = i_doc.getDocument().createElementNS(null/*ns*/,p_name)
        );
    }
    
    public Element getDocumentElement()
    {
        return m_data_dict;
    }
    
    public pMetadataMap getMap()
    {
        return m_data_map;
    }
    
    private void parse(InputStream p_stream) throws SAXException,IOException,ParserConfigurationException
    {
        DocumentBuilder db = pXmlUtil.createDocumentBuilder();
        
        // Resolve every external entity to empty content
        db.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity (String publicId, String systemId) throws SAXException,IOException {
                return new InputSource(new StringReader(""));
            }});
        
        parse(db.parse(p_stream));
    }
    
    /**
     * Only direct children of the root are matched by name. When a matching element's own value
     * fails pString.isValid, each of its child elements with a valid value is stored under
     * "parent/child". For example, <Credits><Writer>X</Writer></Credits> is offered as
     * "Credits/Writer", which yields a key only if the map holds that composite name. Without a
     * root element, nothing is stored.
     */
    private void parse(Document p_document) throws SAXException,IOException,ParserConfigurationException
    {
        // Obtain root node
        m_data_dict = p_document.getDocumentElement();
        
        // Store data
        if (m_data_dict!=null) {
            for (String i_xmlname : getMap().getXmlNames()) {
                List<Element> i_elems = pXmlElementUtil.getChildElements(m_data_dict,(String) null/*namespace*/,i_xmlname);
                // A null child list means no element with this name, so the name is skipped.
                if (i_elems==null)
                    continue;
                
                int i_len = i_elems.size();
                for (  int i=0; i<i_len; i++) {
                    Element i_elem = i_elems.get(i);
                    String i_xmlvalue = pXmlNodeUtil.getElementValue(i_elem);
                    if (pString.isValid(i_xmlvalue)) {
                        storeString(i_elem,i_xmlname,i_xmlvalue);
                    }
                    else {
                        List<Element> i_elem2s = pXmlElementUtil.getChildElements(i_elem,(String) null/*namespace*/,"*");
                        if (i_elem2s!=null) {
                            int i_len2 = i_elem2s.size();
                            for (  int j=0; j<i_len2; j++) {
                                i_xmlvalue = pXmlNodeUtil.getElementValue(i_elem2s.get(j));
                                if (pString.isValid(i_xmlvalue))
                                    storeString(i_elem2s.get(j),i_elem.getLocalName()+'/'+i_elem2s.get(j).getLocalName(),i_xmlvalue);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Values whose XML name has no key in the map are dropped. For a mapped key, the element map
     * keeps the last element seen. Keys equal to pMediaUtil.MNAMES_MULTIPLE are accumulated with
     * add, and every other key is put, replacing any earlier value.
     */
    private void storeString(Element p_element, String p_xmlname, String p_xmlvalue)
    {
        if (p_xmlname.equals("*"))
            p_xmlname = p_element.getLocalName();
        
        if (!pString.isValid(p_xmlvalue))
            return;
        
        String i_key = getMap().getKey(p_xmlname);
        if (i_key!=null) {
            if (m_data_elements==null)
                m_data_elements = new HashMap<String,Element>();
            
            m_data_elements.put(i_key,p_element);
            m_flag_change_enabled = false;
            
            if (pString.equals(i_key,pMediaUtil.MNAMES_MULTIPLE))
                ((pMetadataImpl)getMetadata()).add(i_key,p_xmlvalue);
            else
                getMetadata().put(i_key,p_xmlvalue);
                
            m_flag_change_enabled = true;
        }
    }
    
    /**
     * Does nothing while storeString is running. If no element backs the key yet, it needs both an
     * XML name from the map and a root element. It then creates the element, appends it as the
     * last child of the root and registers it. For example, put("metadata.title","X") on an empty
     * ComicInfo document appends <Title>X</Title>.
     */
    private void changeString(String p_key, String p_value)
    {
        if (!m_flag_change_enabled)
            return;
        
        m_data_string = null;
        
        // Get match
        Element i_element = (m_data_elements==null? null : m_data_elements.get(p_key));
        
        if (i_element==null) {
            String i_xmlname = getMap().getXmlName(p_key);
            // Keys the map does not know, or a document without a root, change only the metadata
            // object and leave the DOM untouched.
            if (i_xmlname==null || m_data_dict==null)
                return;
            i_element = m_data_dict.getOwnerDocument().createElementNS(null/*ns*/,i_xmlname);
            pXmlNodeUtil.setElementValue(i_element,p_value);
            m_data_dict.appendChild(i_element);
            
            if (m_data_elements==null)
                m_data_elements = new HashMap<String,Element>();
            
            m_data_elements.put(p_key,i_element);
        }
        
        // Change value
        pXmlNodeUtil.setElementValue(i_element,p_value);
    }
    
    public Set<String> getMetadataSupportedKeys()
    {
        return getMap().getMetadataSupportedKeys();
    }
    
    /**
     * While no cached string exists, the whole owning document is rendered again on every call.
     * After a TransformerException, the error is logged and "xml" is cached and returned until the
     * next change clears it.
     */
    public synchronized String toString()
    {
        if (m_data_string == null) {
            try {
                Transformer i_transformer = pXmlUtil.createTransformer(false);
                StringWriter i_writer = new StringWriter();
                i_transformer.transform(new DOMSource(m_data_dict.getOwnerDocument()),new StreamResult(i_writer));
                i_writer.flush();
                return i_writer.toString();
            }
            catch (TransformerException ex) {
                if (pStaticTraceImpl.isErrorEnabled())
                    pStaticTraceImpl.error(TRACE_PREFIX,"Failed to render XML: ",ex);
                m_data_string = "xml";
            }
        }
        return m_data_string;
    }
    
    /**
     * Supported keys come from the map, and each put updates the metadata itself before mirroring
     * the value into the DOM through changeString.
     */
    protected pMetadata createMetadata()
    {
        return new pMetadataImpl() {
            
            public Set<String> getSupportedKeys()
            {
                return pXmlMetadata.this.getMetadataSupportedKeys();
            }
            
            public void put(String p_key, String p_value)
            {
                super.put(p_key,p_value);
                pXmlMetadata.this.changeString(p_key,p_value);
            }
        };
    }
}
