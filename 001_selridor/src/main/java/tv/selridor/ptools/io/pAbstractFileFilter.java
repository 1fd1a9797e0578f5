package tv.selridor.ptools.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * Abstract filter that can be used are both a <code>FilenameFilter</code> and a
 * <code>FileFilter</code>.
 */
public abstract class pAbstractFileFilter implements FilenameFilter, FileFilter
{
	
	/**
	 * Abstract method that decides if the file is accepted by the filter.
	 * @param p_file Proposed file to return from file listing.
	 * @return <code>true</code> if the file should be returned and <code>false</code> otherwise.
	 */
	public abstract boolean accept(File p_file);
	
	/**
	 * FilenameFilter method that makes a <code>File</code> object and uses the
	 * <code>FileFilter</code> method <code>accept</code>.
	 * @param p_folder Folder where the file is found.
	 * @param p_name Filename of the file within <code>p_folder</code>
	 * @return <code>true</code> if the file should be returned and <code>false</code> otherwise.
	 */
	public boolean accept(File p_folder, String p_name) {
		// Joins folder and name into one File, so a subclass implements only the one-argument
		// accept and both listing styles apply the same rule.
		return accept(new File(p_folder, p_name));
	}
}
