/*
 * Describes one file extension, with an id, a description and a case-sensitivity flag, and tests
 * file paths or bare names against it. The constructor stores the extension with a leading dot,
 * lowercased through canonicalize unless it is case-sensitive. The extension "*" sets an all-files
 * flag, so both accept methods return true for any input. Equality and hash go by the extension
 * ignoring case, while ordering goes by the description. The Swing filter is built on first
 * request and cached until dispose clears it.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasDescription;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObject;

public class pFileExtension
	extends pDefaultHasID
	implements
		FilenameFilter,
		pObject.pCanDispose,
		Comparable<pFileExtension>,
		pHasDescription,
		pString.pHasLongString
{
	public static final pFileExtension[] FILEEXTENSION_EMPTY_ARRAY = new pFileExtension[0];
	/**
	 * "*" canonicalizes to ".*", so this instance accepts every file and every name.
	 */
	public static final pFileExtension ALL_FILES = new pFileExtension("all.files", "*", "All Files");

	private class pFileFilter
		extends FileFilter
		implements pHasID
	{
		public pFileFilter()
		{
			super();
		}
		/**
		 * Existing directories are always accepted so a file chooser can still browse into
		 * folders.
		 */
		public boolean accept(File p_file)
		{
			if((p_file.exists()) && (p_file.isDirectory()))
				return true;
			return(pFileExtension.this.accept(p_file));
		}
		public String getDescription()
		{
			// For example, a description of "Text Files" and extension ".txt" give "Text Files
			// (*.txt)".
			return pStringUtil.concat(pFileExtension.this.getDescription(), " (*", pFileExtension.this.m_extension, ")");
		}
		public String getID()
		{
			return pFileExtension.this.getID();
		}
	}

	private boolean m_caseSensitive = false;
	private String m_description;
	private String m_extension;
	private boolean m_all = false;
	private FileFilter m_fileFilter;

	public pFileExtension(String p_id, String p_extension, String p_description)
	{
		this(p_id, p_extension, p_description, false);
	}
	public pFileExtension(String p_id, String p_extension, String p_description, boolean p_caseSensitive)
	{
		super(p_id);

		// Rejects an extension that pString.isValid refuses, and also a lone dot even if it is
		// padded with spaces.
		if((!pString.isValid(p_extension)) || (p_extension.trim().equals(".")))
			throw new IllegalArgumentException("File extension cannot be null or empty");
		m_caseSensitive = p_caseSensitive;
		// For example, "TXT" becomes ".txt" when case-insensitive and ".TXT" when case-sensitive.
		m_extension = p_caseSensitive ? ((p_extension.charAt(0) != '.') ? ".".concat(p_extension) : p_extension).trim() : canonicalize(p_extension);
		// canonicalize() turns "*" into ".*"
		if(m_extension.equals(".*"))
			m_all = true;
		m_description = p_description;
		// The default description uses the raw argument when case-sensitive ("Txt" gives "Txt
		// Files") and the uppercased stored extension otherwise ("txt" gives ".TXT Files").
		if(!pString.isValid(m_description))
			m_description = new StringBuilder(isCaseSensitive() ? p_extension : m_extension.toUpperCase()).append(" Files").toString();
	}
	@Override
	public void dispose()
	{
		m_fileFilter = null;
	}
	public String getExtension()
	{
		return m_extension;
	}
	public String getDescription()
	{
		return m_description;
	}
	public boolean isCaseSensitive()
	{
		return m_caseSensitive;
	}

	@Override
	public int hashCode()
	{
		// Lowercasing here keeps this hash in agreement with the case-insensitive equals.
		return m_extension.toLowerCase().hashCode();
	}
	@Override
	public boolean equals(Object p_object)
	{
		if(p_object instanceof pFileExtension)
			return getExtension().equalsIgnoreCase(((pFileExtension) p_object).getExtension());
		return super.equals(p_object);
	}

	public boolean accept(File p_file)
	{
		if(m_all)
			return true;
		// A path where pFilenameUtil finds no extension index is rejected before any comparison is
		// made.
		final String i_path = p_file.getAbsolutePath();
		final int i_ext = pFilenameUtil.indexOfExtension(i_path);
		if(i_ext >= 0)
		{
			if(isCaseSensitive())
				return i_path.endsWith(getExtension());
			return(pFilenameUtil.extensionMatches(i_path, getExtension()));
		}
		return false;
	}
	/**
	 * Synchronized so that concurrent callers share one cached filter instead of each building its
	 * own.
	 */
	public synchronized FileFilter getFileFilter()
	{
		if(m_fileFilter == null)
			m_fileFilter = new pFileFilter();
		return m_fileFilter;
	}

	@Override
	public String toString()
	{
		final String i_description = getDescription();
		if(pString.isValid(i_description))
			return pStringUtil.concat("*", getExtension(), " (", i_description, ")");
		return "*".concat(getExtension());
	}
	@Override
	public String toLongString()
	{
		final pBaseStringBuilder i_result = new pBaseStringBuilder();
		i_result.append("File Extension: *");
		i_result.append(getExtension());
		final String i_description = getDescription();
		if(pString.isValid(i_description))
		{
			i_result.append(" (");
			i_result.append(i_description);
			i_result.append(m_caseSensitive ? " ; case-sensitive)" : ")");
		}
		else if(isCaseSensitive())
			i_result.append(" (case-sensitive)");
		return i_result.toString();
	}
	/**
	 * Unlike accept(File), this checks the bare name directly, without first looking for an
	 * extension index.
	 */
	public boolean accept(File p_folder, String p_name)
	{
		if(m_all)
			return true;
		if(isCaseSensitive())
			return p_name.endsWith(getExtension());
		return(pFilenameUtil.extensionMatches(p_name, getExtension()));
	}
	/**
	 * Orders by description, so two extensions that differ but share a description compare as 0.
	 */
	public int compareTo(pFileExtension o)
	{
		return(getDescription().compareTo(o.getDescription()));
	}
	/**
	 * The argument must be non-empty because charAt(0) is read first. For example, "*" gives ".*"
	 * and " TXT" gives ".txt".
	 */
	public static String canonicalize(String p_extension)
	{
		if(p_extension.charAt(0) != '.')
			p_extension = ".".concat(p_extension).trim().toLowerCase();
		return p_extension.trim().toLowerCase();
	}
}
