package tv.selridor.ptools.util;

/**
 * Objects that keep a last-modified time and can be marked as just updated.
 */
public interface pHasLastModified {

    /**
     * Returns the last-modified time held by the object, as a long.
     */
    long lastModified();

    /**
     * Indicate that it has been updated now
     */
    void updated();
}
