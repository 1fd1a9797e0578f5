/*
 * Mutable chapter of a media item holding start and end positions in milliseconds, names per
 * language, and enabled and hidden flags, readable through pMediaChapter.
 */
package tv.selridor.fwrk.media.data;

import java.util.HashMap;

import tv.selridor.ptools.string.pString;

public class pDefaultMediaChapter implements pMediaChapter {
	
	
	private long m_data_startms = 0L;
	/**
	 * The end stays at -1 until setEndPosition is called.
	 */
	private long m_data_endms = -1L;
	
	
	private HashMap<String, String> m_data_names;
	private boolean m_flag_enabled = true;
	private boolean m_flag_hidden = false;
	
	
	// [METHODS] =========================================================================================
	
	
	public pDefaultMediaChapter () { }
	
	
	public pDefaultMediaChapter (String p_name, long p_start) {
		
		// The name is stored under the null language key, which HashMap accepts, so getName(null)
		// returns it.
		this.setName(null, p_name);
		this.m_data_startms = p_start;
	}
	
	
	public long getStartPosition () { return this.m_data_startms; }
	public void setStartPosition (long p_ms) { this.m_data_startms = p_ms; }
	
	public long getEndPosition () { return this.m_data_endms; }
	public void setEndPosition (long p_ms) { this.m_data_endms = p_ms; }
	
	
	public String getName (String p_lang) {
		String i_result = (this.m_data_names != null ? this.m_data_names.get(p_lang) : null);
		// A missing language falls back to the literal text "null" given to selectValid, not to a
		// null reference.
		return pString.selectValid(i_result, "null");
	}
	
	public void setName (String p_lang, String p_name) {
		// Names failing isValid are dropped without touching an existing entry, and the map is
		// created only on the first accepted name.
		if (!pString.isValid(p_name))
			return;
		if (this.m_data_names == null)
			this.m_data_names = new HashMap<String, String>(1);
		this.m_data_names.put(p_lang, p_name);
	}
	
	
	public boolean hidden () { return this.m_flag_hidden; }
	public void setHidden (boolean p_set) { this.m_flag_hidden = p_set; }
	
	public boolean enabled () { return this.m_flag_enabled; }
	public void setEnabled (boolean p_set) { this.m_flag_enabled = p_set; }
	
	
}
