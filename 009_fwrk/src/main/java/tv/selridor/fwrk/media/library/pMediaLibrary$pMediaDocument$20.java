/*
 * Runnable that carries one string in its data array and passes it to the document's playingImpl
 * with the flag set to true.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.swing.util.pSwingUtil;

class pMediaLibrary$pMediaDocument$20 extends pSwingUtil.pRunnable
{
	final pMediaLibrary.pMediaDocument m_document;

	pMediaLibrary$pMediaDocument$20(pMediaLibrary.pMediaDocument p_document,Object p_data)
	{
		super(p_data);
		m_document=p_document;
	}

	public void run()
	{
		m_document.playingImpl((String)getData()[0],true);
	}
}
