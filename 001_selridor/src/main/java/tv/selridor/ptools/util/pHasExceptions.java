package tv.selridor.ptools.util;

/**
 * <p>
 * Title: P Has Exceptions Interface
 * </p>
 * <p>
 * Description: interface for objects that support an array of exceptions / error throwables
 * </p>
 */
public interface pHasExceptions
{
    /**
     * A shared zero-length array that getExceptions can return when nothing was recorded.
     */
    public static final Throwable[]  THROWABLE_EMPTY_ARRAY = new Throwable[0];

    public boolean                   hasExceptions();

    public Throwable[]               getExceptions();
}
