package tv.selridor.xml.xpath;

import java.util.ArrayList;

import javax.xml.namespace.QName;

/**
 * XML element node hierarchical representation.
 * Simple and short representation of an XPath path step with
 * element name, parent step and filters.
 * <tt>pXPathNode</tt> does not represent an actual element 
 * of any XML document, nor has any reference.
 */
public class pXPathNode 
{
//------------------------------------------------------------------------

/**
 * Node element name as an QName (local name & namespace URI)
 */
private QName m_ename;

/**
 * Super node
 */
private pXPathNode m_parent;

/**
 * Filtering list -> you may define any filters for filtering of nodes
 */
private ArrayList<pXPathNodeFilter> m_filters;

/**
 * Filters empty array constant
 */
private static pXPathNodeFilter[] FILTERS_EMPTY_ARRAY = new pXPathNodeFilter[0];

//------------------------------------------------------------------------

/** Constructor indicating no parent */
public pXPathNode(QName p_ename) 
{
    // The parent stays null, so this node is a top step.
    setElementName (p_ename);
}

/** Constructor with parent super node */
public pXPathNode(pXPathNode p_parent, QName p_ename) 
{
    // Links go only from child to parent; the parent is not told about this node.
    setParent (p_parent);
    setElementName (p_ename);
}

//------------------------------------------------------------------------

/**
 * Get superior XPath node
 * @return get parent XPath node
 */
public pXPathNode getParent() 
{
    return m_parent;
}

/**
 * Get XPath element name.
 * @return the element name
 */
public QName getElementName() 
{
    return m_ename;
}

/**
 * Set element name
 * @param p_ename the XPath element name
 */
public void setElementName(QName p_ename) 
{
    m_ename = p_ename;
}

/**
 * Set parent node
 * @param p_parent the parent XPath path node
 */
public void setParent(pXPathNode p_parent) 
{
    m_parent = p_parent;
}

/**
 * Get array of filters
 * @return the array of defined filters
 */
public pXPathNodeFilter[] getFilters() 
{
    // When filters exist, each call returns a new array, so changing it leaves the node untouched.
    // With no filters, the shared empty array is returned.
    if (m_filters != null)
        return m_filters.toArray (FILTERS_EMPTY_ARRAY);

    return FILTERS_EMPTY_ARRAY;
}

/**
 * Add filter into filtering list
 * @param p_filter the filter to be added
 */
public void addFilter(pXPathNodeFilter p_filter) 
{
    if (p_filter == null)
        return;

    // The list is created on the first non-null add. Equal filters may be added more than once.
    if (m_filters == null)
        m_filters = new ArrayList<pXPathNodeFilter>(1);

    m_filters.add(p_filter);
}

/**
 * Remove filter from filtering list
 * @param p_filter the filter to be removed
 */
public void removeFilter (pXPathNodeFilter p_filter) 
{
    if (p_filter == null)
        return;

    // remove and contains use pXPathNodeFilter.equals, so they match by expression text, not
    // identity. remove drops only the first match.
    if (m_filters != null)
        m_filters.remove(p_filter);
}

/**
 * Test whether storage contains filter
 * @param p_filter the filter to be tested
 * @return boolean indication whether filter is registered in this node
 */
public boolean containsFilter (pXPathNodeFilter p_filter) 
{
    if (p_filter == null)
        return false;

    if (m_filters != null)
        return m_filters.contains (p_filter);

    return false;
}

//------------------------------------------------------------------------
} // pXPathNode
