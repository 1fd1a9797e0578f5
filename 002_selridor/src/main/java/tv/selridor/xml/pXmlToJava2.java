/*
 * Renders an XML template into an HTML string by walking it with pXmlParser and copying ordinary
 * elements, attributes, text and comments into a pStringBuilder, while elements in NAMESPACE_URI
 * are looked up by local name in a static registry and run as directives (templates, loops,
 * conditions, variables, includes). Text and attribute values are expanded by a pStringResolver
 * whose variables come from pMyHashMap, which layers internal variables, imported property files,
 * loop-state keys such as "this.position" and caller-supplied maps. All methods share the scratch
 * array i_data, which each parser call refills, so a range read from it must be copied to locals
 * before the next parser call. Loop state lives on parallel stacks of current objects, positions
 * and counts, and the stack of document locations lets includes resolve paths relative to the
 * document being read. Rendering methods return false to tell enclosing loops that a break was
 * reached.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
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
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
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
import tv.selridor.ptools.util.pArrayListUtil.pArraySet;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHTMLUtil.pStringBuilder;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pMapUtil.pCanAppendValues;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pStackUtil.pSmallIntStack;
import tv.selridor.ptools.util.pURLUtil;

/**
 * Stateful and not reentrant: the scratch array, substring buffers, stacks and templates are
 * instance fields, so one instance should render one document at a time.
 */
public class pXmlToJava2 extends pTraceContainer {

	public static final String TRACE_PREFIX = "XMLToJava";
	/**
	 * Elements whose namespace equals this URI are dispatched through m_create_elements instead of
	 * being copied to the output.
	 */
	public static final String NAMESPACE_URI = "http://jash.org/pXml/Xml2Java";

	/**
	 * Handler for one directive element, keyed by the element's local name through the inherited
	 * ID.
	 */
	private static abstract class pCreateElement extends pDefaultHasID {

		public pCreateElement(String p_id) {
			super(p_id);
		}

		/**
		 * Called with the parser positioned on the directive's start element; the handlers
		 * registered below read the parser past that element before returning, and false means an
		 * enclosing loop must stop.
		 */
		public abstract boolean create(pXmlToJava2 p_transformer, pHTMLUtil.pStringBuilder p_result,
				pXmlParser p_parser) throws ParseException;

		/**
		 * Stores this handler in the static registry shared by all instances; a second
		 * registration with the same ID replaces the first.
		 */
		public void register() {
			m_create_elements.put(getID(), this);
		}
	}

	/**
	 * One instance is reused for a whole for-each loop and pushed onto both object stacks for each
	 * iteration; first and last stay fixed while prev, curr and next change.
	 */
	private static class pStackObject_ForEach {

		private Object m_data_first;
		private Object m_data_prev;
		private Object m_data_curr;
		private Object m_data_next;
		private Object m_data_last;

		/**
		 * prev, curr and next stay null until init is called for the first iteration.
		 */
		public pStackObject_ForEach(Object p_first, Object p_last) {
			m_data_first = p_first;
			m_data_last = p_last;
		}

		/**
		 * Called once per iteration before the loop body is rendered; neighbours outside the
		 * collection are passed as null.
		 */
		public void init(Object p_prev, Object p_curr, Object p_next) {
			m_data_prev = p_prev;
			m_data_curr = p_curr;
			m_data_next = p_next;
		}
	}

	/**
	 * Variable map given to the resolver; besides its own entries (directive variables plus the
	 * two predefined keys), it answers computed keys from the current loop state and falls back to
	 * imported properties and the caller's maps.
	 */
	private class pMyHashMap extends HashMap<CharSequence, Object> implements pCanAppendValues {

		private static final long serialVersionUID = -2997121013893381355L;

		/**
		 * Property maps loaded by include directives, searched in the order they were added, so
		 * the first one holding a key wins.
		 */
		private final pArraySet<Map<String, String>> m_imported_properties = new pArraySet<>();

		/**
		 * Predefined keys sit in the map's own entries, so they are found before any imported or
		 * caller-supplied value and can be replaced by a directive variable of the same name.
		 */
		public pMyHashMap() {
			put("nbsp", " ");
			put("empty", "");
		}

		public void addImportedProperties(Map<String, String> p_props) {
			m_imported_properties.add(p_props);
		}

		/**
		 * Lookup order: own entries, imported properties, fixed loop keys, "tokenize:" and "id:"
		 * prefixes, then the caller's maps; the first non-null result wins, so a stored variable
		 * named "this" hides the computed one.
		 */
		@Override
		public Object get(Object p_key) {
			Object i_result = super.get(p_key);
			if (i_result != null)
				return i_result;

			for (int i = 0, i_plen = m_imported_properties.size(); i < i_plen; i++)
				if ((i_result = m_imported_properties.get(i).get(p_key)) != null)
					return i_result;

			// "this" and "this.default" read the default stack, "this.user" and "current" read the
			// user stack; forEachImpl pushes the same object onto both.
			if (p_key.equals("this"))
				return getCurrentObject();

			if (p_key.equals("this.default"))
				return getCurrentObject();

			if (p_key.equals("this.user"))
				return getCurrentUserObject();

			if (p_key.equals("current"))
				return getCurrentUserObject();

			// first, prev, next and last exist only while a for-each wrapper is on top of the user
			// stack; outside a loop, or over a tokenizer or separated string where they are never
			// set, they resolve to null.
			if (p_key.equals("this.user.first"))
				if (!(m_data_stack_user.empty()))
					if ((i_result = m_data_stack_user.peek()) instanceof pStackObject_ForEach)
						return ((pStackObject_ForEach) i_result).m_data_first;
					else
						return null;
				else
					return null;

			if (p_key.equals("this.user.prev"))
				if (!(m_data_stack_user.empty()))
					if ((i_result = m_data_stack_user.peek()) instanceof pStackObject_ForEach)
						return ((pStackObject_ForEach) i_result).m_data_prev;
					else
						return null;
				else
					return null;

			if (p_key.equals("this.user.next"))
				if (!(m_data_stack_user.empty()))
					if ((i_result = m_data_stack_user.peek()) instanceof pStackObject_ForEach)
						return ((pStackObject_ForEach) i_result).m_data_next;
					else
						return null;
				else
					return null;

			if (p_key.equals("this.user.last"))
				if (!(m_data_stack_user.empty()))
					if ((i_result = m_data_stack_user.peek()) instanceof pStackObject_ForEach)
						return ((pStackObject_ForEach) i_result).m_data_last;
					else
						return null;
				else
					return null;

			// Positions are 1-based because the loop pushes i + 1; outside any loop this key and
			// its two neighbours give 0.
			if (p_key.equals("this.position"))
				return ((m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0) ? m_data_stack_foreach_position.peek()
						: pIntegerUtil.ZERO.intValue());

			if (p_key.equals("this.position-next"))
				return ((m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0) ? (m_data_stack_foreach_position
						.peek() + 1) : pIntegerUtil.ZERO.intValue());

			if (p_key.equals("this.position-prev"))
				return ((m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0) ? (m_data_stack_foreach_position
						.peek() - 1) : pIntegerUtil.ZERO.intValue());

			// Outside any loop both is-first and is-last count as true.
			if (p_key.equals("this.position.is-first"))

				return ((m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0) ?

				(m_data_stack_foreach_position.peek() == 1)

				: true);

			// Compares the top position with the top count; for an array limited by max-position
			// the count is the limited size, for lists and collections it is the full size.
			if (p_key.equals("this.position.is-last"))

				return ((m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0) ?

				(m_data_stack_foreach_position.peek() == m_data_stack_foreach_count.peek())

				: true);

			// Zero outside any loop, otherwise the count pushed by the innermost loop.
			if (p_key.equals("this.count"))
				return ((m_data_stack_foreach_position != null && m_data_stack_foreach_position.size() > 0L) ? m_data_stack_foreach_count
						.peek() : 0);

			// The rest of the key after the prefix is handed to pStringList.tokenizer, so
			// "tokenize:a b" yields a tokenizer over "a b" that a for-each can iterate.
			if (pSubString.startsWith(p_key, "tokenize:")) {
				pSubString i_key = getSubString2();
				i_key.init(p_key.toString(), "tokenize:".length(), p_key.toString().length());
				return pStringList.tokenizer(i_key.getString(), i_key.startIndex(), i_key.endIndex());
			}

			// Strips the prefix and looks the rest up again through this same method; only a
			// pHasID result gives a value (its ID), anything else gives null.
			if (pSubString.startsWith(p_key, "id:")) {
				pSubString i_key = getSubString2();
				i_key.init(p_key, "id:".length());
				i_result = get(i_key);
				if (i_result instanceof pHasID)
					return ((pHasID) i_result).getID();
				return null;
			}

			// Caller-supplied maps are consulted last, in list order; with no maps set, or no map
			// holding the key, the result is null.
			if (m_data_variables_user != null) {
				for (int i = 0, i_len = m_data_variables_user.size(); i < i_len; i++) {
					Map<CharSequence, Object> i_map = m_data_variables_user.get(i);
					if ((i_result = i_map.get(p_key)) != null)
						return i_result;
				}
				return null;
			} else
				return null;
		}

		@Override
		public boolean append(pAppendable p_appendable, Object p_key) {
			if (m_data_variables_user != null) {
				for (int i = 0, i_len = m_data_variables_user.size(); i < i_len; i++) {
					Map<CharSequence, Object> i_map = m_data_variables_user.get(i);
					if (i_map instanceof pCanAppendValues && ((pCanAppendValues) i_map).append(p_appendable, p_key))
						return true;
				}
				return false;
			} else
				return false;
		}
	}

	/**
	 * Must be declared above the static block: static initializers run in textual order, and
	 * register() would otherwise find this field still null.
	 */
	private static final HashMap<String, pCreateElement> m_create_elements = new HashMap<>(24);

	static {
		new pCreateElement("template") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				return p_transformer.createChildrenElement_Template(p_result, p_parser);
			}
		}.register();
		new pCreateElement("call-template") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				return p_transformer.createChildrenElement_CallTemplate(p_result, p_parser);
			}
		}.register();
		new pCreateElement("parse-html") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_ParseHTML(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("format-html") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_FormatHTML(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("for-each") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_ForEach(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("while") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_While(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("break") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_Break(p_result, p_parser);
				return false;
			}
		}.register();
		new pCreateElement("include") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_Include(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("comment") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_Comment(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("choose") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_Choose(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("if") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_If(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("if-not") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_IfNot(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("if-empty") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_IfEmpty(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("if-not-empty") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_IfNotEmpty(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("variable") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_Variable(p_result, p_parser);
				return true;
			}
		}.register();
		new pCreateElement("ignore") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				// Drops the element and everything inside it without output.
				p_parser.skipElementContent(p_transformer.i_data);
				return true;
			}
		}.register();
		new pCreateElement("text") {
			@Override
			public boolean create(pXmlToJava2 p_transformer, pStringBuilder p_result, pXmlParser p_parser)
					throws ParseException {
				p_transformer.createChildrenElement_Text(p_result, p_parser);
				return true;
			}
		}.register();
	}

	/**
	 * Top element is the document currently being read; createHtml, createText and include push
	 * and pop it, and relative include paths are resolved against its URL.
	 */
	private final Stack<pXmlDocumentLocation> m_data_stack_document = new Stack<>();

	/**
	 * Set by the caller and searched last by pMyHashMap; the list reference is kept as given.
	 */
	private List<Map<CharSequence, Object>> m_data_variables_user;

	/**
	 * One-element list holding m_data_variables_internal, handed to the resolver in the
	 * constructor.
	 */
	private ArrayList<Map<CharSequence, Object>> m_data_variables_all;

	/**
	 * Holds directive variables and imported properties; always created by getAllVariables before
	 * use.
	 */
	private pMyHashMap m_data_variables_internal;

	private pStringResolver i_sresolver;

	/**
	 * Object of the innermost for-each iteration, read through getCurrentObject.
	 */
	private final Stack<Object> m_data_stack_default = new Stack<>();

	/**
	 * Same pushes as the default stack; also read for the first, prev, next and last loop keys.
	 */
	private final Stack<Object> m_data_stack_user = new Stack<>();

	/**
	 * 1-based position of each nested loop's current item, pushed and popped around every
	 * iteration.
	 */
	private pSmallIntStack m_data_stack_foreach_position;

	/**
	 * Item count of each nested loop, pushed once per loop and popped when it ends.
	 */
	private pSmallIntStack m_data_stack_foreach_count;
	/**
	 * Named templates, stored first as a parser source and replaced by a parser on first call.
	 */
	private HashMap<CharSequence, Object> m_data_templates;

	/**
	 * Shared node data filled by the parser: the code reads indices 1 and 2 as a text or namespace
	 * range, 3 and 4 as a name range and 5 and 6 as an attribute value range.
	 */
	private final int[] i_data = new int[9];

	/**
	 * Reused view over parser text for name lookups and unescaping, so no String is created for
	 * each lookup.
	 */
	private pSubString m_data_substring;

	/**
	 * Separate from the first buffer so pMyHashMap.get can cut a key while text held in the first
	 * buffer may still be in use by the resolver.
	 */
	private pSubString m_data_substring2;

	/**
	 * Creating the variable list here means m_data_variables_internal is set before any directive
	 * can store a variable.
	 */
	public pXmlToJava2(pTrace p_trace) {
		super(p_trace);
		i_sresolver = new pStringResolver();
		i_sresolver.setVariables(getAllVariables());
	}

	private pSubString getSubString() {
		if (m_data_substring == null)
			m_data_substring = new pSubString("", 0, 0);
		return m_data_substring;
	}

	private pSubString getSubString2() {
		if (m_data_substring2 == null)
			m_data_substring2 = new pSubString("", 0, 0);
		return m_data_substring2;
	}

	public List<String> getPreferredLangs() {
		return null;
	}

	/**
	 * Stack.peek throws EmptyStackException when nothing is pushed, so this is usable only while
	 * createHtml, createText or include is running.
	 */
	public pXmlDocumentLocation getCreatorXmlDocument() {
		return m_data_stack_document.peek();
	}

	public List<Map<CharSequence, Object>> getVariables() {
		return m_data_variables_user;
	}

	public void setVariables(List<Map<CharSequence, Object>> p_variables) {
		m_data_variables_user = p_variables;
	}

	/**
	 * Lazily builds the single internal map and the list holding it; later calls return the same
	 * list.
	 */
	private List<Map<CharSequence, Object>> getAllVariables() {
		if (m_data_variables_all == null) {
			m_data_variables_all = new ArrayList<Map<CharSequence, Object>>(1);
			m_data_variables_all.add(m_data_variables_internal = new pMyHashMap());
		}

		return m_data_variables_all;
	}

	/**
	 * Unwraps the for-each wrapper to the current item; any other pushed object is returned as is,
	 * and an empty stack gives null.
	 */
	public Object getCurrentUserObject() {
		if (!(m_data_stack_user.empty())) {
			Object i_result = m_data_stack_user.peek();
			if (i_result instanceof pStackObject_ForEach)
				return ((pStackObject_ForEach) i_result).m_data_curr;
			else
				return i_result;
		} else
			return null;
	}

	public Object getCurrentObject() {
		if (!(m_data_stack_default.empty())) {
			Object i_result = m_data_stack_default.peek();
			if (i_result instanceof pStackObject_ForEach)
				return ((pStackObject_ForEach) i_result).m_data_curr;
			else
				return i_result;
		} else
			return null;
	}

	/**
	 * Renders the content of the element the parser is on until that element's closing tag at the
	 * same level; with no children it returns true at once. With p_features false, directive
	 * elements are dropped, which is how parsed user HTML is kept from running directives.
	 */
	private boolean createChildren(pStringBuilder p_object, pXmlParser p_in, boolean p_features) throws ParseException {
		if (!p_in.hasChildren())
			return true;

		int i_level = p_in.getElementLevel();

		// A false from a child stops the loop at once without reading the rest, leaving the caller
		// to skip the remaining content.
		while (p_in.getNextNode(i_data))
			if (pXmlParser.isClosingElement(i_data) && p_in.getElementLevel() == i_level)
				return true;
			else if (pXmlParser.isText(i_data))
				createElementValue(p_object, p_in);
			else if (pXmlParser.isComment(i_data)) {
				if (!createChildrenComment(p_object, p_in))
					return false;
			} else if (pXmlParser.isElement(i_data))
				if (!createChildrenElement(p_object, p_in, p_features))
					return false;

		return true;
	}

	/**
	 * Writes the template comment back as an HTML comment, with its trimmed text expanded by the
	 * resolver; a blank comment becomes an empty comment pair.
	 */
	private boolean createChildrenComment(pStringBuilder p_out, pXmlParser p_parser) {
		p_out.append("<!--", false);
		int i_start = pStringUtil.trimStart(p_parser.getText(), i_data[1], i_data[2]);
		int i_end = pStringUtil.trimEnd(p_parser.getText(), i_data[1], i_data[2]);

		if (i_end - i_start > 0) {
			// Escaping is off while the resolver writes, so expanded text is not entity-escaped
			// inside the comment; it is switched on afterwards whatever its earlier state.
			p_out.setEscaping(false);
			p_out.append('\n');
			i_sresolver.append(p_out, p_parser.getText(), i_start, i_end);
			p_out.append('\n');
			p_out.setEscaping(true);
		}

		p_out.append("-->", false);
		return true;
	}

	/**
	 * Writes p_comment verbatim inside comment markers, optionally on its own lines; used for
	 * included script files.
	 */
	private boolean createChildrenComment(pStringBuilder p_out, CharSequence p_comment, boolean p_lf) {

		p_out.append("<!--", false);
		if (p_lf)
			p_out.append('\n', false);
		p_out.append(p_comment, false);
		if (p_lf)
			p_out.append('\n', false);

		p_out.append("-->", false);
		return true;
	}

	/**
	 * Copies each attribute of the current element, choosing one of three paths: unescape then
	 * expand, expand the raw value, or copy the raw value unchanged.
	 */
	private void createAttributes(pStringBuilder p_out, pXmlParser p_parser) throws ParseException {
		while (p_parser.nextAttribute(i_data) != null)
			if (pXmlParser.isEscaped(i_data)) {
				CharSequence i_unescape = pHTMLUtil.unescapeHtml3(p_parser.getText(), i_data[5], i_data[6],
						getSubString());

				if (pAbstractStringResolver.mustExpand(i_unescape, 0, i_unescape.length())) {
					String i_value = pString.valueOf(i_sresolver.expand(i_unescape), null);
					// An attribute whose expansion gives null is left out of the output entirely,
					// name included.
					if (i_value != null) {
						p_out.append(' ', false);
						p_out.append(p_parser.getText(), i_data[3], i_data[4], false);
						p_out.append("=\"", false);
						p_out.appendAttributeValue(i_value);
						p_out.append('"', false);
					}
				} else {
					p_out.append(' ', false);
					p_out.append(p_parser.getText(), i_data[3], i_data[4], false);
					p_out.append("=\"", false);
					p_out.appendAttributeValue(i_unescape);
					p_out.append('"', false);
				}
			} else if (pAbstractStringResolver.mustExpand(p_parser.getText(), i_data[5], i_data[6])) {
				String i_value = pString.valueOf(i_sresolver.expand(p_parser.getText(), i_data[5], i_data[6]), null);
				if (i_value != null) {
					p_out.append(' ', false);
					p_out.append(p_parser.getText(), i_data[3], i_data[4], false);
					p_out.append("=\"", false);
					p_out.appendAttributeValue(i_value);
					p_out.append('"', false);
				}
			} else {
				p_out.append(' ', false);
				p_out.append(p_parser.getText(), i_data[3], i_data[4], false);
				p_out.append("=\"", false);
				p_out.append(p_parser.getText(), i_data[5], i_data[6], false);
				p_out.append('"', false);
			}
	}

	/**
	 * Dispatches one element: directives go to their handler, br and p are written as empty
	 * self-closing tags, anything else is copied with attributes and rendered children.
	 */
	private boolean createChildrenElement(pStringBuilder p_out, pXmlParser p_parser, boolean p_features)
			throws ParseException {
		if (pXmlParser.elementNamespaceEquals(p_parser, i_data, NAMESPACE_URI)) {
			// Inside parsed HTML directives are ignored but not skipped, so the parser stays on
			// the directive's start.
			if (!p_features)
				return true;

			// The registry is keyed by the local name range of the element, read through the
			// reused substring; an unknown name is only logged and returns true.
			pCreateElement i_create = m_create_elements.get(getSubString().init(p_parser.getText(), i_data[3],
					i_data[4]));
			if (i_create != null)
				return i_create.create(this, p_out, p_parser);
			else if (pStaticTraceImpl.isWarningEnabled())
				try {
					pStaticTraceImpl.warn(TRACE_PREFIX, "Unknown processing element: ", m_data_substring);
				} catch (Throwable ex) {
					ex.printStackTrace();
				}

			return true;
		} else if (pXmlParser.elementLocalNameEquals(p_parser, i_data, "br")
				|| pXmlParser.elementLocalNameEquals(p_parser, i_data, "p")) {
			// For br and p, attributes are not copied and no children are read here.
			p_out.append('<', false);
			p_out.append(p_parser.getText(), i_data[3], i_data[4], false);
			p_out.append('/', false);
			p_out.append('>', false);
			return true;
		} else {
			int i_nstart = i_data[3], i_nend = i_data[4];

			p_out.append('<', false);
			p_out.append(p_parser.getText(), i_nstart, i_nend, false);
			createAttributes(p_out, p_parser);
			p_out.append('>', false);
			// Remembers the output length so it can tell afterwards whether the element produced
			// any content.
			int i_len = p_out.length();
			// The result of createChildren is not passed up, so this method returns true even when
			// a break ended the children early.
			createChildren(p_out, p_parser, p_features);

			// An empty div or a gets a zero-width space (U+200B), so its output is never an empty
			// element; the tag name is compared by its full source range.
			if ((pCharSequenceUtil_NoRangeCheck.equals(p_parser.getText(), i_nstart, i_nend, "div") || pCharSequenceUtil_NoRangeCheck
					.equals(p_parser.getText(), i_nstart, i_nend, "a")) && p_out.length() == i_len)
				p_out.append('\u200B', false);
			p_out.append('<', false);
			p_out.append('/', false);
			p_out.append(p_parser.getText(), i_nstart, i_nend, false);
			p_out.append('>', false);
			return true;
		}
	}

	/**
	 * Stores the template's source range by name for later call-template use and renders nothing;
	 * a later template with the same name replaces the earlier one.
	 */
	private boolean createChildrenElement_Template(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		String i_name = parseAttribute(p_parser, "name", false);
		if (pString.isValid(i_name)) {
			if (m_data_templates == null)
				m_data_templates = new HashMap<>();

			// The stored range runs from the template element's own start to the parser position
			// after skipping its content, so the template element itself begins the range.
			int i_start = p_parser.getNodePosition();
			p_parser.skipElementContent(i_data);
			// Namespaces, base name and line offset are copied so the range can be parsed on its
			// own later.
			pXmlParser.pXmlParserSource i_template = new pXmlParser.pXmlParserSource(p_parser.getText(), i_start,
					p_parser.getParserPosition());
			i_template.copyNamespaces(p_parser);
			i_template.setBasename(p_parser.getSource().getBasename());
			i_template.setLineOffset(p_parser.line());
			m_data_templates.put(i_name, i_template);
		} else
			// skip template content
			p_parser.skipElementContent(i_data);

		return true;
	}

	/**
	 * Renders a named template in place; without a name attribute, or before any template has been
	 * defined, nothing is rendered, while a name with no template raises a parse exception.
	 */
	private boolean createChildrenElement_CallTemplate(pStringBuilder p_object, pXmlParser p_parser)
			throws ParseException {
		if (m_data_templates != null && pXmlParser.getAttribute(p_parser, i_data, "name")
				&& pString.isValid(p_parser.getText(), i_data[5], i_data[6])) {
			Object i_template_object = m_data_templates.get(getSubString().init(p_parser.getText(), i_data[5],
					i_data[6]));
			pXmlParser i_template = null;
			// The first call turns the stored source into a parser and caches it under the name as
			// a String, so later calls reuse that parser.
			if (i_template_object instanceof pXmlParser.pXmlParserSource) {
				i_template = new pXmlParser((pXmlParser.pXmlParserSource) i_template_object);
				// replace template source with parser instance
				m_data_templates.put(getSubString().toString(), i_template);
			} else
				i_template = (pXmlParser) i_template_object;

			if (i_template == null)
				throw new pXmlParser.pParseException("Cannot find template '", getSubString(), "'... ", p_parser,
						p_parser.getNodePosition());

			// The cached parser is rewound before each use; element nodes reached at its top level
			// have their content rendered, starting with the template element itself.
			i_template.rewind();
			while (i_template.getNextNode(i_data))
				if (pXmlParser.isElement(i_data))
					createChildren(p_object, i_template, true);
		}
		p_parser.skipElementContent(i_data);
		return true;
	}

	/**
	 * Reads select and the optional max-position and min-position attributes, then runs the loop;
	 * the select range is copied to locals because each later getAttribute call overwrites i_data.
	 */
	private void createChildrenElement_ForEach(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {

		if (pXmlParser.getAttribute(p_parser, i_data, "select") && pString.isValid(p_parser.getText(), i_data[5],
				i_data[6])) {

			int i_sstart = i_data[5], i_send = i_data[6];

			int i_min = -1, i_max = -1;

			if (pXmlParser.getAttribute(p_parser, i_data, "max-position")
					&& pString.isValid(p_parser.getText(), i_data[5], i_data[6])) {
				Object i_ovalue = i_sresolver.expand(p_parser.getText(),
						pStringUtil.trimStart(p_parser.getText(), i_data[5], i_data[6]),
						pStringUtil.trimEnd(p_parser.getText(), i_data[5], i_data[6]));

				// A value that is not a decimal integer, or expands to null, leaves the bound at
				// -1, meaning no limit.
				try {
					i_max = Integer.parseInt(pString.valueOf(i_ovalue, "-1"), 10);
				} catch (NumberFormatException ignore) {
				}
			}

			if (pXmlParser.getAttribute(p_parser, i_data, "min-position")
					&& pString.isValid(p_parser.getText(), i_data[5], i_data[6])) {
				Object i_ovalue = i_sresolver.expand(p_parser.getText(),
						pStringUtil.trimStart(p_parser.getText(), i_data[5], i_data[6]),
						pStringUtil.trimEnd(p_parser.getText(), i_data[5], i_data[6]));

				try {
					i_min = Integer.parseInt(pString.valueOf(i_ovalue, "-1"), 10);
				} catch (NumberFormatException ignore) {
				}
			}

			forEach(p_object, p_parser, i_sstart, i_send, i_min, i_max);
		}

		// forEachImpl rewinds to the loop body after each iteration, so the content still has to
		// be skipped once after the loop.
		p_parser.skipElementContent(i_data);
	}

	/**
	 * Repeats the body while the test expression evaluates true; the test is re-evaluated before
	 * each pass, so only a change to a variable it reads, or a break in the body, ends the loop.
	 */
	private void createChildrenElement_While(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		if (!p_parser.hasChildren())
			return;

		int i_level = p_parser.getElementLevel();
		// Start of the body, used to rewind before each pass and once more before skipping to the
		// end.
		int i_start = p_parser.getParserPosition();

		if (pXmlParser.getAttribute(p_parser, i_data, "test")
				&& pString.isValid(p_parser.getText(), i_data[5], i_data[6]))

		{
			int i_tstart = i_data[5], i_tend = i_data[6];
			// The do-while stops when the test is false or when createChildren returns false
			// because a break was reached.
			do {
				if (evalTest(p_parser.getText(), i_tstart, i_tend))
					p_parser.rewindTo(i_start);
				else
					break;

			} while (createChildren(p_object, p_parser, true));
		}

		// Rewinding before skipping makes the skip start from a known position whether the loop
		// ran zero, one or many times.
		p_parser.rewindTo(i_start);
		p_parser.skipElementContent(i_data, i_level);
	}

	/**
	 * Only skips its content; the registered handler then returns false, which stops enclosing
	 * loops.
	 */
	private void createChildrenElement_Break(Object p_object, pXmlParser p_parser) throws ParseException {
		p_parser.skipElementContent(i_data);
	}

	/**
	 * Chooses by file extension: property files become variables, scripts are wrapped in an HTML
	 * comment, stylesheets are appended as text, and anything else is included as an XML template;
	 * failures are logged and rendering goes on.
	 */
	private void createChildrenElement_Include(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		if (pXmlParser.getAttribute(p_parser, i_data, "location")
				&& pString.isValid(p_parser.getText(), i_data[5], i_data[6])) {
			if (pFilenameUtil.extensionMatches(p_parser.getText(), i_data[5], i_data[6], ".properties")
					|| pFilenameUtil.extensionMatches(p_parser.getText(), i_data[5], i_data[6], ".cfg")) {

				// Relative locations resolve against the URL of the document being read, so a
				// nested include uses its own document's directory.
				String i_location = p_parser.getText().substring(i_data[5], i_data[6]);
				URL i_url;
				try {
					i_url = getCreatorXmlDocument().resolveURL(getCreatorXmlDocument().getURL(), i_location);
					createChildPropertiesDocument(getCreatorXmlDocument(), i_url, i_location);
				} catch (Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load property file: ", i_location, ex);
				}

			} else if (pFilenameUtil.extensionMatches(p_parser.getText(), i_data[5], i_data[6], ".js")) {

				// Script text is written verbatim inside comment markers on its own lines.
				String i_location = p_parser.getText().substring(i_data[5], i_data[6]);
				URL i_url;
				try {
					i_url = getCreatorXmlDocument().resolveURL(getCreatorXmlDocument().getURL(), i_location);
					CharSequence i_is = createChildTextDocument(getCreatorXmlDocument(), i_url);
					if (i_is != null)
						createChildrenComment(p_object, i_is, true);
				} catch (Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load javascript file: ", i_location, ex);
				}

			} else if (pFilenameUtil.extensionMatches(p_parser.getText(), i_data[5], i_data[6], ".css")) {
				// Stylesheet text is appended after a newline through the builder's ordinary
				// append.
				String i_location = p_parser.getText().substring(i_data[5], i_data[6]);
				URL i_url;
				try {
					i_url = getCreatorXmlDocument().resolveURL(getCreatorXmlDocument().getURL(), i_location);
					CharSequence i_is = createChildTextDocument(getCreatorXmlDocument(), i_url);
					if (i_is != null) {
						p_object.append('\n', false);
						p_object.append(i_is);
					}
				} catch (Exception ex) {
					if (pStaticTraceImpl.isErrorEnabled())
						pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load javascript file: ", i_location, ex);
				}
			} else {
				// The children attribute defaults to false; with true only element nodes at the
				// top level of the included document are rendered.
				String i_location = p_parser.getText().substring(i_data[5], i_data[6]);
				include(p_object, i_location, parseBooleanAttribute(p_parser, "children", false));
			}

		} else if (pStaticTraceImpl.isWarningEnabled())
			pStaticTraceImpl.warn(TRACE_PREFIX, "Missing location attribute in xj:include");

		p_parser.skipElementContent(i_data);
	}

	private void createChildrenElement_Comment(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		// The comment's children are skipped
		p_parser.skipElementContent(i_data);
	}

	/**
	 * Expands the trimmed and unescaped expression and compares the two sides of a single = or !=
	 * in it; otherwise the value is converted to a boolean, with false as the default.
	 */
	private boolean evalTest(String p_test, int p_start, int p_end) {
		int i_start = pCharSequenceUtil_NoRangeCheck.trimStart(p_test, p_start, p_end);
		int i_end = pCharSequenceUtil_NoRangeCheck.trimEnd(p_test, p_start, p_end);

		CharSequence i_unescape = pHTMLUtil.unescapeHtml3(p_test, i_start, i_end, getSubString());
		// The reference comparison picks the unescaped text whenever unescapeHtml3 returned
		// something other than the source string; otherwise the original range is expanded
		// directly.
		Object i_ovalue = ((i_unescape != p_test) ? i_sresolver.expand(i_unescape) : i_sresolver
				.expand(p_test, i_start, i_end));
		String i_svalue = pString.valueOf(i_ovalue, null);

		if (i_svalue != null) {
			int i_pos = i_svalue.indexOf('=', 0);
			// The first '=' decides; sides of different lengths are unequal, and spaces count.
			// Example "ab!=ac": position 3, left "ab" and right "ac" both have length 2, so the
			// regions differ and the result is true. An '=' at index 0 or 1 is not taken as a
			// comparison.
			if (i_pos > 1)
				if (i_svalue.charAt(i_pos - 1) == '!')
					if (i_pos - 1 == i_svalue.length() - i_pos - 1)
						return !i_svalue.regionMatches(0, i_svalue, i_pos + 1, i_pos - 1);
					else
						return true;
				else if (i_pos == i_svalue.length() - i_pos - 1)
					return i_svalue.regionMatches(0, i_svalue, i_pos + 1, i_pos);
				else
					return false;
		}

		// Reached for a null expansion, for text without '=', or when '=' sits at index 0 or 1.
		return pBooleanUtil.convert(i_ovalue, false);
	}

	/**
	 * Renders only the first matching branch: the first when whose test is true, or an otherwise
	 * reached before any such when, in document order.
	 */
	private boolean createChildrenElement_Choose(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		if (!p_parser.hasChildren())
			return true;

		int i_level = p_parser.getElementLevel();

		while (p_parser.getNextNode(i_data))
			if (pXmlParser.isClosingElement(i_data) && p_parser.getElementLevel() == i_level)
				return true;
			else if (pXmlParser.isElement(i_data)) {
				// Level of the branch element, used to skip just that branch when its test fails.
				int i_level2 = p_parser.getElementLevel();

				if (pXmlParser.elementNamespaceEquals(p_parser, i_data, NAMESPACE_URI)) {
					// A when without a test attribute, or with a blank one, counts as false and is
					// skipped.
					if (pXmlParser.elementLocalNameEquals(p_parser, i_data, "when"))
						if (pXmlParser.getAttribute(p_parser, i_data, "test")
								&& pString.isValid(p_parser.getText(), i_data[5], i_data[6])
								&& evalTest(p_parser.getText(), i_data[5], i_data[6])) {
							// After the branch, the rest of the choose is skipped up to its own
							// level; a break inside the branch is returned as false after that
							// skip.
							if (!createChildren(p_object, p_parser, true)) {
								p_parser.skipElementContent(i_data, i_level);
								return false;
							}

							p_parser.skipElementContent(i_data, i_level);
							return true;
						} else
							p_parser.skipElementContent(i_data, i_level2);

					if (pXmlParser.elementLocalNameEquals(p_parser, i_data, "otherwise")) {
						if (!createChildren(p_object, p_parser, true)) {
							p_parser.skipElementContent(i_data, i_level);
							return false;
						}

						p_parser.skipElementContent(i_data, i_level);
						return true;
					}
				}
			}

		return true;
	}

	/**
	 * Returns the first non-blank text child whose trimmed, unescaped and expanded value is
	 * non-empty, then skips the rest of the element; null when no text qualifies.
	 */
	private String parseValue(pXmlParser p_parser) throws ParseException {
		String i_result = null;
		int i_level = p_parser.getElementLevel();

		while (p_parser.getNextNode(i_data))
			if (pXmlParser.isClosingElement(i_data) && p_parser.getElementLevel() == i_level)
				return i_result;
			else if (pXmlParser.isText(i_data) && pString.isValid(p_parser.getText(), i_data[1], i_data[2])) {
				int i_start = pStringUtil.trimStart(p_parser.getText(), i_data[1], i_data[2]);
				int i_end = pStringUtil.trimEnd(p_parser.getText(), i_data[1], i_data[2]);

				Object i_ovalue = null;
				if (pXmlParser.isEscaped(i_data)) {
					CharSequence i_unescape = pHTMLUtil.unescapeHtml3(p_parser.getText(), i_start, i_end,
							getSubString());
					i_ovalue = i_sresolver.expand(i_unescape);
				} else
					i_ovalue = i_sresolver.expand(p_parser.getText(), i_start, i_end);

				// A text node that expands to null or to an empty string is passed over, and the
				// search goes on with later nodes.
				if (i_ovalue != null) {
					String i_value = pString.valueOf(i_ovalue, "");

					if (pString.isValid(i_value)) {
						p_parser.skipElementContent(i_data, i_level);
						return i_value;
					}
				}
			}
		return i_result;
	}

	/**
	 * Treats the element's text value as HTML, converts it to well-formed markup and renders it
	 * with directives disabled; a parse failure is logged and leaves the output as it was.
	 */
	private void createChildrenElement_ParseHTML(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {

		String i_value = parseValue(p_parser);

		if (!pString.isValid(i_value))
			return;

		try {
			// Each node of the new parser is passed to createChildren with p_features false, so
			// namespaced elements in the value are not run.
			pXmlParser i_parser = new pXmlParser(new pXmlParser.pXmlParserSource(HTMLtoXHTML(i_value)));
			while (i_parser.getNextNode(i_data))
				createChildren(p_object, i_parser, false);
		} catch (ParseException ex) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to parse XHTML ", i_value, ex);
		}
	}

	/**
	 * Renders the content only when a non-blank test attribute evaluates true; with no test
	 * attribute nothing is rendered.
	 */
	private boolean createChildrenElement_If(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		if (!p_parser.hasChildren())
			return true;

		int i_level = p_parser.getElementLevel();

		if (pXmlParser.getAttribute(p_parser, i_data, "test")
				&& pString.isValid(p_parser.getText(), i_data[5], i_data[6])
				&& evalTest(p_parser.getText(), i_data[5], i_data[6]))
			if (!createChildren(p_object, p_parser, true))
				return false;

		p_parser.skipElementContent(i_data, i_level);
		return true;
	}

	/**
	 * With a missing or blank test attribute nothing is rendered, just as with if.
	 */
	private boolean createChildrenElement_IfNot(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		if (!p_parser.hasChildren())
			return true;

		int i_level = p_parser.getElementLevel();

		if (pXmlParser.getAttribute(p_parser, i_data, "test")
				&& pString.isValid(p_parser.getText(), i_data[5], i_data[6])
				&& !evalTest(p_parser.getText(), i_data[5], i_data[6]))
			if (!createChildren(p_object, p_parser, true))
				return false;

		p_parser.skipElementContent(i_data, i_level);
		return true;
	}

	private boolean createChildrenElement_IfEmpty(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		if (!p_parser.hasChildren())
			if (!createChildren(p_object, p_parser, true))
				return false;
		p_parser.skipElementContent(i_data);
		return true;
	}

	/**
	 * Renders the content unconditionally whenever the element has children.
	 */
	private boolean createChildrenElement_IfNotEmpty(pStringBuilder p_object, pXmlParser p_parser)
			throws ParseException {
		if (!p_parser.hasChildren())
			return true;
		if (!createChildren(p_object, p_parser, true))
			return false;
		p_parser.skipElementContent(i_data);
		return true;
	}

	/**
	 * Returns the raw attribute text, or with p_expand the trimmed, unescaped and expanded text;
	 * missing, blank or null-expanding values give null.
	 */
	private String parseAttribute(pXmlParser p_parser, String p_name, boolean p_expand) throws ParseException {
		if (pXmlParser.getAttribute(p_parser, i_data, p_name)
				&& pString.isValid(p_parser.getText(), i_data[5], i_data[6]))
			if (p_expand) {
				int i_start = pStringUtil.trimStart(p_parser.getText(), i_data[5], i_data[6]);
				int i_end = pStringUtil.trimEnd(p_parser.getText(), i_data[5], i_data[6]);

				if (pXmlParser.isEscaped(i_data)) {
					CharSequence i_unescape = pHTMLUtil.unescapeHtml3(p_parser.getText(), i_start, i_end,
							getSubString());
					String i_value = pString.valueOf(i_sresolver.expand(i_unescape), null);
					if (pString.isValid(i_value))
						return i_value;
				} else {
					String i_value = pString.valueOf(i_sresolver.expand(p_parser.getText(), i_start, i_end), null);
					if (pString.isValid(i_value))
						return i_value;
				}
				return null;
			} else
				return p_parser.getText().substring(i_data[5], i_data[6]);
		else
			return null;
	}

	/**
	 * A missing attribute gives p_default; a present value is converted from its raw source range,
	 * with p_default for a value that is not understood.
	 */
	private boolean parseBooleanAttribute(pXmlParser p_parser, String p_name, boolean p_default) throws ParseException {
		return pXmlParser.getAttribute(p_parser, i_data, p_name) ? pBooleanUtil.convert(p_parser.getText(), i_data[5],
				i_data[6], p_default) : p_default;
	}

	/**
	 * Like parseAttribute with expansion, but returns the resolver's object as is, so a list or
	 * array can be stored in a variable and iterated later.
	 */
	private Object expandAttribute(pXmlParser p_parser, String p_name) throws ParseException {
		if (pXmlParser.getAttribute(p_parser, i_data, p_name)
				&& pString.isValid(p_parser.getText(), i_data[5], i_data[6])) {
			int i_start = pStringUtil.trimStart(p_parser.getText(), i_data[5], i_data[6]);
			int i_end = pStringUtil.trimEnd(p_parser.getText(), i_data[5], i_data[6]);
			if (pXmlParser.isEscaped(i_data)) {
				CharSequence i_unescape = pHTMLUtil.unescapeHtml3(p_parser.getText(), i_start, i_end, getSubString());

				return i_sresolver.expand(i_unescape);
			} else
				return i_sresolver.expand(p_parser.getText(), i_start, i_end);
		} else
			return null;
	}

	/**
	 * Stores the expanded select value under name in the internal map; variables have no scope, so
	 * a value set inside a loop stays after it and replaces any earlier value of that name.
	 */
	private void createChildrenElement_Variable(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		try {
			String i_name = parseAttribute(p_parser, "name", false);
			if (!pString.isValid(i_name))
				return;

			if (!pXmlParser.getAttribute(p_parser, i_data, "select"))
				return;

			// Stored in the map's own entries, which pMyHashMap.get checks first, so the variable
			// hides imported properties, computed loop keys and the caller's variables of the same
			// name.
			addInternalVariable(i_name, expandAttribute(p_parser, "select"));
		} finally {
			p_parser.skipElementContent(i_data);
		}
	}

	/**
	 * Writes the element's text value through the resolver once more, preceded by a newline when
	 * anything was written.
	 */
	private void createChildrenElement_Text(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		String i_value = parseValue(p_parser);

		if (!pString.isValid(i_value))
			return;

		// Example: with 10 characters already written and "abc" appended, the length becomes 13
		// and the newline is inserted at index 10, before the new text.
		int i_len = p_object.length();
		i_sresolver.append(p_object, i_value);
		if (p_object.length() > i_len)
			p_object.insert(i_len, '\n', false);
	}

	/**
	 * Writes each line of the element's text value followed by <br/>, including the last line.
	 */
	private void createChildrenElement_FormatHTML(pStringBuilder p_object, pXmlParser p_parser) throws ParseException {
		String i_value = parseValue(p_parser);

		if (!pString.isValid(i_value))
			return;

		// A local array shadows the shared i_data, so tokenizing does not disturb the parser's
		// node data.
		int[] i_data = new int[3];
		while (pStringTokenizer.nextSubstring(i_value, '\n', i_data, true)) {
			p_object.append(i_value, i_data[1], i_data[2]);
			p_object.append("<br/>", false);
		}
	}

	/**
	 * getAllVariables is called so the internal map exists before it is written to.
	 */
	private void addInternalVariable(String p_name, Object p_value) {
		getAllVariables();
		m_data_variables_internal.put(p_name, p_value);
	}

	/**
	 * Property maps added here are searched after the map's own entries and before the computed
	 * loop keys.
	 */
	protected void addInternalVariable(Map<String, String> p_props) {
		getAllVariables();

		m_data_variables_internal.addImportedProperties(p_props);
	}

	/**
	 * Writes one text node trimmed at both ends; if the raw text began with a space or tab, one
	 * space is written first, so words stay apart after inline tags, while trailing whitespace is
	 * dropped.
	 */
	private void createElementValue(pStringBuilder p_out, pXmlParser p_parser) {
		String i_text = p_parser.getText();

		boolean i_space = ((i_data[2] - i_data[1] > 0) && (i_text.charAt(i_data[1]) == ' ' || i_text.charAt(i_data[1]) == '\t'));

		// Blank text writes nothing, not even the leading space.
		if (pString.isValid(i_text, i_data[1], i_data[2])) {
			int i_start, i_end;
			i_start = pCharSequenceUtil_NoRangeCheck.trimStart(i_text, i_data[1], i_data[2]);
			i_end = pCharSequenceUtil_NoRangeCheck.trimEnd(i_text, i_data[1], i_data[2]);

			if (pXmlParser.isEscaped(i_data)) {
				CharSequence i_unescape = pHTMLUtil.unescapeHtml3(i_text, i_start, i_end, getSubString());

				// Escaped text with no expansion markers is written from the raw source range, not
				// from the unescaped copy.
				if (pAbstractStringResolver.mustExpand(i_unescape, 0, i_unescape.length())) {
					String i_value = pString.valueOf(i_sresolver.expand(i_unescape), null);
					if (i_value != null) {
						if (i_space)
							p_out.append(' ');
						p_out.append(i_value);
					}
				} else {
					if (i_space)
						p_out.append(' ');
					p_out.append(i_text, i_start, i_end, false);
				}
			} else if (pAbstractStringResolver.mustExpand(p_parser.getText(), i_start, i_end)) {
				if (i_space)
					p_out.append(' ');

				// Escaping is turned off while the resolver writes raw text and then restored to
				// its earlier state.
				boolean i_escape_org = p_out.escaping();
				p_out.setEscaping(false);
				i_sresolver.append(p_out, i_text, i_start, i_end);
				p_out.setEscaping(i_escape_org);
			} else {
				if (i_space)
					p_out.append(' ');
				p_out.append(i_text, i_start, i_end, false);
			}
		}
	}

	/**
	 * Expands the trimmed select range to an object and iterates it.
	 */
	private void forEach(pStringBuilder p_object, pXmlParser p_parser, int p_select_start, int p_select_end, int i_min,
			int i_max) throws ParseException {
		Object i_ovalue = i_sresolver.expand(p_parser.getText(),
				pStringUtil.trimStart(p_parser.getText(), p_select_start, p_select_end),
				pStringUtil.trimEnd(p_parser.getText(), p_select_start, p_select_end));

		forEach(p_object, p_parser, i_ovalue, i_min, i_max);
	}

	/**
	 * Position and count stacks are created on first use, so computed loop keys must handle them
	 * being null.
	 */
	private void initForEachStack() {
		if (m_data_stack_foreach_count == null)
			m_data_stack_foreach_count = new pSmallIntStack();

		if (m_data_stack_foreach_position == null)
			m_data_stack_foreach_position = new pSmallIntStack();
	}

	/**
	 * Iterates arrays, lists, read-only lists, collections, StringTokenizers and separated
	 * strings, rendering the loop body once per item; any other value, or null, renders nothing.
	 * min and max are 1-based and inclusive, and -1 means no limit.
	 */
	private void forEach(pStringBuilder p_object, pXmlParser p_parser, Object i_ovalue, int i_min, int i_max)
			throws ParseException {
		int i;

		// A max below min drops both limits, so max 2 with min 4 iterates everything.
		if (i_max > -1 && i_max < i_min) {
			i_min = -1;
			i_max = -1;
		}

		if (i_ovalue instanceof pSimpleList)
			i_ovalue = ((pSimpleList) i_ovalue).getObjectList();

		// Arrays are read through java.lang.reflect.Array, so primitive arrays work too; here max
		// 0 gives no iterations, unlike the list branches where max 0 means no limit.
		if (i_ovalue != null && i_ovalue.getClass().isArray()) {
			int i_size = Array.getLength(i_ovalue);
			if (i_max > -1)
				i_size = Math.min(i_size, i_max);
			if (i_size > 0) {
				initForEachStack();

				m_data_stack_foreach_count.push(i_size);

				pStackObject_ForEach i_foreach = null;

				// Example: five items, min 2, max 4: size becomes 4, i runs 1 to 3, positions 2 to
				// 4 are pushed and the count is 4; first stays item 0 whatever min is.
				for (i = (i_min > 0 ? i_min - 1 : 0); i < i_size; i++) {
					m_data_stack_foreach_position.push(i + 1);

					if (i_foreach == null)
						i_foreach = new pStackObject_ForEach(Array.get(i_ovalue, 0), Array.get(i_ovalue, i_size - 1));

					i_foreach.init((i > 0 ? Array.get(i_ovalue, i - 1) : null), Array.get(i_ovalue, i),
							(i + 1 < i_size ? Array.get(i_ovalue, i + 1) : null));
					// A false result means a break was reached in the body; the position is popped
					// before the loop stops.
					boolean i_continue = forEachImpl(p_object, p_parser, i_foreach);

					m_data_stack_foreach_position.pop();
					if (i_continue)
						;
					else
						break;
				}

				m_data_stack_foreach_count.pop();
			}
		} else if (i_ovalue instanceof pSimpleList)
			forEach(p_object, p_parser, ((pSimpleList) i_ovalue).getObjectList(), i_min, i_max);

		else if (i_ovalue instanceof List<?>) {
			// Lists push their full size as the count even when max-position limits the
			// iterations.
			List<?> i_list = (List<?>) i_ovalue;
			if (i_list.size() > 0) {
				initForEachStack();

				m_data_stack_foreach_count.push(i_list.size());

				pStackObject_ForEach i_foreach = null;

				for (i = (i_min >= 1 ? i_min - 1 : 0); i < (i_max >= 1 ? Math.min(i_max, i_list.size()) : i_list.size()); i++) {

					m_data_stack_foreach_position.push(i + 1);

					if (i_foreach == null)
						i_foreach = new pStackObject_ForEach(i_list.get(0), i_list.get(i_list.size() - 1));

					i_foreach.init((i > 0 ? i_list.get(i - 1) : null), i_list.get(i), (i + 1 < i_list.size() ? i_list
							.get(i + 1) : null));
					boolean i_continue = forEachImpl(p_object, p_parser, i_foreach);

					m_data_stack_foreach_position.pop();
					if (i_continue)
						;
					else
						break;
				}

				m_data_stack_foreach_count.pop();
			}

		} else if (i_ovalue instanceof pListUtil.pReadOnlyList<?>) {
			pListUtil.pReadOnlyList<?> i_list = (pListUtil.pReadOnlyList<?>) i_ovalue;
			if (i_list.size() > 0) {
				initForEachStack();

				m_data_stack_foreach_count.push(i_list.size());

				pStackObject_ForEach i_foreach = null;

				for (i = (i_min >= 1 ? i_min - 1 : 0); i < (i_max >= 1 ? Math.min(i_max, i_list.size()) : i_list.size()); i++) {
					m_data_stack_foreach_position.push(i + 1);

					if (i_foreach == null)
						i_foreach = new pStackObject_ForEach(i_list.get(0), i_list.get(i_list.size() - 1));

					i_foreach.init((i > 0 ? i_list.get(i - 1) : null), i_list.get(i), (i + 1 < i_list.size() ? i_list
							.get(i + 1) : null));
					boolean i_continue = forEachImpl(p_object, p_parser, i_foreach);

					m_data_stack_foreach_position.pop();
					if (i_continue)
						;
					else
						break;
				}

				m_data_stack_foreach_count.pop();
			}

		} else if (i_ovalue instanceof Collection<?>) {
			Collection<?> i_list = (Collection<?>) i_ovalue;
			if (i_list.size() > 0) {
				initForEachStack();

				m_data_stack_foreach_count.push(i_list.size());

				// The collection is copied to an array once, so neighbours can be read by index.
				Object[] i_array = i_list.toArray();

				pStackObject_ForEach i_foreach = null;

				for (i = (i_min >= 1 ? i_min - 1 : 0); i < (i_max >= 1 ? Math.min(i_max, i_list.size()) : i_list.size()); i++) {
					m_data_stack_foreach_position.push(i + 1);

					if (i_foreach == null)
						i_foreach = new pStackObject_ForEach(i_array[0], i_array[i_list.size() - 1]);

					i_foreach.init((i > 0 ? i_array[i - 1] : null), i_array[i], (i + 1 < i_list.size() ? i_array[i + 1]
							: null));
					boolean i_continue = forEachImpl(p_object, p_parser, i_foreach);

					m_data_stack_foreach_position.pop();
					if (i_continue)
						;
					else
						break;
				}

				m_data_stack_foreach_count.pop();
			}

		} else if (i_ovalue instanceof StringTokenizer) {
			// min and max are ignored here, and first, prev, next and last stay null.
			StringTokenizer i_st = (StringTokenizer) i_ovalue;
			if (i_st.hasMoreTokens()) {
				initForEachStack();

				i = 0;
				pStackObject_ForEach i_foreach = null;
				// The count is taken before the loop from countTokens; blank tokens are skipped
				// without using up a position.
				m_data_stack_foreach_count.push(i_st.countTokens());

				while (i_st.hasMoreTokens()) {
					String i_token = i_st.nextToken();

					if (pString.isValid(i_token)) {
						m_data_stack_foreach_position.push(i + 1);

						if (i_foreach == null)
							i_foreach = new pStackObject_ForEach(null, null);

						i_foreach.init(null, i_token, null);
						boolean i_continue = forEachImpl(p_object, p_parser, i_foreach);

						m_data_stack_foreach_position.pop();
						i++;

						if (i_continue)
							;
						else
							break;
					}
				}

				m_data_stack_foreach_count.pop();
			}

		} else if (i_ovalue instanceof CharSequence) {
			// A string is split on the first character of the expanded sep attribute; with no
			// separator nothing is rendered. The trim attribute chooses the trimming tokenizer.
			String i_value = i_ovalue.toString();

			if (pString.isValid(i_value)) {
				String i_sep = parseAttribute(p_parser, "sep", true);

				if (pString.isValid(i_sep)) {
					String i_otrim = parseAttribute(p_parser, "trim", true);
					boolean i_trim = (pString.isValid(i_otrim) ? pBooleanUtil.convertXMLvalue(i_sresolver
							.expand(i_otrim), false) : false);

					initForEachStack();

					// A local array shadows the shared i_data so tokenizing does not disturb the
					// parser's node data.
					int[] i_data;

					// The count covers all tokens, including those skipped by min or cut off by
					// max.
					m_data_stack_foreach_count.push(i_trim ? pStringTrimTokenizer.countTokens(i_value, i_sep.charAt(0))
							: pStringTokenizer.countTokens(i_value, i_sep.charAt(0)));

					pStackObject_ForEach i_foreach = null;

					i = 0;
					i_data = pStringTrimTokenizer.nextSubstringData();
					while (i_trim ? pStringTrimTokenizer.nextSubstring(i_value, i_sep.charAt(0), i_data)
							: pStringTokenizer.nextSubstring(i_value, i_sep.charAt(0), i_data, false)) {
						// Example: "a,b,c,d" with min 2 and max 3 skips "a", renders "b" and "c"
						// at positions 2 and 3, then stops at i = 3.
						if (i_min < 1 || (i + 1) >= i_min) {
							if (i_max >= 1 && i >= i_max)
								break;

							m_data_stack_foreach_position.push(i + 1);

							if (i_foreach == null)
								i_foreach = new pStackObject_ForEach(null, null);

							i_foreach.init(null, i_value.substring(i_data[1], i_data[2]), null);
							boolean i_continue = forEachImpl(p_object, p_parser, i_foreach);

							m_data_stack_foreach_position.pop();
							if (i_continue)
								;
							else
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
	 * Renders the loop body once for p_child, then rewinds the parser to the body's start so the
	 * next iteration reads the same content; returns false when a break was reached.
	 */
	private boolean forEachImpl(pStringBuilder p_object, pXmlParser p_parser, Object p_child) throws ParseException {
		int i_start = p_parser.getParserPosition();

		m_data_stack_default.push(p_child);
		m_data_stack_user.push(p_child);

		boolean i_continue = createChildren(p_object, p_parser, true);

		m_data_stack_user.pop();
		m_data_stack_default.pop();

		// The rewind leaves the body unconsumed; the directive handler skips it once after the
		// whole loop.
		p_parser.rewindTo(i_start);
		return i_continue;
	}

	/**
	 * Loads a property file into a new map and adds it to the imported properties; every failure
	 * is logged as a warning and nothing is thrown.
	 */
	protected void createChildPropertiesDocument(pXmlDocumentLocation p_parent, URL i_url, String i_location)
			throws IOException {
		try {
			InputStream i_is = createChildDocument(p_parent, i_url);

			if (i_is != null)
				try {
					Map<String, String> i_props = new HashMap<>();

					pPropertiesUtil.load(i_props, i_is, null);
					// Maps are searched in the order added, so for a key present in two included
					// files the first file's value wins.
					addInternalVariable(i_props);
				} finally {
					pCloseableUtil.close(i_is, i_location);
				}

		} catch (Exception ex) {
			if (pStaticTraceImpl.isWarningEnabled())
				pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to load property file: ", i_url.toString(), ": ",
						ex.getMessage());
		}
	}

	/**
	 * Opens the URL as a local file; returns null when no File results or the file cannot be
	 * opened, logging the cause, and the caller must close the stream.
	 */
	protected InputStream createChildDocument(pXmlDocumentLocation p_parent, URL i_url) throws SAXException,
			IOException, ParserConfigurationException {
		File i_file = null;

		try {

			try {
				i_file = pURLUtil.getFile(i_url);
			} catch (pUnsupportedEncodingException ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create child file document URL: ", i_url.toString(),
							ex);
			}

			// A null file, including after an encoding failure, ends here without opening
			// anything.
			if (i_file == null)
				return null;

			return new FileInputStream(i_file);
		} catch (IOException ex) {
			if (pStaticTraceImpl.isWarningEnabled())
				pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to load file: ", i_file.getAbsolutePath(), ": ",
						ex.getMessage());
			return null;
		}

	}

	/**
	 * Same file lookup as createChildDocument, but returns the whole file as text, or null on
	 * failure.
	 */
	protected CharSequence createChildTextDocument(pXmlDocumentLocation p_parent, URL i_url) throws SAXException,
			IOException, ParserConfigurationException {
		File i_file = null;

		try {

			try {
				i_file = pURLUtil.getFile(i_url);
			} catch (pUnsupportedEncodingException ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create child text file document URL: ",
							i_url.toString(), ex);
			}

			if (i_file == null)
				return null;

			return pUnix.readTextFile(i_file);
		} catch (IOException ex) {
			if (pStaticTraceImpl.isWarningEnabled())
				pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to load text file: ", i_file.getAbsolutePath(), ": ",
						ex.getMessage());
			return null;
		}

	}

	/**
	 * The new location shares the parent's URL resolver, so nested includes resolve the same way.
	 */
	protected pXmlDocumentLocation createChildXmlDocument(pXmlDocumentLocation p_parent, URL i_url) throws SAXException,
			IOException, ParserConfigurationException {
		return new pXmlDocumentLocation(p_parent.getURLResolver(), i_url);
	}

	/**
	 * Renders another XML template in place, with that document on top of the document stack while
	 * it is read; errors are logged and never thrown.
	 */
	private void include(pStringBuilder p_object, String p_location, boolean p_children) {
		URL i_url = null;

		if (pString.isValid(p_location)) {
			boolean i_pop = false;
			try {
				i_url = getCreatorXmlDocument().resolveURL(getCreatorXmlDocument().getURL(), p_location);
				pXmlDocumentLocation i_doc;
				// Pushing the new document lets includes inside it resolve relative to its own
				// URL.
				m_data_stack_document.push(i_doc = createChildXmlDocument(getCreatorXmlDocument(), i_url));
				// Set only after a successful push, so the finally block pops only what was pushed
				// and the stack stays balanced when resolving or creating the document fails.
				i_pop = true;

				pXmlParser i_parser = new pXmlParser(new pXmlParser.pXmlParserSource(i_doc));
				i_parser.getSource().setBasename(pFilenameUtil.basename(p_location));

				// With p_children, only element nodes at the top level are rendered; otherwise
				// every node is passed to createChildren.
				if (p_children)
					while (i_parser.getNextNode(i_data))
						if (pXmlParser.isElement(i_data))
							createChildren(p_object, i_parser, true);
						else
							;
				else
					while (i_parser.getNextNode(i_data))
						createChildren(p_object, i_parser, true);
			} catch (MalformedURLException ex) {
				if (pStaticTraceImpl.isWarningEnabled())
					pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to create URL for included XML document: ",
							getCreatorXmlDocument().getURL().toString(), ", location: ", p_location);

			} catch (Exception ex) {
				if (pStaticTraceImpl.isErrorEnabled())
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to include XML document: ", i_url.toString(), ex);
			} finally {
				if (i_pop)
					m_data_stack_document.pop();
			}
		}
	}

	/**
	 * DOM counterpart of the namespace test: returns the element's local name when it is in
	 * NAMESPACE_URI, else null.
	 */
	public static String isElement(Node i_node) {
		if (i_node instanceof Element) {
			Element i_element = (Element) i_node;

			String i_namespace = i_element.getNamespaceURI();
			if (i_namespace != null && i_namespace.equals(NAMESPACE_URI))
				return i_element.getLocalName();
		}

		return null;
	}

	/**
	 * Renders a whole template as an HTML5 page: the root element's tag is replaced by a generated
	 * html element carrying p_lang, and its content is rendered inside. Any failure is logged and
	 * gives null.
	 */
	public pStringBuilder createHtml(pXmlDocumentLocation p_location, String p_lang) {
		m_data_stack_document.push(p_location);
		try {
			pXmlParser p_parser = new pXmlParser(new pXmlParser.pXmlParserSource(p_location));
			long i_now1 = System.currentTimeMillis();

			// Starts with room for 2 * 1024 * 1024 = 2,097,152 characters to avoid regrowing for
			// large pages.
			pStringBuilder i_result = new pStringBuilder(2 * 1024 * 1024);

			i_result.append("<!DOCTYPE html>\n<html lang=\"", false);
			i_result.append(p_lang, false);
			i_result.append("\">", false);

			// Each top-level element passes through createChildren, so its content is rendered but
			// not its own tag.
			while (p_parser.getNextNode(i_data))
				if (pXmlParser.isElement(i_data))
					createChildren(i_result, p_parser, true);
				else
					;
			i_result.append("</html>", false);

			long i_now2 = System.currentTimeMillis();
			// Timing is logged only for renders taking over one second.
			if (pStaticTraceImpl.isInfoEnabled() && i_now2 - i_now1 > 1000)
				pStaticTraceImpl.info(TRACE_PREFIX, "HTML Builder: ", pString.toString(i_now2 - i_now1), " ms, ",
						pString.toString(i_result.length()), " chars");

			return i_result;
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to create HTML: ", p_location.toString(), ex);
			return null;
		} finally {
			// The document pushed at the start is popped on success and on failure.
			m_data_stack_document.pop();
		}
	}

	/**
	 * Builds a DOM document with an HTML doctype and an empty html element and returns that
	 * element's value; p_doc is pushed for the call and named in the error message.
	 */
	public String createText(pXmlDocumentLocation p_doc) {
		m_data_stack_document.push(p_doc);
		Document i_resultDocument = null;
		try {
			i_resultDocument = pXmlUtil.createNewDocument();

			DOMImplementation domImplementation = pXmlUtil.createDocumentBuilder().getDOMImplementation();
			i_resultDocument.appendChild(domImplementation.createDocumentType("HTML", null, null));

			Element i_html;
			i_resultDocument.appendChild(i_html = i_resultDocument.createElement("html"));

			return pXmlNodeUtil.getElementValue(i_html);
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled())
				pStaticTraceImpl.error(TRACE_PREFIX, "Failed to generate text document: ", p_doc.getURL().toString(),
						ex);
			return null;
		} finally {
			m_data_stack_document.pop();
		}
	}

	/**
	 * Applied in order by HTMLtoXHTML; each tag family is first stripped of a closing slash and
	 * then given one, so both "<br>" and "<br/>" end as "<br/>" rather than "<br//>". The first
	 * pattern wraps text between tags in span elements.
	 */
	private static final pPattern[] HTMLtoXHTML_PATTERNS = new pPattern[] {

	new pPattern(">([^<]+)<", "><span>$1</span><"),

	new pPattern("<p([^>]*)/>", "<p$1>"),

	new pPattern("<p([^>]*)>", "<p$1/>"),

	new pPattern("<br([^>]*)/>", "<br$1>"),

	new pPattern("<br([^>]*)>", "<br$1/>"),

	new pPattern("<hr([^>]*)/>", "<hr$1>"),

	new pPattern("<hr([^>]*)>", "<hr$1/>"),

	new pPattern("href=\"www\\.", "href=\"http://www."),

	new pPattern("<a ", "<a target=\"_blank\" ") };

	/**
	 * Turns an HTML fragment into a well-formed document rooted at html; the input must not be
	 * empty, because its first and last characters are read.
	 */
	public static String HTMLtoXHTML(String i_html) {
		pBaseStringBuilder i_sb = new pBaseStringBuilder(i_html.length() + 2);
		i_sb.append(i_html);

		// Leading text gets a '>' sentinel so the first pattern, which needs text between '>' and
		// '<', also matches it; for example "Hi" becomes ">Hi<".
		if (i_html.charAt(0) != '<')
			i_sb.insert(0, '>');

		// Likewise a trailing '<' sentinel is added unless the text already ends with '>' or '<'.
		if (i_html.charAt(i_html.length() - 1) != '>' && i_html.charAt(i_html.length() - 1) != '<')
			i_sb.append('<');

		for (int i = 0; i < HTMLtoXHTML_PATTERNS.length; i++) {
			pPattern i_pattern = HTMLtoXHTML_PATTERNS[i];

			// Only the first pattern reads the builder; each later one reads the string returned
			// by the previous replacement.
			i_html = i_pattern.replaceAll(i < 1 ? (CharSequence) i_sb : i_html);

		}

		// s and e cut the sentinels off again before the text is wrapped in html tags.
		int s = 0;
		if (i_html.charAt(0) == '>')
			s = 1;

		int e = i_html.length();
		if (i_html.charAt(i_html.length() - 1) == '<')
			e--;

		return pBaseStringBuilder.append(i_sb, "<html>", i_html, s, e, "</html>");
	}

	/**
	 * Debug dump of one parser node to standard output, indented by element level; elements also
	 * list their namespace and attributes.
	 */
	public static void xprint(pXmlParser i_parser, int[] i_data) throws ParseException {

		for (int i = 0; i < i_parser.getElementLevel(); i++)
			System.out.print(" ");

		if (pXmlParser.isComment(i_data)) {
			System.out.print("comment: '");
			System.out.print(i_parser.getText().substring(i_data[1], i_data[2]));
			System.out.println("'");
		} else if (pXmlParser.isText(i_data)) {
			System.out.print("text: '");
			System.out.print(pStringUtil.trim(i_parser.getText(), i_data[1], i_data[2]));
			System.out.println("'");
		} else if (pXmlParser.isClosingElement(i_data)) {
			System.out.print(i_parser.getElementLevel());
			System.out.print(" element: '/");
			System.out.print(i_parser.getText().substring(i_data[3], i_data[4]));
			System.out.println("'");
		} else {
			System.out.print(i_parser.getElementLevel());
			System.out.print(" element: '");
			System.out.print(i_parser.getText().substring(i_data[3], i_data[4]));
			System.out.println("'");

			// The namespace line is printed only when both namespace bounds are above zero.
			if (i_data[1] > 0 && i_data[2] > 0) {
				for (int i = 0; i < i_parser.getElementLevel(); i++)
					System.out.print(" ");
				System.out.print(" namespace: '");
				System.out.print(i_parser.getText().substring(i_data[1], i_data[2]));
				System.out.println("'");
			}

			// A separate array keeps the caller's i_data, which still describes the element, from
			// being overwritten by attribute data.
			int[] i_adata = new int[9];
			while (i_parser.nextAttribute(i_adata) != null) {
				System.out.print(" ");
				System.out.print(i_parser.getText().substring(i_adata[3], i_adata[4]));

				System.out.print(" = '");
				System.out.print(i_parser.getText().substring(i_adata[5], i_adata[6]));
				System.out.print("'");
			}
			// Resets the attribute cursor so later readers of this element see its attributes from
			// the start.
			i_parser.rewindAttributes();
			System.out.println("");
		}
	}
}
