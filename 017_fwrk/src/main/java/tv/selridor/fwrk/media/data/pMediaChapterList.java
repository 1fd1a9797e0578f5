/*
 * Indexed read-only access to a sequence of chapters and its count.
 */
package tv.selridor.fwrk.media.data;

public interface pMediaChapterList {
	
	
	public abstract pMediaChapter getChapter (int p_index);
	
	public abstract int size ();
	
	
}
