/*
 * Provides two Comparator singletons that order any objects by full name through
 * pString.compareToLogicalIgnoreCase, one ascending and one descending. Objects that do not
 * implement pHasFullName are ranked as if their full name were the empty string, so mixed lists
 * sort without a cast failure.
 */
package tv.selridor.ptools.util;

import java.util.Comparator;

import tv.selridor.ptools.string.pString;

/**
 * Utilities for pHasFullName
 */
public class pHasFullNameUtil {

    /**
     * FullName ascending comparator
     */
    public static final Comparator<Object> COMPARATOR_ASCENDING = new Comparator<Object>() {
        @Override
        public int compare(Object p_o1, Object p_o2) {
            return pString.compareToLogicalIgnoreCase(
                    p_o1 instanceof pHasFullName
                    ? ((pHasFullName) p_o1).getFullName()
                    : "",
                    p_o2 instanceof pHasFullName
                    ? ((pHasFullName) p_o2).getFullName()
                    : "");
        }
    };

    /**
     * FullName descending comparator
     */
    public static final Comparator<Object> COMPARATOR_DESCENDING = new Comparator<Object>() {
        @Override
        public int compare(Object p_o1, Object p_o2) {
            // Descending order comes from passing the two names in swapped order, not from
            // negating the ascending result.
            return pString.compareToLogicalIgnoreCase(
                    p_o2 instanceof pHasFullName
                    ? ((pHasFullName) p_o2).getFullName()
                    : "",
                    p_o1 instanceof pHasFullName
                    ? ((pHasFullName) p_o1).getFullName()
                    : "");
        }
    };

    /**
     * Creates a new instance of pHasFullNameUtil. A private constructor is used
     * in order to prevent multiple instances.
     */
    private pHasFullNameUtil() {
    }

}
