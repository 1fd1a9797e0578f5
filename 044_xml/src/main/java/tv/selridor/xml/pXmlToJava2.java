/*
 * Renders an XML template into HTML or plain text. A pXmlParser walks the template event by event,
 * and ordinary elements, attributes and text are copied into an output builder. Elements in
 * NAMESPACE_URI are instead dispatched by local name to handlers that define and call templates,
 * loop, test conditions, set variables and include other files. Expressions in text and attribute
 * values are expanded by one pStringResolver whose only variable map is a pMyHashMap; that map
 * answers from internal variables, imported properties, the current loop state kept on stacks, and
 * finally the caller's maps from setVariables. createHtml and createText are the entry points, and
 * each pushes its document location so relative includes resolve against the document being
 * processed. All methods share one parser position array, the scratch substrings and the stacks of
 * the instance, so every parser call overwrites positions an earlier step read, and pushes and
 * pops must stay paired.
 */
package tv.selridor.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pAbstractStringResolver;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTrace;
import tv.selridor.ptools.trace.pTraceContainer;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pStackUtil;
import tv.selridor.ptools.util.pURLUtil;

/**
 * Holds per-run state that is never reset: templates, internal variables and imported properties
 * persist across calls on one instance, so those defined in one createHtml call stay visible in
 * the next.
 */
public class pXmlToJava2 extends pTraceContainer
{
   /**
    * Prefix passed to every warning and error trace call in this class, for example for unknown
    * processing elements and for failed includes.
    */
   public static final String TRACE_PREFIX = "XMLToJava";

   /**
    * Handler for one processing element, identified by the element's local name. An instance takes
    * effect only after register() puts it into the static m_create_elements map, where a later
    * registration under the same name replaces an earlier one.
    */
   private static abstract class pCreateElement extends pDefaultHasID
   {
      public pCreateElement ( String p_id )
      {
         super( p_id );
      }

      /**
       * Runs the element the parser is positioned on, for the given transformer and output object.
       * Returning false makes the enclosing createChildren loop stop; among the handlers
       * registered below, only break returns false.
       */
      public abstract boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
         throws ParseException;

      public void register ()
      {
         m_create_elements.put( getID(), this );
      }
   }

   /**
    * Loop context for one for-each item, pushed by forEachImpl onto both context stacks. Lookups
    * of 'this', 'current' and getCurrentObject unwrap it to the current item, while the
    * 'this.user.*' keys read its neighbours.
    */
   private static class pStackObject_ForEach
   {
      private Object m_data_first;
      private Object m_data_prev;
      private Object m_data_curr;
      private Object m_data_next;
      private Object m_data_last;

      /**
       * first and last are fixed once per loop; forEach creates one holder per loop and reuses it
       * for every item.
       */
      public pStackObject_ForEach ( Object p_first, Object p_last )
      {
         m_data_first = p_first;
         m_data_last = p_last;
      }

      /**
       * Called before each item. As forEach passes them, prev is null at the first item and next
       * is null at the last one.
       */
      public void init ( Object p_prev, Object p_curr, Object p_next )
      {
         m_data_prev = p_prev;
         m_data_curr = p_curr;
         m_data_next = p_next;
      }
   }

   /**
    * The variable map the resolver searches. Being an inner class, it reads the loop stacks and
    * user maps of the owning transformer, so a lookup reflects the state at the moment of
    * expansion, not the state when a value was stored.
    */
   private class pMyHashMap extends HashMap<CharSequence, Object> implements pMapUtil.pCanAppendValues
   {
      private static final long serialVersionUID = -2997121013893381355L;
      /**
       * Properties files loaded by xj:include. They are consulted by index, from the first added,
       * after this map's own entries.
       */
      private pArrayListUtil.pArraySet<Properties> m_imported_properties = new pArrayListUtil.pArraySet<Properties>();

      public pMyHashMap ()
      {
         super();
         // Predefined names. An xj:variable with the same name replaces them, since put overwrites
         // the entry.
         put( "nbsp", " " );
         put( "empty", "" );
      }

      public void addImportedProperties ( Properties p_props )
      {
         m_imported_properties.add( p_props );
      }

      @Override
      public Object get ( Object p_key )
      {
         // Resolution order: own entries (xj:variable values and the predefined names), then
         // imported properties, the fixed context keys below, the tokenize: and id: prefixes, and
         // last the user maps. An own entry named 'this' therefore hides the current loop item,
         // and a user map can never override any earlier source. A stored null value counts as
         // absent and falls through to the next source.
         Object i_result = super.get( p_key );
         if (i_result != null)
            return i_result;
         int i_plen = m_imported_properties.size();
         for ( int i = 0; i < i_plen; i++ )
         {
            if ( ( i_result = m_imported_properties.get( i ).get( p_key ) ) != null )
               return i_result;
         }
         // 'this' and 'this.default' read the default stack, while 'this.user' and 'current' read
         // the user stack. forEachImpl pushes the same holder onto both stacks, so inside a loop
         // all four keys give the current item.
         if ( p_key.equals( "this" ) )
         {
            return getCurrentObject();
         }
         if ( p_key.equals( "this.default" ) )
         {
            return getCurrentObject();
         }
         if ( p_key.equals( "this.user" ) )
         {
            return getCurrentUserObject();
         }
         if ( p_key.equals( "current" ) )
         {
            return getCurrentUserObject();
         }
         // The neighbour keys return null outside a loop and whenever the stack top is not a loop
         // holder. For items a, b, c at position 2, first is a, prev is a, next is c and last is
         // c.
         if ( p_key.equals( "this.user.first" ) )
         {
            try
            {
               Object i_sresult = m_data_stack_user.peek();
               if ( !( i_sresult instanceof pStackObject_ForEach ) )
                  return null;
               return ( (pStackObject_ForEach)i_sresult ).m_data_first;
            }
            catch ( EmptyStackException ex )
            {
               return null;
            }
         }
         if ( p_key.equals( "this.user.prev" ) )
         {
            try
            {
               Object i_sresult = m_data_stack_user.peek();
               if ( !( i_sresult instanceof pStackObject_ForEach ) )
                  return null;
               return ( (pStackObject_ForEach)i_sresult ).m_data_prev;
            }
            catch ( EmptyStackException ex )
            {
               return null;
            }
         }
         if ( p_key.equals( "this.user.next" ) )
         {
            try
            {
               Object i_sresult = m_data_stack_user.peek();
               if ( !( i_sresult instanceof pStackObject_ForEach ) )
                  return null;
               return ( (pStackObject_ForEach)i_sresult ).m_data_next;
            }
            catch ( EmptyStackException ex )
            {
               return null;
            }
         }
         if ( p_key.equals( "this.user.last" ) )
         {
            try
            {
               Object i_sresult = m_data_stack_user.peek();
               if ( !( i_sresult instanceof pStackObject_ForEach ) )
                  return null;
               return ( (pStackObject_ForEach)i_sresult ).m_data_last;
            }
            catch ( EmptyStackException ex )
            {
               return null;
            }
         }
         // Positions are 1-based and come from the innermost loop. Outside any loop,
         // this.position, -next and -prev all give 0, not 1 or -1. At position 3, -next gives 4
         // and -prev gives 2.
         if ( p_key.equals( "this.position" ) )
         {
            return m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0
               ? m_data_stack_foreach_position.peek()
               : pIntegerUtil.ZERO.intValue();
         }
         if ( p_key.equals( "this.position-next" ) )
         {
            return m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0
               ? m_data_stack_foreach_position.peek() + 1
               : pIntegerUtil.ZERO.intValue();
         }
         if ( p_key.equals( "this.position-prev" ) )
         {
            return m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0
               ? m_data_stack_foreach_position.peek() - 1
               : pIntegerUtil.ZERO.intValue();
         }
         // Outside a loop both is-first and is-last are true. is-first compares with 1, not with
         // the min-position where the loop started, so a loop starting at min-position 2 never
         // reports is-first.
         if ( p_key.equals( "this.position.is-first" ) )
         {
            return m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0
               ? m_data_stack_foreach_position.peek() == 1
               : true;
         }
         // is-last is true only when the position reaches the count forEach pushed for the loop.
         // For arrays that count is capped by max-position; for lists and collections it is the
         // full size.
         if ( p_key.equals( "this.position.is-last" ) )
         {
            return m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0
               ? m_data_stack_foreach_position.peek() == m_data_stack_foreach_count.peek()
               : true;
         }
         // Only the position stack is checked. The count stack is non-empty whenever the position
         // stack is, because forEach pushes a count before any position.
         if ( p_key.equals( "this.count" ) )
         {
            return m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0
               ? m_data_stack_foreach_count.peek()
               : 0;
         }
         // The remainder after 'tokenize:' is handed to pStringList.tokenizer as a range of the
         // key. The second scratch substring is used because the first may hold the text the
         // resolver is expanding right now, since unescapeHtml3 writes into it.
         if ( pSubString.startsWith( p_key, "tokenize:" ) )
         {
            pSubString i_key = getSubString2();
            i_key.init( p_key.toString(), "tokenize:".length() );
            return pStringList.tokenizer( i_key.getString(), i_key.startIndex(), i_key.endIndex() );
         }
         // 'id:name' resolves name through this same get. It returns the value's getID() when the
         // value implements pHasID, and null otherwise.
         if ( pSubString.startsWith( p_key, "id:" ) )
         {
            pSubString i_key = getSubString2();
            i_key.init( p_key, "id:".length() );
            Object i_sresult = get( i_key );
            if ( i_sresult instanceof pHasID )
               return ( (pHasID)i_sresult ).getID();
            return null;
         }
         // User maps are searched in list order and the first non-null value wins. With no user
         // maps, or none holding the key, the result is null.
         if ( m_data_variables_user != null )
         {
            int i_len = m_data_variables_user.size();
            for ( int i = 0; i < i_len; i++ )
            {
               Map<CharSequence, Object> i_map = m_data_variables_user.get( i );
               if ( ( i_result = i_map.get( p_key ) ) != null )
                  return i_result;
            }
            return null;
         }
         return null;
      }

      /**
       * Append the value of the argument key to the specified appendable.
       */
      @Override
      public boolean append ( pAppendable p_appendable, Object p_key )
      {
         // Only user maps that implement pCanAppendValues are asked, in list order, until one
         // reports that it appended. Internal variables, properties and context keys are never
         // appended through this path.
         if ( m_data_variables_user != null )
         {
            int i_len = m_data_variables_user.size();
            for ( int i = 0; i < i_len; i++ )
            {
               Map<CharSequence, Object> i_map = m_data_variables_user.get( i );
               if ( i_map instanceof pMapUtil.pCanAppendValues && ( (pMapUtil.pCanAppendValues)i_map ).append( p_appendable, p_key ) )
                  return true;
            }
            return false;
         }
         return false;
      }
   }

   /**
    * Shared by all instances and filled once by the static block below; lookups use the element's
    * local name.
    */
   private static final HashMap<String, pCreateElement> m_create_elements = new HashMap<String, pXmlToJava2.pCreateElement> ();

   /**
    * Registers one handler per processing element name. Most forward to the matching
    * createChildrenElement_ method and report true whatever that method returns.
    */
   static
   {
      new pCreateElement( "template" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            // Template and call-template pass their method's own result on; both methods return
            // true on every path that does not throw.
            return p_transformer.createChildrenElement_Template( p_result, p_parser );
         }
      }
      .register();
      new pCreateElement( "call-template" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            return p_transformer.createChildrenElement_CallTemplate( p_result, p_parser );
         }
      }
      .register();
      new pCreateElement( "parse-html" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_ParseHTML( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "format-html" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_FormatHTML( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "for-each" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_ForEach( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "while" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_While( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "break" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_Break( p_result, p_parser );
            // The only false result in the registry. It ends the createChildren loop that met the
            // break, so a break directly inside a for-each or while body ends that loop.
            return false;
         }
      }
      .register();
      new pCreateElement( "include" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_Include( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "comment" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_Comment( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "choose" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_Choose( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "if" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_If( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "if-not" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_IfNot( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "if-empty" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_IfEmpty( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "if-not-empty" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_IfNotEmpty( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "variable" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_Variable( p_result, p_parser );
            return true;
         }
      }
      .register();
      new pCreateElement( "ignore" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            // Consumes the element and everything inside it without writing anything, using the
            // transformer's own position array.
            p_parser.skipElementContent( p_transformer.i_data );
            return true;
         }
      }
      .register();
      new pCreateElement( "text" )
      {
         @Override
         public boolean create ( pXmlToJava2 p_transformer, Object p_result, pXmlParser p_parser )
            throws ParseException
         {
            p_transformer.createChildrenElement_Text( p_result, p_parser );
            return true;
         }
      }
      .register();
   }

   /**
    * The top entry is the document being processed, against whose URL relative includes are
    * resolved. createHtml, createText and include push onto it and pop in finally blocks.
    */
   private Stack<pXmlDocumentLocation> m_data_stack_document = new Stack<pXmlDocumentLocation>();
   /**
    * Maps supplied through setVariables, searched last by pMyHashMap.get; may be null.
    */
   private List<Map<CharSequence, Object>> m_data_variables_user;   // Map with user objects

   /**
    * Variables local for this document and all it's children. Also the internal variables
    * used by this processor.
    *
    * We don't have all this variables hanging on m_data_variables_user because this way
    * internal variables (like 'this.*' or 'position.*') will always override user defined variables.
    */
   private ArrayList<Map<CharSequence, Object>> m_data_variables_all;
   /**
    * Created by getAllVariables and the only map in m_data_variables_all. xj:variable values and
    * imported properties are stored here.
    */
   private pMyHashMap m_data_variables_internal;

   /**
    * Expands expressions in text and attributes. Its variables are the list from getAllVariables,
    * set in the constructor, so it sees every later addInternalVariable.
    */
   private pStringResolver i_sresolver;
   /**
    * This stack is only for entries:
    *
    * <ul>
    * <li>Object
    * <li>pStackObject_ForEach, if called inside a for-each loop.
    * </ul>
    */
   private Stack<Object> m_data_stack_default = new Stack<Object>();
   /**
    * Paired with m_data_stack_default. forEachImpl is the only place that pushes, and it pushes
    * and pops both together, so within this class they hold the same entries.
    */
   private Stack<Object> m_data_stack_user = new Stack<Object>();

   /**
    * The list with the positions inside all for-each loops.
    */
   private pStackUtil.pSmallIntStack m_data_stack_foreach_position;

   /**
    * The list with the counts of all for-each loops.
    */
   private pStackUtil.pSmallIntStack m_data_stack_foreach_count;

   private HashMap<CharSequence, Object> m_data_templates;

   /**
    * Position array filled by the parser: [1],[2] hold the text range (the namespace range for an
    * element), [3],[4] the name range and [5],[6] an attribute value range. Every nextElement,
    * getAttribute or skip overwrites it, so callers copy the indexes they still need into locals
    * before the next parser call.
    */
   private int[] i_data = new int[9];
   /**
    * Scratch substrings reused instead of allocating. A value taken from one stays valid only
    * until the next call that re-initialises it, such as another unescapeHtml3 or an element
    * lookup.
    */
   private pSubString m_data_substring;
   private pSubString m_data_substring2;

   /**
    * Binding the resolver to the variable list here also creates the internal map, before any
    * other method runs.
    */
   public pXmlToJava2 ( pTrace p_trace )
   {
      super( p_trace );
      i_sresolver = new pStringResolver();
      i_sresolver.setVariables( getAllVariables() );
   }

   private pSubString getSubString ()
   {
      if ( m_data_substring == null )
         m_data_substring = new pSubString( "", 0, 0 );
      return m_data_substring;
   }

   private pSubString getSubString2 ()
   {
      if ( m_data_substring2 == null )
         m_data_substring2 = new pSubString( "", 0, 0 );
      return m_data_substring2;
   }

   /**
    * Returns null in this class.
    */
   public List<String> getPreferredLangs ()
   {
      return null;
   }

   /**
    * Outside a createHtml or createText run the stack is empty, and Stack.peek then throws
    * EmptyStackException.
    */
   public pXmlDocumentLocation getCreatorXmlDocument ()
   {
      return m_data_stack_document.peek();
   }

   public List<Map<CharSequence, Object>> getVariables ()
   {
      return m_data_variables_user;
   }

   /**
    * The list itself is kept, not copied, so maps added to it later are searched too; null turns
    * the user lookup off.
    */
   public void setVariables ( List<Map<CharSequence, Object>> p_variables )
   {
      m_data_variables_user = p_variables;
   }

   /**
    * Lazy creation. Since the constructor calls this, m_data_variables_internal is set from
    * construction on.
    */
   private List<Map<CharSequence, Object>> getAllVariables ()
   {
      if ( m_data_variables_all == null )
      {
         m_data_variables_all = new ArrayList<Map<CharSequence, Object>>( 1 );
         m_data_variables_all.add( m_data_variables_internal = new pMyHashMap() );
      }
      return m_data_variables_all;
   }

   /**
    * Unwraps a loop holder to its current item. It returns null when no loop is active, because
    * Stack.peek throws EmptyStackException on an empty stack.
    */
   public Object getCurrentUserObject ()
   {
      try
      {
         Object i_result = m_data_stack_user.peek();
         if ( !( i_result instanceof pStackObject_ForEach ) )
            return i_result;
         return ( (pStackObject_ForEach)i_result ).m_data_curr;
      }
      catch ( EmptyStackException ex )
      {
         return null;
      }
   }

   /**
    * Same as getCurrentUserObject, but for the default stack, which 'this' and 'this.default'
    * read.
    */
   public Object getCurrentObject ()
   {
      try
      {
         Object i_result = m_data_stack_default.peek();
         if ( !( i_result instanceof pStackObject_ForEach ) )
            return i_result;
         return ( (pStackObject_ForEach)i_result ).m_data_curr;
      }
      catch ( EmptyStackException ex )
      {
         return null;
      }
   }

   /**
    * Create the currently parsed element and test for terminating condition.
    *
    * @return false if parsing should be aborted.
    */
   private boolean createChildren (
      Object p_object,
      pXmlParser p_in,
      boolean p_features
   )
      throws ParseException
   {
      //
      // An element without children has nothing to create.
      //
      if ( !p_in.hasChildren() )
         return true;

      // Level of the element whose children are read. Only a closing tag at this same level ends
      // the loop, so closing tags of nested elements pass through. At end of input the result is
      // still true; false comes only from a child handler.
      int i_level = p_in.getLevel();

      while ( p_in.nextElement( i_data ) != null )
      {
         if ( pXmlParser.isClosingElement( i_data ) && p_in.getLevel() == i_level )
            return true;

         // Text events are written by createElementValue and never abort the loop.
         if ( pXmlParser.isText( i_data ) )
         {
            createElementValue( p_object, p_in );
            continue;
         }

         //
         // Create the comment without terminating element.
         //
         if ( pXmlParser.isComment( i_data ) )
         {
            // createChildrenComment returns true on every path, so comments never abort.
            if ( !createChildrenComment( p_object, p_in ) )
               return false;
            continue;
         }


         // With p_features false, processing elements are left unhandled and their content is not
         // skipped. The loop then goes on into their children as if they were ordinary content.
         if ( pXmlParser.isElement( i_data ) )
         {
            if ( !createChildrenElement( p_object, p_in, p_features ) )
               return false;
         }
      }

      return true;
   }

   /**
    * Appends the currently parsed comment.
    *
    * @return false if parsing should be aborted.
    */
   private boolean createChildrenComment ( Object p_object, pXmlParser p_parser )
   {
      // Comment text is trimmed, expanded and put on lines of its own. A blank comment gives an
      // empty '<!---->', and other output types receive nothing.
      if ( p_object instanceof pHTMLUtil.pStringBuilder )
      {
         ( (pHTMLUtil.pStringBuilder)p_object ).append( "<!--", false );
         int i_start = pString.trimStart( p_parser.getText(), i_data[1], i_data[2] );
         int i_end = pString.trimEnd( p_parser.getText(), i_data[1], i_data[2] );
         // Escaping is switched off while the expanded text is written, and is set back to true
         // afterwards whatever it was before.
         if ( i_end - i_start > 0 )
         {
            ( (pHTMLUtil.pStringBuilder)p_object ).setEscaping( false );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '\n' );
            i_sresolver.append( (pHTMLUtil.pStringBuilder)p_object, p_parser.getText(), i_start, i_end );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '\n' );
            ( (pHTMLUtil.pStringBuilder)p_object ).setEscaping( true );
         }
         ( (pHTMLUtil.pStringBuilder)p_object ).append( "-->", false );
      }
      else
         if ( p_object instanceof StringBuilder )
         {
            ( (StringBuilder)p_object ).append( "<!--" );
            int i_start = pString.trimStart( p_parser.getText(), i_data[1], i_data[2] );
            int i_end = pString.trimEnd( p_parser.getText(), i_data[1], i_data[2] );
            if ( i_end - i_start > 0 )
            {
               ( (StringBuilder)p_object ).append( '\n' );
               i_sresolver.append( (StringBuilder)p_object, p_parser.getText(), i_start, i_end );
               ( (StringBuilder)p_object ).append( '\n' );
            }
            ( (StringBuilder)p_object ).append( "-->" );
         }

      return true;
   }

   /**
    * Appends the argument text as comment, optionally surrounded by line feeds.
    *
    * @return false if parsing should be aborted.
    */
   private boolean createChildrenComment ( Object p_object, CharSequence p_comment, boolean p_lf )
   {
      // Writes the given text unexpanded inside comment markers. xj:include uses this with p_lf
      // true to embed a .js file, giving '<!--', newline, script, newline, '-->'. The result is
      // true even for output types that receive nothing.
      if ( p_object instanceof pHTMLUtil.pStringBuilder )
      {
         ( (pHTMLUtil.pStringBuilder)p_object ).append( "<!--", false );
         if ( p_lf )
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '\n', false );
         ( (pHTMLUtil.pStringBuilder)p_object ).append( p_comment, false );
         if ( p_lf )
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '\n', false );
         ( (pHTMLUtil.pStringBuilder)p_object ).append( "-->", false );
         return true;
      }
      else
         if ( p_object instanceof StringBuilder )
         {
            ( (StringBuilder)p_object ).append( "<!--" );
            if ( p_lf )
               ( (StringBuilder)p_object ).append( '\n' );
            ( (StringBuilder)p_object ).append( p_comment );
            if ( p_lf )
               ( (StringBuilder)p_object ).append( '\n' );
            ( (StringBuilder)p_object ).append( "-->" );
            return true;
         }

      return true;
   }

   /**
    * Copies the current element's attributes into the output as ' name="value"'. A value is
    * unescaped first when the parser marks it as escaped, and it is expanded only when it contains
    * an expression. If the expansion gives null, the whole attribute is left out, while a value
    * without expressions is always written.
    */
   private void createAttributes ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      /**
       * We use the context current object to resolve expressions.
       */
      while ( p_parser.nextAttribute( i_data ) != null )
      {
         // Attributes whose value range fails pString.isValid are not written at all.
         if ( !pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
            continue;
         if ( pXmlParser.isEscaped( i_data ) )
         {
            // The unescaped value lives in the first scratch substring, so it must be used before
            // anything else calls getSubString.
            CharSequence i_unescape = pHTMLUtil.unescapeHtml3( p_parser.getText(), i_data[5], i_data[6], getSubString() );
            if ( pAbstractStringResolver.mustExpand( i_unescape, 0, i_unescape.length() ) )
            {
               // valueOf with a null default lets a null expansion suppress the attribute.
               String i_value = pString.valueOf( i_sresolver.expand( i_unescape ), (String)null );
               if ( i_value != null )
               {
                  if ( p_object instanceof pHTMLUtil.pStringBuilder )
                  {
                     ( (pHTMLUtil.pStringBuilder)p_object ).append( ' ', false );
                     ( (pHTMLUtil.pStringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4], false );
                     ( (pHTMLUtil.pStringBuilder)p_object ).append( "=\"", false );
                     ( (pHTMLUtil.pStringBuilder)p_object ).appendAttributeValue( i_value );
                     ( (pHTMLUtil.pStringBuilder)p_object ).append( '"', false );
                  }
                  else
                     if ( p_object instanceof StringBuilder )
                     {
                        ( (StringBuilder)p_object ).append( ' ' );
                        ( (StringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4] );
                        ( (StringBuilder)p_object ).append( "=\"" );
                        pHTMLUtil.appendHTML( (StringBuilder)p_object, i_value, 0, i_value.length() );
                        ( (StringBuilder)p_object ).append( '"' );
                     }
               }
            }
            else
            {
               if ( p_object instanceof pHTMLUtil.pStringBuilder )
               {
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( ' ', false );
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4], false );
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( "=\"", false );
                  ( (pHTMLUtil.pStringBuilder)p_object ).appendAttributeValue( i_unescape );
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( '"', false );
               }
               else
                  if ( p_object instanceof StringBuilder )
                  {
                     ( (StringBuilder)p_object ).append( ' ' );
                     ( (StringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4] );
                     ( (StringBuilder)p_object ).append( "=\"" );
                     pHTMLUtil.appendHTML( (StringBuilder)p_object, i_unescape, 0, i_unescape.length() );
                     ( (StringBuilder)p_object ).append( '"' );
                  }
            }
         }
         else
            if ( pAbstractStringResolver.mustExpand( p_parser.getText(), i_data[5], i_data[6] ) )
            {
               String i_value = pString.valueOf(
                  i_sresolver
                     .expand( p_parser.getText(), i_data[5], i_data[6] ), (String)null );
               if ( i_value != null )
               {
                  if ( p_object instanceof pHTMLUtil.pStringBuilder )
                  {
                     ( (pHTMLUtil.pStringBuilder)p_object ).append( ' ', false );
                     ( (pHTMLUtil.pStringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4], false );
                     ( (pHTMLUtil.pStringBuilder)p_object ).append( "=\"", false );
                     ( (pHTMLUtil.pStringBuilder)p_object ).appendAttributeValue( i_value );
                     ( (pHTMLUtil.pStringBuilder)p_object ).append( '"', false );
                  }
                  else
                     if ( p_object instanceof StringBuilder )
                     {
                        ( (StringBuilder)p_object ).append( ' ' );
                        ( (StringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4] );
                        ( (StringBuilder)p_object ).append( "=\"" );
                        pHTMLUtil.appendHTML( (StringBuilder)p_object, i_value, 0, i_value.length() );
                        ( (StringBuilder)p_object ).append( '"' );
                     }
               }
            }
            else
            {
               // Plain value: the pStringBuilder receives the source range as written, while the
               // StringBuilder passes it through pHTMLUtil.appendHTML.
               if ( p_object instanceof pHTMLUtil.pStringBuilder )
               {
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( ' ', false );
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4], false );
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( "=\"", false );
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( p_parser.getText(), i_data[5], i_data[6], false );
                  ( (pHTMLUtil.pStringBuilder)p_object ).append( '"', false );
               }
               else
                  if ( p_object instanceof StringBuilder )
                  {
                     ( (StringBuilder)p_object ).append( ' ' );
                     ( (StringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4] );
                     ( (StringBuilder)p_object ).append( "=\"" );
                     pHTMLUtil.appendHTML( (StringBuilder)p_object, p_parser.getText(), i_data[5], i_data[6] );
                     ( (StringBuilder)p_object ).append( '"' );
                  }
            }
      }
   }

   /**
    * Create the currently parsed element and test for terminating condition.
    *
    * @return false if parsing should be aborted.
    */
   private boolean createChildrenElement (
      Object p_object,
      pXmlParser p_parser,
      boolean p_features
   )
      throws ParseException
   {
      //
      // This is an element from the pXml namespace
      //
      if ( pXmlParser.elementNamespaceEquals( p_parser, i_data, NAMESPACE_URI ) )
      {
         // With features off, for example inside xj:parse-html, processing elements are ignored
         // and their content is not consumed.
         if ( !p_features )
            return true;
         // Handler lookup by the local name range [3],[4]. An unknown name is logged and its
         // content left in place, so its children are then processed as ordinary content.
         pCreateElement i_create = m_create_elements.get( getSubString().init( p_parser.getText(), i_data[3], i_data[4] ) );
         if ( i_create != null )
            return i_create.create( this, p_object, p_parser );
         if ( pStaticTraceImpl.isWarningEnabled() )
            pStaticTraceImpl.warn( TRACE_PREFIX, "Unknown processing element: ", m_data_substring );
         return true;
      }

      //
      // This is an XHTML element
      //
      if ( p_object instanceof pHTMLUtil.pStringBuilder )
      {
         // In a pStringBuilder, br and p are written self-closed with no attributes. Their content
         // is not consumed here, so any children are met next by the caller's loop, after the
         // self-closed tag.
         if ( pXmlParser.elementLocalNameEquals( p_parser, i_data, "br" )
              || pXmlParser.elementLocalNameEquals( p_parser, i_data, "p" ) )
         {
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '<', false );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( p_parser.getText(), i_data[3], i_data[4], false );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '/', false );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '>', false );
         }
         else
         {
            // The name range is copied because createAttributes and createChildren overwrite
            // i_data before the closing tag is written.
            int i_nstart = i_data[3];
            int i_nend = i_data[4];
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '<', false );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( p_parser.getText(), i_nstart, i_nend, false );
            createAttributes( p_object, p_parser );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '>', false );

            // Length right after the opening tag. If the children add nothing to a div or an a
            // element, a zero-width space (U+200B) is written, so '<div class="x"></div>' in the
            // template comes out with U+200B between its tags.
            int i_len = ( (pHTMLUtil.pStringBuilder)p_object ).length();
            // The result of createChildren is not passed on, so an abort inside an ordinary
            // element does not end the enclosing loop.
            createChildren( p_object, p_parser, p_features );
            if ( ( pString.equals( p_parser.getText(), i_nstart, i_nend, "div" )
                   || pString.equals( p_parser.getText(), i_nstart, i_nend, "a" ) )
                 && ( (pHTMLUtil.pStringBuilder)p_object ).length() == i_len )
            {
               ( (pHTMLUtil.pStringBuilder)p_object ).append( '\u200b', false );
            }
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '<', false );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '/', false );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( p_parser.getText(), i_nstart, i_nend, false );
            ( (pHTMLUtil.pStringBuilder)p_object ).append( '>', false );
         }
         return true;
      }

      // A plain StringBuilder has no br/p case: every element gets an opening and a closing tag.
      if ( p_object instanceof StringBuilder )
      {
         int i_nstart = i_data[3];
         int i_nend = i_data[4];
         ( (StringBuilder)p_object ).append( '<' );
         ( (StringBuilder)p_object ).append( p_parser.getText(), i_nstart, i_nend );
         createAttributes( p_object, p_parser );
         ( (StringBuilder)p_object ).append( '>' );
         int i_len = ( ( (StringBuilder)p_object ).length() );
         createChildren( p_object, p_parser, p_features );
         if ( ( pString.equals( p_parser.getText(), i_nstart, i_nend, "div" )
                || pString.equals( p_parser.getText(), i_nstart, i_nend, "a" ) )
              && ( (StringBuilder)p_object ).length() == i_len )
         {
            ( (StringBuilder)p_object ).append( '\u200b' );
         }
         ( (StringBuilder)p_object ).append( '<' );
         ( (StringBuilder)p_object ).append( '/' );
         ( (StringBuilder)p_object ).append( p_parser.getText(), i_nstart, i_nend );
         ( (StringBuilder)p_object ).append( '>' );
         return true;
      }

      // Other output types receive nothing, and the element's content is not consumed here.
      return true;
   }

   private boolean createChildrenElement_Template ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      //
      // This processing element has no effect to the output.
      // It stores the element source under a name, this named
      // source can then be instantiated by using the
      // call-template processing element.
      //
      String i_name = parseAttribute( p_parser, "name", false );
      // Only a non-blank name attribute, taken literally without expansion, stores a template.
      // Otherwise the element is consumed and nothing is kept.
      if ( pString.isValid( i_name ) )
      {
         if ( m_data_templates == null )
            m_data_templates = new HashMap<CharSequence, Object>();

         // elementIndex is the start of the xj:template element itself. The stored range therefore
         // runs from its opening tag to the position after its content, and call-template replays
         // it from that opening tag.
         int i_start = p_parser.elementIndex();
         p_parser.skipElementContent( i_data );

         pXmlParser.pXmlParserSource i_template = new pXmlParser.pXmlParserSource( p_parser.getText(), i_start, p_parser.startIndex() );
         // Namespace declarations are copied so the stored fragment parses with the same prefixes
         // outside its document.
         i_template.copyNamespaces( p_parser );
         i_template.setBasename( p_parser.getSource().getBasename() );
         i_template.setLineOffset( p_parser.line() );
         // A later template with the same name replaces this one, including one already turned
         // into a parser.
         m_data_templates.put( i_name, i_template );
      }
      else
      {
         p_parser.skipElementContent( i_data );
      }

      return true;
   }

   private boolean createChildrenElement_CallTemplate ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // With no template defined yet, or no name attribute, the call is consumed silently. Once
      // any template exists, an unknown name throws instead: calling 'menu' before any definition
      // writes nothing, but after defining only 'header' it throws.
      if ( m_data_templates == null || !pXmlParser.getAttribute( p_parser, i_data, "name" ) )
      {
         p_parser.skipElementContent( i_data );
         return true;
      }

      if ( !pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
      {
         p_parser.skipElementContent( i_data );
         return true;
      }

      // The name is used literally, not expanded.
      Object i_template_object = m_data_templates.get( getSubString().init( p_parser.getText(), i_data[5], i_data[6] ) );
      pXmlParser i_template = null;
      // The first call parses the stored source into a pXmlParser and caches it under the name as
      // a String, replacing the source; later calls only rewind the cached parser.
      if ( i_template_object instanceof pXmlParser.pXmlParserSource )
      {
         i_template = new pXmlParser( (pXmlParser.pXmlParserSource)i_template_object );
         m_data_templates.put( getSubString().toString(), i_template );
      }
      else
         i_template = (pXmlParser)i_template_object;

      if ( i_template == null )
      {
         throw new pXmlParser.pParseException( "Cannot find template '", getSubString(), "'... ", p_parser, p_parser.elementIndex() );
      }

      i_template.rewind();
      // The replay starts with the template element itself; createChildren then writes its
      // children and returns at its closing tag. The abort result is not used here.
      while ( i_template.nextElement( i_data ) != null )
      {
         if ( pXmlParser.isElement( i_data ) )
            createChildren( p_object, i_template, true );
      }

      // The call-template element's own content is consumed afterwards.
      p_parser.skipElementContent( i_data );

      return true;
   }

   private void createChildrenElement_ForEach ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // Without a non-blank select attribute, the element and its content are skipped.
      if ( !pXmlParser.getAttribute( p_parser, i_data, "select" ) )
      {
         p_parser.skipElementContent( i_data );
         return;
      }

      if ( !pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
      {
         p_parser.skipElementContent( i_data );
         return;
      }

      // The select range is saved because the max-position and min-position lookups below
      // overwrite i_data.
      int i_sstart = i_data[5];
      int i_send = i_data[6];
      // -1 means no limit.
      int i_min = -1;
      int i_max = -1;

      if ( pXmlParser.getAttribute( p_parser, i_data, "max-position" )
           && pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
      {
         // The position is expanded and then parsed in base 10. A null expansion becomes '-1', and
         // a non-numeric one leaves -1 because the NumberFormatException is swallowed.
         Object i_ovalue = i_sresolver.expand(
            p_parser.getText(),
            pString.trimStart( p_parser.getText(), i_data[5], i_data[6] ),
            pString.trimEnd( p_parser.getText(), i_data[5], i_data[6] ) );
         try
         {
            i_max = Integer.parseInt( pString.valueOf( i_ovalue, "-1" ), 10 );
         }
         catch ( NumberFormatException ex )
         {}
      }

      if ( pXmlParser.getAttribute( p_parser, i_data, "min-position" )
           && pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
      {
         Object i_ovalue = i_sresolver.expand(
            p_parser.getText(),
            pString.trimStart( p_parser.getText(), i_data[5], i_data[6] ),
            pString.trimEnd( p_parser.getText(), i_data[5], i_data[6] ) );
         try
         {
            i_min = Integer.parseInt( pString.valueOf( i_ovalue, "-1" ), 10 );
         }
         catch ( NumberFormatException ex )
         {}
      }

      // forEach leaves the parser rewound to the element start after each pass, so the content is
      // consumed once here, after the loop.
      forEach( p_object, p_parser, i_sstart, i_send, i_min, i_max );
      p_parser.skipElementContent( i_data );
   }

   private void createChildrenElement_While ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // An empty while has nothing to run and nothing to consume.
      if ( !p_parser.hasChildren() )
         return;

      int i_level = p_parser.getLevel();
      // Start of the body, used to replay it on every pass.
      int i_start = p_parser.startIndex();

      if ( pXmlParser.getAttribute( p_parser, i_data, "test" ) )
      {
         if ( pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
         {
            int i_tstart = i_data[5];
            int i_tend = i_data[6];
            // The test is expanded again before every pass. The loop ends only when the values it
            // reads change, for example through xj:variable in the body, or when the body's
            // createChildren returns false, as for an xj:break directly in the body. A test that
            // is false at the start writes nothing.
            do
            {
               if ( !evalTest( p_parser.getText(), i_tstart, i_tend ) )
                  break;
               p_parser.rewindTo( i_start );
            }
            while ( createChildren( p_object, p_parser, true ) );
         }
      }

      // Rewinds and consumes the body, so the parser ends past the while element however the loop
      // ended.
      p_parser.rewindTo( i_start );
      p_parser.skipElementContent( i_data, i_level );
   }

   private void createChildrenElement_Break ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // Consumes the break's own content; the false result comes from its handler in the registry.
      p_parser.skipElementContent( i_data );
   }

   private void createChildrenElement_Include ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // The location is taken literally, without expansion, and its extension chooses how the file
      // is used.
      if ( !pXmlParser.getAttribute( p_parser, i_data, "location" )
           || !pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
      {
         if ( pStaticTraceImpl.isWarningEnabled() )
            pStaticTraceImpl.warn( TRACE_PREFIX, "Missing location attribute in xj:include" );
         p_parser.skipElementContent( i_data );
         return;
      }

      // .properties and .cfg files are loaded into the imported properties, where later
      // expressions find their keys after the internal variables.
      if ( pFilenameUtil.extensionMatches( p_parser.getText(), i_data[5], i_data[6], ".properties" )
           || pFilenameUtil.extensionMatches( p_parser.getText(), i_data[5], i_data[6], ".cfg" ) )
      {
         String i_location = p_parser.getText().substring( i_data[5], i_data[6] );
         try
         {
            // Relative locations resolve against the URL of the document on top of the stack,
            // which is the one containing this include.
            URL i_url = getCreatorXmlDocument().resolveURL( getCreatorXmlDocument().getURL(), i_location );
            createChildPropertiesDocument( getCreatorXmlDocument(), i_url, i_location );
         }
         catch  (Exception ex )
         {
            if ( pStaticTraceImpl.isErrorEnabled() )
               pStaticTraceImpl.error( TRACE_PREFIX, "Failed to load property file: ", i_location, ex );
         }
      }
      else
         if ( pFilenameUtil.extensionMatches( p_parser.getText(), i_data[5], i_data[6], ".js" ) )
         {
            // A .js file is embedded as a comment, with its text unexpanded on lines of its own.
            String i_location = p_parser.getText().substring( i_data[5], i_data[6] );
            try
            {
               URL i_url = getCreatorXmlDocument().resolveURL( getCreatorXmlDocument().getURL(), i_location );
               CharSequence i_is = createChildTextDocument( getCreatorXmlDocument(), i_url );
               if ( i_is != null )
               {
                  createChildrenComment( p_object, i_is, true );
               }
            }
            catch  (Exception ex )
            {
               if ( pStaticTraceImpl.isErrorEnabled() )
                  pStaticTraceImpl.error( TRACE_PREFIX, "Failed to load javascript file: ", i_location, ex );
            }
         }
         else
            if ( pFilenameUtil.extensionMatches( p_parser.getText(), i_data[5], i_data[6], ".css" ) )
            {
               // A .css file is written after a newline; into a plain StringBuilder it passes
               // through pHTMLUtil.appendHTML.
               String i_location = p_parser.getText().substring( i_data[5], i_data[6] );
               try
               {
                  URL i_url = getCreatorXmlDocument().resolveURL( getCreatorXmlDocument().getURL(), i_location );
                  CharSequence i_is = createChildTextDocument( getCreatorXmlDocument(), i_url );
                  if ( i_is != null )
                  {
                     if ( p_object instanceof pHTMLUtil.pStringBuilder )
                     {
                        ( (pHTMLUtil.pStringBuilder)p_object ).append( '\n', false );
                        ( (pHTMLUtil.pStringBuilder)p_object ).append( i_is );
                     }
                     else
                        if ( p_object instanceof StringBuilder )
                        {
                           ( (StringBuilder)p_object ).append( '\n' );
                           pHTMLUtil.appendHTML(
                              (StringBuilder)p_object,
                              i_is,
                              0,
                              i_is.length() );
                        }
                  }
               }
               catch  (Exception ex )
               {
                  if ( pStaticTraceImpl.isErrorEnabled() )
                     pStaticTraceImpl.error( TRACE_PREFIX, "Failed to load css file: ", i_location, ex );
               }
            }
            else
            {
               // Any other extension is treated as an XML document. The children attribute, false
               // by default, chooses which top-level events of it are processed, as described in
               // include.
               String i_location = p_parser.getText().substring( i_data[5], i_data[6] );
               include(
                  p_object,
                  i_location,
                  parseBooleanAttribute( p_parser, "children", false ) );
            }

      // Load failures are logged rather than thrown, so the include's own content is consumed here
      // in every case.
      p_parser.skipElementContent( i_data );
   }

   /**
    * Produces no output; the xj:comment element and everything in it are consumed.
    */
   private void createChildrenElement_Comment ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // Ignore: the comment's children are skipped
      p_parser.skipElementContent( i_data );
   }

   /**
    * Evaluates the test condition. Expressions containing '=' or '!=' compare both
    * sides, any other value is converted to a boolean.
    */
   private boolean evalTest ( String p_test, int p_start, int p_end )
   {
      // Trims the raw test, unescapes entities and expands the result. When unescapeHtml3 returns
      // something other than the source string itself, that value is expanded; otherwise the
      // trimmed range of the source is.
      int i_start = pString.trimStart( p_test, p_start, p_end );
      int i_end = pString.trimEnd( p_test, p_start, p_end );
      CharSequence i_unescape = pHTMLUtil.unescapeHtml3( p_test, i_start, i_end, getSubString() );
      Object i_ovalue = i_unescape != p_test
         ? i_sresolver.expand( i_unescape )
         : i_sresolver.expand( p_test, i_start, i_end );
      String i_svalue = pString.valueOf( i_ovalue, (String)null );
      if ( i_svalue != null )
      {
         // The operator is searched in the expanded text. Only the first '=' counts, and it must
         // be at index 2 or later, so 'a=a' (index 1) is not compared but converted to a boolean
         // as a whole.
         int i_pos = i_svalue.indexOf( '=' );
         if ( i_pos > 1 )
         {
            // '!=': sides of different lengths are always unequal. 'a!=b' has '=' at index 2 and
            // one character on each side, so 'a' and 'b' are compared and the result is true.
            if ( i_svalue.charAt( i_pos - 1 ) == '!' )
            {
               if ( i_pos - 1 == i_svalue.length() - i_pos - 1 )
               {
                  return !i_svalue.regionMatches( 0, i_svalue, i_pos + 1, i_pos - 1 );
               }
               return true;
            }

            // '=': 'abc=abc' has '=' at index 3 and three characters on the right, so the regions
            // are compared and match. Sides are not trimmed, so 'a = a' compares 'a ' with ' a'
            // and fails.
            if ( i_pos == i_svalue.length() - i_pos - 1 )
            {
               return i_svalue.regionMatches( 0, i_svalue, i_pos + 1, i_pos );
            }
            return false;
         }
      }
      // Values without a usable '=' go to pBooleanUtil.convert with false as default, which also
      // covers a null expansion.
      return pBooleanUtil.convert( i_ovalue, false );
   }

   private boolean createChildrenElement_Choose ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      if ( !p_parser.hasChildren() )
         return true;

      // Reads the children of xj:choose; text, comments and nested closing tags are passed over.
      int i_level = p_parser.getLevel();
      while ( p_parser.nextElement( i_data ) != null )
      {
         if ( pXmlParser.isClosingElement( i_data ) && p_parser.getLevel() == i_level )
            return true;

         if ( !pXmlParser.isElement( i_data ) )
            continue;

         int i_level2 = p_parser.getLevel();

         // The first xj:when whose test holds, or the first xj:otherwise reached, has its children
         // written. The rest of the choose is then consumed up to its closing tag, so at most one
         // branch runs, and a branch placed after an otherwise is never reached.
         if ( pXmlParser.elementNamespaceEquals( p_parser, i_data, NAMESPACE_URI ) )
         {
            if ( pXmlParser.elementLocalNameEquals( p_parser, i_data, "when" ) )
            {
               if ( pXmlParser.getAttribute( p_parser, i_data, "test" )
                    && pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
               {
                  if ( evalTest( p_parser.getText(), i_data[5], i_data[6] ) )
                  {
                     if ( !createChildren( p_object, p_parser, true ) )
                     {
                        p_parser.skipElementContent( i_data, i_level );
                        return false;
                     }
                     p_parser.skipElementContent( i_data, i_level );
                     return true;
                  }
               }
               // A when without a usable test, or with a false one, is consumed up to its own
               // level, and the search goes on.
               p_parser.skipElementContent( i_data, i_level2 );
            }

            if ( pXmlParser.elementLocalNameEquals( p_parser, i_data, "otherwise" ) )
            {
               // otherwise has no test.
               if ( !createChildren( p_object, p_parser, true ) )
               {
                  p_parser.skipElementContent( i_data, i_level );
                  return false;
               }
               p_parser.skipElementContent( i_data, i_level );
               return true;
            }
         }
      }
      return true;
   }

   /**
    * Returns the first non-empty expanded text value of the current element.
    */
   private String parseValue ( pXmlParser p_parser ) throws ParseException
   {
      // Stays null: the method returns either the first usable text or null.
      String i_result = null;

      // Text at any depth inside the element is considered, since only a closing tag at this level
      // ends the search. Blank texts, and texts expanding to null or blank, are passed over. After
      // a match the rest of the element is consumed, so callers need not skip it.
      int i_level = p_parser.getLevel();
      while ( p_parser.nextElement( i_data ) != null )
      {
         if ( pXmlParser.isClosingElement( i_data ) && p_parser.getLevel() == i_level )
            return i_result;

         if ( !pXmlParser.isText( i_data ) || !pString.isValid( p_parser.getText(), i_data[1], i_data[2] ) )
            continue;

         int i_start = pString.trimStart( p_parser.getText(), i_data[1], i_data[2] );
         int i_end = pString.trimEnd( p_parser.getText(), i_data[1], i_data[2] );

         Object i_ovalue = null;

         if ( pXmlParser.isEscaped( i_data ) )
         {
            CharSequence i_unescape = pHTMLUtil.unescapeHtml3( p_parser.getText(), i_start, i_end, getSubString() );
            i_ovalue = i_sresolver.expand( i_unescape );
         }
         else
         {
            i_ovalue = i_sresolver.expand( p_parser.getText(), i_start, i_end );
         }

         if ( i_ovalue != null )
         {
            String i_value = pString.valueOf( i_ovalue, "" );
            if ( pString.isValid( i_value ) )
            {
               p_parser.skipElementContent( i_data, i_level );
               return i_value;
            }
         }
      }

      return i_result;
   }

   private void createChildrenElement_ParseHTML ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // parseValue consumes the element, so no skip follows. No usable text means nothing is
      // written.
      String i_value = parseValue( p_parser );

      if ( !pString.isValid( i_value ) )
         return;

      try
      {
         // The value is converted by HTMLtoXHTML and parsed as a document of its own.
         // createChildren runs with features off, so processing elements inside the value are not
         // executed.
         pXmlParser i_parser = new pXmlParser( new pXmlParser.pXmlParserSource( HTMLtoXHTML( i_value ) ) );

         while ( i_parser.nextElement( i_data ) != null )
         {
            createChildren( p_object, i_parser, false );
         }
      }
      catch ( ParseException ex )
      {
         // Parse errors are logged; the output keeps whatever was written before the error.
         if ( pStaticTraceImpl.isErrorEnabled() )
            pStaticTraceImpl.error( TRACE_PREFIX, "Failed to parse XHTML ", i_value, ex );
      }
   }

   private boolean createChildrenElement_If ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // An element without children writes nothing and has nothing to consume.
      if ( !p_parser.hasChildren() )
         return true;

      int i_level = p_parser.getLevel();
      // Children are written only when a non-blank test evaluates to true; a missing test writes
      // nothing. An abort from the children returns false without consuming the rest.
      if ( pXmlParser.getAttribute( p_parser, i_data, "test" )
           && pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
         if ( evalTest( p_parser.getText(), i_data[5], i_data[6] ) )
            if ( !createChildren( p_object, p_parser, true ) )
               return false;

      // Consumes whatever remains up to the closing tag at this level.
      p_parser.skipElementContent( i_data, i_level );
      return true;
   }

   private boolean createChildrenElement_IfNot ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      if ( !p_parser.hasChildren() )
         return true;

      int i_level = p_parser.getLevel();

      // Same as xj:if with the test inverted; a missing or blank test still writes nothing.
      if ( pXmlParser.getAttribute( p_parser, i_data, "test" )
           && pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
         if ( !evalTest( p_parser.getText(), i_data[5], i_data[6] ) )
            if ( !createChildren( p_object, p_parser, true ) )
               return false;
      p_parser.skipElementContent( i_data, i_level );
      return true;
   }

   private boolean createChildrenElement_IfEmpty ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      if ( !p_parser.hasChildren() && !createChildren( p_object, p_parser, true ) )
         return false;

      // Consumes the element so the caller's loop does not write its content.
      p_parser.skipElementContent( i_data );
      return true;
   }

   private boolean createChildrenElement_IfNotEmpty ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // No attribute is read: any children are written unconditionally.
      if ( !p_parser.hasChildren() )
         return true;

      if ( !createChildren( p_object, p_parser, true ) )
         return false;

      p_parser.skipElementContent( i_data );
      return true;
   }

   private String parseAttribute ( pXmlParser p_parser, String p_name, boolean p_expand ) throws ParseException
   {
      // Returns null for a missing or blank attribute. Without p_expand, the raw value range is
      // returned untrimmed and unexpanded. With it, the value is trimmed, unescaped if marked
      // escaped, and expanded, and null is returned when the result is blank.
      if ( pXmlParser.getAttribute( p_parser, i_data, p_name )
           && pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
      {
         if ( p_expand )
         {
            int i_start = pString.trimStart( p_parser.getText(), i_data[5], i_data[6] );
            int i_end = pString.trimEnd( p_parser.getText(), i_data[5], i_data[6] );
            if ( pXmlParser.isEscaped( i_data ) )
            {
               CharSequence i_unescape = pHTMLUtil.unescapeHtml3( p_parser.getText(), i_start, i_end, getSubString() );
               String i_value = pString.valueOf( i_sresolver.expand( i_unescape ), (String)null );
               if ( pString.isValid( i_value ) )
                  return i_value;
            }
            else
            {
               String i_value = pString.valueOf( i_sresolver.expand( p_parser.getText(), i_start, i_end ), (String)null );
               if ( pString.isValid( i_value ) )
                  return i_value;
            }
            return null;
         }
         return p_parser.getText().substring( i_data[5], i_data[6] );
      }
      return null;
   }

   /**
    * Parses the attribute value as boolean 'xml' value or returns the default value.
    */
   private boolean parseBooleanAttribute ( pXmlParser p_parser, String p_name, boolean p_default )
      throws ParseException
   {
      // A missing attribute gives the default. A present one, even a blank one, goes to
      // pBooleanUtil.convert with the same default.
      return pXmlParser.getAttribute( p_parser, i_data, p_name )
         ? pBooleanUtil.convert( p_parser.getText(), i_data[5], i_data[6], p_default )
         : p_default;
   }

   private Object expandAttribute ( pXmlParser p_parser, String p_name )
      throws ParseException
   {
      // Like parseAttribute with expansion, but the expanded object is returned as it is, so a
      // list or array can be stored by xj:variable and later iterated by for-each.
      if ( pXmlParser.getAttribute( p_parser, i_data, p_name )
           && pString.isValid( p_parser.getText(), i_data[5], i_data[6] ) )
      {
         int i_start = pString.trimStart( p_parser.getText(), i_data[5], i_data[6] );
         int i_end = pString.trimEnd( p_parser.getText(), i_data[5], i_data[6] );

         if ( pXmlParser.isEscaped( i_data ) )
         {
            CharSequence i_unescape = pHTMLUtil.unescapeHtml3( p_parser.getText(), i_start, i_end, getSubString() );
            return i_sresolver.expand( i_unescape );
         }
         return i_sresolver.expand( p_parser.getText(), i_start, i_end );
      }
      return null;
   }

   /**
    * Defines an internal variable from the 'name' and 'select' attributes.
    */
   private void createChildrenElement_Variable ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      try
      {
         // The name is taken literally. A missing select leaves the variable unchanged. A blank
         // select stores null, which pMyHashMap.get treats as absent, so the name falls through to
         // properties, context keys and user maps.
         String i_name = parseAttribute( p_parser, "name", false );
         if ( !pString.isValid( i_name ) )
            return;
         if ( !pXmlParser.getAttribute( p_parser, i_data, "select" ) )
            return;
         // Variables go into the single internal map and are not scoped to the element: a value
         // set inside a for-each pass stays visible after the loop and in later runs of this
         // instance.
         addInternalVariable( i_name, expandAttribute( p_parser, "select" ) );
      }
      finally
      {
         // The finally block consumes the element on every return path, including the early ones.
         p_parser.skipElementContent( i_data );
      }
   }

   /**
    * Appends the expanded text value of the element on a new line.
    */
   private void createChildrenElement_Text ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      // parseValue has already expanded the value and consumed the element.
      String i_value = parseValue( p_parser );

      if ( !pString.isValid( i_value ) )
         return;

      // A StringBuilder gets a newline and then the value through pHTMLUtil.appendHTML.
      if ( p_object instanceof StringBuilder )
      {
         ( (StringBuilder)p_object ).append( '\n' );
         pHTMLUtil.appendHTML( (StringBuilder)p_object, i_value, 0, i_value.length() );
      }
      else
         if ( p_object instanceof pHTMLUtil.pStringBuilder )
         {
            // For a pStringBuilder, the already expanded value is passed through the resolver once
            // more. A newline is inserted before the new content only if something was appended.
            int i_len = ( (pHTMLUtil.pStringBuilder)p_object ).length();
            i_sresolver.append( ( (pAppendable)p_object ), i_value );

            if ( ( (pHTMLUtil.pStringBuilder)p_object ).length() > i_len )
               ( (pHTMLUtil.pStringBuilder)p_object ).insert( i_len, '\n', false );
         }
   }

   /**
    * Appends each line of the element value followed by a &lt;br/&gt;.
    */
   private void createChildrenElement_FormatHTML ( Object p_object, pXmlParser p_parser )
      throws ParseException
   {
      String i_value = parseValue( p_parser );

      if ( !pString.isValid( i_value ) )
         return;

      // A local array shadows the field, so the tokenizer's state stays apart from the parser
      // positions in i_data.
      int i_data[] = new int[3];
      // Each line of the value is written followed by '<br/>', so two lines give two line breaks.
      // The StringBuilder branch sends each line through pHTMLUtil.appendHTML.
      while ( pStringTokenizer.nextSubstring( i_value, '\n', i_data, true ) )
      {
         if ( p_object instanceof StringBuilder )
         {
            pHTMLUtil.appendHTML( (StringBuilder)p_object, i_value, i_data[1], i_data[2] );
            ( (StringBuilder)p_object ).append( "<br/>" );
         }
         else
            if ( p_object instanceof pHTMLUtil.pStringBuilder )
            {
               ( (pHTMLUtil.pStringBuilder)p_object ).append( i_value, i_data[1], i_data[2] );
               ( (pHTMLUtil.pStringBuilder)p_object ).append( "<br/>", false );
            }
      }
   }

   private void addInternalVariable ( String p_name, Object p_value )
   {
      // Ensures the internal map exists before it is used.
      getAllVariables();
      m_data_variables_internal.put( p_name, p_value );
   }

   protected void addInternalVariable ( Properties p_props )
   {
      getAllVariables();
      // Properties added here are searched after the internal entries, in the order they were
      // added.
      m_data_variables_internal.addImportedProperties( p_props );
   }

   private void createElementValue ( Object p_out, pXmlParser p_parser )
   {
      //
      // Text values are trimmed; a leading space or tab is kept
      // as a single space.
      //
      String i_text = p_parser.getText();
      // Computed on the untrimmed range, before validation; only a space or tab at the very start
      // counts. '  Hello ' is written as ' Hello' into a pStringBuilder, while text starting with
      // a newline gets no space. A StringBuilder never receives the space.
      boolean i_space = i_data[2] - i_data[1] > 0
                        && ( i_text.charAt( i_data[1] ) == ' ' || i_text.charAt( i_data[1] ) == '\t' );
      // Blank text writes nothing.
      if ( !pString.isValid( i_text, i_data[1], i_data[2] ) )
         return;

      int i_start = pString.trimStart( i_text, i_data[1], i_data[2] );
      int i_end = pString.trimEnd( i_text, i_data[1], i_data[2] );
      // Escaped text with an expression has its unescaped copy expanded, and a null result writes
      // nothing. Without an expression, the pStringBuilder gets the source range as written and
      // the StringBuilder gets the unescaped text.
      if ( pXmlParser.isEscaped( i_data ) )
      {
         CharSequence i_unescape = pHTMLUtil.unescapeHtml3( p_parser.getText(), i_start, i_end, getSubString() );
         if ( pAbstractStringResolver.mustExpand( i_unescape, 0, i_unescape.length() ) )
         {
            String i_value = pString.valueOf( i_sresolver.expand( i_unescape ), (String)null );
            if ( i_value != null )
            {
               if ( p_out instanceof pHTMLUtil.pStringBuilder )
               {
                  if ( i_space )
                     ( (pHTMLUtil.pStringBuilder)p_out ).append( ' ' );
                  ( (pHTMLUtil.pStringBuilder)p_out ).append( i_value );
               }
               else
                  if ( p_out instanceof StringBuilder )
                  {
                     ( (StringBuilder)p_out ).append( i_value );
                  }
            }
         }
         else
         {
            if ( p_out instanceof pHTMLUtil.pStringBuilder )
            {
               if ( i_space )
                  ( (pHTMLUtil.pStringBuilder)p_out ).append( ' ' );
               ( (pHTMLUtil.pStringBuilder)p_out ).append( i_text, i_start, i_end, false );
            }
            else
               if ( p_out instanceof StringBuilder )
               {
                  ( (StringBuilder)p_out ).append( i_unescape );
               }
         }
      }
      else
         if ( pAbstractStringResolver.mustExpand( p_parser.getText(), i_start, i_end ) )
         {
            // Unescaped text with an expression: the pStringBuilder streams the expansion through
            // the resolver, while the other output expands to a String first and writes nothing
            // for null.
            if ( p_out instanceof pHTMLUtil.pStringBuilder )
            {
               if ( i_space )
                  ( (pHTMLUtil.pStringBuilder)p_out ).append( ' ' );
               i_sresolver.append( (pAppendable)p_out, i_text, i_start, i_end );
            }
            else
            {
               String i_value = pString.valueOf( i_sresolver.expand( i_text, i_start, i_end ), null );
               if ( i_value != null )
                  ( (StringBuilder)p_out ).append( i_value );
            }
         }
         else
         {
            // Plain text is copied trimmed.
            if ( p_out instanceof pHTMLUtil.pStringBuilder )
            {
               if ( i_space )
                  ( (pHTMLUtil.pStringBuilder)p_out ).append( ' ' );
               ( (pHTMLUtil.pStringBuilder)p_out ).append( i_text, i_start, i_end, false );
            }
            else
               if ( p_out instanceof StringBuilder )
               {
                  ( (StringBuilder)p_out ).append( p_parser.getText(), i_start, i_end );
               }
         }
   }

   private void forEach ( Object p_object, pXmlParser p_parser, int p_select_start, int p_select_end, int i_min, int i_max )
      throws ParseException
   {
      // The select expression is trimmed and expanded; the type of its result chooses how forEach
      // iterates.
      Object i_ovalue = i_sresolver.expand(
         p_parser.getText(),
         pString.trimStart( p_parser.getText(), p_select_start, p_select_end ),
         pString.trimEnd( p_parser.getText(), p_select_start, p_select_end ) );
      forEach( p_object, p_parser, i_ovalue, i_min, i_max );
   }

   private void initForEachStack ()
   {
      // The stacks are created on first use and then kept for the instance.
      if ( m_data_stack_foreach_count == null )
         m_data_stack_foreach_count = new pStackUtil.pSmallIntStack();
      if ( m_data_stack_foreach_position == null )
         m_data_stack_foreach_position = new pStackUtil.pSmallIntStack();
   }

   private void forEach ( Object p_object, pXmlParser p_parser, Object i_ovalue, int i_min, int i_max )
      throws ParseException
   {
      // An inverted window drops both limits; for example, min 3 with max 2 iterates everything.
      // Without a max (-1) the min stays.
      if ( i_max > -1 && i_max < i_min )
      {
         i_max = i_min = -1;
      }

      // A pSimpleList is replaced by its object list before the type checks.
      if ( i_ovalue instanceof pSimpleList )
         i_ovalue = ( (pSimpleList)i_ovalue ).getObjectList();

      // A null selection iterates nothing.
      if ( i_ovalue == null )
         return;

      if ( i_ovalue.getClass().isArray() )
      {
         // Arrays: the size is capped by max-position, and the capped size is pushed as this.count
         // and bounds the last item. For an array of 5 with min 2 and max 4, the size is 4 and
         // indexes 1 to 3 run at positions 2, 3 and 4, with first being element 0 and last element
         // 3. A max of 0 without a min gives size 0, so nothing runs.
         int i_size = Array.getLength( i_ovalue );
         if ( i_max > -1 )
            i_size = Math.min( i_size, i_max );
         if ( i_size > 0 )
         {
            initForEachStack();
            m_data_stack_foreach_count.push( i_size );
            pStackObject_ForEach i_foreach = null;
            // Position is index plus one, so items skipped before min-position still count.
            for ( int i = i_min > 0 ? i_min - 1 : 0; i < i_size; i++ )
            {
               m_data_stack_foreach_position.push( i + 1 );
               if ( i_foreach == null )
                  i_foreach = new pStackObject_ForEach( Array.get( i_ovalue, 0 ), Array.get( i_ovalue, i_size - 1 ) );
               i_foreach.init(
                  i > 0
                     ? Array.get( i_ovalue, i - 1 )
                     : null,
                  Array.get( i_ovalue, i ),
                  i + 1 < i_size
                     ? Array.get( i_ovalue, i + 1 )
                     : null );
               // A false result, as from an xj:break directly in the body, ends the loop. The
               // position is popped first, so the stacks stay paired.
               boolean i_continue = forEachImpl( p_object, p_parser, i_foreach );
               m_data_stack_foreach_position.pop();
               if ( !i_continue )
                  break;
            }
            m_data_stack_foreach_count.pop();
         }
      }
      else
         if ( i_ovalue instanceof pSimpleList )
         {
            forEach( p_object, p_parser, ( (pSimpleList)i_ovalue ).getObjectList(), i_min, i_max );
         }
         else
            if ( i_ovalue instanceof List<?> )
            {
               // Lists: this.count and last use the full size, and a max-position below 1 means no
               // upper limit. A list a, b, c, d with max 2 runs a and b at positions 1 and 2, and
               // at b the next item is still c.
               List<?> i_list = (List<?>)i_ovalue;
               if ( i_list.size() > 0 )
               {
                  initForEachStack();
                  m_data_stack_foreach_count.push( i_list.size() );
                  pStackObject_ForEach i_foreach = null;
                  for ( int i = i_min >= 1 ? i_min - 1 : 0; i < ( i_max >= 1 ? Math.min( i_max, i_list.size() ) : i_list.size() ); i++ )
                  {
                     m_data_stack_foreach_position.push( i + 1 );
                     if ( i_foreach == null )
                     {
                        i_foreach = new pStackObject_ForEach( i_list.get( 0 ), i_list.get( i_list.size() - 1 ) );
                     }
                     i_foreach.init(
                        i > 0
                           ? i_list.get( i - 1 )
                           : null,
                        i_list.get( i ),
                        i + 1 < i_list.size()
                           ? i_list.get( i + 1 )
                           : null );
                     boolean i_continue = forEachImpl( p_object, p_parser, i_foreach );
                     m_data_stack_foreach_position.pop();
                     if ( !i_continue )
                        break;
                  }
                  m_data_stack_foreach_count.pop();
               }
            }
            else
               if ( i_ovalue instanceof pListUtil.pReadOnlyList<?> )
               {
                  // Read-only lists iterate exactly like List.
                  pListUtil.pReadOnlyList<?> i_list = (pListUtil.pReadOnlyList<?>)i_ovalue;
                  if ( i_list.size() > 0 )
                  {
                     initForEachStack();
                     m_data_stack_foreach_count.push( i_list.size() );
                     pStackObject_ForEach i_foreach = null;
                     for ( int i = i_min >= 1 ? i_min - 1 : 0; i < ( i_max >= 1 ? Math.min( i_max, i_list.size() ) : i_list.size() ); i++ )
                     {
                        m_data_stack_foreach_position.push( i + 1 );
                        if ( i_foreach == null )
                        {
                           i_foreach = new pStackObject_ForEach( i_list.get( 0 ), i_list.get( i_list.size() - 1 ) );
                        }
                        i_foreach.init(
                           i > 0
                              ? i_list.get( i - 1 )
                              : null,
                           i_list.get( i ),
                           i + 1 < i_list.size()
                              ? i_list.get( i + 1 )
                              : null );
                        boolean i_continue = forEachImpl( p_object, p_parser, i_foreach );
                        m_data_stack_foreach_position.pop();
                        if ( !i_continue )
                           break;
                     }
                     m_data_stack_foreach_count.pop();
                  }
               }
               else
                  if ( i_ovalue instanceof Collection<?> )
                  {
                     // Other collections are copied to an array once, so items come in the
                     // collection's iteration order and are indexed by that array.
                     Collection<?> i_list = (Collection<?>)i_ovalue;
                     if ( i_list.size() > 0 )
                     {
                        initForEachStack();
                        m_data_stack_foreach_count.push( i_list.size() );
                        Object[] i_array = i_list.toArray();
                        pStackObject_ForEach i_foreach = null;
                        for ( int i = i_min >= 1 ? i_min - 1 : 0; i < ( i_max >= 1 ? Math.min( i_max, i_list.size() ) : i_list.size() ); i++ )
                        {
                           m_data_stack_foreach_position.push( i + 1 );
                           if ( i_foreach == null )
                           {
                              i_foreach = new pStackObject_ForEach( i_array[0], i_array[i_list.size() - 1] );
                           }
                           i_foreach.init(
                              i > 0
                                 ? i_array[i - 1]
                                 : null,
                              i_array[i],
                              i + 1 < i_list.size()
                                 ? i_array[i + 1]
                                 : null );
                           boolean i_continue = forEachImpl( p_object, p_parser, i_foreach );
                           m_data_stack_foreach_position.pop();
                           if ( !i_continue )
                              break;
                        }
                        m_data_stack_foreach_count.pop();
                     }
                  }
                  else
                     if ( i_ovalue instanceof StringTokenizer )
                     {
                        // StringTokenizer: min and max are ignored, and only the current token is
                        // set, with first, last, prev and next null. The count comes from
                        // countTokens before iteration, while blank tokens are skipped without
                        // taking a position, so this.count can exceed the last position.
                        StringTokenizer i_st = (StringTokenizer)i_ovalue;
                        if ( i_st.hasMoreTokens() )
                        {
                           initForEachStack();
                           int i = 0;
                           pStackObject_ForEach i_foreach = null;
                           m_data_stack_foreach_count.push( i_st.countTokens() );
                           while ( i_st.hasMoreTokens() )
                           {
                              String i_token = i_st.nextToken();
                              if ( !pString.isValid( i_token ) )
                                 continue;

                              m_data_stack_foreach_position.push( i + 1 );
                              if ( i_foreach == null )
                                 i_foreach = new pStackObject_ForEach( null, null );
                              i_foreach.init( null, i_token, null );
                              boolean i_continue = forEachImpl( p_object, p_parser, i_foreach );
                              m_data_stack_foreach_position.pop();
                              i++;
                              if ( !i_continue )
                                 break;
                           }
                           m_data_stack_foreach_count.pop();
                        }
                     }
                     else
                        if ( i_ovalue instanceof CharSequence )
                        {
                           // A character sequence is split at the first character of the expanded
                           // sep attribute. Without a sep nothing is iterated, so a plain string
                           // selection never runs the body.
                           String i_value = i_ovalue.toString();
                           if ( pString.isValid( i_value ) )
                           {
                              String i_sep = parseAttribute( p_parser, "sep", true );
                              if ( pString.isValid( i_sep ) )
                              {
                                 // trim is expanded by parseAttribute and once more here before
                                 // conversion as an XML boolean; it defaults to false.
                                 String i_otrim = parseAttribute( p_parser, "trim", true );
                                 boolean i_trim = pString.isValid( i_otrim )
                                    ? pBooleanUtil.convertXMLvalue( i_sresolver.expand( i_otrim ), false )
                                    : false;
                                 initForEachStack();
                                 // The count is taken with the same tokenizer used below, trimming
                                 // or not.
                                 m_data_stack_foreach_count.push( i_trim
                                    ? pStringTrimTokenizer.countTokens( i_value, i_sep.charAt( 0 ) )
                                    : pStringTokenizer.countTokens( i_value, i_sep.charAt( 0 ) ) );
                                 pStackObject_ForEach i_foreach = null;
                                 int i = 0;
                                 // The tokenizer state is held in a local array that shadows the
                                 // parser positions field.
                                 int[] i_data = pStringTrimTokenizer.nextSubstringData();
                                 while ( i_trim
                                    ? pStringTrimTokenizer.nextSubstring( i_value, i_sep.charAt( 0 ), i_data )
                                    : pStringTokenizer.nextSubstring( i_value, i_sep.charAt( 0 ), i_data, false ) )
                                 {
                                    // Tokens before min-position are skipped but counted, and the
                                    // loop stops once the index reaches max-position. 'a,b,c,d'
                                    // with sep ',', min 2 and max 3 runs 'b' at position 2 and 'c'
                                    // at position 3, then stops at index 3.
                                    if ( !( i_min >= 1 && i + 1 < i_min ) )
                                    {
                                       if ( i_max >= 1 && i >= i_max )
                                          break;

                                       m_data_stack_foreach_position.push( i + 1 );
                                       if ( i_foreach == null )
                                          i_foreach = new pStackObject_ForEach( null, null );
                                       i_foreach.init( null, i_value.substring( i_data[1], i_data[2] ), null );
                                       boolean i_continue = forEachImpl( p_object, p_parser, i_foreach );
                                       m_data_stack_foreach_position.pop();
                                       if ( !i_continue )
                                          break;
                                    }
                                    i++;
                                 }
                                 m_data_stack_foreach_count.pop();
                              }
                           }
                        }
   }

   /**
    * Processes the element children once for the argument item.
    *
    * @return false if the loop should stop.
    */
   private boolean forEachImpl ( Object p_object, pXmlParser p_parser, Object p_child )
      throws ParseException
   {
      // Start of the body, restored after each pass so the next item replays the same children.
      int i_start = p_parser.startIndex();
      // The holder goes onto both stacks. The finally block pops them even when processing throws,
      // so lookups after an error do not see a stale item.
      m_data_stack_default.push( p_child );
      m_data_stack_user.push( p_child );
      boolean i_continue;
      try
      {
         i_continue = createChildren( p_object, p_parser, true );
      }
      finally
      {
         m_data_stack_user.pop();
         m_data_stack_default.pop();
      }
      // The rewind happens only on normal completion; the caller then consumes the element once.
      p_parser.rewindTo( i_start );
      return i_continue;
   }

   /**
    * Loads the properties file at the argument URL into the internal variables.
    */
   protected void createChildPropertiesDocument (
      pXmlDocumentLocation p_parent,
      URL p_url,
      String p_location
   )
      throws IOException
   {
      try
      {
         // A location that maps to no file gives null and loads nothing.
         InputStream i_is = createChildDocument( p_parent, p_url );
         if ( i_is != null )
         {
            try
            {
               Properties i_props = new Properties();
               pPropertiesUtil.load( i_props, i_is );
               // The loaded keys become visible to expressions from this point on.
               addInternalVariable( i_props );
            }
            finally
            {
               // The stream is closed whether loading succeeds or not.
               pCloseableUtil.close( i_is, p_location );
            }
         }
      }
      catch ( Exception ex )
      {
         // Any failure is logged as a warning and not rethrown, so the caller's error handling
         // does not see it.
         if ( pStaticTraceImpl.isWarningEnabled() )
            pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to load property file: ", p_url.toString(), ": ", ex.getMessage() );
      }
   }

   protected InputStream createChildDocument (
      pXmlDocumentLocation p_parent,
      URL p_url
   )
      throws SAXException, IOException, ParserConfigurationException
   {
      File i_file = null;

      try
      {
         try
         {
            // Only URLs that pURLUtil.getFile maps to a file can be opened. The caller owns the
            // returned stream and must close it.
            i_file = pURLUtil.getFile( p_url );
         }
         catch ( pUnsupportedEncodingException ex )
         {
            if ( pStaticTraceImpl.isErrorEnabled() )
               pStaticTraceImpl.error( TRACE_PREFIX, "Failed to create child file document URL: ", p_url.toString(), ex );
         }
         if ( i_file == null )
            return null;
         return new FileInputStream( i_file );
      }
      catch ( IOException ex )
      {
         // An open failure is logged with the file path, and null is returned.
         if ( pStaticTraceImpl.isWarningEnabled() )
            pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to load file: ", i_file.getAbsolutePath(), ": ", ex.getMessage() );
      }
      return null;
   }

   /**
    * Reads the text file at the argument URL.
    */
   protected CharSequence createChildTextDocument (
      pXmlDocumentLocation p_parent,
      URL p_url
   )
      throws SAXException, IOException, ParserConfigurationException
   {
      File i_file = null;

      try
      {
         try
         {
            i_file = pURLUtil.getFile( p_url );
         }
         catch ( pUnsupportedEncodingException ex )
         {
            if ( pStaticTraceImpl.isErrorEnabled() )
               pStaticTraceImpl.error( TRACE_PREFIX, "Failed to create child text file document URL: ", p_url.toString(), ex );
         }
         if ( i_file == null )
         {
            return null;
         }
         // The whole file is read into memory as one text.
         return pUnix.readTextFile( i_file );
      }
      catch ( IOException ex )
      {
         if ( pStaticTraceImpl.isWarningEnabled() )
            pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to load text file: ", i_file.getAbsolutePath(), ": ", ex.getMessage() );
      }
      return null;
   }

   /**
    * Creates the document location of an included XML document.
    */
   protected pXmlDocumentLocation createChildXmlDocument (
      pXmlDocumentLocation p_parent,
      URL p_url
   )
      throws SAXException, IOException, ParserConfigurationException
   {
      // The child location uses the parent's URL resolver, so nested includes resolve the same
      // way.
      return new pXmlDocumentLocation( p_parent.getURLResolver(), p_url );
   }

   private void include ( Object p_object, String p_location, boolean p_children )
   {
      // A blank location includes nothing.
      if ( pString.isValid( p_location ) )
      {
         //
         // Search the child location.
         //
         URL i_url = null;
         boolean i_pop = false;
         try
         {
            // Resolved against the including document; pushing the child afterwards makes it the
            // base for includes inside it.
            i_url = getCreatorXmlDocument().resolveURL( getCreatorXmlDocument().getURL(), p_location );
            pXmlDocumentLocation i_doc = createChildXmlDocument( getCreatorXmlDocument(), i_url );
            m_data_stack_document.push( i_doc );
            // Records that a push happened, so the finally block pops only what this call pushed.
            i_pop = true;
            pXmlParser i_parser = new pXmlParser( new pXmlParser.pXmlParserSource( i_doc ) );
            i_parser.getSource().setBasename( pFilenameUtil.basename( p_location ) );

            // With children true, only element events at the top level start processing, so
            // top-level text and comments of the included file are dropped; with false, every
            // top-level event is passed to createChildren.
            if ( p_children )
            {
               while ( i_parser.nextElement( i_data ) != null )
               {
                  if ( pXmlParser.isElement( i_data ) )
                     createChildren( p_object, i_parser, true );
               }
            }
            else
            {
               while ( i_parser.nextElement( i_data ) != null )
               {
                  createChildren( p_object, i_parser, true );
               }
            }
         }
         catch ( MalformedURLException ex )
         {
            // Failures are logged as warnings and not rethrown, so the surrounding output goes on
            // without the included content.
            if ( pStaticTraceImpl.isWarningEnabled() )
               pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to create URL for included XML document: ", getCreatorXmlDocument().getURL().toString(), ", location: ", p_location );
         }
         catch ( Exception ex )
         {
            if ( pStaticTraceImpl.isWarningEnabled() )
               pStaticTraceImpl.warn( TRACE_PREFIX, "Failed to include XML document: ", i_url.toString(), ": ", ex.getMessage() );
         }
         finally
         {
            if ( i_pop )
               m_data_stack_document.pop();
         }
      }
   }

   /**
    * The argument can be null.
    */
   public static String isElement ( Node i_node )
   {
      // Returns the local name of an element in NAMESPACE_URI, and null for null, for non-elements
      // and for other namespaces.
      if ( i_node instanceof Element )
      {
         Element i_element = (Element)i_node;
         String i_namespace = i_element.getNamespaceURI();
         if ( i_namespace != null )
         {
            if ( i_namespace.equals( NAMESPACE_URI ) )
               return i_element.getLocalName();
         }
      }

      return null;
   }

   /**
    * Namespace that marks processing elements; elements in any other namespace, or in none, are
    * treated as output content.
    */
   public static final String NAMESPACE_URI = "http://jash.org/pXml/Xml2Java";

   /**
    * Creates the HTML document from the argument template document.
    */
   public pHTMLUtil.pStringBuilder createHtml ( pXmlDocumentLocation p_location )
   {
      // Pushed so relative includes resolve against this document, and popped in the finally
      // block.
      m_data_stack_document.push( p_location );
      try
      {
         pXmlParser p_parser = new pXmlParser( new pXmlParser.pXmlParserSource( p_location ) );
         // Initial capacity 2 * 1024 * 1024 = 2,097,152.
         pHTMLUtil.pStringBuilder i_result = new pHTMLUtil.pStringBuilder( 2 * 1024 * 1024 );
         // The doctype and html element are written here. The template's root element contributes
         // only its content, since createChildren writes the children and not the element it
         // starts from.
         i_result.append( "<!DOCTYPE html>\n<html>", false );
         while ( p_parser.nextElement( i_data ) != null )
            if ( pXmlParser.isElement( i_data ) )
               createChildren( i_result, p_parser, true );
         i_result.append( "</html>", false );
         return i_result;
      }
      catch ( Throwable ex )
      {
         // Any Throwable, including parse errors and exceptions from handlers, is logged and turns
         // into a null result.
         if ( pStaticTraceImpl.isErrorEnabled() )
            pStaticTraceImpl.error( TRACE_PREFIX, "Failed to create HTML: ", p_location.toString(), ex );
         return null;
      }
      finally
      {
         m_data_stack_document.pop();
      }
   }

   public String createText ( pXmlDocumentLocation p_doc )
   {
      m_data_stack_document.push( p_doc );
      try
      {
         // As createHtml, into a plain StringBuilder: no doctype or html element around the text.
         pXmlParser p_parser = new pXmlParser( new pXmlParser.pXmlParserSource( p_doc ) );
         // Plain StringBuilder output: the br/p self-closing, the leading-space rule and the
         // escaping switch of pStringBuilder do not apply.
         StringBuilder i_result = new StringBuilder();
         while ( p_parser.nextElement( i_data ) != null )
            if ( pXmlParser.isElement( i_data ) )
               createChildren( i_result, p_parser, true );
         return i_result.toString();
      }
      catch ( Throwable ex )
      {
         // Failures give null, as in createHtml.
         if ( pStaticTraceImpl.isErrorEnabled() )
            pStaticTraceImpl.error( TRACE_PREFIX, "Failed to generate text document: ", p_doc.getURL().toString(), ex );
         return null;
      }
      finally
      {
         m_data_stack_document.pop();
      }
   }

   private static final pPattern[] HTMLtoXHTML_PATTERNS =
   {
      new pPattern( ">([^<]+)<", "><span>$1</span><" ),
      new pPattern( "<p([^>]*)/>", "<p$1>" ),
      new pPattern( "<p([^>]*)>", "<p$1/>" ),
      new pPattern( "<br([^>]*)/>", "<br$1>" ),
      new pPattern( "<br([^>]*)>", "<br$1/>" ),
      new pPattern( "<hr([^>]*)/>", "<hr$1>" ),
      new pPattern( "<hr([^>]*)>", "<hr$1/>" ),
      new pPattern( "href=\"www\\.", "href=\"http://www." ),
      new pPattern( "<a ", "<a target=\"_blank\" " ),
   };

   /**
    * Converts the argument HTML fragment to XHTML using regular expression replacements.
    */
   public static String HTMLtoXHTML ( String i_html )
   {
      // Capacity allows for the two padding characters.
      pBaseStringBuilder i_sb = new pBaseStringBuilder( i_html.length() + 2 );
      i_sb.append( i_html );
      // Padding places leading and trailing text between '>' and '<', so the span pattern catches
      // it too: 'Hi <b>x</b>' becomes '>Hi <b>x</b><' and then '><span>Hi
      // </span><b><span>x</span></b><'. The argument must be non-empty, since charAt(0) throws on
      // an empty string.
      if ( i_html.charAt( 0 ) != '<' )
         i_sb.insert( 0, '>' );
      if ( i_html.charAt( i_html.length() - 1 ) != '>' && i_html.charAt( i_html.length() - 1 ) != '<' )
         i_sb.append( '<' );
      for ( int i = 0; i < HTMLtoXHTML_PATTERNS.length; i++ )
      {
         pPattern i_pattern = HTMLtoXHTML_PATTERNS[i];
         // Only the first pattern reads the padded builder; each later pattern reads the previous
         // result.
         i_html =
            i_pattern.replaceAll(
               i < 1
                  ? i_sb
                  : i_html );
      }
      // The padding is cut off through s and e, and the range is wrapped in an html element,
      // giving '<html><span>Hi </span><b><span>x</span></b></html>' for the example above.
      int s = 0;
      if ( i_html.charAt( 0 ) == '>' )
         s = 1;
      int e = i_html.length();
      if ( i_html.charAt( i_html.length() - 1 ) == '<' )
         e--;
      return pSubString.concat( i_sb, "<html>", i_html, s, e, "</html>" );
   }

   /**
    * Prints one parser event to standard output for debugging: indentation by level, then either
    * the comment or trimmed text, or the element's level and name followed by its namespace range
    * and attributes.
    */
   public static void xprint ( pXmlParser i_parser, int[] i_data ) throws ParseException
   {
      for ( int i = 0; i < i_parser.getLevel(); i++ )
      {
         System.out.print( " " );
      }
      if ( pXmlParser.isComment( i_data ) )
      {
         System.out.print( "comment: '" );
         System.out.print( i_parser.getText().substring( i_data[1], i_data[2] ) );
         System.out.println( "'" );
      }
      else
         if ( pXmlParser.isText( i_data ) )
         {
            System.out.print( "text: '" );
            System.out.print( pSubString.trimSubstring( i_parser.getText(), i_data[1], i_data[2] ) );
            System.out.println( "'" );
         }
         else
         {
            if ( pXmlParser.isClosingElement( i_data ) )
            {
               System.out.print( i_parser.getLevel() );
               System.out.print( " element: '/" );
               System.out.print( i_parser.getText().substring( i_data[3], i_data[4] ) );
               System.out.println( "'" );
               return;
            }

            System.out.print( i_parser.getLevel() );
            System.out.print( " element: '" );
            System.out.print( i_parser.getText().substring( i_data[3], i_data[4] ) );
            System.out.println( "'" );

            if ( i_data[1] > 0 && i_data[2] > 0 )
            {
               for ( int i = 0; i < i_parser.getLevel(); i++ )
               {
                  System.out.print( " " );
               }
               System.out.print( " namespace: '" );
               System.out.print( i_parser.getText().substring( i_data[1], i_data[2] ) );
               System.out.println( "'" );
            }

            // A separate array keeps the caller's element positions intact while the attributes
            // are listed.
            int[] i_adata = new int[9];
            while ( i_parser.nextAttribute( i_adata ) != null )
            {
               System.out.print( " " );
               System.out.print( i_parser.getText().substring( i_adata[3], i_adata[4] ) );
               System.out.print( " = '" );
               System.out.print( i_parser.getText().substring( i_adata[5], i_adata[6] ) );
               System.out.print( "'" );
            }
            // Rewinding the attributes lets the caller read the same element's attributes again
            // after printing.
            i_parser.rewindAttributes();
            System.out.println( "" );
         }
   }
}
