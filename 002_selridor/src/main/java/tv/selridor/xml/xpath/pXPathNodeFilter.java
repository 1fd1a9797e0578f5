package tv.selridor.xml.xpath;

import java.io.Serializable;

/**
 * XML element (XPath) filter, that filters elements matching XPath string filter. 
 * Filter expressions look like the following:
 * <ul>
 * <li>simply numeric: 1, 5, floor(position() div 2) + 1</li>
 * <li>attribute (string or numeric): @attribute=2, @attribute2='bla bla'</li>
 * </ul>
 */
public class pXPathNodeFilter implements Serializable
{
//------------------------------------------------------------------------

private static final long serialVersionUID = 6557269862617799620L;

/**
 * Filter expression for XPath path step
 */
private String m_expression = "";

//------------------------------------------------------------------------

public pXPathNodeFilter () 
{
}

/**
 * Initialize with an expression
 * @param p_expression the correct XPath expression 
 */
public pXPathNodeFilter(String p_expression) 
{
    // null becomes "" and text is trimmed, so the expression is never null.
    setFilteringExpression (p_expression);
}

//------------------------------------------------------------------------

/**
 * Get filter expression
 * @return the filtering XPath expression
 */
public String getFilteringExpression()
{
    return m_expression;
}

/**
 * Set the XPath expression for node filtering
 * @param p_expression the filtering XPath expression
 */
public void setFilteringExpression (String p_expression) 
{
    // Because of the trim, " 1 " and "1" compare equal and hash alike.
    m_expression = p_expression != null ? p_expression.trim () : "";
}

//------------------------------------------------------------------------

/**
 * Test for equality, simply compare two filter expressions for equality
 * @param p_obj the opponent object
 * @return boolean indicating equality, if filter expressions are equal
 */
@Override
public boolean equals (Object p_obj)
{
    if (p_obj instanceof pXPathNodeFilter)
        return getFilteringExpression ().equals (((pXPathNodeFilter)p_obj).getFilteringExpression ());

    // Only other types reach here, and identity comparison never matches them, so the result is
    // false, null included.
    return super.equals (p_obj);
}

/**
 * Get hash code, that is simply hash code of the filter expression
 * @return hash code based on filter expression
 */
@Override
public int hashCode ()
{
    // This matches equals. Changing a filter's expression changes its hash, so a filter held in a
    // hash-based collection should not be changed.
    return getFilteringExpression ().hashCode ();
}

//------------------------------------------------------------------------
} // pXPathNodeFilter
