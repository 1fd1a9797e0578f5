/*
 * Names a file format and hands extension matching and the root folder to a pFileDocumentTypeImpl
 * built from its extensions and description. The nested list keeps formats by name and accepts a
 * file if any format does. It can load formats from a Properties object and, once bound, writes
 * every added format back into it. The keys are "pFileFormatList.formats", a comma-separated list
 * of names, plus per-format ".description" and space-separated ".extensions" entries.
 */
package tv.selridor.fwrk.document.file;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pStringTrimTokenizer;

public class pFileFormat implements pFileDocumentType
{
	public static class pFileFormatList implements pFileDocumentType
	{
		/**
		 * Keyed by format name and created on the first add; adding a second format with the same
		 * name replaces the first.
		 */
		private Hashtable<String, pFileFormat> m_formats;
		/**
		 * When this is non-null, each addFileFormat rewrites the format list and that format's
		 * keys.
		 */
		private Properties m_properties;

		public pFileFormatList()
		{
			this((pFileFormat[]) null);
		}
		public pFileFormatList(pFileFormat[] p_formats)
		{
			if(p_formats != null)
			{
				for(pFileFormat i_format : p_formats)
					addFileFormat(i_format);
			}
		}
		public pFileFormatList(Properties p_properties)
		{
			// The properties are bound before loading, so each format added during the load is
			// written back into the same properties.
			bindTo(p_properties);
			if(p_properties != null)
			{
				// A missing key yields an empty list, so no formats are added.
				final String i_format_list = p_properties.getProperty("pFileFormatList.formats", "");
				String i_format = null;
				// One shared position holder is passed to every nextToken call, so the loop
				// advances until the tokenizer returns null.
				final int[] i_data = new int[1];
				String i_ext_list;
				String i_description;
				while(true)
				{
					i_format = pStringTrimTokenizer.nextToken(i_format_list, ',', i_data);
					if(i_format == null)
						break;
					i_description = p_properties.getProperty(pStringUtil.concat("pFileFormatList.format.", i_format, ".description"));
					i_ext_list = p_properties.getProperty(pStringUtil.concat("pFileFormatList.format.", i_format, ".extensions"), "");
					// A format with no extensions is skipped. For example, "jpg" adds a
					// single-extension format and "jpg jpeg" adds one with two extensions.
					switch(pStringTrimTokenizer.countTokens(i_ext_list, ' '))
					{
						case 0:
							break;
						case 1:
							addFileFormat(new pFileFormat(i_format, i_ext_list.trim(), i_description));
							break;
						default:
							addFileFormat(new pFileFormat(i_format, pStringTrimTokenizer.splitToArray(i_ext_list, ' '), i_description));
							break;
					}
				}
			}
		}
		public boolean isEmpty()
		{
			if(m_formats == null || m_formats.isEmpty())
				return true;
			return false;
		}
		public void bindTo(Properties p_properties)
		{
			m_properties = p_properties;
		}
		public void addFileFormat(pFileFormat p_format)
		{
			if(p_format == null)
				return;
			if(this.m_formats == null)
				this.m_formats = new Hashtable<String, pFileFormat>();
			this.m_formats.put(p_format.getName(), p_format);
			if(m_properties != null)
			{
				final pBaseStringBuilder i_builder = new pBaseStringBuilder();
				// The name list is rebuilt from all stored formats in Hashtable order, not in
				// insertion order.
				for(pFileFormat i_format : this.m_formats.values())
				{
					if(i_builder.length() > 0)
						i_builder.append(',');
					i_builder.append(i_format.getName());
				}
				m_properties.setProperty("pFileFormatList.formats", i_builder.toString());
				m_properties.setProperty(pStringUtil.concat("pFileFormatList.format.", p_format.getName(), ".description"), p_format.getDescription());
				i_builder.setLength(0);
				// extensions are space-separated, as read back by pFileFormatList(Properties)
				for(pFileExtension i_ext : p_format.getFileExtensions())
				{
					if(i_builder.length() > 0)
						i_builder.append(' ');
					i_builder.append(i_ext.getExtension());
				}
				m_properties.setProperty(
					pStringUtil.concat("pFileFormatList.format.", p_format.getName(), ".extensions"),
					i_builder.toString()
				);
			}
		}
		/**
		 * Removes the format only from the in-memory table; the bound properties keep the keys
		 * written earlier.
		 */
		public void removeFileFormat(pFileFormat p_format)
		{
			if(p_format == null)
				return;
			if(this.m_formats == null)
				return;
			this.m_formats.remove(p_format.getName());
		}
		public void removeAllFileFormats()
		{
			if(this.m_formats != null)
				this.m_formats.clear();
		}
		public boolean accept(File p_file)
		{
			if(this.m_formats != null)
			{
				for(pFileFormat i_format : this.m_formats.values())
				{
					if(i_format.accept(p_file))
						return true;
				}
			}
			return false;
		}
		@Override
		public File getRootFolder()
		{
			// A list of formats has no single root folder, so this returns null.
			return null;
		}
	}

	private final pFileDocumentTypeImpl m_delegate;
	private final String m_name;

	public pFileFormat(String p_name, String p_extension, String p_description)
	{
		this(p_name, new String[] { p_extension }, p_description);
	}
	public pFileFormat(String p_name, String[] p_extension, String p_description)
	{
		super();
		m_delegate = new pFileDocumentTypeImpl(p_extension, p_description);
		m_name = p_name;
	}

	public String getName()
	{
		return m_name;
	}
	/**
	 * Uses the first extension's description, or null when the format has no extensions.
	 */
	public String getDescription()
	{
		pFileExtension[] fileExtensions;
		if((fileExtensions = this.m_delegate.getFileExtensions()).length != 0)
		{
			final pFileExtension i_ext = fileExtensions[0];
			return i_ext.getDescription();
		}
		return null;
	}
	public pFileExtension[] getFileExtensions()
	{
		return this.m_delegate.getFileExtensions();
	}
	@Override
	public boolean accept(File p_file)
	{
		return this.m_delegate.accept(p_file);
	}
	@Override
	public File getRootFolder()
	{
		return this.m_delegate.getRootFolder();
	}
}
