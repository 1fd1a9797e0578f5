package tv.selridor.fwrk.tmdb;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.string.pHumanText;
import tv.selridor.ptools.string.pString;

final class TMDBTitleMatcher {

	/**
	 * Rewrites '&' as "and", removes "The Movie", and turns each run of other non-alphanumeric
	 * characters into one space, then trims both ends. The builder is created only at the first
	 * rewrite; if none happens, item.trim() is returned. For example, "Tom & Jerry" becomes "Tom
	 * and Jerry" and "Spider-Man" becomes "Spider Man".
	 */
	static String normalizeTitle( final String/*!null*/ item ) {
		pBaseStringBuilder name = null;
		int itemLength = item.length();
		char ch = 0;
		int i = 0;
		while ( i < itemLength ) {
			ch = item.charAt(i);
			if ( ch == '&' ) {
				if ( name == null ) {
					name = new pBaseStringBuilder();
					name.append( item, 0, i );
				}
				// Add space if required
				if ( (name.length() > 0) && (name.charAt(name.length() - 1) != ' ') ) {
					name.append(' ');
				}
				name.append( "and " );
			} else if ( pCharSequenceUtil.startsWith( true, item, i, itemLength, "The Movie" ) ) {
				if ( name == null ) {
					name = new pBaseStringBuilder();
					name.append( item, 0, i );
				}
				// Add space if required
				if ( (name.length() > 0) && (name.charAt(name.length() - 1) != ' ') ) {
					name.append(' ');
				}
				// "The Movie" is 9 characters. Together with the loop's +1, this also skips the
				// character after it, so "Cars The Movie 2" becomes "Cars 2".
				i = i + 9;
			} else if ( ('a' <= ch) && (ch <= 'z') ) {
				// Passthru lowercase
				if ( name != null ) {
					name.append(ch);
				}
			} else if ( ('A' <= ch) && (ch <= 'Z') ) {
				// Passthru uppercase
				if ( name != null ) {
					name.append(ch);
				}
			} else if ( ('0' <= ch) && (ch <= '9') ) {
				// Passthru number
				if ( name != null ) {
					name.append(ch);
				}
			} else if ( (ch == ' ') && (name == null) && (i > 0) && (item.charAt(i - 1) != ' ') ) {
				// Failed to find anything to trim so far
			} else {
				if ( name == null ) {
					name = new pBaseStringBuilder();
					name.append( item, 0, i );
				}
				// Add space if required
				if ( (name.length() > 0) && (name.charAt(name.length() - 1) != ' ') ) {
					name.append(' ');
				}
			}
			// go onto the next character of the string
			i = i + 1;
		}
		// Trim whitespace
		if ( name != null ) {
			while ( (name.length() > 0) && (name.charAt(0) == ' ') ) {
				name.delete( 0, 1 );
			}
			while ( (name.length() > 0) && (name.charAt(name.length()-1) == ' ') ) {
				name.delete( name.length() - 1, name.length() );
			}
		}
		return ( name != null ) ? name.toString() : item.trim();
	}

	/**
	 * Titles match if they are equal after normalization, or equal once " in " becomes a space on
	 * only one side, or once a leading "The " is dropped from only one side.
	 */
	static boolean titlesMatch( final String/*!null*/ s1, final String/*!null*/ s2 ) {
		String v1 = normalizeTitle(s1);
		String v2 = normalizeTitle(s2);
		if ( pHumanText.pTextMatching.equals( v1, 0, v1.length(), v2, 0, v2.length() ) ) {
			return true;
		}
		// "Title in X" should match with "Title X"
		{
			int v1_3D = v1.indexOf(  " in ", 0 );
			int v2_3D = v2.indexOf( " in ", 0 );
			// Each recursion shortens one side, so it always ends.
			if ( (v1_3D > 0) && (v2_3D < 0) && titlesMatch( v1.replace(" in ", " "), v2 ) ) {
				return true;
			}
			if ( (v1_3D < 0) && (v2_3D > 0) && titlesMatch( v1, v2.replace(" in ", " ") ) ) {
				return true;
			}
		}
		// "The Title" should match with "Title"
		boolean v1The = pString.startsWithIgnoreCase( v1, "The " );
		boolean v2The = pString.startsWithIgnoreCase( v2, "The " );
		if ( v1The && !v2The ) {
			// v1 has "The " prefix
			return pHumanText.pTextMatching.equals( v1, 4, v1.length(), v2, 0, v2.length() );
		}
		// v2 has "The " prefix
		if ( !v1The && v2The ) {
			return pHumanText.pTextMatching.equals( v1, 0, v1.length(), v2, 4, v2.length() );
		}

		return false;
	}

}
