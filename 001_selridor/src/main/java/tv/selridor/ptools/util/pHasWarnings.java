package tv.selridor.ptools.util;

import tv.selridor.ptools.string.pWarningString;

/**
 * Objects that contain a list of warnings that must be analyzed.
 */
public interface pHasWarnings {

    /**
     * A shared zero-length array, so implementations can return it from getWarnings instead of
     * allocating a new one on each call.
     */
    pWarningString[] WARNINGSTRING_EMPTY_ARRAY = new pWarningString[0];

    /**
     * Returns if the object has warnings registered.
     *
     * @return if the list of warnings are empty or not
     */
    public boolean hasWarnings();

    /**
     * Get all the warnings for this object
     *
     * @return array of warnings
     */
    public pWarningString[] getWarnings();
}
