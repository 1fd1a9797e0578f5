/*
 * Provides static string helpers: a formatter that replaces %1 to %9 with descriptions of the
 * given objects, space padding up to a minimum width, and zero padding of single-digit numbers.
 * The fixed-arity format overloads wrap their arguments in an array and pass it to the array form.
 * Overloads without a describer use a new pObjectDescriberImpl. The private constructor prevents
 * instances.
 */
package tv.selridor.ptools.string;

public class pStringFormat {

    private pStringFormat() {
    }

    public static String format(String p_pattern, Object p_first) {
        return format(p_pattern, new Object[] {p_first});
    }

    public static String format(String p_pattern, Object p_first, Object p_second) {
        return format(p_pattern, new Object[] {p_first, p_second});
    }

    public static String format(String p_pattern, Object p_first, Object p_second, Object p_third) {
        return format(p_pattern, new Object[] {p_first, p_second, p_third});
    }

    public static String format(String p_pattern, Object p_first, Object p_second, Object p_third, Object p_fourth) {
        return format(p_pattern, new Object[] {p_first, p_second, p_third, p_fourth});
    }

    public static String format(String p_pattern,
                                Object p_first,
                                Object p_second,
                                Object p_third,
                                Object p_fourth,
                                Object p_fifth) {
        return format(p_pattern, new Object[] {p_first, p_second, p_third, p_fourth, p_fifth});
    }

    public static String format(String p_pattern, Object[] p_o) {
        return format(p_pattern, new pObjectDescriberImpl(), p_o);
    }

    public static String format(String p_pattern, pObjectDescriber p_describer, Object p_first) {
        return format(p_pattern, p_describer, new Object[] {p_first});
    }

    public static String format(String p_pattern,
        pObjectDescriber p_describer,
        Object p_first, Object p_second) {
        return format(p_pattern, p_describer, new Object[] {p_first, p_second});
    }

    public static String format(String p_pattern,
        pObjectDescriber p_describer,
        Object p_first, Object p_second,
        Object p_third) {
        return format(p_pattern, p_describer, new Object[] {p_first, p_second, p_third});
    }

    public static String format(String p_pattern,
        pObjectDescriber p_describer,
        Object p_first, Object p_second,
        Object p_third, Object p_fourth) {
        return format(p_pattern, p_describer, new Object[] {p_first, p_second, p_third, p_fourth});
    }

    public static String format(String p_pattern,
        pObjectDescriber p_describer,
        Object p_first, Object p_second,
        Object p_third, Object p_fourth,
        Object p_fifth) {
        return format(p_pattern, p_describer, new Object[] {p_first, p_second, p_third, p_fourth, p_fifth});
    }

    /**
     * @param p_pattern
     *        %1 to %9 insert the matching object, %% gives a single % <br>
     *        a % before space, ! or . is dropped
     * @param p_o
     *        the objects to insert
     */
    public static String format(String p_pattern, pObjectDescriber p_describer, Object[] p_o) {
        // Makes one left-to-right pass, where i_percent records a % that has not yet been used.
        // Example: "%1 got %2%%" with two objects gives the first description, " got ", the second
        // description and a single %.
        StringBuilder i_result = new StringBuilder();
        boolean i_percent = false;
        for (int i = 0; i < p_pattern.length(); i++) {
            switch (p_pattern.charAt(i)) {
            case ' ':
            case '!':
            case '.':
                // A pending % is discarded and only this character is kept, so "50%!" becomes
                // "50!".
                if (i_percent) {
                    i_percent = false;
                }
                i_result.append(p_pattern.charAt(i));
                break;
            case '%':
                // The second of two percent signs emits one literal %.
                if (i_percent) {
                    i_result.append('%');
                    i_percent = false;
                } else {
                    i_percent = true;
                }
                break;
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                if (i_percent) {
                    // Indices start at 1, so %1 reads p_o[0]. A number beyond the array length
                    // produces nothing, so "%3" with two objects disappears.
                    if (p_o.length >= p_pattern.charAt(i) - '0') {
                        i_result.append(p_describer.describe(p_o[p_pattern.charAt(i) - '0' - 1]));
                    }
                    i_percent = false;
                } else {
                    // A digit with no % before it is copied literally.
                    i_result.append(p_pattern.charAt(i));
                }
                break;
            default:
                // A % followed by any other character, '0' included, is kept, so "%0" and "%x"
                // appear unchanged.
                if (i_percent) {
                    i_result.append('%');
                }
                i_percent = false;
                i_result.append(p_pattern.charAt(i));
                break;
            }
        }
        // A % at the very end of the pattern is still pending here and is dropped.
        return i_result.toString();
    }

    /**
     * Prepends spaces up to p_len characters; strings already that long or longer are returned
     * unchanged, never cut. Example: leftPad("7", 3) gives "  7".
     */
    public static String leftPad(String p_str, int p_len) {
        if (p_str.length() < p_len) {
            StringBuilder i_res = new StringBuilder(p_len);
            // p_len is reused to count down the spaces still to add.
            for(p_len -= p_str.length(); p_len > 0; p_len--) {
                i_res.append(' ');
            }
            i_res.append(p_str);
            return i_res.toString();
        }
        return p_str;
    }

    /**
     * Appends spaces up to p_len characters and leaves longer strings unchanged; rightPad("ab", 4)
     * gives "ab  ".
     */
    public static String rightPad(String p_str, int p_len) {
        if (p_str.length() < p_len) {
            StringBuilder i_res = new StringBuilder(p_len);
            i_res.append(p_str);
            for(p_len -= p_str.length(); p_len > 0; p_len--) {
                i_res.append(' ');
            }
            return i_res.toString();
        }
        return p_str;
    }

    /**
     * Parses in base 10: 0 becomes "00", and 1 to 9 take the array element at value minus one.
     * Negative, larger or unparsable input is returned as given. Example: "05" parses to 5 and
     * yields element 4, while "12" stays "12".
     */
    public static String padSingleDigitInt(String p_str) {
        if (p_str == null) {
            return null;
        }
        try {
            int i_ep = Integer.parseInt(p_str, 10);
            if (i_ep == 0) {
                return "00";
            } else if (i_ep > 0 && i_ep < 10) {
                return pString.STRINGS_NUMBERS_01_to_20[i_ep - 1];
            } else {
                return p_str;
            }
        }
        catch (NumberFormatException e) {
            // not a number: keep as is
            return p_str;
        }
    }

}
