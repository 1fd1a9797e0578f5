/*
 * Non-instantiable holder for an enum of image kinds, each with a display name, a metadata URI key
 * (null for artwork and screenshots) and a maximum height. getFile maps a source file to a JPEG in
 * an "=Html" folder beside it, named with a per-kind prefix and the source base name without its
 * extension.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;

import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.util.pFilenameUtil;

public class pImageUtil 
{
	public enum IMAGE_TYPE
	{
		// NAME, MNAME_URIS
		ARTWORK("Thumbnail", null),
		/**
		 * Backdrops return -1 to mean no height limit, while every other kind is capped at 600.
		 */
		BACKDROP("Backdrop", "metadata.backdrop.uris")
				{
					@Override
					public int getMaxHeight() 								{ return -1; }
				},
		BANNER("Season Banner", "metadata.season.banner.uris"),
		/**
		 * Images and posters override only the prefix, to SC_ and PS_, and every other kind keeps
		 * the default BD_.
		 */
		IMAGE("Image", "metadata.image.uris")
				{
					@Override
					public File getFile(File i_file)
					{
						final String i_path = i_file.getPath();
						final int i_pos = pFilenameUtil.indexOfBasename(i_path);
						final int i_len = i_path.length();
						final int i_ext = pFilenameUtil.indexOfExtension(i_path, i_pos, i_len);
						
						return new File(i_file.getParent(), pStringUtil.concat("=Html/SC_", i_path, i_pos, (i_ext>=0)? i_ext : i_len,".jpg")); 
					}
				},
		POSTER("Poster", "metadata.poster.uris")
				{
					@Override
					public File getFile(File i_file)
					{
						final String i_path = i_file.getPath();
						final int i_pos = pFilenameUtil.indexOfBasename(i_path);
						final int i_len = i_path.length();
						final int i_ext = pFilenameUtil.indexOfExtension(i_path, i_pos, i_len);
						
						return new File(i_file.getParent(), pStringUtil.concat("=Html/PS_", i_path, i_pos, (i_ext>=0)? i_ext : i_len,".jpg")); 
					}
				},
		SCREENSHOT("Screenshot", null);
		
		private final String m_data_name;
		private final String m_data_mname_uris;
		
		IMAGE_TYPE(String p_name, String p_mname_uris)
		{
			m_data_name = p_name;
			m_data_mname_uris = p_mname_uris;
		}
		
		public String getName()									{ return m_data_name; }
		public String getMNAME_URIS()							{ return m_data_mname_uris; }
		public int getMaxHeight() 								{ return 600; }

		/**
		 * The base name runs from indexOfBasename to the extension start, or to the path end when
		 * indexOfExtension is negative, so /m/Film with no extension becomes /m/=Html/BD_Film.jpg.
		 */
		public File getFile(File i_file)
		{
			final String i_path = i_file.getPath();
			final int i_pos = pFilenameUtil.indexOfBasename(i_path);
			final int i_len = i_path.length();
			final int i_ext = pFilenameUtil.indexOfExtension(i_path, i_pos, i_len);
			
			return new File(i_file.getParent(), pStringUtil.concat("=Html/BD_", i_path, i_pos, (i_ext>=0)? i_ext : i_len,".jpg")); 
		}
	}
	
	/**
	 * The constructor is private because the class only serves as a namespace for the enum.
	 */
	private pImageUtil()
	{
	}

}
