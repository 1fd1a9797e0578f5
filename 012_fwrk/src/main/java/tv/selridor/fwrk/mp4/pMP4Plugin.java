/*
 * Reads and writes MP4 metadata and artwork for the desktop framework, using the jaudiotagger
 * library through pJAudioTaggerClient and an external tag-editing executable. A static
 * pMediaDataProvider answers key lookups such as "metadata.genre" by mapping each key to an MP4
 * field, a raw atom id or a technical getter, then shaping the returned text. The single instance
 * from getDefaultInstance builds a tag cache, an artworks provider and a write service that
 * delegates to pMP4Update. start registers the shared static providers and stop unregisters most
 * of them, so the two calls are meant to come in pairs. The lookup tables are static and shared by
 * all callers.
 */
package tv.selridor.fwrk.mp4;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;

import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.mp4.Mp4FieldKey;
import org.jaudiotagger.tag.mp4.atom.Mp4ContentTypeValue;

import tv.selridor.awt.util.pDimensionUtil;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pFileDocumentType;
import tv.selridor.fwrk.document.file.pMP4AudioFileDocumentType;
import tv.selridor.fwrk.document.file.pMP4FileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.media.pMediaDataProvider;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.fwrk.swing.util.service.pFileSetMetadata;
import tv.selridor.fwrk.util.pFileUtil;
import tv.selridor.ptools.activation.pHasMimeType;
import tv.selridor.ptools.activation.util.pMimeTypeUtil;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.data.pHasDescription;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pObjectProviders;

public class pMP4Plugin extends pBasePlugin
{
	/**
	 * Image document over a jaudiotagger Artwork; size, description, MIME type and bytes are all
	 * read from the wrapped artwork on each call.
	 */
	public static class pImageArtworkDocument extends pImageDocument implements pHasDescription, pDimensionUtil.pHasDimension, pHasMimeType
	{
		private String m_data_ext;
		
		public pImageArtworkDocument(String p_name, Artwork p_object) 
		{
			super(p_object);
			
			// The display name is the given name followed directly by whatever extension
			// pMimeTypeUtil returns for the artwork's MIME type, so any separator must come from
			// that call; the extension is also kept for getFileExtension.
			putValue("name", p_name + (m_data_ext = pMimeTypeUtil.getMimeTypeFileExtention(p_object.getMimeType())));
		}
		
		public java.awt.Image getImage() throws Exception
		{
			return (java.awt.Image) (((Artwork)getObject()).getImage());
		}

		public String getFileExtension() 
		{
			return m_data_ext;
		}

		public String getDescription() 
		{
			return ((Artwork)getObject()).getDescription();
		}

		/**
		 * Returns null when loading the image throws or yields null; the exception is printed, not
		 * rethrown. With no observer, AWT reports -1 for a width or height not yet known.
		 */
		public Dimension getDimension() 
		{
			java.awt.Image i_img = null;
			try 
			{
				i_img = getImage();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return i_img != null 
				? new Dimension(i_img.getWidth(null), i_img.getHeight(null))
				: null;
		}

		/**
		 * Returns null when the artwork's MIME string cannot be parsed.
		 */
		public MimeType getMimeType() 
		{
			try 
			{
				return new MimeType(((Artwork)getObject()).getMimeType());
			} 
			catch (MimeTypeParseException e) 
			{
				e.printStackTrace();
			}
			
			return null;
		}

		public byte[] getContent() 
		{
			return ((Artwork)getObject()).getBinaryData();
		}
	}	

	public static final String TRACE_PREFIX = "MP4Plugin";
	
	/**
	 * Read on every exec call and passed as the first argument to pDesktop.exec.
	 */
	public static final pConfigBooleanProperty PROP_MEDIAINFO_EXE_PLUGIN = new pConfigBooleanProperty
	(
		"mp4plugin.exe.plugin",
		true, true, true, true, true
	);
	
	/**
	 * On Windows the executable is expected in a subfolder of the same name.
	 */
	private static final String EXE_DEFAULT_NAME = 
		pRuntime.isWindows() ? "AtomicParsley\\AtomicParsley.exe" : "AtomicParsley";
	/**
	 * Resolved once when the class loads; stays null if pDesktop finds no such plugin executable.
	 */
	private static File EXE_DEFAULT_FILE = pDesktop.findPluginExecutable(EXE_DEFAULT_NAME);	
	/**
	 * Default value: on Windows the absolute path of the found executable, or the bare name if
	 * none was found; on other systems always the bare name.
	 */
	public static final pConfigProperty PROP_MEDIAINFO_EXE_FILE = new pConfigProperty
	(
		"mp4plugin.exe.file",
		pRuntime.isWindows() 
			? (EXE_DEFAULT_FILE != null ? EXE_DEFAULT_FILE.getAbsolutePath() : EXE_DEFAULT_NAME)
			: EXE_DEFAULT_NAME,
		true, true, true, true
	);	
	
	/**
	 * Turns an Artwork into its raw bytes; registered under "metadata.artwork" in start and
	 * removed in stop.
	 */
	private static final pObjectProviders.pObjectProvider<Artwork> m_provider_imagedata_artwork =
		new pObjectProviders.pObjectProvider<Artwork>()
		{
			public Object toObject
			(
				pObjectProviders.pMainObjectProvider<Object> p_parent,
				Artwork p_art
			)
			{
				return p_art.getBinaryData();
			}
		};		
	/**
	 * Turns a File into the artwork that the client reads from it, under the same
	 * "metadata.artwork" key.
	 */
	private static final pObjectProviders.pObjectProvider<File> m_provider_imagedata_file =
		new pObjectProviders.pObjectProvider<File>()
		{
			public Object toObject
			(
				pObjectProviders.pMainObjectProvider<Object> p_parent,
				File p_file
			)
			{
				return pJAudioTaggerClient.getDefaultInstance().getArtwork(p_file);
			}
		};		
	
	private pFileUtil.pCache_File m_cache_mp4tag = new pFileUtil.pCache_File("0", "MP4 Tags");

	private static pMP4Plugin DEFAULT;

	private static HashMap<String, Object> m_mapping;
	
	/**
	 * The table is built on the first call; synchronization makes sure it is filled once. Values
	 * are either Mp4FieldKey constants or plain atom-id strings for fields with no constant.
	 * Unlisted keys, e.g. "metadata.bitrate", return null, and getStringValue then skips the tag
	 * lookup.
	 */
	private static synchronized Object getMP4Key(String p_id)
	{
		if(m_mapping == null)
		{
			m_mapping = new HashMap<String, Object>();
			
			m_mapping.put("metadata.advisory", 			Mp4FieldKey.RATING);
			m_mapping.put("metadata.album", 			Mp4FieldKey.ALBUM);
			m_mapping.put("metadata.album.sort", 		Mp4FieldKey.ALBUM_SORT);
			m_mapping.put("metadata.albumArtist", 		Mp4FieldKey.ALBUM_ARTIST);
			m_mapping.put("metadata.albumArtist.sort", 	Mp4FieldKey.ALBUM_ARTIST_SORT);
			m_mapping.put("metadata.artist", 			Mp4FieldKey.ARTIST);
			m_mapping.put("metadata.artist.sort", 		Mp4FieldKey.ARTIST_SORT);
			m_mapping.put("metadata.bpm", 				Mp4FieldKey.BPM);
			m_mapping.put("metadata.disc", 				Mp4FieldKey.DISCNUMBER);
			m_mapping.put("metadata.genre", 			Mp4FieldKey.GENRE);			
			m_mapping.put("metadata.title", 			Mp4FieldKey.TITLE);
			m_mapping.put("metadata.title.sort", 		Mp4FieldKey.TITLE_SORT);
			
			m_mapping.put("metadata.comment", 			Mp4FieldKey.COMMENT);
			m_mapping.put("metadata.copyright", 		Mp4FieldKey.COPYRIGHT);
			m_mapping.put("metadata.description", 		Mp4FieldKey.DESCRIPTION);
			m_mapping.put("metadata.description.long", 	"ldes");
			m_mapping.put("metadata.description.store", "sdes");
			m_mapping.put("metadata.purchase.account", 	Mp4FieldKey.AP_ID);
			m_mapping.put("metadata.purchase.account.type", Mp4FieldKey.AK_ID);
			m_mapping.put("metadata.purchase.country", 	Mp4FieldKey.SF_ID);
			m_mapping.put("metadata.purchase.date", 	Mp4FieldKey.PURCHASE_DATE);
			m_mapping.put("metadata.rating", 			"rati");
			m_mapping.put("metadata.release.date", 		Mp4FieldKey.DAY);
			m_mapping.put("metadata.tags", 				Mp4FieldKey.TAGS);
			m_mapping.put("metadata.tempo", 			Mp4FieldKey.TEMPO);
			m_mapping.put("metadata.track", 			Mp4FieldKey.TRACK);
			m_mapping.put("metadata.type", 				"stik");
			m_mapping.put("metadata.show", 				Mp4FieldKey.SHOW);
			m_mapping.put("metadata.show.sort",			Mp4FieldKey.SHOW_SORT);
			m_mapping.put("metadata.tv.episode",		Mp4FieldKey.TV_EPISODE);
			m_mapping.put("metadata.season", 			Mp4FieldKey.TV_SEASON);			
			m_mapping.put("metadata.year", 				"year");
		}
		
		return m_mapping.get(p_id);
	}
	
	/**
	 * Two-way table: named codes map to their names and back (e.g. "10" to "TV Show" and "TV Show"
	 * to "10"); codes without a name map to themselves.
	 */
	private static final HashMap<String, String> m_types = new HashMap<String, String>();
	static
	{
		m_types.put("0", "Movie");
		m_types.put("Movie", "0");
		m_types.put("1", "Music");
		m_types.put("Music", "1");		
		m_types.put("2", "2");
		m_types.put("3", "3");
		m_types.put("4", "4");
		m_types.put("5", "5");
		m_types.put("6", "Music Video");
		m_types.put("Music Video", "6");
		m_types.put("7", "7");
		m_types.put("8", "8");
		m_types.put("9", "9");
		m_types.put("10", "TV Show");
		m_types.put("TV Show", "10");
	}
	
	private static final ArrayList<pCanRegister> PROVIDERS = 
		new ArrayList<pCanRegister>();
	
	private static final HashMap<String, Object> DESKTOP_OPTIONS = 
		new HashMap<String, Object>(1);
	static
	{
		// The single option given to every exec call turns off the command-shell option.
		DESKTOP_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
	}
	
	static
	{
		// Text providers under "atomic-parsley." plus a field name convert UI values into the form
		// written for that field. For content type, a description is turned into its id by
		// scanning every Mp4ContentTypeValue; no match gives null.
		pStringProviders.getDefaultInstance
		(
			"atomic-parsley." + Mp4FieldKey.CONTENT_TYPE.getFieldName(), false
		)
			.addStringProvider(String.class, new pStringProviders.pStringProvider<String>()
			{
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, String i_value) 
				{
					for(Mp4ContentTypeValue i_type : Mp4ContentTypeValue.values())
						if(i_type.getDescription().equals(i_value))
							return i_type.getIdAsString();
					
					return null;
				}
			});
		
		pStringProviders.getDefaultInstance
		(
			"atomic-parsley." + Mp4FieldKey.COMPILATION.getFieldName(), false
		)
			.addStringProvider(String.class, new pStringProviders.pStringProvider<String>()
			{
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, String i_value) 
				{
					// Case-insensitive "true" gives "1"; any other text gives "0".
					return i_value.equalsIgnoreCase("true") ? "1" : "0";
				}
			});		
	}
	
	/**
	 * Keys the media provider advertises, also used by getStringValue to decide whether a tag
	 * lookup is tried. Some, such as bitrate, channels and frame rate, have no field mapping and
	 * are answered by the technical getters. Adding "metadata.purchase.account" twice has no
	 * effect in a set, and wrapping the set unmodifiable keeps getKeys callers from changing it.
	 */
	private static Set<String> KEYS;
	static
	{
		KEYS = new HashSet<String>();
		
		KEYS.add("metadata.advisory");
		KEYS.add("metadata.album");
		KEYS.add("metadata.album.sort");
		KEYS.add("metadata.albumArtist");
		KEYS.add("metadata.albumArtist.sort");
		KEYS.add("metadata.artist");
		KEYS.add("metadata.artist.sort");
		KEYS.add("metadata.bitrate");
		KEYS.add("metadata.bpm");
		//The number of channels (1=mono, 2=stereo, etc)
		KEYS.add("metadata.channels");
		KEYS.add("metadata.copyright");
		KEYS.add("metadata.comment");
		KEYS.add("metadata.description");
		KEYS.add("metadata.description.long");
		KEYS.add("metadata.description.store");
		KEYS.add("metadata.disc");
		KEYS.add("metadata.encodingType");
		KEYS.add("metadata.format");
		KEYS.add("metadata.frameRate");
		KEYS.add("metadata.genre");
		KEYS.add("metadata.lang");
		KEYS.add("metadata.purchase.account");
		KEYS.add("metadata.title");
		KEYS.add("metadata.title.sort");
		KEYS.add("metadata.year");
		
		KEYS.add("metadata.purchase.account");
		KEYS.add("metadata.purchase.account.type");
		KEYS.add("metadata.purchase.country");
		KEYS.add("metadata.purchase.date");
		KEYS.add("metadata.rating");
		KEYS.add("metadata.tags");
		KEYS.add("metadata.tempo");
		KEYS.add("metadata.track");
		
		KEYS.add("metadata.sampleRate");
		KEYS.add("metadata.sampleRate.video");
		KEYS.add("metadata.show");
		KEYS.add("metadata.show.sort");		
		KEYS.add("metadata.tv.content.rating");
		KEYS.add("metadata.tv.episode");
		KEYS.add("metadata.season");		
		KEYS.add("metadata.length");
		
		KEYS = Collections.unmodifiableSet(KEYS);
	}
	private static pMediaDataProvider m_provider = new pMediaDataProvider(TRACE_PREFIX, null)
	{				
		public pFileDocumentType getFileType() 
		{
			return pMP4FileDocumentType.getDefaultInstance();
		}

		public Set<String> getKeys() 
		{
			return KEYS;
		}
		
		// Length and dimension have dedicated client calls; every other key goes to the generic
		// object lookup.
		public Object getObjectValue(File p_file, String p_key) 
		{
			if(p_key.equals("metadata.length"))
			{
				return pJAudioTaggerClient.getDefaultInstance().getDuration(p_file);
			}
			else
			if(p_key.equals("metadata.dimension"))
			{
				return pJAudioTaggerClient.getDefaultInstance().getDimensions(p_file);
			}
			else
			{
				return pJAudioTaggerClient.getDefaultInstance().getObjectData(p_file, p_key);
			}	
		}		
		
		// Missing or unreadable files, and files the MP4 document type rejects, give null.
		public String getStringValue(File p_file, String p_key) 
		{
			if (!p_file.exists()) return null;
			if (!p_file.canRead()) return null;
			
			if(pMP4FileDocumentType.getDefaultInstance().accept(p_file))
			{
				// Audio MP4 files always report "Music" for the type, whatever content type is
				// stored.
				if
				(
					p_key.equals("metadata.type") &&
					pMP4AudioFileDocumentType.getDefaultInstance().accept(p_file)
				)
				{					
					return "Music";					
				}				
				else
				if(getKeys().contains(p_key))
				{
					Object i_key = getMP4Key(p_key);
					
					if(i_key != null)
					{
						// An empty or missing standard genre falls back to the custom genre field.
						if(i_key.equals(Mp4FieldKey.GENRE))
						{
							String i_value = pJAudioTaggerClient.getDefaultInstance().getTag(p_file, i_key);
							
							if(i_value != null && i_value.length() > 0) 
							{
								return i_value;
							} 
							else
							{
								return pJAudioTaggerClient.getDefaultInstance().getTag(p_file, Mp4FieldKey.GENRE_CUSTOM);
							}
						}
						else 
						if(i_key.equals(Mp4FieldKey.TV_EPISODE))
						{
							String i_value = pJAudioTaggerClient.getDefaultInstance().getTag(p_file, i_key);
							
							// An episode number of "0" is shown as an empty string; any other
							// value, null included, is returned as read.
							if(i_value != null && i_value.equals("0"))
								return "";
							else
								return i_value;
						}
						else 
						if(i_key.equals(Mp4FieldKey.TV_SEASON))
						{
							// The season is returned as read, even when null or empty, without
							// trying the object lookup.
							return pJAudioTaggerClient.getDefaultInstance().getTag(p_file, i_key);
						}
						else 
						if(i_key.equals(Mp4FieldKey.RATING))
						{
							// Advisory code "2" gives "clean" and "4" gives "explicit"; any other
							// value, including null, gives null with no further lookup.
							String i_value = pJAudioTaggerClient.getDefaultInstance().getTag(p_file, i_key);
							
							if(i_value != null && i_value.equals("2"))
							{
								return "clean";
							}
							else 
							if(i_value != null && i_value.equals("4"))
							{
								return "explicit";
							}
							else
							{
								return null;
							}
						}						
						else 
						{
							String i_result = 
								pJAudioTaggerClient.getDefaultInstance().getTag(p_file, i_key);
						
							// Only a result that pString.isValid accepts is returned; otherwise
							// control goes on to the object lookup below.
							if(pString.isValid(i_result)) return i_result;
						}										
					}
					
					Object i_value = pJAudioTaggerClient.getDefaultInstance().getObjectData(p_file, p_key);

					// For keys in KEYS other than the video sample rate and frame rate, a non-null
					// object value wins, so the bitrate, channel and sample rate getters below run
					// only when this lookup gives null.
					if
					(
						i_value != null &&
						!p_key.equals("metadata.sampleRate.video") &&
						!p_key.equals("metadata.frameRate")
					) return i_value.toString();
				}

				// Reached when the key is not in KEYS, when the object lookup gave null, or always
				// for frame rate and video sample rate. For example, "metadata.bitrate" with no
				// object value is answered here by the client's bitrate text.
				if(p_key.equals("metadata.bitrate"))
				{
					return pJAudioTaggerClient.getDefaultInstance().getBitRateAsString(p_file);
				}
				else
				if(p_key.equals("metadata.channels"))
				{
					return pJAudioTaggerClient.getDefaultInstance().getChannels(p_file);
				}
				else 
				if(p_key.equals("metadata.encodingType"))
				{
					return pJAudioTaggerClient.getDefaultInstance().getEncodingType(p_file);
				}
				else 
				if(p_key.equals("metadata.format"))
				{
					return pJAudioTaggerClient.getDefaultInstance().getFormat(p_file);
				}
				else 
				if(p_key.equals("metadata.sampleRate"))
				{
					return pJAudioTaggerClient.getDefaultInstance().getSampleRate(p_file);
				}
			    else 
			    if(p_key.equals("metadata.sampleRate.video"))
			    {
			    	Object i_value = pJAudioTaggerClient.getDefaultInstance().getObjectData(p_file, p_key);
			    	
			    	// A video sample rate object value of 500 is returned as "500 kbps".
			    	return i_value == null ? null : i_value.toString() + " kbps";
			    }
			    else 
			    if(p_key.equals("metadata.frameRate"))
			    {
			    	Object i_value = pJAudioTaggerClient.getDefaultInstance().getObjectData(p_file, p_key);
			    	
			    	// A frame rate value of 25 becomes "25 fps".
			    	return i_value == null ? null : i_value.toString() + " fps";
			    }				
				
				// Keys matched by none of the branches above, such as "metadata.type" for a
				// non-audio MP4 file, get the plain text form of the object lookup.
				Object i_value = pJAudioTaggerClient.getDefaultInstance().getObjectData(p_file, p_key);
			   
				return i_value == null ? null : i_value.toString();
			}
		
			return null;
		}
	};

	/**
	 * Private so that getDefaultInstance is the only way to get an instance; the resources added
	 * here are owned by the plugin base class.
	 */
	private pMP4Plugin() 
	{
		addResource(m_cache_mp4tag);
		addResource
		(
			new pObjectProviders.pDefaultObjectProvider<File>("metadata.artworks", File.class) 
			{
				public Object toObject
				(
					pObjectProviders.pMainObjectProvider<Object> p_parent,
					File p_file
				) 
				{
					// Returns every artwork in the file, while the "metadata.artwork" providers
					// deal with one artwork.
					return pJAudioTaggerClient.getDefaultInstance().getArtworks(p_file);
				}
			}
		);
		
		addResource
		(
			new pFileSetMetadata.pAbstractServiceProvider() 
			{
				public boolean provide(File p_source, Map<String, Object> p_values) throws Throwable 
				{
					// Writes the given values into the file through the pMP4Update instance.
					return pMP4Update.getDefaultInstance().update(p_source, p_values);
				}
				
				@Override
				public final Object toObject
				(
					pObjectProviders.pMainObjectProvider<Object> p_parent,
					pFileSetMetadata p_service
				)
				{
					// When the write result converts to true, "metadata.artwork" is marked done on
					// the service, since pMP4Update was given the values to write. Declared final
					// so that subclasses cannot skip this step.
					Object i_result = super.toObject(p_parent, p_service);
					
					if(pBooleanUtil.convert(i_result))
					{
						p_service.markAsDone("metadata.artwork");
					}
					
					return i_result;
				}
			}
		);
	}
	
	/**
	 * Registers the media provider, a long-description text provider for files, the two artwork
	 * providers and every entry in PROVIDERS, then clears the MP4 document type's cache, and only
	 * then starts the base plugin.
	 */
	@Override
	public void start() 
	{
		m_provider.register();
		
		pStringProviders.getDefaultInstance("metadata.description.long", false)
			.addStringProvider(File.class, new pStringProviders.pStringProvider<File>()
			{
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent, File p_file) 
				{
					return pJAudioTaggerClient.getDefaultInstance().getDescriptionLong(p_file);
				}
			});		
		
		// Both providers share one key and are told apart by source class: Artwork objects and
		// File objects.
		pObjectProviders.getDefaultInstance("metadata.artwork").
			addObjectProvider(Artwork.class, m_provider_imagedata_artwork);
		pObjectProviders.getDefaultInstance("metadata.artwork").
			addObjectProvider(File.class, m_provider_imagedata_file);

		for(pCanRegister i_provider : PROVIDERS) i_provider.register();
		pMP4FileDocumentType.getDefaultInstance().clearCache();		
		
		super.start();
	}
	
	/**
	 * Undoes the media provider, artwork and PROVIDERS registrations made in start before stopping
	 * the base plugin; the long-description text provider added in start is left in place.
	 */
	@Override
	public void stop() 
	{
		m_provider.unregister();
		
		pObjectProviders.getDefaultInstance("metadata.artwork").
			removeObjectProvider(Artwork.class, m_provider_imagedata_artwork);
		pObjectProviders.getDefaultInstance("metadata.artwork").
			removeObjectProvider(File.class, m_provider_imagedata_file);
	
		for(pCanRegister i_provider : PROVIDERS) i_provider.unregister();
		
		super.stop();
	}
	
	/**
	 * Runs the external executable with the given arguments. Both settings are read from the
	 * config handler on each call, so changes take effect on the next run; pDesktop.exec also gets
	 * the default name and the file found at class load.
	 */
	public pExternalProcessResult exec(String[] p_args) throws Throwable
	{
		return pDesktop.exec
		(
			getConfigHandler().getBoolean(PROP_MEDIAINFO_EXE_PLUGIN),
			EXE_DEFAULT_NAME, EXE_DEFAULT_FILE,
			getConfigHandler().getString(PROP_MEDIAINFO_EXE_FILE),
			p_args, DESKTOP_OPTIONS
		);
	}
	
	/**
	 * Lazily creates the single instance; synchronization keeps concurrent first calls from
	 * building two plugins.
	 */
	public static synchronized pMP4Plugin getDefaultInstance()
	{
		if(DEFAULT == null)
		{
			DEFAULT = 
				new pMP4Plugin();
		}
		
		return DEFAULT;
	}
	
	/**
	 * Command-line entry point; all argument handling is left to pMP4Update.main.
	 */
	public static void main(String[] p_args)
	{
		pMP4Update.main(p_args);
	}
}
