/*
 * Tests of per-user play counts and ratings. pPlayCount and pUserRatings parse space-separated
 * "user=value" strings, merge new strings into them and write them back with toString.
 * pMetadataLiteConfig stores such a value for a media file in the metadata file of its folder,
 * merging each write with what is stored.
 */
package tv.selridor.fwrk.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;

/**
 * Play counts and user ratings: stored per user in a folder's metadata.cfg and merged with what is
 * already stored there.
 */
public class pPlayCountTest
{
    /**
     * A new folder for each test, so no metadata file exists at the start.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void metadataFileMergesPlayCountsAndRatingsPerUser() throws Exception
    {
        final File i_media = m_folder.newFile("a.mkv");

        // The second write merges: the first user's count becomes 3 and the other user's 5 is
        // kept.
        pMetadataLiteConfig.setMetadata(i_media, "metadata.played.count", "alice=2 bob=5");
        pMetadataLiteConfig.setMetadata(i_media, "metadata.played.count", "alice=3");
        final pPlayCount i_count = new pPlayCount(pMetadataLiteConfig.getMetadata(i_media, "metadata.played.count", null), null);
        assertEquals(3, i_count.get("alice"));
        assertEquals(5, i_count.get("bob"));

        // A lowered rating replaces the stored one; a zero clears the user.
        pMetadataLiteConfig.setMetadata(i_media, "metadata.rating", "alice=80 bob=60");
        // After this write the first user's rating is 40, and the second user's 0 removes that
        // entry, leaving "alice=40".
        pMetadataLiteConfig.setMetadata(i_media, "metadata.rating", "alice=40 bob=0");
        assertEquals("alice=40", pMetadataLiteConfig.getMetadata(i_media, "metadata.rating", null));
        // The file is written beside the media file, under pMetadataLiteConfig.FILENAME.
        assertTrue(new File(m_folder.getRoot(), pMetadataLiteConfig.FILENAME).isFile());
    }

    @Test
    public void aFileInASubfolderDoesNotTakeTheEntryOfASameNamedFileAbove() throws Exception
    {
        final File i_top = m_folder.newFile("a.mkv");
        // Same file name one folder lower; its lookup must come back empty even though the file
        // above has a rating.
        final File i_sub = new File(m_folder.newFolder("sub"), "a.mkv");
        assertTrue(i_sub.createNewFile());

        pMetadataLiteConfig.setMetadata(i_top, "metadata.rating", "alice=80");
        assertEquals("alice=80", new pMetadataLiteConfig().getMetadata(i_top, "metadata.rating"));
        assertNull(new pMetadataLiteConfig().getMetadata(i_sub, "metadata.rating"));
    }

    @Test
    public void countsAreKeptPerUserAndSurviveTheirStringForm()
    {
        // Starting from 2, one increment gives 3; an increment of a user with no entry gives 1,
        // and a reset or an unknown user gives 0. All of these must come through the toString
        // round trip.
        final pPlayCount i_count = new pPlayCount("alice=2", null);
        i_count.incr("alice");
        i_count.incr("bob");
        i_count.reset("carol");

        final pPlayCount i_reread = new pPlayCount(i_count.toString(), null);
        assertEquals(3, i_reread.get("alice"));
        assertEquals(1, i_reread.get("bob"));
        assertEquals(0, i_reread.get("carol"));
        assertEquals(0, i_reread.get("dave"));
    }

    @Test
    public void entriesWithoutUserBelongToTheCurrentUserAndBadNumbersAreSkipped()
    {
        final String i_user = System.getProperty("user.name");

        // The bare 7 has no user, so it counts for the current user and for get(null); bob=x is
        // not a number and is skipped.
        final pPlayCount i_count = new pPlayCount("7 bob=x carol=4", null);
        assertEquals(7, i_count.get(null));
        assertEquals(7, i_count.get(i_user));
        assertEquals(0, i_count.get("bob"));
        assertEquals(4, i_count.get("carol"));

        // An empty name before '=' also means the current user, whose count becomes 9; carol=y is
        // skipped, so carol keeps 4.
        i_count.merge("=9 carol=y", null);
        assertEquals(9, i_count.get(i_user));
        assertEquals(4, i_count.get("carol"));
    }

    @Test
    public void ratingsMergeLikeCountsAndReadAsStars()
    {
        final pUserRatings i_ratings = new pUserRatings("alice=80", null);
        i_ratings.set("bob", 50);
        // Unlike the metadata file, a merge here keeps zeros as entries, so carol=0 appears in the
        // string form.
        i_ratings.merge("alice=0 carol=0", null);

        assertEquals(0, i_ratings.get("alice"));
        assertEquals(0, i_ratings.get("carol"));
        assertEquals(50, i_ratings.get("bob"));
        assertTrue(i_ratings.toString().contains("carol=0"));
        // The stored 50 is read as the two-and-a-half-star rating; canonicalizeStarEq gives "*=3"
        // for 3 and returns its second argument for 6.
        assertEquals(pUserRatings.RATING_2hSTARS, pUserRatings.canonicalize(i_ratings.get("bob")));
        assertEquals("*=3", pUserRatings.canonicalizeStarEq(3, "x"));
        assertEquals("x", pUserRatings.canonicalizeStarEq(6, "x"));
    }

    @Test
    public void aHalfStarRatingReadsBackAsAHalfStar()
    {
        // The half-star constant, turned into its number and back, must give the same constant.
        assertEquals(pUserRatings.RATING_0hSTAR, pUserRatings.canonicalize(pUserRatings.toInteger(pUserRatings.RATING_0hSTAR)));
    }
}
