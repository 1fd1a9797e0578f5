/*
 * Extends a file list with playlist behaviour: an optional start document that overrides the
 * list's first element, per-document alternates kept in a lazily created map of lists, and a
 * first-only switch stored as an internal flag of the parent list. Alternates can only be attached
 * to documents the list already contains.
 */
package tv.selridor.fwrk.document.file;

import java.util.List;

import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.ptools.util.pHashMapUtil;

public class pPlaylistFileListDocument extends pFileListDocument implements pPlaylist {

	/**
	 * Reserved once when the class loads, so every instance keeps its first-only setting at the
	 * same flag index.
	 */
	private static final int FLAG_INDEX_FIRSTONLY = pFileListDocument.reserveInternalFlagIndex();
	
	private pFileDocument m_document_start;
	private pHashMapUtil.pHashMap_List<pFileDocument, pFileDocument> m_alts;
	
	public pPlaylistFileListDocument(Object[] p_files) {
		super(p_files);
	}
	
	public pPlaylistFileListDocument(Object p_file) {
		super(p_file);
	}
	
	@SuppressWarnings("unchecked")
	public pPlaylistFileListDocument(List<? extends Object> p_files) {
		super((List<Object>) p_files);
	}

	public pFileDocument getStartDocument() {
		return m_document_start;
	}
	
	public void setStartDocument(pFileDocument p_file) {
		m_document_start = p_file;
	}
	
	@Override
	public pFileDocument getFirstDocument() {
		if (m_document_start != null) return m_document_start;
		return (pFileDocument) elementAt(0);
	}

	@Override
	public void addAlt(pFileDocument p_doc, pFileDocument p_alt) {
		// Alternates for documents that are not in the list are dropped silently; nothing is
		// recorded or thrown.
		if (!contains(p_doc)) return;
		if (m_alts == null) m_alts = new pHashMapUtil.pHashMap_List<pFileDocument, pFileDocument>();
		m_alts.add(p_doc, p_alt);
	}
	
	@Override
	public pFileDocument getAlt(pFileDocument p_doc, int i) {
		// Until the first alternate is added the map does not exist, so lookups give null and
		// countAlt gives 0.
		if (m_alts != null) return m_alts.get(p_doc, i);
		return null;
	}
	
	@Override
	public int countAlt(pFileDocument p_doc) {
		if (m_alts != null) return m_alts.count(p_doc);
		return 0;
	}
	
	@Override
	public void setFirstOnly(boolean p_set) {
		setInternalFlag(FLAG_INDEX_FIRSTONLY, p_set);
	}
	
	@Override
	public boolean firstOnly() {
		return pPlaylistFileListDocument.this.getInternalFlag(FLAG_INDEX_FIRSTONLY);
	}
	
}
