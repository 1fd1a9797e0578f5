/*
 * Pulls XML tokens one at a time out of a string held by pXmlParserSource, without building a
 * tree: nextElement returns the source text and fills a caller's int array with a token type and
 * offsets, and nextAttribute then walks the attributes of the element just returned. In that
 * array, index 0 is the type, 1 and 2 the text, comment or resolved namespace URI range, 3 and 4
 * the local name range, 5 and 6 an attribute value range, and 7 and 8 an attribute prefix range.
 * Nesting is tracked per level in bit sets and name-range arrays, so each closing tag is checked
 * against its opening name. xmlns: declarations are stored per level in a namespace table owned by
 * the source and written directly by the parser. Static helpers test and compare the filled array,
 * and errors are thrown as pParseException carrying the basename and a line number.
 */
package tv.selridor.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.BitSet;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.string.pSubStringReference;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHTMLUtil;

/**
 * One instance is a single forward cursor over its source; each call advances shared position,
 * level and line state, and rewind() restarts it.
 */
public class pXmlParser
{
  public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

  /**
   * Values stored in p_data[0]; the _ESCAPED variants mark text or attribute values that contain
   * '&', which isEscaped reports so callers know to unescape them.
   */
  private static final int TYPE_ELEMENT = 0;
  private static final int TYPE_COMMENT = 1;
  private static final int TYPE_ATTRIBUTE = 2;
  private static final int TYPE_TEXT = 3;
  private static final int TYPE_ELEMENT_CLOSE = 4;
  private static final int TYPE_TEXT_ESCAPED = 5;
  private static final int TYPE_ATTRIBUTE_ESCAPED = 6;

  /**
   * Holds the text and the [start, end) range to parse, plus the per-level namespace table that
   * the parser reads and writes directly, so a source is mutated by the parser that uses it.
   */
  public static class pXmlParserSource
  {
    private String m_text;
    /**
     * Only rewind() applies this start; a newly built parser begins at index 0.
     */
    private int m_text_start = 0;
    private int m_end = 0;
    /**
     * Indexed by nesting level; each entry holds groups of four offsets (prefix start, prefix end,
     * URI start, URI end) for that level's xmlns: attributes, or null. Parsing writes levels from
     * 1 up, so slot 0 is written only by copyNamespaces.
     */
    private int[][] m_namespaces = new int[MIN_SIZE][];
    private int m_line_offset = 1;
    /**
     * Shown in pParseException messages when pString.isValid accepts it.
     */
    private String m_basename = "";

    public pXmlParserSource(String p_text)
    {
      m_text = p_text;
      m_end = p_text.length();
    }

    public pXmlParserSource(String p_text, int p_start, int p_end)
    {
      m_text = p_text;
      m_text_start = p_start;
      m_end = p_end;
    }

    public pXmlParserSource(pSubStringReference p_text)
    {
      this(p_text.getString(), p_text.startIndex(), p_text.endIndex());
    }

    /**
     * Reads the whole stream into m_text; the finally block closes the stream even when reading
     * fails, passing the URL text to pCloseableUtil.close.
     */
    public pXmlParserSource(URL p_url) throws IOException
    {
      InputStream i_is = null;
      try
      {
        i_is = p_url.openStream();
        m_text = pInputStreamUtil.readText(i_is);
        m_end = m_text.length();
      }
      finally
      {
        pCloseableUtil.close(i_is, p_url.toString());
      }
    }

    /**
     * Inline content takes precedence over the URL, but the URL, when present, still supplies the
     * basename for error messages even if the content was used.
     */
    public pXmlParserSource(pXmlDocumentLocation p_location) throws IOException
    {
      if (p_location.getContent() != null)
      {
        m_text = p_location.getContent();
        m_end = m_text.length();
      }
      else
      {
        URL p_url = p_location.getURL();
        InputStream i_is = null;
        try
        {
          i_is = p_url.openStream();
          m_text = pInputStreamUtil.readText(i_is);
          m_end = m_text.length();
        }
        finally
        {
          pCloseableUtil.close(i_is, p_url.toString());
        }
      }
      if (p_location.getURL() != null)
      {
        setBasename(pFilenameUtil.basename(p_location.getURL().toString()));
      }
    }

    /**
     * Each non-empty level below p_parser's current level overwrites slot 0, so the deepest such
     * level is what remains. Its offsets are positions in p_parser's text, and resolveNamespace
     * reads them against this source's own text.
     */
    public void copyNamespaces
    (
      pXmlParser p_parser
    )
    {
      for (int l = 0;l < p_parser.m_level;l++)
      {
        if ((p_parser.m_source.m_namespaces[l] != null) && (p_parser.m_source.m_namespaces[l].length > 0))
        {
          m_namespaces[0] = new int[p_parser.m_source.m_namespaces[l].length];
          System.arraycopy(p_parser.m_source.m_namespaces[l], 0, m_namespaces[0], 0, p_parser.m_source.m_namespaces[l].length);
        }
      }
    }

    public int getLineOffset()
    {
      return m_line_offset;
    }

    /**
     * Negative offsets are ignored and the previous value is kept.
     */
    public void setLineOffset(int p_offset)
    {
      if (p_offset >= 0)
      {
        m_line_offset = p_offset;
      }
    }

    public String getBasename()
    {
      return m_basename;
    }

    public void setBasename(String p_basename)
    {
      m_basename = p_basename;
    }
  }

  /**
   * Stores the message pieces and builds the text on demand, appending the basename and the line
   * captured from the parser when the exception is created.
   */
  public static class pParseException extends ParseException
  {
    private static final long serialVersionUID = -967798085599378835L;
    private String m_data_msg;
    private CharSequence m_data_1, m_data_2, m_data_3;
    private String m_data_base;
    private int m_data_line;

    public pParseException
    (
      CharSequence p_d1,
      pXmlParser p_parser,
      int p_errorOffset
    )
    {
      // The base message stays empty; getMessage supplies the real text, and getErrorOffset
      // returns p_errorOffset.
      super("", p_errorOffset);
      m_data_base = p_parser.m_source.getBasename();
      m_data_line = p_parser.line();
      // A mutable sequence could change after the throw, so its text is fixed into the message
      // now; immutable pieces are only referenced until getMessage.
      if (pDataUtil.isMutable(p_d1))
      {
        initMessage(p_d1, null, null);
      }
      else
      {
        m_data_1 = p_d1;
      }
    }

    public pParseException
    (
      CharSequence p_d1,
      CharSequence p_d2,
      pXmlParser p_parser,
      int p_errorOffset
    )
    {
      super("", p_errorOffset);
      m_data_base = p_parser.m_source.getBasename();
      m_data_line = p_parser.line();
      if (pDataUtil.isMutable(p_d1) || pDataUtil.isMutable(p_d2))
      {
        initMessage(p_d1, p_d2, null);
      }
      else
      {
        m_data_1 = p_d1;
        m_data_2 = p_d2;
      }
    }

    public pParseException
    (
      CharSequence p_d1,
      CharSequence p_d2,
      CharSequence p_d3,
      pXmlParser p_parser,
      int p_errorOffset
    )
    {
      super("", p_errorOffset);
      m_data_base = p_parser.m_source.getBasename();
      m_data_line = p_parser.line();
      if (pDataUtil.isMutable(p_d1) || pDataUtil.isMutable(p_d2) || pDataUtil.isMutable(p_d3))
      {
        initMessage(p_d1, p_d2, p_d3);
      }
      else
      {
        m_data_1 = p_d1;
        m_data_2 = p_d2;
        m_data_3 = p_d3;
      }
    }

    @Override
    public String getMessage()
    {
      // In the eager case the m_data fields are null, which is harmless because initMessage
      // returns at once when m_data_msg is already set.
      initMessage(m_data_1, m_data_2, m_data_3);
      return m_data_msg;
    }

    private void initMessage(CharSequence p_d1, CharSequence p_d2, CharSequence p_d3)
    {
      if (m_data_msg == null)
      {
        String i_base = m_data_base;
        // The extra 10 chars cover the fixed separators " (", ", ", "line " and ")".
        pBaseStringBuilder i_result = new pBaseStringBuilder
          (
            p_d1.length() +
            (p_d2 != null ? p_d2.length() : 0) +
            (p_d3 != null ? p_d3.length() : 0) +
            i_base.length() + 10
          );
        i_result.append(p_d1);
        if (p_d2 != null) i_result.append(p_d2);
        if (p_d3 != null) i_result.append(p_d3);
        i_result.append(' ');
        i_result.append('(');
        if (pString.isValid(i_base))
        {
          i_result.append(i_base);
          i_result.append(',');
          i_result.append(' ');
        }
        i_result.append("line ");
        i_result.append(m_data_line);
        i_result.append(')');
        m_data_msg = i_result.toString();
      }
    }

    @Override
    public String getLocalizedMessage()
    {
      return getMessage();
    }
  }

  private pXmlParserSource m_source;
  /**
   * Read cursor into m_source.m_text; after a text token it rests on the following '<', after a
   * tag it is one past the tag's end.
   */
  private int m_start = 0;
  /**
   * Start of the current element's attributes, just after its name; rewindAttributes moves m_attrs
   * back here.
   */
  private int m_attr_start = 0;
  /**
   * Nesting depth: 0 outside the root, raised by each opening tag and lowered lazily on the
   * nextElement call after a closing or self-closing tag.
   */
  private int m_level = 0;
  /**
   * Set by the first '<?' seen; any later '<?' falls through to the invalid element name error.
   */
  private boolean m_prolog = false;
  /**
   * Once an element has been opened, a DOCTYPE is no longer skipped and raises an error.
   */
  private boolean m_first_element = false;
  private static final int MIN_SIZE = 16;
  /**
   * Per level: haschildren is false for a self-closing element; autoclose marks a level whose
   * element has ended, so the next nextElement pops it before scanning.
   */
  private BitSet m_haschildren = new BitSet();
  private BitSet m_autoclose = new BitSet();
  /**
   * Name range, prefix included, of the open element at each level, used to match its closing tag;
   * grown together with the namespace table.
   */
  private int[] m_elements_start = new int[MIN_SIZE];
  private int[] m_elements_end = new int[MIN_SIZE];
  /**
   * m_attrs is the attribute cursor, m_attre the end of the attribute region with any trailing '/'
   * excluded, m_elms where the last scan began.
   */
  private int m_attrs, m_attre, m_elms;
  /**
   * m_line is the zero-based line of the current token; m_line_next counts newlines already passed
   * for the token after it.
   */
  private int m_line = 0;
  private int m_line_next = 0;

  private static final String DOCTYPE = "<!DOCTYPE ";

  /**
   * m_start stays 0 until rewind(), so for a source with a start offset rewind() has to run before
   * the first nextElement.
   */
  public pXmlParser(pXmlParserSource p_text)
  {
    m_source = p_text;
  }

  public pXmlParserSource getSource()
  {
    return m_source;
  }

  /**
   * Resets cursor, nesting, prolog and DOCTYPE state and line counters so the text can be parsed
   * again; the attribute cursors are set afresh by the next opening tag.
   */
  public void rewind()
  {
    /* level 0 keeps the namespaces copied from another parser, deeper levels are cleared */
    for (int i = 1;i < m_source.m_namespaces.length;i++)
    {
      m_source.m_namespaces[i] = null;
    }
    m_start = m_source.m_text_start;
    m_level = 0;
    m_prolog = false;
    m_first_element = false;
    m_haschildren.clear();
    m_autoclose.clear();
    m_line_next = 0;
    m_line = 0;
  }

  public String getText()
  {
    return m_source.m_text;
  }

  public int getLevel()
  {
    return m_level;
  }

  /**
   * Moves m_start itself to the match, counting newlines into m_line when p_lines is set; on a
   * miss m_start is left at m_end and -1 is returned.
   */
  private int indexOf(char c, boolean p_lines)
  {
    while (m_start < m_source.m_end)
    {
      char cc = m_source.m_text.charAt(m_start);
      if (cc == c)
      {
        return m_start;
      }
      else if (p_lines && (cc == '\n'))
      {
        m_line++;
      }
      m_start++;
    }
    return -1;
  }

  /**
   * Unlike the other overload, this search does not move m_start or count lines.
   */
  private int indexOf(int p_start, int p_end, char c)
  {
    while (p_start < p_end)
    {
      if (m_source.m_text.charAt(p_start) == c)
      {
        return p_start;
      }
      p_start++;
    }
    return -1;
  }

  /**
   * Called with m_start on '<'; leaves m_start on the matching '>' and returns it. Markup starting
   * "<!" is ended by its first '>' and returns -1 when none exists; other tags ignore '>' inside
   * quoted values and throw when unterminated.
   */
  private int indexOfGT() throws ParseException
  {
    if ((m_start + 1 < m_source.m_end) && (m_source.m_text.charAt(m_start + 1) == '!'))
    {
      return indexOf('>', true);
    }
    else
    {
      /* find the closing > that is not inside a quoted attribute value */
      int s = m_start;
      // A quote of the other kind inside a value is literal: in a='x"y>' the double quote neither
      // opens nor closes, so that '>' is skipped.
      boolean quotes = false;
      boolean sq = false;
      while (m_start < m_source.m_end)
      {
        switch (m_source.m_text.charAt(m_start))
        {
          case '\n':
            m_line++;
            break;
          case '"':
            if (!quotes)
            {
              quotes = true;
              sq = false;
            }
            else if (!sq)
            {
              quotes = false;
            }
            break;
          case '\'':
            if (!quotes)
            {
              quotes = true;
              sq = true;
            }
            else if (sq)
            {
              quotes = false;
            }
            break;
          case '>':
            if (!quotes)
            {
              return m_start;
            }
        }
        m_start++;
      }
      // The offset is m_end because the scan ran to the end of the source without finding '>'.
      throw new pParseException
        (
         pCharSequenceUtil.concat("Missing end of tag: ", m_source.m_text, s, m_source.m_end),
         this,
         m_start
        );
    }
  }

  private void countLines(int p_start, int p_end)
  {
    // newlines past the first '>' of a comment or CDATA section, up to its terminator
    while (p_start < p_end)
    {
      if (m_source.m_text.charAt(p_start) == '\n')
      {
        // Counted into m_line_next rather than m_line, so the comment's or CDATA's own line()
        // stays at its first '>' and only the following token moves on.
        m_line_next++;
      }
      p_start++;
    }
  }

  /**
   * Returns the first space, tab, LF or CR in [p_start, p_end), or -1.
   */
  private int indexOfSpace(int p_start, int p_end)
  {
    while (p_start < p_end)
    {
      switch (m_source.m_text.charAt(p_start))
      {
        case ' ':
        case '\t':
        case '\n':
        case '\r':
          return p_start;
      }
      p_start++;
    }
    return -1;
  }

  /**
   * Two passes over the current element's attributes, first counting xmlns: declarations, then
   * storing them; malformed attributes therefore throw while the element itself is being read by
   * nextElement.
   */
  private void parseNamespaces() throws ParseException
  {
    m_source.m_namespaces[m_level]= null;
    int i_attrs = m_attrs;
    int[] i_data = new int[9];
    int n = 0;
    while (nextAttribute(i_data)!=null)
    {
      // For xmlns:p='u' the prefix range [7, 8) is the five chars "xmlns"; a plain xmlns='u' has
      // no prefix range and is not counted.
      if ((i_data[7] >= 0)&&(i_data[8] >= 0)&&(i_data[8] - i_data[7] == 5)&&m_source.m_text.regionMatches(i_data[7], "xmlns", 0, i_data[8] - i_data[7]))
      {
        n++;
      }
    }
    m_attrs = i_attrs;
    if (n > 0)
    {
      m_source.m_namespaces[m_level] = new int[4 * n]; /* prefixs, prefixe, uris, urie */
      n = 0;
      while (nextAttribute(i_data)!=null)
      {
        if ((i_data[5] >= 0)&&(i_data[6] >= 0)&&(i_data[8] - i_data[7] == 5)&&m_source.m_text.regionMatches(i_data[7], "xmlns", 0, i_data[8] - i_data[7]))
        {
          // Stores the part after "xmlns:" (here "p") as the prefix and the quoted value without
          // its quotes as the URI.
          m_source.m_namespaces[m_level][n * 4 + 0] = i_data[3];
          m_source.m_namespaces[m_level][n * 4 + 1] = i_data[4];
          m_source.m_namespaces[m_level][n * 4 + 2] = i_data[5];
          m_source.m_namespaces[m_level][n * 4 + 3] = i_data[6];
          n++;
        }
      }
      // Restoring the cursor lets the caller's own nextAttribute calls start again from the first
      // attribute.
      m_attrs = i_attrs;
    }
  }

  /**
   * Searches from the current level down to 0, so a declaration on an inner element shadows the
   * same prefix declared further out. For an unprefixed name p_prefixe is -1, and a negative
   * length never equals a stored prefix length, which is always at least 1, so [1] and [2] stay
   * -1.
   */
  private void resolveNamespace(int[] p_data, int p_prefixs, int p_prefixe) throws ParseException
  {
    p_data[1] = -1;
    p_data[2] = -1;
    int  i, j;
    for (i = m_level;i >= 0;i--)
    {
      if (m_source.m_namespaces[i] != null)
      {
        for (j = 0;j < m_source.m_namespaces[i].length;j += 4)
        {
          if  ((m_source.m_namespaces[i][j + 1] - m_source.m_namespaces[i][j + 0]) == (p_prefixe - p_prefixs))
          {
            if (m_source.m_text.regionMatches(p_prefixs, m_source.m_text, m_source.m_namespaces[i][j + 0], p_prefixe - p_prefixs))
            {
              p_data[1] = m_source.m_namespaces[i][j + 2];
              p_data[2] = m_source.m_namespaces[i][j + 3];
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Start of the most recent scan in nextElement; for a text token that is the text start, and
   * skipped prolog or DOCTYPE markup moves it past them.
   */
  public int elementIndex()
  {
    return m_elms;
  }

  /**
   * Returns the source text and fills p_data with the next token, or returns null at the end of
   * the source. Text that has no following '<' is not returned.
   */
  public String nextElement(int[] p_data) throws ParseException
  {
    int xs, xe;
    // A level closed on the previous call is popped only now, so a closing token is reported at
    // its element's own level.
    if ((m_level > 0) && m_autoclose.get(m_level))
    {
      m_level--;
    }
    // p_data[1] records where any text before the next tag begins.
    p_data[1] = m_elms = m_start;
    m_line = m_line_next;
    boolean escaped = false;
    xs = -1;
    while (m_start < m_source.m_end)
    {
      char c;
      if ((c = m_source.m_text.charAt(m_start)) == '&')
      {
        escaped = true;
      }
      else if (c == '<')
      {
         xs = m_start;
         break;
      }
      else if (c == '\n')
      {
        m_line_next++;
      }
      m_start++;
    }
    if (xs >= 0)
    {
      // Text is reported only inside an element; text at level 0 is passed over. m_start stays on
      // '<', so for "<a>hi<b/>" the call after <a> returns "hi" as [3, 5) and the next returns
      // <b/>.
      if ((m_level > 0) && ((xs - p_data[1]) > 0))
      {
        p_data[0] = escaped ? TYPE_TEXT_ESCAPED : TYPE_TEXT;
        p_data[2] = xs;
        return m_source.m_text;
      }
      else
      {
        // m_line takes the newlines inside the tag, so line() for a tag reports the line of its
        // closing '>'.
        m_line = m_line_next;
        xe = indexOfGT();
        m_line_next = m_line;
        m_start++;
        // Excludes "<>" and an "<!" with no '>' at all, where xe is -1; both reach the error
        // below.
        if (xe>xs+1)
        {
          char f = m_source.m_text.charAt(xs + 1);
          if (!m_prolog && (f == '?'))
          {
            m_prolog = true;
            return nextElement(p_data);
          }
          else if (f == '!')
          {
            int ce;
            // The first '>' may lie inside the comment, as in "<!-- a>b -->", so the body runs to
            // "-->" and countLines adds the newlines between that '>' and the terminator.
            if (((xe > xs + 3) && (m_source.m_text.charAt(xs + 2) == '-')  && (m_source.m_text.charAt(xs + 3) == '-')) && ((ce = m_source.m_text.indexOf("-->", xs + 4)) > 0))
            {
              countLines(xe + 1, ce);
              m_start = ce + "-->".length();
              p_data[0] = TYPE_COMMENT;
              p_data[1] = xs + 4;
              p_data[2] = ce;
              return m_source.m_text;
            }
            else if ((xe > xs + 8) && m_source.m_text.regionMatches(xs + 2, "[CDATA[", 0, 7) && ((ce = m_source.m_text.indexOf("]]>", xs + 4)) > 0))
            {
              countLines(xe + 1, ce);
              m_start = ce + "]]>".length();
              p_data[0] = TYPE_TEXT;
              p_data[1] = xs + 9;
              p_data[2] = ce;
              return m_source.m_text;
            }
            else if (!m_first_element && (xe > xs + DOCTYPE.length()) && m_source.m_text.regionMatches(xs, DOCTYPE, 0, DOCTYPE.length()))
            {
              return nextElement(p_data);
            }
            else
            {
              throw new pParseException
                (
                 pCharSequenceUtil.concat("Invalid xml element: ", m_source.m_text, xs, xe),
                 this,
                 xs
                );
            }
          }
          else if (f == '/')
          {
            if (m_level == 0)
            {
              throw new pParseException
                (
                 pCharSequenceUtil.concat("Invalid xml element: ", m_source.m_text, xs, xe),
                 this,
                 xs
                );
            }
            // Rejects a closing tag for a level whose element was opened as self-closing.
            if (!m_haschildren.get(m_level))
            {
              throw new pParseException
                (
                 pCharSequenceUtil.concat("Invalid xml element: ", m_source.m_text, xs, xe),
                 this,
                 xs
                );
            }
            if (xe == xs + 2)
            {
              throw new pParseException
                (
                 pCharSequenceUtil.concat("Invalid empty xml element name: ", m_source.m_text, xs, xe),
                 this,
                 xs
                );
            }
            // After the name, a closing tag may hold only whitespace, so "</a >" passes but "</a
            // x>" throws.
            int ne;
            if ((ne = indexOfSpace(xs, xe)) >= 0)
            {
              for (int i = ne;i < xe;i++)
              {
                switch (m_source.m_text.charAt(i))
                {
                  case '\t':
                  case '\n':
                  case '\r':
                  case ' ':
                    break;
                  default:
                    throw new pParseException
                    (
                     pCharSequenceUtil.concat("Invalid closing tag content: ", m_source.m_text, xs, xe),
                     this,
                     i
                    );
                 }
               }
            }
            else
            {
              ne = xe;
            }
            // [1] and [2] are -1, so namespace tests are false for close tokens, and [3, 4) spans
            // the whole name with its prefix, unlike an opening tag where it starts after the
            // colon.
            p_data[0] = TYPE_ELEMENT_CLOSE;
            p_data[2] = p_data[1] = -1;
            p_data[3] = xs + 2;
            p_data[4] = ne;
            int len = m_elements_end[m_level] - m_elements_start[m_level];
            if (((p_data[4] - p_data[3]) != len) || !m_source.m_text.regionMatches(xs + 2, m_source.m_text, m_elements_start[m_level], len))
            {
              throw new pParseException
                (
                 pSubString.concat("Invalid closing xml element name: ", m_source.m_text, xs, ne, ", expected: ", m_source.m_text, m_elements_start[m_level], m_elements_end[m_level]),
                 this,
                 xs
                );
            }
            // The level stays until the next nextElement call pops it, which lets
            // skipElementContent and getElementValue compare getLevel() with the element's level.
            m_autoclose.set(m_level, true);
            return m_source.m_text;
          }
          else if ((('a' <= f) && (f <= 'z')) || (('A' <= f) && (f <= 'Z')))
          {
            int ne, pe;
            // l is the char before '>', which is '/' for a self-closing tag.
            char l = m_source.m_text.charAt(xe - 1);
            if ((ne = indexOfSpace(xs, xe)) < 0)
            {
              ne = l == '/' ? xe - 1 : xe;
            }
            // Only a colon within the name counts as a prefix separator.
            pe = indexOf(xs, ne, ':');
            m_attr_start = ne;
            m_attrs = ne;
            m_attre = l == '/' ? xe - 1 : xe;
            p_data[0] = TYPE_ELEMENT;
            // For "<p:item id='7'>", xs is 0, xe 14, ne 7 and pe 2, giving local name [3, 7)
            // "item", stored name [1, 7) "p:item" and attributes [7, 14).
            p_data[3] = pe < 0 ? xs + 1 : pe + 1;
            p_data[4] = ne;
            m_level++;
            // The arrays are indexed by the already raised level, so they grow to 1 + 1.5 ×
            // length, e.g. from 16 to 25, and the source's namespace table is copied along with
            // them.
            if (m_level >= m_elements_start.length)
            {
              int n = 1 + (int)(m_elements_start.length * 1.5);
              m_elements_start = Arrays.copyOf(m_elements_start, n);
              m_elements_end = Arrays.copyOf(m_elements_end, n);
              int[][] nn = new int[n][];
              for (int i = 0;i < nn.length;i++)
              {
                if (i < m_source.m_namespaces.length)
                {
                  nn[i] = m_source.m_namespaces[i];
                }
                else
                {
                  nn[i] = null;
                }
              }
              m_source.m_namespaces = nn;
            }
            m_haschildren.set(m_level, l != '/');
            m_autoclose.set(m_level, l == '/');
            m_elements_start[m_level] = xs + 1;
            m_elements_end[m_level] = ne;
            // Declarations are parsed before the name is resolved, so an element's own xmlns:p
            // applies to its own p: prefix.
            parseNamespaces();
            resolveNamespace(p_data, xs + 1, pe);
            if (!m_first_element)
            {
              m_first_element = true;
            }
            return m_source.m_text;
          }
          else
          {
            throw new pParseException
              (
               pCharSequenceUtil.concat("Invalid xml element name: ", m_source.m_text, xs, xe),
               this,
               xs
              );
          }
        }
        else
        {
          throw new pParseException
            (
             pCharSequenceUtil.concat("Invalid xml element: ", m_source.m_text, xs, xe < 0 ? m_source.m_end : xe),
             this,
             xs
            );
        }
      }
    }
    return null;
  }

  /**
   * Called with m_attrs on '='. For id='7' with '=' at 10, the value range becomes [12, 13) and
   * m_attrs ends at 14, past the closing quote.
   */
  private String nextAttributeValue(int[] p_data) throws ParseException
  {
    boolean escaped = false;
    m_attrs++;
    while (m_attrs < m_attre)
    {
      switch (m_source.m_text.charAt(m_attrs))
      {
        case '"':
          p_data[5] = m_attrs + 1;
          m_attrs++;
          while (m_attrs < m_attre)
          {
            switch (m_source.m_text.charAt(m_attrs))
            {
              case '&':
                escaped = true;
                break;
              case '"':
                p_data[6] = m_attrs;
                p_data[0] = escaped ? TYPE_ATTRIBUTE_ESCAPED : TYPE_ATTRIBUTE;
                m_attrs++;
                // The char after the closing quote must be whitespace or the end of the region, so
                // a='1'b='2' throws.
                if (m_attrs < m_attre)
                {
                  switch (m_source.m_text.charAt(m_attrs))
                  {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                      break;
                    default:
                      throw new pParseException
                        (
                         pCharSequenceUtil.concat("Invalid attribute: ", m_source.m_text, p_data[3], m_attrs + 1),
                         this,
                         m_attrs
                        );
                  }
                }
                return m_source.m_text;
             }
             m_attrs++;
          }
          throw new pParseException
            (
             pCharSequenceUtil.concat("Missing closing double-quote for attribute: ", m_source.m_text, p_data[3], p_data[4]),
             this,
             p_data[3]
            );
        case '\'':
          p_data[5] = m_attrs + 1;
          m_attrs++;
          while (m_attrs < m_attre)
          {
            switch (m_source.m_text.charAt(m_attrs))
            {
              case '&':
                escaped = true;
                break;
              case '\'':
                p_data[6] = m_attrs;
                p_data[0] = escaped ? TYPE_ATTRIBUTE_ESCAPED : TYPE_ATTRIBUTE;
                m_attrs++;
                if (m_attrs < m_attre)
                {
                  switch (m_source.m_text.charAt(m_attrs))
                  {
                    case ' ':
                    case '\t':
                    case '\n':
                    case '\r':
                      break;
                    default:
                      throw new pParseException
                        (
                         pCharSequenceUtil.concat("Invalid attribute: ", m_source.m_text, p_data[3], m_attrs + 1),
                         this,
                         m_attrs
                        );
                    }
                }
                return m_source.m_text;
            }
            m_attrs++;
          }
          throw new pParseException
            (
             pCharSequenceUtil.concat("Missing closing single-quote for attribute: ", m_source.m_text, p_data[3], p_data[4]),
             this,
             p_data[3]
            );
      }
      // Any chars between '=' and the opening quote are passed over.
      m_attrs++;
    }
    throw new pParseException
      (
       pCharSequenceUtil.concat("Missing value for attribute: ", m_source.m_text, p_data[3], p_data[4]),
       this,
       p_data[3]
      );
  }

  /**
   * The name ends at m_attrs; a name with a colon is split at its first colon into prefix [7, 8)
   * and local name [3, 4).
   */
  private void nextAttributeName(int[] p_data) throws ParseException
  {
    int cl;
    p_data[4] = m_attrs;
    switch (cl = indexOf(p_data[3], p_data[4], ':'))
    {
      case -1:
        // Without a prefix, [1] and [2] as well as [7] and [8] are set to -1.
        p_data[2] = p_data[1] = -1;
        p_data[8] = p_data[7] = -1;
        break;
      default:
        // A colon at the start or end of the name, as in ":a" or "a:", is rejected.
        if (cl == p_data[3])
        {
          throw new pParseException
            (
             pCharSequenceUtil.concat("Invalid attribute name: ", m_source.m_text, p_data[3], p_data[4]),
             this,
             p_data[3]
            );
        }
        if (cl == p_data[4] - 1)
        {
          throw new pParseException
            (
             pCharSequenceUtil.concat("Invalid attribute name: ", m_source.m_text, p_data[3], p_data[4]),
             this,
             p_data[3]
            );
        }
        // For xlink:href the prefix is "xlink" and the local name "href".
        p_data[7] = p_data[3];
        p_data[8] = cl;
        p_data[3] = cl + 1;
        break;
    }
  }

  /**
   * Walks the attribute region of the latest opening tag, filling p_data, which needs at least 9
   * ints; returns null once only whitespace remains.
   */
  public String nextAttribute(int[] p_data) throws ParseException
  {
    if (m_attre - m_attrs > 0)
    {
      while (m_attrs < m_attre)
      {
        char c;
        switch (c = m_source.m_text.charAt(m_attrs))
        {
          case ' ':
          case '\t':
          case '\n':
          case '\r':
            m_attrs++;
            break;
          default:
            if ((('a' <= c) && (c <= 'z')) || (('A' <= c) && (c <= 'Z')))
            {
              p_data[3] = m_attrs;
              while (m_attrs < m_attre)
              {
                switch (m_source.m_text.charAt(m_attrs))
                {
                  case ' ':
                  case '\t':
                  case '\n':
                  case '\r':
                    // After whitespace that ends the name, any chars up to the first '=' are
                    // passed over.
                    nextAttributeName(p_data);
                    while (m_attrs < m_attre)
                    {
                      switch (m_source.m_text.charAt(m_attrs))
                      {
                        case '=':
                          return nextAttributeValue(p_data);
                      }
                      m_attrs++;
                    }
                    throw new pParseException
                      (
                       pCharSequenceUtil.concat("Missing = character for attribute: ", m_source.m_text, p_data[3], p_data[4]),
                       this,
                       m_attrs
                      );
                  case '=':
                    nextAttributeName(p_data);
                    return nextAttributeValue(p_data);
                }
                /* still inside the attribute name */
                m_attrs++;
              }
            }
            // Reached when the first char is not a letter, or when a name runs to the end of the
            // region with neither whitespace nor '=', so a bare <input disabled> throws here.
            throw new pParseException
              (
               pCharSequenceUtil.concat("Invalid attribute name: invalid char: ", m_source.m_text, m_attrs, m_attre),
               this,
               m_attrs
              );
        }
      }
    }
    return null;
  }

  /**
   * Lets attributes be read again, from the first one, after the region was already walked.
   */
  public void rewindAttributes()
  {
    m_attrs = m_attr_start;
  }

  /**
   * Level 0 always gives false, because bits are set only for levels from 1 up.
   */
  public boolean hasChildren()
  {
    if (!m_haschildren.get(m_level))
    {
      return false;
    }
    return true;
  }

  /**
   * Meant to follow an element token: reads up to and including that element's closing token.
   * Comparing levels keeps a nested element of the same name from ending the skip, and a
   * self-closing element returns at once.
   */
  public void skipElementContent(int[] p_data) throws ParseException
  {
    if (!hasChildren())
    {
      return;
    }
    int i_level = m_level;
    while (nextElement(p_data) != null)
    {
      if (isClosingElement(p_data) && m_level == i_level)
      {
        break;
      }
    }
  }

  public void skipElementContent(int[] p_data, int p_level) throws ParseException
  {
    if (!hasChildren())
    {
      return;
    }
    // The element at p_level has already been closed, so nothing is left to skip.
    if ((m_level == p_level) && m_autoclose.get(m_level))
    {
      return; /* already at proper level */
    }
    // When the parser is already above p_level, nothing is read.
    if (m_level >= p_level)
    {
      while (nextElement(p_data) != null)
      {
        if (isClosingElement(p_data) && m_level == p_level)
        {
          return;
        }
      }
    }
  }

  /**
   * Current cursor, which after a text token is the next '<' and after a tag is just past it.
   */
  public int startIndex()
  {
    return m_start;
  }

  public int endIndex()
  {
    return m_source.m_end;
  }

  public static boolean isElement(int[] p_data)
  {
    if (p_data[0] == TYPE_ELEMENT)
    {
      return true;
    }
    return false;
  }

  public static boolean isClosingElement(int[] p_data)
  {
    if (p_data[0] == TYPE_ELEMENT_CLOSE)
    {
      return true;
    }
    return false;
  }

  public static boolean isComment(int[] p_data)
  {
    if (p_data[0] == TYPE_COMMENT)
    {
      return true;
    }
    return false;
  }

  public static boolean isAttribute(int[] p_data)
  {
    if ((p_data[0] != TYPE_ATTRIBUTE) && (p_data[0] != TYPE_ATTRIBUTE_ESCAPED))
    {
      return false;
    }
    return true;
  }

  public static boolean isText(int[] p_data)
  {
    if ((p_data[0] != TYPE_TEXT) && (p_data[0] != TYPE_TEXT_ESCAPED))
    {
      return false;
    }
    return true;
  }

  /**
   * CDATA sections come back as TYPE_TEXT, so they are never reported as escaped.
   */
  public static boolean isEscaped(int[] p_data)
  {
    if ((p_data[0] != TYPE_TEXT_ESCAPED) && (TYPE_ATTRIBUTE_ESCAPED != p_data[0]))
    {
      return false;
    }
    return true;
  }

  /**
   * Compares the [3, 4) range, which for opening tags and attributes excludes the prefix but for
   * close tokens includes it.
   */
  public static boolean elementLocalNameEquals(pXmlParser p_parser, int[] p_data, String p_name)
  {
    int i_len = p_name.length();
    if (i_len == (p_data[4] - p_data[3]))
    {
      return p_parser.getText().regionMatches(p_data[3], p_name, 0, i_len);
    }
    return false;
  }

  public static boolean elementNamespaceEquals(pXmlParser p_parser, int[] p_data, String p_uri)
  {
    // The range is -1 for unprefixed names, undeclared prefixes and close tokens, which all give
    // false.
    if ((p_data[1] >= 0) && (p_data[2] >= 0))
    {
      int i_len = p_uri.length();
      if (i_len == (p_data[2] - p_data[1]))
      {
        return p_parser.getText().regionMatches(p_data[1], p_uri, 0, i_len);
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Matches by local name only, so "href" also finds xlink:href. The attribute fields overwrite
   * the element data in p_data; on true the value is in [5, 6), and the cursor is left just after
   * the match.
   */
  public static boolean getAttribute(pXmlParser p_parser, int[] p_data, String p_name) throws ParseException
  {
    int i_len = p_name.length();
    p_parser.rewindAttributes();
    while (p_parser.nextAttribute(p_data) != null)
    {
      if (i_len == (p_data[4] - p_data[3]))
      {
        if (p_parser.getText().regionMatches(p_data[3], p_name, 0, i_len))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Clearing the pending pop keeps the level from dropping on the next call; the level, line
   * counters and attribute range are left as they are.
   */
  public void rewindTo(int i_start)
  {
    if ((m_level > 0) && m_autoclose.get(m_level))
    {
      m_autoclose.set(m_level, false);
    }
    m_start = i_start;
  }

  /**
   * Meant to follow an element token: returns the first trimmed text token inside it that
   * pString.isValid accepts, or null when the element closes first or the source ends.
   */
  public static CharSequence getElementValue
  (
    pXmlParser p_parser,
    int[] i_data,
    pSubString i_substring
  ) throws ParseException
  {
    String i_result = null;
    int i_level = p_parser.getLevel();
    // A self-closing element has no content; at level 0 reading goes on from the cursor.
    if ((i_level > 0) && !p_parser.hasChildren())
    {
      return i_result;
    }
    while (p_parser.nextElement(i_data) != null)
    {
      if (isClosingElement(i_data) && (p_parser.getLevel() == i_level))
      {
        return i_result;
      }
      // Comments and child tags are read past, so text inside a child element can be the result.
      if (isText(i_data))
      {
        if (pString.isValid(p_parser.getText(), i_data[1], i_data[2]))
        {
          int i_start = pString.trimStart(p_parser.getText(), i_data[1], i_data[2]);
          int i_end = pString.trimEnd(p_parser.getText(), i_data[1], i_data[2]);
          if (isEscaped(i_data))
          {
            // The element's closing tag has not been read when text is returned, so a skip can
            // follow.
            return pHTMLUtil.unescapeHtml3(p_parser.getText(), i_start, i_end, i_substring);
          }
          else
          {
            // The caller's i_substring is reused and returned, so its content changes the next
            // time it is initialised.
            i_substring.init(p_parser.getText(), i_start, i_end);
            return i_substring;
          }
        }
      }
    }
    return i_result;
  }

  public int line()
  {
    // m_line counts newlines from the start of parsing, so with the default offset 1 a token on
    // the first line reports 1.
    return m_source.getLineOffset() + m_line;
  }
}
