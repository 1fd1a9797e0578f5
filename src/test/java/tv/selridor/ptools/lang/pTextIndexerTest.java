package tv.selridor.ptools.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Sort keys of titles, as the library and the string resolver's "sort" build them.
 */
public class pTextIndexerTest
{
    @Test
    public void sortKeyKeepsTheTextAfterAnAmpersand()
    {
        final pTextIndexer i_indexer = pTextIndexer.getDefaultInstance();
        assertEquals("tom & jerry", i_indexer.toSorting("The Tom & Jerry"));
        final pStringBuilder i_key = new pStringBuilder();
        i_indexer.toSorting(i_key, "Fast & Furious", 0, "Fast & Furious".length());
        assertEquals("fast & furious", i_key.toString());
    }
}
