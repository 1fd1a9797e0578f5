package tv.selridor.ptools.runtime;

/**
 * <pre>
 * Manages a list of string parameters usage for command line parsing with exception:
 * ignore or which are ignored and limit list which are admitted.
 * </pre>
 *
 */
public class pStringSpecialListUsageArg extends pStringListUsageArg implements Cloneable {

    /**
     * Entries to ignore.
     */
	private String[] m_ignore_names;

    /**
     * All available entries.
     */
	private String[] m_all_names;


    /**
	 * Creates a <i>String List</i> usage argument.
	 * @param p_option Parameter identifier.
	 * @param p_usage Parameter usage.
	 * @param p_description Parameter description.
	 * @param p_ignore Entries to ignore.
	 * @param p_all All available entries.
	 */
	public pStringSpecialListUsageArg(String p_option, String p_usage, String p_description, String[] p_ignore, String[] p_all) { 
		super(p_option, p_usage, p_description);
		// Both arrays are kept by reference; a null array turns its filter off.
		m_ignore_names = p_ignore;
		m_all_names = p_all;
	}

	 /**
		 * Creates a <i>String List</i> usage argument.
		 * @param p_options Parameter identifiers.
		 * @param p_usage Parameter usage.
		 * @param p_description Parameter description.
	     * @param p_ignore Entries to ignore.
	     * @param p_all All available entries.
		 */
		public pStringSpecialListUsageArg(String[] p_options, String p_usage, String p_description, String[] p_ignore, String[] p_all) { 
			super(p_options, p_usage, p_description);
			m_ignore_names = p_ignore;
			m_all_names = p_all;
		}
		
		/**
	     * <pre>
	     * Called when add an entry.
	     * If the list already holds entries, the entry is skipped when it is an 'all entry'
	     * or when it is already in list.
	     * Otherwise the entry is skipped when it is 'ignored'.
	     * If all tests are ok, add entry to list.
	     * </pre>
	     * @param p_arg Unused parameter.
	     * @param p_value Parameter value (entry to add).
		 */
		@Override
		public void setArgValue(String p_arg, String p_value)
		{
		   // Matching is case-insensitive. The 'all' names are checked only once the list holds an
		   // entry, so the first accepted entry may be one of them, while later ones are dropped,
		   // as are duplicates. Example with all = {"ALL"}: "x" then "all" keeps only "x", but
		   // "all" alone is kept.
		   boolean i_found = false;
		   
			for(String i_value : getValues()) {
				if (i_found) {
					break;
				}
				
				if (!i_found && m_all_names != null) {
					for (int i_all = 0; i_all < m_all_names.length && !i_found; i_all++) {
						i_found = p_value.equalsIgnoreCase(m_all_names[i_all]);
					}
				}
				
				if (!i_found) {
					i_found = p_value.equalsIgnoreCase(i_value);
				}
			}
			
			if (!i_found) {
				// Ignored names are dropped whether or not the list is empty.
				if (m_ignore_names != null) {
					for (int i = 0; i < m_ignore_names.length && !i_found; i++) {
						i_found = p_value.equalsIgnoreCase(m_ignore_names[i]);
					}
				}
				
				if (!i_found) {
					addValue(p_value);
				}
			}
		}
		
		/**
		 * Adds with no filtering at all.
		 */
		public void addValue(String p_value) {
		   super.setArgValue(null, p_value);
		}
		
		
		@Override
		/**
		 * Returns a copy of this object.
		 */
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}	
		
		
}
