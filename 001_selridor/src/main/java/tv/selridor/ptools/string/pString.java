package tv.selridor.ptools.string;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil2;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pListUtil;

public class pString
{
  public static final String [] STRINGS_EMPTY_ARRAY = new String [ 0 ];
  public static final char [] CHARSS_EMPTY_ARRAY = new char [ 0 ];
  public static final List < String > STRINGS_EMPTY_LIST = Collections.unmodifiableList(new ArrayList < String > ( 0 ));
  public static final Set < String > STRINGS_EMPTY_SET = Collections.unmodifiableSet(new HashSet < String > ( 1 ));
  public static final String EMPTY_STRING = "" ;
  public static final String SPACE_STRING = " " ;
  public static final byte [] SPACE_STRING_BYTES = SPACE_STRING.getBytes();
  public static final String STRING_4SPACES = "    " ;
  public static final String STRING_8SPACES = "        " ;
  public static final String STRING_NEWLINE = "\n" ;
  public static final String ZERO_STRING = "0" ;
  public static final String ONE_STRING = "1" ;
  public static final String STRING_TWO = "2" ;
  public static final String STRING_NAME = "name" ;
  public static final String [] STRINGS_NUMBERS = new String [ 20000 ] ;
  public static final String [] STRINGS_NUMBERS_01_to_20;
  public static final String [] STRINGS_NUMBERS_01_to_99;

  static
  {
    STRINGS_NUMBERS_01_to_20 = new String [ 20 ];
  }

  static
  {
    STRINGS_NUMBERS_01_to_99 = new String [ 99 ];
  }
  public static final pPattern [] PATTERNS_PRETTY_PERSONS_NAME = new pPattern [] {
      new pPattern("([A-Za-z0-9])&([A-Za-z0-9])" , "$1 & $2") ,
      new pPattern("([A-Za-z0-9]),([A-Za-z0-9])" , "$1, $2") 
  };

  public static Set < String > STRINGS_STAR ;

  static
  {
    STRINGS_STAR = new HashSet < String > ( 1 ) ;
    STRINGS_STAR.add ( "*" );
    StringBuilder i_result = new StringBuilder ( 2 );
    for ( int i = 1 ; i < 21 ; i ++ )
    {
      if ( i < 10 )
      {
        i_result.setLength ( 0 );
        i_result.append ( '0' );
        i_result.append(i );
        STRINGS_NUMBERS_01_to_20 [ i - 1 ] = i_result.toString () ;
      }
      else STRINGS_NUMBERS_01_to_20 [ i -1 ] = Integer.toString( i);
    }
    for ( int i = 0 ; i < STRINGS_NUMBERS.length ; i ++ )
    {
      STRINGS_NUMBERS[ i ] = Integer.toString( i );
    }
    for ( int i = 1 ; i < 100 ; i ++ )
    {
      STRINGS_NUMBERS_01_to_99[ i - 1] = ( i - 1 < STRINGS_NUMBERS_01_to_20.length ? STRINGS_NUMBERS_01_to_20[ i - 1 ] : Integer.toString ( i ));
    }
  }

  private pString () { }

  static public String replaceAll ( final String p_src ,
      final String p_old ,
      final String p_new )
  {
    if ( p_old.equals ( p_new )) return p_src ;
    StringBuilder i_result = null ;
    int i_pos = p_src.indexOf ( p_old );
    int i_first = 0 ;
    for ( ; -1 != i_pos ; i_pos = p_src.indexOf ( p_old , i_first ))
    {
      if ( i_result == null ) i_result = new StringBuilder ();
      i_result.append ( p_src , i_first , i_pos );
      i_result.append ( p_new );
      i_first = i_pos + p_old.length ();
    }
    if ( i_first == 0 ) return p_src ;
    i_result.append ( p_src , i_first , p_src.length ());
    return i_result.toString ();
  }

  /**
   * Each char of p_src found in p_old is replaced by p_new.
   */
  static public String replaceChars ( final String p_src , final char [] p_old , final char p_new )
  {
    if ( p_src == null ) return null ;
    char [] i_result = p_src.toCharArray ();
    for ( int i = 0 ; i < i_result.length ; i ++ )
    {
      for ( char c : p_old ) if ( i_result [ i ] == c ) i_result [ i ] = p_new ;
    }
    return new String ( i_result );
  }

  /**
   * Equality of two possibly null strings, checking identity first.
   */
  public static boolean fastEquals ( final String p_a , final String p_b )
  {
    if ( p_a == p_b ) return true ;
    return p_a != null && p_a.equals ( p_b );
  }

  final static public String replace ( String p_src , String [] p_list )
  {
    int i_pos = -1;
    int i = 0 ;
    while ( i < p_list.length )
    {
      if ( (i_pos = p_src.indexOf ( p_list [ i ]) ) >= 0 )
      {
        return p_src.substring ( 0 , i_pos ) +
            p_list [ i + 1 ] +
            replace ( p_src.substring ( i_pos + p_list [ i ].length ()) , p_list );
      }
      i += 2 ;
    }
    return p_src ;
  }

  /**
   * Capitalize a string
   * 
   * @param p_str a string
   * @return capitalized value
   */
  public static String toCapitalized ( String p_str )
  {
    if ( ! p_str.equals( EMPTY_STRING ))
    {
      pStringBuilder i_result = new pStringBuilder (p_str.length());
      i_result.append (Character.toUpperCase(p_str.charAt(0)));
      i_result.appendLowerCase ( p_str , 1 , p_str.length()); // add other characters to lower case
      return i_result.toString(); 
    }
    return p_str ;
  }

  final static public int trimStart ( CharSequence p_str )
  {
    return trimStart ( p_str , 0 , p_str.length ());
  }

  final static public int trimStart ( CharSequence p_str , int p_offset , final int p_endIndex )
  {
    while ( p_offset < p_endIndex )
    {
      switch ( p_str.charAt ( p_offset ))
      {
        case '\u0009' :         // tab
        case '\n' :             // new line
        case '\u0002' :         // start of text
        case '\r' :             // carriage return
        case ' ' :              // space
        case '\u000B' :         // vertical tab
        case '\u200B' :         // zero-width space
        case '\u00A0' :         // non-breaking space
          p_offset ++ ;
          break ;
        default: if ( p_str.charAt( p_offset ) < ' ' )
        {
          p_offset ++ ;
          break ;
        }
        return p_offset ;
      }
    }
    return p_offset ;
  }

  final static public int trimEnd ( CharSequence p_str )
  {
    return trimEnd( p_str, 0, p_str.length());
  }

  final static public int trimEnd ( CharSequence p_str , final int p_offset , int p_endIndex )
  {
    while ( p_offset < p_endIndex )
    {
      switch ( p_str.charAt ( p_endIndex - 1 ))
      {
        case '\u0009' :         // tab
        case '\n' :             // new line
        case '\u0002' :         // start of text
        case '\r' :             // carriage return
        case ' ' :              // space
        case '\u000B' :         // vertical tab
        case '\u200B' :         // zero-width space
        case '\u00A0' :         // non-breaking space
          p_endIndex -- ;
          break ;
        default: if ( p_str.charAt( p_endIndex - 1 ) < ' ' )
        {
          p_endIndex -- ;
          break ;
        }
        return p_endIndex ;
      }
    }
    return p_endIndex ;
  }

  public static String trim ( String p_str )
  {
    if ( p_str == null ) return null;
    final int i_len = p_str.length ();
    if ( i_len < 1 ) return p_str ;

    int i , i_start ;
    i = 0 ;
    while ( i < i_len )
    {
      switch ( p_str.charAt ( i ))
      {
        case '\u0009' :         // tab
        case '\n' :             // new line
        case '\r' :             // carriage return
        case ' ' :              // space
        case '\u200B' :         // zero-width space
        case '\u00A0' :         // non-breaking space
          i ++ ;
          break ;
        default:
        i_start = i ;
        i = i_len -1 ;
        while ( i >= 0 )
        {
          switch ( p_str.charAt ( i ))
          {
            case '\u0009' :         // tab
            case '\n' :             // new line
            case '\r' :             // carriage return
            case ' ' :              // space
            case '\u200B' :         // zero-width space
            case '\u00A0' :         // non-breaking space
              i -- ;
              break ;
            default:
              return p_str.substring ( i_start , i + 1 );
          }
        }
        return p_str.substring ( i_start , i + 1 );
      }
    }
    return EMPTY_STRING ;
  }

  /**
   * Check if a word has spaces
   * 
   * @param p_str a word
   * @return true if the word contains a space, a tab or a line break
   */
  public static boolean containsSpaces ( String p_str )
  {
    final int i_len = p_str.length ();

    for ( int i = 0 ; i < i_len ; i ++ )
    {
      switch ( p_str.charAt ( i ))
      {
        case '\t' :
        case '\n' :
        case ' ' :
        case '\r' :
          return true;
      }
    }
    return false ;
  }

  public static void print ( String p_str , int pmin , int pmax )
  {
    String i_word ;
    int poss , posn , t = pmin ;

    p_str = p_str.replace ( '\t' , ' ' );
    while ( ! p_str.equals ( "" ))
    {
      if ( p_str.charAt ( 0 ) != '\n' )
        p_str = p_str.trim ();
      poss = p_str.indexOf ( ' ' );
      posn = p_str.indexOf ( '\n' );
      if (( poss == -1 ) && ( posn == -1 ))
      {
        if ( t + p_str.length () >= pmax )
        {
          System.out.println ( "" );
          for ( int i = 0 ; i < pmin ; i ++ ) System.out.print ( " " );
        }
        System.out.println ( p_str );
        p_str = "" ;
      }
      else if (( poss == -1 ) && ( posn == 0 ))
      {
        System.out.println ( "" );
        p_str = p_str.substring ( posn + 1 );
      }
      else if (( poss != -1 ) && (( posn == -1 ) || ( posn >= poss )))
      {
        i_word = p_str.substring ( 0 , poss );
        p_str = p_str.substring ( poss + 1 );
        if ( t + i_word.length () >= pmax )
        {
          System.out.println ( "" );
          for ( int i = 0 ; i < pmin ; i ++ ) System.out.print ( " " );
          t = pmin ;
        }
        System.out.print ( i_word );
        t += i_word.length ();
        if ( t + 1 >= pmax )
        {
          System.out.println ( "" );
          for ( int i = 0 ; i < pmin ; i ++ ) System.out.print ( " " );
          t = pmin ;
        }
        else
        {
          System.out.print ( " " );
          t ++ ;
        }
      }
      else if (( posn != -1 ) && (( poss == -1 ) || ( poss >= posn )))
      {
        i_word = p_str.substring ( 0 , posn );
        p_str = p_str.substring ( posn + 1 );
        if ( t + i_word.length () >= pmax )
        {
          System.out.print ( "\n" );
          for ( int i = 0 ; i < pmin ; i ++ ) System.out.print ( " " );
        }
        System.out.println ( i_word );
        for ( int i = 0 ; i < pmin ; i ++ ) System.out.print ( " " );
        t = pmin ;
      }
    }
  }

  static public int countLines ( String p_str )
  {
    LineNumberReader i_r = new LineNumberReader ( new StringReader ( p_str.toString () ));
    try
    {
      while ( i_r.readLine () != null ) ;
    }
    catch ( IOException e ) { }
    return i_r.getLineNumber ();
  }

  final static public String substring ( String p_str , int begin )
  {
    try
    {
      return p_str.substring ( begin );
    }
    catch ( IndexOutOfBoundsException e ) { }
    return EMPTY_STRING ;
  }
  
  public static String substring ( String p_str , int p_start , int p_end )
  {
	checkRange( p_str, p_start, p_end);
    if ( p_end - p_start < 1 ) return "";
	else return p_str.substring( p_start, p_end);
  }

  /**
   * Check if a string is equals to another string
   * 
   * @param p_a a string
   * @param p_b comparator
   * @return result
   */
  public static boolean equals( CharSequence p_a, String p_b )
  {
	if ( p_a != null )
	{
	  if ( p_b != null && p_b.contentEquals( p_a ))
	  {
		return true ;
	  }
	}
	return false ;
  }

  public static boolean equals( CharSequence p_a, int p_offset, int p_endIndex, CharSequence p_b )
  {
	if ( p_a == null ) return false ;
	final int i_blen = p_b.length();
	if ( i_blen == p_endIndex - p_offset )
	{
	  if ( p_a instanceof String && p_b instanceof String )
	  {
		return ((String) p_a).regionMatches( p_offset, (String) p_b, 0, i_blen);
	  }
	  else for( int i = 0 ; i < i_blen ; i ++ )
	  {
		if ( p_a.charAt( p_offset + i ) != p_b.charAt( i )) return false ;
	  }
	  return true ;
	}
	return false ;
  }

  public static boolean equalsIgnoreCase( CharSequence p_a, int p_offset, int p_endIndex, CharSequence p_b )
  {
    if ( p_a == null ) return false ;
    int i_blen = p_b.length();
    if ( i_blen == p_endIndex - p_offset )
    {
      if ( p_a instanceof String && p_b instanceof String )
      {
        return ((String) p_a).regionMatches( true, p_offset, (String) p_b, 0, i_blen);
      }
      else for( int i = 0 ; i < i_blen ; i ++ )
      {
        if ( Character.toLowerCase(p_a.charAt( p_offset + i)) != Character.toLowerCase(p_b.charAt( i ))) return false ;
      }
      return true ;
    }
    return false ;
  }

  public static boolean equalsIgnoreCase( CharSequence p_a, int p_offset, int p_endIndex, String [] p_b )
  {
    if ( p_a == null ) return false ;
    int i_blen ;
    for ( String b : p_b)
    {
      i_blen = b.length ();
      if ( i_blen == p_endIndex - p_offset )
      {
        if ( equalsIgnoreCase( p_a, p_offset, p_endIndex, b )) return true ;
      }
    }
    return false;
  }

  public static boolean equalsIgnoreCase(String p_a, int p_astart, int p_aend, String p_b, int p_bstart, int p_bend)
  {
    if ( p_a == null ) return false ;
    if ( p_bend - p_bstart == p_aend - p_astart ) return p_a.regionMatches( true, p_astart, p_b, p_bstart, p_bend - p_bstart);
    else return false ;
  }

  /**
   * Check if a string is equals to another string case insensitive.
   * 
   * @param p_a the string
   * @param p_b the comparator
   * @return result
   */
  public static boolean equalsIgnoreCase( String p_a, String p_b )
  {
    if ( p_a != null ) if ( p_a.equalsIgnoreCase( p_b )) return true;
    return false ;
  }

  /**
   * Check if an object equals one of a set of string.
   * 
   * @param p_str the string
   * @param p_model set of strings to compare with
   * @return result
   */
  public static boolean equals( Object p_str, String [] p_model )
  {
    if ( p_str == null ) return false ;
	if ( p_model != null )
    {
      int i_len = p_model.length ;
	  if ( p_str instanceof String )
	  {
        for( int i = 0 ; i < i_len ; i ++ )
        {
          if ((( String ) p_str ).equals ( p_model [ i ])) return true ;
        }
        return false ;
	  }
	  else if ( p_str instanceof pSubString )
      {
        for( int i = 0 ; i < i_len ; i ++ )
        {
          if ((( pSubString ) p_str ).equals ( p_model [ i ])) return true ;
        }
        return false ;
      }
      else
      {
        String p_string = p_str.toString () ;
        for( int i = 0 ; i < i_len ; i ++ )
        {
          if ( p_string.equals ( p_model [ i ])) return true ;
        }
        return false ;
      }
    }
    else return false;
  }

  /**
   * Check if a string equals one of a set of string.
   * 
   * @param p_str the string
   * @param p_model set of strings to compare with
   * @return result
   */
  public static boolean equals( String p_str, List < String > p_model )
  {
    if ( p_str == null ) return false ;
    if ( p_model != null )
    {
      int i_len = p_model.size();
      for( int i = 0 ; i < i_len ; i ++ )
      {
        if ( p_str.equals ( p_model.get( i ))) return true ;
      }
      return false;
    }
    else return false;
  }

  /**
   * Check if a string equals one of a pair of string.
   * 
   * @param p_str the string
   * @param p_a the first comparator
   * @param p_b the second comparator
   * @return result
   */
  public static boolean equals( String p_str, String p_a, String p_b )
  {
    if ( p_str == null ) return false ;
    if ( p_str.equals( p_a )) return true ;
    else if ( p_str.equals( p_b )) return true ;
    else return false ;
  }

  /**
   * Check if a string equals to one of a set of string case insensitive.
   * 
   * @param p_str the string
   * @param p_model the models
   * @return result
   */
  public static boolean equalsIgnoreCase( String p_str, String [] p_model )
  {
    if ( p_str == null ) return false ;
    if ( p_model != null )
    {
      int i_len = p_model.length ;
      for( int i = 0 ; i < i_len ; i ++ )
      {
        if (( p_str.equalsIgnoreCase ( p_model [ i ]))) return true ;
      }
      return false ;
    }
    else return false;
  }

  /**
   * Check if a string equals to one of a set of string case insensitive.
   * 
   * @param p_str the string
   * @param p_model the models
   * @return result
   */
  public static boolean equalsIgnoreCase( String p_str, List < String > p_model )
  {
    if ( p_str == null ) return false ;
    if ( p_model != null )
    {
      int i_len = p_model.size();
      for( int i = 0 ; i < i_len ; i ++ )
      {
        if (( p_str.equalsIgnoreCase ( p_model.get( i )))) return true ;
      }
      return false ;
    }
    else return false;
  }

  /**
   * Check if a string equals to one of a pair of strings case insensitive.
   * 
   * @param p_str the string
   * @param p_a the first possibility
   * @param p_b the second possibility
   * @return result
   */
  public static boolean equalsIgnoreCase( String p_str, String p_a, String p_b )
  {
    if ( p_str == null ) return false ;
    if ( p_str.equalsIgnoreCase( p_a )) return true ;
    else if ( p_str.equalsIgnoreCase( p_b )) return true ;
    else return false ;
  }

  public static boolean equalsConcat( String p_str , String p_a , String p_b )
  {
    if ( p_str == null ) return false;
    else
    {
      int i_alen = p_a.length() ;
      int i_blen = p_b.length() ;
      if ( p_str.length() == i_alen + i_blen )
      {
        if ( p_str.startsWith( p_a ))
        {
          if ( p_str.regionMatches( i_alen, p_b, 0, i_blen)) return true ;
          else return false ;
        }
        else return false ;
      }
      else return false ;
    }
  }

  /**
   * Check if a string starts with another string case insensitive.
   * 
   * @param p_str the string
   * @param p_model the beginning
   * @return result
   */
  public static boolean startsWithIgnoreCase( String p_str, String p_model )
  {
    if (( p_str == null  ) || ( p_model == null )) return false ;
    return p_str.regionMatches( true, 0, p_model, 0, p_model.length());
  }

  /**
   * Check if a string starts with another string.
   * 
   * @param p_str the string
   * @param p_model the beginning
   * @return result
   */
  public static boolean startsWith(String p_str, String p_model)
  {
    if (( p_str == null  ) || ( p_model == null )) return false ;
    return p_str.startsWith(p_model);
  }

  /**
   * Check if a string starts with a string, optionally followed by another one.
   * 
   * @param p_str the string
   * @param p_a the beginning
   * @param p_b what follows the beginning, or null
   * @return result
   */
  public static boolean startsWithAnd( String p_str, String p_a, String p_b )
  {
    if (( p_str == null  ) || ( p_a == null )) return false ;
    if ( p_str.startsWith( p_a ))
    {
      if (p_b == null ) return true ;
      else return startsWith( false, p_str, p_a.length(), p_str.length(), p_b );
    }
    else return false ;
  }

  /**
   * Check if a string starts with at least one of a set of strings.
   * 
   * @param p_str the string
   * @param p_model the beginnings
   * @return result
   */
  public static boolean startsWith( String p_str, String [] p_model )
  {
    if (( p_str == null  ) || ( p_model == null )) return false ;
    for ( int i = 0 ; i < p_model.length ; i ++ )
    {
      if (p_str.startsWith ( p_model [ i ])) return true ;
    }
    return false ;
  }

  /**
   * Check if a string ends with another string case insensitive.
   * 
   * @param p_str the string
   * @param p_model the ending
   * @return result
   */
  public static boolean endsWithIgnoreCase( String p_str, String p_model )
  {
    if (( p_str == null  ) || ( p_model == null )) return false ;
    int i_mlen = p_model.length();
    return p_str.regionMatches( true, p_str.length() - i_mlen, p_model, 0, i_mlen);
  }

  /**
   * Check if a string ends with another string.
   * 
   * @param p_str the string
   * @param p_model the ending
   * @return result
   */
  public static boolean endsWith(String p_str, String p_model)
  {
    if (( p_str == null  ) || ( p_model == null )) return false ;
    return p_str.endsWith(p_model);
  }

  /**
   * Check if a string ends with at least one of a set of strings.
   * 
   * @param p_str the string
   * @param p_model the endings
   * @return result
   */
  public static boolean endsWith(String p_str, String [] p_model)
  {
    if (( p_str == null  ) || ( p_model == null )) return false ;
    for ( int i = 0 ; i < p_model.length ; i ++ )
    {
      if (p_str.endsWith ( p_model [ i ])) return true;
    }
    return false ;
  }

  /**
   * Check if a string ends with at least one of a set of strings.
   * 
   * @param p_str the string
   * @param p_model the endings
   * @return result
   */
  public static boolean endsWithIgnoreCase(String p_str, String [] p_model)
  {
    if (( p_str == null  ) || ( p_model == null )) return false ;
    for ( int i = 0 ; i < p_model.length ; i ++ )
    {
      if ( endsWithIgnoreCase (p_str, p_model [ i ])) return true;
    }
    return false ;
  }

  public static boolean endsWith( CharSequence p_a, int p_astart, int p_aend,
      CharSequence p_b, int p_bstart, int p_bend )
  {
    checkRange( p_a, p_astart, p_aend);
    checkRange( p_b, p_bstart, p_bend);
    final int i_blen = p_bend - p_bstart;
    if ( p_aend - p_astart >= i_blen )
    {
      if ( p_a instanceof String && p_b instanceof String )
      {
        return ((String) p_a).regionMatches( p_aend - i_blen, (String) p_b, p_bstart, i_blen);
      }
      else for( int i = 0 ; i < i_blen ; i ++ )
      {
        if ( p_a.charAt( p_aend - i_blen + i ) != p_b.charAt( p_bstart + i )) return false ;
      }
      return true ;
    }
    else return false ;
  }

  public static boolean endsWith( boolean p_ignore_case, CharSequence p_a, int p_astart, int p_aend,
      CharSequence p_b, int p_bstart, int p_bend )
  {
    if ( ! p_ignore_case )
    {
      return endsWith( p_a, p_astart, p_aend, p_b, p_bstart, p_bend );
    }
    checkRange( p_a, p_astart, p_aend);
    checkRange( p_b, p_bstart, p_bend);
    final int i_blen = p_bend - p_bstart;
    if ( p_aend - p_astart >= i_blen )
    {
      if ( p_a instanceof String && p_b instanceof String )
      {
        return ((String) p_a).regionMatches( true, p_aend - i_blen, (String) p_b, p_bstart, i_blen);
      }
      else for( int i = 0 ; i < i_blen ; i ++ )
      {
        if ( Character.toLowerCase( p_a.charAt( p_aend - i_blen + i )) != Character.toLowerCase( p_b.charAt( p_bstart + i ))) return false ;
      }
      return true ;
    }
    else return false ;
  }

  public static boolean isValid ( CharSequence p_str )
  {
    if ( p_str == null ) return false ;
    final int i_len = p_str.length();
    if ( i_len < 1 ) return false ;
    int i = 0 ;
    while ( i < i_len )
    {
      switch ( p_str.charAt ( i ))
      {
        case '\u0009' :         // tab
        case '\n' :             // new line
        case '\r' :             // carriage return
        case ' ' :              // space
        case '\u200B' :         // zero-width space
        case '\u00A0' :         // non-breaking space
          i ++ ;
          break ;
        default: return true ;
      }
    }
    return false ;
  }

  public static boolean isValid ( CharSequence p_str , int p_offset , int p_endIndex )
  {
    if ( p_str == null ) return false ;
    if ( p_endIndex - p_offset < 1 ) return false ;
    int i = p_offset ;
    while ( i < p_endIndex )
    {
      switch ( p_str.charAt ( i ))
      {
        case '\u0009' :         // tab
        case '\n' :             // new line
        case '\r' :             // carriage return
        case ' ' :              // space
        case '\u200B' :         // zero-width space
        case '\u00A0' :         // non-breaking space
          i ++ ;
          break ;
        default: return true;
      }
    }
    return false;
  }

  final static public boolean matches( String p_str, String [] p_regexps )
  {
    if (( p_regexps != null ) && ( p_regexps.length > 0 ))
    {
      for ( int i = 0 ; i < p_regexps.length ; i ++ )
      {
        if ( p_str.matches( p_regexps[ i ] ))
        {
          return true ;
        }
      }
      return false ;
    }
    else return false;
  }

  final static public String [] tokenize ( String p_str , String p_separators )
  {
    StringTokenizer i_st = new StringTokenizer ( p_str , p_separators );
    String [] i_result = new String [ i_st.countTokens () ];
    int i = 0 ;
    while ( i_st.hasMoreTokens ())
    {
      i_result [ i ] = i_st.nextToken ().trim ();
      i ++ ;
    }
    return i_result ;
  }

  final static public String [] tokenize ( String p_str , String p_separators , String [] p_exceptions )
  {
    StringTokenizer i_st = new StringTokenizer ( p_str , p_separators );
    int n = 0 ;
    while ( i_st.hasMoreTokens ())
    {
      if ( ! equals ( i_st.nextToken ().trim () , p_exceptions )) n ++ ;
    }
    String [] i_result = new String [ n ];
    i_st = new StringTokenizer ( p_str , p_separators );
    int i = 0 ;
    String i_token ;
    while ( i_st.hasMoreTokens ())
    {
      i_token = i_st.nextToken ().trim ();
      if ( ! equals ( i_token , p_exceptions ))
      {
        i_result [ i ++ ] = i_token ;
      }
    }
    return i_result ;
  }

  public static long prefixToPositiveLong( String p_a )
  {
    return prefixToPositiveLong( p_a, 0 );
  }

  public static long prefixToPositiveLong( String p_a, int p_from )
  {
    if ( p_a != null )
    {
      final int max_a = p_a.length() ;
      if ( p_from < 0 || p_from >= max_a ) throw new IllegalArgumentException( "Invalid string range: " + p_from );
      int ia = p_from ;
      while ( ia < max_a && Character.isDigit( p_a.charAt( ia )))
      {
        ia ++ ;
      }
      if ( ia > p_from )
      {
        return pLongUtil.parseLong( p_a, p_from, ia, 10, 0L );
      }
    }
    return 0L ;
  }

  public static int indexOfPositiveLongEnd( String p_a, int p_from )
  {
    if ( p_a != null )
    {
      final int max_a = p_a.length() ;
      if ( p_from < 0 || p_from >= max_a ) throw new IllegalArgumentException( "Invalid string range: " + p_from );
      int ia = p_from ;
      while ( ia < max_a && Character.isDigit( p_a.charAt( ia )))
      {
        ia ++ ;
      }
      if ( ia > p_from )
      {
        return ia ;
      }
    }
    return -1 ;
  }

  public static long prefixToRomanLong( String p_a )
  {
    return prefixToRomanLong( p_a, 0 );
  }

  public static long prefixToRomanLong( String p_a, int p_from )
  {
    if ( p_a != null )
    {
      final int max_a = p_a.length() ;
      int ia = p_from ;
        label_a:
          for ( ; ia < max_a ; ia ++ )
          {
            switch ( p_a.charAt( ia ))
            {
              case 'c' : case 'C' :
              case 'd' : case 'D' :
              case 'i' : case 'I' :
              case 'l' : case 'L' :
              case 'm' : case 'M' :
              case 'v' : case 'V' :
              case 'x' : case 'X' :
                continue label_a ;
            }
            break label_a ;
          }
        if ( ia > 0 )
          try
          {
            return parseRomanLong( p_a, p_from, ia, 0L );
          }
          catch ( Exception e )
          {
            return 0L ;
          }
            else return 0L ;
    }
    else return 0L ;
  }

  public static boolean isRomanDigit( char c )
  {
    switch ( c )
    {
      case 'c' : case 'C' :
      case 'd' : case 'D' :
      case 'i' : case 'I' :
      case 'l' : case 'L' :
      case 'm' : case 'M' :
      case 'v' : case 'V' :
      case 'x' : case 'X' :
        return true ;
      default: return false ;
    }
  }

  public static long parseRomanLong( String p_a ) throws NumberFormatException
  {
    return parseRomanLong( p_a, 0, p_a.length());
  }

  public static long parseRomanLong( String p_a, int p_start, int p_end ) throws NumberFormatException
  {
    long i_result = 0L;
    int i;
    for ( i = p_start ; i < p_end ; i ++ )
    {
      switch ( p_a.charAt( i ))
      {
        case 'c' : case 'C' :
          if ( i + 1 < p_end )
          {
            switch ( p_a.charAt ( i + 1 ))
            {
              case 'd' : case 'D' :
                i_result += 400L ;
                i ++ ;
                continue ;
              case 'm' : case 'M' :
                i_result += 900L ;
                i ++ ;
                continue ;
            }
          }
          i_result += 100L ;
          continue ;
        case 'd' : case 'D' :
          i_result += 500L ;
          continue ;
        case 'i' : case 'I' :
          if ( i + 1 < p_end )
          {
            switch ( p_a.charAt ( i + 1 ))
            {
              case 'v' : case 'V' :
                i_result += 4L ;
                i ++ ;
                continue ;
              case 'x' : case 'X' :
                i_result += 9L ;
                i ++ ;
                continue ;
            }
          }
          i_result += 1L ;
          continue ;
        case 'l' : case 'L' :
          i_result += 50L ;
          continue ;
        case 'm' : case 'M' :
          i_result += 1000L ;
          continue ;
        case 'v' : case 'V' :
          i_result += 5L ;
          continue ;
        case 'x' : case 'X' :
          if ( i + 1 < p_end )
          {
            switch ( p_a.charAt ( i + 1 ))
            {
              case 'l' : case 'L' :
                i_result += 40L ;
                i ++ ;
                continue ;
              case 'c' : case 'C' :
                i_result += 90L ;
                i ++ ;
                continue ;
            }
          }
          i_result += 10L ;
          continue ;
        default:
          throw new NumberFormatException ();
      }
    }
    return i_result ;
  }

  public static long parseRomanLong( String p_a, int p_start, int p_end, final long p_default ) throws NumberFormatException
  {
    long i_result = 0L;
    int i;
    for ( i = p_start ; i < p_end ; i ++ )
    {
      switch ( p_a.charAt( i ))
      {
        case 'c' : case 'C' :
          if ( i + 1 < p_end )
          {
            switch ( p_a.charAt ( i + 1 ))
            {
              case 'd' : case 'D' :
                i_result += 400L ;
                i ++ ;
                continue ;
              case 'm' : case 'M' :
                i_result += 900L ;
                i ++ ;
                continue ;
            }
          }
          i_result += 100L ;
          continue ;
        case 'd' : case 'D' :
          i_result += 500L ;
          continue ;
        case 'i' : case 'I' :
          if ( i + 1 < p_end )
          {
            switch ( p_a.charAt ( i + 1 ))
            {
              case 'v' : case 'V' :
                i_result += 4L ;
                i ++ ;
                continue ;
              case 'x' : case 'X' :
                i_result += 9L ;
                i ++ ;
                continue ;
            }
          }
          i_result += 1L ;
          continue ;
        case 'l' : case 'L' :
          i_result += 50L ;
          continue ;
        case 'm' : case 'M' :
          i_result += 1000L ;
          continue ;
        case 'v' : case 'V' :
          i_result += 5L ;
          continue ;
        case 'x' : case 'X' :
          if ( i + 1 < p_end )
          {
            switch ( p_a.charAt ( i + 1 ))
            {
              case 'l' : case 'L' :
                i_result += 40L ;
                i ++ ;
                continue ;
              case 'c' : case 'C' :
                i_result += 90L ;
                i ++ ;
                continue ;
            }
          }
          i_result += 10L ;
          continue ;
        default:
          return p_default ;
      }
    }
    return i_result ;
  }

  /**
   * Compare two strings, comparing embedded positive numbers by value, so that "abc2" is smaller than "abc10" 
   * @param p_a left string
   * @param p_b right string
   * @return -1 if first is smaller than second, 0 is equal, and 1 is first is greater than second
   */
  final static public int compareToLogical( String p_a, String p_b )
  {
    if ( p_a != null && p_b != null )
    {
      final int max_a = p_a.length() ;
      final int max_b = p_b.length() ;
      int ia = 0 ;
      int ib = 0 ;
      char i_ca, i_cb ;
      long la, lb ;
      while ( ia < max_a )
      {
        if ( ib < max_b )
        {
          i_ca = p_a.charAt ( ia );
          i_cb = p_b.charAt ( ib );
            if ( Character.isDigit( i_ca ))
            {
              if ( Character.isDigit( i_cb ))
              {
                la = prefixToPositiveLong( p_a, ia );
                lb = prefixToPositiveLong( p_b, ib );
                if ( la < lb )
                {
                  return - 1 ;
                }
                if ( la > lb )
                {
                  return 1 ;
                }
                while ( ia < max_a && Character.isDigit( p_a.charAt ( ia )))
                {
                  ia ++ ;
                }
                while ( ib < max_b && Character.isDigit( p_b.charAt ( ib )))
                {
                  ib ++ ;
                }
                continue ;
              }
              else return - 1 ; // digits before anything else
            }
            else if ( Character.isDigit( i_cb ))
            {
              return 1 ;          // anything else after digits
            }
            if ( i_ca > i_cb )
            {      
              return 1 ;
            }
            if ( i_ca < i_cb ) return - 1 ;
            ia ++ ;
            ib ++ ;
        }
        else return 1 ;
      }
      if ( ib < max_b ) return - 1 ;
    }
    return 0 ;
  }
  
  final static public int compareToLogicalIgnoreCase( String p_a, String p_b )
  {
    if ( p_a != null && p_b != null )
    {
      final int max_a = p_a.length() ;
      final int max_b = p_b.length() ;
      int ia = 0 ;
      int ib = 0 ;
      char i_ca, i_cb ;
      long la, lb ;
      while ( ia < max_a )
      {
        if ( ib < max_b )
        {
          i_ca = p_a.charAt ( ia );
          i_cb = p_b.charAt ( ib );
            if ( Character.isDigit( i_ca ))
            {
              if ( Character.isDigit( i_cb ))
              {
                la = prefixToPositiveLong( p_a, ia );
                lb = prefixToPositiveLong( p_b, ib );
                if ( la < lb )
                {
                  return - 1 ;
                }
                if ( la > lb )
                {
                  return 1 ;
                }
                while ( ia < max_a && Character.isDigit( p_a.charAt ( ia )))
                {
                  ia ++ ;
                }
                while ( ib < max_b && Character.isDigit( p_b.charAt ( ib )))
                {
                  ib ++ ;
                }
                continue ;
              }
              else return - 1 ;
            }
            else if ( Character.isDigit( i_cb ))
            {
              return 1 ;
            }
            i_ca = Character.toLowerCase( i_ca );
            i_cb = Character.toLowerCase( i_cb );
            if ( i_ca > i_cb )
            {      
              return 1 ;
            }
            if ( i_ca < i_cb ) return - 1 ;
            ia ++ ;
            ib ++ ;
        }
        else return 1 ;
      }
      if ( ib < max_b ) return - 1 ;
    }
    return 0 ;
  }
  
  public static String selectNotNull ( String [] p_strs )
  {
    if ( p_strs != null )
    {
      for ( int i = 0 ; i < p_strs.length ; i ++ )
      {
        if ( p_strs [ i ] != null ) return p_strs [ i ] ;
      }
      return null ;
    }
    else return null ;
  }

  public static String selectNotNull ( String p_a , String p_b )
  {
    if ( p_a != null ) return p_a ;
    else if ( p_b != null ) return p_b ;
    else return null;
  }

  public static String selectNotEmpty ( String [] p_strs )
  {
    if ( p_strs != null )
    {
      for ( String i_str : p_strs )
      {
        if ( isValid( i_str )) return i_str ;
      }
      return null ;
    }
    else return null ;
  }

  public static String selectNotEmpty ( String p_a , String p_b )
  {
    if ( isValid( p_a )) return p_a ;
    else if ( isValid( p_b )) return p_b ;
    else return null;
  }
  
  public static String selectValid ( String p_a )
  {
    return isValid ( p_a ) ? p_a : null ;
  }

  public static String selectValid ( String p_a, final int p_start, final int p_end )
  {
    return isValid ( p_a, p_start, p_end ) ? p_a.substring( p_start, p_end ) : null ;
  }

  public static String selectValid ( String p_a, final int p_start, final int p_end, final String p_b )
  {
    return isValid ( p_a, p_start, p_end ) ? p_a.substring( p_start, p_end ) : p_b ;
  }

  public static String selectValid ( String p_a , String p_b)
  {
    return isValid ( p_a ) ? p_a : p_b ;
  }

  public static String selectValid ( String p_a , String p_b, String p_c )
  {
    return isValid ( p_a ) ? p_a : isValid ( p_b ) ? p_b : p_c ;
  }

  public static int indexOf ( final String p_str , final String [] p_bs )
  {
    int i_length = p_str.length ();
    final int i_blen = p_bs.length;
      for ( int i = 0 ; i < i_length ; i ++ )
      {
      for ( int j = 0; j < i_blen; j ++)
      {
        if ( p_str.startsWith ( p_bs[ j ], i ))
        {
          return i ;
        }
      }
    }
    return -1;
  }

  public static int indexOf ( final String p_str , final String p_bs )
  {
    int i_length = p_str.length ();
      for ( int i = 0 ; i < i_length ; i ++ )
      {
      {
        if ( p_str.startsWith ( p_bs, i ))
        {
          return i ;
        }
      }
    }
    return -1;
  }

  public static int indexOf ( final String p_str , final String [] p_bs , final boolean p_ignorecase )
  {
    if ( ! p_ignorecase ) return indexOf( p_str , p_bs);
    int i_length = p_str.length (),
        i_blen = p_bs.length;
      for ( int i = 0 ; i < i_length ; i ++ )
      {
      for ( int j = 0; j < i_blen; j ++)
      {
        if ( p_str.regionMatches( true, i, p_bs[ j ], 0, p_bs[ j ].length ())) return i ;
      }
    }
    return -1;
  }

  public static int indexOf ( final String p_str , final String p_bs , final boolean p_ignorecase )
  {
    if ( ! p_ignorecase ) return indexOf( p_str , p_bs);
    int i_length = p_str.length ();
      for ( int i = 0 ; i < i_length ; i ++ )
      {
      {
        if ( p_str.regionMatches( true, i, p_bs, 0, p_bs.length ())) return i ;
      }
    }
    return -1;
  }

  /**
   * Find the index of a character in a string between two positions
   * 
   * @param p_str the string parsed
   * @param c the character
   * @param p_fromIndex index of begin
   * @param p_maxIndex index of end, excluded
   * @return found position or -1
   */
  public static int indexOf ( final CharSequence p_str , final char c, final int p_fromIndex, final int p_maxIndex )
  {
	if ( p_str instanceof String )
	{
      int i_result = ((String) p_str).indexOf(c, p_fromIndex);
      if ( i_result >= p_maxIndex ) i_result = -1 ;
      return i_result ;
	}
	else for ( int i = p_fromIndex ; i < p_maxIndex ; i ++ )
    {
	  if ( c == p_str.charAt( i )) return i ;
    }
    return -1 ;
  }

  public static String toString ( String [] p_list )
  {
    return toString ( p_list , ", " );
  }

  public static String toString ( List < String > p_list )
  {
    StringBuilder i_result = new StringBuilder ();
    if ( p_list != null )
      for ( int i = 0 ; i < p_list.size() ; i ++ )
      {
        if ( i_result.length () > 0 ) i_result.append ( ", " );
        i_result.append ( p_list.get( i ) == null ? "null" : p_list.get( i ));
      }
    return i_result.toString ();
  }

  public static String toString ( String [] p_list , String p_sep )
  {
    StringBuilder i_result = new StringBuilder ();
    if ( p_list != null )
      for ( int i = 0 ; i < p_list.length ; i ++ )
      {
        if ( i_result.length () > 0 ) i_result.append ( p_sep );
        i_result.append ( p_list [ i ] == null ? "null" : p_list [ i ]);
      }
    return i_result.toString ();
  }

  public static String toString ( Object [] p_list )
  {
    return toString ( p_list , ", " );
  }

  public static String toString ( Object [] p_list , String p_sep )
  {
    StringBuilder i_result = new StringBuilder ();
    if ( p_list != null )
    {
      File i_prev = null ,
          i_parent = null ;
      for ( int i = 0 ; i < p_list.length ; i ++ )
      {
        if ( i_result.length () > 0 ) i_result.append ( p_sep );
        if ( p_list [ i ] instanceof File )
        {
          if ( i_prev != null )
          {
            i_parent = (( File ) p_list [ i ]).getParentFile ();
            if (( i_parent != null ) && ( i_prev.equals ( i_parent )))
            {
              i_result.append ((( File ) p_list [ i ]).getName ());
              i_prev = i_parent ;
              continue ;
            }
          }
          if ( i_parent == null ) i_parent = (( File ) p_list [ i ]).getParentFile ();
          i_prev = i_parent ;
        }
        i_result.append ( p_list [ i ] == null ? "null" : p_list [ i ]);
      }
    }
    return i_result.toString ();
  }

  public static String toString ( List < ? > p_list , String p_sep )
  {
    StringBuilder i_result = new StringBuilder ();
    if ( p_list != null )
    {
      File i_prev = null ,
          i_parent = null ;
      int len = p_list.size();
      for ( int i = 0 ; i < len ; i ++ )
      {
        if ( i_result.length () > 0 ) i_result.append ( p_sep );
        Object i_obj = p_list.get ( i );
        if ( i_obj instanceof File )
        {
          if ( i_prev != null )
          {
            i_parent = (( File ) i_obj ).getParentFile ();
            if (( i_parent != null ) && ( i_prev.equals ( i_parent )))
            {
              i_result.append ((( File ) i_obj ).getName ());
              i_prev = i_parent ;
              continue ;
            }
          }
          if ( i_parent == null ) i_parent = ((File ) i_obj ).getParentFile ();
          i_prev = i_parent ;
        }
        i_result.append ( i_obj == null ? "null" : i_obj );
      }
    }
    return i_result.toString ();
  }

  static public String toString ( int i )
  {
    return i >= 0 && i < STRINGS_NUMBERS.length ? STRINGS_NUMBERS[ i ] : Integer.toString( i );
  }

  static public String toString ( long i )
  {
    return i >= 0 && i < STRINGS_NUMBERS.length ? STRINGS_NUMBERS[ (int)i ] : Long.toString( i );
  }

  static public String toString ( short i )
  {
    return i >= 0 && i < STRINGS_NUMBERS.length ? STRINGS_NUMBERS[ i ] : Short.toString( i );
  }

  public static String toString2Digits ( int i )
  {
    return i > 0 && i <= STRINGS_NUMBERS_01_to_99.length ? STRINGS_NUMBERS_01_to_99[ i - 1 ] : i == 0 ? "00" : toString( i );
  }

  public static String addToList ( String p_list , String p_element )
  {
    if ( ! isValid ( p_list )) return p_element ;
    if ( ! listContains ( p_list , p_element ))
    {
      if ( ! p_list.endsWith( ",")) p_list += "," ;
      p_list += p_element ;
    }
    return p_list ;
  }
  
  public static String removeFromList ( String p_list , String p_element )
  {
    if ( ! isValid ( p_list )) return p_list ;
    StringBuilder i_result = new StringBuilder ();
    StringTokenizer i_st = new StringTokenizer ( p_list , "," );
    String i_token ;
    while ( i_st.hasMoreTokens ())
    {
      i_token = i_st.nextToken ().trim ();
      if ( ! i_token.equals ( p_element ))
      {
        if ( i_result.length () > 0 ) i_result.append (',');
        i_result.append ( i_token );
      }
    }
    return i_result.toString ();
  }

  public static boolean listContains ( String p_list , String p_element )
  {
    return listContains ( p_list , p_element , "," );
  }

  public static boolean listContains ( String p_list , String p_element , String p_sep )
  {
    if ( ! isValid ( p_list )) return false ;
    StringTokenizer i_st = new StringTokenizer ( p_list , p_sep );
    String i_token ;
    while ( i_st.hasMoreTokens ())
    {
      i_token = i_st.nextToken ().trim ();
      if ( i_token.equals ( p_element ))
      {
        return true ;
      }
    }
    return false ;
  }

  public static boolean listContainsIgnoreCase ( String p_list , String p_element , String p_sep )
  {
    if ( ! isValid ( p_list )) return false ;
    StringTokenizer i_st = new StringTokenizer ( p_list , p_sep );
    String i_token ;
    while ( i_st.hasMoreTokens ())
    {
      i_token = i_st.nextToken ().trim ();
      if ( i_token.equalsIgnoreCase ( p_element ))
      {
        return true ;
      }
    }
    return false ;
  }

  public static boolean listContains ( String p_list , String p_element , String p_sep , boolean p_regex )
  {
    if ( ! isValid ( p_list )) return false ;
    StringTokenizer i_st = new StringTokenizer ( p_list , p_sep );
    String i_token ;
    while ( i_st.hasMoreTokens ())
    {
      i_token = i_st.nextToken ().trim ();
      if ( p_regex && i_token.startsWith( "regex(" ))
      {
        i_token = i_token.substring( "regex(".length(), i_token.length() - 1 ).trim();
        if ( p_element.matches( i_token ))
        {
          return true ;
        }
      }
      if ( i_token.equals ( p_element ))
      {
        return true ;
      }
    }
    return false ;
  }

  public static String listSelect ( String p_list , String p_sep , int p_index )
  {
    if ( ! isValid ( p_list )) return null ;
    StringTokenizer i_st = new StringTokenizer ( p_list , p_sep );
    String i_token ;
    int i = 0 ;
    while ( i_st.hasMoreTokens ())
    {
      i_token = i_st.nextToken ().trim ();
      if ( i == p_index )
      {
        return i_token ;
      }
      i ++ ;
    }
    return null ;
  }

  public static String addPrefix ( String p_text, String p_prefix )
  {
    StringBuilder i_result = new StringBuilder ();
    addPrefix ( i_result, p_text, p_prefix );
    return i_result.toString ();
  }

  public static void addPrefix ( StringBuilder i_result, String p_text, CharSequence p_prefix )
  {
    if ( p_text != null )
    {
      int i_pos = 0 ;
      int offset = 0;
      while ( true )
      {
        i_pos = p_text.indexOf( '\n', offset );
        if ( i_pos >= 0 )
        {
          i_result.append( p_prefix );
          i_result.append( p_text, offset, i_pos);
          i_result.append( '\n');
          offset = i_pos + 1 ;
        }
        else break ;
      }
      i_result.append( p_prefix );
      i_result.append( p_text, offset, p_text.length());
      i_result.append( '\n');
    }
  }

  public static void addPrefix ( StringBuilder i_result, String p_text, char p_prefix )
  {
    if ( p_text != null )
    {
      int i_pos = 0 ;
      int offset = 0;
      while ( true )
      {
        i_pos = p_text.indexOf( '\n', offset );
        if ( i_pos >= 0 )
        {
          i_result.append( p_prefix );
          i_result.append( p_text, offset, i_pos);
          i_result.append( '\n');
          offset = i_pos + 1 ;
        }
        else break ;
      }
      i_result.append( p_prefix );
      i_result.append( p_text, offset, p_text.length());
      i_result.append( '\n');
    }
  }

  public static void addPrefix ( pBaseStringBuilder i_result, String p_text, CharSequence p_prefix )
  {
    StringBuilder i_text = new StringBuilder ();
    addPrefix ( i_text, p_text, p_prefix );
    i_result.append ( i_text );
  }

  public static void addPrefix ( pBaseStringBuilder i_result, String p_text, char p_prefix )
  {
    StringBuilder i_text = new StringBuilder ();
    addPrefix ( i_text, p_text, p_prefix );
    i_result.append ( i_text );
  }

  public static short parseShort ( String p_text, short p_default )
  {
    if ( p_text != null )
    {
      try
      {
        return Short.parseShort( p_text );
      }
      catch ( NumberFormatException e )
      {
        return p_default ;
      }
    }
    else return p_default ;
  }

  public static float parseFloat ( String p_text, float p_default )
  {
    if ( p_text != null )
    {
      try
      {
        return Float.parseFloat( p_text );
      }
      catch ( NumberFormatException e )
      {
        return p_default ;
      }
    }
    else return p_default ;
  }

  public static double parseDouble ( String p_text, double p_default )
  {
    if ( p_text != null )
    {
      try
      {
        return Double.parseDouble( p_text );
      }
      catch ( NumberFormatException e )
      {
        return p_default ;
      }
    }
    else return p_default ;
  }

  /**
   * Format a list of strings
   * 
   * @param p_values list of values
   * @param p_sep separator
   * @return formatted string
   */
  public static String format ( List<String> p_values, String p_sep )
  {
    if ( p_values == null ) return "";
    StringBuilder i_result = new StringBuilder ();
    for ( String i_value : p_values )
    {
      if ( i_result.length () > 0 ) i_result.append ( p_sep );
      i_result.append( i_value );
    }
    return i_result.toString ();
  }

  /**
   * Format a list of strings
   * 
   * @param p_values set of strings
   * @param p_sep separator
   * @return formatted string
   */
  public static String format ( Set<String> p_values, String p_sep )
  {
    if ( p_values == null ) return "";
    StringBuilder i_result = new StringBuilder ();
    for ( String i_value : p_values )
    {
      if ( i_result.length () > 0 ) i_result.append ( p_sep );
      i_result.append( i_value );
    }
    return i_result.toString ();
  }

  /**
   * Appends the strings of a set, separated by p_sep, as format does
   */
  public static void append ( pBaseStringBuilder i_result, Set<String> p_values, String p_sep )
  {
    i_result.append ( format ( p_values, p_sep ));
  }

  /**
   * Format a list of strings
   * 
   * @param p_values array of strings
   * @param p_sep separator
   * @return formatted string
   */
  public static String format ( String[] p_values, String p_sep )
  {
    if ( p_values == null ) return "";
    StringBuilder i_result = new StringBuilder ();
    for ( String i_value : p_values )
    {
      if ( i_result.length () > 0 ) i_result.append ( p_sep );
      i_result.append( i_value );
    }
    return i_result.toString ();
  }

  /**
   * Format a list of strings
   * 
   * @param p_values list of strings
   * @param p_sep separator
   * @return formatted string
   */
  public static CharSequence format ( pListUtil.pListIterator<? extends CharSequence> p_values, CharSequence p_sep )
  {
    if ( p_values == null ) return "";
    StringBuilder i_result = new StringBuilder ();
    CharSequence i_value ;
    final int i_len = p_values.size() ;
    for ( int i = 0 ; i < i_len ; i ++ )
    {
      i_value = p_values.get( i );
      if ( i_result.length () > 0 ) i_result.append ( p_sep );
      i_result.append( i_value );
    }
    return i_result;
  }

  /**
   * Format a list of strings
   * 
   * @param p_values list of strings
   * @param p_sep separator
   * @return formatted string
   */
  public static CharSequence format ( pListUtil.pListIterator<? extends CharSequence> p_values, char p_sep )
  {
    if ( p_values == null ) return "";
    pStringBuilder i_result = new pStringBuilder ();
    CharSequence i_value ;
    final int i_len = p_values.size() ;
    for ( int i = 0 ; i < i_len ; i ++ )
    {
      i_value = p_values.get( i );
      if ( i_result.length () > 0 ) i_result.append ( p_sep );
      i_result.append( i_value );
    }
    return i_result;
  }

  /**
   * Format a list of strings
   * 
   * @param p_values list of strings
   * @param p_sep separator
   * @return formatted string
   */
  public static CharSequence format ( pListUtil.pReadOnlyList<?> p_values, char p_sep )
  {
    if ( p_values == null ) return "";
    StringBuilder i_result = new StringBuilder ();
    Object i_value ;
    final int i_len = p_values.size() ;
    for ( int i = 0 ; i < i_len ; i ++ )
    {
      i_value = p_values.get( i );
      if ( i_result.length () > 0 ) i_result.append ( p_sep );
      i_result.append( i_value );
    }
    return i_result;
  }

  public static boolean hasNonASCIIChars( CharSequence p_text )
  {
    if ( p_text == null ) return false ;
    final int i_length = p_text.length();
    for ( int i = 0 ; i < i_length ; i ++ )
    {
      if ( p_text.charAt( i ) > 127 ) return true ;
    }
    return false ;
  }
  
  public static String trimDoubleQuotes(String string)
  {
    if ( string.length() > 1 && string.startsWith("\"") && string.endsWith("\"")) return string.substring(1, string.length() - 1);
    else return string ;
  }

  private static boolean hasControlChars( String p_value )
  {
    final int i_length = p_value.length();
    for ( int i = 0 ; i < i_length ; i ++ )
    {
      if ( p_value.charAt( i ) < ' ' ) return true ;
    }
    return false ;
  }

  public static String toJSONArray ( String [] p_values )
  {
    StringBuilder i_result = new StringBuilder ( "[" );
    int n = 0;
    for ( String i_value : p_values )
    {
      if ( n > 0 ) i_result.append ( ',' );
      i_result.append ( '"' );
      if ( i_value.indexOf('"') >= 0 || i_value.indexOf( '\\' ) >= 0 || hasControlChars( i_value ))
      {
        char c ;
        final int i_length = i_value.length();
        for ( int i = 0 ; i < i_length ; i ++ )
        {
          c = i_value.charAt( i );
          if ( c == '"' )
          {
            i_result.append("\\\"");
          }
          else if ( c == '\\' )
          {
            i_result.append("\\\\");
          }
          else if ( c < ' ' )
          {
            i_result.append( String.format( "\\u%04x", (int) c ));
          }
          else i_result.append( c );
        }
      }
      else i_result.append( i_value );
      i_result.append ( '"' );
      n ++ ;
    }
    i_result.append ( ']' );
    return i_result.toString ();
  }

  public static String toJSONArray ( List < String > p_values )
  {
    StringBuilder i_result = new StringBuilder ( "[" );
    int n = 0;
    for ( String i_value : p_values )
    {
      if ( n > 0 ) i_result.append ( ',' );
      i_result.append ( '"' );
      if ( i_value.indexOf('"') >= 0 || i_value.indexOf( '\\' ) >= 0 || hasControlChars( i_value ))
      {
        char c ;
        final int i_length = i_value.length();
        for ( int i = 0 ; i < i_length ; i ++ )
        {
          c = i_value.charAt( i );
          if ( c == '"' )
          {
            i_result.append("\\\"");
          }
          else if ( c == '\\' )
          {
            i_result.append("\\\\");
          }
          else if ( c < ' ' )
          {
            i_result.append( String.format( "\\u%04x", (int) c ));
          }
          else i_result.append( c );
        }
      }
      else i_result.append( i_value );
      i_result.append ( '"' );
      n ++ ;
    }
    i_result.append ( ']' );
    return i_result.toString ();
  }

  public static String toPrettyPersonsName ( String p_name )
  {
    for ( pPattern i_pattern : PATTERNS_PRETTY_PERSONS_NAME)
    {
      p_name = i_pattern.replaceAll( p_name);
    }
    return p_name ;
  }

   public static boolean regionMatchesTrim( String s, int p_offset, String p_b)
   {
     return regionMatchesTrim( s, p_offset, s.length(), p_b);
   }

   public static boolean regionMatchesTrim( String s, int p_offset, int p_endIndex, String p_b)
   {
     if ( p_offset >= p_endIndex ) throw new NumberFormatException ( "incorrect offset " + p_offset + " and len " + p_endIndex);

     while ( p_offset < p_endIndex && s.charAt( p_offset ) <= ' ' )
     {
       p_offset ++ ;
     }
     if ( p_offset >= p_endIndex ) throw new NumberFormatException ( "incorrect offset " + p_offset + " and len " + p_endIndex + ": " + s);

     while ( p_endIndex > p_offset && s.charAt( p_endIndex - 1 ) <= ' ' )
     {
       p_endIndex -- ;
     }
     if ( p_offset >= p_endIndex ) throw new NumberFormatException ( "incorrect offset " + p_offset + " and len " + p_endIndex);

     int blen = p_b.length();
     if ( p_endIndex - p_offset == blen ) return p_b.regionMatches( 0, s, p_offset, p_b.length());

     else return false ;
   }
   
   public static boolean appendTrim( StringBuilder i_result, String s, int p_offset, int p_endIndex )
   {
     if ( p_offset >= p_endIndex ) throw new NumberFormatException ( "incorrect offset " + p_offset + " and len " + p_endIndex);

     while ( p_offset < p_endIndex && s.charAt( p_offset ) <= ' ' )
     {
       p_offset ++ ;
     }
     if ( p_offset >= p_endIndex )
     {
       return false ;
     }

     while ( p_endIndex > p_offset && s.charAt( p_endIndex - 1 ) <= ' ' )
     {
       p_endIndex -- ;
     }
     if ( p_offset >= p_endIndex ) return false ;

     i_result.append( s, p_offset, p_endIndex);
     return true;
   }

   public static String appendIsValid ( String p_str, String p_append )
   {
     return isValid ( p_str ) ? p_str + p_append : null ;
   }

   public static boolean containsWithCommas( String i_prop, String p_value )
   {
     if ( i_prop.indexOf( p_value ) >= 0 ) return true ;
     else if ( i_prop.length() >= p_value.length())
     {
       if ( i_prop.regionMatches( 0, p_value, 1, p_value.length() - 1)) return true ;
       else if ( i_prop.regionMatches( i_prop.length() - p_value.length() + 1, p_value, 0, p_value.length() - 1)) return true ;
       else return false ;
     }
     else return false ;
   }

   public static boolean startsWith( CharSequence p_a, int p_offset, int p_endIndex, CharSequence p_b )
   {
     final int i_blen = p_b.length();
     if ( p_endIndex - p_offset >= i_blen )
     {
       if ( p_a instanceof String && p_b instanceof String )
       {
         return ((String) p_a).regionMatches( p_offset, (String) p_b, 0, i_blen);
       }
       else for( int i = 0 ; i < i_blen ; i ++ )
       {
         if ( p_a.charAt( p_offset + i ) != p_b.charAt( i )) return false ;
       }
       return true ;
     }
     else return false ;
   }

    public static boolean startsWith(String p_a, String p_b, final int p_offset, final int p_endIndex)
    {
      final int i_blen = p_endIndex - p_offset;
      if (p_a.length () >= i_blen )
      {
        return p_a.regionMatches ( 0, p_b, p_offset, i_blen );
      }
      else return false;
    }

   public static boolean startsWith( boolean p_ignoreCase, CharSequence p_a, int p_offset, int p_endIndex, CharSequence p_b )
   {
     final int i_blen = p_b.length();
     if ( p_endIndex - p_offset >= i_blen )
     {
       if ( p_a instanceof String && p_b instanceof String )
       {
         return ((String) p_a).regionMatches( p_ignoreCase, p_offset, (String) p_b, 0, i_blen);
       }
       else for( int i = 0 ; i < i_blen ; i ++ )
       {
         if ( ! p_ignoreCase && p_a.charAt( p_offset + i ) != p_b.charAt( i )) return false ;
         if ( p_ignoreCase && Character.toLowerCase( p_a.charAt( p_offset + i)) != Character.toLowerCase( p_b.charAt( i ))) return false ;
       }
       return true ;
     }
     else return false ;
   }

  public static boolean endsWith( String p_a, int p_offset, int p_len, String p_b )
  {
    int i_blen = p_b.length();
    if ( p_len - p_offset >= i_blen )
    {
      return p_a.regionMatches( p_len - i_blen, p_b, 0, i_blen);
    }
    else return false ;
  }

  public static boolean endsWith( boolean p_ignoreCase, String p_a, int p_offset, int p_len, String p_b )
  {
    int i_blen = p_b.length();
    if ( p_len - p_offset >= i_blen )
    {
      return p_a.regionMatches( p_ignoreCase, p_len - i_blen, p_b, 0, i_blen);
    }
    else return false ;
  }

  public static CharSequence concat ( CharSequence p_a, CharSequence p_b )
  {
    final int i_blen = p_b.length();
    if ( i_blen < 1 ) return p_a ;
    final int i_alen = p_a.length();
    if ( i_alen < 1 ) return p_b ;
    pStringBuilder i_result = new pStringBuilder ( i_alen + i_blen );
    i_result.append( p_a);
    i_result.append( p_b);
    return i_result ;
  }

  public static CharSequence concat ( CharSequence p_a, CharSequence p_b, int p_start, int p_end)
  {
    checkRange( p_b, p_start, p_end);
    final int i_blen = p_end - p_start ;
    if ( i_blen < 1 ) return p_a ;
    final int i_alen = p_a.length();
    if ( i_alen < 1 ) return p_b.subSequence( p_start, p_end);
    pStringBuilder i_result = new pStringBuilder ( i_alen + i_blen );
    i_result.append( p_a);
    i_result.append( p_b, p_start, p_end);
    return i_result ;
  }

  private static int parseIntImpl(char[] s, int p_offset, int p_endIndex, int radix, int p_default)
  {
    int result = 0;
    boolean negative = false;
    int i = p_offset, max = p_endIndex;
    int limit, multmin;
    int digit;

    limit = -Integer.MAX_VALUE;
    char firstChar = s[p_offset];
    if ( firstChar < '0')
    {       // Possible leading "-"
      if ( firstChar != '-') return p_default;
      negative = true;
      limit = Integer.MIN_VALUE;
      if (max == p_offset + 1) return p_default ; // Cannot have lone "-"
      i ++ ;
    }
    multmin = limit / radix;
    while (i < max)
    {
      // Accumulating negatively avoids surprises near MAX_VALUE
      digit = Character.digit(s[i++],radix);
      if (digit < 0) return p_default;
      if (result < multmin)  return p_default;
      result *= radix;
      if (result < limit + digit)  return p_default;
      result -= digit;
    }

    return negative ? result : -result;
  }

  public static String create(char[] s, int p_len)
  {
    if ( p_len == 0 )
    {
      return EMPTY_STRING ;
    }
    switch ( s[0])
    {
      case ' ' :
        if (p_len == 1) return SPACE_STRING ;
        break ;
      case '0' :
    	if ( p_len == 1 ) return ZERO_STRING ;
    	break ;
      case '1' :
  	  case '2' :
  	  case '3' :
      case '4' :
      case '5' :
  	  case '6' :
  	  case '7':
  	  case '8' :
    	case '9' :
        int i = parseIntImpl ( s, 0, p_len, 10, -1 );
    	  if ( i > 0 ) return toString( i );
    	  break ;
      case 'f' :
      	if ( p_len == 5 && s[1] == 'a' && s[2] == 'l' && s[3] == 's' && s[4] == 'e')
      	{
      	  return "false" ;
      	}
      	break ;
      case 't' :
        if ( p_len == 4 && s[1] == 'r' && s[2] == 'u' && s[3] == 'e')
        {
          return "true" ;
        }
    	break ;
    }
    return new String( s, 0, p_len);
  }

  public static String create(char[] s, int p_start, int p_end)
  {
	int p_len = p_end - p_start ;
    if ( p_len == 0 )
    {
      return EMPTY_STRING ;
    }
    switch ( s[p_start])
    {
      case ' ' :
        if (p_len == 1) return SPACE_STRING ;
        break ;
      case '0' :
    	if ( p_len == 1 ) return ZERO_STRING ;
    	break ;
      case '1' :
  	  case '2' :
  	  case '3' :
      case '4' :
      case '5' :
  	  case '6' :
  	  case '7':
  	  case '8' :
    	case '9' :
        int i = parseIntImpl( s, p_start, p_end, 10, -1 );
    	  if ( i > 0 ) return toString( i );
    	  break ;
      case 'f' :
      	if ( p_len == 5 && s[ p_start + 1 ] == 'a' && s[ p_start + 2 ] == 'l' && s[ p_start + 3 ] == 's' && s[ p_start + 4 ] == 'e')
      	{
      	  return "false" ;
      	}
      	break ;
      case 't' :
        if ( p_len == 4 && s[ p_start + 1 ] == 'r' && s[ p_start + 2 ] == 'u' && s[ p_start + 3 ] == 'e')
        {
          return "true" ;
        }
    	break ;
    }
    return new String( s, p_start, p_len);
  }

  public static String create(String s, int p_start, int p_end)
  {
	int p_len = p_end - p_start ;
    if ( p_len == 0 )
    {
      return EMPTY_STRING ;
    }
    switch ( s.charAt( p_start ))
    {
      case ' ' :
        if (p_len == 1) return SPACE_STRING ;
        break ;
      case '0' :
    	if ( p_len == 1 ) return ZERO_STRING ;
    	break ;
      case '1' :
  	  case '2' :
  	  case '3' :
      case '4' :
      case '5' :
  	  case '6' :
  	  case '7':
  	  case '8' :
    	case '9' :
        int i = pIntegerUtil.parseInt ( s, p_start, p_end, 10, -1 );
    	  if ( i > 0 ) return toString( i );
    	  break ;
      case 'f' :
      	if ( p_len == 5 && s.charAt( p_start + 1 ) == 'a' && s.charAt( p_start + 2 ) == 'l' && s.charAt( p_start + 3 ) == 's' && s.charAt( p_start + 4 ) == 'e')
      	{
      	  return "false" ;
      	}
      	break ;
      case 't' :
        if ( p_len == 4 && s.charAt( p_start + 1 ) == 'r' && s.charAt( p_start + 2) == 'u' && s.charAt( p_start + 3) == 'e')
        {
          return "true" ;
        }
    	break ;
    }
    return s.substring ( p_start, p_end );
  }

  public static String create(String p_str, int p_offset, int p_end, String [] c)
  {
	if ( p_end - p_offset < 1 ) return EMPTY_STRING ;
	if ( c != null )
	{
	  for ( String i_c : c)
	  {
	    if ( p_str.regionMatches( p_offset, i_c, 0, p_end - p_offset ))
	    {
	      return i_c;
	    }
	  }
	}
	return p_str.substring( p_offset, p_end );
  }

  public static String select( String p_str, String [] c)
  {
    for ( String i_c : c)
    {
      if ( p_str.equals( i_c ))
      {
	    return i_c;
      }
    }
    return null ;
  }

  public static String select( String p_str, String p_index, Map < String, String[]> c)
  {
    String [] i_c = c.get( p_index);
    if ( i_c != null )
    {
      for ( String i_cc : i_c)
      {
        if ( p_str.equals( i_cc ))
        {
    	  return i_cc;
        }
      }
    }
    return null ;
  }

  public static String select( String p_str, int p_offset, int p_end, String [] c)
  {
	for ( String i_c : c)
	{
		if ( p_str.regionMatches( p_offset, i_c, 0, p_end - p_offset ))
		{
	      return i_c;
		}
	}
    return null ;
  }

  public static String select( String p_str, int p_offset, int p_end, String p_index, Map < String, String[]> c)
  {
    String [] i_c = c.get( p_index );
    if ( i_c != null )
    {
	  for ( String i_cc : i_c )
	  {
		if ( p_str.regionMatches( p_offset, i_cc, 0, p_end - p_offset ))
		{
	      return i_cc;
		}
	  }
    }
    return null ;
  }

  public static String create(CharSequence p_str, int p_offset, int p_end, String [] c)
  {
	if ( p_str instanceof String ) return create( (String) p_str, p_offset, p_end, c);
	else
	{
      for ( String i_c : c)
      {
    	if ( equals( p_str, p_offset, p_end, i_c ))
    	{
    	  return i_c;
    	}
      }
      return pCharSequenceUtil.substring( p_str, p_offset, p_end );
	}
  }

  public static String create(String p_str, int p_offset, int p_end, String c1)
  {
	if ( equals ( p_str, p_offset, p_end, c1 ))
	{
      return c1 ;
	}
	else return create(p_str, p_offset, p_end);
  }

  public static String create(String p_str, int p_offset, int p_end, String c1, String c2)
  {
	if ( equals ( p_str, p_offset, p_end, c1 ))
	{
      return c1 ;
	}
	else if ( equals ( p_str, p_offset, p_end, c2 ))
	{
      return c2 ;
	}
	else return create(p_str, p_offset, p_end);
  }

  public static String create(String p_str, int p_offset, int p_end, String c1, String c2, String c3)
  {
	if ( equals ( p_str, p_offset, p_end, c1 ))
	{
      return c1 ;
	}
	else if ( equals ( p_str, p_offset, p_end, c2 ))
	{
      return c2 ;
	}
	else if ( equals ( p_str, p_offset, p_end, c3 ))
	{
      return c3 ;
	}
	else return create(p_str, p_offset, p_end);
  }

  public static String create(String p_str, int p_offset, int p_end, String c1, String c2, String c3, String c4)
  {
	if ( equals ( p_str, p_offset, p_end, c1 ))
	{
      return c1 ;
	}
	else if ( equals ( p_str, p_offset, p_end, c2 ))
	{
      return c2 ;
	}
	else if ( equals ( p_str, p_offset, p_end, c3 ))
	{
      return c3 ;
	}
	else if ( equals ( p_str, p_offset, p_end, c4 ))
	{
      return c4 ;
	}
	else return create(p_str, p_offset, p_end);
  }

  public static String valueOf( Object p_obj, String p_default)
  {
	if ( p_obj instanceof String ) return (String) p_obj ;
	else return p_obj != null ? p_obj.toString() : p_default ;
  }

  public static int lastIndexOf( CharSequence p_str, int p_start, int p_end, char c)
  {
	checkRange( p_str, p_start, p_end);
	for ( int i = p_end - 1 ; i >= p_start ; i -- )
	{
	  if ( p_str.charAt ( i ) == c ) return i ;
	}
	return -1;
  }

  public static int lastIndexOfSlash( CharSequence p_str)
  {
	for ( int i = p_str.length() - 1 ; i >= 0 ; i -- )
	{
	  final char c = p_str.charAt ( i );
	  if ( c == '/' || c == '\\' ) return i ;
	}
	return -1;
  }

  public static int lastIndexOfSlash( CharSequence p_str, int p_start, int p_end)
  {
	checkRange( p_str, p_start, p_end);
	for ( int i = p_end - 1 ; i >= p_start ; i -- )
	{
	  final char c = p_str.charAt ( i );
	  if ( c == '/' || c == '\\' ) return i ;
	}
	return -1;
  }

  public static int indexOf( CharSequence s, int ch, int p_start, int p_end )
  {
    int max = s.length();
    if ( p_start < 0 )
    {
      p_start = 0 ;
    }
    else if ( p_end > max ) throw new IllegalArgumentException( "Invalid string range: " + p_end + " > " + max );
    else if ( p_start >= p_end )
    {
      return -1;
    }
    if (ch < Character.MIN_SUPPLEMENTARY_CODE_POINT)
    {
      for ( int i = p_start; i < p_end; i++)
      {
        if ( s.charAt( i) == ch) {
          return i;
        }
      }
      return -1;
    }
    else return -1 ; // supplementary code points are not searched
  }

  public static String trim(String p_str, int p_start, int p_end)
  {
    final int i_start = trimStart(p_str, p_start, p_end);
    return p_str.substring(i_start, trimEnd(p_str, i_start, p_end));
  }

  public static void checkRange(CharSequence s, int p_start, int p_end) {
    int i_len = s.length ();
    if ( p_start >= 0 && p_end >= 0 && p_end <= i_len && p_start <= p_end ) return ;

    // builds the message in a char buffer, tracking its length by hand
    char[] i_value = new char[64];
    int i_count = 0 ;
    i_value = pStringBuilderUtil2.append( i_value, i_count, "Invalid string range: " );  i_count += 22;
    i_value = pStringBuilderUtil2.append( i_value, i_count, p_start );    i_count += pIntegerUtil.stringSize ( p_start );
    i_value = pStringBuilderUtil2.append( i_value, i_count, '-' );        i_count ++ ;
    i_value = pStringBuilderUtil2.append( i_value, i_count, p_end );      i_count += pIntegerUtil.stringSize ( p_end );
    i_value = pStringBuilderUtil2.append( i_value, i_count, ", max: " );  i_count += 7;
    i_value = pStringBuilderUtil2.append( i_value, i_count, i_len );      i_count += pIntegerUtil.stringSize ( i_len );
    throw new IndexOutOfBoundsException(pStringBuilderUtil2.toString(i_value, i_count));
  }

  public static boolean equals( CharSequence p_a, int p_astart, int p_aend, CharSequence p_b, int p_bstart, int p_bend )
  {
	checkRange( p_a, p_astart, p_aend);
	checkRange( p_b, p_bstart, p_bend);
	final int i_len = p_aend - p_astart ;
	if ( i_len == p_bend - p_bstart )
	{
	  if ( p_a instanceof String && p_b instanceof String )
	  {
		return ((String) p_a).regionMatches( p_astart, (String) p_b, p_bstart, i_len);
	  }
	  else for( int i = 0 ; i < i_len ; i ++ )
      {
		if ( p_a.charAt( p_astart + i ) != p_b.charAt( p_bstart + i )) return false ;
      }
	  return true ;
	}
	return false ;
  }

  public static boolean startsWith( CharSequence p_a, int p_astart, int p_aend, CharSequence p_b, int p_bstart, int p_bend )
  {
	checkRange( p_a, p_astart, p_aend);
	checkRange( p_b, p_bstart, p_bend);
	final int i_blen = p_bend - p_bstart;
	if ( p_aend - p_astart >= i_blen )
	{
	  if ( p_a instanceof String && p_b instanceof String )
	  {
		return ((String) p_a).regionMatches( p_astart, (String) p_b, p_bstart, i_blen);
	  }
	  else for( int i = 0 ; i < i_blen ; i ++ )
      {
		if ( p_a.charAt( p_astart + i ) != p_b.charAt( p_bstart + i )) return false ;
      }
	  return true ;
	}
	else return false ;
  }

  public static boolean startsWith( boolean p_ignore_case, CharSequence p_a, int p_astart, int p_aend, CharSequence p_b, int p_bstart, int p_bend )
  {
    if ( ! p_ignore_case )
    {
      return startsWith( p_a, p_astart, p_aend, p_b, p_bstart, p_bend );
    }
    checkRange( p_a, p_astart, p_aend);
    checkRange( p_b, p_bstart, p_bend);
    final int i_blen = p_bend - p_bstart;
    if ( p_aend - p_astart >= i_blen )
    {
      if ( p_a instanceof String && p_b instanceof String )
      {
        return ((String) p_a).regionMatches( true, p_astart, (String) p_b, p_bstart, i_blen);
      }
      else for( int i = 0 ; i < i_blen ; i ++ )
      {
        if ( Character.toLowerCase( p_a.charAt( p_astart + i )) != Character.toLowerCase( p_b.charAt( p_bstart + i ))) return false ;
      }
      return true ;
    }
    else return false ;
  }

  public static int indexOfString( CharSequence p_a, int p_astart, int p_aend, CharSequence p_b, int p_bstart, int p_bend )
  {
	checkRange( p_a, p_astart, p_aend);
	checkRange( p_b, p_bstart, p_bend);
	final int i_blen = p_bend - p_bstart;
	if ( i_blen == 0 ) return -1;
	final int i_alen = p_aend - p_astart ;
	if ( i_alen < i_blen ) return -1;
	else if ( i_alen == i_blen )
	{
	  return equals( p_a, p_astart, p_aend, p_b, p_bstart, p_bend ) ? p_astart : -1;
	}
	else if ( i_blen == 1 )
	{
      return indexOf( p_a, p_b.charAt( p_bstart ), p_astart, p_aend );
	}
	else
	{
      final int i_pos = indexOfStringImpl ( p_a, p_astart, i_alen, p_b, p_bstart, i_blen, 0 );
      return i_pos >= 0 ? i_pos + p_astart : -1 ;
	}
  }

  public static int indexOfString( CharSequence p_a, int p_astart, int p_aend, CharSequence p_b )
  {
	checkRange( p_a, p_astart, p_aend );
	final int i_blen = p_b.length();
	if ( i_blen == 0 ) return -1;
	final int i_alen = p_aend - p_astart ;
	if ( i_alen < i_blen ) return -1;
	else if ( i_alen == i_blen )
	{
	  return equals( p_a, p_astart, p_aend, p_b ) ? p_astart : -1;
	}
	else if ( i_blen == 1 )
	{
      return indexOf( p_a, p_b.charAt( 0 ), p_astart, p_aend );
	}
	else
	{
      final int i_pos = indexOfStringImpl( p_a, p_astart, i_alen, p_b, 0, i_blen, 0);
      return i_pos >= 0 ? i_pos + p_astart : -1 ;
	}
  }

  /**
   * Searches a character sequence for another one. The
   * source is the character sequence being searched, and the target
   * is the sequence being searched for.
   *
   * @param   source       the characters being searched.
   * @param   sourceOffset offset of the source string.
   * @param   sourceCount  count of the source string.
   * @param   target       the characters being searched for.
   * @param   targetOffset offset of the target string.
   * @param   targetCount  count of the target string.
   * @param   fromIndex    the index to begin searching from.
   * @return  the index relative to sourceOffset, or -1
   */
  private static int indexOfStringImpl(CharSequence source,
                                       int sourceOffset,
                                       int sourceCount,
                                       CharSequence target,
                                       int targetOffset,
                                       int targetCount,
                                       int fromIndex)
  {
    if (fromIndex >= sourceCount)
    {
      return (targetCount == 0 ? sourceCount : -1);
    }
    if (fromIndex < 0)
    {
      fromIndex = 0;
    }
    if (targetCount == 0)
    {
      return fromIndex;
    }

    char first = target.charAt(targetOffset);
    final int max = sourceOffset + (sourceCount - targetCount);

    for (int i = sourceOffset + fromIndex; i <= max; i++)
    {
      /* Look for first character. */
      if (source.charAt(i) != first)
      {
        while (++i <= max && source.charAt(i) != first)
        {
        }
      }

      /* Found first character, now look at the rest of the target */
      if (i <= max)
      {
        int j = i + 1;
        int end = j + targetCount - 1;
        for (int k = targetOffset + 1; j < end && source.charAt(j) == target.charAt(k); j ++, k ++ ) { }
        if (j == end)
        {
          /* Found whole string. */
          return i - sourceOffset;
        }
      }
    }
    return -1;
  }

  public static boolean startsWith( String p_a, String p_b1, String p_b2, String p_b3 )
  {
    final int i_alen = p_a.length();
    final int i_blen1 = p_b1.length();
    final int i_blen2 = p_b2.length();
    final int i_blen3 = p_b3.length();
    if ( i_alen >= i_blen1 + i_blen2 + i_blen3 )
    {
      if ( p_a.startsWith( p_b1 ))
      {
        if ( startsWith( p_a, i_blen1, i_alen, p_b2 ))
        {
          if ( startsWith( p_a, i_blen1 + i_blen2, i_alen, p_b3))
          {
            return true ;
          }
          else return false ;
        }
        else return false ;
      }
      else return false ;
    }
    else return false ;
  }

  public static String concat( char c, String i_cvalue )
  {
    final StringBuilder i_result = new StringBuilder ( String.valueOf( i_cvalue ).length () + 1 );
    i_result.append( c );
    i_result.append( i_cvalue );
    return i_result.toString ();
  }

  public static int hashCode( String p_s1, String p_s2 )
  {
    return hashCode( p_s1.hashCode (), p_s2 );
  }

  public static int hashCode( String p_s1, String p_s2, String p_s3 )
  {
    return hashCode( hashCode( p_s1.hashCode (), p_s2 ), p_s3 );
  }

  public static int hashCode( String p_s1, String p_s2, String p_s3, String p_s4 )
  {
    return hashCode( hashCode( hashCode( p_s1.hashCode (), p_s2 ), p_s3 ), p_s4 );
  }

  public static int hashCode( int h, String p_s )
  {
    final int i_l2 = p_s.length ();
    if ( i_l2 > 0 )
    {
      for ( int i = 0 ; i < i_l2 ; i ++ )
      {
        h = 31 * h + p_s.charAt(i);
      }
      return h ;
    }
    else return h ;
  }

  /**
   * Objects that can be written as JSON
   */
  public interface pHasJSONString
  {

    /**
     * @return a string that represent this object
     */
    public CharSequence toJSONString ();
    
    /** Appends this object to a JSON object builder
     * @param p_out the builder
     */
    public void append( pJSONObjectBuilder p_out );

  }

  /**
   * Objects that provide a long string representation
   */
  public interface pHasLongString
  {
    /**
     * @return a string that represent this object
     */
    public String toLongString ();
  }

  /**
   * Splits a text into words and matches them against the words of another text
   */
  public static class pTextMatch
  {

    public static class pMatch implements Comparable < pMatch >
    {
      public static final pMatch OBJECT_NO_MATCH = new pMatch( (ArrayList < String >) null );

      private ArrayList < String > m_data_strings ;
      private int m_data_maxsize = 0 ;
      private pMatch m_data_submatch ;
      private Object m_data_object ;
      private pArrayListUtil.pArrayList < String > m_data_strings_partial;

      public pMatch( List < String > p_strings )
      {
        this( new ArrayList < String > ( p_strings ));
      }

      public pMatch( ArrayList < String > p_strings )
      {
        if ( p_strings != null && p_strings.size() > 0)
        {
          m_data_strings = p_strings ;
          m_data_maxsize = pStringList.maxSize ( m_data_strings );
          List < String > i_sub = pStringList.removeMaxSize( m_data_strings, m_data_maxsize);
          m_data_submatch = i_sub .size () > 0 ? new pMatch( i_sub ) : pMatch.OBJECT_NO_MATCH ;
        }
      }

      @Override
      public int compareTo ( pMatch p_b )
      {
        final int i_result = compareToImpl( p_b );
        if ( i_result == 0 )
        {
          int i_pa = martialMatchSize ();
          int i_pb = p_b.martialMatchSize ();
          if ( i_pa > i_pb ) return 1 ;
          else if ( i_pa < i_pb ) return -1 ;
          else return i_result ;
        }
        else return i_result ;
      }

      private int compareToImpl( pMatch p_b )
      {
        int a_size = size ();
        int b_size = p_b.size ();

        if ( a_size != 0 && b_size == 0 )
        {
          return 1 ;
        }
        else if ( a_size == 0 && b_size != 0 )
        {
          return -1 ;
        }
        else if ( a_size == 0 && b_size == 0 )
        {
          return 0 ;
        }

        if ( m_data_maxsize > p_b.m_data_maxsize )
        {
          return 1 ;
        }
        else if ( m_data_maxsize < p_b.m_data_maxsize )
        {
          return -1 ;
        }
        return m_data_submatch.compareTo ( p_b.m_data_submatch );
      }
      
      public int size()
      {
        return m_data_strings != null ? m_data_strings.size() : 0 ;
      }

      public int martialMatchSize()
      {
        return m_data_strings_partial != null ? m_data_strings_partial.size() : 0 ;
      }

      @Override
      public String toString ()
      {
        return "strings: " + m_data_strings + ", maxsize: " + m_data_maxsize + ", submatch: " + m_data_submatch ;
      }
      
      public void setUserObject( Object p_data )
      {
        m_data_object = p_data ;
      }

      public Object getUserObject()
      {
        return m_data_object ;
      }

      public void setPartialMatches ( pArrayListUtil.pArrayList < String > i_matches_partial )
      {
        m_data_strings_partial = i_matches_partial;
      }

    }

    public static final pTextMatch OBJECT_NO_MATCH = new pTextMatch( "" )
    {
      @Override public pMatch equals ( pTextMatch p_match )
      {
        return pMatch.OBJECT_NO_MATCH;
      }
    };

    private static class pWord
    {
      private String m_data_value ;
      private String m_data_value_lowercase ;
      private boolean m_flag_quotes = false ;

      public pWord( String p_value, boolean p_flag_search_text )
      {
        m_data_value = p_value ;
        m_data_value_lowercase = m_data_value.toLowerCase();
        if ( p_flag_search_text && m_data_value.length() > 1 && m_data_value.charAt(0) == '"' && m_data_value.charAt( m_data_value.length() - 1 ) == '"')
        {
          m_flag_quotes = true ;
          m_data_value = m_data_value.substring(1, m_data_value.length() - 1);
        }
      }

      public String getValue ()
      {
        return m_data_value;
      }
      
      public String getLowercaseValue ()
      {
        return m_data_value_lowercase;
      }

      public boolean hasQuotes ()
      {
        return m_flag_quotes;
      }

      @Override
      public boolean equals ( Object p_object )
      {
        if ( p_object instanceof pWord )
        {
          return getValue().equals ( ((pWord) p_object).getValue());
        }
        else return super.equals ( p_object );
      }

      public static String getValue ( Object p_a )
      {
        return p_a instanceof pWord ? ((pWord)p_a).getValue() : (String)p_a ;
      }
      
      public static boolean hasQuotes ( Object p_a )
      {
        return p_a instanceof pWord ? ((pWord)p_a).hasQuotes() : false ;
      }

      public static String toLowerCase ( Object p_a )
      {
        return p_a instanceof pWord ? ((pWord)p_a).getLowercaseValue() : ((String)p_a).toLowerCase() ;
      }
      
      public static int partialIndexOf ( Object p_a , Object p_b )
      {
        return toLowerCase ( p_a ).indexOf ( toLowerCase ( p_b ) );
      }
    }

    private String m_data_string ;
    private pArrayListUtil.pArrayList < Object > m_data_words ;

    private boolean m_flag_same_count = false ;
    private boolean m_flag_same_words = false ;
    private boolean m_flag_partial = false ;
    private boolean m_flag_search_text = false;

    public pTextMatch( String p_a )
    {
      init(p_a);
    }

    public void init ( String p_a )
    {
      m_data_string = p_a;
      if (m_data_words != null)
      {
        m_data_words.clear();
      }
      if ( pString.isValid ( p_a ))
      {
        initTextMatch ( p_a.toLowerCase () );
      }
    }

    /**
     * @param p_a the text, may contain words within double quotes.
     * @param p_flag_search_text If true, words keep track of their double quotes and all punctuation is kept, else punctuation is removed.
     */
    public pTextMatch( String p_a, boolean p_flag_search_text )
    {
      setSearchText(p_flag_search_text);
      m_data_string = p_a ;
      if ( pString.isValid ( p_a ))
      {
        initTextMatch ( p_a.toLowerCase () );
      }
    }

    /**
     * @param p_a the text
     * @param p_remove words to remove from the text
     */
    public pTextMatch ( String p_a, List < String > p_remove )
    {
      m_data_string = p_a ;
      if ( pString.isValid ( p_a ))
      {
        initTextMatch( p_a, p_remove );
      }
    }

    /**
     * @param p_a the text
     * @param p_remove words to remove from the text
     */
    public pTextMatch ( String p_a, String [] p_remove )
    {
      m_data_string = p_a ;
      if ( pString.isValid ( p_a ))
      {
        initTextMatch( p_a, p_remove );
      }
    }

    /**
     * @param p_a the text
     * @param p_remove words to remove from the text
     */
    public pTextMatch ( String p_a, pTextMatch p_remove )
    {
      m_data_string = p_a ;
      if ( pString.isValid ( p_a ))
      {
        initTextMatch( p_a, p_remove );
      }
    }

    private String initString( String p_a )
    {
      pStringBuilder i_result = new pStringBuilder ( p_a.length () + 2 );
      i_result.append( ' ' );
      i_result.appendLowerCase( p_a );
      i_result.append( ' ' );
      return i_result.toString () ;
    }

    private void initTextMatch ( String p_a, List < String > p_remove )
    {
      p_a = initString(p_a);
      
      if ( p_remove != null )
      {
        int i_size = p_remove.size();
        for ( int i = 0 ; i < i_size ; i ++ )
        {
          String i_remove = p_remove.get( i );
          p_a = p_a.replaceAll ( "[ \\t]" + Pattern.quote( i_remove ) + "[ \\t]" , " ");
        }
      }
      initTextMatch ( p_a );
    }

    private void initTextMatch ( String p_a, String [] p_remove )
    {
      p_a = initString(p_a);
      
      if ( p_remove != null )
      {
        for ( String i_remove : p_remove )
        {
          p_a = p_a.replaceAll ( "[ \\t]" + Pattern.quote( i_remove ) + "[ \\t]" , " ");
        }
      }
      initTextMatch ( p_a );
    }
    
    private void initTextMatch ( String p_a, pTextMatch p_remove )
    {
      p_a = initString(p_a);
      
      if ( p_remove != null && p_remove.m_data_words != null )
      {
        final int i_len = p_remove.m_data_words.size () ;
        for ( int i = 0 ; i < i_len; i ++ )
        {
          p_a = p_a.replaceAll ( "[ \\t]" + pWord.getValue ( p_remove.m_data_words.get ( i )) + "[ \\t]" , " ");
        }
      }
      initTextMatch ( p_a );
    }
    
    private static final Pattern
      PATTERN_SEARCH = Pattern.compile( "!#$%&'\\(\\)\\*\\+,-\\./:;<=>\\?@\\[\\\\\\]\\^_`\\{\\|\\}~" );
    private static final Pattern PATTERN_PUNCT = Pattern.compile( "\\p{Punct}" );

    private static final Pattern aiall[] = {
      Pattern.compile("'s[ \\t]"),
      Pattern.compile("c'est"),
      Pattern.compile("l'")                                           
    };

    /**
     * @param p_a should be lower case 
     */
    private void initTextMatch ( String p_a )
    {
      for ( Pattern i_remove : aiall )
      {
        p_a = i_remove.matcher(p_a).replaceAll(" ");
      }
      if ( m_flag_search_text )
      {
        p_a = PATTERN_SEARCH.matcher(p_a).replaceAll(" ");
      }
      else p_a = PATTERN_PUNCT.matcher(p_a).replaceAll(" ");

      for ( Pattern i_remove : aiall2 )
      {
        p_a = i_remove.matcher(p_a).replaceAll(" ");
      }
      m_data_words = new pArrayListUtil.pOptimizedArrayList < Object > ();
      String i_a = null ;
      int[] i_data = new int[1] ;
      while ( (i_a = pStringTrimTokenizer.nextToken(p_a, ' ', i_data)) != null )
      {
        if ( m_flag_search_text )
          m_data_words.add ( new pWord( i_a, m_flag_search_text));
        else m_data_words.add ( i_a );
      }
    }

    private static final Pattern aiall2[] = {
      Pattern.compile("[ \\t]the[ \\t]"),
      Pattern.compile("[ \\t]of[ \\t]"),
      Pattern.compile("[ \\t]or[ \\t]"),
      Pattern.compile("[ \\t]in[ \\t]"),
      Pattern.compile("[ \\t]her[ \\t]"),
      Pattern.compile("[ \\t]his[ \\t]"),
      Pattern.compile("[ \\t]it[ \\t]"),
      Pattern.compile("[ \\t]off[ \\t]"),
      Pattern.compile("[ \\t]up[ \\t]"),
      Pattern.compile("[ \\t]ft.[ \\t]"),
      Pattern.compile("[ \\t]ft[ \\t]"),
      Pattern.compile("[ \\t]vs.[ \\t]"),
      Pattern.compile("[ \\t]vs[ \\t]"),

      Pattern.compile("[ \\t]le[ \\t]"),
      Pattern.compile("[ \\t]la[ \\t]"),
      Pattern.compile("[ \\t]les[ \\t]"),
      Pattern.compile("[ \\t]ou[ \\t]"),
      Pattern.compile("[ \\t]dans[ \\t]"),
      Pattern.compile("[ \\t]pas[ \\t]"),
      Pattern.compile("[ \\t]pour[ \\t]"),
      Pattern.compile("[ \\t]de[ \\t]"),
      Pattern.compile("[ \\t]du[ \\t]"),
      Pattern.compile("[ \\t]dans[ \\t]"),
      Pattern.compile("[ \\t]sous[ \\t]"),
      Pattern.compile("[ \\t]sur[ \\t]"),
      Pattern.compile("[ \\t]un[ \\t]"),
      Pattern.compile("[ \\t]une[ \\t]"),
      Pattern.compile("[ \\t]c'est[ \\t]"),
      Pattern.compile("[ \\t]or[ \\t]"),
      Pattern.compile("[ \\t]mais[ \\t]"),
      Pattern.compile("[ \\t]au[ \\t]"),
      Pattern.compile("[ \\t]aux[ \\t]"),
      
      Pattern.compile("[ \\t]mit[ \\t]")                                          
    };

    public String getString()
    {
      return m_data_string ;
    }
    
    static final Collator usCollator = Collator.getInstance();
    
    static
    {
      usCollator.setStrength(Collator.PRIMARY);
    }

    public pMatch equals ( pTextMatch p_match )
    {
      if ( m_data_words == null )
      {
        return pMatch.OBJECT_NO_MATCH ;
      }
      if ( m_data_words.size () < 1 )
      {
        return pMatch.OBJECT_NO_MATCH ;
      }
      if ( p_match.m_data_words == null )
      {
        return pMatch.OBJECT_NO_MATCH ;
      }
      if ( p_match.m_data_words.size () < 1 )
      {
        return pMatch.OBJECT_NO_MATCH ;
      }

      ArrayList < String > i_matches = null ;
      pArrayListUtil.pArrayList < String > i_matches_partial = null ;
      Object i_a ;
      final int i_lena = m_data_words.size () ;
      for ( int i = 0 ; i < i_lena ; i ++ )
      {
        i_a = m_data_words.get(i) ;
        Object i_b ;
        int i_lenb = p_match.m_data_words.size () ;
        for ( int j = 0 ; j < i_lenb ; j ++ )
        {
          i_b = p_match.m_data_words.get( j );
          String i_va = pWord.getValue ( i_a );
          String i_vb = pWord.getValue ( i_b );
          if (usCollator.compare(i_va, i_vb) == 0)
          {
            if ( m_flag_same_words )
            {
              if ( i_matches == null || ! i_matches.contains ( i_va ))
              {
                if ( i_matches == null )
                {
                  i_matches = new ArrayList < String > ();
                }
                i_matches.add ( i_va );
              }
            }
            else
            {
              if ( i_matches == null )
              {
                i_matches = new ArrayList < String > ();
              }
              i_matches.add ( i_va );
            }
          }
          else if ( m_flag_partial && ! pWord.hasQuotes( i_a ) && pWord.partialIndexOf( i_b, i_a ) >= 0 )
          {
            if ( i_matches_partial == null )
            {
              i_matches_partial = new pArrayListUtil.pOptimizedArrayList < String > ();
            }
            i_matches_partial.add ( i_va );
          }
        }
      }
      if ( m_flag_partial && i_matches_partial != null && i_matches_partial .size () > 0 )
      {
        pMatch i_result = new pMatch( i_matches );
        i_result.setPartialMatches ( i_matches_partial );
        return i_result ;
      }
      else if ( m_flag_same_count && i_matches != null && i_matches.size () > 0 )
      {
        return i_matches.size () == size () ? new pMatch( i_matches ) : pMatch.OBJECT_NO_MATCH ;
      }
      else return i_matches != null && i_matches.size () > 0 ? new pMatch( i_matches ) : pMatch.OBJECT_NO_MATCH ;
    }

    public void removeWord( String p_word )
    {
      if ( pString.isValid(p_word) && m_data_words != null )
      {
        m_data_words.remove(p_word);
        m_data_words.remove(new pWord(p_word, false));
      }
    }

    public int size()
    {
      return m_data_words != null ? m_data_words.size() : 0 ;
    }

    public void setSameCount( boolean p_set)
    {
      m_flag_same_count = p_set ;
    }
    
    public void setSameWords( boolean p_set)
    {
      m_flag_same_words = p_set ;
    }
    
    public void setPartial( boolean p_set)
    {
      m_flag_partial = p_set ;
    }

    public void setSearchText( boolean p_set)
    {
      m_flag_search_text = p_set;
    }
    
    public boolean searchText()
    {
      return m_flag_search_text;
    }
   
  }

  public static class pStringTextMatch
  {
    private String m_data_string ;
    private pTextMatch m_data_match ;
    private pTextMatch m_data_remove ;

    public pStringTextMatch( String p_str )
    {
      this( p_str, (pTextMatch)null);
    }

    public pStringTextMatch( String p_str, pTextMatch p_remove )
    {
      m_data_string = p_str ;
      m_data_remove = p_remove ;
    }
    
    public String getString()
    {
      return m_data_string;
    }

    public pTextMatch getTextMatch()
    {
      if ( ! pString.isValid( getString()))
      {
        return pTextMatch.OBJECT_NO_MATCH;
      }
      synchronized( this)
      {
        if ( m_data_match == null )
        {
          m_data_match = new pTextMatch( getString(), m_data_remove);
        }
      }
      return m_data_match ;
    }

    public pTextMatch.pMatch matches ( pTextMatch p_match )
    {
      try
      {
        return getTextMatch().equals( p_match );
      }
      catch ( Exception ex )
      {
        ex.printStackTrace();
        throw ex ;
      }
    }

  }

}
