/*
 * Gathers several canonical extensions under one description and accepts a file or a name when any
 * of them matches. A stored ".*" accepts everything. The list is created on the first add, and it
 * is kept free of duplicates and sorted. Equality, hash and ordering all go by the description.
 * merge groups pFileExtension objects that share a description into one list each.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObject;

public class pFileExtensionList
	extends pDefaultHasID
	implements
		FilenameFilter,
		pObject.pCanDispose,
		Comparable<pFileExtensionList>
{
	public static final pFileExtensionList[] OBJECT_EMPTY_ARRAY = new pFileExtensionList[0];

	/**
	 * Null until the first addExtension; while it is null, both accept methods return false.
	 */
	private ArrayList<String> m_extensions;
	private final String m_description;
	private FileFilter m_fileFilter;

	public pFileExtensionList(String p_id, String p_description)
	{
		super(p_id);
		m_description = p_description;
	}

	public void dispose()
	{
		m_fileFilter = null;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void addExtension(String p_ext)
	{
		// Canonicalizing first makes "TXT" and ".txt" the same entry, so the contains check drops
		// the second one.
		p_ext = pFileExtension.canonicalize(p_ext);
		if(m_extensions == null)
			m_extensions = new ArrayList<String>();
		if(m_extensions.contains(p_ext))
			return;
		m_extensions.add(p_ext);
		// Sorting again after every add keeps matching order and the filter description
		// alphabetical.
		Collections.sort(m_extensions);
	}

	@Override
	public int hashCode()
	{
		// Folding case, so that "Text" and "TEXT" hash alike, keeps the hash in step with the
		// case-insensitive equals.
		return m_description.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public boolean equals(Object p_object)
	{
		if(p_object instanceof pFileExtensionList)
			return getDescription().equalsIgnoreCase(((pFileExtensionList) p_object).getDescription());
		return super.equals(p_object);
	}

	public boolean accept(File p_file)
	{
		if(m_extensions != null)
		{
			String i_ext;
			for(Iterator it = m_extensions.iterator(); it.hasNext(); )
			{
				i_ext = (String) it.next();
				// extensions are canonicalized, so "*" is stored as ".*"
				if(i_ext.equals(".*"))
					return true;
				// Entries are tried in sorted order and the first match returns true.
				if(pFilenameUtil.extensionMatches(p_file, i_ext))
					return true;
			}
		}
		return false;
	}

	public synchronized FileFilter getFileFilter()
	{
		if(m_fileFilter == null)
		{
			m_fileFilter = new FileFilter()
			{
				public boolean accept(File p_file)
				{
					// Directories are passed through so that the file chooser can navigate.
					if((p_file.exists()) && (p_file.isDirectory()))
						return true;
					return pFileExtensionList.this.accept(p_file);
				}
				public String getDescription()
				{
					// Joins the entries with ",*"; for example, ".gif" and ".png" under "Images"
					// give "Images (*.gif,*.png)".
					return pStringUtil.concat(pFileExtensionList.this.getDescription(), " (*", pString.toString(pFileExtensionList.this.m_extensions == null ? pString.STRINGS_EMPTY_ARRAY : pFileExtensionList.this.m_extensions.toArray(pString.STRINGS_EMPTY_ARRAY), ",*"), ")");
				}
			};
		}
		return m_fileFilter;
	}

	public boolean accept(File p_dir, String p_name)
	{
		if(m_extensions != null)
		{
			String i_ext;
			for(Iterator it = m_extensions.iterator(); it.hasNext(); )
			{
				i_ext = (String) it.next();
				if(i_ext.equals(".*"))
					return true;
				if(pFilenameUtil.extensionMatches(p_name, i_ext))
					return true;
			}
		}
		return false;
	}

	public int compareTo(pFileExtensionList o)
	{
		return(getDescription().compareTo(o.getDescription()));
	}

	/**
	 * For example, ".jpg" and ".jpeg" that share the description "JPEG Image" end up in one list
	 * with the id "ext.JPEG Image". Descriptions are used as map keys exactly as given, and the
	 * resulting lists are sorted by description.
	 */
	public static Collection<pFileExtensionList> merge(pFileExtension[] p_ext)
	{
		final HashMap<String, pFileExtensionList> i_result = new HashMap<String, pFileExtensionList>();
		pFileExtensionList i_list;
		String i_description;
		for(pFileExtension i_ext : p_ext)
		{
			i_description = i_ext.getDescription();
			i_list = i_result.get(i_description);
			if(i_list == null)
				i_result.put(i_description, i_list = new pFileExtensionList("ext.".concat(i_description), i_description));
			i_list.addExtension(i_ext.getExtension());
		}
		final ArrayList<pFileExtensionList> i_return = new ArrayList<pFileExtensionList>(i_result.values());
		Collections.sort(i_return);
		return i_return;
	}
}
