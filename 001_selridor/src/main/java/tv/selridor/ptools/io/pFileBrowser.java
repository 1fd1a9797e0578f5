package tv.selridor.ptools.io;

import java.io.File;

/**
 * Interface for file browser implementations.
 */
public interface pFileBrowser
{

	/**
	 * Get the contents of a folder as a <code>pFileList</code>.
	 * @param p_folder Folder information as a <code>File</code> object.
	 * @return <code>pFileList</code>
	 */
	public pFileList getFileList(File p_folder);

	/**
	 * Get the contents of a folder as an array of <code>File</code>.
	 * @param p_folder Folder information as a <code>File</code> object.
	 * @return Array of <code>File</code> objects.
	 */
	public File[] getFiles(File p_folder);

	/**
	 * Get the default start directory for the browser.
	 * @return <code>File</code> containing the start directory.
	 */
	public File getDefaultDirectory();

	/**
	 * Get the root folder for the browser.
	 * @return <code>File</code> containing the root directory.
	 */
	public File getRoot();

	/**
	 * Get the user-friendly name of a file.
	 * @param p_file File to get display name for.
	 * @return Display name of the file as a <code>String</code>.
	 */
	public String getSystemDisplayName(File p_file);

	/**
	 * Create a <code>File</code> object from a file's name.
	 * @param p_name Name of the file.
	 * @return <code>File</code> object.
	 */
	public File createFileObject(String p_name);

	/**
	 * Get the parent <code>File</code> of a file/folder.
	 * @param p_file File to get parent for.
	 * @return Parent file of the given file/folder.
	 */
	public File getParent(File p_file);

	/**
	 * Determine whether the file is a root/drive.
	 * @param p_file File to test.
	 * @return <code>true</code> if the file/folder is a root or a drive, <code>false</code>
	 * otherwise.
	 */
	public boolean isDrive(File p_file);

}
