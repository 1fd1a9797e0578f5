package tv.selridor.xml.xpath;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import tv.selridor.ptools.text.pParseException;
import tv.selridor.xml.pNamespaceTable;

/**
 * Formats and parses slash-separated paths in which every step carries a namespace prefix and
 * optional bracketed filters.
 */
public class pXPathFormat extends pNamespaceTable implements Serializable
{
   private static final long serialVersionUID = 217818530889107169L;
   
   public pXPathFormat() {    super();   }
   
   /**
    * Creates a format using the given namespace prefix. 
    * 
    * @param p_prefix
    */
   public pXPathFormat(String p_prefix)
   {
      super(p_prefix);
   }
   
   /**
    * Formats and returns a string representing a full path to the axis
    * described by this object.
    * 
    * @param p_root
    * @return
    */
   public String format(pXPathNode p_root)
   {
      final StringBuilder i_buffer = new StringBuilder();
      // The parent chain is formatted first through recursion, so steps appear from the top
      // ancestor down to this node.
      final pXPathNode i_parent = p_root.getParent();      
      
      if (i_parent != null)
      {
         i_buffer.append(this.format(i_parent));
         i_buffer.append('/');
      }
      
      i_buffer.append(this.getNamespacePrefix(p_root.getElementName().getNamespaceURI()));
      i_buffer.append(p_root.getElementName().getLocalPart());
      
      // Now, adding filters:
      for (pXPathNodeFilter i_filter : p_root.getFilters())
      {
         i_buffer.append('[');
         i_buffer.append(i_filter.getFilteringExpression());
         i_buffer.append(']');
      }
      
      return i_buffer.toString();
   }
   
   /**
    * Parses a string representing a full path to the axis described 
    * by this object.
    * 
    * @param p_expr
    * @param p_namespaceTable
    * @throws ParseException
    */
   public pXPathNode parse(String p_expr, pNamespaceTable p_namespaceTable) throws ParseException 
   {
      int i = 0;
      // Empty steps, as in "a//b" or a leading '/', produce no token and are skipped.
      final Iterator<String> i_st = splitSteps(p_expr).iterator();
      
      pXPathNode i_result = null;
      pXPathNode i_root = null;
      
      String i_name = null;
      String i_prefix = null;
      String i_namespace = null;
      ArrayList<String> i_filters = null;
      int i_pos = 0;
      
      while (i_st.hasNext())   
      { 
         i_filters = null;
         i_name = i_st.next().trim(); 
         i_prefix = "";
         i_pos = i_name.indexOf(':');
         
         // A step with no ':', with ':' first, or with ':' last is rejected, so every step needs a
         // prefix and a local part.
         if (i_pos < 1 || i_pos >= i_name.length()-1)
            throw new pParseException("Invalid prefix separator ':': ", i_name, 0);
         
         if (i_name.indexOf(':') > 0)
         {
            i_prefix = i_name.substring(0, i_name.indexOf(':'));
            i_name = i_name.substring(i_name.indexOf(':')+1);
         }
         
         i_namespace = p_namespaceTable.getNamespaceByPrefix(i_prefix);
         
         if (i_namespace == null)
            throw new pParseException("Unknown namespace for prefix: ", i_prefix, 0);
         
         i_pos = i_name.indexOf('[');
         if (i_pos == 0)
            throw new ParseException("Invalid empty element name", 0);
         if (i_pos > 0)
         {
            i_filters = new ArrayList<String>();
            parseFilters(i_name.substring(i_pos).trim(), i_filters);
            i_name = i_name.substring(0, i_pos).trim();
         }
         
         // Each node is built with the previous one passed in, so "p:a/p:b[x]" gives a node "a"
         // and then a node "b" with filter "x".
         i_result = new pXPathNode(i_result, new QName(i_namespace, i_name));
         
         if (i_filters != null)
            for (String i_filter : i_filters)
               i_result.addFilter(new pXPathNodeFilter(i_filter));
         
         if (i == 0)
            i_root = i_result;
         
         ++i;
      }
      
      // The last node built is returned; its parent chain leads back to the first. An expression
      // with no steps returns null.
      return i_result;
   }
   
   /**
    * Parses the syntax of the filters expression;
    * separates filters while preserving nested filters.
    * Example:
    * <b>[A][f(g(x), h())]</> -> { "A", "f(g(x), h())" }
    * 
    * @param p_filters
    * @param p_result
    * @throws ParseException
    */
   private void parseFilters(String p_filters, ArrayList<String> p_result) throws ParseException
   {
      int i_brackets = 0;
      
      for (int i = 0; i < p_filters.length(); ++i)
      {
         if (p_filters.charAt(i) == '[')
            ++i_brackets;
         if (p_filters.charAt(i) == ']')
            if (i_brackets == 0)
               throw new pParseException("Invalid closing bracket in filter list expression: ", p_filters, 0);
            else
               --i_brackets;
      }
      if (i_brackets != 0)
         throw new pParseException("Missing closing bracket in filter list expression: ", p_filters, 0);
      
      // Each pass takes the first top-level group and recurses on the rest: "[a[b]][c]" gives
      // "a[b]", then "c".
      for (int i = 0; i < p_filters.length(); ++i)
      {
         if (p_filters.charAt(i) == '[')
            ++i_brackets;
         if (p_filters.charAt(i) == ']')
            if (--i_brackets == 0)
            {
               p_result.add(p_filters.substring(1, i).trim());
               parseFilters(p_filters.substring(i+1).trim(), p_result);
               // The remaining filters were handled by the recursive call.
               return;
            }
      }
   }
   
   private static ArrayList<String> splitSteps(String p_expr)
   {
      final ArrayList<String> i_steps = new ArrayList<String>();
      int i_brackets = 0;
      int i_start = 0;
      for (int i = 0; i <= p_expr.length(); ++i)
      {
         if (i == p_expr.length() || (p_expr.charAt(i) == '/' && i_brackets <= 0))
         {
            if (i > i_start)
               i_steps.add(p_expr.substring(i_start, i));
            i_start = i + 1;
         }
         else if (p_expr.charAt(i) == '[')
            ++i_brackets;
         else if (p_expr.charAt(i) == ']')
            --i_brackets;
      }
      return i_steps;
   }
}
