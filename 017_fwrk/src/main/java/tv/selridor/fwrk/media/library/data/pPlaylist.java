package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.document.file.pFileDocument;

/**
 * An ordered list of documents to play, each with optional alternates.
 */
public interface pPlaylist
{
	pFileDocument elementAt(int i);

	int size();

	pFileDocument getFirstDocument();

	void addAlt(pFileDocument p_doc, pFileDocument p_alt);

	pFileDocument getAlt(pFileDocument p_doc, int i);

	int countAlt(pFileDocument p_doc);

	void setFirstOnly(boolean p_set);

	boolean firstOnly();
}
