package tv.selridor.xml.xpath;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.text.pParseException;
import tv.selridor.xml.pNamespaceTable;

/**
 * XPath formatting utilities. Converts between path strings and XPath node hierarchies.
 */
public class pXPathFormat extends pNamespaceTable implements Serializable
{
//------------------------------------------------------------------------

private static final long serialVersionUID = 217818530889107169L;

/**
 * Create empty XPath format
 */
public pXPathFormat ()
{
}

/**
 * Initialize with a namespace prefix
 * @param p_prefix the XPath element namespace prefix
 */
public pXPathFormat (String p_prefix)
{
    super (p_prefix);
}

//------------------------------------------------------------------------

/**
 * Dump XPath node root including itself and all its parents to a simple 
 * path string.
 * @param p_root the root node of the node hierarchy
 * @return the dumped XPath string
 */
public String format (pXPathNode p_root) 
{
    pBaseStringBuilder i_buffer = new pBaseStringBuilder();

    // Recursing to the topmost parent first puts steps in root-first order. For example, a chain a
    // <- b <- c formats as "a/b/c".
    pXPathNode i_parent = p_root.getParent();
    if (i_parent != null) 
    {
        i_buffer.append(format (i_parent));
        i_buffer.append ('/');
    }

    // Whatever prefix string the table holds for the namespace is written right before the local
    // name. No separator is added here.
    i_buffer.append(getNamespacePrefix (p_root.getElementName().getNamespaceURI()));
    i_buffer.append(p_root.getElementName().getLocalPart());

    for (pXPathNodeFilter i_filter: p_root.getFilters ()) 
    {
        i_buffer.append ('[');
        // Each filter is written back between its own brackets. For example, filters "1" and
        // "@a='x'" give "item[1][@a='x']".
        i_buffer.append (i_filter.getFilteringExpression ());
        i_buffer.append (']');
    }

    return i_buffer.toString();
}

/**
 * Parse XPath string into node hierarchy.
 * @param p_expr the XPath expression
 * @param p_namespaceTable the namespace table to use for namespace mappings
 * @return the XPath node from which the XPath expression begins
 * @throws ParseException if XPath string parsing error occurs
 */
public pXPathNode parse (String p_expr, pNamespaceTable p_namespaceTable) throws ParseException
{
    //indicate no parent and element name at the beginning
    StringTokenizer i_st = new StringTokenizer(p_expr, "/");
    // i_result is always the last node created and becomes the parent of the next one, while
    // i_root keeps the first.
    pXPathNode i_result = null;
    pXPathNode i_root = null;

    String i_name = null;
    String i_prefix = null;
    String i_namespace = null;
    ArrayList<String> i_filters = null;

    int i = 0; //current loop index, not counting empty paths
    int i_pos; //position of special character in string

    //loop through path elements
    while (i_st.hasMoreTokens()) 
    {
        //so far so good, determine element name and create node
        i_filters = null;
        // StringTokenizer drops empty tokens, so "a//b" and "a/" parse like "a/b" and "a". An
        // empty or all-slash expression returns null.
        i_name = i_st.nextToken().trim();
        // An unprefixed step is looked up under "". A blank token such as " " fails the colon
        // check below: indexOf gives -1, which is at least length - 1 = -1.
        i_prefix = "";

        //check for invalid element names like '/:aa' or '/bs:'
        if ((i_pos = i_name.indexOf(':', 0)) == 0 || i_pos >= i_name.length() - 1)
            throw new pParseException("Invalid prefix separator ':': ", i_name, 0);

        //namespace ?
        if (i_name.indexOf(':', 0) > 0 && (i_name.indexOf('[', 0) < 0 || i_name.indexOf(':', 0) < i_name.indexOf('[', 0))) 
        {
            // The prefix runs up to the first colon. For example, "ns:item[1]" gives prefix "ns"
            // and name "item[1]".
            i_prefix = i_name.substring(0, i_name.indexOf(':', 0));
            i_name = i_name.substring(i_name.indexOf(':', 0) + 1);
        }

        //get namespace URI from prefix
        i_namespace = p_namespaceTable.getNamespaceByPrefix(i_prefix);
        // This also fails for an unprefixed step when the table has no mapping for "".
        if (i_namespace == null)
            throw new pParseException("Unknown namespace for prefix: ", i_prefix, 0);

        //check for trailing filter expression!
        if ((i_pos = i_name.indexOf('[', 0)) == 0)
            throw new ParseException ("Invalid empty element name", 0);

        //handle filtering expressions
        if (i_pos > 0) 
        {
            //get trailing filters from name
            i_filters = new ArrayList<>();
            // Filters start at the first '['. For example, "item[1][@a='x']" yields filters "1"
            // and "@a='x'" and name "item".
            parseFilters(i_name.substring(i_pos).trim(), i_filters);

            //extract pure elem name by cutting of filter expression
            i_name = i_name.substring(0, i_pos).trim();
        }

        //node with QName supplied
        i_result = new pXPathNode(i_result, new QName(i_namespace, i_name));

        //handle possible filtering expressions
        if (i_filters != null) 
        {
            //add computed filter to filter list
            for (String i_filter: i_filters)
                i_result.addFilter(new pXPathNodeFilter(i_filter));
        }

        //the first element in the sequence is the top of the node hierarchy
        if (i == 0)
            i_root = i_result;

        //next element in a queue
        ++i;
    }

    // This is the last step parsed; its parent chain leads back to the first.
    return i_result;
}

/**
 * Helper method used while creating path elements from a string
 * buffer holding one element of a filtering expression.
 * @param p_filters list of filter expressions
 * @param p_result the list of filter expressions parsed according to the format [XXX] [YYY]...
 */
private void parseFilters(String p_filters, ArrayList<String> p_result) throws ParseException
{
    //first check for matching opening and closing brackets ...
    int i_brackets = 0;
    // This pass rejects a ']' with no open '[', and the check after it rejects an unclosed '['. For
    // balanced text it leaves the counter at 0, which the second pass relies on.
    for (int i = 0; i < p_filters.length(); ++i) 
    {
        if (p_filters.charAt(i) == '[') ++i_brackets;
        if (p_filters.charAt(i) == ']') 
        {
            if (i_brackets == 0)
                throw new pParseException("Invalid closing bracket in filter list expression: ", p_filters, 0);

            --i_brackets;
        }
    }

    if (i_brackets != 0)
        throw new pParseException("Missing closing bracket in filter list expression: ", p_filters, 0);

    //parse filters, including filter brackets
    for (int i = 0; i < p_filters.length (); ++i) 
    {
        //opening bracket => step over any nested brackets!
        if (p_filters.charAt(i) == '[') ++i_brackets;

        //closing bracket => give control to filter!
        if (p_filters.charAt(i) == ']') 
        {
            //leave this scope if this close bracket is the outmost scope of nested brackets
            if (--i_brackets == 0) 
            {
                // substring(1, i) strips only the outermost pair, so nested brackets stay.
                // "[a[1]][2]" yields "a[1]", then the recursion on "[2]" yields "2". An empty
                // remainder ends the recursion.
                p_result.add(p_filters.substring(1, i).trim());
                parseFilters(p_filters.substring(i+1).trim(), p_result);
                return;
            }
        }
    }
}

//------------------------------------------------------------------------
} // pXPathFormat
