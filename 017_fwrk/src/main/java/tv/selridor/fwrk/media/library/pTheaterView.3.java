/*
 * Builds the HTML pages for a media group or a single media document by filling a variable map and
 * passing it to an XML-to-HTML transformer with a chosen template. Each createXmlView picks a
 * template name first: a variable, the request's "template" parameter, or a name built from the
 * list id. It then creates a filter for the session and a pHashMap tied to the transformer. For
 * groups it adds a child list shaped by the group's type, then recommendations, then renders.
 * Failures are logged and yield null, and renders slower than 5 ms are logged at debug level.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import tv.selridor.fwrk.media.library.data.pBooks_Author;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMusic_Album;
import tv.selridor.fwrk.media.library.data.pPictures_Author;
import tv.selridor.fwrk.media.library.data.pPictures_Model;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_ContinueWatching;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_RecentlyPlayed;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist_TopRated;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Season;
import tv.selridor.fwrk.media.library.util.pMediaLibraryUtil;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pHTTPMessage_RequestUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pObject;

public class pTheaterView implements pObject.pCanDispose {

    /**
     * Puts the season's episodes under "metadata.episodes", with matching ".count" and ".empty"
     * keys, using the ascending comparator order. With several episodes, only the first episode
     * with a given number is kept, and later duplicates are dropped.
     */
    private void createEpisodeList(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pFilter p_filter, pHashMap i_dmap, pTVShows_Season p_group) {
        final List<Object> i_eps = p_group.getObjectList(pTVShows_Season.COMPARATOR_ASCENDING);
        final int i_len = i_eps.size();
        // Switching on the size lets the common empty and single-episode cases skip the duplicate
        // set. The single case checks only the filter, not the type of the element.
        switch(i_len) {
          case 0:
            i_dmap.put("metadata.episodes", pTVShows_Episode.OBJECTS_EMPTY_LIST);
            i_dmap.put("metadata.episodes.count", 0);
            i_dmap.put("metadata.episodes.empty", true);
            break;
          case 1:
            // This break leaves the whole switch, so a rejected single episode yields the same
            // empty result as case 0.
            if (p_filter != null && !p_filter.accept(i_eps.get(0))) {
                i_dmap.put("metadata.episodes", pTVShows_Episode.OBJECTS_EMPTY_LIST);
                i_dmap.put("metadata.episodes.count", 0);
                i_dmap.put("metadata.episodes.empty", true);
                break;
            }
            i_dmap.put("metadata.episodes", i_eps);
            i_dmap.put("metadata.episodes.count", i_eps.size());
            i_dmap.put("metadata.episodes.empty", i_eps.size() < 1);
            break;
          default:
            final ArrayList<pTVShows_Episode> i_episodes = new ArrayList<pTVShows_Episode>(i_len);
            // skip episodes whose number was already listed
            final HashSet<String> i_episode_numbers = new HashSet<String>(i_len);
            for(int i=0; i<i_len; i++) {
                final Object i_object = i_eps.get(i);
                // Objects that are not episodes are skipped silently and are not counted.
                if (!(i_object instanceof pTVShows_Episode))
                    continue;
                final pTVShows_Episode i_episode = (pTVShows_Episode)i_object;
                if (p_filter == null || p_filter.accept(i_episode)) {
                    // The episode number comes from the default string provider for
                    // "metadata.tv.episode". An episode without a valid number is always added and
                    // is never tested for duplicates.
                    String i_episode_number = pStringProviders.getDefaultInstance("metadata.tv.episode", false).toString(i_episode);
                    if (pString.isValid(i_episode_number)) {
                        // The number is parsed as base 10 with -1 as the fallback, so "03" and "3"
                        // both normalize to "3" and count as the same episode. A value that does
                        // not parse is compared as its raw text.
                        int ep = pIntegerUtil.parseInt(i_episode_number, 0, i_episode_number.length(), 10, -1);
                        if (ep != -1)
                            i_episode_number = pString.toString(ep);
                        if (i_episode_numbers.contains(i_episode_number))
                            continue;
                        i_episode_numbers.add(i_episode_number);
                    }
                    i_episodes.add(i_episode);
                }
            }
            i_dmap.put("metadata.episodes", i_episodes);
            i_dmap.put("metadata.episodes.count", i_episodes.size());
            i_dmap.put("metadata.episodes.empty", i_episodes.size() < 1);
            break;
        }
    }

    /**
     * (Re)Create the HTML view for the given pMediaDocumentGroup.
     */
    public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary.pMediaDocumentGroup p_group, List<? extends Map<CharSequence, Object>> p_variables) {
        // The precedence is: the validated "template" query parameter, otherwise
        // "view-group.<listID>.xml". The playlist checks below can then override either choice.
        String i_template = getTemplateParameter(p_request);
        if (i_template == null)
            i_template = pStringUtil.concat("view-group.", p_group.getListID(), ".xml");
        // The three specific playlist types are tested before the general pPlaylists_Playlist
        // branch, so any object matching both gets the specific template. These overrides also
        // replace a template given in the request.
        if (p_group instanceof pPlaylists_Playlist_ContinueWatching)
            i_template = "view-group.continuewatching.xml";
        else if (p_group instanceof pPlaylists_Playlist_RecentlyPlayed)
            i_template = "view-group.recentlyplayed.xml";
        else if (p_group instanceof pPlaylists_Playlist_TopRated)
            i_template = "view-group.toprated.xml";
        else if (p_group instanceof pPlaylists_Playlist) {
            // Only the playlist names "Access" and "Deny" change the template. Any other name
            // keeps the template chosen above.
            switch(p_group.getName()) {
              case "Access":
                i_template = "view-group.allow.xml";
                break;
              case "Deny":
                i_template = "view-group.deny.xml";
                break;
            }
        }
        final long i_now = System.currentTimeMillis();
        try {

            pHTMLUtil.pStringBuilder i_content = null;
            final pFilter i_filter = getFilter(p_session, p_group.getMediaLibrary());
            final pMyXmlToJava i_transformer = new pMyXmlToJava(p_request);
            // The capacity is the caller's map count plus one, for i_dmap.
            final ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<Map<CharSequence, Object>>(p_variables != null ? (p_variables.size() + 1) : 1);
            final pHashMap i_dmap = new pHashMap(i_transformer, p_group, i_filter);
            if (p_session != null) {
                i_dmap.m_data_user = p_session.getRegisteredUser();
                i_dmap.m_data_session = p_session;
            }
            // i_dmap is added ahead of the caller's variable maps. addVariables then appends those
            // maps after it.
            i_variables.add(i_dmap);
            addVariables(i_variables, p_variables);

            // Only the first matching branch runs. Each branch fills "metadata.children" (or
            // "metadata.episodes" for seasons) together with its count and empty flags.
            if (p_group instanceof pTVShows_Season)
                createEpisodeList(p_request, p_session, i_filter, i_dmap, (pTVShows_Season)p_group);
            else if (p_group instanceof pMusic_Album) {
                final ArrayList<Object> i_episodes = new ArrayList<Object>();
                // Album items are ordered by the ascending TRACK comparator. Null entries and
                // entries the filter rejects are dropped.
                for(Object i_object : p_group.getObjectList(pMediaUtil.METADATA_TYPE.TRACK.getComparator(true))) {
                    if (i_object == null) continue;
                    if (i_filter != null && !i_filter.accept(i_object)) continue;
                    i_episodes.add(i_object);
                }
                i_dmap.put("metadata.children", i_episodes);
                i_dmap.put("metadata.children.count", i_episodes.size());
                i_dmap.put("metadata.children.empty", i_episodes.size() < 1);

                Object i_artist_name = p_group.getValue("metadata.artist");
                if (i_artist_name != null) {
                    // The artist group is found in "music.artists" by the album's
                    // "metadata.artist" text. "metadata.artist.id" is set only when that lookup
                    // succeeds.
                    pMediaLibrary.pMediaDocumentGroupGroup i_artist = p_group.getMediaLibrary().getMediaDocumentGroupGroup("music.artists", i_artist_name.toString());
                    if (i_artist != null) i_dmap.put("metadata.artist.id", i_artist.getID());
                }
            }
            else if (p_group instanceof pBooks_Author) {
                final pMediaLibrary i_library = p_group.getMediaLibrary();
                List<Object> i_objs = getList(p_session, i_filter, (pBooks_Author)p_group);
                i_dmap.put("metadata.children", i_objs);
                i_dmap.put("metadata.children.count", i_objs.size());
                i_dmap.put("metadata.children.empty", i_objs.isEmpty());
                // When enabled for the library, the pictures author with the same group key is
                // linked as a second list. The list keys and the "children2-lid"/"children2-id"
                // keys are set whenever that group exists. "metadata.children2" is set to "true"
                // only when the list is non-empty.
                if (pMediaLibraryUtil.listPicturesAuthorsEnabled(i_library)) {
                    final pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("pictures.authors", ((pBooks_Author)p_group).getGroupKey());
                    if (i_group != null) {
                        i_objs = getList(p_session, i_filter, i_group);
                        i_dmap.put("metadata.children2.list", i_objs);
                        i_dmap.put("metadata.children2.list.count", i_objs.size());
                        i_dmap.put("metadata.children2.list.empty", i_objs.isEmpty());
                        if (i_objs.size() > 0)
                            i_dmap.put("metadata.children2", "true");
                        i_dmap.put("children2-lid", i_group.getListID());
                        i_dmap.put("children2-id", i_group.getID());
                    }
                }
            }
            else if (p_group instanceof pPictures_Author) {
                final pMediaLibrary i_library = p_group.getMediaLibrary();
                List<Object> i_objs = getList(p_session, i_filter, (pPictures_Author)p_group);
                i_dmap.put("metadata.children", i_objs);
                i_dmap.put("metadata.children.count", i_objs.size());
                i_dmap.put("metadata.children.empty", i_objs.isEmpty());
                // This mirrors the books-author branch in reverse: a pictures author is linked to
                // the books author with the same group key, under the same children2 keys.
                if (pMediaLibraryUtil.listBooksAuthorsEnabled(i_library)) {
                    final pMediaLibrary.pMediaDocumentGroup i_group = i_library.getMediaDocumentGroup("books.authors", ((pPictures_Author)p_group).getGroupKey());
                    if (i_group != null) {
                        i_objs = getList(p_session, i_filter, i_group);
                        i_dmap.put("metadata.children2.list", i_objs);
                        i_dmap.put("metadata.children2.list.count", i_objs.size());
                        i_dmap.put("metadata.children2.list.empty", i_objs.isEmpty());
                        if (i_objs.size() > 0)
                            i_dmap.put("metadata.children2", "true");
                        i_dmap.put("children2-lid", i_group.getListID());
                        i_dmap.put("children2-id", i_group.getID());
                    }
                }
            }
            else if (p_group instanceof pPictures_Model) {
                final pMediaLibrary i_library = p_group.getMediaLibrary();
                List<Object> i_objs = getList(p_session, i_filter, (pPictures_Model)p_group);
                i_dmap.put("metadata.children", i_objs);
                i_dmap.put("metadata.children.count", i_objs.size());
                i_dmap.put("metadata.children.empty", i_objs.isEmpty());
                if (pMediaLibraryUtil.listMoviesActorsEnabled(i_library)) {
                    // Movie actors are looked up by the name of the model's group key, not by the
                    // key itself. The result fills the children2 keys in the same way as the
                    // author branches.
                    final pMediaLibrary.pMediaDocumentGroupGroup i_ggroup = i_library.getMediaDocumentGroupGroup("movies.actors", ((pPictures_Model)p_group).getGroupKey().getName());
                    if (i_ggroup != null) {
                        i_objs = getList(p_session, i_filter, i_ggroup);
                        i_dmap.put("metadata.children2.list", i_objs);
                        i_dmap.put("metadata.children2.list.count", i_objs.size());
                        i_dmap.put("metadata.children2.list.empty", i_objs.isEmpty());
                        if (i_objs.size() > 0)
                            i_dmap.put("metadata.children2", "true");
                        i_dmap.put("children2-lid", i_ggroup.getListID());
                        i_dmap.put("children2-id", i_ggroup.getID());
                    }
                }
            }
            else if (pMediaLibraryHTTPViewer.showContainers(p_group)) {
                final ArrayList<Object> i_objs = new ArrayList<Object>(p_group.size());
                // Grouping by container is on unless the request sets "groupByContainer" to false.
                final boolean i_groupByContainer = pHTTPMessage_RequestUtil.getBoolean(p_request, "groupByContainer", true);
                // Picture folders and book media are listed as themselves once each, and may then
                // collapse into their container. Any other document is replaced by its "container"
                // group, listed once. Objects that are not documents are ignored.
                for(Object i_doc : p_group.getObjectList(p_group.getListComparator())) {
                    if (i_doc instanceof pMediaLibrary.pMediaDocument) {
                        if (i_doc instanceof pPictures_PictureFolder) {
                            // The contains check runs in linear time. It also stops a document
                            // that is already present from triggering container grouping a second
                            // time.
                            if (!i_objs.contains(i_doc)) {
                                i_objs.add(i_doc);
                                if (i_groupByContainer)
                                    groupByContainer(i_objs, i_doc);
                            }
                            continue;
                        }
                        if (i_doc instanceof pBooks_Media) {
                            if (!i_objs.contains(i_doc)) {
                                i_objs.add(i_doc);
                                if (i_groupByContainer)
                                    groupByContainer(i_objs, i_doc);
                            }
                            continue;
                        }
                        Object i_container = ((pMediaLibrary.pMediaDocument)i_doc).getValue("container");
                        if (i_container instanceof pMediaLibrary.pMediaDocumentGroup) {
                            if (!i_objs.contains(i_container))
                                i_objs.add(i_container);
                        }
                    }
                }
                i_dmap.put("metadata.children", i_objs);
                i_dmap.put("metadata.children.count", i_objs.size());
                i_dmap.put("metadata.children.empty", i_objs.isEmpty());
            }
            else {
                // If the filter rejects the group itself, the children stay the shared empty list.
                List<Object> i_objs = pObject.OBJECT_EMPTY_LIST;
                final pFastListUnion i_list = new pFastListUnion();
                i_list.addFilter(i_filter);
                if (i_list.accept(p_group)) {
                    // When the library has a root group for this list id, the group's own objects
                    // and its children are merged and sorted by the list comparator. Otherwise
                    // only the group's objects are used. A null comparator skips sorting when the
                    // group reports its list as already sorted.
                    final pMediaLibrary.pMediaDocumentGroup i_group_root = p_group.getMediaLibrary().getRootGroup(p_group.getListID());
                    if (i_group_root != null) {
                        i_list.addList(p_group);
                        i_list.addList(p_group.getChildren());
                        i_objs = i_list.getObjectArrayList(p_group.getListComparator());
                    }
                    else {
                        i_list.addList(p_group);
                        if (p_group.isObjectListSorted())
                            i_objs = i_list.getObjectArrayList(null);
                        else
                            i_objs = i_list.getObjectArrayList(p_group.getListComparator());
                    }
                }
                i_dmap.put("metadata.children", i_objs);
                i_dmap.put("metadata.children.count", i_objs.size());
                i_dmap.put("metadata.children.empty", i_objs.isEmpty());
            }
            // Recommendations require a session, because addRecommendations reads the registered
            // user.
            if (p_session != null)
                addRecommendations(p_request, p_session, p_group, i_dmap);
            // The variables are set only after every put into i_dmap, so the template sees the
            // finished map.
            i_transformer.setVariables(i_variables);

            {
                // a template dedicated to this group's name takes precedence
                String i_tname = pStringUtil.concat("view-group.", p_group.getListID(), "-", p_group.getName(), ".xml");
                final File i_tfile = getTemplate(i_tname);
                if (i_tfile != null && i_tfile.exists())
                    i_content = i_transformer.createHtml(getXmlTemplate(i_tname), "en");
                else
                    i_content = i_transformer.createHtml(getXmlTemplate(i_template), "en");
            }
            return i_content;

        } catch(Exception ex) {
            // Any exception during list building or rendering is logged with the group name, and
            // the caller receives null instead of a partial page.
            if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error("TheaterView", "Failed to create group view: ", p_group.getName(), ex);
            return null;
        } finally {
            // The elapsed time is measured in the finally block, so failed renders are timed too.
            // Only runs longer than 5 ms are logged.
            final long i_now2 = System.currentTimeMillis();
            if (i_now2-i_now > 5) {
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug("TheaterView", "Creating doc view (",i_template,")... Done: ", pString.toString(i_now2-i_now), "ms");
            }
        }
    }

    /**
     * Returns the "template" query parameter only if it is a bare file name, otherwise null. For
     * example, "a/b.xml", "a\\b.xml" and ".." all return null, while "view-x.xml" is returned
     * unchanged.
     */
    private static String getTemplateParameter(pHTTPMessage_Request p_request) {
        final String i_template = p_request.getQueryParameter("template");
        if (i_template == null)
            return null;
        // The File.getName comparison rejects any value that the platform would split into a
        // directory part and a name.
        if (i_template.indexOf('/') >= 0 || i_template.indexOf('\\') >= 0 || i_template.equals("..") || !new File(i_template).getName().equals(i_template))
            return null;
        return i_template;
    }

    /**
     * Called right after i_doc is added. If the document's container is a group, the list is
     * checked to see whether it now holds every object of that group.
     */
    private void groupByContainer(ArrayList<Object> i_objs, Object i_doc) {
        final Object i_container = ((pMediaLibrary.pMediaDocument)i_doc).getValue("container");
        if (i_container instanceof pMediaLibrary.pMediaDocumentGroup) {
            // replace the children by their container once all of them are listed
            boolean i_contains_all = true;
            // A container whose object list is empty passes this check trivially, so it is added
            // at once.
            for(Object i_child : ((pMediaLibrary.pMediaDocumentGroup)i_container).getObjectList()) {
                if (!i_objs.contains(i_child)) {
                    i_contains_all = false;
                    break;
                }
            }
            // The container is appended at the end, and each child is then removed with
            // remove(Object). For example, for a container with children A and B, the list [A, B]
            // becomes [container] once B is added.
            if (i_contains_all) {
                i_objs.add(i_container);
                for(Object i_child : ((pMediaLibrary.pMediaDocumentGroup)i_container).getObjectList())
                    i_objs.remove(i_child);
            }
        }
    }

    /**
     * Fills the "metadata.rchildren" keys with sibling groups whose id appears in this group's
     * recommended-id property. It returns early unless the registered user's "showRecommendations"
     * value converts to true, with false as the default.
     */
    private void addRecommendations(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary.pMediaDocumentGroup p_object, pHashMap i_dmap) {
        if (!pBooleanUtil.convertXMLvalue(p_session.getRegisteredUser().getValue("showRecommendations"), false))
            return;
        final String i_rids = p_object.getProperty(pMediaUtil.METADATA_TYPE.RECOMMENDED_IDS.getAsyncID());
        if (pString.isValid(i_rids)) {
            final ArrayList<pMediaLibrary.pMediaDocumentGroup> i_recs = new ArrayList<pMediaLibrary.pMediaDocumentGroup>();
            // The siblings are the library's whole object list for this list id, passed through
            // the session's filters and sorted by that list's comparator.
            final pMediaLibrary.pMediaLibrary_ObjectList i_slist = p_object.getMediaLibrary().getObjectList(p_object.getListID());
            final pFastListUnion i_flist = new pFastListUnion();
            addFilters(p_session, p_object.getMediaLibrary(), i_flist);
            i_flist.addList(i_slist.getList());
            final List<Object> i_sibs = i_flist.getObjectArrayList(i_slist.getListComparator());
            // the recommended ids are separated by '|'
            final int[] i_data = pStringTrimTokenizer.nextSubstringData();
            // The outer loop walks the tokens and the inner loop scans every sibling, so the cost
            // is the number of tokens times the number of siblings. Results follow token order.
            // For example, "x|y" yields the sibling with id x before the one with id y.
            while(pStringTrimTokenizer.nextSubstring(i_rids, '|', i_data)) {
                for(int i=0, i_len=i_sibs.size(); i<i_len; i++) {
                    final Object i_obj = i_sibs.get(i);
                    if (i_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
                        final String i_id = ((pMediaLibrary.pMediaDocumentGroup)i_obj).getProperty(pMediaUtil.METADATA_TYPE.IDS.getAsyncID());
                        // The sibling's id must match the current token exactly; the token's
                        // bounds are read from i_data[1] and i_data[2]. The contains check keeps a
                        // group from being added twice when the same id is repeated.
                        if (pString.isValid(i_id) && pCharSequenceUtil_NoRangeCheck.equals(i_rids, i_data[1], i_data[2], i_id) && !i_recs.contains(i_obj))
                            i_recs.add((pMediaLibrary.pMediaDocumentGroup)i_obj);
                    }
                }
            }
            // None of the rchildren keys are written when nothing matches, so templates see them
            // as absent rather than empty.
            if (i_recs.size() > 0) {
                i_dmap.put("metadata.rchildren", "true");
                i_dmap.put("metadata.rchildren.list", i_recs);
                i_dmap.put("metadata.rchildren.count", i_recs.size());
                i_dmap.put("metadata.rchildren.empty", i_recs.isEmpty());
            }
        }
    }

    /**
     * (Re)Create the HTML view for the given pMediaDocument
     */
    public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary.pMediaDocument p_object, List<? extends Map<CharSequence, Object>> p_variables) {
        // A non-empty "template" entry in the caller's variables takes precedence over the request
        // parameter. After that comes "view-doc.<listID>.xml".
        String i_template = pString.valueOf(findVariable(p_variables, "template"), null);
        if (!pString.isValid(i_template)) {
            i_template = getTemplateParameter(p_request);
            if (i_template == null)
                i_template = pStringUtil.concat("view-doc.", p_object.getListID(), ".xml");
        }
        final long i_now = System.currentTimeMillis();
        try {

            final pFilter i_filter = getFilter(p_session, p_object.getMediaLibrary());
            final pMyXmlToJava i_transformer = new pMyXmlToJava(p_request);
            ArrayList<Map<CharSequence, Object>> i_variables = new ArrayList<Map<CharSequence, Object>>(p_variables != null ? (p_variables.size() + 1) : 1);
            // Unlike the group view, no child list is built here. The document's page depends only
            // on i_dmap and the caller's variables.
            pHashMap i_dmap = new pHashMap(i_transformer, p_object, i_filter);
            if (p_session != null) {
                i_dmap.m_data_user = p_session.getRegisteredUser();
                i_dmap.m_data_session = p_session;
            }
            i_variables.add(i_dmap);
            addVariables(i_variables, p_variables);

            i_transformer.setVariables(i_variables);
            return i_transformer.createHtml(getXmlTemplate(i_template), "en");

        } catch(Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled())
                pStaticTraceImpl.error("TheaterView", "Failed to create doc view: ", p_object.toString(), ex);
            return null;
        } finally {
            final long i_now2 = System.currentTimeMillis();
            if (i_now2-i_now > 5) {
                if (pStaticTraceImpl.isDebugEnabled())
                    pStaticTraceImpl.debug("TheaterView", "Creating doc view (",i_template,")... Done: ", pString.toString(i_now2-i_now), "ms");
            }
        }
    }
}
