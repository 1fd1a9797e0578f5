package tv.selridor.ptools.io;

import java.io.File;
import java.util.HashMap;

import javax.swing.filechooser.FileSystemView;

/**
 * Implementation of the <code>pFileBrowser</code> interface.
 * Can be used in either the <code>Java</code> way or the
 * <code>FileSystemView</code> way.
 */
public class pFileBrowserImpl implements pFileBrowser
{

	/** pFileBrowserImpl object that uses the <code>FileSystemView</code> way. */
	public final static pFileBrowserImpl DEFAULT_FILESYSTEMVIEW = new pFileBrowserImpl(true);

	/** pFileBrowserImpl object that uses the Java way. */
	public final static pFileBrowserImpl DEFAULT_FILEJAVAVIEW = new pFileBrowserImpl(false);

	/** Static shared instance of the <code>FileSystemView</code>. */
	protected static FileSystemView m_fileSystemView;

	/** Boolean flag indicating whether to use the <code>FileSystemView</code>. */
	protected boolean m_useFileSystemView;

	/** Special shell files (names starting with "::{") found while listing, keyed by name. */
	private HashMap<String, File> m_special_files;

	static {
		// One FileSystemView is shared by all instances. Each method falls back to plain
		// java.io.File when it is null or when the instance was built without it.
		m_fileSystemView = FileSystemView.getFileSystemView();
	}

	/**
	 * Constructor.
	 * @param p_useFileSystemView Flag indiating whether to use
	 * the <code>FileSystemView</code>.
	 */
	public pFileBrowserImpl(boolean p_useFileSystemView)
	{
		m_useFileSystemView = false;
		m_special_files = new HashMap<String, File>();
		m_useFileSystemView = p_useFileSystemView;
	}

	/**
	 * Get the contents of a folder as a <code>pFileList</code>.
	 * @param p_folder Folder information as a <code>File</code> object.
	 * @return <code>pFileList</code>
	 */
	public pFileList getFileList(File p_folder)
	{
		if (m_useFileSystemView && (m_fileSystemView != null)) {
			File[] i_files;
			i_files = m_fileSystemView.getFiles(p_folder, false);
			for (File i_file:i_files) {
				// Shell objects named "::{...}" are remembered, so createFileObject can hand back
				// the same File for that name.
				if (i_file.getName().startsWith("::{")) {
					m_special_files.put(i_file.getName(), i_file);
				}
			}
			return new pFileList(i_files, true);
		}
		else {
			// listFiles returns null for a non-folder or on an I/O error, and that null is passed
			// on unchanged.
			return new pFileList(p_folder.listFiles(), true);
		}
	}

	/**
	 * Get the contents of a folder as an array of <code>File</code>.
	 * @param p_folder Folder information as a <code>File</code> object.
	 * @return Array of <code>File</code> objects.
	 */
	public File[] getFiles(File p_folder)
	{
		if (m_useFileSystemView && (m_fileSystemView != null)) {
			File[] i_files;
			i_files = m_fileSystemView.getFiles(p_folder, false);
			for (File i_file:i_files) {
				if (i_file.getName().startsWith("::{")) {
					m_special_files.put(i_file.getName(), i_file);
				}
			}
			return i_files;
		}
		else {
			return p_folder.listFiles();
		}
	}

	/**
	 * Get the default start directory for the browser.
	 * Without the <code>FileSystemView</code> a guess is used, so the
	 * result is not guaranteed to exist.
	 * @return <code>File</code> containing the start directory.
	 */
	public File getDefaultDirectory()
	{
		String i_path;
		
		if (m_useFileSystemView && (m_fileSystemView != null)) {
			return m_fileSystemView.getDefaultDirectory();
		}
		else {
			i_path = System.getProperty("user.dir");
			if (i_path != null) {
				// The fallback is a guess: "My Documents" under the working directory, which may
				// not exist.
				return new File(i_path, "My Documents");
			}
			else {
				return new File(".");
			}
		}
	}

	/**
	 * Get the root folder for the browser.
	 * @return <code>File</code> containing the root directory.
	 */
	public File getRoot()
	{
		if (m_useFileSystemView && (m_fileSystemView != null)) {
			File[] i_roots;
			i_roots = m_fileSystemView.getRoots();
			// Falls back to "/" when the view reports no usable root.
			if ((i_roots != null) && (i_roots.length > 0) && (i_roots[0] != null)) {
				return i_roots[0];
			}
			else {
				return new File("/");
			}
		}
		else {
			return new File("/");
		}
	}

	/**
	 * Get the user-friendly name of a file.
	 * @param p_file File to get display name for.
	 * @return Display name of the file as a <code>String</code>.
	 */
	public String getSystemDisplayName(File p_file)
	{
		if (m_useFileSystemView && (m_fileSystemView != null)) {
			return m_fileSystemView.getSystemDisplayName(p_file);
		}
		else {
			return p_file.getName();
		}
	}

	/**
	 * Create a <code>File</code> object from a file's name.
	 * @param path Name of the file.
	 * @return <code>File</code> object.
	 */
	public File createFileObject(String path)
	{
		File i_file;

		// Check against special ones.
		i_file = m_special_files.get(path);
		if (i_file != null) return i_file;

		// Get special files and check again
		if (getRoot() != null) getFiles(getRoot());
		// On a miss, listing the root fills the cache, so special names resolve even before their
		// folder was browsed. Each lookup of an ordinary path therefore lists the root once.
		i_file = m_special_files.get(path);
		if (i_file != null) return i_file;

		// Create file using browser way
		if (m_useFileSystemView && (m_fileSystemView != null)) {
			return m_fileSystemView.createFileObject(path);
		}
		else {
			return new File(path);
		}
	}

	/**
	 * Get the parent <code>File</code> of a file/folder.
	 * @param p_file File to get parent for.
	 * @return Parent file of the given file/folder.
	 */
	public File getParent(File p_file)
	{
		if (p_file != null) {
			if (m_useFileSystemView && (m_fileSystemView != null)) {
				return m_fileSystemView.getParentDirectory(p_file);
			}
			else {
				return p_file.getParentFile();
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Determine whether the file is a root/drive.
	 * @param p_file File to test.
	 * @return <code>true</code> if the file/folder is a root or a drive, <code>false</code>
	 * otherwise.
	 */
	public boolean isDrive(File p_file)
	{
		// Without the FileSystemView, no file is treated as a drive.
		if ((p_file != null) && (m_useFileSystemView && (m_fileSystemView != null))) {
			return m_fileSystemView.isDrive(p_file);
		}
		return false;
	}

}
