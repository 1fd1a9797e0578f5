/*
 * Contract for a transcoding job. It exposes its manager, source URI, attached document and output
 * folder, is driven through start and stop, reports completed, failed or deleted state, and
 * notifies Swing change listeners.
 */
package tv.selridor.fwrk.media.transcode;

import java.io.File;

import javax.swing.event.ChangeListener;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.net.pURIAndQueryParameters;

public interface pMediaTranscoder extends pHasID {

  public pTranscoderManager getManager();

  public pURIAndQueryParameters getURI();

  public Object getDocument();

  public void setDocument(Object p_document);

  public File getOutputFolder();

  public void start() throws Throwable;

  public boolean stop() throws Throwable;

  public boolean completed();

  public boolean failed();

  public boolean deleted();

  double size_2();

  public void addChangeListener(ChangeListener listener);

  public void removeChangeListener(ChangeListener listener);

  public boolean delete();
}
