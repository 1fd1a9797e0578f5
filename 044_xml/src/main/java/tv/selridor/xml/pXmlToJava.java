/*
 * Builds output from an XML template by walking its DOM. Elements in the directive namespace
 * (for-each, if, choose, include, variable and others) steer the walk. Other elements are copied
 * to an output sink (DOM Node, StringBuilder, pHTMLUtil.pStringBuilder or XMLStreamWriter), or
 * become calls to set and add methods found by reflection on a Java target. The entry methods push
 * the source document, then create and createChildren recurse, sending each child element through
 * createChildrenElement. Text, attribute and test values are expanded by a pStringResolver. Its
 * variables, built in getAllVariables, read shared stacks of current objects and loop positions,
 * and each push onto those stacks is paired with a pop.
 */
package tv.selridor.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.string.pStringTokenizer;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.trace.pTrace;
import tv.selridor.ptools.trace.pTraceContainer;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pJavaClassResolver;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pURLUtil;

/**
 * The converter is itself the first target: create(pXmlDocument) and createXml pass this object as
 * the root target. Root attributes and child elements can therefore reach its own setters. For
 * example, a child element named result whose text expands to an object reaches setResult through
 * the setName(Object) attempt in createChildrenElement.
 */
public class pXmlToJava extends pTraceContainer {

    public static final String TRACE_PREFIX = "XMLToJava";

    /**
     * isElement treats an element as a directive only when its namespace URI equals this constant
     * exactly; the prefix used in the template does not matter. choose also looks up its when and
     * otherwise children in this namespace.
     */
    public static final String NAMESPACE_URI = "http://jash.org/pXml/Xml2Java";

    /**
     * Holds the value getResult returns. createXml and createText set it to the new output
     * Document. The Node branches of comment and element copying cast it to Document to create
     * nodes, so it must hold a Document whenever the output is a DOM Node.
     */
    private Object m_data_result;

    /**
     * Holds one loop's view of its items. forEachImpl pushes it onto both object stacks.
     * getCurrentObject and getCurrentUserObject unwrap it to the current item, and the
     * this.user.first, last, prev and next variables read its other fields. Each loop builds a
     * single instance on its first pass and reuses it, refreshing only prev, curr and next.
     */
    private static class pStackObject_ForEach {

        private Object m_data_first;
        private Object m_data_prev;
        private Object m_data_curr;
        private Object m_data_next;
        private Object m_data_last;

        /**
         * first and last stay fixed for the whole loop; the StringTokenizer and separator-split
         * loops pass null for both.
         */
        public pStackObject_ForEach(Object p_first, Object p_last) {
            m_data_first = p_first;
            m_data_last = p_last;
        }

        /**
         * The callers pass null for prev on index 0 and null for next past the end, so templates
         * can test neighbours for null at the ends.
         */
        public void init(Object p_prev, Object p_curr, Object p_next) {
            m_data_prev = p_prev;
            m_data_curr = p_curr;
            m_data_next = p_next;
        }

    }

    /**
     * The top entry is the document whose URL relative include locations resolve against, and the
     * one getCreatorXmlDocument returns. include pushes each child document only while that
     * document is processed, so nested includes resolve relative to the including file.
     */
    private Stack<pXmlDocument> m_data_stack_document = new Stack<pXmlDocument>();

    /**
     * Turns short class names into full ones, using the names added by import directives.
     * loadClass relies on it for the class, method and instance attributes that execObject reads.
     */
    private pJavaClassResolver m_classResolver = new pJavaClassResolver();

    /**
     * Caller-supplied maps, searched in list order after every built-in name; the first non-null
     * value wins. May be null, in which case unknown names resolve to null.
     */
    private List<Map<CharSequence, Object>> m_data_variables_user;

    /**
     * A list holding only the internal map. It is built lazily once and handed to the string
     * resolver, which sees the user maps only through that map's get override.
     */
    private ArrayList<Map<CharSequence, Object>> m_data_variables_all;

    /**
     * Holds variable directives and entries from included property files. Its stored entries win
     * over every built-in name, because get checks containsKey first. A variable named this would
     * hide the current object, and a variable stored as null still hides the user maps.
     */
    private HashMap<CharSequence, Object> m_data_variables_internal;

    /**
     * Expands text, attribute and test expressions against the variables. The result can be any
     * object, such as a String, NodeList, collection or null, and callers branch on its type.
     */
    private pStringResolver i_sresolver;

    /**
     * Current target stack: create pushes each object it fills and forEachImpl pushes each loop
     * entry, so the variable this reads whichever is innermost.
     */
    private Stack<Object> m_data_stack_default = new Stack<Object>();

    /**
     * Only forEachImpl pushes here, so current and the this.user names see the innermost loop item
     * and are null outside any loop.
     */
    private Stack<Object> m_data_stack_user = new Stack<Object>();

    /**
     * One-based index of the current item in each active loop, pushed and popped around every
     * single iteration.
     */
    private Stack<Integer> m_data_stack_foreach_position = new Stack<Integer>();

    /**
     * Item count of each active loop, pushed once per loop. It is peeked together with the
     * position stack, so both stacks must have the same depth whenever a loop body runs.
     */
    private Stack<Integer> m_data_stack_foreach_count = new Stack<Integer>();

    /**
     * Splits an expanded test at its first equals sign, because the left group cannot contain one:
     * "a=b" gives "a" and "b", and "a=b=c" gives "a" and "b=c".
     */
    private static final Pattern PATTERN_TEST_EQUAL = Pattern.compile("([^=]*)=(.*)");

    /**
     * evalTest tries this pattern first because "x!=y" also matches the equality pattern, with the
     * groups "x!" and "y".
     */
    private static final Pattern PATTERN_TEST_NOT_EQUAL = Pattern.compile("([^=]*)!=(.*)");

    /**
     * Named templates, created on the first template directive. A later template with the same
     * name replaces the earlier one. call-template finds only templates whose definition has
     * already been walked in document order.
     */
    private HashMap<String, Element> m_data_templates;

    /**
     * Wiring the resolver to getAllVariables here also builds the internal map, so
     * addInternalVariable and lookups work from the first call on.
     */
    public pXmlToJava(pTrace p_trace) {
        super(p_trace);
        i_sresolver = new pStringResolver();
        i_sresolver.setVariables(getAllVariables());
    }

    public List<String> getPreferredLangs() {
        return null;
    }

    /**
     * Peeks without a guard, so it throws EmptyStackException when no entry method or include has
     * pushed a document. Include handling and createChildXmlDocument depend on it.
     */
    public pXmlDocument getCreatorXmlDocument() {
        return m_data_stack_document.peek();
    }

    public Object getResult() {
        return m_data_result;
    }

    public void setResult(Object p_object) {
        m_data_result = p_object;
    }

    public pJavaClassResolver getJavaClassResolver() {
        return m_classResolver;
    }

    public List<Map<CharSequence, Object>> getVariables() {
        return m_data_variables_user;
    }

    public void setVariables(List<Map<CharSequence, Object>> p_variables) {
        m_data_variables_user = p_variables;
    }

    /**
     * Builds the variable list once. The anonymous map's get supplies every computed name, so
     * plain put and get on stored entries behave like an ordinary HashMap.
     */
    private List<Map<CharSequence, Object>> getAllVariables() {
        if (m_data_variables_all == null) {
            m_data_variables_all = new ArrayList<Map<CharSequence, Object>>(1);
            m_data_variables_all.add(m_data_variables_internal = new HashMap<CharSequence, Object>() {

                private static final long serialVersionUID = -2997121013893381355L;

                // Lookup order: stored entries, then the fixed names in the switch, then the
                // tokenize: and id: prefixes, then the user maps in order. Names from the switch
                // are computed on every call from the current stacks, so the same name can give a
                // different value on each loop iteration.
                @Override
                public Object get(Object p_key) {
                    if (containsKey(p_key)) {
                        return super.get(p_key);
                    } else {
                        Object i_result = null;
                        String i_skey = p_key.toString();
                        {
                            switch (i_skey) {
                                case "this":
                                    return getCurrentObject();
                                case "current":
                                    return getCurrentUserObject();
                                case "nbsp":
                                    return " ";
                                case "empty":
                                    return "";

                                // These four names read the innermost loop entry. Outside any loop
                                // the user stack is empty, the peek throws, and the name resolves
                                // to null.
                                case "this.user.last":
                                    try {
                                        Object i_sresult = m_data_stack_user.peek();
                                        if (i_sresult instanceof pStackObject_ForEach) {
                                            return ((pStackObject_ForEach) i_sresult).m_data_last;
                                        }
                                        return null;
                                    } catch (EmptyStackException e) {
                                        return null;
                                    }
                                case "this.user.first":
                                    try {
                                        Object i_sresult = m_data_stack_user.peek();
                                        if (i_sresult instanceof pStackObject_ForEach) {
                                            return ((pStackObject_ForEach) i_sresult).m_data_first;
                                        }
                                        return null;
                                    } catch (EmptyStackException e) {
                                        return null;
                                    }
                                case "this.user.next":
                                    try {
                                        Object i_sresult = m_data_stack_user.peek();
                                        if (i_sresult instanceof pStackObject_ForEach) {
                                            return ((pStackObject_ForEach) i_sresult).m_data_next;
                                        }
                                        return null;
                                    } catch (EmptyStackException e) {
                                        return null;
                                    }
                                case "this.user.prev":
                                    try {
                                        Object i_sresult = m_data_stack_user.peek();
                                        if (i_sresult instanceof pStackObject_ForEach) {
                                            return ((pStackObject_ForEach) i_sresult).m_data_prev;
                                        }
                                        return null;
                                    } catch (EmptyStackException e) {
                                        return null;
                                    }
                                case "this.user":
                                    return getCurrentUserObject();
                                case "this.default":
                                    return getCurrentObject();

                                // Outside any loop both flags are true. Inside a loop they compare
                                // the top position with one and with the loop's count. In a
                                // three-item list the third pass has position 3 and count 3, so
                                // is-last is true there. With min-position 2 the first pass
                                // already has position 2, so is-first stays false.
                                case "this.position.is-first":
                                    return (m_data_stack_foreach_position.size() > 0) ? (m_data_stack_foreach_position.peek().equals(pIntegerUtil.ONE)) : true;
                                case "this.position.is-last":
                                    return (m_data_stack_foreach_position.size() > 0) ? (m_data_stack_foreach_position.peek().equals(m_data_stack_foreach_count.peek())) : true;

                                // Position and count are zero outside loops. The prev and next
                                // names are plain arithmetic on the position: at position 1 prev
                                // gives 0 and next gives 2, even on the last item. Outside loops
                                // both give 0.
                                case "this.position":
                                    return (m_data_stack_foreach_position.size() > 0) ? (m_data_stack_foreach_position.peek()) : pIntegerUtil.ZERO;
                                case "this.count":
                                    return (m_data_stack_foreach_position.size() > 0) ? (m_data_stack_foreach_count.peek()) : pIntegerUtil.ZERO;
                                case "this.position-prev":
                                    return (m_data_stack_foreach_position.size() > 0) ? (Integer) (m_data_stack_foreach_position.peek().intValue() - 1) : pIntegerUtil.ZERO.intValue();
                                case "this.position-next":
                                    return (m_data_stack_foreach_position.size() > 0) ? (Integer) (m_data_stack_foreach_position.peek().intValue() + 1) : pIntegerUtil.ZERO.intValue();
                            }
                        }
                        // Whatever follows the prefix goes to pStringList.tokenizer unexpanded.
                        // The returned object can then serve as a for-each select value.
                        if (i_skey.startsWith("tokenize:")) {
                            return pStringList.tokenizer(i_skey.substring("tokenize:".length()));
                        }
                        // The remainder is resolved by a recursive get, so id:this gives the ID of
                        // the current object when it implements pHasID, and null for any other
                        // object or for an unknown name.
                        if (i_skey.startsWith("id:")) {
                            Object i_sresult = get(i_skey.substring("id:".length()));
                            if (i_sresult instanceof pHasID) {
                                return ((pHasID) i_sresult).getID();
                            } else {
                                return null;
                            }
                        }
                        // A map that holds the key with a null value does not stop the search;
                        // later maps are still asked. When no map has a non-null value, the result
                        // is null.
                        if (m_data_variables_user != null) {
                            for (int i = 0, i_len = m_data_variables_user.size(); i < i_len; i++) {
                                Map<CharSequence, Object> i_map = m_data_variables_user.get(i);
                                i_result = i_map.get(p_key);
                                if (i_result != null) {
                                    return i_result;
                                }
                            }
                            return null;
                        }
                        return null;
                    }
                }

            });
        }
        return m_data_variables_all;
    }

    /**
     * Loop entries are unwrapped to their current item. An empty stack gives null rather than an
     * exception, so the variable current is simply null outside loops.
     */
    public Object getCurrentUserObject() {
        try {
            Object i_result = m_data_stack_user.peek();
            if (i_result instanceof pStackObject_ForEach) {
                return ((pStackObject_ForEach) i_result).m_data_curr;
            } else {
                return i_result;
            }
        } catch (EmptyStackException ex) {
            return null;
        }
    }

    /**
     * The top can be a plain object pushed by create or a loop entry pushed by forEachImpl. Loop
     * entries are unwrapped so that this always names an item, never the holder.
     */
    public Object getCurrentObject() {
        try {
            Object i_result = m_data_stack_default.peek();
            if (i_result instanceof pStackObject_ForEach) {
                return ((pStackObject_ForEach) i_result).m_data_curr;
            } else {
                return i_result;
            }
        } catch (EmptyStackException ex) {
            return null;
        }
    }

    public void addImport(String p_import) {
        m_classResolver.addImport(p_import);
    }

    public void removeImport(String p_import) {
        m_classResolver.removeImport(p_import);
    }

    /**
     * Started only by create when p_async is true, with the same object and element that create
     * was given.
     */
    private class pThread extends Thread {

        Object m_object;

        Node m_element;

        public pThread(Object p_object, Node p_element) {
            super();
            m_object = p_object;
            m_element = p_element;
        }

        @Override
        public void run() {
            try {
                createChildren(m_object, m_element);
            } finally {
                // The caller leaves what it pushed for this run to be popped here, once the
                // children are done: the object, and the document if create(pXmlDocument, true)
                // pushed one.
                m_data_stack_default.pop();
                // The guard lets a run that was started with no document on the stack end without
                // EmptyStackException.
                if (!m_data_stack_document.isEmpty()) {
                    m_data_stack_document.pop();
                }
            }
        }
    }

    /**
     * Fills p_object from p_element and returns the same object. With p_exec, the element text
     * goes to setObject(Object) and each ordinary attribute to a string setter; then the children
     * are processed, inline or on a pThread. Callers that copy markup pass p_exec false, so only
     * the children of p_element are processed; its own text and attributes are left to the caller.
     */
    public Object create(Object p_object, Node p_element, boolean p_async, boolean p_exec) {

        try {

            // Pushed so "this" resolves to p_object while its attributes and text expand. Popped
            // in the finally below, or by the worker thread when p_async.
            m_data_stack_default.push(p_object);

            if (p_exec) {
                // A missing setObject method only makes execMethod return false, so targets
                // without one silently ignore element text here.
                String i_value = pXmlNodeUtil.getElementValue(p_element);

                if (pString.isValid(i_value)) {
                    execMethod(p_object, "setObject", new Class<?>[] {
                            Object.class }, i_value);
                }

                // ATTRIBUTES
                NamedNodeMap i_attrs = p_element.getAttributes();
                if (i_attrs != null) {
                    for (int i = 0; i < i_attrs.getLength(); ++i) {
                        Node i_attr = i_attrs.item(i);
                        if (i_attr instanceof Attr) {
                            String i_name = ((Attr) i_attr).getName();
                            // Namespace declarations (xmlns and any xmlns-prefixed name) are
                            // skipped here. So are class, instance and method, which execObject
                            // has already used to choose the object.
                            if ((i_name != null) && (!pString.equals(((Attr) i_attr).getPrefix(), XMLConstants.XMLNS_ATTRIBUTE)) && (!i_name.equals(XMLConstants.XMLNS_ATTRIBUTE)) && (!i_name.equals("class")) && (!i_name.equals("instance")) && (!i_name.equals("method"))) {
                                i_value = pXmlNodeUtil.getAttributeValue(p_element, i_name);
                                if (pString.isValid(i_value)) {
                                    // Only attributes whose expansion is a String reach a setter;
                                    // a value that expands to null or to a non-string object is
                                    // dropped without a trace.
                                    Object i_ovalue = i_sresolver.expand(i_value);
                                    if (i_ovalue instanceof String) {
                                        i_value = (String) i_ovalue;
                                        // Example: width="10" first tries setWidthAttr(String)
                                        // with "10". When that method is absent or fails,
                                        // setWidth(String) is tried next.
                                        if (!execMethod(p_object, (new StringBuilder("set")).append(toCapitalized(i_name)).append("Attr").toString(), new Class<?>[] {
                                                String.class }, i_value)) {
                                            execMethod(p_object, (new StringBuilder("set")).append(toCapitalized(i_name)).toString(), new Class<?>[] {
                                                    String.class }, i_value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The thread shares this converter's stacks and variables with the calling thread, so
            // from its start this call leaves them to it.
            if (p_async) {
                new pThread(p_object, p_element).start();
            } else {
                createChildren(p_object, p_element);
            }
        } finally {
            try {
                // With p_async the worker thread owns this pop, so popping here too would remove
                // an entry the thread still needs.
                if (!p_async) {
                    m_data_stack_default.pop();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return p_object;

    }

    /**
     * Passes the node as its own context element, so directives among its children resolve sep,
     * trim and similar attributes against the right element.
     */
    private boolean createChildren(Object p_object, Node p_in) {
        return createChildren(p_object, p_in, p_in.getChildNodes());
    }

    /**
     * Only Comment and Element children are handled; text nodes are skipped here, because element
     * text is taken by createElementValue. A false result from any child ends the walk at once and
     * is returned. This is how a break directive stops the enclosing while or for-each loop.
     */
    private boolean createChildren(Object p_object, Node p_element, NodeList i_childs) {
        if (i_childs == null) {
            return true;
        }

        for (int i = 0; i < i_childs.getLength(); ++i) {
            Node i_node = i_childs.item(i);
            if ((i_node instanceof Comment) && (!createChildrenComment(p_object, (Comment) i_node))) {
                return false;
            }
            if ((i_node instanceof Element) && (!createChildrenElement(p_object, p_element, (Element) i_node))) {
                return false;
            }
        }

        return true;

    }

    /**
     * Copies a template comment into the output. Node and XMLStreamWriter outputs get the text
     * shaped by createCommentValue. The two builder outputs get the trimmed comment text expanded
     * straight into them between newlines, so an empty or blank comment becomes "<!---->". It
     * always returns true.
     */
    private boolean createChildrenComment(Object p_object, Comment p_comment) {
        if (p_object instanceof Node) {
            String i_value = createCommentValue(p_comment);
            // Needs getResult() to hold the output Document; the new comment belongs to that
            // document and is then appended to the current node.
            Node i_snode = ((Document) getResult()).createComment(i_value);
            ((Node) p_object).appendChild(i_snode);
        } else if (p_object instanceof StringBuilder) {
            ((StringBuilder) p_object).append("<!--");
            String i_value = p_comment.getData();
            if (i_value != null) {
                int i_start = pString.trimStart(i_value);
                int i_end = pString.trimEnd(i_value);
                // trimStart and trimEnd give the bounds of the text without its outer whitespace,
                // so only a comment with visible content gets the newlines and the expansion.
                if ((i_end - i_start) > 0) {
                    ((StringBuilder) p_object).append('\n');
                    i_sresolver.append(((StringBuilder) p_object), i_value, i_start, i_end);
                    ((StringBuilder) p_object).append('\n');
                }
            }
            ((StringBuilder) p_object).append("-->");
        } else if (p_object instanceof pHTMLUtil.pStringBuilder) {
            ((pHTMLUtil.pStringBuilder) p_object).append("<!--", false);
            String i_value = p_comment.getData();
            if (i_value != null) {
                int i_start = pString.trimStart(i_value);
                int i_end = pString.trimEnd(i_value);
                if ((i_end - i_start) > 0) {
                    ((pHTMLUtil.pStringBuilder) p_object).setEscaping(false);
                    ((pHTMLUtil.pStringBuilder) p_object).append('\n');
                    i_sresolver.append(((pHTMLUtil.pStringBuilder) p_object), i_value, i_start, i_end);
                    ((pHTMLUtil.pStringBuilder) p_object).append('\n');
                    ((pHTMLUtil.pStringBuilder) p_object).setEscaping(true);
                }
            }
            ((pHTMLUtil.pStringBuilder) p_object).append("-->", false);
        } else if (p_object instanceof XMLStreamWriter) {
            String i_value = createCommentValue(p_comment);
            try {
                ((XMLStreamWriter) p_object).writeComment(i_value);
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }
        }

        return true;

    }

    /**
     * Writes the given text as a comment without expansion and without the padding
     * createCommentValue adds. It is used for included script files.
     */
    private boolean createChildrenComment(Object p_object, String p_comment) {
        if (p_object instanceof Node) {
            Node i_snode = ((Document) getResult()).createComment(p_comment);
            ((Node) p_object).appendChild(i_snode);
        } else if (p_object instanceof StringBuilder) {
            ((StringBuilder) p_object).append("<!--");
            ((StringBuilder) p_object).append(p_comment);
            ((StringBuilder) p_object).append("-->");
        } else if (p_object instanceof pHTMLUtil.pStringBuilder) {
            ((pHTMLUtil.pStringBuilder) p_object).append("<!--", false);
            ((pHTMLUtil.pStringBuilder) p_object).append(p_comment, false);
            ((pHTMLUtil.pStringBuilder) p_object).append("-->", false);
        } else if (p_object instanceof XMLStreamWriter) {
            try {
                ((XMLStreamWriter) p_object).writeComment(p_comment);
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }
        }

        return true;

    }

    /**
     * Copies each attribute to the output under its local name, with the string form of its
     * expanded value. Attributes whose expansion is null are left out. StringBuilder output
     * escapes the value with appendHTML, and pStringBuilder output uses appendAttributeValue.
     */
    private void createAttributes(Object p_object, Element p_in) {

        NamedNodeMap i_attrs = p_in.getAttributes();

        if (i_attrs == null) {
            return;
        }

        for (int j = 0; j < i_attrs.getLength(); ++j) {
            Node i_anode = i_attrs.item(j);
            if (i_anode instanceof Attr) {
                String i_value = i_anode.getNodeValue();
                Object i_ovalue = i_sresolver.expand(i_value, 0, i_value.length());
                if (i_ovalue != null) {
                    String i_vvalue = i_ovalue.toString();
                    if (p_object instanceof Element) {
                        ((Element) p_object).setAttribute(i_anode.getLocalName(), i_vvalue);
                    } else if (p_object instanceof StringBuilder) {
                        ((StringBuilder) p_object).append(' ');
                        ((StringBuilder) p_object).append(i_anode.getLocalName());
                        ((StringBuilder) p_object).append("=\"");
                        pHTMLUtil.appendHTML(((StringBuilder) p_object), i_vvalue, 0, i_vvalue.length());
                        ((StringBuilder) p_object).append('"');
                    } else if (p_object instanceof pHTMLUtil.pStringBuilder) {
                        ((pHTMLUtil.pStringBuilder) p_object).append(' ', false);
                        ((pHTMLUtil.pStringBuilder) p_object).append(i_anode.getLocalName(), false);
                        ((pHTMLUtil.pStringBuilder) p_object).append("=\"", false);
                        ((pHTMLUtil.pStringBuilder) p_object).appendAttributeValue(i_vvalue);
                        ((pHTMLUtil.pStringBuilder) p_object).append('"', false);
                    } else if (p_object instanceof XMLStreamWriter) {
                        try {
                            ((XMLStreamWriter) p_object).writeAttribute(i_anode.getLocalName(), i_vvalue);
                        } catch (XMLStreamException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    /**
     * Directives are chosen by local name; isElement returns null outside the directive namespace,
     * so those elements fall through to copying or reflection. Only break makes this return false.
     * The results of the directive handlers are not passed on, so a break nested inside if or
     * choose does not stop an outer loop.
     */
    private boolean createChildrenElement(Object p_object, Node p_element, Element p_in) {
        String i_localName = isElement(p_in);

        if (pString.equals(i_localName, "import")) {
            createChildrenElement_Import(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "template")) {
            // The map is created on the first definition. A template body does not run where it is
            // defined, only where call-template names it.
            if (m_data_templates == null) {
                m_data_templates = new HashMap<String, Element>();
            }
            String i_name = pXmlNodeUtil.getAttributeValue(p_in, "name");
            if (pString.isValid(i_name)) {
                m_data_templates.put(i_name, p_in);
            }
            return true;
        } else if (pString.equals(i_localName, "call-template")) {
            // With no templates defined, or with an unknown or empty name, call-template adds
            // nothing and the walk goes on.
            if (m_data_templates == null) {
                return true;
            }
            String i_name = pXmlNodeUtil.getAttributeValue(p_in, "name");
            if (pString.isValid(i_name)) {
                Element i_template = m_data_templates.get(i_name);
                if (i_template != null) {
                    // The template's children run against the current output with the template
                    // element as context, and they see the variables and loop stacks of the call
                    // site.
                    createChildren(p_object, i_template);
                }
            }
            return true;
        } else if (pString.equals(i_localName, "parse-html")) {
            createChildrenElement_ParseHTML(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "format-html")) {
            createChildrenElement_FormatHTML(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "for-each")) {
            createChildrenElement_ForEach(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "while")) {
            createChildrenElement_While(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "break")) {
            createChildrenElement_Break(p_object, p_element, p_in);
            return false;
        } else if (pString.equals(i_localName, "include")) {
            createChildrenElement_Include(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "comment")) {
            createChildrenElement_Comment(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "choose")) {
            createChildrenElement_Choose(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "if")) {
            createChildrenElement_If(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "if-not")) {
            createChildrenElement_IfNot(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "if-empty")) {
            createChildrenElement_IfEmpty(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "if-not-empty")) {
            createChildrenElement_IfNotEmpty(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "value")) {
            createChildrenElement_Value(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "variable")) {
            createChildrenElement_Variable(p_object, p_element, p_in);
            return true;
        } else if (pString.equals(i_localName, "ignore")) {
            return true;
        } else if (pString.equals(i_localName, "text")) {
            createChildrenElement_Text(p_object, p_element, p_in);
            return true;
        } else if (p_object instanceof Node) {
            // Builds the copy in the result document with the same local name. The order is: text,
            // children, append to the parent, then attributes. The children are processed with
            // create and p_exec false, so this element's own text is not set twice.
            i_localName = p_in.getLocalName();

            Element i_snode = ((Document) getResult()).createElement(i_localName);
            createElementValue(i_snode, p_element, p_in);
            create(i_snode, p_in, false, false);
            ((Node) p_object).appendChild(i_snode);

            createAttributes(i_snode, p_in);

            // An empty div or a element gets a zero-width space (U+200B) as its text, so its
            // output is not left empty.
            if (i_localName.equalsIgnoreCase("div") || i_localName.equalsIgnoreCase("a")) {
                NodeList i_children = i_snode.getChildNodes();
                if ((i_children == null) || (i_children.getLength() < 1)) {
                    pXmlNodeUtil.setElementValue(i_snode, "\u200b");
                }
            }

            return true;
        } else if (p_object instanceof StringBuilder) {
            i_localName = p_in.getLocalName();

            ((StringBuilder) p_object).append('<');
            ((StringBuilder) p_object).append(i_localName);
            createAttributes(p_object, p_in);
            ((StringBuilder) p_object).append('>');
            // Records the builder length right after the start tag. If neither text nor children
            // add anything, a div or a gets U+200B: an empty div becomes "<div>", U+200B,
            // "</div>".
            int i_len = ((StringBuilder) p_object).length();
            createElementValue(p_object, p_element, p_in);
            create(p_object, p_in, false, false);

            if ((i_localName.equalsIgnoreCase("div") || i_localName.equalsIgnoreCase("a")) && (((StringBuilder) p_object).length() == i_len)) {
                ((StringBuilder) p_object).append('\u200b');
            }

            ((StringBuilder) p_object).append('<');
            ((StringBuilder) p_object).append('/');
            ((StringBuilder) p_object).append(i_localName);
            ((StringBuilder) p_object).append('>');

            return true;
        } else if (p_object instanceof pHTMLUtil.pStringBuilder) {
            i_localName = p_in.getLocalName();

            // br and p are written self-closed, as "<br/>" or "<p/>", without attributes, text or
            // children, so anything nested in a template p is not emitted in this output.
            if (i_localName.equalsIgnoreCase("br") || i_localName.equalsIgnoreCase("p")) {
                ((pHTMLUtil.pStringBuilder) p_object).append('<', false);
                ((pHTMLUtil.pStringBuilder) p_object).append(i_localName, false);
                ((pHTMLUtil.pStringBuilder) p_object).append('/', false);
                ((pHTMLUtil.pStringBuilder) p_object).append('>', false);
            } else {
                ((pHTMLUtil.pStringBuilder) p_object).append('<', false);
                ((pHTMLUtil.pStringBuilder) p_object).append(i_localName, false);
                createAttributes(p_object, p_in);
                ((pHTMLUtil.pStringBuilder) p_object).append('>', false);
                int i_len = ((pHTMLUtil.pStringBuilder) p_object).length();
                createElementValue(p_object, p_element, p_in);
                create(p_object, p_in, false, false);

                if ((i_localName.equalsIgnoreCase("div") || i_localName.equalsIgnoreCase("a")) && (((pHTMLUtil.pStringBuilder) p_object).length() == i_len)) {
                    ((pHTMLUtil.pStringBuilder) p_object).append('\u200b', false);
                }

                ((pHTMLUtil.pStringBuilder) p_object).append('<', false);
                ((pHTMLUtil.pStringBuilder) p_object).append('/', false);
                ((pHTMLUtil.pStringBuilder) p_object).append(i_localName, false);
                ((pHTMLUtil.pStringBuilder) p_object).append('>', false);
            }

            return true;
        } else if (p_object instanceof XMLStreamWriter) {
            // Attributes are written right after writeStartElement and before any text or child,
            // the order StAX requires for attributes on the open element.
            i_localName = p_in.getLocalName();

            try {
                ((XMLStreamWriter) p_object).writeStartElement(i_localName);
                createAttributes(p_object, p_in);
                createElementValue(p_object, p_element, p_in);
                create(p_object, p_in, false, false);
                ((XMLStreamWriter) p_object).writeEndElement();
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }
        }

        // Maps the element onto the target object by reflection. The setter name comes from the
        // capitalized node name: an element named count gives setCount and addCount.
        String i_value = pXmlNodeUtil.getElementValue(p_in);
        String i_cname = toCapitalized(p_in.getNodeName());
        String i_mname = (new StringBuilder("set")).append(i_cname).toString();

        if (pString.isValid(i_value)) {
            // A NodeList result is processed as template content into the target; a String tries
            // typed setters in turn; any other non-null object goes to setName(Object).
            Object i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));

            if (i_ovalue instanceof NodeList) {
                createChildren(p_object, p_element, (NodeList) i_ovalue);
                return true;
            } else if (i_ovalue instanceof String) {
                i_value = (String) i_ovalue;

                // Runs when the text matches pBooleanUtil.STRINGS. Only the exact text "true"
                // becomes Boolean.TRUE, so any other matching spelling sets false.
                if (pString.equals(i_value, pBooleanUtil.STRINGS) && execMethod(p_object, i_mname, new Class<?>[] {
                        boolean.class }, (i_value.equals("true")) ? Boolean.TRUE : Boolean.FALSE)) {
                    return true;
                }

                try {
                    // Example: "42" gives setCount(int) with 42. If that method is missing, the
                    // code goes on to setCount(String), then addCount(String), then
                    // setCount(Object), and the first that works ends the search.
                    Integer i_int = new Integer(i_value);
                    if (execMethod(p_object, i_mname, i_int.intValue())) {
                        return true;
                    }
                } catch (NumberFormatException e1) {
                }

                if (execMethod(p_object, i_mname, new Class<?>[] {
                        String.class }, i_value)) {
                    return true;
                }

                if (execMethod(p_object, (new StringBuilder("add")).append(i_cname).toString(), new Class<?>[] {
                        String.class }, i_value)) {
                    return true;
                }

                if (execMethod(p_object, i_mname, new Class<?>[] {
                        Object.class }, i_value)) {
                    return true;
                }

            } else {
                if ((i_ovalue != null) && (execMethod(p_object, i_mname, new Class<?>[] {
                        Object.class }, i_ovalue))) {
                    return true;
                }
            }

        }

        // When no value setter took the element, or its text was empty, execObject builds a child
        // object for addName and then for setName. Either way this returns true, so an element
        // that matches nothing is dropped silently.
        if (execObject(p_object, (new StringBuilder("add")).append(i_cname).toString(), p_in)) {
            return true;
        }

        if (execObject(p_object, (new StringBuilder("set")).append(i_cname).toString(), p_in)) {
            return true;
        }

        return true;
        
    }

    /**
     * Adds the class attribute to the resolver's imports, so later class, method and instance
     * attributes can use the short name.
     */
    private void createChildrenElement_Import(Object p_object, Node p_element, Element i_node) {
        String i_classAttr = pXmlNodeUtil.getAttributeValue(i_node, "class");
        addImport(i_classAttr);
    }

    /**
     * Reads max-position and min-position, each expanded and then parsed in base 10. Missing,
     * empty or non-numeric values stay -1, meaning no bound. Example: min-position="2" and
     * max-position="4" over a five-item list visit items 2, 3 and 4.
     */
    private void createChildrenElement_ForEach(Object p_object, Node p_element, Element p_in) {
        String i_select = pXmlNodeUtil.getAttributeValue(p_in, "select");
        String i_value;

        int i_min = -1;
        int i_max = -1;

        Object i_ovalue;

        i_value = pXmlNodeUtil.getAttributeValue(p_in, "max-position");
        if (pString.isValid(i_value)) {
            i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
            try {
                // A null expansion turns into "-1" here, so it behaves like an absent bound.
                i_max = Integer.parseInt(pString.valueOf(i_ovalue, "-1"), 10);
            } catch (NumberFormatException e) {
            }
        }

        i_value = pXmlNodeUtil.getAttributeValue(p_in, "min-position");
        if (pString.isValid(i_value)) {
            i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
            try {
                i_min = Integer.parseInt(pString.valueOf(i_ovalue, "-1"), 10);
            } catch (NumberFormatException e) {
            }
        }

        forEach(p_object, p_in, i_select, i_min, i_max);

    }

    /**
     * The test is evaluated again before each pass, and each pass runs the element's own text and
     * then its children. It stops when the test is false or a break makes the children return
     * false. Without a valid test, or without children, nothing runs. The test must turn false
     * through state the body changes, such as a variable directive, or the loop does not end.
     */
    private void createChildrenElement_While(Object p_object, Node p_element, Element p_in) {

        if (!p_in.hasChildNodes()) {
            return;
        }

        String i_selectAttr = pXmlNodeUtil.getAttributeValue(p_in, "test");

        if (pString.isValid(i_selectAttr)) {
            while (evalTest(i_selectAttr)) {
                createElementValue(p_object, p_element, p_in);
                if (!createChildren(p_object, p_element, p_in.getChildNodes())) {
                    break;
                }
            }
            return;
        }

    }

    private void createChildrenElement_Break(Object p_object, Node p_element, Element p_in) {

    }

    /**
     * Chooses the handling from the location's extension. Properties and cfg files become internal
     * variables. Script files are written as a comment. Stylesheets are added as text. Any other
     * location is parsed as XML through include. Relative locations resolve against the current
     * document's URL.
     */
    private void createChildrenElement_Include(Object p_object, Node p_element, Element p_in) {

        String i_location = pXmlNodeUtil.getAttributeValue(p_in, "location");

        if (!pString.isValid(i_location)) {
            if (pStaticTraceImpl.isWarningEnabled()) {
                pStaticTraceImpl.warn(TRACE_PREFIX, "Mising location attribute in xj:include");
            }
            return;
        }

        // Read as a boolean and handed to include; when absent or empty the flag is false.
        String i_children = pXmlNodeUtil.getAttributeValue(p_in, "children");

        // properties
        if (pFilenameUtil.extensionMatches(i_location, ".properties") || pFilenameUtil.extensionMatches(i_location, ".cfg")) {
            try {
                URL i_url = getCreatorXmlDocument().resolveURL(getCreatorXmlDocument().getURL(), i_location);
                createChildPropertiesDocument(getCreatorXmlDocument(), i_url, i_location);
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load property file: ", i_location, ex);
                }
            }
            return;
        } else
        // javascript
        if (pFilenameUtil.extensionMatches(i_location, ".js")) {
            try {
                URL i_url = getCreatorXmlDocument().resolveURL(getCreatorXmlDocument().getURL(), i_location);
                CharSequence i_is = createChildTextDocument(getCreatorXmlDocument(), i_url);
                if (i_is != null) {
                    // The file text goes through pPattern.escapeBackSlash and is then written
                    // unexpanded as one comment, through the String overload of
                    // createChildrenComment.
                    createChildrenComment(p_object, pPattern.escapeBackSlash(i_is).toString());
                }
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load javascript file: ", i_location, ex);
                }
            }
            return;
        } else
        // stylesheet
        if (pFilenameUtil.extensionMatches(i_location, ".css")) {
            try {
                URL i_url = getCreatorXmlDocument().resolveURL(getCreatorXmlDocument().getURL(), i_location);
                CharSequence i_is = createChildTextDocument(getCreatorXmlDocument(), i_url);
                if (i_is != null) {
                    // For a Node the stylesheet is added to the element's existing text after a
                    // newline. StringBuilder output escapes it with appendHTML. pStringBuilder
                    // output uses its ordinary append. Writer output writes it as character data.
                    if (p_object instanceof Node) {
                        String i_value = pString.selectValid(pXmlNodeUtil.getElementValue((Node) p_object), "");
                        StringBuilder i_r = new StringBuilder(i_value.length() + 2 + i_is.length());
                        i_r.append(i_value);
                        i_r.append('\n');
                        i_r.append(i_is);
                        pXmlNodeUtil.setElementValue(((Node) p_object), i_r.toString());
                    } else if (p_object instanceof StringBuilder) {
                        ((StringBuilder) p_object).append('\n');
                        pHTMLUtil.appendHTML(((StringBuilder) p_object), i_is, 0, i_is.length());
                    } else if (p_object instanceof pHTMLUtil.pStringBuilder) {
                        ((pHTMLUtil.pStringBuilder) p_object).append('\n', false);
                        ((pHTMLUtil.pStringBuilder) p_object).append(i_is);
                    } else if (p_object instanceof XMLStreamWriter) {
                        try {
                            ((XMLStreamWriter) p_object).writeCharacters("\n");
                            ((XMLStreamWriter) p_object).writeCharacters(i_is.toString());
                        } catch (XMLStreamException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load javascript file: ", i_location, ex);
                }
            }
            return;
        } else {
            include(p_object, p_in, i_location, pString.isValid(i_children) ? Boolean.parseBoolean(i_children) : false);
        }

    }

    private void createChildrenElement_Comment(Object p_object, Node p_element, Element p_in) {

    }

    /**
     * Compares after expansion, so both sides are already substituted, and spaces count.
     * "red!=blue" gives true and "3=3" gives true, but "a = a" compares "a " with " a" and gives
     * false. A result with no equals sign, or a null result, goes to pBooleanUtil.convert.
     */
    private boolean evalTest(String p_test) {
        Object i_ovalue = i_sresolver.expand(p_test, pString.trimStart(p_test), pString.trimEnd(p_test));
        String i_svalue = Objects.toString(i_ovalue, null);
        if (i_svalue != null) {
            Matcher i_matcher = null;
            if ((i_matcher = PATTERN_TEST_NOT_EQUAL.matcher(i_svalue)).matches()) {
                return !pString.equals(i_matcher.group(1), i_matcher.group(2));
            } else
            if ((i_matcher = PATTERN_TEST_EQUAL.matcher(i_svalue)).matches()) {
                return pString.equals(i_matcher.group(1), i_matcher.group(2));
            } else
            {
                return pBooleanUtil.convert(i_ovalue);
            }
        } else
        {
            return pBooleanUtil.convert(i_ovalue);
        }
    }

    /**
     * Takes the when and otherwise children in document order. The first when whose test is valid
     * and true runs, and so does the first otherwise reached before any such when. Only one branch
     * runs, so an otherwise placed before a when always wins. A branch runs its own text and then
     * its children.
     */
    private boolean createChildrenElement_Choose(Object p_object, Node p_element, Element p_in) {

        if (!p_in.hasChildNodes()) {
            return true;
        }

        List<Element> i_whens = pXmlElementUtil.getChildElements(p_in, NAMESPACE_URI, new String[] {
                "when", "otherwise" });

        String i_selectAttr;
        if (i_whens != null) {
            for (Element i_when : i_whens) {
                if (i_when.getLocalName().equals("when")) {
                    i_selectAttr = pXmlNodeUtil.getAttributeValue(i_when, "test");
                    if (pString.isValid(i_selectAttr) && evalTest(i_selectAttr)) {
                        createElementValue(p_object, p_element, i_when);
                        if (!createChildren(p_object, p_element, i_when.getChildNodes())) {
                            return false;
                        }
                        return true;
                    }
                } else {
                    createElementValue(p_object, p_element, i_when);
                    if (!createChildren(p_object, p_element, i_when.getChildNodes())) {
                        return false;
                    }
                    return true;
                }
            }
        }

        return true;
    }

    /**
     * Expands the element text, converts the result with HTMLtoXHTML, and parses it into a
     * separate document named "internal". That document's root text and children are then
     * processed into the current output like template content. Parse failures are printed and add
     * nothing.
     */
    private void createChildrenElement_ParseHTML(Object p_object, Node p_element, Element p_in) {

        String i_html = pXmlNodeUtil.getElementValue(p_in);
        if (!pString.isValid(i_html)) {
            return;
        }
        Object i_ovalue = i_sresolver.expand(i_html);
        if (i_ovalue == null) {
            return;
        }
        i_html = i_ovalue.toString();
        if (!pString.isValid(i_html)) {
            return;
        }

        try {
            pXmlDocument i_doc = new pXmlDocument(new pXmlString(HTMLtoXHTML(i_html)), "internal");

            p_in = i_doc.getRootElement();
            createElementValue(p_object, p_element, p_in);
            createChildren(p_object, p_element, p_in.getChildNodes());

        } catch (SAXException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * The children run only when the test attribute is valid and evaluates true; a missing test
     * skips the body. The element's own text is emitted before its children.
     */
    private boolean createChildrenElement_If(Object p_object, Node p_element, Element p_in) {

        if (!p_in.hasChildNodes()) {
            return true;
        }

        String i_selectAttr = pXmlNodeUtil.getAttributeValue(p_in, "test");

        if (pString.isValid(i_selectAttr) && evalTest(i_selectAttr)) {
            createElementValue(p_object, p_element, p_in);
            if (!createChildren(p_object, p_element, p_in.getChildNodes())) {
                return false;
            }
        }

        return true;

    }

    /**
     * The inverse of if, but a missing or empty test still skips the body rather than counting as
     * false.
     */
    private boolean createChildrenElement_IfNot(Object p_object, Node p_element, Element p_in) {

        if (!p_in.hasChildNodes()) {
            return true;
        }

        String i_selectAttr = pXmlNodeUtil.getAttributeValue(p_in, "test");

        if (pString.isValid(i_selectAttr) && !evalTest(i_selectAttr)) {
            createElementValue(p_object, p_element, p_in);
            if (!createChildren(p_object, p_element, p_in.getChildNodes())) {
                return false;
            }
        }

        return true;

    }

    private boolean createChildrenElement_IfEmpty(Object p_object, Node p_element, Element p_in) {

        if (!p_in.hasChildNodes()) {
            return true;
        }

        // The condition is whether the output already has children; no test attribute is read.
        // Any output that is not a DOM Node counts as not empty, as in pXmlToJava2.
        if (!(p_object instanceof Node) || ((Node) p_object).hasChildNodes()) {
        } else {
            if (!createChildren(p_object, p_element, p_in.getChildNodes())) {
                return false;
            }
        }

        return true;

    }

    private boolean createChildrenElement_IfNotEmpty(Object p_object, Node p_element, Element p_in) {

        if (!p_in.hasChildNodes()) {
            return true;
        }

        // The children run only when the output already has children, or is not a DOM Node, as
        // for if-empty.
        if (!(p_object instanceof Node) || ((Node) p_object).hasChildNodes()) {
            if (!createChildren(p_object, p_element, p_in.getChildNodes())) {
                return false;
            }
        } else {
        }

        return true;

    }

    /**
     * Uses the select attribute, or the element text when the attribute is absent. A present but
     * empty select does not fall back to the text. Only a NodeList result does anything: its nodes
     * are processed as template content into the output, and other results are dropped.
     */
    private void createChildrenElement_Value(Object p_object, Node p_element, Element p_in) {

        String i_selectAttr = pXmlNodeUtil.getAttributeValue(p_in, "select");
        if (i_selectAttr == null) {
            i_selectAttr = pXmlNodeUtil.getElementValue(p_in);
        }

        if (pString.isValid(i_selectAttr)) {
            Object i_ovalue = i_sresolver.expand(i_selectAttr, pString.trimStart(i_selectAttr), pString.trimEnd(i_selectAttr));
            if (i_ovalue instanceof NodeList) {
                createChildren(p_object, p_element, (NodeList) i_ovalue);
                return;
            }
        }

    }

    /**
     * Stores into the internal map, so the value hides built-in names and user maps. It is not
     * scoped: a variable set inside a loop or template keeps its last value afterwards.
     */
    private void createChildrenElement_Variable(Object p_object, Node p_element, Element p_in) {

        String i_name = pXmlNodeUtil.getAttributeValue(p_in, "name");
        if (!pString.isValid(i_name)) {
            return;
        }

        String i_selectAttr = pXmlNodeUtil.getAttributeValue(p_in, "select");

        // A select wins over content. Without one, the raw child NodeList is stored unexpanded, to
        // be processed later wherever an expansion of this variable yields that NodeList, as value
        // and element text do.
        if (pString.isValid(i_selectAttr)) {
            Object i_ovalue = i_sresolver.expand(i_selectAttr, pString.trimStart(i_selectAttr), pString.trimEnd(i_selectAttr));
            addInternalVariable(i_name, i_ovalue);
        } else
        if (p_in.hasChildNodes()) {
            addInternalVariable(i_name, p_in.getChildNodes());
        } else
        {
            String i_value = pXmlNodeUtil.getElementValue(p_in);
            if (pString.isValid(i_value)) {
                Object i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
                addInternalVariable(i_name, i_ovalue);
            }
        }

    }

    /**
     * Adds the expanded text after a newline. For a Node, the element's text is replaced by the
     * old text, a newline and the new text. StringBuilder output escapes it with appendHTML, and
     * writer output writes it as characters.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void createChildrenElement_Text(Object p_object, Node p_element, Element p_in) {

        String i_value = pXmlNodeUtil.getElementValue(p_in);
        if (pString.isValid(i_value)) {
            if (p_object instanceof Node) {
                Object i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
                if (i_ovalue != null) {
                    i_value = pString.selectValid(pXmlNodeUtil.getElementValue((Node) p_object), "");
                    i_value = i_value + '\n' + i_ovalue.toString();
                    pXmlNodeUtil.setElementValue(((Node) p_object), i_value);
                }
            } else if (p_object instanceof StringBuilder) {
                Object i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
                if (i_ovalue != null) {
                    ((StringBuilder) p_object).append('\n');
                    i_value = i_ovalue.toString();
                    pHTMLUtil.appendHTML(((StringBuilder) p_object), i_value, 0, i_value.length());
                }
            } else if (p_object instanceof pHTMLUtil.pStringBuilder) {
                // The text is expanded straight into the builder, and the newline is inserted at
                // the recorded position only if something was written, so an empty expansion adds
                // nothing.
                int i_len = ((pHTMLUtil.pStringBuilder) p_object).length();
                i_sresolver.append((pAppendable) p_object, i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
                if (((pHTMLUtil.pStringBuilder) p_object).length() > i_len) {
                    ((pHTMLUtil.pStringBuilder) p_object).insert(i_len, '\n', false);
                }
            } else if (p_object instanceof XMLStreamWriter) {
                Object i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
                if (i_ovalue != null) {
                    try {
                        ((XMLStreamWriter) p_object).writeCharacters("\n");
                        ((XMLStreamWriter) p_object).writeCharacters(i_ovalue.toString());
                    } catch (XMLStreamException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Splits the expanded text at newlines and writes each piece the tokenizer yields followed by
     * a br element, so the last piece is also followed by one. StringBuilder output escapes each
     * piece with appendHTML. The Node branch creates nodes through the output node's owner
     * document.
     */
    private void createChildrenElement_FormatHTML(Object p_object, Node p_element, Element p_in) {

        String i_value = pXmlNodeUtil.getElementValue(p_in);
        if (pString.isValid(i_value)) {
            Object i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
            if (i_ovalue != null) {
                i_value = pString.valueOf(i_ovalue, "");
                int[] i_data = new int[3];
                while (pStringTokenizer.nextSubstring(i_value, '\n', i_data, true)) {
                    if (p_object instanceof Node) {
                        ((Node) p_object).appendChild(((Node) p_object).getOwnerDocument().createTextNode(i_value.substring(i_data[1], i_data[2])));
                        ((Node) p_object).appendChild(((Node) p_object).getOwnerDocument().createElement("br"));
                    } else if (p_object instanceof StringBuilder) {
                        pHTMLUtil.appendHTML(((StringBuilder) p_object), i_value, i_data[1], i_data[2]);
                        ((StringBuilder) p_object).append("<br/>");
                    } else if (p_object instanceof pHTMLUtil.pStringBuilder) {
                        ((pHTMLUtil.pStringBuilder) p_object).append(i_value, i_data[1], i_data[2]);
                        ((pHTMLUtil.pStringBuilder) p_object).append("<br/>", false);
                    } else if (p_object instanceof XMLStreamWriter) {
                        try {
                            ((XMLStreamWriter) p_object).writeCharacters(i_value.substring(i_data[1], i_data[2]));
                            ((XMLStreamWriter) p_object).writeStartElement("br");
                            ((XMLStreamWriter) p_object).writeEndElement();
                        } catch (XMLStreamException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

    }

    /**
     * Ensures the map exists before the put; setting a name again overwrites the earlier value.
     */
    private void addInternalVariable(String p_name, Object p_value) {
        getAllVariables();
        m_data_variables_internal.put(p_name, p_value);
    }

    /**
     * Expands the element's text. A NodeList result is processed as template content into p_out.
     * Any other non-null result replaces the text of an Element output or is appended to a
     * builder. XMLStreamWriter outputs and non-Element nodes get nothing from this method, and a
     * null text is skipped.
     */
    private void createElementValue(Object p_out, Node p_source, Element p_in) {

        String i_value = pXmlNodeUtil.getElementValue(p_in);

        if (i_value != null) {
            Object i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
            if (i_ovalue instanceof NodeList) {
                createChildren(p_out, p_source, (NodeList) i_ovalue);
            } else if (i_ovalue != null) {
                String i_svalue = i_ovalue.toString();
                if (i_svalue != null) {
                    if (p_out instanceof Element) {
                        pXmlNodeUtil.setElementValue((Element) p_out, i_svalue);
                    } else if (p_out instanceof StringBuilder) {
                        pHTMLUtil.appendHTML(((StringBuilder) p_out), i_svalue, 0, i_svalue.length());
                    } else if (p_out instanceof pHTMLUtil.pStringBuilder) {
                        ((pHTMLUtil.pStringBuilder) p_out).append(i_svalue);
                    }
                }
            }
        }

    }

    /**
     * Shapes the comment text for Node and writer outputs. An expansion equal to ok or nothing, in
     * any case, becomes " OK " or " NOTHING "; anything else is padded as newline, space, text,
     * space, newline. Example: "hello" becomes "\n hello \n". Empty text or a null expansion gives
     * "".
     */
    private String createCommentValue(Comment p_comment) {

        String i_value = p_comment.getData();
        if (pString.isValid(i_value)) {
            Object i_ovalue = i_sresolver.expand(i_value, pString.trimStart(i_value), pString.trimEnd(i_value));
            if (i_ovalue != null) {
                String i_svalue = i_ovalue.toString();
                if (i_svalue != null) {
                    if (i_svalue.equalsIgnoreCase("ok")) {
                        return " OK ";
                    } else if (i_svalue.equalsIgnoreCase("NOTHING")) {
                        return " NOTHING ";
                    } else {
                        return "\n " + i_svalue + " \n";
                    }
                }
            }
        }

        return "";

    }

    /**
     * Expands the select attribute and loops over the result; an empty or missing select runs
     * nothing.
     */
    private void forEach(Object p_object, Node p_element, String p_select, int i_min, int i_max) {

        if (pString.isValid(p_select)) {

            Object i_ovalue = i_sresolver.expand(p_select, pString.trimStart(p_select), pString.trimEnd(p_select));

            forEach(p_object, p_element, i_ovalue, i_min, i_max);

        }

    }

    /**
     * Picks the loop from the value's type: arrays, lists, pListUtil.pListIterator, other
     * collections, StringTokenizer, or text split by the sep attribute. Each kind pushes one count
     * and pushes a position around every pass. forEachImpl runs each body, and a false result ends
     * the loop. A value of any other type runs nothing.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void forEach(Object p_object, Node p_element, Object i_ovalue, int i_min, int i_max) {

        // -1 means no bound. A max below the min drops both bounds, so the whole collection is
        // walked; without a max the min stays.
        if (i_max > -1 && i_max < i_min) {
            i_min = -1;
            i_max = -1;
        }

        if (i_ovalue == null) {
            return;
        }

        // A pSimpleList is replaced by its object list before the type checks, so the list or
        // array branches handle its items.
        if (i_ovalue instanceof pSimpleList) {
            i_ovalue = ((pSimpleList) i_ovalue).getObjectList();
        }

        if (i_ovalue.getClass().isArray()) {
            int i_size = Array.getLength(i_ovalue);
            // Example: ten elements with max-position 3 cap the size at 3, so indexes run up to 2
            // and this.count reads 3.
            i_size = (i_max > -1) ? Math.min(i_size, i_max) : i_size;
            if (i_size > 0) {
                m_data_stack_foreach_count.push(i_size);
                pStackObject_ForEach i_foreach = null;
                // Starts at index min minus one. first is element 0, and last is the element at
                // the capped size minus one, so with max-position 3 it is the third element; next
                // is null at that capped end.
                for (int i = (i_min > 0) ? i_min - 1 : 0; i < i_size; ++i) {
                    m_data_stack_foreach_position.push(i + 1);
                    if (i_foreach == null) {
                        i_foreach = new pStackObject_ForEach(Array.get(i_ovalue, 0), Array.get(i_ovalue, i_size - 1));
                    }
                    i_foreach.init((i > 0) ? Array.get(i_ovalue, i - 1) : null, Array.get(i_ovalue, i), (i + 1 < i_size) ? Array.get(i_ovalue, i + 1) : null);
                    boolean i_continue = forEachImpl(p_object, i_foreach, p_element);
                    m_data_stack_foreach_position.pop();
                    if (!i_continue) {
                        break;
                    }
                }
                m_data_stack_foreach_count.pop();
            }
        } else if (i_ovalue instanceof pSimpleList) {

            forEach(p_object, p_element, ((pSimpleList) i_ovalue).getObjectList(), i_min, i_max);

        } else if (i_ovalue instanceof List<?>) {
            List<?> i_list = (List<?>) i_ovalue;
            if (i_list.size() > 0) {
                m_data_stack_foreach_count.push(i_list.size());
                pStackObject_ForEach i_foreach = null;
                // The count pushed is the full list size, while the bound is capped by
                // max-position. A five-item list with max 3 visits positions 1 to 3 while
                // this.count reads 5, so this.position.is-last stays false; last and next still
                // come from the whole list.
                for (int i = (i_min >= 1) ? i_min - 1 : 0; i < ((i_max >= 1) ? (Math.min(i_max, i_list.size())) : i_list.size()); ++i) {
                    m_data_stack_foreach_position.push(i + 1);
                    if (i_foreach == null) {
                        i_foreach = new pStackObject_ForEach(i_list.get(0), i_list.get(i_list.size() - 1));
                    }
                    i_foreach.init((i > 0) ? i_list.get(i - 1) : null, i_list.get(i), (i + 1 < i_list.size()) ? i_list.get(i + 1) : null);
                    boolean i_continue = forEachImpl(p_object, i_foreach, p_element);
                    m_data_stack_foreach_position.pop();
                    if (!i_continue) {
                        break;
                    }
                }
                m_data_stack_foreach_count.pop();
            }
        } else if (i_ovalue instanceof pListUtil.pListIterator<?>) {
            // Same walk as for a List, using the iterator's size and get.
            pListUtil.pListIterator<?> i_list = (pListUtil.pListIterator<?>) i_ovalue;
            if (i_list.size() > 0) {
                m_data_stack_foreach_count.push(i_list.size());
                pStackObject_ForEach i_foreach = null;
                for (int i = (i_min >= 1) ? i_min - 1 : 0; i < ((i_max >= 1) ? (Math.min(i_max, i_list.size())) : i_list.size()); ++i) {
                    m_data_stack_foreach_position.push(i + 1);
                    if (i_foreach == null) {
                        i_foreach = new pStackObject_ForEach(i_list.get(0), i_list.get(i_list.size() - 1));
                    }
                    i_foreach.init((i > 0) ? i_list.get(i - 1) : null, i_list.get(i), (i + 1 < i_list.size()) ? i_list.get(i + 1) : null);
                    boolean i_continue = forEachImpl(p_object, i_foreach, p_element);
                    m_data_stack_foreach_position.pop();
                    if (!i_continue) {
                        break;
                    }
                }
                m_data_stack_foreach_count.pop();
            }
        } else if (i_ovalue instanceof Collection<?>) {
            // The collection is copied once into an array so that neighbours can be read by index;
            // the order is the collection's iteration order.
            Collection<?> i_list = (Collection<?>) i_ovalue;
            if (i_list.size() > 0) {
                m_data_stack_foreach_count.push(i_list.size());
                Object[] i_array = i_list.toArray();
                pStackObject_ForEach i_foreach = null;
                for (int i = (i_min >= 1) ? i_min - 1 : 0; i < ((i_max >= 1) ? (Math.min(i_max, i_list.size())) : i_list.size()); ++i) {
                    m_data_stack_foreach_position.push(i + 1);
                    if (i_foreach == null) {
                        i_foreach = new pStackObject_ForEach(i_array[0], i_array[i_list.size() - 1]);
                    }
                    i_foreach.init((i > 0) ? i_array[i - 1] : null, i_array[i], (i + 1 < i_list.size()) ? i_array[i + 1] : null);
                    boolean i_continue = forEachImpl(p_object, i_foreach, p_element);
                    m_data_stack_foreach_position.pop();
                    if (!i_continue) {
                        break;
                    }
                }
                m_data_stack_foreach_count.pop();
            }
        } else if (i_ovalue instanceof StringTokenizer) {
            // min-position and max-position are ignored here, and prev, next, first and last are
            // null. The count is taken before iterating. Tokens that pString.isValid rejects are
            // skipped without taking a position.
            StringTokenizer i_st = (StringTokenizer) i_ovalue;
            if (i_st.hasMoreTokens()) {
                int i = 0;
                pStackObject_ForEach i_foreach = null;
                m_data_stack_foreach_count.push(i_st.countTokens());
                while (i_st.hasMoreTokens()) {
                    String i_token = i_st.nextToken();
                    if (!pString.isValid(i_token)) {
                        continue;
                    }
                    m_data_stack_foreach_position.push(i + 1);
                    if (i_foreach == null) {
                        i_foreach = new pStackObject_ForEach(null, null);
                    }
                    i_foreach.init(null, i_token, null);
                    boolean i_continue = forEachImpl(p_object, i_foreach, p_element);
                    m_data_stack_foreach_position.pop();
                    ++i;
                    if (!i_continue) {
                        break;
                    }
                }
                m_data_stack_foreach_count.pop();
            }
        } else if (i_ovalue instanceof CharSequence) {
            String i_value = i_ovalue.toString();
            if (pString.isValid(i_value)) {
                String i_sep = pXmlNodeUtil.getAttributeValue(p_element, "sep");
                if (pString.isValid(i_sep)) {
                    i_sep = pString.valueOf(i_sresolver.expand(i_sep), null);
                    if (pString.isValid(i_sep)) {
                        String i_otrim = pXmlNodeUtil.getAttributeValue(p_element, "trim");
                        boolean i_trim = pString.isValid(i_otrim) ? pBooleanUtil.convertXMLvalue(i_sresolver.expand(i_otrim), false) : false;
                        int i = 0;
                        // Only the first character of sep splits the text. This branch
                        // iterates only when sep expands to a non-empty value; trim expanding to
                        // true trims each piece. Empty pieces are skipped either way.
                        m_data_stack_foreach_count.push(i_trim ? pStringTrimTokenizer.countTokens(i_value, i_sep.charAt(0)) : pStringTokenizer.countTokens(i_value, i_sep.charAt(0)));
                        pStackObject_ForEach i_foreach = null;
                        int[] i_data = pStringTrimTokenizer.nextSubstringData();
                        while (i_trim ? pStringTrimTokenizer.nextSubstring(i_value, i_sep.charAt(0), i_data) : pStringTokenizer.nextSubstring(i_value, i_sep.charAt(0), i_data, false)) {
                            // Pieces before the minimum are counted but not run, and the loop
                            // stops once the maximum is reached. With "a,b,c,d", sep ",", min 2
                            // and max 3, only b and c run, at positions 2 and 3, while this.count
                            // reads 4. Without a valid sep a text value runs nothing.
                            if ((i_min >= 1) && (i + 1 < i_min)) {
                            } else if ((i_max >= 1) && (i >= i_max)) {
                                break;
                            } else {
                                m_data_stack_foreach_position.push(i + 1);
                                if (i_foreach == null) {
                                    i_foreach = new pStackObject_ForEach(null, null);
                                }
                                i_foreach.init(null, i_value.substring(i_data[1], i_data[2]), null);
                                boolean i_continue = forEachImpl(p_object, i_foreach, p_element);
                                m_data_stack_foreach_position.pop();
                                if (!i_continue) {
                                    break;
                                }
                            }
                            ++i;
                        }
                        m_data_stack_foreach_count.pop();
                    }
                }
            }
        }
    }

    /**
     * Pushes the item onto both stacks so this and current see it, and runs the loop element's
     * children with that element as context. The finally pops both stacks even when a child
     * throws. It returns false when a break stopped the children, which ends the caller's loop.
     */
    private boolean forEachImpl(Object p_object, Object p_child, Node p_element) {
        m_data_stack_default.push(p_child);
        m_data_stack_user.push(p_child);
        try {
            return createChildren(p_object, p_element);
        } finally {
            m_data_stack_user.pop();
            m_data_stack_default.pop();
        }
    }

    /**
     * Loads a properties file into internal variables. The Properties subclass forwards each entry
     * from put as a variable with trimmed key and value, skips empty ones, and stores nothing
     * itself. The stream is closed in a finally block, and load errors are logged, not thrown.
     */
    protected void createChildPropertiesDocument(pXmlDocumentLocation p_parent, URL i_url, String i_location) throws IOException {
        Properties i_props = new Properties() {

            private static final long serialVersionUID = 7002750825552612777L;

            @Override
            public Object put(Object p_key, Object p_value) {
                String i_key = p_key.toString();
                if (pString.isValid(i_key) && (p_value != null)) {
                    String i_value = p_value.toString();
                    if (pString.isValid(i_value)) {
                        addInternalVariable(i_key.trim(), i_value.trim());
                    }
                }
                return null;
            }

        };

        try {
            InputStream i_is = createChildDocument(p_parent, i_url);
            if (i_is != null) {
                try {
                    i_props.load(i_is);
                } finally {
                    pCloseableUtil.close(i_is, i_location);
                }
            }
        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load property file: ", i_location, ex);
            }
        }

    }

    /**
     * Opens the file the URL maps to through pURLUtil.getFile. It returns null when no file is
     * found, or when opening it fails, after a warning.
     */
    protected InputStream createChildDocument(pXmlDocumentLocation p_parent, URL i_url) throws SAXException, IOException, ParserConfigurationException {
        File i_file = null;
        try
        {
            try {
                i_file = pURLUtil.getFile(i_url);
            } catch (pUnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (i_file == null) {
                return null;
            }
            return new FileInputStream(i_file);
        }
        catch (IOException ex)
        {
            if (pStaticTraceImpl.isWarningEnabled()) {
                pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to load file: ", i_file.getAbsolutePath());
            }
            return null;
        }
    }

    /**
     * Reads the whole file as text with pUnix.readTextFile. It returns null when the URL gives no
     * file or the read fails.
     */
    @SuppressWarnings("deprecation")
    protected CharSequence createChildTextDocument(pXmlDocumentLocation p_parent, URL i_url) throws SAXException, IOException, ParserConfigurationException {
        File i_file = null;
        try
        {
            try {
                i_file = pURLUtil.getFile(i_url);
            } catch (pUnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (i_file == null) {
                return null;
            }
            return pUnix.readTextFile(i_file);
        }
        catch (IOException ex)
        {
            if (pStaticTraceImpl.isWarningEnabled()) {
                pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to load text file: ", i_file.getAbsolutePath());
            }
            return null;
        }
    }

    /**
     * Loads included XML through pXmlDocumentCache, with the document now on top of the stack as
     * the parent.
     */
    protected pXmlDocument createChildXmlDocument(pXmlDocumentLocation p_parent, URL i_url) throws SAXException, IOException, ParserConfigurationException {
        return pXmlDocumentCache.createChildDocument(getCreatorXmlDocument(), i_url);
    }

    /**
     * Resolves the location against the current document, loads it, and pushes it so that nested
     * includes resolve relative to it. Its root runs into the current output with p_exec false, so
     * the root's own text and attributes are not applied, only its children. The finally pops it
     * again, and failures are logged and end the include.
     */
    private void include(Object p_object, Node p_element, String p_location, boolean p_children) {

        if (pString.isValid(p_location)) {

            URL i_url = null;

            try {
                i_url = getCreatorXmlDocument().resolveURL(getCreatorXmlDocument().getURL(), p_location);
                pXmlDocument i_doc = createChildXmlDocument(getCreatorXmlDocument(), i_url);
                m_data_stack_document.push(i_doc);
                try {
                    create(p_object, i_doc.getRootElement(), false, false);
                } finally {
                    m_data_stack_document.pop();
                }
            } catch (MalformedURLException ex) {
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to create URL for included XML document: ", getCreatorXmlDocument().getURL().toString(), ", location: ", p_location);
                }
                return;
            } catch (Exception ex) {
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to include XML document: ", i_url.toString(), ex);
                }
                return;
            }

        }
    }

    /**
     * Finds the method by its exact parameter types and invokes it with one argument. Any failure
     * (no such method, wrong types, or an exception inside the method) returns false, so callers
     * can try the next candidate. Exceptions raised inside the method are also printed.
     */
    protected boolean execMethod(Object i_object, String i_mname, Class<?>[] p_class, Object i_value) {

        try
        {
            Method i_method = pReflect.getMethod(i_object.getClass(), i_mname, p_class);
            i_method.invoke(i_object, new Object[] { i_value });
            return true;
        }
        catch (Throwable ex)
        {
            if (pStaticTraceImpl.isDebugEnabled()) {
                this.error(ex.toString());
            }
            if (ex instanceof InvocationTargetException) {
                ex.printStackTrace();
            }
            return false;
        }

    }

    /**
     * Looks for an int parameter only; an Integer-typed method does not match. Every failure gives
     * false.
     */
    protected boolean execMethod(Object i_object, String i_mname, int i_value) {

        try
        {
            Method i_method = pReflect.getMethod(i_object.getClass(), i_mname, new Class<?>[] { int.class });
            i_method.invoke(i_object, new Object[] { new Integer(i_value) });
            return true;
        }
        catch (Throwable e)
        {
            return false;
        }

    }

    /**
     * Calls a no-argument method and returns its result. A failure also gives null, so it cannot
     * be told apart from a method that returned null.
     */
    protected Object execMethod(Object i_object, String i_mname) {

        try
        {
            Method i_method = pReflect.getMethod(i_object.getClass(), i_mname, null);
            return i_method.invoke(i_object, null);
        }
        catch (Throwable e)
        {
            return null;
        }

    }

    /**
     * Builds a child object from a template element and passes it to the one-argument method
     * i_mname on p_object. A throwable anywhere gives false, which lets createChildrenElement move
     * on from addName to setName.
     */
    protected boolean execObject(Object p_object, String i_mname, Node i_node) {

        try
        {

            Method[] i_methods;
            i_methods = p_object.getClass().getMethods();

            Class<?> i_class = null;

            int j = 0;
            if (i_methods != null) {
                // A String-typed overload is noted but the search goes on; the first one-argument
                // method with another parameter type ends it, and j then indexes the method
                // invoked below.
                for (j = 0; j < i_methods.length; ++j) {
                    if (i_methods[j].getName().equals(i_mname)) {
                        @SuppressWarnings("rawtypes")
                        Class[] i_classes = i_methods[j].getParameterTypes();
                        if ((i_classes != null) && (i_classes.length == 1) && (i_classes[0] != null)) {
                            i_class = i_classes[0];
                            if (!i_class.equals(String.class)) {
                                break;
                            }
                        }
                    }
                }
            }

            if (i_class == null) {
                return false;
            }

            Object i_child = null;
            boolean i_setToNull = false;
            String i_classAttr = pXmlNodeUtil.getAttributeValue(i_node, "class");
            String i_instanceAttr = pXmlNodeUtil.getAttributeValue(i_node, "instance");

            String i_methodAttr = pXmlNodeUtil.getAttributeValue(i_node, "method");

            // Child sources, checked in order. method="Foo.make" calls the static no-argument
            // Foo.make(). method="this.make", or just "make", builds the parameter type and calls
            // make() on it. instance="null" passes null. instance="Foo.X" reads static field X of
            // Foo. class="Foo" builds Foo. With none of these, the parameter type itself is built.
            if (i_methodAttr != null) {
                int i_pos = i_methodAttr.lastIndexOf('.');
                if (i_pos > 0) {
                    String i_cclassName = i_methodAttr.substring(0, i_pos);
                    String i_methodName = i_methodAttr.substring(i_pos + 1);

                    if (i_cclassName.equals("this")) {
                        i_child = i_class.newInstance();
                        i_child = execMethod(i_child, i_methodName);
                    } else {
                        {
                            Class<?> i_cclass = loadClass(i_cclassName);
                            Method i_method = pReflect.getMethod(i_cclass, i_methodName, null);
                            i_child = i_method.invoke(null, (Object[]) null);
                        }
                    }

                } else {
                    i_child = i_class.newInstance();
                    {
                        Method i_method = pReflect.getMethod(i_child.getClass(), i_methodAttr, null);
                        i_child = i_method.invoke(i_child, (Object[]) null);
                    }
                }
            } else if (i_instanceAttr != null) {
                i_instanceAttr = i_instanceAttr.trim();
                if (i_instanceAttr.equals("null")) {
                    i_setToNull = true;
                } else {
                    int i_pos = i_instanceAttr.lastIndexOf('.');
                    if (i_pos > 0) {
                        String i_cclassName = i_instanceAttr.substring(0, i_pos);
                        String i_memberName = i_instanceAttr.substring(i_pos + 1);
                        if (i_cclassName.equals("this")) {
                            {
                                i_child = i_class.newInstance();
                                i_child = pReflect.getField(i_child, i_memberName);
                            }
                        } else {
                            {
                                Class<?> i_cclass = loadClass(i_cclassName);
                                i_child = pReflect.getFieldByClass(i_cclass, i_memberName);
                            }
                        }
                    } else {
                        {
                            i_child = i_class.newInstance();
                            i_child = pReflect.getField(i_child, i_instanceAttr);
                        }
                    }
                }
            } else if (i_classAttr != null) {
                {
                    Class<?> i_cclass = loadClass(i_classAttr);
                    i_child = i_cclass.newInstance();
                }
            } else {
                i_child = i_class.newInstance();
            }

            // Children of this kind receive the current document and the class resolver before
            // being filled, so their own nested templates resolve names and locations the same
            // way.
            if (i_child instanceof pXmlToJavaObject) {
                ((pXmlToJavaObject) i_child).setCreatorXmlDocument(getCreatorXmlDocument());
                ((pXmlToJavaObject) i_child).setJavaClassResolver(getJavaClassResolver());
            }

            if (i_child != null || i_setToNull) {
                if (i_child != null) {
                    // The child is filled from the element's attributes, text and children, with
                    // p_exec true, before it is handed to the parent's method.
                    i_child = create(i_child, i_node, false, true);
                }
                i_methods[j].invoke(p_object, new Object[] { i_child });
            }

            return true;

        }
        catch (Throwable e)
        {
            return false;
        }

    }

    /**
     * Resolves a short name through the imports before loading, so both "Foo" after an import and
     * a full class name work.
     */
    public Class<?> loadClass(String p_name) throws Throwable {
        return pReflect.loadClass(m_classResolver.resolve(p_name));
    }

    /**
     * Runs synchronously, so the document is popped and the result is ready when this returns.
     */
    public Object create(pXmlDocument p_doc) {
        return create(p_doc, false);
    }

    /**
     * The root runs against this converter with p_exec true, so root attributes call its own
     * setters. With p_async the result is read right after the worker starts, before its children
     * have run, and the document pop is left to the worker.
     */
    public Object create(pXmlDocument p_doc, boolean p_async) {
        try {
            m_data_stack_document.push(p_doc);
            create(this, p_doc.getRootElement(), p_async, true);
            return getResult();
        } finally {
            if (!p_async) {
                m_data_stack_document.pop();
            }
        }
    }

    // static helper

    public static String toCapitalized(String p_str) {

        // Upper-cases only the first character: "width" becomes "Width" and "" is returned
        // unchanged.
        if (!p_str.equals("")) {
            return new StringBuilder(p_str.substring(0, 1).toUpperCase()).append(p_str.substring(1)).toString();
        } else {
            return p_str;
        }

    }

    /**
     * Returns the local name only for elements in the directive namespace, and null for other
     * elements and for non-elements. A DOM built without namespace awareness has no namespace
     * URIs, so no element would count.
     */
    public static String isElement(Node i_node) {
        if (i_node instanceof Element) {
            Element i_element = (Element) i_node;
            String i_namespace = i_element.getNamespaceURI();
            return ((i_namespace != null) && (i_namespace.equals(NAMESPACE_URI))) ? i_element.getLocalName() : null;
        } else {
            return null;
        }
    }

    /**
     * Walks the template twice. The first pass runs against this converter, so variables,
     * templates and imports are set up. The second pass runs the root's children into a new
     * Document set as the result, which is then serialized. State left by the first pass, such as
     * variables, is visible in the second.
     */
    public String createXml(pXmlDocument p_doc) {

        m_data_stack_document.push(p_doc);

        try {

            create(this, p_doc.getRootElement(), false, false);

            Document i_resultDocument;
            i_resultDocument = null;

            try {
                i_resultDocument = pXmlUtil.createNewDocument();

                setResult(i_resultDocument);

                createChildren(i_resultDocument, p_doc.getRootElement());

                return pXmlUtil.outputDocument(i_resultDocument);

            } catch (ParserConfigurationException e) {
                e.printStackTrace();
                return null;
            } catch (TransformerException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        } finally {
            m_data_stack_document.pop();
        }

    }

    public pHTMLUtil.pStringBuilder createHtml(pXmlDocument p_doc) {
        m_data_stack_document.push(p_doc);
        try {
            // Starts with a capacity of 20 * 1024 * 1024 characters. The root element itself is
            // not emitted, only its children, between the doctype and html tags it adds. Any
            // throwable is printed with the document URL and gives null.
            pHTMLUtil.pStringBuilder i_result = new pHTMLUtil.pStringBuilder(20 * (1024 * 1024));
            i_result.append("<!DOCTYPE html>\n<html>", false);
            createChildren(i_result, p_doc.getRootElement());
            i_result.append("</html>", false);
            return i_result;
        } catch (Throwable ex) {
            System.err.println("Error on: " + p_doc.getURL());
            ex.printStackTrace();
            return null;
        } finally {
            m_data_stack_document.pop();
        }
    }

    /**
     * Builds a DOM Document with an HTML doctype and an html element as the result, and fills the
     * html element from the root's children. It returns pXmlNodeUtil.getElementValue of that
     * element, not serialized markup, and null after any error.
     */
    public String createText(pXmlDocument p_doc) {

        m_data_stack_document.push(p_doc);

        Document i_resultDocument = null;

        try {
            i_resultDocument = pXmlUtil.createNewDocument();

            DocumentBuilder builder;

            builder = pXmlUtil.createDocumentBuilder();

            DOMImplementation domImplementation = builder.getDOMImplementation();

            i_resultDocument.appendChild(domImplementation.createDocumentType("HTML", null, null));

            setResult(i_resultDocument);

            Element i_html;

            i_resultDocument.appendChild(i_html = i_resultDocument.createElement("html"));

            createChildren(i_resultDocument.getDocumentElement(), p_doc.getRootElement());

            return pXmlNodeUtil.getElementValue(i_html);

        } catch (Throwable ex) {

            ex.printStackTrace();

            System.err.println("Error on: " + p_doc.getURL());

            return null;

        } finally {
            m_data_stack_document.pop();
        }
    }

    public static String HTMLtoXHTML(String i_html) {

        // A leading '>' and trailing '<' are added as markers so that text at either end also
        // matches the span pattern; both are removed again below.
        if (i_html.charAt(0) != '<') {
            i_html = ">" + i_html;
        }

        if (i_html.charAt(i_html.length() - 1) != '>' && i_html.charAt(i_html.length() - 1) != '<') {
            i_html = i_html + "<";
        }

        i_html = i_html.replaceAll("\\>([^\\<]+)\\<", "\\><span>$1</span><");

        // Each tag is first turned from self-closed back to open so the second replacement does
        // not double the slash: "<br/>" becomes "<br>" and then "<br/>", never "<br//>".
        i_html = i_html.replaceAll("\\<p([^\\>]*)\\/\\>", "\\<p$1\\>");
        i_html = i_html.replaceAll("\\<p([^\\>]*)\\>", "\\<p$1\\/\\>");

        i_html = i_html.replaceAll("\\<br([^\\>]*)\\/\\>", "\\<br$1\\>");
        i_html = i_html.replaceAll("\\<br([^\\>]*)\\>", "\\<br$1\\/\\>");

        i_html = i_html.replaceAll("\\<hr([^\\>]*)\\/\\>", "\\<hr$1\\>");
        i_html = i_html.replaceAll("\\<hr([^\\>]*)\\>", "\\<hr$1\\/\\>");

        i_html = i_html.replaceAll("href=\"www\\.", "href=\"http://www.");

        if (i_html.charAt(0) == '>') {
            i_html = i_html.substring(1);
        }

        if (i_html.charAt(i_html.length() - 1) == '<') {
            i_html = i_html.substring(0, i_html.length() - 1);
        }

        return "<html>" + i_html + "</html>";

    }
}
