/*
 * Searches the media library's object lists for a typed query and returns the matching documents
 * or groups as a pSimpleList. The public search method first reads type: tokens to narrow which
 * list IDs are scanned. It then looks for the first token carrying a known prefix (ext:,
 * file.ext:, provider:, description:, no-description:, or a String metadata type's ID or no-ID
 * prefix) and hands off to the matching private filter; with no such prefix it runs each list's
 * own text search. Each private filter walks the chosen lists in order, skips lists whose ID
 * starts with "playlists.", and tests each document or group according to the list's type. The
 * only shared state is the library passed to the constructor, which every call reads.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Keeps no state between searches apart from the library; every call builds and returns a new
 * result list.
 */
public class pMediaLibrarySearch {
	//-------------------------------------------------------------------------
	/**
	 * The trace prefix.
	 */
	public static final String TRACE_PREFIX = "MediaLibrary";

	/**
	 * The list IDs searched for descriptions.
	 */
	public static final String[] LISTIDS_SEARCH_DESCRIPTION = {
		//--- Music
		"music.artists",
		"music.albums",
		//--- Movies
		"movies.actors",
		"movies.movies",
		"movies.groups",
		//--- Books
		"books.authors",
		"books.medias",
		"books.groups",
		//--- Home videos
		"homevideos.movies",
		//--- Pictures
		"pictures.authors",
		"pictures.medias",
		"pictures.groups",
		"pictures.models",
		//--- Playlists
		"playlists.default",
		"playlists.medias",
		"playlists.groups",
		//--- TV
		"tvshows.seasons",
		"tvshows.medias",
	};

	//-------------------------------------------------------------------------
	/**
	 * The library.
	 */
	private pMediaLibrary m_library;

	/**
	 * The constructor.
	 * @param p_library The library.
	 */
	public pMediaLibrarySearch(final pMediaLibrary p_library) {
		// Searches resolve their list IDs through this library each time they run, rather than
		// keeping list references here.
		m_library=p_library;
	}

	/**
	 * Get the objects with a file extension.
	 * @param i_lids The lists to search into.
	 * @param p_ext The extension without '.'.
	 * @return The result.
	 */
	private pSimpleList searchFileExtension(final String[] i_lids,
	                                        final String p_ext) {
		// Hits are appended list by list, and within a list in the order given by that list's
		// comparator.
		final pSwingUtil.pDefaultSimpleList i_result=new pSwingUtil.pDefaultSimpleList();

		final String i_ext=p_ext;

		//--- Loop on i_ids
		final String[] i_ids;
		// A null selection means the default search IDs are scanned.
		if(i_lids!=null) {
			i_ids=i_lids;
		} else {			
			i_ids=pMediaLibraryConstants.LISTIDS_SEARCH;
		}
		// Lists are scanned in array order, so the result is grouped by list in that same order.
		for(String i_id : i_ids) {
			final pMediaLibrary.pMediaLibrary_ObjectList i_list;
			{
				// The returned list is used without a null check, so every ID passed in is
				// expected to name a list the library holds.
				i_list=m_library.getObjectList(i_id);

				//--- Exclude playlists
				if(i_list.getID().startsWith("playlists.")) {
					// Playlist lists are skipped even when a type: token selected them, so
					// extension hits never come from playlists.
					continue;
				}
			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching file extension ",i_ext," in ",i_id,"...");
			}

			//--- According to i_list instance...
			if(i_list instanceof pMediaLibrary.pMediaDocumentList) {
				// Each document whose file name passes extensionMatches against the requested
				// extension is added itself.
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocument) {
						final File i_file;
						{
							i_file=((pMediaLibrary.pMediaDocument)i_obj).getFile();
						}

						// The extension arrives as typed after the prefix, without a dot; for
						// example the query "ext:mp3" passes "mp3" here.
						if(pFilenameUtil.extensionMatches(i_file.getName(),i_ext)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
				// For group lists the hit is the group, not the document: a group is added when
				// any one of its documents has the extension.
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
						for(Object i_doc : ((pMediaLibrary.pMediaDocumentGroup)i_obj).
						                     getObjectList()) {
							if(i_doc instanceof pMediaLibrary.pMediaDocument) {
								final File i_file;
								{
									i_file=((pMediaLibrary.pMediaDocument)i_doc).getFile();
								}
		
								if(pFilenameUtil.extensionMatches(i_file.getName(),i_ext)) {
									i_result.addElement(i_obj);
									// Stopping at the first matching document adds a group once
									// even when several of its files share the extension.
									break;
								}
							}
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList) {

			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching file extension ",i_ext," in ",i_id,"... Done.");
			}
		}

		return i_result;
	}

	/**
	 * Get the objects with a provider.
	 * @param i_lids The lists to search into.
	 * @param p_provider The provider.
	 * @return The result.
	 */
	private pSimpleList searchProvider(final String[] i_lids,
	                                   final String p_provider) {
		final String i_provider=p_provider;

		final pSwingUtil.pDefaultSimpleList i_result=new pSwingUtil.pDefaultSimpleList();

		//--- Loop on i_ids
		final String[] i_ids;
		if(i_lids!=null) {
			i_ids=i_lids;
		} else {			
			i_ids=pMediaLibraryConstants.LISTIDS_SEARCH;
		}
		for(String i_id : i_ids) {
			final pMediaLibrary.pMediaLibrary_ObjectList i_list;
			{
				i_list=m_library.getObjectList(i_id);

				//--- Exclude playlists
				if(i_list.getID().startsWith("playlists.")) {
					continue;
				}
			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching provider ",i_provider," in ",i_id,"...");
			}

			//--- According to i_list instance...
			if(i_list instanceof pMediaLibrary.pMediaDocumentList) {

			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
				// Provider matches are taken from group lists, so the objects returned here are
				// groups.
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocumentGroup) {						
						final String i_values;
						{
							// The group's provider text comes from the default string provider
							// registered as "metadata.provider", and may hold several entries
							// separated by '|'.
							i_values=pStringProviders.getDefaultInstance("metadata.provider",false).toString(i_obj);
						}

						// A group is kept when listContainsIgnoreCase finds the requested provider
						// among the '|' separated entries.
						if(pStringTrimTokenizer.listContainsIgnoreCase(i_values,'|',i_provider)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList) {

			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching provider ",i_provider," in ",i_id,"... Done.");
			}
		}

		return i_result;
	}

	/**
	 * Get the objects with a value.
	 * @param i_lids The lists to search into.
	 * @param p_id The property ID.
	 * @param p_value The value.
	 * @return The result.
	 */
	private pSimpleList searchValue(final String[] i_lids,
	                                final String p_id,
	                                final String p_value) {
		final String i_ext=p_value;

		final pSwingUtil.pDefaultSimpleList i_result=new pSwingUtil.pDefaultSimpleList();

		//--- Empty value ?
		final boolean i_empty=!pString.isValid(i_ext);

		//--- Loop on i_ids
		final String[] i_ids;
		if(i_lids!=null) {
			i_ids=i_lids;
		} else {			
			i_ids=pMediaLibraryConstants.LISTIDS_SEARCH;
		}
		for(String i_id : i_ids) {
			final pMediaLibrary.pMediaLibrary_ObjectList i_list;
			{
				i_list=m_library.getObjectList(i_id);

				//--- Exclude playlists
				if(i_list.getID().startsWith("playlists.")) {
					continue;
				}
			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching ",i_ext," in ",i_id,"...");
			}

			//--- According to i_list instance...
			if(i_list instanceof pMediaLibrary.pMediaDocumentList) {
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocument) {
						// The property is read by the metadata type's ID passed in from search().
						final String i_value=((pMediaLibrary.pMediaDocument)i_obj).getProperty(p_id);
						
						// An empty query value makes this a presence test: every object whose
						// property passes pString.isValid is kept, whatever its content, and
						// continue skips the equality test.
						if(i_empty) {
							if(pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						// Otherwise the stored value must equal the query under pString.equals;
						// search() trims the query, but the stored value is compared as read.
						if(pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
						// Groups carry their own properties and are matched by the same two rules
						// as documents.
						final String i_value=((pMediaLibrary.pMediaDocumentGroup)i_obj).getProperty(p_id);
						
						if(i_empty) {
							if(pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						if(pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList) {

			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching ",i_ext," in ",i_id,"... Done.");
			}
		}

		return i_result;
	}

	/**
	 * Get the objects with a given description.
	 * @param i_lids The lists to search into.
	 * @param p_description The description.
	 * @return The result.
	 */
	private pSimpleList searchDescription(final String[] i_lids,
	                                      final String p_description) {
		final pSwingUtil.pDefaultSimpleList i_result=new pSwingUtil.pDefaultSimpleList();

		final String i_ext=p_description;

		//--- Empty value ?
		final boolean i_empty=!pString.isValid(i_ext);

		//--- Loop on i_ids
		final String[] i_ids;
		if(i_lids!=null) {
			i_ids=i_lids;
		} else {			
			i_ids=pMediaLibraryConstants.LISTIDS_SEARCH;
		}
		for(String i_id : i_ids) {
			final pMediaLibrary.pMediaLibrary_ObjectList i_list;
			{
				i_list=m_library.getObjectList(i_id);

				//--- Exclude playlists
				if(i_list.getID().startsWith("playlists.")) {
					continue;
				}
			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching description ",i_ext," in ",i_id,"...");
			}

			//--- According to i_list instance...
			if(i_list instanceof pMediaLibrary.pMediaDocumentList) {
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocument) {
						final String i_value;
						{
							final pStringProviders.pMainStringProvider i_prov;
							{
								// The description comes from the DESCRIPTION metadata type's
								// provider, cast to pMainStringProvider, rather than from
								// getProperty.
								i_prov=(pStringProviders.pMainStringProvider)pMediaUtil.METADATA_TYPE.DESCRIPTION.getProvider();
							}

							i_value=pString.valueOf(i_prov.toString(i_obj),null);
						}

						// Same two modes as the property search: an empty query keeps objects with
						// any description, otherwise the description must match exactly.
						if(i_empty) {
							if(pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						// The query text here is the rest of the token after "description:", taken
						// without trimming.
						if(pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
						final String i_value;
						{
							final pStringProviders.pMainStringProvider i_prov;
							{
								// Group descriptions come from the same provider as document
								// descriptions, so both list types are matched the same way.
								i_prov=(pStringProviders.pMainStringProvider)pMediaUtil.METADATA_TYPE.DESCRIPTION.getProvider();
							}

							i_value=pString.valueOf(i_prov.toString(i_obj),null);
						}

						if(i_empty) {
							if(pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						if(pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList) {

			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching description ",i_ext," in ",i_id,"... Done.");
			}
		}

		return i_result;
	}

	/**
	 * Get the objects with no description.
	 * @param i_lids The lists to search into.
	 * @param p_description The description.
	 * @return The result.
	 */
	private pSimpleList searchNoDescription(final String[] i_lids,
	                                        final String p_description) {
		final pSwingUtil.pDefaultSimpleList i_result=new pSwingUtil.pDefaultSimpleList();

		final String i_ext=p_description;

		//--- Empty value ?
		final boolean i_empty=!pString.isValid(i_ext);

		//--- Loop on i_ids
		final String[] i_ids;
		if(i_lids!=null) {
			i_ids=i_lids;
		} else {			
			i_ids=pMediaLibraryConstants.LISTIDS_SEARCH;
		}
		for(String i_id : i_ids) {
			final pMediaLibrary.pMediaLibrary_ObjectList i_list;
			{
				i_list=m_library.getObjectList(i_id);

				//--- Exclude playlists
				if(i_list.getID().startsWith("playlists.")) {
					continue;
				}
			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching description ",i_ext," in ",i_id,"...");
			}

			//--- According to i_list instance...
			if(i_list instanceof pMediaLibrary.pMediaDocumentList) {
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocument) {
						final String i_value;
						{
							final pStringProviders.pMainStringProvider i_prov;
							{
								i_prov=(pStringProviders.pMainStringProvider)pMediaUtil.METADATA_TYPE.DESCRIPTION.getProvider();
							}

							i_value=pString.valueOf(i_prov.toString(i_obj),null);
						}

						// Inverse of the description filter: an empty query keeps objects whose
						// description fails pString.isValid, so a bare "no-description:" lists
						// undescribed items.
						if(i_empty) {
							if(!pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						// With a value, each object whose description differs from it is kept, the
						// opposite of what the description filter keeps for that value.
						if(!pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
						final String i_value;
						{
							// Groups use the same provider and the same inverse rules as
							// documents.
							final pStringProviders.pMainStringProvider i_prov=(pStringProviders.pMainStringProvider)pMediaUtil.METADATA_TYPE.DESCRIPTION.getProvider();
							{
								i_value=pString.valueOf(i_prov.toString(i_obj),null);
							}
						}

						if(i_empty) {
							if(!pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						if(!pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList) {

			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching description ",i_ext," in ",i_id,"... Done.");
			}
		}

		return i_result;
	}

	/**
	 * Get the objects with no value.
	 * @param i_lids The lists to search into.
	 * @param p_id The property ID.
	 * @param p_value The value.
	 * @return The result.
	 */
	private pSimpleList searchNoValue(final String[] i_lids,
	                                  final String p_id,
	                                  final String p_value) {
		final pSwingUtil.pDefaultSimpleList i_result=new pSwingUtil.pDefaultSimpleList();

		final String i_ext=p_value;

		//--- Empty value ?
		final boolean i_empty=!pString.isValid(i_ext);

		//--- Loop on i_ids
		final String[] i_ids;
		if(i_lids!=null) {
			i_ids=i_lids;
		} else {			
			i_ids=pMediaLibraryConstants.LISTIDS_SEARCH;
		}
		for(String i_id : i_ids) {
			final pMediaLibrary.pMediaLibrary_ObjectList i_list;
			{
				i_list=m_library.getObjectList(i_id);

				//--- Exclude playlists
				if(i_list.getID().startsWith("playlists.")) {
					continue;
				}
			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching ",i_ext," in ",i_id,"...");
			}

			//--- According to i_list instance...
			if(i_list instanceof pMediaLibrary.pMediaDocumentList) {
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocument) {
						final String i_value=((pMediaLibrary.pMediaDocument)i_obj).getProperty(p_id);

						// Inverse of the property filter: an empty query keeps objects whose
						// property fails pString.isValid, otherwise objects whose property differs
						// from the query.
						if(i_empty) {
							if(!pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						if(!pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
						final String i_value=((pMediaLibrary.pMediaDocumentGroup)i_obj).getProperty(p_id);

						if(i_empty) {
							if(!pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						if(!pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			} else
			if(i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList) {
				// Unlike the other filters, this one also tests group-of-group lists, reading the
				// property from each pMediaDocumentGroupGroup under the same two rules.
				for(Object i_obj : i_list.getList().
				                          getObjectList(i_list.getListComparator())) {
					if(i_obj instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
						final String i_value=((pMediaLibrary.pMediaDocumentGroupGroup)i_obj).getProperty(p_id);

						if(i_empty) {
							if(!pString.isValid(i_value)) {
								i_result.addElement(i_obj);
							}

							continue;
						}

						if(!pString.equals(i_ext,i_value)) {
							i_result.addElement(i_obj);
						}
					}
				}
			}

			//--- Trace
			if(pStaticTraceImpl.isInfoEnabled()) {
				pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching ",i_ext," in ",i_id,"... Done.");
			}
		}

		return i_result;
	}

	/**
	 * Get the objects from the text.
	 * @param p_text The text.
	 * @return The result.
	 */
	public pSimpleList search(final pString.pTextMatch p_text) {
		// The query is scanned in several passes below; each pass takes a new state array from
		// nextSubstringData, so it restarts at the first token.
		final String i_text=p_text.getString();

		//--- Types
		final String[] i_lids;
		{
			// With no recognised type: token, the default search IDs stay selected.
			String[] i_lids_tmp=pMediaLibraryConstants.LISTIDS_SEARCH;

			int i_types=0;

			final int[] i_data;
			{
				// After each nextSubstring call, entries 1 and 2 of this array hold the current
				// token's start and end, which the prefix tests and substring calls read.
				i_data=pStringTrimTokenizer.nextSubstringData();
			}

			//--- Pass #1: get size
			while(pStringTrimTokenizer.nextSubstring(i_text,' ',i_data)) {
				// Pass one only counts type:<id> tokens whose id equals an entry of LISTIDS, so
				// the array below can be sized exactly; unknown ids are ignored.
				if(pString.startsWith(i_text,i_data[1],i_data[2],"type:")) {
					for(String i_type : pMediaLibraryConstants.LISTIDS) {
						if(pString.equals(i_text,i_data[1]+"type:".length(),i_data[2],i_type)) {
							i_types++;
						}
					}
				}
			}

			//--- Pass #2: get types
			if(i_types>0) {
				// Pass two repeats the same tests in the same order and so fills exactly i_types
				// slots; for example "type:music.albums jazz type:movies.movies" yields those two
				// IDs in query order, if both appear in LISTIDS.
				i_lids_tmp=new String[i_types];

				int i_type_pos=0;

				final int[] i_data1;
				{
					i_data1=pStringTrimTokenizer.nextSubstringData();
				}

				while(pStringTrimTokenizer.nextSubstring(i_text,' ',i_data1)) {
					if(pString.startsWith(i_text,i_data1[1],i_data1[2],"type:")) {
						for(String i_type : pMediaLibraryConstants.LISTIDS) {
							if(pString.equals(i_text,i_data1[1]+"type:".length(),i_data1[2],i_type)) {
								i_lids_tmp[i_type_pos]=i_type;

								i_type_pos++;
							}
						}
					}
				}
			}

			i_lids=i_lids_tmp;
		}

		//--- ext:file-extension
		{
			final int[] i_data1;
			{
				i_data1=pStringTrimTokenizer.nextSubstringData();
			}

			// The prefixes are tried in a fixed order across the whole query: the first ext: token
			// wins even if a provider: or description: token comes before it, and at most one
			// filter runs per query.
			while(pStringTrimTokenizer.nextSubstring(i_text,' ',i_data1)) {
				if(pString.startsWith(i_text,i_data1[1],i_data1[2],"ext:")) {
					// The extension is the rest of the token after "ext:", not trimmed; type:
					// tokens stay in the text but only choose the lists.
					final String i_ext=i_text.substring(i_data1[1]+"ext:".length(),i_data1[2]);

					//--- Search
					return searchFileExtension(i_lids,i_ext);
				}
			}
		}

		//--- file.ext:file-extension
		{
			final int[] i_data1;
			{
				i_data1=pStringTrimTokenizer.nextSubstringData();
			}

			while(pStringTrimTokenizer.nextSubstring(i_text,' ',i_data1)) {
				if(pString.startsWith(i_text,i_data1[1],i_data1[2],"file.ext:")) {
					// file.ext: reaches the same filter as ext:, but needs its own pass because
					// its tokens do not begin with "ext:".
					final String i_ext=i_text.substring(i_data1[1]+"file.ext:".length(),i_data1[2]);

					//--- Search
					return searchFileExtension(i_lids,i_ext);
				}
			}
		}

		//--- provider:provider
		{
			final int[] i_data1;
			{
				i_data1=pStringTrimTokenizer.nextSubstringData();
			}

			while(pStringTrimTokenizer.nextSubstring(i_text,' ',i_data1)) {
				if(pString.startsWith(i_text,i_data1[1],i_data1[2],"provider:")) {
					// The provider name is the untrimmed rest of the token after "provider:".
					final String i_ext=i_text.substring(i_data1[1]+"provider:".length(),i_data1[2]);

					//--- Search
					return searchProvider(i_lids,i_ext);
				}
			}
		}

		//--- description:description and no-description:description
		{
			final int[] i_data1;
			{
				i_data1=pStringTrimTokenizer.nextSubstringData();
			}

			while(pStringTrimTokenizer.nextSubstring(i_text,' ',i_data1)) {
				// Both description forms share one pass, so whichever appears first in the query
				// is used; a "no-description:" token does not start with "description:", so the
				// two tests cannot confuse each other.
				if(pString.startsWith(i_text,i_data1[1],i_data1[2],"description:")) {
					final String i_ext=i_text.substring(i_data1[1]+"description:".length(),i_data1[2]);

					//--- Search
					return searchDescription(i_lids,i_ext);
				}

				if(pString.startsWith(i_text,i_data1[1],i_data1[2],"no-description:")) {
					final String i_ext=i_text.substring(i_data1[1]+"no-description:".length(),i_data1[2]);

					//--- Search
					return searchNoDescription(i_lids,i_ext);
				}
			}
		}

		//--- *:value
		{
			final int[] i_data1;
			{
				i_data1=pStringTrimTokenizer.nextSubstringData();
			}

			while(pStringTrimTokenizer.nextSubstring(i_text,' ',i_data1)) {
				// For each token, every metadata type is tried in declaration order; only types
				// whose value class is String take part, since the filters compare strings.
				for(pMediaUtil.METADATA_TYPE p_type : pMediaUtil.METADATA_TYPE.values()) {
					//--- Get String type only
					if(!p_type.getValueClass().equals(String.class)) {
						continue;
					}

					//--- no-id:value
					if(pString.startsWith(i_text,i_data1[1],i_data1[2],p_type.getNoIDColon())) {
						// This value is trimmed with trimSubstring, unlike the ext:, provider: and
						// description: values, which are plain substrings.
						final String i_ext=pSubString.trimSubstring(i_text,i_data1[1]+p_type.getNoIDColon().length(),i_data1[2]);

						//--- Search
						return searchNoValue(i_lids,p_type.getID(),i_ext);
					}

					//--- id:value
					if(pString.startsWith(i_text,i_data1[1],i_data1[2],p_type.getIDColon())) {
						final String i_ext=pSubString.trimSubstring(i_text,i_data1[1]+p_type.getIDColon().length(),i_data1[2]);

						//--- Search
						return searchValue(i_lids,p_type.getID(),i_ext);
					}
				}
			}
		}

		//--- No prefix above
		{
			//--- Result list
			final pSwingUtil.pDefaultSimpleList i_result=new pSwingUtil.pDefaultSimpleList();

			//--- Results
			final List<String> i_results=new ArrayList<String>();

			//--- Matches
			final List<pString.pTextMatch.pMatch> p_matches=new ArrayList<pString.pTextMatch.pMatch>();

			// The comparison match is built from the query's searchText with the literal "dummy"
			// as its first argument, and is passed to every list search.
			final pString.pTextMatch i_compare=new pString.pTextMatch("dummy",p_text.searchText());

			final String[] i_ids;
			if(i_lids!=null) {
				i_ids=i_lids;
			} else {			
				i_ids=pMediaLibraryConstants.LISTIDS_SEARCH;
			}
			for(String i_id : i_ids) {
				final pMediaLibrary.pMediaLibrary_ObjectList i_list;
				{
					// Unlike the prefixed filters, this plain text search does not skip playlist
					// lists.
					i_list=m_library.getObjectList(i_id);
				}

				//--- Trace
				if(pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching ",p_text.getString()," in ",i_id,"...");
				}

				//--- According to i_list instance...
				if(i_list instanceof pMediaLibrary.pMediaDocumentList) {
					final List<String> i_ids1;
					{
						// Each list search receives the same i_results and p_matches lists,
						// created once above, so any entries one list adds stay visible to the
						// searches of later lists; only the returned IDs are turned into results.
						i_ids1=((pMediaLibrary.pMediaDocumentList)i_list).search(p_text,i_compare,i_results,p_matches);
					}

					final int i_len=i_ids1.size();
					for(int i1=0;i1<i_len;i1++) {
						final String i_gid=i_ids1.get(i1);

						// Document lists resolve IDs with get and group lists with getByID;
						// objects are added in the order the list's search returned their IDs.
						i_result.addElement(((pMediaLibrary.pMediaDocumentList)i_list).get(i_gid));
					}
				} else
				if(i_list instanceof pMediaLibrary.pMediaDocumentGroupList) {
					final List<String> i_ids1;
					{
						i_ids1=((pMediaLibrary.pMediaDocumentGroupList)i_list).search(p_text,i_compare,i_results,p_matches);
					}

					final int i_len=i_ids1.size();
					for(int i1=0;i1<i_len;i1++) {
						final String i_gid=i_ids1.get(i1);

						i_result.addElement(((pMediaLibrary.pMediaDocumentGroupList)i_list).getByID(i_gid));
					}
				} else
				if(i_list instanceof pMediaLibrary.pMediaDocumentGroupGroupList) {
					final List<String> i_ids1;
					{
						i_ids1=((pMediaLibrary.pMediaDocumentGroupGroupList)i_list).search(p_text,i_compare,i_results,p_matches);
					}

					final int i_len=i_ids1.size();
					for(int i1=0;i1<i_len;i1++) {
						final String i_gid=i_ids1.get(i1);

						// Group-of-group hits are resolved by getByID on the same list that
						// returned their IDs.
						i_result.addElement(((pMediaLibrary.pMediaDocumentGroupGroupList)i_list).getByID(i_gid));
					}
				}

				//--- Trace
				if(pStaticTraceImpl.isInfoEnabled()) {
					pStaticTraceImpl.info(TRACE_PREFIX  ,"Searching ",p_text.getString()," in ",i_id,"... Done.");
				}
			}

			// The results of all scanned lists are returned together, in list order.
			return i_result;
		}
	}
}
