package tv.selridor.ptools.util;

import java.util.Comparator;

import tv.selridor.ptools.string.pString;

/**
 * Utilities for pHasName
 */
public class pHasNameUtil {

    /**
     * Name ascending comparator
     */
    public static final Comparator<Object> COMPARATOR_ASCENDING = new Comparator<Object>() {
        @Override
        public int compare(Object p_o1, Object p_o2) {
            // Objects that do not implement pHasName compare as an empty name, so mixed
            // collections sort without a cast failure.
            return pString.compareToLogicalIgnoreCase(
                    p_o1 instanceof pHasName
                    ? ((pHasName) p_o1).getName()
                    : "",
                    p_o2 instanceof pHasName
                    ? ((pHasName) p_o2).getName()
                    : "");
        }
    };

    /**
     * Name descending comparator
     */
    public static final Comparator<Object> COMPARATOR_DESCENDING = new Comparator<Object>() {
        @Override
        public int compare(Object p_o1, Object p_o2) {
            // The arguments are swapped relative to COMPARATOR_ASCENDING, which reverses the order
            // while keeping the same logical comparison.
            return pString.compareToLogicalIgnoreCase(
                    p_o2 instanceof pHasName
                    ? ((pHasName) p_o2).getName()
                    : "",
                    p_o1 instanceof pHasName
                    ? ((pHasName) p_o1).getName()
                    : "");
        }
    };

    /**
     * Creates a new instance of pHasNameUtil. A private constructor is used in
     * order to prevent multiple instances.
     */
    private pHasNameUtil() {
    }

}
