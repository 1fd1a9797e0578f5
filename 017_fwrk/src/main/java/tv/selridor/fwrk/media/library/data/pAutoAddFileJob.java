/*
 * Declares a folder-bound job that can be enabled, executed, updated, stopped or deleted, and
 * carries an ID through pHasID.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;

import tv.selridor.ptools.data.pHasID;

public interface pAutoAddFileJob extends pHasID {

	public File getFolder();

	public void setFolder(File p_folder);

	public boolean isEnabled();
	
	public void setEnabled(boolean value);

	public boolean isVisible();

	public boolean execute(boolean p_ignoreEnabled);

	public void delete();

	public void update();

	public void stop();

}
