package tv.selridor.ptools.string;

import java.util.HashMap;

/**
 * A blacklist is a keep that contains a set of items that occurred recently. Presumably, subsequent identical occurrences
 * of these items is an exception that shall be ignored or at least processed differently. The blacklist will remember such occurrences for a
 * specific period of time.
 */
public class pBlackList
{
    /**
     * The default timespan an item in the blacklist is kept. default is 24 hours.
     */
    public static final long DEFAULT_TTL = 24 * 60 * 60 * 1000;

    /**
     * Maps each item to its absolute expiry time in milliseconds since the epoch. Expired entries
     * stay here until isBlackListed looks them up.
     */
    private HashMap<String,Long> m_data_cache=new HashMap<String,Long>();

    /**
     * Creates a new item in the blacklist - using the default timespan DEFAULT_TTL to keep the item local.
     *
     * @param p_item contains the new item to keep in the blacklist.
     *
     * @see #put(String,long)
     */
    public void put( final String p_item )
    {
        put( p_item, DEFAULT_TTL );
    }

    /**
     * In case of the item was already blacklisted it's life-span is renewed.
     *
     * @param p_item contains the new item to keep in the blacklist.
     * @param p_ttl  the time-span to blacklist the new item. Units are milliseconds.
     */
    public synchronized void put( final String p_item, final long p_ttl )
    {
        // Overwrites any earlier expiry, so adding an item again restarts its timespan from now
        // rather than adding to the old one.
        m_data_cache.put( p_item, (System.currentTimeMillis() + p_ttl) );
    }

    /**
     * Checks if the item should be ignored for processing.
     *
     * @param p_item contains the new item to keep in the blacklist.
     *
     * @return true if the item is contained in the blacklist.
     */
    public synchronized boolean isBlackListed( final String p_item )
    {
        final Long i_expires = m_data_cache.get( p_item );
        if( i_expires == null )
            return false;

        // An item expires exactly at its stored time. The lookup then removes it, so the map only
        // shrinks through calls to this method.
        if( i_expires <= System.currentTimeMillis() )
        {
            m_data_cache.remove( p_item );
            return false;
        }

        return true;
    }
}
