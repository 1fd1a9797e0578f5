package tv.selridor.ptools.string;

import java.text.ParseException;

import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.text.pParseException;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Provides some convenience methods to read values of the content type related to parameter data.
 */
public class pContentTypeString
{
    /**
     * Defines the trace-prefix for all output originating from this @pTools-class.
     */
    public static final String TRACE_PREFIX = "ContentType";

    /**
     * Splits a range into tokens at a separator. Text inside single or double quotes is treated as
     * opaque, so a separator inside quotes does not split. Blanks around tokens are trimmed, and
     * empty or blank-only tokens are skipped.
     */
    public static class pParameterTokenizer
    {
        /**
         * i_data holds state across calls: [0] is where the next scan starts, and [1] and [2]
         * receive the begin and past-the-end index of the token found. Returns false once no
         * non-empty token remains. A quoted token keeps its quotes and any text before them, e.g.
         * name="a;b" split on ';' yields all of it.
         */
        public static boolean nextSubstring( final CharSequence p_text, final int p_begin, final int p_end, final char p_sep, final int[] i_data ) throws ParseException
        {
            if( !pString.isValid( p_text, i_data[0], p_end ) )
                return false;

            // The token starts at the scan position. Blanks are trimmed only after its end is
            // known.
            i_data[1]=i_data[0];

            for( int i=i_data[0]; i<p_end; i++ )
            {
                switch( p_text.charAt(i) )
                {
                    case '"':
                    case '\'':
                        {
                            final char q=p_text.charAt( i );
                            for( int j=i+1; j<p_end; j++ )
                            {
                                if( p_text.charAt( j ) == q )
                                {
                                    i_data[0]=j+1;
                                    // The token ends right after the closing quote. The loop below
                                    // only checks what follows and does not move this end.
                                    i_data[2]=j+1;
                                    // skip blanks after the closing quote
                                    for( j=j+1; j<p_end; j++ )
                                    {
                                        switch( p_text.charAt( j ) )
                                        {
                                            case ' ':
                                                continue;

                                            default:
                                                {
                                                    final char c=p_text.charAt( j );
                                                    // After a closing quote only blanks may come before
                                                    // the separator or the end of the range. Anything
                                                    // else makes the whole parse fail.
                                                    if( c == p_sep )
                                                    {
                                                        i_data[0]=j+1;
                                                        i_data[1]=pString.trimStart( p_text, i_data[1], i_data[2] );
                                                        i_data[2]=pString.trimEnd( p_text, i_data[1], i_data[2] );
                                                        return true;
                                                    }
                                                    else
                                                        throw new pParseException( "Expected comma or end: ", p_text, j, p_end, 0 );
                                                }
                                        }
                                    }

                                    i_data[1]=pString.trimStart( p_text, i_data[1], i_data[2] );
                                    i_data[2]=pString.trimEnd( p_text, i_data[1], i_data[2] );
                                    // An empty token, e.g. between two adjacent separators, is
                                    // skipped by recursing from the position already past it.
                                    if( i_data[2]-i_data[1] > 0 )
                                        return true;
                                    else
                                        return nextSubstring( p_text, p_begin, p_end, p_sep, i_data );
                                }
                            }
                            throw new pParseException( "Missing closing double-quote: ", p_text, i, p_end, 0 );
                        }

                    default:
                        if( p_text.charAt( i ) == p_sep )
                        {
                            i_data[0]=i+1;
                            i_data[2]=i;

                            i_data[1]=pString.trimStart( p_text, i_data[1], i_data[2] );
                            i_data[2]=pString.trimEnd( p_text, i_data[1], i_data[2] );
                            if( i_data[2]-i_data[1] > 0 )
                                return true;
                            else
                                i_data[1]=i_data[0];
                        }
                }
            }

            // No separator remained, so the rest of the range up to p_end forms the last token.
            i_data[0]=p_end;
            i_data[2]=p_end;

            i_data[1]=pString.trimStart( p_text, i_data[1], i_data[2] );
            i_data[2]=pString.trimEnd( p_text, i_data[1], i_data[2] );
            if( i_data[2] - i_data[1] > 0 )
                return true;
            else
                return false;
        }

        /**
         * Counts non-empty tokens, e.g. "charset=utf-8" split on '=' gives 2, "a=b=c" gives 3 and
         * "charset=" gives 1. An unmatched quote or text after a closing quote raises the
         * ParseException.
         */
        public static int countSubstrings( final CharSequence p_text, final int p_start, final int p_end, final char p_sep ) throws ParseException
        {
            if( !pString.isValid( p_text, p_start, p_end) )
                return 0;

            int n=0;
            final int[] i_data = { p_start, 0, 0 };
            while( nextSubstring( p_text, p_start, p_end, p_sep, i_data ) )
                n++;

            return n;
        }
    }

    /**
     * Holds static helpers only and is never instantiated.
     */
    private pContentTypeString() {}

    /**
     * Gets the content type of this part: if any parameters are related to the content type, only the content type is
     * returned (e.g. "text/plain; charset=utf-8" would just return the string "text/plain").
     *
     * @param p_content_type identifies the whole content-type value of a mail.
     *
     * @return the content-type value (excluding any parameters).
     */
    public static String getValue( final CharSequence p_content_type )
    {
        if( p_content_type == null )
            return null;

        final int i_pos = pCharSequenceUtil.indexOf( p_content_type, ';' );
        // Only a ';' after the first character splits. A value starting with ';' is returned
        // trimmed but whole, and without any ';' the whole string is trimmed, e.g. " text/plain "
        // gives "text/plain".
        if( i_pos > 0 )
            return pCharSequenceUtil.trim( p_content_type, 0, i_pos );

        return pCharSequenceUtil.trim( p_content_type );
    }

    /**
     * Determines the content-type value without any parameters and checks whether it equals the string passed as parameter.
     *
     * @param p_content_type identifies the whole content-type value of a mail.
     * @param p_b            is the content-type value to compare.
     *
     * @return true if the "real" content-type value without parameters equals the passed string, false if not.
     */
    public static boolean valueEquals( final CharSequence p_content_type, final String p_b )
    {
        if( p_content_type == null )
            return false;

        final int i_pos = pCharSequenceUtil.indexOf( p_content_type, ';' );

        // Leading blanks are skipped across the whole string. Trailing blanks are trimmed only up
        // to the ';' when one follows the first character.
        final int i_start = pString.trimStart( p_content_type );
        int i_end = 0;
        if( i_pos > 0 )
            i_end=pString.trimEnd( p_content_type, i_start, i_pos );
        else
            i_end=pString.trimEnd( p_content_type );

        return pString.equals( p_content_type, i_start, i_end, p_b );
    }

    /**
     * Gets the content type of this part: if any parameters are related to the content type, only the content type is
     * returned (e.g. "text/plain; charset=utf-8" would just return the string "text/plain").<br/>
     * This method allows to define a sub-string of the string passed as parameter. Such a sub-string can be used to get the content type
     * without entire string manipulation. This is an advantage in terms of performance ultimately because it avoids creating new entirely
     * string instances with a performance impact.
     *
     * @param p_content_type identifies the whole content-type value of a mail (or a sub-string as defined by the following start-end indices).
     * @param p_begin        defines the index of the first character to be considered from the given string.
     * @param p_end          defined the index of past-the-last character to be considered from the given string.
     *
     * @return the content-type value (excluding any parameters).
     */
    public static String getValue( final CharSequence p_content_type, final int p_begin, final int p_end )
    {
        if( p_content_type == null )
            return null;

        final int i_pos = pString.indexOf( p_content_type, ';', p_begin, p_end );
        if( i_pos > 0 )
            return pCharSequenceUtil.trim( p_content_type, p_begin, i_pos );

        return pCharSequenceUtil.trim( p_content_type, p_begin, p_end );
    }

    /**
     * Gets the content type of this part: if any parameters are related to the content type, only the content type is
     * returned (e.g. "text/plain; charset=utf-8" would just return the string "text/plain").<br/>
     *
     * @param p_content_type identifies the whole content-type value of a mail.
     * @param p_buffer       is a buffer that receives the content-type string.
     *
     * @return the content-type value (excluding any parameters).
     */
    public static String getValue( final CharSequence p_content_type, final String[] p_buffer )
    {
        if( p_content_type == null )
            return null;

        final int i_len = p_content_type.length();

        final int i_pos = pString.indexOf( p_content_type, ';', 0, p_content_type.length() );
        if( i_pos > 0 )
        {
            final int i_tb = pString.trimStart( p_content_type, 0, i_pos );
            final int i_te = pString.trimEnd( p_content_type, 0, i_pos );

            return pString.create( p_content_type, i_tb, i_te, p_buffer );
        }

        final int i_tb = pString.trimStart( p_content_type, 0, i_len );
        final int i_te = pString.trimEnd( p_content_type, 0, i_len );

        return pString.create( p_content_type, i_tb, i_te, p_buffer );
    }

    /**
     * Gets the content type of this part: if any parameters are related to the content type, only the content type is
     * returned (e.g. "text/plain; charset=utf-8" would just return the string "text/plain").<br/>
     * This method allows to define a sub-string of the string passed as parameter. Such a sub-string can be used to get the content type
     * without entire string manipulation. This is an advantage in terms of performance ultimately because it avoids creating new entirely
     * string instances with a performance impact.
     *
     * @param p_content_type identifies the whole content-type value of a mail (or a sub-string as defined by the following start-end indices).
     * @param p_begin        defines the index of the first character to be considered from the given string.
     * @param p_end          defined the index of past-the-last character to be considered from the given string.
     * @param c              is a buffer that receives the content-type string.
     *
     * @return the content-type value (excluding any parameters).
     */
    public static String getValue( final String p_content_type, final int p_begin, final int p_end, final String[] c )
    {
        if( p_content_type == null )
            return null;

        final int i_pos = pString.indexOf( p_content_type, ';', p_begin, p_end );
        if( i_pos > 0 )
        {
            final int i_tb = pString.trimStart( p_content_type, p_begin, i_pos );
            final int i_te = pString.trimEnd( p_content_type, p_begin, i_pos );

            return pString.create( p_content_type, i_tb, i_te, c );
        }

        final int i_tb = pString.trimStart( p_content_type, p_begin, p_end );
        final int i_te = pString.trimEnd( p_content_type, p_begin, p_end );

        return pString.create( p_content_type, i_tb, i_te, c );
    }

    /**
     * Parses the content-type string in order to provide the parameter of the given name if such is available.
     *
     * @param p_content_type identifies the whole content-type value of a mail.
     * @param p_name         specifies the parameter to retrieve.
     *
     * @return the parameter value of the specified parameter name or null if no such parameter exists.
     */
    public static String getParameter( final CharSequence p_content_type, final String p_name )
    {
        if( p_content_type == null )
            return null;

        final int i_pos = pCharSequenceUtil.indexOf( p_content_type, ';' );

        if( i_pos > 0 )
        {
            try
            {
                int[] i_data2 = null;
                final int[] i_data = { i_pos+1, 0, 0 };

                // Parameters are the ';'-separated tokens after the first ';'. The first one whose
                // name matches wins, and later duplicates are ignored.
                while( pParameterTokenizer.nextSubstring( p_content_type, i_pos+1, p_content_type.length(), ';', i_data ) )
                {

                    // Only a token that splits into exactly two non-empty parts around an unquoted
                    // '=' is read as name=value. Tokens like "a", "a=" or "a=b=c" are passed over,
                    // while a quoted value may contain '=' or ';'.
                    if( pParameterTokenizer.countSubstrings( p_content_type, i_data[1], i_data[2], '=' ) == 2 )
                    {
                        // i_data2 is created once and then reset so the name scan starts at this
                        // token's begin. Slot [0] must be reset because nextSubstring resumes from
                        // it.
                        if( i_data2 == null )
                            i_data2= new int[] { i_data[1], 0, 0 };
                        else
                        {
                            i_data2[0]=i_data[1];
                            i_data2[2]=0;
                            i_data2[1]=0;
                        }

                        // The first token of the pair is the trimmed name, e.g. " charset "
                        // compares as "charset".
                        pParameterTokenizer.nextSubstring( p_content_type, i_data[1], i_data[2], '=', i_data2 );
                        if( pString.equals( p_content_type, i_data2[1], i_data2[2], p_name) )
                        {
                            // This second call resumes where the name ended and yields the value.
                            pParameterTokenizer.nextSubstring( p_content_type, i_data[1], i_data[2], '=', i_data2 );
                            // A value starting with a quote ends with its closing quote, so
                            // dropping the first and last character yields the inner text.
                            // Example: in text/plain; charset="utf-8"; format=flowed the first ';'
                            // is at index 10. The name "charset" yields utf-8 and "format" yields
                            // flowed.
                            if( ( p_content_type.charAt( i_data2[1] ) == '"' ) || ( p_content_type.charAt( i_data2[1] ) == '\'' ) )
                                return pCharSequenceUtil.substring( p_content_type, i_data2[1]+1, i_data2[2]-1 );
                            return pCharSequenceUtil.substring( p_content_type, i_data2[1], i_data2[2] );
                        }
                    }
                }
            }
            catch( final ParseException ex )
            {
                // A malformed token reached before a match makes the lookup return null instead of
                // skipping that token.
                if( pStaticTraceImpl.isErrorEnabled() )
                    pStaticTraceImpl.error( TRACE_PREFIX, "Invalid Content-Type String: ", p_content_type, ex );

                return null;
            }
        }

        return null;
    }

    /**
     * Determines a parameter of the content-type value and checks whether it equals the string passed as parameter.
     *
     * @param p_content_type identifies the whole content-type value of a mail.
     * @param p_name         specifies the parameter to compare with the value passed in p_b.
     * @param p_b            specifies the literal to compare with the parameter p_name.
     *
     * @return true if the "real" content-type parameter value equals the passed string, false if not.
     */
    public static boolean parameterEquals( final CharSequence p_content_type, final String p_name, final String p_b )
    {
        if( p_content_type == null )
            return false;

        final int i_pos = pCharSequenceUtil.indexOf( p_content_type, ';' );

        if( i_pos > 0 )
        {
            try
            {
                int[] i_data2 = null;
                final int[] i_data = { i_pos+1, 0, 0 };

                while( pParameterTokenizer.nextSubstring( p_content_type, i_pos+1, p_content_type.length(), ';', i_data ) )
                {

                    if( pParameterTokenizer.countSubstrings( p_content_type, i_data[1], i_data[2], '=' ) == 2 )
                    {
                        if (i_data2 == null)
                            i_data2= new int[] { i_data[1], 0, 0 };
                        else
                        {
                            i_data2[0]=i_data[1];
                            i_data2[2]=0;
                            i_data2[1]=0;
                        }

                        pParameterTokenizer.nextSubstring( p_content_type, i_data[1], i_data[2], '=', i_data2 );
                        if( pString.equals( p_content_type, i_data2[1], i_data2[2], p_name ) )
                        {
                            pParameterTokenizer.nextSubstring( p_content_type, i_data[1], i_data[2], '=', i_data2 );
                            // Parsing is the same as in getParameter, but the comparison runs on
                            // the index range, so no substring is created. Quoted values compare
                            // without their quotes.
                            if( ( p_content_type.charAt( i_data2[1] ) == '"' ) || ( p_content_type.charAt( i_data2[1] ) == '\'' ) )
                                return pString.equals(  p_content_type, i_data2[1]+1, i_data2[2]-1, p_b );
                            return pString.equals(  p_content_type, i_data2[1], i_data2[2], p_b );
                        }
                    }
                }

                // No matching parameter, or no name=value pair at all, gives false.
                return false;
            }
            catch( final ParseException ex )
            {
                if( pStaticTraceImpl.isErrorEnabled() )
                    pStaticTraceImpl.error( TRACE_PREFIX, "Invalid Content-Type String: ", p_content_type, ex );

                return false;
            }
        }

        return false;
    }

    /**
     * Parses the content-type string in order to provide the parameter of the given name if such is available.
     *
     * @param p_content_type identifies the whole content-type value of a mail.
     * @param p_begin        defines the index of the first character to be considered from the given string.
     * @param p_end          defined the index of past-the-last character to be considered from the given string.
     * @param p_name         specifies the parameter to retrieve.
     *
     * @return the parameter value of the specified parameter name or null if no such parameter exists.
     */
    public static String getParameter( final CharSequence p_content_type, final int p_begin, final int p_end, final String p_name )
    {
        if( p_content_type == null )
            return null;

        final int i_pos = pString.indexOf( p_content_type, ';', p_begin, p_end );
        if( i_pos > 0 )
        {
            try
            {
                int[] i_data2 = null;
                final int[] i_data = { i_pos+1, 0, 0 };

                // Scanning stops at p_end, so parameters beyond the range are never seen.
                while( pParameterTokenizer.nextSubstring( p_content_type, i_pos+1, p_end, ';', i_data ) )
                {
                    if( pParameterTokenizer.countSubstrings( p_content_type, i_data[1], i_data[2], '=' ) == 2 )
                    {
                        if (i_data2 == null)
                            i_data2= new int[] { i_data[1], 0, 0 };
                        else
                        {
                            i_data2[0]=i_data[1];
                            i_data2[2]=0;
                            i_data2[1]=0;
                        }

                        pParameterTokenizer.nextSubstring( p_content_type, i_data[1], i_data[2], '=', i_data2 );
                        if( pString.equals( p_content_type, i_data2[1], i_data2[2], p_name) )
                        {
                            pParameterTokenizer.nextSubstring( p_content_type, i_data[1], i_data[2], '=', i_data2 );
                            if( ( p_content_type.charAt( i_data2[1] ) == '"' ) || ( p_content_type.charAt( i_data2[1] ) == '\'' ) )
                                return pCharSequenceUtil.substring( p_content_type, i_data2[1]+1, i_data2[2]-1 );
                            return pCharSequenceUtil.substring( p_content_type, i_data2[1], i_data2[2] );
                        }
                    }
                }
            }
            catch( final ParseException ex )
            {
                if( pStaticTraceImpl.isErrorEnabled() )
                    pStaticTraceImpl.error( TRACE_PREFIX, "Invalid Content-Type String: ", pCharSequenceUtil.substring( p_content_type, p_begin, p_end ), ex );

                return null;
            }
        }

        return null;
    }
}
