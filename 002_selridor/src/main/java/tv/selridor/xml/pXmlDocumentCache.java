/*
 * A URL-keyed cache of parsed XML documents, built on a pObjectCache configured with
 * setRemoveUnlockedObjects(true). Adding a document also locks it once. Each reuse through
 * createChildDocument adds another lock, and pXmlDocument.close releases one through unlock, which
 * returns the remaining count. List events from the inner cache are re-fired to this object's own
 * listeners. One process-wide default instance is created on first request and also registered in
 * the global object cache.
 */
package tv.selridor.xml;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.ptools.util.pSimpleListListenerHost;

public class pXmlDocumentCache extends pSimpleListListenerHost {

	private pObjectCache m_cache;

	private static pXmlDocumentCache DEFAULT;

	public pXmlDocumentCache(String p_id, String p_name) {
		m_cache = new pObjectCache(p_id, p_name);
		m_cache.setRemoveUnlockedObjects(true);

		// Bridges the inner cache's added, removed, cleared and updated events to this host's
		// listeners; the closed event is not passed on.
		m_cache.addSimpleListListener(new pSimpleListListener() {

			public void added(pSimpleList p_list, Object p_value) {
				fireObjectAddedEvent(p_value);
			}

			public void removed(pSimpleList p_list, Object p_value) {
				fireObjectRemovedEvent(p_value);
			}

			public void cleared(pSimpleList p_list) {
				fireClearedEvent();
			}

			public void updated(pSimpleList p_list, Object p_value) {
				fireUpdatedEvent(p_value);
			}

			public void closed(pSimpleList p_list) {
			}

		});

	}

	/**
	 * Put and lock happen under both monitors, so another thread cannot see the entry before its
	 * first lock exists. That lock belongs to the document's creator.
	 */
	public synchronized void addDocument(URL p_location, pXmlDocument p_doc) {
		synchronized (m_cache) {
			m_cache.put(p_location, p_doc);
			m_cache.lock(p_location);
		}
	}

	public synchronized void addDocument(File p_location, pXmlDocument p_doc) throws MalformedURLException {
		synchronized (m_cache) {
			URL i_url = pFilenameUtil.toURL(p_location);
			m_cache.put(i_url, p_doc);
			m_cache.lock(i_url);
		}
	}

	public pXmlDocument get(URL p_location) {
		return (pXmlDocument) m_cache.get(p_location);
	}

	public pXmlDocument get(File p_location) throws MalformedURLException {
		return (pXmlDocument) m_cache.get(pFilenameUtil.toURL(p_location));
	}

	public void removeDocument(File p_doc) {
		try {
			removeDocument(pFilenameUtil.toURL(p_doc));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public void removeDocument(URL p_doc) {
		if (p_doc == null) {
			return;
		}
	}

	public void removeDocument(pXmlDocument p_doc) {
		if (p_doc == null) {
			return;
		}
	}

	/**
	 * Keyed by the document's URL, so two documents with the same URL share one lock count.
	 */
	public int unlock(pXmlDocument p_doc) {
    return m_cache.unlock(p_doc.getURL(), null);
	}

	public int lock(pXmlDocument p_doc) {
		return m_cache.lock(p_doc.getURL());
	}

	public pXmlDocument[] getDocuments() {
		return pXmlDocument.XMLDOCUMENTS_EMPTY_ARRAY;
	}

	public Object[] getObjectList() {
		return m_cache.values();
	}

	public int getLockCount(pXmlDocument p_doc) {
		return m_cache.getLockCount(p_doc.getURL());
	}

	public long getLastHit(pXmlDocument p_doc) {
		return m_cache.getLastHit(p_doc.getURL());
	}

	public long getLastUpdate(pXmlDocument p_doc) {
		return m_cache.getLastUpdate(p_doc.getURL());
	}

	public long getCreationDate(pXmlDocument p_doc) {
		return m_cache.getCreationDate(p_doc.getURL());
	}

	public boolean removeObsoleteObjects() {
		return m_cache.removeObsoleteObjects();
	}

	public void setRemoveObsoleteObjects(boolean p_set) {
		m_cache.setRemoveObsoleteObjects(p_set);
	}

	/**
	 * Lazily creates the default under the class monitor, so concurrent first calls get one
	 * instance. Its inner cache is also stored in the global object cache, keyed by this class.
	 */
	public static synchronized pXmlDocumentCache getDefaultInstance() {
		if (DEFAULT == null) {
			DEFAULT = new pXmlDocumentCache("cache." + pXmlDocumentCache.class.getName() + ".default", "Default XML Document Cache");
			pObjectCache.getDefaultInstance().put(pXmlDocumentCache.class, DEFAULT.m_cache);
		}
		return DEFAULT;
	}

	/**
	 * On a hit, the cached instance gets one more lock and is returned. On a miss, the new
	 * document locks itself in its constructor, whose addDocument re-enters this same monitor,
	 * which Java allows. Either way the caller holds one lock to release with close(). Without a
	 * parent cache, an uncached document is created.
	 */
	public static pXmlDocument createChildDocument(pXmlDocument p_parent, URL p_url) throws SAXException, IOException, ParserConfigurationException {
		pXmlDocumentCache i_cache = p_parent.getXmlDocumentCache();
		pXmlDocument i_doc = null;
		if (i_cache != null) {
			synchronized (i_cache) {
				i_doc = i_cache.get(p_url);
				if (i_doc != null) {
					i_cache.lock(i_doc);
				} else {
					i_doc = new pXmlDocument(p_parent.getURLResolver(), p_url, i_cache);
				}
			}
		} else {
			i_doc = new pXmlDocument(p_parent.getURLResolver(), p_url, i_cache);
		}
		return i_doc;
	}

}
