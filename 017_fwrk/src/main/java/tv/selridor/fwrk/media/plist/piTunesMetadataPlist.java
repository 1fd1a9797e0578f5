/*
 * Maps a fixed set of metadata keys onto entries of an XML property list and keeps the two in
 * step. Parsing reads the root dict two elements at a time and turns each mapped key's value into
 * text. It stores that value in the metadata table and records the DOM element it came from. Later
 * metadata puts go through the overridden put in createMetadata to changeString, which edits the
 * recorded element or appends a new key/array pair. The m_flag_change_enabled flag stops that
 * write-back while parsing fills the metadata, and toString renders the whole owner document as
 * XML.
 */
package tv.selridor.fwrk.media.plist;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.xml.pXmlDocument;
import tv.selridor.xml.pXmlElementUtil;
import tv.selridor.xml.pXmlNodeUtil;
import tv.selridor.xml.pXmlUtil;

@SuppressWarnings("serial")
public class piTunesMetadataPlist extends pHasMetadataImpl {

	public static final String TRACE_PREFIX = "iTunesMetadataPlist";

	/**
	 * Metadata key to plist key, filled by put in the static block; its key set is what
	 * getMetadataKeys returns as the supported keys.
	 */
	private static HashMap<String, String> m_keys = new HashMap<String, String>();
	/**
	 * Inverse table, plist key to metadata key, used when loading; where two metadata keys share a
	 * plist key the later put wins, so artistName maps back to metadata.author, not
	 * metadata.artist, and sort-artist maps back to metadata.author.sort.
	 */
	private static HashMap<String, String> m_maps = new HashMap<String, String>();
	static {
		put("metadata.actors", "cast");
		put("metadata.advisory", "explicit");
		put("metadata.artist", "artistName");
		put("metadata.artist.sort", "sort-artist");
		put("metadata.author", "artistName");
		put("metadata.author.sort", "sort-artist");
		put("metadata.directors", "directors");
		put("metadata.genre", "genre");
		put("metadata.lang", "primaryLanguage");
		put("metadata.producers", "producers");
		put("metadata.purchase.account", "apple-id");
		put("metadata.purchase.account.type", "account-kind");
		put("metadata.screenwriters", "screenwriters");
		put("metadata.studios", "studio");
		put("metadata.title", "itemName");
		put("metadata.title.sort", "sort-name");
		put("metadata.year", "year");
	}
	
	private static void put(String p_key, String p_value) {
		m_keys.put(p_key, p_value);
		m_maps.put(p_value, p_key);
	}
	
	/**
	 * Cleared only around the metadata put in storeString, so values read from the file do not
	 * flow back through changeString into the DOM.
	 */
	private boolean m_flag_change_enabled = true;
	/**
	 * Root dict of the plist; new entries are appended here, and its owner document is what
	 * toString renders.
	 */
	private Element m_data_dict;
	/**
	 * Metadata key to the DOM element holding its value, so a change edits that element in place;
	 * created lazily, so it may be null.
	 */
	private HashMap<String, Element> m_data_elements;
	/**
	 * Cleared by every change; toString returns it when it is set, which after a render failure is
	 * the fallback text.
	 */
	private String m_data_string;
	
	/**
	 * The stream is closed in finally whether or not parsing succeeds.
	 */
	public piTunesMetadataPlist(File p_file) throws SAXException, IOException, ParserConfigurationException {
		FileInputStream i_stream = null;
		try {
			parse(i_stream = new FileInputStream(p_file));
		}
		finally
		{
			pCloseableUtil.close(i_stream, TRACE_PREFIX, p_file);
		}
	}
	
	public piTunesMetadataPlist(InputStream p_stream) throws SAXException, IOException, ParserConfigurationException {
		parse(p_stream);
	}
	
	public piTunesMetadataPlist(Document p_document) throws SAXException, IOException, ParserConfigurationException {
		parse(p_document);
	}
	
	/**
	 * Starts an empty document of the form <plist version="1.0"><dict/></plist> with no metadata
	 * loaded.
	 */
	public piTunesMetadataPlist() {
		
		pXmlDocument i_doc = new pXmlDocument();
		i_doc.getDocument().appendChild(i_doc.getDocument().createElementNS(null, "plist"));
		i_doc.getDocumentElement().setAttribute("version", "1.0");
		m_data_dict = i_doc.getDocument().createElementNS(null, "dict");
		i_doc.getDocumentElement().appendChild(m_data_dict);
	}
	
	private void parse(InputStream p_stream) throws SAXException, IOException, ParserConfigurationException {
		
		DocumentBuilder db = pXmlUtil.createDocumentBuilder();
		// External entities, such as a DOCTYPE's DTD, are read as empty text, so the parser does
		// not fetch them.
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
				return new InputSource(new StringReader(""));
			}
		});
		parse(db.parse(p_stream));
	}
	
	private void parse(Document p_document) throws SAXException, IOException, ParserConfigurationException {
		
		Element i_plist = p_document.getDocumentElement();
		
		// Get the plist main dictionary.
		m_data_dict = pXmlElementUtil.getChildElement(i_plist, null, "dict");
		// No root dict: nothing is loaded and an empty root dict is appended.
		if (m_data_dict == null)
		{
			m_data_dict = p_document.createElementNS(null, "dict");
			i_plist.appendChild(m_data_dict);
			return;
		}
		
		// Process plist entries.
		List<Element> i_keys = pXmlElementUtil.getChildElements(m_data_dict, null, "*");
		if (i_keys != null)
		{
			// Children are taken two at a time as key and value; an odd last element is left
			// unread, and a pair whose first element is not key is dropped whole rather than
			// shifted by one.
			while(i_keys.size() >= 2)
			{
				Element i_kn = i_keys.get(0);
				i_keys.remove(0);
				Element i_kv = i_keys.get(0);
				i_keys.remove(0);
				
				// Sanity check.
				if (!i_kn.getLocalName().equals("key"))
					continue;
				String i_name = pXmlNodeUtil.getElementValue(i_kn);
				if (i_name == null)
					continue;
				
				String i_vname = i_kv.getLocalName();
				// Only the value element's name picks the conversion; date, data, dict and any
				// other kind fall through unstored.
				switch(i_vname){
				case "real":
				case "string":
					storeString(i_kv, i_name, pXmlNodeUtil.getElementValue(i_kv));
					break;
					
				case "array":
					parseNameArray(i_name, i_kv);
					break;
					
				case "true":
					storeString(i_kv, i_name, "true");
					break;
					
				case "false":
					storeString(i_kv, i_name, "false");
					break;
					
				// An integer is kept only for explicit with text 1, stored as the word explicit; a
				// 0 leaves metadata.advisory unset and the element unrecorded.
				case "integer":
					// *** SPECIAL CASE ***
					if (i_name.equals("explicit") && pString.equals(pXmlNodeUtil.getElementValue(i_kv), "1"))
						storeString(i_kv, i_name, "explicit");
					break;
				}
			}
		}
	}
	
	/**
	 * Joins the name strings of an array of dicts with '|': a dict with key name and string A
	 * followed by one with B gives A|B. Entries under other keys, non-string values and values
	 * pString.isValid rejects are skipped, and nothing is stored when no name is found. The array
	 * element itself is what gets recorded for later changes.
	 */
	private void parseNameArray(String p_name, Element p_element) {
		
		// Get a result string buffer.
		pBaseStringBuilder i_result = new pBaseStringBuilder();
		
		// Process array dictionaries.
		List<Element> i_dicts = pXmlElementUtil.getChildElements(p_element, null, "dict");
		if (i_dicts != null)
		{
			for(Element i_dict : i_dicts)
			{
				List<Element> i_keys = pXmlElementUtil.getChildElements(i_dict, null, "*");
				if (i_keys != null)
				{
					while(i_keys.size() >= 2)
					{
						Element i_kn = i_keys.get(0);
						i_keys.remove(0);
						Element i_kv = i_keys.get(0);
						i_keys.remove(0);
						
						// Sanity check.
						if (!i_kn.getLocalName().equals("key"))
							continue;
						String i_kvalue = pXmlNodeUtil.getElementValue(i_kn);
						if (i_kvalue == null || !i_kvalue.equals("name"))
							continue;
						
						String i_vname = i_kv.getLocalName();
						if (i_vname.equals("string"))
						{
							String i_value = pXmlNodeUtil.getElementValue(i_kv);
							if (pString.isValid(i_value))
							{
								if (i_result.length() > 0)
									i_result.append('|');
								i_result.append(i_value);
							}
						}
					}
				}
			}
		}
		
		// Store array.
		if (i_result.length() > 0)
			storeString(p_element, p_name, i_result.toString());
	}
	
	/**
	 * Records a loaded value only when p_name is a mapped plist key; values under unmapped keys
	 * are ignored.
	 */
	private void storeString(Element p_element, String p_name, String p_value) {
		
		// Sanity check.
		if (!pString.isValid(p_value))
			return;
		
		// Found a mapped metadata?
		String i_key = m_maps.get(p_name);
		if (i_key != null)
		{
			// Add the element to the metadata element table.
			if (m_data_elements == null)
				m_data_elements = new HashMap<String, Element>();
			m_data_elements.put(i_key, p_element);
			
			// Add the element to the metadata table.
			m_flag_change_enabled = false;
			getMetadata().put(i_key, p_value);
			m_flag_change_enabled = true;
		}
	}
	
	/**
	 * Write-back for a metadata put; p_name here is the metadata key, not the plist key.
	 */
	private void changeString(String p_name, String p_value) {
		
		// Change is enabled?
		if (!m_flag_change_enabled)
			return;
		
		// Reset the current document.
		m_data_string = null;
		
		Element i_element = (m_data_elements == null) ? null : m_data_elements.get(p_name);
		if (i_element == null)
		{
			String i_key = m_keys.get(p_name);
			// Metadata keys missing from m_keys stay only in the metadata table, and the XML is
			// left unchanged.
			if (i_key == null)
				return;
			
	        // A key with no loaded element gets a new key/array pair at the end of the root dict,
	        // so it is written in name-array form whatever its kind: metadata.title set to X
	        // becomes
	        // <key>itemName</key><array><dict><key>name</key><string>X</string></dict></array>.
	        i_element = m_data_dict.getOwnerDocument().createElementNS(null, "key");
	        pXmlNodeUtil.setElementValue(i_element, i_key);
	        m_data_dict.appendChild(i_element);
	        
	        i_element = m_data_dict.getOwnerDocument().createElementNS(null, "array");
	        m_data_dict.appendChild(i_element);
	        if (m_data_elements == null)
	        	m_data_elements = new HashMap<String, Element>();
	        m_data_elements.put(p_name, i_element);
		}
		
		// A loaded integer element keeps a number: 1 for explicit, otherwise 0.
		if (pString.equals(i_element.getLocalName(), "integer"))
			p_value = pString.equals(p_value, "explicit") ? "1" : "0";
		
		// Apply the new value.
		String i_vname = i_element.getLocalName();
		if (pString.equals(i_vname, "array"))
		{
			// Remove all array children.
			while(i_element.hasChildNodes())
				i_element.removeChild(i_element.getFirstChild());
			
			String i_token = null;
			int[] i_data = new int[1];
			// The one-element array is passed to each nextToken call and holds the tokenizer's
			// place in p_value; A|B yields two name dicts, A then B.
			while((i_token = pStringTrimTokenizer.nextToken(p_value, '|', i_data)) != null)
			{
				// Append a name dictionary in the array.
				Element i_dict = i_element.getOwnerDocument().createElementNS(null, "dict");
				i_element.appendChild(i_dict);
				
		        Element i_element2 = i_dict.getOwnerDocument().createElementNS(null, "key");
		        pXmlNodeUtil.setElementValue(i_element2, "name");
		        i_dict.appendChild(i_element2);

		        i_element2 = i_dict.getOwnerDocument().createElementNS(null, "string");
		        pXmlNodeUtil.setElementValue(i_element2, i_token);
		        i_dict.appendChild(i_element2);
			}
			return;
		}
		
		// Set the new element value.
		pXmlNodeUtil.setElementValue(i_element, p_value);
	}
	
	/**
	 * Appends a raw key/string pair to the root dict without recording it in the metadata or
	 * element tables, so a later metadata put does not find it. An existing entry with the same
	 * key is not removed. It does nothing while loading is filling the metadata.
	 */
	public void addKey(String p_name, String p_value) {
		
		// Change is enabled?
		if (!m_flag_change_enabled)
			return;
		
        // Add the key.
        m_data_string = null;
        Element i_element = m_data_dict.getOwnerDocument().createElementNS(null, "key");
        pXmlNodeUtil.setElementValue(i_element, p_name);
        m_data_dict.appendChild(i_element);
        i_element = m_data_dict.getOwnerDocument().createElementNS(null, "string");
        pXmlNodeUtil.setElementValue(i_element, p_value);
        m_data_dict.appendChild(i_element);
	}

	@Override
	public Set<String> getMetadataSupportedKeys() {
		
		return getMetadataKeys();
	}

	@Override
	public synchronized String toString() {
		
		// Renders the owner document of the root dict, so the output includes the enclosing plist
		// element.
		if (m_data_string == null)
		{
			try {
				
				Transformer i_transformer = pXmlUtil.createTransformer(false);
				StringWriter i_writer = new StringWriter();
				i_transformer.transform(new DOMSource(m_data_dict.getOwnerDocument()), new StreamResult(i_writer));
				i_writer.flush();
				return i_writer.toString();
			}
			catch (TransformerException ex)
			{
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to render plist XML: ", ex);
				// After a transform failure this fallback text is kept and returned by later calls
				// until a change clears it.
				m_data_string = "plist";
			}
		}
		return m_data_string;
	}
	
	@Override
	protected pMetadata createMetadata() {
		
		// Metadata whose supported keys are the static key set, and whose put writes the value
		// into the DOM through changeString after the metadata table holds it.
		return new pMetadataImpl(){
			
			@Override
			public Set<String> getSupportedKeys() {
				
				return getMetadataSupportedKeys();
			}
			
			@Override
			public void put(String p_key, String p_value) {
				
				super.put(p_key, p_value);
				changeString(p_key, p_value);
			}
			
		};
	}

	/**
	 * Key set of the static map, that is the metadata-side names.
	 */
	public static Set<String> getMetadataKeys() {
		
		return m_keys.keySet();
	}

	/**
	 * Reads a plist file's root dict into a plain text map without any instance. It returns null
	 * when there is no root dict, when the dict has an odd number of children, or when anything is
	 * thrown, which is logged by its message only.
	 */
	public static Map<String, String> getDictionary(File p_file) {

		FileInputStream i_stream = null;
		try {
			
			i_stream = new FileInputStream(p_file);
			
			HashMap<String, String> i_result = new HashMap<String, String>();
			
			DocumentBuilder db = pXmlUtil.createDocumentBuilder();
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					return new InputSource(new StringReader(""));
				}
			});
			Document i_doc = db.parse(i_stream);
			Element i_plist = i_doc.getDocumentElement();
			
			// Get the plist main dictionary.
			Element i_dict = pXmlElementUtil.getChildElement(i_plist, null, "dict");
			if (i_dict == null)
				return null;
			
			// Process plist entries.
			List<Element> i_keys = pXmlElementUtil.getChildElements(i_dict, null, "*");
			if (i_keys == null || (i_keys.size() % 2) != 0)
				return null;
			
			while(i_keys.size() >= 2)
			{
				Element i_kn = i_keys.get(0);
				i_keys.remove(0);
				Element i_kv = i_keys.get(0);
				i_keys.remove(0);
				
				// Pairs are not checked for a key element; each first element's text becomes the
				// key, and a repeated key keeps the last value.
				i_result.put(pXmlNodeUtil.getElementValue(i_kn), pXmlNodeUtil.getElementValue(i_kv));
			}
			
			return i_result;
		}
		catch (Throwable ex)
		{
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error("MediaLibrary", "Failed to get plist dictionary: ", ex.getMessage());
			return null;
		}
		finally {
			pCloseableUtil.close(i_stream, TRACE_PREFIX, p_file);
		}
	}

}
