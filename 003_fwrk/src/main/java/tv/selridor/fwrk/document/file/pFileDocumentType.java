package tv.selridor.fwrk.document.file;

import java.io.File;

/**
 * The Interface pFileDocumentType.
 */
public interface pFileDocumentType {

	/**
	 * Accept.
	 * 
	 * @param p_file The p_file
	 * @return <code>true</code> if accepted
	 */
	public boolean accept(File p_file);

	/**
	 * Gets the root folder.
	 * 
	 * @return the root folder
	 */
	public File getRootFolder();

}
