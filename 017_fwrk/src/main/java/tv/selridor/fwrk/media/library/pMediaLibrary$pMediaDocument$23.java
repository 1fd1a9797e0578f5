/*
 * Swing runnable that hands the first element of its data array, cast to String, to the owning
 * document's downloadingImpl with true as the second argument.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.swing.util.pSwingUtil;

class pMediaLibrary$pMediaDocument$23
extends pSwingUtil.pRunnable {

	final pMediaLibrary.pMediaDocument document;

	pMediaLibrary$pMediaDocument$23(final pMediaLibrary.pMediaDocument document, final Object p_data) {

		super(p_data);
		this.document = document;
	}

	@Override
	public void run() {

		this.document.downloadingImpl((String)this.getData()[0], true);
	}
}
