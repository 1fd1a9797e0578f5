/*
 * Wraps one parsed DOM Document together with the URL it came from. Each constructor that parses
 * input registers the document in a document cache, which stores it by URL and takes one lock on
 * it. close() releases that lock, and closeImpl runs only when the cache reports no remaining
 * locks, or when there is no cache. URL resolution is inherited from the location base class.
 * Exceptions and warnings gathered while processing are kept in lazily created lists.
 */
package tv.selridor.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import tv.selridor.ptools.string.pWarningString;
import tv.selridor.ptools.util.pHasExceptions;
import tv.selridor.ptools.util.pHasWarnings;
import tv.selridor.ptools.util.pReflect;

public class pXmlDocument extends pXmlDocumentLocation implements pHasExceptions, pHasWarnings {

	public static final pXmlDocument[] XMLDOCUMENTS_EMPTY_ARRAY = {};

	private Document m_currentDoc;
	/**
	 * The field initializer runs after super() and before each constructor body, so those bodies
	 * see the shared default cache unless they replace it.
	 */
	private pXmlDocumentCache m_cache = pXmlDocumentCache.getDefaultInstance();
	private boolean m_closed = false;

	private ArrayList<Throwable> m_exceptions;
	private ArrayList<pWarningString> m_warnings;

	public pXmlDocument(URL p_url) throws SAXException, IOException, ParserConfigurationException {
		this((pURLResolver) null, p_url);
	}

	public pXmlDocument(pURLResolver p_resolver, URL p_url) throws SAXException, IOException, ParserConfigurationException {
		super(p_resolver, p_url);

		// If parsing throws, the constructor exits before registration, so no cache entry or lock
		// is created.
		m_currentDoc = pXmlUtil.read(p_url);

		if (getXmlDocumentCache() != null) {
			getXmlDocumentCache().addDocument(p_url, this);
		}
	}

	public pXmlDocument(pURLResolver p_resolver, File p_file, pXmlDocumentCache p_cache) throws SAXException, IOException, ParserConfigurationException {
		this(p_resolver, p_file.toURI().toURL(), p_cache);
	}

	public pXmlDocument(pURLResolver p_resolver, URL p_url, pXmlDocumentCache p_cache) throws SAXException, IOException, ParserConfigurationException {
		super(p_resolver, p_url);

		m_currentDoc = pXmlUtil.read(p_url);

		// Assigned after parsing and before registration, so a null p_cache leaves the document
		// outside any cache.
		m_cache = p_cache;

		if (getXmlDocumentCache() != null) {
			getXmlDocumentCache().addDocument(p_url, this);
		}
	}

	public pXmlDocument(File p_file) throws SAXException, IOException, ParserConfigurationException {
		this(p_file.toURI().toURL());
	}

	public pXmlDocument(pXmlString p_xml, String p_filename) throws SAXException, IOException, ParserConfigurationException {
		this(p_xml, new File(p_filename).toURI().toURL());
	}

	public pXmlDocument(pXmlString p_xml, URL p_filename) throws SAXException, IOException, ParserConfigurationException {
		this(p_xml.toString(), p_filename);
	}

	public pXmlDocument(String p_xml, URL p_filename) throws SAXException, IOException, ParserConfigurationException {
		super((pURLResolver) null, p_filename);

		m_currentDoc = pXmlUtil.readString(p_xml);

		if (getXmlDocumentCache() != null) {
			getXmlDocumentCache().addDocument(p_filename, this);
		}
	}

	public pXmlDocument(InputStream p_inputStream, URL p_url) throws Exception {
		super((pURLResolver) null, p_url);

		m_currentDoc = pXmlUtil.read(p_inputStream);

		if (getXmlDocumentCache() != null) {
			getXmlDocumentCache().addDocument(p_url, this);
		}
	}

  /**
   * Creates an empty document with no URL and does not register it. A parser configuration failure
   * is printed and leaves the Document null.
   */
  public pXmlDocument() {
    super((pURLResolver) null, (URL) null);
	  try {
	    m_currentDoc = pXmlUtil.createNewDocument();
    } catch (ParserConfigurationException e) {
	    e.printStackTrace();
    }
  }

	/**
	 * m_closed makes repeated calls release the cache lock only once.
	 */
	public void close() {
	  if(m_closed == false) {
	    close("");
	    m_closed = true;
    }
  }
  
	/**
	 * Unlocks this document in its cache and prints the remaining lock count with the URL,
	 * prefixed by p_tab. At count 0 it runs closeImpl and drops the cache reference. A later
	 * direct call therefore takes the no-cache branch, prints "!" and runs closeImpl again, since
	 * only close() tracks m_closed.
	 */
	public void close(String p_tab) {
		if (getXmlDocumentCache() != null) {
			int c;
			if ((c = getXmlDocumentCache().unlock(this)) == 0) {
				System.out.println(p_tab + c + ": " + getURL());
				closeImpl(p_tab);
				m_cache = null;
			} else {
				System.out.println(p_tab + c + ": " + getURL());
			}
		} else {
			System.out.println(p_tab + "!: " + getURL());
			closeImpl(p_tab);
		}
	}

	/**
	 * Hook for subclasses. It runs when the last lock is released, or on every close when there is
	 * no cache.
	 */
	protected void closeImpl(String p_tab) {
	}

  public Element getRootElement() {
    return getDocument().getDocumentElement();
  }

  public Document getDocument() {
		return m_currentDoc;
	}

	public pXmlDocumentCache getXmlDocumentCache() {
		return m_cache;
	}

  /**
   * Document.getXmlEncoding is looked up reflectively. A missing method, a failed call or a
   * non-String result all give null.
   */
  public String getXmlEncoding() {
    try {
      Method i_method = pReflect.getMethod(Document.class, "getXmlEncoding", null);
      if(i_method==null) {
        return null;
      }
      Object i_return = i_method.invoke(m_currentDoc);
      if(!(i_return instanceof String)) {
        return null;
      }
      return (String) i_return;
    } catch (NoSuchMethodException e) {
      return null;
    } catch (IllegalArgumentException e) {
      return null;
    } catch (IllegalAccessException e) {
      return null;
    } catch (InvocationTargetException e) {
      return null;
    }
  }

  public void saveDocument(File p_file) throws Exception {
    pXmlUtil.outputDocument(m_currentDoc, p_file);
  }
  
  /**
   * Writes back only when the document's URL uses the file protocol; any other protocol does
   * nothing. The URL must be set, which the no-argument constructor does not do.
   */
  public void saveDocument() throws Exception {
    String i_protocol = getURL().getProtocol();
    if (i_protocol != null) {
      if (i_protocol.equals("file")) {
        saveDocument(new File(getURL().toURI()));
      }
    }
  }
  
  public Element getDocumentElement() {
	  return m_currentDoc.getDocumentElement();
  }
  
	public Element createElement(String p_name) {
		return getDocument().createElement(p_name);
	}

	public Element createElement(String p_namespace, String p_name) {
		return getDocument().createElementNS(p_namespace, p_name);
	}

  public void updateNamespaceDeclarations() {
  }

  /**
   * Uses the instance resolver, or the static default when none is set. With neither, it falls
   * back to java.net.URL relative resolution, so base file:/a/b.xml with "c.xsd" gives
   * file:/a/c.xsd.
   */
  public URL resolveURL(URL p_base, String p_location) throws MalformedURLException, IOException {
    if (getURLResolver() != null) {
      return getURLResolver().resolveURL(p_base, p_location);
    } else {
      return new URL(p_base, p_location);
    }
  }

  /**
   * Exceptions and warnings share one pattern: lists are created on first add, and getters return
   * the shared empty array while nothing has been added.
   */
  public boolean hasExceptions() {
    if (m_exceptions != null && m_exceptions.size() > 0) {
      return true;
    }
    return false;
  }

  public Throwable[] getExceptions() {
    if (m_exceptions != null) {
      return m_exceptions.toArray(pHasExceptions.THROWABLE_EMPTY_ARRAY);
    } else {
      return pHasExceptions.THROWABLE_EMPTY_ARRAY;
    }
  }

  public void addException(Throwable ex) {
    if (m_exceptions == null) {
      m_exceptions = new ArrayList<Throwable>(1);
    }
    m_exceptions.add(ex);
  }

  public boolean hasWarnings() {
    if (m_warnings != null && m_warnings.size() > 0) {
      return true;
    }
    return false;
  }

  public pWarningString[] getWarnings() {
    if (m_warnings != null) {
      return m_warnings.toArray(pHasWarnings.WARNINGSTRING_EMPTY_ARRAY);
    } else {
      return pHasWarnings.WARNINGSTRING_EMPTY_ARRAY;
    }
  }

  public void addWarning(pWarningString ex) {
    if (m_warnings == null) {
      m_warnings = new ArrayList<pWarningString>(1);
    }
    m_warnings.add(ex);
  }

}
