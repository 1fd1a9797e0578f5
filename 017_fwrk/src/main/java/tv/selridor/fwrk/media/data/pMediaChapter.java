/*
 * Read-only view of one chapter: its position range, a name per language, and hidden and enabled
 * flags.
 */
package tv.selridor.fwrk.media.data;

public interface pMediaChapter {
	
	
	public abstract long getStartPosition ();
	public abstract long getEndPosition ();
	
	public abstract String getName (String p_lang);
	
	public abstract boolean hidden ();
	public abstract boolean enabled ();
	
	
}
