/*
 * A playlist of exactly one document, with no alternates and no first-only setting. create picks
 * it for a one-item list and a file-list playlist for any other size.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.List;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;

public class pSingleDocumentPlaylist	implements pPlaylist
{
	private final pMediaLibrary.pMediaDocument	m_doc;

	public pSingleDocumentPlaylist(pMediaLibrary.pMediaDocument p_doc)
	{
		m_doc	= p_doc;
	}


	@Override
	public pFileDocument	 elementAt(int i) {return((i == 0)? m_doc : null);}
	@Override
	public int size() {return 1;}

	@Override
	public pFileDocument	 getFirstDocument() {return m_doc;}
	@Override
	public void addAlt(pFileDocument	p_doc , pFileDocument	p_alt) {}
	@Override
	public pFileDocument	 getAlt(pFileDocument	p_doc , int i) {return null;}
	@Override
	public int countAlt(pFileDocument	p_doc) {return 0;}


	@Override
	public void setFirstOnly(boolean	p_set) {}
	@Override
	public boolean firstOnly() {return false;}


	public static pPlaylist create(List<Object>	m_docs)
	{
		// A one-item list must hold a pMediaDocument for the cast to succeed. An empty list goes
		// to the file-list playlist.
		return(m_docs.size() == 1?(new pSingleDocumentPlaylist((pMediaLibrary.pMediaDocument)m_docs.get(0))):(new pPlaylistFileListDocument(m_docs)));
	}
}
