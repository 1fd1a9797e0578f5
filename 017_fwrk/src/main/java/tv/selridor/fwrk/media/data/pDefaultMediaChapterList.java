/*
 * List of chapters backed by an ArrayList that is created only when the first non-null chapter is
 * added.
 */
package tv.selridor.fwrk.media.data;

import java.util.ArrayList;

public class pDefaultMediaChapterList implements pMediaChapterList {
	
	
	private ArrayList<pMediaChapter> m_data_chapters;
	
	
	// [METHODS] ================================================================================================================
	
	
	public pDefaultMediaChapterList () { }
	
	
	public void addChapter (pMediaChapter p_chapter) {
		if (p_chapter == null)
			return;
		if (this.m_data_chapters == null)
			this.m_data_chapters = new ArrayList<pMediaChapter>();
		this.m_data_chapters.add(p_chapter);
	}
	
	
	@Override
	public pMediaChapter getChapter (int p_index) {
		// Before any add, every index yields null; after that, an out-of-range index throws
		// IndexOutOfBoundsException from ArrayList.
		return (this.m_data_chapters != null ? this.m_data_chapters.get(p_index) : null);
	}
	
	@Override
	public int size () {
		return (this.m_data_chapters != null ? this.m_data_chapters.size() : 0);
	}
	
	
}
