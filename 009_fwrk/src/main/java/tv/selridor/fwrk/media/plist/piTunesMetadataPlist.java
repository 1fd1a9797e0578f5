/*
 * Wraps an iTunes metadata property list held as an XML DOM and exposes its values as pMetadata
 * entries, keeping the two in step. Parsing walks the root dict's children as key/value pairs and,
 * through storeString, copies each mapped value into the metadata while remembering the DOM
 * element it came from; the change flag is off during that copy, so loading never writes back.
 * Later puts on the metadata object built by createMetadata go through changeString, which
 * rewrites the remembered element or appends a new key and array, and drops the cached text that
 * toString renders from the whole document. The static tables translate keys in both directions,
 * and getDictionary gives a separate read-only key-to-text view of a file.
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
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.xml.pXmlDocument;
import tv.selridor.xml.pXmlElementUtil;
import tv.selridor.xml.pXmlNodeUtil;
import tv.selridor.xml.pXmlUtil;

public class piTunesMetadataPlist extends pHasMetadataImpl {

	//----------------------------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------------------------

	public static final String TRACE_PREFIX = "iTunesMetadataPlist";

	//----------------------------------------------------------------------------------------------
	// Private Static Properties
	//----------------------------------------------------------------------------------------------

	private static HashMap<String, String>	m_keys = new HashMap<String, String>();
	/**
	 * m_keys maps each metadata key to its plist key and m_maps maps back; because put runs in
	 * declaration order, a plist key shared by two metadata keys maps back to the later one, so
	 * artistName reads as metadata.author and sort-artist as metadata.author.sort.
	 */
	private static HashMap<String, String>	m_maps = new HashMap<String, String>();

	//----------------------------------------------------------------------------------------------
	// Private Properties
	//----------------------------------------------------------------------------------------------

	// PList value elements mapped by metadata key
	private HashMap<String, Element>		m_data_elements;

	// Flag indicating whether to change string or not
	private boolean							m_flag_change_enabled = true;
	// Root dictionary element
	private Element							m_data_dict;
	// The complete serialized PList data
	private String							m_data_string;

	//----------------------------------------------------------------------------------------------
	// Static Properties
	//----------------------------------------------------------------------------------------------

	static
	{
		// Initialize the translation map
		put("metadata.actors",				"cast");
		// The advisory value is read from an integer element only when it holds 1, becoming the
		// text explicit, and a loaded integer element is written back as 1 or 0.
		put("metadata.advisory",			"explicit");
		put("metadata.artist",				"artistName");
		put("metadata.artist.sort",			"sort-artist");
		put("metadata.author",				"artistName");
		put("metadata.author.sort",			"sort-artist");
		put("metadata.directors",			"directors");
		put("metadata.genre",				"genre");
		put("metadata.lang",				"primaryLanguage");
		put("metadata.producers",			"producers");
		put("metadata.purchase.account",		"apple-id");
		put("metadata.purchase.account.type",	"account-kind");
		put("metadata.screenwriters",		"screenwriters");
		put("metadata.studios",				"studio");
		put("metadata.title",				"itemName");
		put("metadata.title.sort",			"sort-name");
		put("metadata.year",				"year");
	}

	//----------------------------------------------------------------------------------------------
	// Private Static Initialization
	//----------------------------------------------------------------------------------------------

	/**
	 * Create mapping between a pMetadata key and a PList key.
	 *
	 * @param p_mk	pMetadata key
	 * @param p_pk	PList key
	 */
	private static void put(String p_mk, String p_pk)
	{
		// A repeated plist key overwrites its earlier reverse entry here, while every metadata key
		// keeps its own forward entry.
		m_keys.put(p_mk, p_pk);
		m_maps.put(p_pk, p_mk);
	}

	//----------------------------------------------------------------------------------------------
	// Constructors
	//----------------------------------------------------------------------------------------------

	/**
	 * Constructor with plist file
	 *
	 * @param p_file	plist file
	 * @throws SAXException 
	 * @throws IOException 
	 * @throws ParserConfigurationException 
	 */
	public piTunesMetadataPlist(File p_file) throws SAXException, IOException, ParserConfigurationException
	{
		FileInputStream	i_stream = null;
		try
		{
			parse(i_stream = new FileInputStream(p_file));
		}
		finally
		{
			// Runs whether parsing succeeds or throws, so the file stream is released on both
			// paths.
			pCloseableUtil.close(i_stream, TRACE_PREFIX, p_file);
		}
	}

	/**
	 * Constructor with plist data stream
	 *
	 * @param p_stream	plist data stream
	 */
	public piTunesMetadataPlist(InputStream p_stream) throws SAXException, IOException, ParserConfigurationException
	{
		// The caller's stream is read but not closed here, so its owner must close it.
		parse(p_stream);
	}

	/**
	 * Constructor with plist XML document
	 *
	 * @param p_document	plist XML document
	 */
	public piTunesMetadataPlist(Document p_document) throws SAXException, IOException, ParserConfigurationException
	{
		// The given document is used in place: a missing root dict is appended to it and later
		// metadata puts change its elements.
		parse(p_document);
	}

	/**
	 * Default constructor that creates a new blank document
	 */
	public piTunesMetadataPlist()
	{
		// Builds a plist root with version 1.0 and an empty dict; no elements are recorded, so the
		// first put of each mapped key appends a new key and array pair.
		pXmlDocument	i_doc	= new pXmlDocument();

		i_doc.getDocument().appendChild(i_doc.getDocument().createElementNS(null, "plist"));
		i_doc.getDocumentElement().setAttribute("version", "1.0");

		m_data_dict = i_doc.getDocument().createElementNS(null, "dict");
		i_doc.getDocumentElement().appendChild(m_data_dict);
	}

	//----------------------------------------------------------------------------------------------
	// Private Methods
	//----------------------------------------------------------------------------------------------

	private void parse(InputStream p_stream) throws SAXException, IOException, ParserConfigurationException
	{
		DocumentBuilder db 	= pXmlUtil.createDocumentBuilder();
		// Every external entity, such as the DTD named by a DOCTYPE, resolves to empty input, so
		// parsing reads no external resource.
		db.setEntityResolver(
				new EntityResolver()
				{
					public InputSource resolveEntity (String publicId, String systemId)
						throws SAXException, IOException
					{
						return new InputSource(new StringReader(""));
					}
				});

		parse(db.parse(p_stream));
	}

	private void parse(Document p_document) throws SAXException, IOException, ParserConfigurationException
	{
		Element			i_plist 	= p_document.getDocumentElement();
		m_data_dict					= pXmlElementUtil.getChildElement(i_plist, (String) null, "dict");
		// No root dict: an empty root dict is appended, so later edits have a place to go.
		if (m_data_dict == null)
			i_plist.appendChild(m_data_dict = p_document.createElementNS(null, "dict"));
		if (m_data_dict != null)
		{
			List<Element>	i_keys 		= pXmlElementUtil.getChildElements(m_data_dict, (String) null, "*");
			if (i_keys != null)
			{
				// Children are taken strictly two at a time as key then value; a pair whose first
				// element is not key is dropped whole, and an odd last element is ignored.
				while (i_keys.size() >= 2)
				{
					Element			i_kn		= i_keys.get(0);
					i_keys.remove(0);
					Element			i_kv		= i_keys.get(0);
					i_keys.remove(0);

					if (i_kn.getLocalName().equals("key"))
					{
						String	i_name	= pXmlNodeUtil.getElementValue(i_kn);
						if (i_name == null)
							continue;

						// Only string, array, real, true and false values are read, plus integer
						// for the explicit key; any other element name is skipped.
						String	i_vname	= i_kv.getLocalName();
						if (i_vname.equals("string"))
							storeString(i_kv, i_name, pXmlNodeUtil.getElementValue(i_kv));
						else if (i_vname.equals("array"))
							parseNameArray(i_name, i_kv);
						else if (i_vname.equals("integer") && i_name.equals("explicit"))
						{
							// For example an explicit integer of 1 stores the text explicit, while
							// 0 stores nothing, so the advisory stays unset.
							if (pString.equals(pXmlNodeUtil.getElementValue(i_kv), "1"))
								storeString(i_kv, i_name, "explicit");
						}
						else if (i_vname.equals("real"))
							storeString(i_kv, i_name, pXmlNodeUtil.getElementValue(i_kv));
						else if (i_vname.equals("true"))
							storeString(i_kv, i_name, "true");
						else if (i_vname.equals("false"))
							storeString(i_kv, i_name, "false");
					}
				}
			}
		}
	}

	/**
	 * Joins the name strings of each dict in the array with '|', so two cast dicts named A and B
	 * give A|B; dicts without a name string add nothing. If nothing was collected no value is
	 * stored, and otherwise the array element itself is remembered, so a later change rewrites the
	 * whole array.
	 */
	private void parseNameArray(String p_name, Element p_element)
	{
		StringBuilder 	i_result 	= new StringBuilder();
		List<Element>	i_dicts 	= pXmlElementUtil.getChildElements(p_element, (String) null, "dict");
		if (i_dicts != null)
		{
			for (Element i_dict : i_dicts)
			{
				List<Element>	i_keys 		= pXmlElementUtil.getChildElements(i_dict, (String) null, "*");
				if (i_keys != null)
				{
					while (i_keys.size() >= 2)
					{
						Element			i_kn		= i_keys.get(0);
						i_keys.remove(0);
						Element			i_kv		= i_keys.get(0);
						i_keys.remove(0);

						if (i_kn.getLocalName().equals("key"))
						{
							String	i_kvalue	= pXmlNodeUtil.getElementValue(i_kn);
							if (i_kvalue == null || !i_kvalue.equals("name"))
								continue;

							String				i_vname	= i_kv.getLocalName();
							if (i_vname.equals("string"))
							{
								String			i_value	= pXmlNodeUtil.getElementValue(i_kv);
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
		}

		if (i_result.length() > 0)
			storeString(p_element, p_name, i_result.toString());
	}

	private void storeString(Element p_element, String p_name, String p_value)
	{
		if (!pString.isValid(p_value))
			return;

		// Plist keys absent from m_maps are skipped even though they stay in the document.
		String			i_key  		= m_maps.get(p_name);
		if (i_key != null)
		{
			if (m_data_elements == null)
				m_data_elements = new HashMap<String, Element>();
			// A later put of the same metadata key will edit this element; a repeated plist key
			// replaces the element stored earlier.
			m_data_elements.put(i_key, p_element);

			// The metadata's put calls changeString, which would otherwise rewrite the element
			// just read and clear the cached text; the flag is set back right after.
			m_flag_change_enabled = false;

			getMetadata().put(i_key, p_value);

			m_flag_change_enabled = true;
		}
	}

	/**
	 * Mirrors every metadata put into the DOM, including puts of keys without a plist mapping,
	 * which change only the metadata.
	 */
	private void changeString(String p_name, String p_value)
	{
		// Check if changing is allowed
		if (!m_flag_change_enabled)
			return;

		// Any edit makes the cached rendering stale, so toString will render again.
		m_data_string = null;

		Element			i_element	= m_data_elements == null ? null : m_data_elements.get(p_name);
		if (i_element == null)
		{
			// With no remembered element the plist key is looked up; an unmapped key leaves the
			// document untouched.
			String			i_key  		= m_keys.get(p_name);
			if (i_key == null)
				return;

			// Crate new key/value entries
			i_element			= m_data_dict.getOwnerDocument().createElementNS(null, "key");
			pXmlNodeUtil.setElementValue(i_element, i_key);
			m_data_dict.appendChild(i_element);

			// A new entry is always an array, whatever the key, so setting metadata.year to 2001
			// writes one dict whose name string is 2001.
			i_element			= m_data_dict.getOwnerDocument().createElementNS(null, "array");
			m_data_dict.appendChild(i_element);

			if (m_data_elements == null)
				m_data_elements = new HashMap<String, Element>();
			m_data_elements.put(p_name, i_element);
		}

		// A loaded integer element keeps a number: 1 for explicit, otherwise 0.
		if (pString.equals(i_element.getLocalName(), "integer"))
			p_value = pString.equals(p_value, "explicit") ? "1" : "0";

		// Get value
		String			i_vname		= i_element.getLocalName();
		// Arrays are rebuilt from scratch: old children are removed so the new list replaces
		// rather than extends the old one.
		if (pString.equals(i_vname, "array"))
		{
			// Remove all childen from array
			while (i_element.hasChildNodes())
				i_element.removeChild(i_element.getFirstChild());

			String			i_token		= null;
			int[]			i_data		= new int[1];
			// Each token split at '|' becomes its own dict, so A|B yields two dicts named A and B;
			// the one-element array is passed to every call so the tokenizer can carry its state
			// between tokens.
			while ((i_token = pStringTrimTokenizer.nextToken(p_value, '|', i_data)) != null)
			{
				Element			i_dict		= i_element.getOwnerDocument().createElementNS(null, "dict");
				i_element.appendChild(i_dict);

				Element			i_element2	= i_dict.getOwnerDocument().createElementNS(null, "key");
				pXmlNodeUtil.setElementValue(i_element2, "name");
				i_dict.appendChild(i_element2);

				i_element2					= i_dict.getOwnerDocument().createElementNS(null, "string");
				pXmlNodeUtil.setElementValue(i_element2, i_token);
				i_dict.appendChild(i_element2);
			}
		}
		else
		{
			// Other elements keep their name and only their text changes, so a true or false
			// element gets text inside it rather than a new element name.
			pXmlNodeUtil.setElementValue(i_element, p_value);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Public Methods
	//----------------------------------------------------------------------------------------------

	public void addKey(String p_name, String p_value)
	{
		// Check if changing is allowed
		if (!m_flag_change_enabled)
			return;

		// Appends a raw key/string pair, bypassing the translation tables and m_data_elements, so
		// the value does not reach the metadata and a second call adds a duplicate key.
		m_data_string = null;

		// Crate new key/value entries
		Element	i_element	= m_data_dict.getOwnerDocument().createElementNS(null, "key");
		pXmlNodeUtil.setElementValue(i_element, p_name);
		m_data_dict.appendChild(i_element);

		i_element			= m_data_dict.getOwnerDocument().createElementNS(null, "string");
		pXmlNodeUtil.setElementValue(i_element, p_value);
		m_data_dict.appendChild(i_element);
	}

	//----------------------------------------------------------------------------------------------
	// Overridden Methods
	//----------------------------------------------------------------------------------------------

	/**
	 * Returns a list of metadata keys supported.
	 *
	 * @return	a list of metadata keys supported.
	 */
	@Override()
	public Set<String> getMetadataSupportedKeys()
	{
		// Supported keys are the static mapped set, the same for every instance.
		return getMetadataKeys();
	}

	/**
	 * Returns a string interpretation of the plist serialized data.
	 *
	 * @return	a string interpretation of the plist serialized data.
	 */
	@Override()
	public synchronized String toString()
	{
		// The whole owner document is rendered when nothing is cached; on success the text is
		// returned without being stored, while a transform failure stores the fallback plist,
		// which later calls return until an edit clears it.
		if (m_data_string == null)
		{
			try
			{
				Transformer				i_transformer
						= pXmlUtil.createTransformer(false);
				StringWriter			i_writer 	= new StringWriter();
				i_transformer.transform(
						new DOMSource(m_data_dict.getOwnerDocument()),
						new StreamResult(i_writer));
				i_writer.flush();

				return i_writer.toString();
			}
			catch (TransformerException ex)
			{
		        if (pStaticTraceImpl.isErrorEnabled())
		            pStaticTraceImpl.error(TRACE_PREFIX, "Failed to render plist XML: ", ex);

				m_data_string = "plist";
			}
		}

		return m_data_string;
	}

	@Override()
    protected pMetadata createMetadata()
	{
		// Each put stores the value in the metadata first and then mirrors it into the DOM through
		// changeString, so the two stay in step.
		return new pMetadataImpl()
		{
			@Override()
			public Set<String> getSupportedKeys()
			{
				return piTunesMetadataPlist.this.getMetadataSupportedKeys();
			}

			@Override()
			public void put(String p_key, String p_value)
			{
				super.put(p_key, p_value);
				piTunesMetadataPlist.this.changeString(p_key, p_value);
			}
		};
    }

	//----------------------------------------------------------------------------------------------
	// Static Methods
	//----------------------------------------------------------------------------------------------

	/**
	 * Returns keys for metadata
	 *
	 * @return	keys for metadata
	 */
	public static Set<String> getMetadataKeys()
	{
		// Returns the static table's key set, a live view with one entry per mapped metadata key,
		// seventeen here.
		return m_keys.keySet();
	}

	/**
	 * Returns the dictionary as a key-value hash map.
	 *
	 * @param p_file	input file
	 * @return	dictionary as a key-value hash map
	 */
	public static Map<String, String> getDictionary(File p_file)
	{
		FileInputStream			i_stream = null;
		try
		{
			i_stream = new FileInputStream(p_file);
			
			HashMap<String, String>	i_result = new HashMap<String, String>();

			DocumentBuilder db 	= pXmlUtil.createDocumentBuilder();
			db.setEntityResolver(
					new EntityResolver()
					{
						public InputSource resolveEntity (String publicId, String systemId)
							throws SAXException, IOException
						{
							return new InputSource(new StringReader(""));
						}
					});
			Document				i_doc 		= db.parse(i_stream);
			Element					i_plist 	= i_doc.getDocumentElement();
			Element					i_dict		= pXmlElementUtil.getChildElement(i_plist, (String) null, "dict");
			if (i_dict != null)
			{
				List<Element>	i_keys 		= pXmlElementUtil.getChildElements(i_dict, (String) null, "*");
				// An odd number of children makes the method return null rather than pair
				// misaligned elements; element names are not checked, and a repeated key keeps its
				// last value.
				if (i_keys != null && (i_keys.size() % 2) == 0)
				{
					while (i_keys.size() >= 2)
					{
						Element			i_kn		= i_keys.get(0);
						i_keys.remove(0);
						Element			i_kv		= i_keys.get(0);
						i_keys.remove(0);

						i_result.put(pXmlNodeUtil.getElementValue(i_kn), pXmlNodeUtil.getElementValue(i_kv));
					}

					return i_result;
				}
			}
		}
		catch (Throwable ex)
		{
            // Any failure, such as a missing file or malformed XML, is logged with its message
            // only and falls through to return null, as does a plist without a root dict.
            if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error("MediaLibrary", "Failed to get plist dictionary: ", ex.getMessage());
		}
		finally
		{
			// Closes the stream on success and failure alike.
			pCloseableUtil.close(i_stream, TRACE_PREFIX, p_file);
		}

		return null;
	}
}
