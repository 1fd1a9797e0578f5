/*
 * Converts text to and from HTML-escaped form and pulls values out of HTML markup using plain
 * string searches rather than a parser. pStringBuilder, toHTML, appendHTML and ConvertToHTML
 * replace '<', '>', '&' and some special chars with entities. unescapeHtml3 reverses this for the
 * named entities in ESCAPES, through lookupMap, and for numeric references. The getElement*
 * methods find a start tag by its exact text, such as "<name>" or name="value", take the text up
 * to a terminator, strip nested tags with HTML_TAGS and decode it with toNonHTMLContentString. The
 * static tables are filled in static initializers and are only read afterwards.
 */
package tv.selridor.ptools.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.selridor.ptools.data.util.pDataUtil;
import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class pHTMLUtil {
 
 /**
  * Escaping text sink that writes into the wrapped i_result. Each char or text is escaped ('<',
  * '>', '&', and chars 160, 8206 and 8207 become entities) unless escaping is off. Methods without
  * a p_escape argument follow m_flag_escaping; those with one follow that argument and leave the
  * flag untouched.
  */
 public static class pStringBuilder implements pAppendable, pHasBytes, pDataUtil.pMutable {
  private tv.selridor.ptools.lang.pStringBuilder i_result;
  /**
   * Set by setEscaping and read on every call, so escaping can be switched between appends, for
   * example off to write markup and back on to write text.
   */
  private boolean m_flag_escaping = true;
  
  public pStringBuilder(int p_capacity) {
   this.i_result = new tv.selridor.ptools.lang.pStringBuilder(p_capacity);
  }

  @Override
  public void ensureCapacity(int minimumCapacity) {
   if (this.i_result != null) this.i_result.ensureCapacity(minimumCapacity);
  }

  @Override
  public void append(char c) {
   // With escaping off the char goes out as is; otherwise one char may become up to six, e.g. '&'
   // adds four characters.
   if (!this.m_flag_escaping) {
    this.i_result.append(c); return; }
   switch (c){
   case '<':
    this.i_result.append("&lt;");
    break;
   case '>':
    this.i_result.append("&gt;");
    break;
   case '&':
    this.i_result.append("&amp;");
    break;
   case  160:
    this.i_result.append("&nbsp;");
    break;
   case  8206:
    this.i_result.append("&lrm;");
    break;
   case  8207:
    this.i_result.append("&rlm;");
    break;
   default:
    this.i_result.append(c);
   }
  }

  @Override
  public void append(char[] c) {
   // Goes through append(char) for each element, so the flag is checked per char.
   for (char cc : c) {
    this.append(cc);
   }
  }

  /**
   * Same mapping as append(char), but p_escape decides and m_flag_escaping is ignored.
   */
  public void append(char c, boolean p_escape) {
   if (!p_escape) {
    this.i_result.append(c); return; }
   switch (c){
   case '<':
    this.i_result.append("&lt;");
    break;
   case '>':
    this.i_result.append("&gt;");
    break;
   case '&':
    this.i_result.append("&amp;");
    break;
   case  160:
    this.i_result.append("&nbsp;");
    break;
   case  8206:
    this.i_result.append("&lrm;");
    break;
   case  8207:
    this.i_result.append("&rlm;");
    break;
   default:
    this.i_result.append(c);
   }
  }

  @Override
  public void append(CharSequence p_str) {
   // The unescaped path hands p_str on, null included; the escaped path below drops a null
   // silently.
   if (!this.m_flag_escaping) {
    this.i_result.append(p_str);
    return;
   }
   if (p_str == null) return;
   // Escapes through appendElementValue, which copies the runs between special chars in bulk
   // instead of one char at a time.
   this.appendElementValue(p_str, 0, p_str.length());

  }

  /**
   * Same as append(CharSequence), except that p_escape replaces m_flag_escaping.
   */
  public void append(CharSequence p_str, boolean p_escape) {
   if (!p_escape) {
    this.i_result.append(p_str);
    return;
   }
   if (p_str == null) return;
   this.appendElementValue(p_str, 0, p_str.length());

  }
  
  /**
   * Always escapes, whatever m_flag_escaping says, and also turns '"' into &quot; so the text can
   * sit inside a double-quoted attribute. It uses the same run-copy scheme as appendElementValue:
   * 'say "hi"' goes out as 'say ', '&quot;', 'hi', '&quot;'.
   */
  public void appendAttributeValue(CharSequence p_str) {
   int i_start = 0;
   int i_len = p_str.length();
   int x = 0;
   char c;
   for (;x < i_len; x++) {
    c = p_str.charAt(x);
    switch(c){
    case '"':
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     // i_start moves past the special char so that it is not copied with the next run.
     i_start = x+1;
     this.i_result.append("&quot;");
     break;
    case '<':
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&lt;");
     break;
    case '>':
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&gt;");
     break;
    case '&':
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&amp;");
     break;
    case  160:
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&nbsp;");
     break;
    case  8206:
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&lrm;");
     break;
    case  8207:
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&rlm;");
     break;
    default:
     break;
    }
    
   }
   // Flushes the tail after the last special char; for input with no specials this is the only
   // append and covers the whole string.
   if ((x - i_start) > 0)
    this.i_result.append(p_str, i_start, x);
  }
  
  /**
   * Copies each run of plain characters in one append, flushing the pending run [i_start, x)
   * before each entity and at the end. "a<b" goes out as "a", "&lt;", "b".
   */
  private void appendElementValue(CharSequence p_str, int p_start, int p_end) {
   int i_start = p_start;
   int x = p_start;
   char c;
   for (;x < p_end; x++) {
    c = p_str.charAt(x);
    switch(c){
    case '<':
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&lt;");
     break;
    case '>':
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&gt;");
     break;
    case '&':
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&amp;");
     break;
    case  160:
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&nbsp;");
     break;
    case  8206:
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&lrm;");
     break;
    case  8207:
     if ((x - i_start) > 0)
      this.i_result.append(p_str, i_start, x);
     i_start = x+1;
     this.i_result.append("&rlm;");
     break;
    default:
     break;
    }
    
   }
   if ((x - i_start) > 0)
    this.i_result.append(p_str, i_start, x);
  }

  @Override
  public void append(String p_str) {
   this.append((CharSequence)p_str);   
  }

  public void append(String p_str, boolean p_escape) {
   this.append((CharSequence)p_str, p_escape);   
  }

  @Override
  public void append(CharSequence p_str, int p_start, int p_end) {
   if (!this.m_flag_escaping) {
    // With escaping off the text is copied unchanged, using the String overloads when possible and
    // the whole-String append when the range spans the full string.
    if ((p_str instanceof String) && (p_start == 0) && (p_end == p_str.length()))
     this.i_result.append((String)p_str);
    else if (p_str instanceof String)
     this.i_result.append((String)p_str, p_start, p_end);
    else
     this.i_result.append(p_str, p_start, p_end);
    return;
   }
   if (p_str == null) return;
   // An empty or reversed range appends nothing.
   if ((p_end - p_start) < 1) return;
   this.appendElementValue(p_str, p_start, p_end);

  }

  /**
   * Same as the flag-driven range append, with p_escape deciding instead.
   */
  public void append(CharSequence p_str, int p_start, int p_end, boolean p_escape) {
   if (!p_escape) {
    if ((p_str instanceof String) && (p_start == 0) && (p_end == p_str.length()))
     this.i_result.append((String)p_str);
    else if (p_str instanceof String)
     this.i_result.append((String)p_str, p_start, p_end);
    else
     this.i_result.append(p_str, p_start, p_end);
    return;
   }
   if (p_str == null) return;
   if ((p_end - p_start) < 1) return;
   this.appendElementValue(p_str, p_start, p_end);

  }
  
  @Override
  public String toString() {
   return this.i_result.toString();
  }

  @Override
  public int length() {
   return this.i_result.length();
  }
  
  /**
   * Affects only later calls; text already in i_result is not escaped again or unescaped.
   */
  public void setEscaping(boolean p_set) {
   this.m_flag_escaping = p_set;
  }

  /**
   * Inserts the whole entity at i_pos, so text after i_pos shifts right by the entity's length
   * (four for "&lt;"), not by one.
   */
  public void insert(int i_pos, char c) {
   if (!this.m_flag_escaping) {
    this.i_result.insert(i_pos, c); return; }
   switch (c){
   case '<':
    this.i_result.insert(i_pos, "&lt;");
    break;
   case '>':
    this.i_result.insert(i_pos, "&gt;");
    break;
   case '&':
    this.i_result.insert(i_pos, "&amp;");
    break;
   case  160:
    this.i_result.insert(i_pos, "&nbsp;");
    break;
   case  8206:
    this.i_result.insert(i_pos, "&lrm;");
    break;
   case  8207:
    this.i_result.insert(i_pos, "&rlm;");
    break;
   default:
    this.i_result.insert(i_pos, c);
   }
  }

  /**
   * Same as insert(int, char), with p_escape deciding instead of the flag.
   */
  public void insert(int i_pos, char c, boolean p_escape) {
   if (!p_escape) {
    this.i_result.insert(i_pos, c); return; }
   switch (c){
   case '<':
    this.i_result.insert(i_pos, "&lt;");
    break;
   case '>':
    this.i_result.insert(i_pos, "&gt;");
    break;
   case '&':
    this.i_result.insert(i_pos, "&amp;");
    break;
   case  160:
    this.i_result.insert(i_pos, "&nbsp;");
    break;
   case  8206:
    this.i_result.insert(i_pos, "&lrm;");
    break;
   case  8207:
    this.i_result.insert(i_pos, "&rlm;");
    break;
   default:
    this.i_result.insert(i_pos, c);
   }
  }

  @Override
  public byte[] getBytes() {
   // Bytes of the wrapped builder, that is, of the already escaped text.
   return this.i_result.getBytes();
  }

  @Override
  public byte[] getBytes(String p_charsetName) throws UnsupportedEncodingException {
   return this.i_result.getBytes(p_charsetName);
  }

  @Override
  public byte[] getBytes(Charset p_charsetName) {
   return this.i_result.getBytes(p_charsetName);
  }

  @Override
  public void append(int i) {
   // Digits and a minus sign never need escaping, so int and long bypass the flag.
   this.i_result.append(i);
  }

  @Override
  public void append(long l) {
   this.i_result.append(l);
  }
  
 }
 
 /**
  * Decodes a whole String; the result is input itself when it holds no decodable reference.
  */
 public static final CharSequence unescapeHtml3(String input) {
  return unescapeHtml3(input, 0, input.length(), null);
 }
 /**
  * Decodes entities in input[p_start, p_end): named ones found in lookupMap, and numeric "&#...;"
  * forms. Nothing is allocated until the first reference is replaced, and a range with none comes
  * back as input or its subSequence. Unknown or malformed references stay as written.
  */
 public static final CharSequence unescapeHtml3(CharSequence input, int p_start, int p_end, pSubString p_ss) {
  // A range this short cannot hold '&' followed by a name, so the range is returned as is.
  if (p_end - p_start < 2) {
      return ((p_start == 0) && (p_end == input.length())) ? input : input.subSequence(p_start, p_end);
  }
  StringBuilder writer = null;
  int st = p_start;
  // i runs one past the candidate '&', so when the skip loop stops, input.charAt(i - 1) is '&' and
  // i is the first char of the name.
  int i = p_start + 1;
  while (true) {
      // st marks the start of text not yet copied to writer; it moves past each replaced
      // reference.
      if (i < p_end && input.charAt(i - 1) != '&') {
       ++i;
          continue;
      }
      if (i >= p_end) {
          // End of input, flush the remaining text
          if (writer != null) {
           writer.append(input, st, p_end);
              return writer;
          } else {
              return ((p_start == 0) && (p_end == input.length())) ? input : input.subSequence(p_start, p_end);
          }
      }
      // Find the terminating ';' within the maximum escape length
      int j = i;
      // Looks for ';' at most MAX_ESCAPE characters past i, so an entity name is 2 to 6 characters
      // long. If no ';' is found, j stops at i + MAX_ESCAPE + 1, which the next test rejects. For
      // "&amp;" with i on 'a', j lands on ';' at i + 3.
      while (j < p_end && j < i + MAX_ESCAPE + 1 && input.charAt(j) != ';') {
          j++;
      }
      // Rejects three cases: no ';' before p_end, a name shorter than MIN_ESCAPE (so "&a;" stays),
      // or no ';' within reach. Advancing i by one resumes the hunt for the next '&' at the
      // following char.
      if (j == p_end || j < i + MIN_ESCAPE || j == i + MAX_ESCAPE + 1) {
       ++i;
          continue;
      }
      // Numeric reference: "&#65;" is parsed in base 10, and "&#x41;" or "&#X41;" in base 16, from
      // k up to the ';'.
      if (input.charAt(i) == '#') {
       int k = i + 1;
          int radix = 10;
          // k is i + 1, which is before j because j is at least i + MIN_ESCAPE.
          char firstChar = input.charAt(k);
          if (firstChar == 'x' || firstChar == 'X') {
           ++k;
              radix = 16;
          }
          try {
              // Trace for "a&#65;b": i = 2 on '#', j = 5 on ';', k = 3 and radix 10. "65" parses
              // to 65, so writer receives "a" and then 'A'. st and i become 6, and the end flush
              // adds "b", giving "aAb".
              int entityValue = pIntegerUtil.parseInt(input, k, j, radix);
              // The builder is created only on the first successful replacement, so a whole-input
              // range with no references is returned as the same object without copying.
              if (writer == null) {
                  writer = new StringBuilder(input.length());
                  writer.append(input, p_start, i - 1);
              } else {
                  writer.append(input, st, i - 1);
              }
              // Code points above 0xFFFF do not fit in one char, so they are written as the
              // surrogate pair from Character.toChars. "&#x1F600;" yields two chars.
              if (entityValue > 0xFFFF) {
                  char[] chrs = Character.toChars(entityValue);
                  writer.append(chrs[0]);
                  writer.append(chrs[1]);
              } else {
                  writer.append((char) entityValue);
              }
          } catch (NumberFormatException ex) {
           // Digits the parser rejects leave the reference as plain text; nothing has been written
           // for it yet, because the appends come after parsing.
           ++i;
              continue;
          }
      } else {
       // When the caller passes null, p_ss is created once per call; it is then re-pointed at each
       // candidate name, so a caller's instance is overwritten.
       if (p_ss == null) p_ss = new pSubString("", 0, 0);
       p_ss.init(input, i, j);
          CharSequence value = lookupMap.get(p_ss);
          // A name with no entry leaves the reference as written, and scanning continues one char
          // later.
          if (value == null) {
           i++; continue;
          }
          if (writer == null) {
              writer = new StringBuilder(input.length());
              writer.append(input, p_start, i - 1);
          } else {
              writer.append(input, st, i - 1);
          }
          writer.append(value);
      }

      // Skip escape
      st = j + 1;
      // Scanning resumes right after ';', so "&amp;lt;" decodes once to "&lt;" and not further to
      // "<".
      i = st;
  }
 }
 /**
  * Streams the same decoding into i_result instead of returning a value. i_append records whether
  * the leading text has been written. If no reference is decoded, the range goes out in one append
  * at the end; once one is decoded, each later chunk starts at st. An empty range writes nothing,
  * and a one-char range writes that char undecoded.
  */
 public static final void unescapeHtml3(pAppendable i_result, CharSequence input, int p_start, int p_end, pSubString p_ss) {
  if (p_end - p_start < 1) {
      return;
  }
  if (p_end - p_start < 2) {
      i_result.append(input.charAt(p_start));
      return;
  }
  boolean i_append = false;
  int st = p_start;
  int i = p_start + 1;
  while (true) {
      if (i < p_end && input.charAt(i - 1) != '&') {
       ++i;
          continue;
      }
      if (i >= p_end) {
          // End of input, flush the remaining text
          if (i_append) {
           i_result.append(input, st, p_end);
           return;
          } else {
           i_result.append(input, p_start, p_end);
              return;
          }
      }
      // Find the terminating ';' within the maximum escape length
      int j = i;
      // Same ';' search bounds as the returning overload, so both overloads accept exactly the
      // same references.
      while (j < p_end && j < i + MAX_ESCAPE + 1 && input.charAt(j) != ';') {
          j++;
      }
      if (j == p_end || j < i + MIN_ESCAPE || j == i + MAX_ESCAPE + 1) {
       ++i;
          continue;
      }
      if (input.charAt(i) == '#') {
       int k = i + 1;
          int radix = 10;
          char firstChar = input.charAt(k);
          if (firstChar == 'x' || firstChar == 'X') {
           ++k;
              radix = 16;
          }
          try {
              int entityValue = pIntegerUtil.parseInt(input, k, j, radix);
              // The text before the first decoded reference starts at p_start; later chunks start
              // after the previous ';'.
              if (!i_append) {
               i_append = true;
               i_result.append(input, p_start, i - 1);
              } else {
               i_result.append(input, st, i - 1);
              }
              if (entityValue > 0xFFFF) {
                  char[] chrs = Character.toChars(entityValue);
                  i_result.append(chrs[0]);
                  i_result.append(chrs[1]);
              } else {
               i_result.append((char) entityValue);
              }
          } catch (NumberFormatException ex) {
           ++i;
              continue;
          }
      } else {
       if (p_ss == null) p_ss = new pSubString("", 0, 0);
       p_ss.init(input, i, j);
          CharSequence value = lookupMap.get(p_ss);
          if (value == null) {
           i++; continue;
          }
          if (!i_append) {
           i_append = true;
           i_result.append(input, p_start, i - 1);
          } else {
           i_result.append(input, st, i - 1);
          }
          i_result.append(value);
      }

      // Skip escape
      st = j + 1;
      i = st;
  }
 }
 
 /**
  * Pairs of decoded character and entity name. Only these names and numeric references are
  * decoded, so "&apos;" stays as written.
  */
 private static final String [][]ESCAPES = {
  {"\"","quot"}, // 34
  {"&","amp"}, // 38
  {"<","lt"}, // 60
  {">","gt"}, // 62
  {"\u00A0","nbsp"}, // 160
  {"\u00A1","iexcl"}, // 161
  {"\u00A2","cent"}, // 162
  {"\u00A3","pound"}, // 163
  {"\u00A4","curren"}, // 164
  {"\u00A5","yen"}, // 165
  {"\u00A6","brvbar"}, // 166
  {"\u00A7","sect"}, // 167
  {"\u00A8","uml"}, // 168
  {"\u00A9","copy"}, // 169
  {"\u00AA","ordf"}, // 170
  {"\u00AB","laquo"}, // 171
  {"\u00AC","not"}, // 172
  {"\u00AD","shy"}, // 173
  {"\u00AE","reg"}, // 174
  {"\u00AF","macr"}, // 175
  {"\u00B0","deg"}, // 176
  {"\u00B1","plusmn"}, // 177
  {"\u00B2","sup2"}, // 178
  {"\u00B3","sup3"}, // 179
  {"\u00B4","acute"}, // 180
  {"\u00B5","micro"}, // 181
  {"\u00B6","para"}, // 182
  {"\u00B7","middot"}, // 183
  {"\u00B8","cedil"}, // 184
  {"\u00B9","sup1"}, // 185
  {"\u00BA","ordm"}, // 186
  {"\u00BB","raquo"}, // 187
  {"\u00BC","frac14"}, // 188
  {"\u00BD","frac12"}, // 189
  {"\u00BE","frac34"}, // 190
  {"\u00BF","iquest"}, // 191
  {"\u00C0","Agrave"}, // 192
  {"\u00C1","Aacute"}, // 193
  {"\u00C2","Acirc"}, // 194
  {"\u00C3","Atilde"}, // 195
  {"\u00C4","Auml"}, // 196
  {"\u00C5","Aring"}, // 197
  {"\u00C6","AElig"}, // 198
  {"\u00C7","Ccedil"}, // 199
  {"\u00C8","Egrave"}, // 200
  {"\u00C9","Eacute"}, // 201
  {"\u00CA","Ecirc"}, // 202
  {"\u00CB","Euml"}, // 203
  {"\u00CC","Igrave"}, // 204
  {"\u00CD","Iacute"}, // 205
  {"\u00CE","Icirc"}, // 206
  {"\u00CF","Iuml"}, // 207
  {"\u00D0","ETH"}, // 208
  {"\u00D1","Ntilde"}, // 209
  {"\u00D2","Ograve"}, // 210
  {"\u00D3","Oacute"}, // 211
  {"\u00D4","Ocirc"}, // 212
  {"\u00D5","Otilde"}, // 213
  {"\u00D6","Ouml"}, // 214
  {"\u00D7","times"}, // 215
  {"\u00D8","Oslash"}, // 216
  {"\u00D9","Ugrave"}, // 217
  {"\u00DA","Uacute"}, // 218
  {"\u00DB","Ucirc"}, // 219
  {"\u00DC","Uuml"}, // 220
  {"\u00DD","Yacute"}, // 221
  {"\u00DE","THORN"}, // 222
  {"\u00DF","szlig"}, // 223
  {"\u00E0","agrave"}, // 224
  {"\u00E1","aacute"}, // 225
  {"\u00E2","acirc"}, // 226
  {"\u00E3","atilde"}, // 227
  {"\u00E4","auml"}, // 228
  {"\u00E5","aring"}, // 229
  {"\u00E6","aelig"}, // 230
  {"\u00E7","ccedil"}, // 231
  {"\u00E8","egrave"}, // 232
  {"\u00E9","eacute"}, // 233
  {"\u00EA","ecirc"}, // 234
  {"\u00EB","euml"}, // 235
  {"\u00EC","igrave"}, // 236
  {"\u00ED","iacute"}, // 237
  {"\u00EE","icirc"}, // 238
  {"\u00EF","iuml"}, // 239
  {"\u00F0","eth"}, // 240
  {"\u00F1","ntilde"}, // 241
  {"\u00F2","ograve"}, // 242
  {"\u00F3","oacute"}, // 243
  {"\u00F4","ocirc"}, // 244
  {"\u00F5","otilde"}, // 245
  {"\u00F6","ouml"}, // 246
  {"\u00F7","divide"}, // 247
  {"\u00F8","oslash"}, // 248
  {"\u00F9","ugrave"}, // 249
  {"\u00FA","uacute"}, // 250
  {"\u00FB","ucirc"}, // 251
  {"\u00FC","uuml"}, // 252
  {"\u00FD","yacute"}, // 253
  {"\u00FE","thorn"}, // 254
  {"\u00FF","yuml"}, // 255
 };
 /**
  * Bounds, in chars, on the name between '&' and ';'; MAX_ESCAPE also caps how far the ';' search
  * runs from each '&'.
  */
 private static final int MIN_ESCAPE = 2;
 private static final int MAX_ESCAPE = 6;
 /**
  * Maps entity name to decoded text, built from ESCAPES in the static block below with String
  * keys.
  */
 private static final HashMap<CharSequence, CharSequence> lookupMap = new HashMap<>();
 static {
     // Populate lookup map
     for (CharSequence[] seq : ESCAPES) {
         lookupMap.put(seq[1].toString(), seq[0]);
     }
 }

 /**
  * Flat list of pairs: each entity sits at an even index and its text at the next index.
  */
 public static final String[] HTML_ENTITIES = {
  "&nbsp;"," ",
  "&lt;", "<",
  "&gt;", ">",
  "&amp;", "&",
  "&quot;", "\"",
  "&apos;", "'",
  "&cent;", "\u00a2",
  "&pound;", "\u00a3",
  "&yen;", "\u00a5",
  "&euro;", "\u20ac",
  "&copy;", "\u00a9",
  "&reg;", "\u00ae"
 };
 /**
  * Matches a '<', one or more non-'>' chars and a '>', that is, one tag; removeElementsFromContent
  * runs content through its replaceAll.
  */
 public static final pPattern HTML_TAGS = new pPattern("<[^>]+>","");
 
 /**
  * End tags without the closing '>', so both "</td>" and "</td >" match; keys exist in lower and
  * upper case.
  */
 private static final HashMap<String,String> HTML_ENDTAGS = new HashMap<>();
 /**
  * Exact bare start tags, with lower-case keys only; getElementPosByName builds the same string
  * for other names, so a tag with attributes such as <td class="x"> is never found by name.
  */
 private static final HashMap<String,String> HTML_STARTCOMPLETETAG = new HashMap<>();
 /**
  * Maps attribute name to the text name=" that precedes its value; other names are built the same
  * way on each call.
  */
 private static final HashMap<String,String> HTML_ATTR_NAME_EQ = new HashMap<>();

 static {
  HTML_ENDTAGS.put("title", "</title");
  HTML_STARTCOMPLETETAG.put("title", "<title>");
  HTML_ENDTAGS.put("TITLE", "</TITLE");
  HTML_ENDTAGS.put("td", "</td");
  HTML_STARTCOMPLETETAG.put("td", "<td>");
  HTML_ENDTAGS.put("TD", "</TD");
  HTML_ENDTAGS.put("dd", "</dd");
  HTML_STARTCOMPLETETAG.put("dd", "<dd>");
  HTML_ENDTAGS.put("DD", "</DD");
  HTML_ENDTAGS.put("span", "</span");
  HTML_STARTCOMPLETETAG.put("span", "<span>");
  HTML_ENDTAGS.put("SPAN", "</SPAN");
  
  HTML_ATTR_NAME_EQ.put("class", "class=\"");
  HTML_ATTR_NAME_EQ.put("type", "type=\"");
  HTML_ATTR_NAME_EQ.put("property", "property=\"");
  HTML_ATTR_NAME_EQ.put("datetime", "datetime=\"");
  HTML_ATTR_NAME_EQ.put("datauia", "datauia=\"");
  HTML_ATTR_NAME_EQ.put("id", "id=\"");
 }
 private pHTMLUtil() {}
 
 /**
  * The default terminator "<" ends the value at the next tag after the start tag, so nested markup
  * cuts the value short.
  */
 public static CharSequence getElementValueByAttribute(String p_body, int p_offset, String p_attr_name, String p_attr_value) {
  return getElementValueByAttribute(p_body, p_offset, p_attr_name, p_attr_value, "<");
 }
 /**
  * Finds the attribute text, then the '>' that closes that start tag, then p_term after it. The
  * text in between has its tags removed and its entities decoded. Returns null when any of the
  * three searches fails. For '<span class="x">A&amp;B</span>' with "class" and "x", the result is
  * "A&B".
  */
 public static CharSequence getElementValueByAttribute(String p_body, int p_offset, String p_attr_name, String p_attr_value, String p_term) {
  String i_result;
  int i_pos = pHTMLUtil.getElementPosByAttribute(p_body, p_offset, p_attr_name, p_attr_value);
  if (i_pos > 0) {
   i_pos = p_body.indexOf('>', i_pos);   
   if (i_pos > 0) {
    int i_end = p_body.indexOf(p_term, i_pos);
    if (i_end > 0) {
     i_result = p_body.substring(i_pos+1, i_end);
     i_result = pHTMLUtil.removeElementsFromContent(i_result);
     return pHTMLUtil.toNonHTMLContentString(i_result);
    }
   }
  }
  return null;
 }
 
 /**
  * Finds an element by one attribute and returns the decoded value of another attribute, p_name,
  * from the same start tag; null if either is missing.
  */
 public static CharSequence getElementAttributeByAttribute(String p_body, int p_offset, String p_attr_name, String p_attr_value, String p_name) {
  String i_result;
  int i_pos = getElementPosByAttribute(p_body, p_offset, p_attr_name, p_attr_value);
  if (i_pos > 0) {
   int i_pos2 = p_body.indexOf('>', i_pos);   
   if (i_pos2 > 0) {
    // From here p_body holds only the start tag text, from the '<' of the tag up to but not
    // including '>'.
    p_body = p_body.substring(Math.max(p_body.lastIndexOf('<', i_pos), 0), i_pos2);
    String i_name_eq = HTML_ATTR_NAME_EQ.get(p_name);
    int i_attr = p_body.indexOf(i_name_eq != null ? i_name_eq : p_name+"=\"");
    if (i_attr >= 0) {
     // Skips p_name plus '=' and '"' (length + 2) to the first value char, then reads to the next
     // '"'. In '<a id="k" href="/p"' with p_name "href", the value is "/p".
     i_pos2 = p_body.indexOf('"', i_attr+p_name.length()+2);
     if (i_pos2 > 0) {
      i_result = p_body.substring(i_attr+p_name.length()+2, i_pos2);
      i_result = pHTMLUtil.removeElementsFromContent(i_result);
      return pHTMLUtil.toNonHTMLContentString(i_result);
     }
    }
   }
  }
  return null;
 }

 /**
  * Collects every match in document order: each new search starts at i_end, where the previous
  * value stopped. Values that pString.isValid rejects are skipped and the rest are trimmed. The
  * scan stops at the first match whose '>' or p_term is missing and returns what it has found so
  * far.
  */
 public static List<String> getElementValuesByAttribute(String p_body, int p_offset, String p_attr_name, String p_attr_value, String p_term) {
  String i_result;
  List<String> i_values = new ArrayList<>();
  int i_pos = pHTMLUtil.getElementPosByAttribute(p_body, p_offset, p_attr_name, p_attr_value);
  int i_end;
  while (i_pos > 0) {
   i_pos = p_body.indexOf('>', i_pos);   
   if (i_pos > 0) {
    i_end = p_body.indexOf(p_term, i_pos);
    if (i_end > 0) {
     i_result = p_body.substring(i_pos+1, i_end);
     i_result = pHTMLUtil.removeElementsFromContent(i_result);
     i_result = pHTMLUtil.toNonHTMLContentString(i_result).toString();
     if (pString.isValid(i_result)) {
	      i_values.add(i_result.trim());
     }
    } else return i_values;
   } else return i_values;
   i_pos = pHTMLUtil.getElementPosByAttribute(p_body, i_end, p_attr_name, p_attr_value);
  }
  return i_values;
 }
 
 /**
  * Returns the index of the attribute text, not of the element's '<'. A null value matches any
  * value; otherwise the whole quoted value must match, so value "a" does not find class="a b".
  */
 public static int getElementPosByAttribute(String p_body, int p_offset, String p_attr_name, String p_attr_value) {
  String i_attr_name_eq = HTML_ATTR_NAME_EQ.get(p_attr_name);
  if (p_attr_value == null) {
   return p_body.indexOf(i_attr_name_eq != null ? i_attr_name_eq : p_attr_name + "=\"", p_offset);
  }
  return p_body.indexOf(i_attr_name_eq != null 
    ? i_attr_name_eq + p_attr_value + "\""
    : p_attr_name + "=\""+p_attr_value+"\"", p_offset);
 }
 
 /**
  * Only the exact bare start tag matches; the search is case-sensitive text search.
  */
 public static int getElementPosByName(String p_body, int p_offset, String p_name) {
  String i_tag = HTML_STARTCOMPLETETAG.get(p_name); 
  return p_body.indexOf(i_tag != null ? i_tag : "<" + p_name + ">", p_offset);
 }
 
 /**
  * Walks the elements named p_name from p_offset. It returns the index of the '>' ending the first
  * start tag whose stripped and decoded content equals p_value, or -1 once no further start tag is
  * found.
  */
 public static int getElementPosByValue(String p_body, int p_offset, String p_name, String p_value) {
  String i_end_tag, i_result;
  int i_pos = p_offset;
  while (true) {
      i_end_tag = HTML_ENDTAGS.get(p_name);
      i_pos = getElementPosByName(p_body, i_pos, p_name);
      if (i_pos > 0) {
       i_pos = p_body.indexOf('>',i_pos);
       if (i_pos > 0) {
        int i_end = p_body.indexOf(i_end_tag != null ? i_end_tag : "</"+p_name, i_pos); 
           if (i_end > 0) {
            i_result = p_body.substring(i_pos+1, i_end);
            i_result = pHTMLUtil.removeElementsFromContent(i_result);
            if (pString.equals(pHTMLUtil.toNonHTMLContentString(i_result), p_value))
             return i_pos;
           } 
       }
      } else {
       return -1;
      }
   // Steps past this '>' so that the next search finds the following element.
   ++i_pos;   
  }
 }
 
 
 /**
  * Deletes every tag match; the text between tags is kept and joined as is.
  */
 public static String removeElementsFromContent(String p_content) {
  return HTML_TAGS.replaceAll(p_content);
 }
 
 /**
  * Decodes the whole string through unescapeHtml3, returning p_str itself when there is nothing to
  * decode.
  */
 public static CharSequence toNonHTMLContentString(String p_str) {
  return  pHTMLUtil.unescapeHtml3(p_str, 0, p_str.length(), null);
 }
 
 /**
  * Returns the content of the first <p_name> element from p_offset up to its end tag, with nested
  * tags removed and entities decoded; null if the start tag, its '>' or the end tag is missing.
  */
 public static CharSequence getElementValue(String p_body, int p_offset, String p_name) {
  String i_result; 
  int i_pos = pHTMLUtil.getElementPosByName(p_body, p_offset, p_name);
  if (i_pos > 0) {
   i_pos = p_body.indexOf('>', i_pos);
   if (i_pos > 0) {
    String i_end_name = HTML_ENDTAGS.get(p_name);
    int i_end = p_body.indexOf(i_end_name != null ? i_end_name : "</"+p_name, i_pos);
    if (i_end > 0) {
     i_result = p_body.substring(i_pos+1, i_end);
     i_result = pHTMLUtil.removeElementsFromContent(i_result);
     return pHTMLUtil.toNonHTMLContentString(i_result);
    } 
   }
  }
  return null;
 }
 
 /**
  * Escapes in place and returns the same builder. Text that is already escaped is escaped again:
  * "&amp;" becomes "&amp;amp;".
  */
 public static StringBuilder ConvertToHTML(StringBuilder p_value) {
  int i_len = p_value.length();
  if (i_len < 1) return p_value;
  int i_pos;
  int x = 0;
  while (x < i_len) {
   i_pos = -1;
   for (int y=x;y<i_len;y++) {
    int c = p_value.charAt(y);
    // Only these three are escaped here; unlike toHTML, chars 160, 8206 and 8207 are kept as they
    // are.
    if ((c == '&') || (c == '<') || (c == '>')) {
     i_pos = y;
     break;
    }
   }
   if (i_pos < 0) return p_value;
   switch (p_value.charAt(i_pos)) { 
   case '<':
    p_value.deleteCharAt(i_pos);
    p_value.insert(i_pos, "&lt;");
    // i_len is refreshed because the buffer grew by three chars.
    i_len = p_value.length();
    break;
   case '>':
    p_value.deleteCharAt(i_pos);
    p_value.insert(i_pos, "&gt;");
    i_len = p_value.length();
    break;
   case '&':
    // The '&' stays in place and "amp;" follows it, which has the same effect as replacing it with
    // "&amp;".
    p_value.insert(i_pos+1, "amp;");
    i_len = p_value.length();
    break;
   }
   // x resumes just after the char at i_pos, inside the inserted entity; the rest of any entity
   // holds none of the three specials, so rescanning it does no harm. "a<b" becomes "a&lt;b" with
   // x = 2.
   x = i_pos+1;
  }
  return p_value;
 }
 
 /**
  * Escapes the whole sequence.
  */
 public static CharSequence toHTML(CharSequence p_value) {
  return pHTMLUtil.toHTML(p_value, 0, p_value.length());
 }
 /**
  * Returns p_value itself for a whole-range input with nothing to escape, or its subSequence for a
  * partial range; a builder is made only at the first special char. "x&y" gives "x&amp;y": the
  * builder gets "x", then "&amp;", then the tail "y".
  */
 public static CharSequence toHTML(CharSequence p_value, int p_offset, int p_len) {
  int i_len = p_len - p_offset;
  if (i_len < 1) return "";
  int i_pos;
  int x = p_offset;
  StringBuilder i_result = null;
  while (true) {
   i_pos = -1;
   // p_len is the end index of the range to convert
   for (int y=x;y<p_len;y++) {
    int c = p_value.charAt(y);
    if ((c == '&') || (c == '<') || (c == '>') || (c == 8206) || (c == 8207) || (c == 160)) {
     i_pos = y;
     break;
    }
   }
   if (i_pos < 0) {
		    if (i_result == null) return ((p_offset == 0) && (p_len == p_value.length())) ? p_value : p_value.subSequence(p_offset, p_len);
		    i_result.append(p_value, x, p_len);
		    return i_result;
   }
   // The capacity leaves room for one three-char growth such as '<' to "&lt;"; further growth is
   // left to StringBuilder.
   if (i_result==null) i_result = new StringBuilder(i_len+3);
   i_result.append(p_value, x, i_pos);
   switch (p_value.charAt(i_pos)) { 
   case '<':
    i_result.append("&lt;");
    break;
   case '>':
    i_result.append("&gt;");
    break;
   case '&':
    i_result.append("&amp;");
    break;
   case  160:
    i_result.append("&nbsp;");
    break;
   case  8206:
    i_result.append("&lrm;");
    break;
   case  8207:
    i_result.append("&rlm;");
    break;
   }
   x = i_pos+1;
  }
 }
 /**
  * Escapes char by char into i_result, with p_len as the end index as in toHTML. A null value or
  * an empty range appends nothing.
  */
 public static void appendHTML(StringBuilder i_result, CharSequence p_value, int p_offset, int p_len) {
  if (p_value == null) return;
  if (p_len - p_offset < 1) return;
  for (int x=p_offset;x<p_len;++x) {
   int c = p_value.charAt(x);
   switch (c) { 
   case '<':
    i_result.append("&lt;");
    break;
   case '>':
    i_result.append("&gt;");
    break;
   case '&':
    i_result.append("&amp;");
    break;
   case  160:
    i_result.append("&nbsp;");
    break;
   case  8206:
    i_result.append("&lrm;");
    break;
   case  8207:
    i_result.append("&rlm;");
    break;
   default:
    i_result.append((char)c);
   }
  }
 }


 /**
  * Same mapping, written through pAppendable. If i_result is a pStringBuilder with escaping on,
  * the entity text is escaped a second time, so "<" arrives as "&amp;lt;".
  */
 public static void appendHTML(pAppendable i_result, CharSequence p_value, int p_offset, int p_len) {
  if (p_value == null) return;
  if (p_len - p_offset < 1) return;
  for (int x=p_offset;x<p_len;++x) {
   int c = p_value.charAt(x);
   switch (c) { 
   case '<':
    i_result.append("&lt;");
    break;
   case '>':
    i_result.append("&gt;");
    break;
   case '&':
    i_result.append("&amp;");
    break;
   case  160:
    i_result.append("&nbsp;");
    break;
   case  8206:
    i_result.append("&lrm;");
    break;
   case  8207:
    i_result.append("&rlm;");
    break;
   default:
    i_result.append((char)c);
   }
  }
 }

}
