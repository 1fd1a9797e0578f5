package tv.selridor.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pBooleanProperty;

/**
 * XML utilities.
 * <p>
 * Use properties, that are mapped to <tt>javax.xml.parsers.DocumentBuilderFactory</tt> factory parameters
 * to setup XML parser configuration. These properties contain prefix 'dom.builder.factory'. Possible parameters:
 * <ul>
 * <li>dom.builder.factory.validating</li>
 * <li>dom.builder.factory.ignore.element.content.whitespace</li>
 * <li>dom.builder.factory.ignore.comments</li>
 * <li>dom.builder.factory.expand.entity.references</li>
 * <li>dom.builder.factory.coalescing</li>
 * <li>dom.builder.factory.namespace.aware</li>
 * <li>dom.builder.factory.xinclude.aware</li>
 * <li>dom.builder.factory.secure.processing</li>
 * <li>dom.builder.factory.feature to set arbitrary features according to
 * {@link DocumentBuilderFactory#setFeature(String, boolean)}.
 * Define <i>dom.builder.factory.feature</i>.<i>feature identifier</i> property.
 * Set the property value to TRUE or FALSE.</li>
 * <li>dom.builder.factory.attribute to set arbitrary attribute values according to
 * {@link DocumentBuilderFactory#setAttribute(String, Object)}.
 * Define 'dom.builder.factory.attribute.<i>attribute identifier</i>' property.
 * Set the property value to the desired attribute value.</li>
 * </ul>
 */
public class pXmlUtil implements Serializable
{

//------------------------------------------------------------------------

private static final long serialVersionUID = -2891719031687454609L;

/**
 * XML prefix, see above
 */
public static final String PNAME_PREFIX = "dom.builder.factory";

/**
 * Validate documents while parsing
 */
public static final pBooleanProperty PROP_PARSE_DOM_VALIDATING = 
        new pBooleanProperty (PNAME_PREFIX + ".validating", false);

/**
 * Ignore whitespace in element content
 */
public static final pBooleanProperty PROP_PARSE_DOM_IGNORE_CONTENT_WHITESPACE = 
        new pBooleanProperty (PNAME_PREFIX + ".ignore.element.content.whitespace", true);

/**
 * Ignore comments
 */
public static final pBooleanProperty PROP_PARSE_DOM_IGNORE_COMMENTS = 
    new pBooleanProperty(PNAME_PREFIX + ".ignore.comments", false);

/**
 * Expand XML entity references
 */
public static final pBooleanProperty PROP_PARSE_DOM_EXPAND_ENTITY_REFERENCES = 
    new pBooleanProperty(PNAME_PREFIX + ".expand.entity.references", true);

/**
 * Convert CDATA nodes to text nodes
 */
public static final pBooleanProperty PROP_PARSE_DOM_COALESCING = 
    new pBooleanProperty(PNAME_PREFIX + ".coalescing", true);

/**
 * Handle namespaces
 */
public static final pBooleanProperty PROP_PARSE_DOM_NAMESPACE_AWARE = 
    new pBooleanProperty(PNAME_PREFIX + ".namespace.aware", true);

/**
 * Handle XInclude pragmas
 */
public static final pBooleanProperty PROP_PARSE_DOM_XINCLUDE_AWARE =
    new pBooleanProperty(PNAME_PREFIX + ".xinclude.aware", false);

/**
 * Use secure processing 'javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING'
 */
public static final pBooleanProperty PROP_PARSE_DOM_SECURE_PROCESSING =
    new pBooleanProperty(PNAME_PREFIX + ".secure.processing", true);

//------------------------------------------------------------------------

/**
 * Hidden constructor
 */
private pXmlUtil () 
{
}

//------------------------------------------------------------------------

private static boolean getBooleanProperty (pBooleanProperty p_prop) 
{
    // The value is read from the default runtime's custom properties on every call, not cached, so
    // a changed setting applies to the next builder created.
    return p_prop.getBoolean(pXmlRuntime.getDefaultInstance ().getCustomProperties ());
}

/** 
 * Create DocumentBuilder based on configuration settings 
 * @return document builder for parsing and creating XML documents
 * @throws ParserConfigurationException if XML parsing and document building settings do not allow 
 * the document builder to be created
 */
public static DocumentBuilder createDocumentBuilder () throws ParserConfigurationException
{
    // Each call builds a new factory, so no DocumentBuilder is shared between callers.
    // DocumentBuilder instances are not thread-safe.
    DocumentBuilderFactory i_factory = null;
    i_factory = DocumentBuilderFactory.newInstance ();

    i_factory.setValidating     (getBooleanProperty(PROP_PARSE_DOM_VALIDATING));
    i_factory.setIgnoringElementContentWhitespace   (getBooleanProperty(PROP_PARSE_DOM_IGNORE_CONTENT_WHITESPACE));
    i_factory.setIgnoringComments                   (getBooleanProperty(PROP_PARSE_DOM_IGNORE_COMMENTS));
    i_factory.setXIncludeAware                      (getBooleanProperty(PROP_PARSE_DOM_XINCLUDE_AWARE));
    i_factory.setExpandEntityReferences (getBooleanProperty(PROP_PARSE_DOM_EXPAND_ENTITY_REFERENCES));
    i_factory.setCoalescing             (getBooleanProperty(PROP_PARSE_DOM_COALESCING));
    i_factory.setNamespaceAware         (getBooleanProperty(PROP_PARSE_DOM_NAMESPACE_AWARE));
    // An unsupported secure-processing feature throws ParserConfigurationException. It is not
    // caught here, so builder creation fails.
    i_factory.setFeature                (XMLConstants.FEATURE_SECURE_PROCESSING, getBooleanProperty(PROP_PARSE_DOM_SECURE_PROCESSING));

    //disable external entities by default, custom features below may override this
    try
    {
        // These are set before the custom-property loop, so a 'dom.builder.factory.feature.<id>'
        // property naming the same feature overrides them, because the last setFeature wins. If
        // the parser rejects either feature, the exception is swallowed and the parser keeps its
        // own entity handling.
        i_factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        i_factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (ParserConfigurationException e)
    {
        //features not supported by this parser implementation
    }

    //set other attributes and features
    for (Object i_prop: pXmlRuntime.getDefaultInstance ().getCustomProperties ().keySet ())
    {
        // Keys are matched by their string form, so non-String keys take part too.
        String i_name = i_prop.toString ();

        //set XML feature extensions
        if (i_name.startsWith (PNAME_PREFIX) && pCharSequenceUtil.startsWith (i_name, PNAME_PREFIX.length (), i_name.length (), ".feature."))
        {
            // Only keys 'dom.builder.factory.feature.<id>' reach here. The id starts after the
            // 19-character prefix plus the 9 characters of ".feature.", so
            // 'dom.builder.factory.feature.foo.bar' sets feature 'foo.bar'. Values that fail
            // pString.isValid are skipped. Boolean.parseBoolean turns anything but a
            // case-insensitive "true" into false. An unsupported feature id throws out of this
            // method.
            String i_value = pString.valueOf (pXmlRuntime.getDefaultInstance ().getCustomProperties ().get (i_name), null);
            if (pString.isValid (i_value))
                i_factory.setFeature (i_name.substring(PNAME_PREFIX.length () + ".feature.".length ()), Boolean.parseBoolean(i_value));
        }

        //set XML attribute extensions
        if (i_name.startsWith (PNAME_PREFIX) && pCharSequenceUtil.startsWith (i_name, PNAME_PREFIX.length (), i_name.length (), ".attribute."))
        {
            // The stored value object is passed as it is, not converted to text. For
            // 'dom.builder.factory.attribute.foo', the name starts at index 30, 19 for the prefix
            // plus 11 for ".attribute.", giving 'foo'. The factory throws IllegalArgumentException
            // for an attribute it does not recognise, and that exception is not caught.
            Object i_value = pXmlRuntime.getDefaultInstance ().getCustomProperties ().get (i_name);
            i_factory.setAttribute (i_name.substring(PNAME_PREFIX.length () + ".attribute.".length ()), i_value);
        }
    }


    // The builder is created last, so it carries the fixed settings, the entity defaults and every
    // custom feature and attribute.
    return i_factory.newDocumentBuilder();
}

/**
 * Create empty document
 * @return new document instance
 * @throws ParserConfigurationException if XML parsing and document building settings do not allow
 * an empty document to be created 
 */
public static Document createNewDocument () throws ParserConfigurationException
{
    // No parsing happens, but the same configuration runs. Any property that makes configuration
    // fail also prevents creating an empty document.
    return createDocumentBuilder().newDocument();
}

/**
 * Read document from file
 * @param p_file the XML file to read
 * @return the new document created with the parsed XML file
 * @throws SAXException if the document can no be parsed
 * @throws IOException in case of an IO error
 * @throws ParserConfigurationException if the XML parser could not be configured
 * @see org.w3c.dom.Document
 */
public static Document readFile(File p_file) throws SAXException, IOException, ParserConfigurationException
{
    return createDocumentBuilder().parse(p_file);
}

/**
 * Read document from string encoded in XML
 * @param p_xmlText the XML document content
 * @return the new document created with the parsed XML file
 * @throws SAXException in case of an error during XML parsing 
 * @throws IOException in case of an IO error
 * @throws ParserConfigurationException is xml parser problem has been detected 
 * @see org.w3c.dom.Document
 */
public static Document readString(String p_xmlText) throws SAXException, IOException, ParserConfigurationException
{
    // The StringReader supplies characters directly, so an encoding named in the XML declaration
    // is not used to decode the text.
    return createDocumentBuilder().parse(new InputSource(new StringReader(p_xmlText)));
}

/**
 * Read XML document from a stream
 * @param p_xmlStream the XML document stream
 * @return the new document created with the parsed XML file
 * @throws SAXException in case of an error during XML parsing 
 * @throws IOException in case of an IO error
 * @throws ParserConfigurationException is xml parser problem has been detected 
 * @see org.w3c.dom.Document
 */
public static Document read(InputStream p_xmlStream) throws SAXException, IOException, ParserConfigurationException
{
    // The stream is not closed here; the caller owns it. No system ID is given, so relative URIs
    // in the document have no base to resolve against.
    return createDocumentBuilder().parse(p_xmlStream);
}

/**
 * Read XML document from an input source
 * @param p_source the XML document source
 * @return the new document created with the parsed XML file
 * @throws IOException in case of an IO error
 * @throws SAXException in case of an error during XML parsing 
 * @throws ParserConfigurationException is xml parser problem has been detected 
 * @see org.w3c.dom.Document
 */
public static Document read(InputSource p_source) throws SAXException, IOException, ParserConfigurationException 
{
    return createDocumentBuilder().parse(p_source);
}

/**
 * Read XML document from a Java resource
 * @param p_path the resource for reading as a stream
 * @param p_class the class for resource resolution
 * @return the new document created with the parsed XML file
 * @throws IOException in case of an IO error
 * @throws SAXException in case of an error during XML parsing 
 * @throws ParserConfigurationException is xml parser problem has been detected 
 * @see org.w3c.dom.Document
 */
public static Document readResource(String p_path, Class<?> p_class) throws IOException, SAXException, ParserConfigurationException 
{
    // A null class falls back to this class, so a path without a leading '/' resolves relative to
    // this package.
    if (p_class == null)
        p_class = pXmlUtil.class;

    return read(p_class.getResource(p_path));
}

/**
 * Read URL as XML document 
 * @param p_url the URL for reading as a stream
 * @return the new XML document created with the parsed XML file
 * @throws IOException in case of an IO error
 * @throws SAXException in case of an error during XML parsing 
 * @throws ParserConfigurationException is xml parser problem has been detected 
 * @see org.w3c.dom.Document
 */
public static Document read (URL p_url) throws IOException, SAXException, ParserConfigurationException 
{
    InputStream i_stream = null;
    Document i_doc = null;

    try 
    {
        // This method opens the stream, so it closes it in finally, whether parsing succeeds or
        // throws.
        i_stream = p_url.openStream ();
        i_doc = read (i_stream);
    }
    finally 
    {
        if (i_stream != null)
            i_stream.close ();
    }

    return i_doc;
}

/**
 * Write XML document to a file
 * @param p_document the document to be written
 * @param p_filename the name of the target file
 * @throws TransformerException  If an unrecoverable error occurs during the course of the transformation.
 * @throws IOException if error occurs while writing the file
 */
public static void outputDocument (Document p_document, String p_filename) throws TransformerException, IOException 
{
    outputDocument (p_document, new File(p_filename));
}

/**
 * Write XML document to a file
 * @param p_document the document to be written
 * @param p_file the target file
 * @throws TransformerException  If an unrecoverable error occurs during the course of the transformation.
 * @throws IOException if error occurs while writing the file
 */
public static void outputDocument (Document p_document, File p_file) throws TransformerException, IOException 
{
    // File output always includes the XML declaration.
    Transformer i_transformer = createTransformer(false);
    // FileOutputStream creates or truncates the target file before the transform starts.
    FileOutputStream i_fos = new FileOutputStream (p_file);

    try
    {
        i_transformer.transform(new DOMSource(p_document), new StreamResult (i_fos));

        i_fos.flush ();
    }
    finally
    {
        i_fos.close ();
    }
}

/**
 * Write XML document to an output stream
 * @param p_document the document to be written
 * @param p_output the output stream for the text
 * @throws TransformerException  If an unrecoverable error occurs during the course of the transformation.
 * @throws IOException if error occurs while writing to the stream
 */
public static void outputDocument (Document p_document, OutputStream p_output) throws TransformerException, IOException 
{
    Transformer i_transformer = createTransformer(false);
    i_transformer.transform(new DOMSource(p_document), new StreamResult (p_output));
    // The caller's stream is flushed but left open; closing it stays with the caller.
    p_output.flush ();
}

/**
 * Output document as string
 * @param p_document the document to be written
 * @return the xml string
 * @throws TransformerException if error occurs while writing the XML to a string
 * @throws IOException
 */
public static String outputDocument (Document p_document) throws TransformerException, IOException
{
    // The default keeps the XML declaration.
    return outputDocument (p_document, false);
}

/**
 * Dump document as string.
 * @param p_document the document to be written
 * @param p_omitXMLDeclaration flag indicating whether to omit XML declaration
 * @return the xml string
 * @throws TransformerException if error occurs while writing the XML to a string
 * @throws IOException
 */
public static String outputDocument (Document p_document, boolean p_omitXMLDeclaration) throws TransformerException, IOException
{
    Transformer i_transformer = createTransformer(p_omitXMLDeclaration); 
    StringWriter i_writer = new StringWriter ();
    // The declaration still reads encoding UTF-8, as set in createTransformer, even though the
    // result is a Java String and not bytes.
    i_transformer.transform(new DOMSource(p_document), new StreamResult (i_writer));
    i_writer.flush ();
    return i_writer.toString ();
}

/**
 * Output document XML node to string.
 * @param p_node the node to be written
 * @return the xml string
 * @throws TransformerException if error occurs while writing the XML to a string
 * @throws IOException
 */
public static String outputDocument (Node p_node) throws TransformerException, IOException
{
    return outputDocument (p_node, false);
}

/**
 * Output document XML node to string
 * @param p_node the node to be written
 * @param p_omitXMLDeclaration flag indicating whether to omit XML declaration
 * @return the xml string
 * @throws TransformerException if error occurs while writing the XML to a string
 * @throws IOException
 */
public static String outputDocument (Node p_node, boolean p_omitXMLDeclaration) throws TransformerException, IOException
{
    Transformer i_transformer = createTransformer(p_omitXMLDeclaration); 
    StringWriter i_writer = new StringWriter ();
    // DOMSource on a node serializes only that node and its subtree.
    i_transformer.transform(new DOMSource(p_node), new StreamResult (i_writer));
    i_writer.flush ();
    return i_writer.toString ();
}

/**
 * Create XML transformer
 * @param p_omitXMLDeclaration flag indicating whether to omit XML declaration
 * @return the XML transformer
 * @throws TransformerConfigurationException
 */
public static Transformer createTransformer(boolean p_omitXMLDeclaration) throws TransformerConfigurationException
{
    TransformerFactory i_factory = TransformerFactory.newInstance();
    // A transformer without a stylesheet is the identity transform: it copies the tree unchanged,
    // and only output properties shape the text.
    Transformer i_transformer = i_factory.newTransformer(); 
    i_transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    i_transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    i_transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    // These fixed values come first so the two loops below can override any of them, including the
    // declaration flag.
    i_transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, p_omitXMLDeclaration ? "yes": "no");

    //set output properties from system properties
    for (Object i_prop: System.getProperties ().keySet ())
    {
        String i_name = i_prop.toString ();

        //set output properties from default properties
        String XML_TRANSFORMER_OUTPUT_PREFIX = "javax.xml.transform.Transformer.output.property.";
        // The output key is the part after the 48-character prefix. For example, system property
        // '...output.property.encoding' replaces the UTF-8 default. setOutputProperty rejects
        // unrecognised, non-namespaced keys with IllegalArgumentException.
        if (i_name.startsWith (XML_TRANSFORMER_OUTPUT_PREFIX))
        {
            i_transformer.setOutputProperty(i_name.substring (XML_TRANSFORMER_OUTPUT_PREFIX.length ()), 
                    System.getProperty (i_name));
        }
    }

    //set output properties from custom properties
    for (Object i_prop: pXmlRuntime.getDefaultInstance ().getCustomProperties ().keySet ())
    {
        // Custom properties are applied after system properties, so for the same output key the
        // custom value wins.
        String i_name = i_prop.toString ();

        //set output properties from context properties
        String XML_TRANSFORMER_OUTPUT_PREFIX = "javax.xml.transform.Transformer.output.property.";
        if (i_name.startsWith (XML_TRANSFORMER_OUTPUT_PREFIX))
        {
            i_transformer.setOutputProperty(i_name.substring (XML_TRANSFORMER_OUTPUT_PREFIX.length ()), 
                    pXmlRuntime.getDefaultInstance ().getCustomProperties ().getProperty (i_name));
        }
    }

    return i_transformer;
}

/**
 * Clears a document contents
 * @param p_doc the document to be cleared from children nodes
 * @return the document with children nodes removed
 */
public static Document clearDocument (Document p_doc)
{
    //remove all child nodes ...
    NodeList i_nodes = p_doc.getChildNodes ();

    int i_length = i_nodes.getLength();  //the node list shrinks while removing, so keep the initial length
    for (int i = 0; i < i_length; ++i) 
    {
        Node i_nextNode = i_nodes.item (0); //always the first node!
        p_doc.removeChild (i_nextNode);
    }

    // The same instance is returned, emptied in place, including any non-element children.
    return p_doc;
}

//------------------------------------------------------------------------
} // pXmlUtil
