package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURIUtil;

public class pMediaLibrary extends pFrameworkObject_Folder
 implements pHasBackup,pMediaLibrary_ObjectImages,pHasSimpleAccessControl,pHasLastModified
{
	public static interface pMediaLibrary_Object extends pCanRename,pHasChangeSupport,pMediaLibrary_ObjectImages,pHasName,pHasSimpleAccessControl,pHasID
	{
		public pMediaLibrary getMediaLibrary();

		public boolean userCanRemove();

		public boolean userCanRename();

		public boolean userCanPlay();

		public String getListID();

		@Override
		public File getDefaultThumbnailFile();

		public Object getParent();

		public void notityUpdatedInParentList();

		public Object getValue(CharSequence p_name);

		public void putValue(String p_name,Object p_value);

		public void updated();

		@Override
		public File getDefaultBackdropFile();

		@Override
		public File getDefaultImageFile();

		@Override
		public File getDefaultPosterFile();

		@Override
		public File getDefaultScreenshotFile();

		@Override
		public File getDefaultBannerFile();

		@Override
		public File[] getDefaultImageFiles();

		public String getType();
	}

	public static class pMediaDocument extends pFileDocument implements pMediaLibrary_Object,pCloneable,pCloned,pObject.pCanLock,pHasMetadata,pHasLastModified,pHasAddedDate,pHasSequencingID
	{
		public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS={pMediaUtil.METADATA_TYPE.TITLE,pMediaUtil.METADATA_TYPE.TITLE_SORT};
		public static final pHashMapUtil.pHashMap_CharSequence<String> COMPARABLE_STRING_IDS_MAP;
		// Registers the string and object providers used to read metadata from media documents
		static
		{
			for (pMediaUtil.METADATA_TYPE i_type:pMediaUtil.METADATA_TYPE.values())
			{
				String i_key=i_type.getID();
				// Non-String metadata types get an object provider and skip the string
				// registration below via the continue; String types fall through to a string
				// provider.
				if (i_type.getValueClass().equals(String.class)==false)
				{
					pObjectProviders.pObjectProvider<pMediaDocument> i_provider=new pObjectProviders.pObjectProvider<pMediaDocument>()
					{
						@Override
						public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,pMediaDocument p_object)
						{
							Object i_result=null;
							// Each anonymous provider captures its own loop value of i_type, so
							// one instance only ever serves one metadata type.
							switch (i_type)
							{
								case TIME:
									pDuration i_duration=p_object.getMetadata().getDuration();
									// A missing duration or played date yields the pObject.NULL
									// marker instead of null, as do types with no case here.
									i_result=(i_duration!=null?i_duration:pObject.NULL);
									break;
								case PLAYED:
									Date i_date=p_object.getPlayed(null);
									i_result=(i_date!=null?i_date:pObject.NULL);
									break;
								case PLAYCOUNT:
									i_result=Long.valueOf(p_object.getPlayCount(null));
									break;
								case ADDED:
									i_result=Long.valueOf(p_object.getAdded());
									break;
								case PLAYLIST_POSITION:
									i_result=Integer.valueOf(p_object.getPosition());
									break;
								case DIMENSIONS:
									i_result=p_object.getMetadata().getDimension();
									break;
								default:
									i_result=pObject.NULL;
									break;
							}
							return i_result;
						}
					};
					i_type.getObjectProvider().addObjectProvider(pMediaDocument.class,i_provider);
					continue;
				}

				pMediaUtil.pProvider_String<pMediaDocument> i_provider=new pMediaUtil.pProvider_String<pMediaDocument>(i_type)
				{
					@Override
					public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaDocument p_doc)
					{
						String i_result="";
						// Without a parent list the provider returns the empty string and reads no
						// property.
						if (p_doc.m_data_parent_list!=null)
						{
							i_result=getType().canonicalize(p_doc.getProperty(getType().getID()));
							// "(Unknown)" is treated like an invalid value, so only a few types
							// try a fallback and the rest end as "".
							if ((pString.isValid(i_result)==false)||(i_result.equals("(Unknown)")))
							{
								switch (getType())
								{
									case TRACK:
										i_result=getType().canonicalize(p_doc.getProperty("metadata.track.library"));
										// The library-side property is used unless it is null or
										// "(Unknown)"; an empty value is still returned as is.
										if ((i_result!=null)&&(i_result.equals("(Unknown)")==false)) return(i_result);
										break;
									case PROVIDER:
										String i_provider=pMediaLibrary.getProvider(p_doc);
										if (pString.isValid(i_provider)) return(i_provider);
										// PROVIDER never falls through to "", so a document with
										// no provider shows "(Unknown)".
										return("(Unknown)");
									case RATING:
										i_result=getType().canonicalize(p_doc.getProperty("metadata.rating.library"));
										if ((i_result!=null)&&(i_result.equals("(Unknown)")==false)) return(i_result);
										break;
									default:
										break;
								}
								i_result="";
							}
						}
						return(i_result);
					}
				};
				i_type.getProvider().addStringProvider(pMediaDocument.class,i_provider);
				// When the library name differs from the ID, the library name is also registered
				// with the default string provider so both keys resolve for media documents.
				if (i_type.getLibraryName().equals(i_key)==false)
				{
					pStringProviders.getDefaultInstance(i_type.getLibraryName(),false).addStringProvider(pMediaDocument.class,DEFAULT_PROVIDER_STRING);
				}
			}
			for (String i_name:pMediaUtil.MNAME_NOTYPE)
			{
				pStringProviders.getDefaultInstance(i_name,false).addStringProvider(pMediaDocument.class,DEFAULT_PROVIDER_STRING);
			}
			pMediaUtil.pProvider_String<pMediaDocument> i_provider=new pMediaUtil.pProvider_String<pMediaDocument>(pMediaUtil.METADATA_TYPE.DESCRIPTION)
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaDocument p_doc)
				{
					String i_result=null;
					if (p_doc.m_data_parent_list!=null)
					{
						Locale i_locale=Locale.getDefault();
						String i_lang=i_locale.getLanguage();
						if (i_lang!=null)
						{
							// The key is the type ID plus the default locale's language, so for
							// language "fr" the lookup is the ID followed by ".fr"; no unsuffixed
							// fallback is tried.
							i_result=p_doc.m_data_parent_list.getProperty(p_doc.getID(),getType().getID()+'.'+i_lang);
							if ((i_result==null)||(i_result.equals("(Unknown)"))) i_result=null;
						}
					}
					return(i_result);
				}
			};
			pStringProviders.getDefaultInstance("metadata.description",false).addStringProvider(pMediaDocument.class,i_provider);
			pObjectProviders.getDefaultInstance("thumbnail.file").addObjectProvider(pMediaDocument.class,DEFAULT_PROVIDER_IMAGE_FILE);
			pObjectProviders.getDefaultInstance("metadata.artworks").addObjectProvider(pMediaDocument.class,new pObjectProviders.pObjectProvider<pMediaDocument>()
			{
				@Override
				public Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent,pMediaDocument p_object)
				{
					return(p_object.getArtworks());
				}
			});
			pStringProviders.getDefaultInstance("properties.label.created",false).addStringProvider(pMediaDocument.class,new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocument>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaLibrary.pMediaDocument p_object)
				{
					return "Added";
				}
			});
			pStringProviders.getDefaultInstance("properties.label.updated",false).addStringProvider(pMediaDocument.class,new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocument>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaLibrary.pMediaDocument p_object)
				{
					return "Updated";
				}
			});
			pStringProviders.getDefaultInstance("properties.label.accessed",false).addStringProvider(pMediaDocument.class,new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocument>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaLibrary.pMediaDocument p_object)
				{
					return "Played";
				}
			});
			pStringProviders.getDefaultInstance("metadata.thumbnail.uri",false).addStringProvider(pMediaDocument.class,new pStringProviders.pStringProvider<pMediaLibrary.pMediaDocument>()
			{
				@Override
				public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pMediaLibrary.pMediaDocument p_object)
				{
					File i_file=p_object.getDefaultThumbnailFile();
					// Objects.toString turns a missing thumbnail into the text "null" rather than
					// a null result.
					return(Objects.toString(i_file!=null?pURIUtil.toURI(i_file):null));
				}
			});
			// The final static map is assigned only here, after all providers are registered, and
			// is filled only for the types in COMPARABLE_STRING_IDS.
			COMPARABLE_STRING_IDS_MAP=new pHashMapUtil.pHashMap_CharSequence<String>();
			for (pMediaUtil.METADATA_TYPE i_type:COMPARABLE_STRING_IDS)
			{
				COMPARABLE_STRING_IDS_MAP.put(i_type.getID(),i_type.getCompID());
				if (i_type.getLibraryName().equals(i_type.getID())==false)
				{
					// When the library name differs from the ID, both map to their own comparison
					// key, so lookups work under either name.
					COMPARABLE_STRING_IDS_MAP.put(i_type.getLibraryName(),i_type.getCompLibraryName());
				}
			}
		}

		/**
		 * The providers registered above read metadata through this list; while it is null they
		 * return "" or null.
		 */
		public pMediaDocumentList m_data_parent_list;
	}
}
