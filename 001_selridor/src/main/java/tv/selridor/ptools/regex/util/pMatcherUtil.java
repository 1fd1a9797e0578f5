/*
 * Fetches a named capture group, giving null instead of throwing for a null matcher or a name
 * pString.isValid rejects.
 */
package tv.selridor.ptools.regex.util;

import java.util.regex.Matcher;

import tv.selridor.ptools.string.pString;

public class pMatcherUtil
{
    private pMatcherUtil()
    {
    }
    
    public static String group(final Matcher p_matcher, final String p_name)
    {
        if (p_matcher == null)
        {
            return null;
        }
        
        if (!pString.isValid(p_name))
        {
            return null;
        }

        // Matcher.group throws when no match was made or no group has that name; both cases end in
        // null.
        try
        {
            return p_matcher.group(p_name);
        }
        catch (final Exception e)
        {
            // ignore
        }

        return null;
    }
}
