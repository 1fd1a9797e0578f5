package tv.selridor.fwrk.document;

import java.util.List;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;

/**
 * Class to hold the start/end position of a given fragment.
 * The starting position and the ending position can be interpreted by different ways. Negative values are stored
 * as 0.
 *
 */
public class pFragmentPosition {
    /**
     * Position: interpreted as number of the section that starts the chapter
     */
    public static final String PROP_POSITION_START_CHAPTER = "position.chapter.start";
    /**
     * Position: interpreted as number of the section that ends the chapter
     */
    public static final String PROP_POSITION_END_CHAPTER = "position.chapter.stop";
    /**
     * Position: interpreted as number of the section that starts the title
     */
    public static final String PROP_POSITION_START_TITLE = "position.title.start";
    /**
     * Position: interpreted as number of the section that ends the title
     */
    public static final String PROP_POSITION_END_TITLE = "position.title.stop";

    /**
     * The list of supported positions
     */
    private static final String[] NAMES = { PROP_POSITION_START_CHAPTER, PROP_POSITION_END_CHAPTER,
            PROP_POSITION_START_TITLE, PROP_POSITION_END_TITLE };

    /**
     * Both positions are kept at zero or above because the setters clamp negative input, so
     * setStartPosition(-5) stores 0.
     */
    private long m_position_start = 0;
    private long m_position_end = 0;
    /**
     * Created on the first setPosition call. While it is null, getPosition returns -1 and
     * getPositionNames returns the empty list.
     */
    private pSmallHashMap_IntValues<String> m_positions;

    /**
     * Constructor with default values (start and end = 0)
     */
    public pFragmentPosition() {
    }

    /**
     * Constructor
     * @param p_start   the section where the fragment starts
     * @param p_end the section where the fragment ends
     */
    public pFragmentPosition(final long p_start, final long p_end) {
        // Going through the setters makes the constructor clamp negative arguments to 0 as well.
        setStartPosition(p_start);
        setEndPosition(p_end);
    }

    /**
     * Get the starting position
     * @return  the starting position
     */
    public long getStartPosition() {
        return m_position_start;
    }

    /**
     * Set the starting position
     * @param p_start   the starting position
     */
    public void setStartPosition(final long p_start) {
        m_position_start = p_start > 0 ? p_start : 0;
    }

    /**
     * Get the ending position
     * @return  the ending position
     */
    public long getEndPosition() {
        return m_position_end;
    }

    /**
     * Set the ending position
     * @param p_end  the ending position
     */
    public void setEndPosition(final long p_end) {
        m_position_end = p_end > 0 ? p_end : 0;
    }

    /**
     * Put a custom position with a given name. This is used to store custom positions besides the starting and the
     * ending position, which are always present
     * @param p_name    the name of the position
     * @param p_value   the position value
     */
    public void setPosition(final String p_name, final int p_value) {
        // Any name and any int are accepted. Storing under an existing name replaces the earlier
        // value.
        if (m_positions == null) {
            m_positions = new pSmallHashMap_IntValues<String>();
        }
        m_positions.put(p_name, p_value);
    }

    /**
     * Get a custom position, given its name
     * @param p_name    the position name
     * @return  the postion is found, or -1 if the position was not found
     */
    public int getPosition(final String p_name) {
        if (m_positions != null) {
            final Integer i_result = m_positions.get(p_name);
            if (i_result != null) {
                return i_result;
            }
        }
        // -1 is returned both when no custom position exists and when the name is unknown. A value
        // of -1 stored with setPosition therefore reads back the same as a missing one.
        return -1;
    }

    /**
     * Get the list of custom positions
     * @return  the list of custom positions, or an empty list, if no custom positons have been defined
     */
    public List<String> getPositionNames() {
        // With no custom positions this returns the shared pString.STRINGS_EMPTY_LIST, not a new
        // list, so callers should not add to it.
        return m_positions != null ? m_positions.keyList() : pString.STRINGS_EMPTY_LIST;
    }

    /**
     * Get the array with the supported positions
     * @return  the array with the supported positions
     */
    public static String[] getSupportedPositionNames() {
        // This returns the static array itself, so writing into it changes the supported names for
        // every caller.
        return NAMES;
    }
}
