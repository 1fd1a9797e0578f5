package tv.selridor.fwrk.media.library;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{
		private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action
		{
			public pHTTPRequest_Handler_Action_GetMetadata()
			{
			}
			
			private void addSingleArwork(pJSONObjectBuilder i_result, pImageDocument p_doc)
			{
				i_result.addArray("artworks");
				i_result.addArrayObject();
				i_result.addMember("uri", p_doc.toDataURL());
				i_result.closeObject();
				i_result.closeArray();
			}
			
			private void addArtwork(pJSONObjectBuilder i_result, File i_file)
			{
				Object i_artworks = pObjectProviders.getDefaultInstance("metadata.artworks").toObject(i_file);
				
				// Empty arrays and lists are treated as no result. Otherwise an empty "artworks"
				// array would be written and the method would return before trying the
				// single-artwork sources.
				if (i_artworks instanceof Object[] && ((Object[])i_artworks).length < 1)
				{
					i_artworks = null;
				}
				
				if (i_artworks instanceof pSimpleList && ((pSimpleList)i_artworks).size() < 1)
				{
					i_artworks = null;
				}
				
				// Elements that are not image documents are skipped, so the array can still end up
				// empty.
				if (i_artworks instanceof Object[] || i_artworks instanceof pSimpleList)
				{
					i_result.addArray("artworks");
					
					for (Object i_obj : i_artworks instanceof Object[] ? (Object[])i_artworks : ((pSimpleList)i_artworks).getObjectList())
					{
						if (i_obj instanceof pImageDocument)
						{
							i_result.addArrayObject();
							i_result.addMember("uri", ((pImageDocument)i_obj).toDataURL());
							i_result.closeObject();
						}
					}
					
					i_result.closeArray();
					
					return;
				}
				
				Object i_art = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(i_file);
				
				if (i_art != null)
				{
					try
					{
						if (i_art instanceof byte[])
						{
							// The document is built on the media file, and its content is then
							// replaced with the artwork bytes.
							pImageDocument i_doc = new pImageDocument(i_file);
							
							i_doc.setContent((byte[])i_art);
							
							addSingleArwork(i_result, i_doc);
							
							return;
						}
						else if (i_art instanceof InputStream)
						{
							pImageDocument i_doc = new pImageDocument(i_file);
							
							i_doc.setContent(pInputStreamUtil.readBytes((InputStream)i_art));
							
							addSingleArwork(i_result, i_doc);
							
							return;
						}
						else if (i_art instanceof File)
						{
							// A missing artwork file is not an error; it falls through to the
							// library's artwork file.
							if (pUnix.testFileExists((File)i_art))
							{
								pImageDocument i_doc = new pImageDocument(i_file);
								
								i_doc.setContent(pUnix.readFile((File)i_art));
								
								addSingleArwork(i_result, i_doc);
								
								return;
							}
						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						return;
					}
				}
				
				// This is the last source. If it yields nothing, the result gets no "artworks"
				// member at all.
				File i_artf = pMediaLibrary.getArtworkFile(i_file);
				
				if (i_artf != null)
				{
					try
					{
						pImageDocument i_doc = new pImageDocument(i_file);
						
						i_doc.setContent(pUnix.readFile(i_artf));
						
						addSingleArwork(i_result, i_doc);
						
						return;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						return;
					}
				}
			}
			
			/**
			 * The document's value wins over the group's. Only when the stored value is blank and
			 * p_all is set is the string provider consulted.
			 */
			private static String getValue(pMediaUtil.METADATA_TYPE i_type, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, boolean p_all)
			{
				String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_type.getID()) : p_group.getValue(i_type.getID()), "").trim();
				
				if (p_all && !pString.isValid(i_value))
				{
					i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document != null ? p_document : p_group);
					
					if (pString.isValid(i_value))
					{
						i_value = i_value.trim();
					}
				}
				
				return i_value;
			}
			
			private static String getValue(pMediaUtil.METADATA_TYPE i_type, pMediaLibrary.pMediaDocumentGroupGroup p_group, boolean p_all)
			{
				String i_value = pString.valueOf(p_group.getValue(i_type.getID()), "").trim();
				
				if (p_all && !pString.isValid(i_value))
				{
					i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_group);
					
					if (pString.isValid(i_value))
					{
						i_value = i_value.trim();
					}
				}
				
				return i_value;
			}
			
			/**
			 * These keys are written with dots replaced by underscores, e.g.
			 * "metadata.library.owner" becomes "metadata_library_owner".
			 */
			private static final String[] MEDIA_OTHER_KEYS = new String[]{"metadata.library.owner", "metadata.library.private", "metadata.library.title.sort", "create.metadata.group"};
			
			/**
			 * Writes one flat "values" array of alternating name and value entries. Entries with
			 * blank values are left out, and "name" comes first when the group has one.
			 */
			public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, boolean p_all)
			{
				i_result.addArray("values");
				
				if (p_group instanceof pHasName)
				{
					i_result.addArrayValue("name");
					i_result.addArrayValue(((pHasName)p_group).getName());
				}
				
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = null;
					
					switch (i_type)
					{
						// A rating exists only per document and per user, so a group alone never
						// gets one.
						case USER_RATING:
							if (p_document != null)
							{
								i_value = pUserRatings.canonicalize(p_document.getUserRating(p_username));
							}
							break;
							
						// INFO is never taken from a provider, even with p_all.
						case INFO:
							i_value = pString.valueOf(((p_document != null ? p_document.getValue(i_type.getID()) : p_group.getValue(i_type.getID()))), "").trim();
							break;
							
						case COPYRIGHT_PROVIDER:
							i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document != null ? p_document : p_group);
							
							if (pString.isValid(i_value))
							{
								i_value = i_value.trim();
							}
							break;
							
						default:
							i_value = getValue(i_type, p_group, p_document, p_all);
					}
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_type.getUnderscoreID());
						
						// a value equal to the description is sent as a reference to it
						switch (i_type)
						{
							// When the long description differs from the description, control
							// falls through to default and the value itself is written.
							case DESCRIPTION_LONG:
								if (pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_document, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
							default:
								i_result.addArrayValue(i_value);
						}
					}
				}
				
				// This second pass writes the async variants of each type under their own names.
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = pString.valueOf(((p_document != null ? p_document.getValue(i_type.getAsyncID()) : p_group.getValue(i_type.getAsyncID()))), "").trim();
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_type.getAsyncUnderscoreID());
						
						switch (i_type)
						{
							case DESCRIPTION:
								// The reference is used only when the async value is longer than
								// the reference text itself (30 characters), so it never replaces
								// a value shorter than itself. A matching value of 30 characters
								// or fewer is sent in full.
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(i_type, p_group, p_document, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
								i_result.addArrayValue(i_value);
								break;
							// The async long description is checked against the short description
							// first, then against the long one. Either match emits the same
							// reference. If neither matches, control falls through to default and
							// the value is sent as is.
							case DESCRIPTION_LONG:
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_document, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG, p_group, p_document, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
							default:
								i_result.addArrayValue(i_value);
						}
					}
				}
				
				for (String i_key : MEDIA_OTHER_KEYS)
				{
					// Unlike the other values, these are neither trimmed nor defaulted to empty.
					String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_key) : p_group.getValue(i_key), null);
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_key.replace('.', '_'));
						i_result.addArrayValue(i_value);
					}
				}
				
				// "url" is sent only for a document whose resolved file is accepted as a URL file
				// and yields a URL.
				if (p_document != null)
				{
					File i_file = p_document.getResolvedFile();
	
					if (i_file != null && pURLFileDocumentType.getDefaultInstance().accept(i_file))
					{
						URL i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
	
						if (i_url != null)
						{
							i_result.addArrayValue("url");
							i_result.addArrayValue(i_url.toString());
						}
					}
				}
				
				// MNAME_PRES holds pairs: a source key at each even index and its output name at
				// the following odd index. An odd length would read past the end.
				for (int i = 0;i<pMediaLibraryConstants.MNAME_PRES.length;i+=2)
				{
					String i_key = pMediaLibraryConstants.MNAME_PRES[i];
					
					String i_value = Objects.toString(p_document != null ? p_document.getValue(i_key) : p_group.getValue(i_key), "").trim();

					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i+1]);
						i_result.addArrayValue(i_value);
					}
				}
				
				i_result.closeArray();
			}
			
			/**
			 * This variant covers a group of groups. It sends no user rating, and of the other
			 * keys only the sort title and "create.metadata.group".
			 */
			public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroupGroup p_group, boolean p_all)
			{
				i_result.addArray("values");
				
				if (p_group instanceof pHasName)
				{
					i_result.addArrayValue("name");
					i_result.addArrayValue(((pHasName)p_group).getName());
				}
				
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = null;
					
					switch (i_type)
					{
						case USER_RATING:
							break;
							
						case INFO:
							i_value = pString.valueOf(p_group.getValue(i_type.getID()), "").trim();
							break;
							
						case COPYRIGHT_PROVIDER:
							i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_group);
							
							if (pString.isValid(i_value))
							{
								i_value = i_value.trim();
							}
							break;
							
						default:
							i_value = getValue(i_type, p_group, p_all);
					}
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_type.getUnderscoreID());
						
						switch (i_type)
						{
							case DESCRIPTION_LONG:
								if (pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
							default:
								i_result.addArrayValue(i_value);
						}
					}
				}
				
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = pString.valueOf(((p_group.getValue(i_type.getAsyncID()))), "").trim();
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(i_type.getAsyncUnderscoreID());
						
						switch (i_type)
						{
							case DESCRIPTION:
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(i_type, p_group, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
								i_result.addArrayValue(i_value);
								break;
							case DESCRIPTION_LONG:
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
								if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG, p_group, p_all)))
								{
									i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
									break;
								}
							default:
								i_result.addArrayValue(i_value);
						}
					}
				}
				
				String i_value = pString.valueOf(p_group.getValue("metadata.library.title.sort"), "").trim();
				
				if (pString.isValid(i_value))
				{
					i_result.addArrayValue("metadata.library.title.sort".replace('.', '_'));
					i_result.addArrayValue(i_value);
				}

				i_value = pString.valueOf(p_group.getValue("create.metadata.group"), "").trim();

				if (pString.isValid(i_value))
				{
					i_result.addArrayValue("create.metadata.group".replace('.', '_'));
					i_result.addArrayValue(i_value);
				}

				for (int i = 0;i<pMediaLibraryConstants.MNAME_PRES.length;i+=2)
				{
					String i_key = pMediaLibraryConstants.MNAME_PRES[i];
					
					i_value = Objects.toString(p_group.getValue(i_key), "").trim();

					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i+1]);
						i_result.addArrayValue(i_value);
					}
				}
				
				i_result.closeArray();
			}
			
			/**
			 * These are pairs of provider key and output name, read two at a time below.
			 */
			public static final String[] OTHER_KEYS = new String[]{"metadata.orientation.exif", "metadata.orientation.exif".replace('.', '_'),
				"metadata.right.usage.terms", "metadata.right.usage.terms".replace('.', '_')};
			
			/**
			 * Values here come straight from providers on the file, not from stored metadata.
			 */
			public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, File i_sfile, boolean p_all)
			{
				i_result.addArray("values");
				
				for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values())
				{
					String i_value = null;
					Object i_v = null;
					
					// String-valued types use their own provider. Of the other types only
					// IMAGE_DIMENSIONS is written, as separate width and height numbers, e.g.
					// 1920.0 becomes 1920.
					if (i_type.getValueClass().equals(String.class))
					{
						i_value = i_type.getProvider().toString(i_sfile);
						
						if (pString.isValid(i_value))
						{
							i_result.addArrayValue(i_type.getUnderscoreID());
							i_result.addArrayValue(i_value);
						}
					}
					else
					{
						switch (i_type)
						{
							case IMAGE_DIMENSIONS:
								i_v = pObjectProviders.getDefaultInstance(i_type.getID()).toObject(i_sfile);
								
								if (i_v instanceof Dimension)
								{
									i_result.addArrayValue("width");
									i_result.addArrayValue((long)((Dimension)i_v).getWidth());
									i_result.addArrayValue("height");
									i_result.addArrayValue((long)((Dimension)i_v).getHeight());
								}
								break;
								
							default:
						}
					}
				}
				
				int i_len = OTHER_KEYS.length;
				
				for (int i = 0;i<i_len;i+=2)
				{
					String i_key = OTHER_KEYS[i];
					
					String i_value = pStringProviders.getDefaultInstance(i_key, false).toString(i_sfile);
					
					if (pString.isValid(i_value))
					{
						i_result.addArrayValue(OTHER_KEYS[i+1]);
						i_result.addArrayValue(i_value);
					}
				}
				
				i_result.closeArray();
			}

			@Override
			public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable
			{
				return handleAdminOrOwner(p_request, p_group, p_document, p_play);
			}
		}
	}	
}
