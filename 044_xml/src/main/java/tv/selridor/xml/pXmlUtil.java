/*
 * Static helpers that parse XML into DOM documents and serialize DOM nodes to strings, files or
 * streams. Every parse path builds a fresh DocumentBuilder through createDocumentBuilder. That
 * method sets the factory from boolean properties read from the default pXmlRuntime's custom
 * properties, and then applies ".feature." and ".attribute." entries found there. Every write path
 * builds a fresh Transformer through createTransformer. It starts with indented UTF-8 XML output
 * and lets system properties, then custom properties, override any output property. Nothing is
 * cached between calls, so property changes take effect on the next call.
 */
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

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pBooleanProperty;

public class pXmlUtil implements Serializable
{
   private static final long   serialVersionUID                         = -2891719031687454609L;


   /**
    * Every parser property key starts with this, e.g. "dom.builder.factory.validating".
    */
   public static final String  PNAME_PREFIX                             = "dom.builder.factory";

   /**
    * Each constant's key is PNAME_PREFIX plus a suffix; its value is read again on every
    * createDocumentBuilder call.
    */
   public static final pBooleanProperty PROP_PARSE_DOM_VALIDATING            = new pBooleanProperty (PNAME_PREFIX + ".validating", false);

   public static final pBooleanProperty PROP_PARSE_DOM_IGNORE_CONTENT_WHITESPACE  = new pBooleanProperty (PNAME_PREFIX + ".ignore.element.content.whitespace", true);

   public static final pBooleanProperty PROP_PARSE_DOM_IGNORE_COMMENTS       = new pBooleanProperty (PNAME_PREFIX + ".ignore.comments", false);

   public static final pBooleanProperty PROP_PARSE_DOM_EXPAND_ENTITY_REFERENCES = new pBooleanProperty (PNAME_PREFIX + ".expand.entity.references", true);

   public static final pBooleanProperty PROP_PARSE_DOM_COALESCING        = new pBooleanProperty (PNAME_PREFIX + ".coalescing", true);

   public static final pBooleanProperty PROP_PARSE_DOM_NAMESPACE_AWARE      = new pBooleanProperty (PNAME_PREFIX + ".namespace.aware", true);

   public static final pBooleanProperty PROP_PARSE_DOM_XINCLUDE_AWARE       = new pBooleanProperty (PNAME_PREFIX + ".xinclude.aware", false);

   public static final pBooleanProperty PROP_PARSE_DOM_SECURE_PROCESSING    = new pBooleanProperty (PNAME_PREFIX + ".secure.processing", true);


   private pXmlUtil() {
      // empty
   }

   private static boolean getBooleanProperty(pBooleanProperty p_prop) {
      // Reads from the default runtime's custom properties, so these settings are shared across
      // the whole program.
      return p_prop.getBoolean(pXmlRuntime.getDefaultInstance().getCustomProperties());
   }


   /**
    * The order of the steps matters. Fixed settings come first, then secure processing, then the
    * external entity features are turned off. User ".feature." and ".attribute." entries run last,
    * so they override anything set before them.
    */
   public static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException
   {
      // Create the DocumentBuilder
      DocumentBuilderFactory i_factory = null;
      i_factory = DocumentBuilderFactory.newInstance();

      i_factory.setValidating(getBooleanProperty(PROP_PARSE_DOM_VALIDATING));
      i_factory.setIgnoringElementContentWhitespace(getBooleanProperty(PROP_PARSE_DOM_IGNORE_CONTENT_WHITESPACE));
      i_factory.setIgnoringComments(getBooleanProperty(PROP_PARSE_DOM_IGNORE_COMMENTS));
      i_factory.setXIncludeAware(getBooleanProperty(PROP_PARSE_DOM_XINCLUDE_AWARE));
      i_factory.setExpandEntityReferences(getBooleanProperty(PROP_PARSE_DOM_EXPAND_ENTITY_REFERENCES));
      i_factory.setCoalescing(getBooleanProperty(PROP_PARSE_DOM_COALESCING));
      i_factory.setNamespaceAware(getBooleanProperty(PROP_PARSE_DOM_NAMESPACE_AWARE));
      // setFeature throws ParserConfigurationException when the factory does not support a
      // feature, and that ends builder creation.
      i_factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, getBooleanProperty(PROP_PARSE_DOM_SECURE_PROCESSING));
      // external entities stay off unless enabled through a ".feature." user property
      i_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      i_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // read user properties
      for (Object i_prop : pXmlRuntime.getDefaultInstance().getCustomProperties().keySet())
      {
         String i_name = i_prop.toString();
         // Picks out entries whose key continues with ".feature." after the prefix. For example,
         // key "dom.builder.factory.feature.X" with value "true" calls setFeature("X", true).
         if (i_name.startsWith(PNAME_PREFIX))
         {
            if (pString.startsWith(i_name, PNAME_PREFIX.length(), i_name.length(), ".feature."))
            {
               String i_value = pString.valueOf(pXmlRuntime.getDefaultInstance().getCustomProperties().get(i_name), null);
               if (pString.isValid(i_value))
               {
                  // Boolean.parseBoolean treats any text other than a case-insensitive "true" as
                  // false.
                  i_factory.setFeature(i_name.substring(PNAME_PREFIX.length() + ".feature.".length()), Boolean.parseBoolean(i_value));
               }
            }
         }
         if (i_name.startsWith(PNAME_PREFIX))
         {
            if (pString.startsWith(i_name, PNAME_PREFIX.length(), i_name.length(), ".attribute."))
            {
               Object i_value = pXmlRuntime.getDefaultInstance().getCustomProperties().get(i_name);
               // The stored object is passed unconverted. The JAXP factory throws
               // IllegalArgumentException for an attribute it does not recognise.
               i_factory.setAttribute(i_name.substring(PNAME_PREFIX.length() + ".attribute.".length()), i_value);
            }
         }
      }
      return i_factory.newDocumentBuilder();
   }


   /**
    * Create new library DOM document
    *
    * @throws ParserConfigurationException
    */
   public static Document createNewDocument() throws ParserConfigurationException
   {
      // Create the DocumentBuilder
      DocumentBuilder i_docb = createDocumentBuilder();
      // Returns an empty document with no root, built with the same factory settings as the parse
      // methods.
      return i_docb.newDocument();
   }


   /**
    * Read DOM from file
    *
    * p_file file
    *
    * @throws SAXException
    * @throws ParserConfigurationException
    */
   public static Document readFile(File p_file) throws SAXException, IOException, ParserConfigurationException
   {
      DocumentBuilder i_db = createDocumentBuilder();
      return i_db.parse(p_file);
   }


   public static Document readString(String p_xmlText) throws SAXException, IOException, ParserConfigurationException
   {
      DocumentBuilder i_db = createDocumentBuilder();
      // The text is already characters, so any encoding named in its XML declaration does not
      // drive decoding.
      return i_db.parse(new InputSource(new StringReader(p_xmlText)));
   }


   /**
    * Read DOM from byte input stream
    *
    * p_xmlStream input stream
    *
    * @throws SAXException
    * @throws ParserConfigurationException
    */
   public static Document read(InputStream p_xmlStream) throws SAXException, IOException, ParserConfigurationException
   {
      DocumentBuilder i_db = createDocumentBuilder();
      return i_db.parse(p_xmlStream);
   }


   /**
    * Read DOM from xml input source
    *
    * p_source input source
    *
    * @throws SAXException
    * @throws ParserConfigurationException
    */
   public static Document read(InputSource p_source) throws SAXException, IOException, ParserConfigurationException
   {
      DocumentBuilder i_db = createDocumentBuilder();
      return i_db.parse(p_source);
   }


   /**
    * Read DOM from class resource
    *
    * p_path resource path, p_class class to resolve the resource with
    *
    * @throws SAXException
    * @throws ParserConfigurationException
    */
   public static Document readResource(String p_path, Class<?> p_class) throws IOException, SAXException, ParserConfigurationException
   {
      if (p_class == null) p_class = pXmlUtil.class;
      // The path resolves relative to the class's package unless it starts with "/"; pXmlUtil is
      // used when no class is given. A path that does not resolve gives a null URL, which fails in
      // read(URL) when the stream is opened.
      return pXmlUtil.read(p_class.getResource(p_path));
   }


   /**
    * Read DOM from URL
    *
    * p_url Resource URL
    *
    * @throws SAXException
    * @throws ParserConfigurationException
    */
   public static Document read(URL p_url) throws IOException, SAXException, ParserConfigurationException
   {
      InputStream i_stream = null;
      Document i_doc = null;
      try
      {
         i_stream = p_url.openStream();
         i_doc = read(i_stream);
      }
      finally
      {
         // Closes the stream even when parsing throws, and the exception still reaches the caller.
         if (i_stream != null) i_stream.close();
      }
      return i_doc;
   }


   /**
    * Write DOM to file
    *
    * p_document Document p_filename File name
    */
   public static void outputDocument(Document p_document, String p_filename) throws TransformerException, IOException
   {
      outputDocument(p_document, new File(p_filename));
   }


   /**
    * Write DOM to file
    *
    * p_document Document p_file File
    */
   public static void outputDocument(Document p_document, File p_file) throws TransformerException, IOException
   {
      // Create a "transformer for pretty-printing"
      Transformer i_transformer = createTransformer(false);

      // Create the streams and serialize the document
      FileOutputStream i_fos = new FileOutputStream(p_file);
      try
      {
         i_transformer.transform(new DOMSource(p_document), new StreamResult(i_fos));
         i_fos.flush();
      }
      finally
      {
         i_fos.close();
      }
   }


   /**
    * Create transformer for pretty printing
    *
    * @throws TransformerConfigurationException
    */
   public static Transformer createTransformer(boolean p_omitXMLDeclaration) throws TransformerConfigurationException
   {
      // A new transformer is made on each call, and the defaults below can be overridden later in
      // the method.
      TransformerFactory i_factory = TransformerFactory.newInstance();
      Transformer i_transformer = i_factory.newTransformer();
      i_transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      i_transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      i_transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // OutputKeys properties take the strings "yes" or "no", not booleans.
      i_transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, p_omitXMLDeclaration ? "yes" : "no");
      // read properties
      String csString = "javax.xml.transform.Transformer.output.property.";
      for (Object i_prop : System.getProperties().keySet())
      {
         String i_name = i_prop.toString();
         if (i_name.startsWith(csString))
         {
            i_transformer.setOutputProperty(i_name.substring(csString.length()), System.getProperty(i_name));
         }
      }
      // read user properties
      for (Object i_prop : pXmlRuntime.getDefaultInstance().getCustomProperties().keySet())
      {
         String i_name = i_prop.toString();
         if (i_name.startsWith(csString))
         {
            i_transformer.setOutputProperty(i_name.substring(csString.length()),
                     pXmlRuntime.getDefaultInstance().getCustomProperties().getProperty(i_name));
         }
      }
      return i_transformer;
   }


   /**
    * Create DOM output string
    *
    * @param p_document Document object
    * 
    * @throws TransformerException
    * @throws IOException
    */
   public static String outputDocument(Document p_document) throws TransformerException, IOException
   {
      return outputDocument(p_document, false);
   }


   /**
    * Create DOM output string
    *
    * @param p_document Document object
    * 
    * @throws TransformerException
    * @throws IOException
    */
   public static String outputDocument(Document p_document, boolean p_omitXMLDeclaration) throws TransformerException, IOException
   {
      // Create a "transformer for pretty-printing"
      Transformer i_transformer = createTransformer(p_omitXMLDeclaration);

      StringWriter i_writer = new StringWriter();
      // The whole document, including its declaration unless omitted, is written into the
      // in-memory writer.
      i_transformer.transform(new DOMSource(p_document), new StreamResult(i_writer));
      i_writer.flush();

      return i_writer.toString();
   }


   /**
    * Create DOM output string
    *
    * @param p_node Node object
    * 
    * @throws TransformerException
    * @throws IOException
    */
   public static String outputDocument(Node p_node) throws TransformerException, IOException
   {
      return outputDocument(p_node, false);
   }


   /**
    * Create DOM output string
    *
    * @param p_node Node object
    * 
    * @throws TransformerException
    * @throws IOException
    */
   public static String outputDocument(Node p_node, boolean p_omitXMLDeclaration) throws TransformerException, IOException
   {
      // Create a "transformer for pretty-printing"
      Transformer i_transformer = createTransformer(p_omitXMLDeclaration);

      StringWriter i_writer = new StringWriter();
      // Accepts any node, such as a single element, and serializes only that node and its subtree.
      i_transformer.transform(new DOMSource(p_node), new StreamResult(i_writer));
      i_writer.flush();

      return i_writer.toString();
   }


   /**
    * Create DOM output bytes
    *
    * @param p_document Document object
    * @throws TransformerException
    * @throws IOException
    */
   public static void outputDocument(Document p_document, OutputStream p_output) throws TransformerException, IOException
   {
      // Create a "transformer for pretty-printing"
      Transformer i_transformer = createTransformer(false);

      // Create the streams and serialize the document
      i_transformer.transform(new DOMSource(p_document), new StreamResult(p_output));
      // The stream is flushed but not closed; the caller still owns it.
      p_output.flush();
   }


   public static Document clearDocument(Document p_doc)
   {
      // the child list is live, so the first child is removed each time
      NodeList i_nodes = p_doc.getChildNodes();
      // The length is taken once before the loop because the live list shrinks with each removal.
      // With two children, such as a comment and the root, item(0) is removed twice and the list
      // ends empty.
      final int i_length = i_nodes.getLength();
      for (int i = 0; i < i_length; i++)
      {
         Node i_nextNode = i_nodes.item(0);

         p_doc.removeChild(i_nextNode);
      }
      // Returns the same, now empty document, which can take a new root.
      return p_doc;
   }

}
