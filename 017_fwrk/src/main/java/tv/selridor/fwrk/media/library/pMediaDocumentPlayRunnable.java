/*
 * Runnable that reports a document as playing, passing the first data element as a String together
 * with true.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.media.library.pMediaLibrary.pMediaDocument;
import tv.selridor.swing.util.pSwingUtil;

final class pMediaDocumentPlayRunnable extends pSwingUtil.pRunnable
{
	// attributes
	final pMediaDocument document;

	// constructors/finalizer
	pMediaDocumentPlayRunnable(pMediaDocument document, Object data)
		{
		super(data);
		this.document = document;
		}

	// implementation
	@Override
	public void run()
		{
		// A first element that is not a String throws ClassCastException.
		document.playingImpl((String) getData()[0], true);
		}
}
