/*
 * A fragment of a media document, with start and end positions clamped at zero and optional named
 * integer positions such as start and end chapter or title. Each instance gets a random UUID
 * string as its ID.
 */
package tv.selridor.fwrk.document;

import java.util.List;
import java.util.UUID;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pSmallHashMap_IntValues;
import tv.selridor.ptools.util.pUUIDUtil;

public class pFragmentPosition extends pDefaultHasID {

	public static final String PROP_POSITION_START_CHAPTER = "position.chapter.start";
	public static final String PROP_POSITION_END_CHAPTER = "position.chapter.stop";
	public static final String PROP_POSITION_START_TITLE = "position.title.start";
	public static final String PROP_POSITION_END_TITLE = "position.title.stop";
	/**
	 * The names returned by getSupportedPositionNames; setPosition itself accepts any name.
	 */
	private static final String[] NAMES =  {
		PROP_POSITION_START_CHAPTER,
		PROP_POSITION_END_CHAPTER,
		PROP_POSITION_START_TITLE,
		PROP_POSITION_END_TITLE
	};
	
	private long m_position_start = 0;
	private long m_position_end = 0;
	
	/**
	 * Created on the first setPosition call; until then getPosition returns -1 and
	 * getPositionNames returns an empty list.
	 */
	private pSmallHashMap_IntValues<String> m_positions;
	
	public pFragmentPosition() {
		super(pUUIDUtil.toString(UUID.randomUUID()));
	}
	
	public pFragmentPosition(long p_start, long p_end) {
		this();
		setStartPosition(p_start);
		setEndPosition(p_end);
	}
	
	public long getStartPosition() {
		return m_position_start;
	}
	
	public void setStartPosition(long p_start) {
		// Negative values are stored as 0, so setStartPosition(-5) stores 0. End is not checked
		// against start.
		m_position_start = (p_start > 0) ? p_start : 0;	
	}

	public long getEndPosition() {
		return m_position_end;
	}
	
	public void setEndPosition(long p_end) {
		m_position_end = (p_end > 0) ? p_end : 0;	
	}

    public void setPosition(String p_name, int p_value) {      
        if(m_positions == null) {
            m_positions = new pSmallHashMap_IntValues<String>(); 
        }
        m_positions.put(p_name, p_value);
        
    }

    public int getPosition(String p_name) {        
        if(m_positions != null) {
            // -1 means unset, so a stored -1 cannot be told apart from a missing name.
            return m_positions.get(p_name, -1);
        }
        return -1;
    }

    public List<String> getPositionNames() {
        return (m_positions != null) ? m_positions.keyList() : pString.STRINGS_EMPTY_LIST;
    }

    
    public static String[] getSupportedPositionNames() {
        // Returns the array itself, so a caller that writes into it changes it for every caller.
        return NAMES;
    }
}
