/*
 * Holds an ordered list of pFileDocument entries, each made by pFileDocument.create(null, ...)
 * from whatever object the caller supplies; entries that come back null are skipped. The name is
 * fixed, and the loading, fragment and listener methods do nothing. size, elementAt and contains
 * treat a list that was never created as empty.
 */
package tv.selridor.fwrk.document.file;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import tv.selridor.fwrk.document.pDocument;
import tv.selridor.ptools.lang.pBasicSet;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.swing.util.pDefaultSwingObject;

/**
 * <P>
 * Implements a document containing a list of files.<BR>
 * Implements pBasicSet&lt;pFileDocument&gt; for ease of use in
 * views for collections.
 * </P>
 */
public class pFileListDocument
	extends
		pDefaultSwingObject
	implements
		pDocument,
		pBasicSet<pFileDocument>
{
	/**
	 * Null until a non-null array or list constructor runs or the first document is added.
	 */
	private pArrayListUtil.pLowMemoryArrayList<pFileDocument> m_documents;

	public pFileListDocument()
	{
		super();
	}
	public pFileListDocument(Object[] p_objects)
	{
		super();
		if(p_objects != null)
		{
			// Presized to the input length, although entries that create turns into null are
			// dropped, so size can end up smaller.
			m_documents = new pArrayListUtil.pLowMemoryArrayList<pFileDocument>(p_objects.length);
			for(Object i_object : p_objects)
				addFile(pFileDocument.create(null, i_object));
		}
	}
	public pFileListDocument(List<? extends Object> p_objects)
	{
		super();
		if(p_objects != null)
		{
			int i_len = p_objects.size();
			m_documents = new pArrayListUtil.pLowMemoryArrayList<pFileDocument>(i_len);
			for(int i = 0; i < i_len; i++)
				addFile(pFileDocument.create(null, p_objects.get(i)));
		}
	}
	public pFileListDocument(Object p_object)
	{
		super();
		if(p_object != null)
		{
			addFile(pFileDocument.create(null, p_object));
		}
	}
	/**
	 * Each entry counts as one URI, so this is the same as size.
	 */
	public int getURICount()
	{
		return size();
	}
	public void addFile(File p_url)
	{
		addFile(pFileDocument.create(null, p_url));
	}
	public void addFile(pFileDocument p_doc)
	{
		if(p_doc == null)
			return;
		if(m_documents == null)
			m_documents = new pArrayListUtil.pLowMemoryArrayList<pFileDocument>(1);
		m_documents.add(p_doc);
	}
	public String getFullName()
	{
		return "File List";
	}
	public String getName()
	{
		return "File List";
	}
	public pFileDocument elementAt(int i)
	{
		return(m_documents != null ? m_documents.get(i) : null);
	}
	public int size()
	{
		return(m_documents != null ? m_documents.size() : 0);
	}
	public boolean contains(pFileDocument p_doc)
	{
		return(m_documents != null ? m_documents.contains(p_doc) : false);
	}
	public boolean isLoading()
	{
		return false;
	}
	public void setLoading(boolean p_set)
	{
	}
	public void setFragment(Object p_fragment)
	{
	}
	public Object getFragment()
	{
		return null;
	}
	/**
	 * There is never a fragment, so this is plain equals.
	 */
	public boolean equalsIgnoringFragment(pDocument p_document)
	{
		return this.equals(p_document);
	}
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
	}
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
	}
}
