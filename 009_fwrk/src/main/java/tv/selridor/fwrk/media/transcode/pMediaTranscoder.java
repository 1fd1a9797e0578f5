/*
 * Declares what every transcoder exposes: its manager, the request URI with query parameters, an
 * attached document and an output folder. start and stop drive it. completed, failed and size
 * report its state, change listeners observe it, and delete reports its outcome as a boolean.
 */
package tv.selridor.fwrk.media.transcode;

import java.io.File;

import javax.swing.event.ChangeListener;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.net.pURIAndQueryParameters;

public interface pMediaTranscoder extends pHasID {

	// ---------------------------------------
	// Properties

	public pTranscoderManager getManager();

	public pURIAndQueryParameters getURI();

	public Object getDocument();

	public void setDocument(final Object p_document);

	public File getOutputFolder();

	// ---------------------------------------
	// State

	public void start() throws Throwable;

	public void stop() throws Throwable;

	public boolean completed();

	public boolean failed();

	public double size();

	// ---------------------------------------
	// Events

	public void addChangeListener(final ChangeListener p_listener);

	public void removeChangeListener(final ChangeListener p_listener);

	// ---------------------------------------
	// Actions

	public boolean delete();

}
