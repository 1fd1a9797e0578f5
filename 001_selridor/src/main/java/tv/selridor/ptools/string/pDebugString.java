package tv.selridor.ptools.string;

/**
 * A special string of type <code>pStringAndMore</code> that extends the basic equals method to provide an additional equality check
 * that refers directly to objects derived from the <code>pDebugString</code> class.
 * This class is evaluated true in an equality comparison against another object if that object is specifically of having a base class
 * of <code>pDebugString</code> or any derivate of that class of course.
 */
public class pDebugString extends pStringAndMore
{
    /**
     * Ctor - initializing with the string taken as parameter.
     *
     * @param p_original is the string to take over into this specific object.
     */
    public pDebugString( final String p_original )
    {
        super( p_original );
    }

    /**
     * Ctor - initializing with the string taken as parameter.
     *
     * @param p_original is the string to take over into this specific object.
     */
    public pDebugString( final StringBuilder p_original )
    {
        super( p_original );
    }

    /*
     * @see pStringAndMore#equals(Object)
     */
    @Override
    public boolean equals( final Object anObject )
    {
        // Equality requires the other object to be a pDebugString or subclass. Null and all other
        // types are unequal whatever the inherited check would accept, and only past this test
        // does the inherited comparison decide.
        if( anObject instanceof pDebugString)
        {
            if( super.equals( anObject ) )
                return true;
        }
        return false;
    }
}
