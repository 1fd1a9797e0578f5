package tv.selridor.ptools.string;

import tv.selridor.ptools.lang.pAppendable;
import tv.selridor.ptools.lang.pStringBuilder;

/**
 * provides functions for JSON encoding and decoding.
 */
public class pJSON {
  
   /**
    * Holds static helpers only; no instances are created.
    */
   private pJSON() {};
   
   /**
    * takes a string and escapes those characters which are necessary for representing a JSON string value. It returns a subsequence of the given CharSequence instead of a new builder, when no characters were replaced.
    * @param p_value string
    * @return escaped string
    */
   public static CharSequence encodeJSON(final CharSequence p_value) {
       // The full length needs no range check. A null p_value fails here with a
       // NullPointerException from length().
       return encodeJSONImpl(p_value, 0, p_value.length());
   }
   
   /**
    * takes a string and escapes those characters which are necessary for representing a JSON string value. It returns a subsequence of the given CharSequence instead of a new builder, when no characters were replaced.
    * @param p_value string
    * @param p_start start location
    * @param p_end end location
    * @return escaped string
    */
   public static CharSequence encodeJSON(final CharSequence p_value, final int p_start, final int p_end) {
       // The range is checked before any character is read; the Impl method relies on it.
       pString.checkRange(p_value, p_start, p_end);
       return encodeJSONImpl(p_value, p_start, p_end);
   }
   
   
   /**
    * Escapes only the double quote, backslash, newline, carriage return and tab; every other
    * character, including other control characters, is copied unchanged. The builder is allocated
    * only at the first escape. Example: the 3 chars a"b give a capacity of 5 and the output a\"b
    * (4 chars).
    */
   private static CharSequence encodeJSONImpl(final CharSequence p_value, final int p_start, final int p_end) {
       int i_len = p_end - p_start;
       // An empty range yields "", not a builder or a subsequence.
       if(i_len < 1) return "";
       pStringBuilder  i_result = null;
       int  i_offset = p_start;
       for(int x=p_start;x<p_end;x++) {
           switch(p_value.charAt(x)) {
           case '"' : 
               { 
                   // The capacity is the input length plus two. Each escape adds one char, so more
                   // than two escapes make the builder grow.
                   if(i_result == null) i_result = new pStringBuilder(i_len+2);
                   // Copies the pending unescaped run [i_offset, x) before the escape pair is
                   // written.
                   i_result.append(p_value, i_offset, x);
                   i_result.append('\\');
                   i_result.append('"');
                   // Moves past the escaped character so the final flush does not copy it again.
                   i_offset = x+1;
                   break;
               }
           case '\\' :
               {
                   if(i_result == null) i_result = new pStringBuilder(i_len+2);
                   i_result.append(p_value, i_offset, x);
                   i_result.append('\\');
                   i_result.append('\\');
                   i_offset = x+1;
                   break;
               }
           case '\n' :
               {
                   if(i_result == null) i_result = new pStringBuilder(i_len+2);
                   i_result.append(p_value, i_offset, x);
                   i_result.append('\\');
                   i_result.append('n');
                   i_offset = x+1;
                   break;
               }
           case '\r' :
               {
                   if(i_result == null) i_result = new pStringBuilder(i_len+2);
                   i_result.append(p_value, i_offset, x);
                   i_result.append('\\');
                   i_result.append('r');
                   i_offset = x+1;
                   break;
               }
           case '\t' :
               {
                   if(i_result == null) i_result = new pStringBuilder(i_len+2);
                   i_result.append(p_value, i_offset, x);
                   i_result.append('\\');
                   i_result.append('t');
                   i_offset = x+1;
                   break;
               }
           }
           
       }
       if(i_result != null) {
           // Flushes the run after the last escape; that run may be empty.
           i_result.append(p_value,i_offset,p_end);
           // The caller receives the mutable builder itself, not a String.
           return i_result;
       }
       // Nothing was escaped, so the range is returned unchanged.
       return p_value.subSequence(p_start, p_end);
   }
   
   /**
    * appends a string to the given builder, escaping those characters which are necessary for representing a JSON string value.
    * @param p_builder builder
    * @param p_value string
    */
   public static void appendJSON(final StringBuilder p_builder, final CharSequence p_value) {
       // The full length needs no range check.
       appendJSONImpl(p_builder, p_value, 0, p_value.length());
   }
   
   /**
    * appends a string to the given builder, escaping those characters which are necessary for representing a JSON string value.
    * @param p_builder builder
    * @param p_value string
    * @param p_start start location
    * @param p_end end location
    */
   public static void appendJSON(final StringBuilder p_builder, final CharSequence p_value, final int p_start, final int p_end) {
       pString.checkRange(p_value, p_start, p_end);
       appendJSONImpl(p_builder, p_value, p_start, p_end);
   }
   

    /**
     * Uses the same escaping rules as encodeJSONImpl but writes straight into p_builder. An empty
     * range appends nothing.
     */
    private static void appendJSONImpl(final StringBuilder p_builder, final CharSequence p_value, final int p_start, final int p_end) {
       if(p_end - p_start < 1) return;
       int  i_offset = p_start;
       for(int x=p_start;x<p_end;x++) {
           switch(p_value.charAt(x)) {
           case '"' : 
               { 
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('"');
                   i_offset = x+1;
                   break;
               }
           case '\\' :
               {
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('\\');
                   i_offset = x+1;
                   break;
               }
           case '\n' :
               {
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('n');
                   i_offset = x+1;
                   break;
               }
           case '\r' :
               {
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('r');
                   i_offset = x+1;
                   break;
               }
           case '\t' :
               {
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('t');
                   i_offset = x+1;
                   break;
               }
           }
           
       }
       // With no escapes, this single call appends the whole range.
       p_builder.append(p_value,i_offset,p_end);
   }
   
   /**
    * appends a string to the given builder, escaping those characters which are necessary for representing a JSON string value.
    * @param p_builder builder
    * @param p_value string
    * @param p_start start location
    * @param p_end end location
    */
   public static void appendJSON(final pAppendable p_builder, final CharSequence p_value, final int p_start, final int p_end) {
       // This overload has its own copy of the loop, so its set of escaped characters must be kept
       // in step with the other two.
       pString.checkRange(p_value, p_start, p_end);
       if(p_end - p_start < 1) return;
       int  i_offset = p_start;
       for(int x=p_start;x<p_end;x++) {
           switch(p_value.charAt(x)) {
           case '"' : 
               { 
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('"');
                   i_offset = x+1;
                   break;
               }
           case '\\' :
               {
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('\\');
                   i_offset = x+1;
                   break;
               }
           case '\n' :
               {
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('n');
                   i_offset = x+1;
                   break;
               }
           case '\r' :
               {
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('r');
                   i_offset = x+1;
                   break;
               }
           case '\t' :
               {
                   p_builder.append(p_value, i_offset, x);
                   p_builder.append('\\');
                   p_builder.append('t');
                   i_offset = x+1;
                   break;
               }
           }
           
       }
       p_builder.append(p_value,i_offset,p_end);
   }
   
   /**
    * takes a string and unescapes those characters which are necessary for representing a JSON string value. It returns a subsequence of the given CharSequence instead of a new builder, when no characters were replaced.
    * @param p_value string
    * @return unescaped string
    */
   public static CharSequence decodeJSON(final CharSequence p_value) {
       return decodeJSONImpl(p_value, 0, p_value.length());
   }
   
   /**
    * takes a string and unescapes those characters which are necessary for representing a JSON string value. It returns a subsequence of the given CharSequence instead of a new builder, when no characters were replaced.
    * @param p_value string
    * @param p_start start location
    * @param p_end end location
    * @return unescaped string
    */
   public static CharSequence decodeJSON(final CharSequence p_value, final int p_start, final int p_end) {
       pString.checkRange(p_value, p_start, p_end);
       return decodeJSONImpl(p_value, p_start, p_end);
   }
   
   /**
    * Reads four hex digits at p_pos; returns -1 when fewer than four remain before p_end or one is not hex.
    */
   private static int readHex4(final CharSequence p_value, final int p_pos, final int p_end) {
       if(p_pos + 4 > p_end) return -1;
       int i_code = 0;
       for(int x=p_pos;x<p_pos+4;x++) {
           final int i_digit = Character.digit(p_value.charAt(x), 16);
           if(i_digit < 0) return -1;
           i_code = (i_code << 4) | i_digit;
       }
       return i_code;
   }
   
   private static CharSequence decodeJSONImpl(final CharSequence p_value, final int p_start, final int p_end) {
       final int i_len = p_end - p_start;
       if(i_len < 1) return "";
       // A backslash that is the last character of the range has nothing to escape, so only an
       // earlier one starts the decoding.
       for(int x=p_start;x<p_end -1;x++) {
           if(p_value.charAt(x) == '\\') {
               final pStringBuilder i_result = new pStringBuilder(i_len);
               appendDecodedJSONImpl(i_result, p_value, p_start, p_end);
               return i_result;
           }
       }
       // No escape pair was found, so the range is returned unchanged.
       return p_value.subSequence(p_start, p_end);
   }
   
   /**
    * appends a string to the given builder, unescaping those characters which are necessary for representing a JSON string value.
    * @param p_builder builder
    * @param p_value string
    */
   public static void appendDecodedJSON(final pAppendable p_builder, final CharSequence p_value) {
       appendDecodedJSONImpl(p_builder, p_value, 0, p_value.length());
   }
   
   /**
    * appends a string to the given builder, unescaping those characters which are necessary for representing a JSON string value.
    * @param p_builder builder
    * @param p_value string
    * @param p_start start location
    * @param p_end end location
    */
   public static void appendDecodedJSON(final pAppendable p_builder, final CharSequence p_value, final int p_start, final int p_end) {
       pString.checkRange(p_value, p_start, p_end);
       appendDecodedJSONImpl(p_builder, p_value, p_start, p_end);
   }
   
   /**
    * Decodes the range straight into p_builder (decodeJSONImpl decodes through it too); an empty
    * range appends nothing.
    */
   private static void appendDecodedJSONImpl(final pAppendable p_builder, final CharSequence p_value, final int p_start, final int p_end) {
       if(p_end - p_start < 1) return;
       int  i_offset = p_start;
       char c;
       for(int x=p_start;x<p_end;x++) {
           if(p_value.charAt(x) == '\\' && x < p_end -1) { 
               p_builder.append(p_value, i_offset, x);
               switch(c = p_value.charAt(x+1)) {
               case '"' : p_builder.append('"'); break;
               case '\\' : p_builder.append('\\'); break;
               case 'n' : p_builder.append('\n'); break;
               case 'r' : p_builder.append('\r'); break;
               case 't' : p_builder.append('\t'); break;
               case 'b' : p_builder.append('\b'); break;
               case 'f' : p_builder.append('\f'); break;
               case 'u' :
                   {
                       final int i_code = readHex4(p_value, x+2, p_end);
                       if(i_code >= 0) { p_builder.append((char)i_code); x += 4; }
                       else p_builder.append(c);
                       break;
                   }
               default : p_builder.append(c);
               }
               // Skips the escaped character. Example: for a\nb (a, \, n, b), at x=1 it appends a
               // and a newline, i_offset becomes 3 and the loop resumes at 3. For the same reason
               // \\ yields one backslash, and the second is never re-read as the start of an
               // escape.
               i_offset = (++x)+1;
           }
       }
       p_builder.append(p_value,i_offset,p_end);
   }

}
