/*
 * Builds the JSON that a media library viewer sends back for a metadata request, plus helpers that
 * add artwork images as data URLs. Each getJSONValues overload opens a "values" array and fills it
 * with alternating key and value entries. The sources are a single media document or a document
 * group, a group of groups, or a bare file, and the overload ends by closing the array. For
 * documents and groups it writes stored values first, then the asynchronous variants, then extra
 * library keys and prefixed names. A long description that repeats another description is replaced
 * by a small {"see":...} reference object instead of the text. handle passes every request on to
 * handleAdminOrOwner.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.media.pMediaUtil.METADATA_TYPE;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.util.pURLUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

/**
 * Outer class that holds the view request handler and its metadata action as nested static
 * classes.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Request handler for viewing library entries; the metadata action below is nested in it.
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        /**
         * Action that answers with metadata values for a document, group or file, using the static
         * getJSONValues overloads to fill a caller-supplied pJSONObjectBuilder.
         */
        private static class pHTTPRequest_Handler_Action_GetMetadata extends
                pHTTPRequest_Handler_Action {

            /**
             * Extra stored keys copied for documents and groups after the typed metadata; each is
             * written under its name with dots turned into underscores, for example
             * "metadata.library.owner" as "metadata_library_owner".
             */
            private static final String MEDIA_OTHER_KEYS[] = new String[] {
                    "metadata.library.owner",
                    "metadata.library.private",
                    "metadata.library.title.sort",
                    "create.metadata.group" };

            /**
             * Pairs read two at a time in the file overload: the even entry is the string provider
             * id and the odd entry is the output key, the same name with underscores.
             */
            public static final String OTHER_KEYS[] = new String[] {
                    "metadata.orientation.exif", "metadata.orientation.exif".replace('.', '_'),
                    "metadata.right.usage.terms", "metadata.right.usage.terms".replace('.', '_') };

            /**
             * Adds artwork for a file to the result. A non-empty array or list from the
             * "metadata.artworks" provider becomes an "artworks" array. Otherwise one embedded
             * artwork is tried, then a separate artwork file, each written through
             * addSingleArwork.
             */
            private void addArtwork(pJSONObjectBuilder i_result, File i_file) {
                Object i_artworks = pObjectProviders.getDefaultInstance("metadata.artworks")
                        .toObject(i_file);
                // Empty arrays and empty lists are set to null here so they fall through to the
                // single-artwork path below instead of producing an empty "artworks" array.
                if (i_artworks instanceof Object[] && ((Object[]) i_artworks).length < 1) {
                    i_artworks = null;
                }
                if (i_artworks instanceof pSimpleList
                        && ((pSimpleList) i_artworks).size() < 1) {
                    i_artworks = null;
                }
                // Reached for null, for the emptied values above, and for any provider result that
                // is neither an Object[] nor a pSimpleList.
                if (!(i_artworks instanceof Object[])
                        && !(i_artworks instanceof pSimpleList)) {
                    Object i_art = pObjectProviders.getDefaultInstance(
                            "metadata.artwork").toObject(i_file);
                    if (i_art != null) {
                        try {
                            // The embedded artwork may arrive as raw bytes, a stream or a file.
                            // Each branch loads the bytes into a new image document for i_file and
                            // returns after adding it, so the separate-file fallback runs only
                            // when none of them applies.
                            if (i_art instanceof byte[]) {
                                pImageDocument i_doc = new pImageDocument(i_file);
                                i_doc.setContent((byte[]) i_art);
                                addSingleArwork(i_result, i_doc);
                                return;
                            } else if (i_art instanceof InputStream) {
                                pImageDocument i_doc = new pImageDocument(i_file);
                                i_doc.setContent(pInputStreamUtil
                                        .readBytes((InputStream) i_art));
                                addSingleArwork(i_result, i_doc);
                                return;
                            } else if (i_art instanceof File) {
                                if (pUnix.testFileExists((File) i_art)) {
                                    pImageDocument i_doc = new pImageDocument(i_file);
                                    i_doc.setContent(pUnix.readFile((File) i_art));
                                    addSingleArwork(i_result, i_doc);
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure while reading embedded artwork prints the trace and
                            // returns, so the separate artwork file is not tried in that case.
                            ex.printStackTrace();
                            return;
                        }
                    }
                    // no usable embedded artwork: fall back to a separate artwork file
                    File i_artf = pMediaLibrary.getArtworkFile(i_file);
                    // getArtworkFile returns null when there is no separate artwork, and then
                    // nothing at all is added for this file.
                    if (i_artf != null) {
                        try {
                            pImageDocument i_doc = new pImageDocument(i_file);
                            i_doc.setContent(pUnix.readFile(i_artf));
                            addSingleArwork(i_result, i_doc);
                        } catch (Exception ex) {
                            // A read failure on the separate file is printed and the method still
                            // returns without adding artwork.
                            ex.printStackTrace();
                        }
                    }
                    return;
                }
                // The list branch reads the backing object list of the pSimpleList. Entries that
                // are not pImageDocument are skipped, so a non-empty list with no images still
                // writes an empty "artworks" array.
                i_result.addArray("artworks");
                for (Object i_obj : i_artworks instanceof Object[] ? (Object[]) i_artworks
                        : ((pSimpleList) i_artworks).getObjectList()) {
                    if (i_obj instanceof pImageDocument) {
                        i_result.addArrayObject();
                        // Each image is sent inline as a data URL under "uri", so the client needs
                        // no second request to fetch it.
                        i_result.addMember("uri", ((pImageDocument) i_obj).toDataURL());
                        i_result.closeObject();
                    }
                }
                i_result.closeArray();
            }

            /**
             * Reads a metadata value from the document when one is given, otherwise from the
             * group. A null value becomes "" and is trimmed. When i_all is set and the stored
             * value is not valid, the default string provider for the type id is asked instead.
             * Its result is trimmed only if valid and is otherwise returned as it came.
             */
            private static String getValue(METADATA_TYPE i_type,
                    pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument i_document,
                    boolean i_all) {
                String i_value = pString.valueOf(i_document != null ? i_document.getValue(i_type
                        .getID()) : i_group.getValue(i_type.getID()), "").trim();
                if (i_all && !pString.isValid(i_value)) {
                    i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(
                            i_document != null ? i_document : i_group);
                    if (pString.isValid(i_value)) {
                        i_value = i_value.trim();
                    }
                }
                return i_value;
            }

            /**
             * Same lookup as the overload above for a group of groups, with the same provider
             * fallback controlled by i_all.
             */
            private static String getValue(METADATA_TYPE i_type,
                    pMediaLibrary.pMediaDocumentGroupGroup i_group, boolean i_all) {
                String i_value = pString.valueOf(i_group.getValue(i_type.getID()), "").trim();
                if (i_all && !pString.isValid(i_value)) {
                    i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(
                            i_group);
                    if (pString.isValid(i_value)) {
                        i_value = i_value.trim();
                    }
                }
                return i_value;
            }

            /**
             * Fills the "values" array for a document, or for the group when i_document is null.
             * Entries alternate key then value, for example "name", then the group name, then
             * "metadata_title", then the title. The caller must have an open object in i_result,
             * and this method closes the array it opens.
             */
            public static void getJSONValues(String i_username, pJSONObjectBuilder i_result,
                    pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument i_document,
                    boolean i_all) {
                i_result.addArray("values");
                // The name entry is written only for groups that implement pHasName, and it always
                // comes first.
                if (i_group instanceof pHasName) {
                    i_result.addArrayValue("name");
                    i_result.addArrayValue(((pHasName) i_group).getName());
                }
                for (METADATA_TYPE i_type : METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    switch (i_type) {
                        // The provider value is always computed from a provider, whether or not
                        // i_all is set.
                        case PROVIDER:
                            i_value = pStringProviders.getDefaultInstance(i_type.getID(), false)
                                    .toString(i_document != null ? i_document : i_group);
                            if (pString.isValid(i_value)) {
                                i_value = i_value.trim();
                            }
                            break;
                        // The rating is per user and exists only for documents, so groups never
                        // get a rating entry here.
                        case RATING:
                            if (i_document != null) {
                                i_value = pUserRatings.canonicalize(i_document
                                        .getUserRating(i_username));
                            }
                            break;
                        // The type uses only the stored value and never falls back to a provider,
                        // even when i_all is set.
                        case TYPE:
                            i_value = pString.valueOf(
                                    i_document != null ? i_document.getValue(i_type
                                            .getID()) : i_group.getValue(i_type.getID()),
                                    "").trim();
                            break;
                        default:
                            i_value = getValue(i_type, i_group, i_document, i_all);
                            break;
                    }
                    // A key is written only when its value is valid, so the array never holds a
                    // key without its value.
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getUnderscoreID());
                        switch (i_type) {
                            // When the long description equals the short one, a reference object
                            // is written in place of the duplicated text. The continue then moves
                            // on to the next type without reaching the literal write.
                            case DESCRIPTION_LONG:
                                if (pString.equals(i_value, getValue(METADATA_TYPE.DESCRIPTION,
                                        i_group, i_document, i_all))) {
                                    i_result
                                            .addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                    continue;
                                }
                                //no break here, or exept if same as.. see()
                            default:
                                i_result.addArrayValue(i_value);
                                break;
                        }
                    }
                }
                // Second pass over the asynchronous counterparts of each type, read only from
                // stored values with no provider fallback.
                for (METADATA_TYPE i_type : METADATA_TYPE.allvalues()) {
                    String i_value = pString.valueOf(
                            i_document != null ? i_document.getValue(i_type.getAsyncID())
                                    : i_group.getValue(i_type.getAsyncID()), "").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getAsyncUnderscoreID());
                        switch (i_type) {
                            case DESCRIPTION:
                                // The length guard keeps short values literal. The reference text
                                // {"see":"metadata_description"} is 30 characters long, so an
                                // asynchronous description of 30 characters or fewer is written as
                                // is even when it matches.
                                if ((i_value.length() > "{\"see\":\"metadata_description\"}"
                                        .length())
                                        && pString.equals(i_value, getValue(i_type, i_group,
                                                i_document, i_all))) {
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                } else {
                                    i_result.addArrayValue(i_value);
                                }
                                break;
                            // Checks the description first and the long description second. Either
                            // match writes a reference object to the matching key, and anything else
                            // is written literally.
                            case DESCRIPTION_LONG:
                                if (i_value.length() > "{\"see\":\"metadata_description\"}"
                                        .length()
                                        && pString.equals(i_value, getValue(
                                                METADATA_TYPE.DESCRIPTION, i_group, i_document,
                                                i_all))) {
                                    i_result
                                            .addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                } else if (i_value.length() > "{\"see\":\"metadata_description\"}"
                                        .length()
                                        && pString.equals(i_value, getValue(
                                                METADATA_TYPE.DESCRIPTION_LONG, i_group,
                                                i_document, i_all))) {
                                    i_result
                                            .addArrayJSONValue("{\"see\":\"" + METADATA_TYPE.DESCRIPTION_LONG.getUnderscoreID() + "\"}");
                                } else {
                                    i_result.addArrayValue(i_value);
                                }
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                                break;
                        }
                    }
                }
                // These values default to null rather than "" and are not trimmed before the
                // validity check.
                for (String i_key : MEDIA_OTHER_KEYS) {
                    String i_value = pString.valueOf(
                            i_document != null ? i_document.getValue(i_key) : i_group
                                    .getValue(i_key), null);
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_key.replace('.', '_'));
                        i_result.addArrayValue(i_value);
                    }
                }
                // Documents whose resolved file is accepted as a URL shortcut file also get a
                // "url" entry holding the shortcut's target, when one can be read.
                if (i_document != null) {
                    File i_file = i_document.getResolvedFile();
                    if ((i_file != null)
                            && pURLFileDocumentType.getDefaultInstance().accept(i_file)) {
                        URL i_url = pURLUtil.getInternetShortcutFileURL(i_file);
                        if (i_url != null) {
                            i_result.addArrayValue("url");
                            i_result.addArrayValue(i_url.toString());
                        }
                    }
                }
                // MNAME_PRES is read in pairs: the even entry is the stored key and the odd entry
                // is the output key. An odd length would make the i + 1 access fail.
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2) {
                    String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                    String i_value = Objects.toString(i_document != null ? i_document.getValue(i_key) : i_group.getValue(i_key), "").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i + 1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                // Only documents carry a duration, which is sent as milliseconds under "ms".
                if (i_document != null) {
                    pDuration i_duration = i_document.getMetadata().getDuration();
                    if (i_duration != null) {
                        i_result.addArrayValue("ms");
                        i_result.addArrayValue(i_duration.getMilliseconds());
                    }
                }
                i_result.closeArray();
            }

            /**
             * Group-of-groups version of the method above with the same ordering and the same
             * description references. It has no rating, no url and no duration. Of the extra
             * library keys, only the sort title and create.metadata.group are copied.
             */
            public static void getJSONValues(String i_username, pJSONObjectBuilder i_result,
                    pMediaLibrary.pMediaDocumentGroupGroup i_group, boolean i_all) {
                i_result.addArray("values");
                if (i_group instanceof pHasName) {
                    i_result.addArrayValue("name");
                    i_result.addArrayValue(((pHasName) i_group).getName());
                }
                for (METADATA_TYPE i_type : METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    switch (i_type) {
                        case PROVIDER:
                            i_value = pStringProviders.getDefaultInstance(i_type.getID(), false)
                                    .toString(i_group);
                            if (pString.isValid(i_value)) {
                                i_value = i_value.trim();
                            }
                            break;
                        // Groups of groups have no per-user rating, so the value stays null and no
                        // entry is written.
                        case RATING:
                            break;
                        case TYPE:
                            i_value = pString.valueOf(i_group.getValue(i_type.getID()),"").trim();
                            break;
                        default:
                            i_value = getValue(i_type, i_group, i_all);
                            break;
                    }
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getUnderscoreID());
                        switch (i_type) {
                            case DESCRIPTION_LONG:
                                if (pString.equals(i_value, getValue(METADATA_TYPE.DESCRIPTION,
                                        i_group, i_all))) {
                                    i_result
                                            .addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                    continue;
                                }
                                //no break here, or exept if same as.. see()
                            default:
                                i_result.addArrayValue(i_value);
                                break;
                        }
                    }
                }
                for (METADATA_TYPE i_type : METADATA_TYPE.allvalues()) {
                    String i_value = pString.valueOf(i_group.getValue(i_type.getAsyncID()), "")
                            .trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getAsyncUnderscoreID());
                        switch (i_type) {
                            case DESCRIPTION:
                                if ((i_value.length() > "{\"see\":\"metadata_description\"}"
                                        .length())
                                        && pString.equals(i_value, getValue(i_type, i_group,
                                                i_all))) {
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                } else {
                                    i_result.addArrayValue(i_value);
                                }
                                break;
                            // The same two reference checks as in the document overload, here
                            // compared against the group's own description values.
                            case DESCRIPTION_LONG:
                                if (i_value.length() > "{\"see\":\"metadata_description\"}"
                                        .length()
                                        && pString.equals(i_value, getValue(
                                                METADATA_TYPE.DESCRIPTION, i_group, i_all))) {
                                    i_result
                                            .addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                } else if (i_value.length() > "{\"see\":\"metadata_description\"}"
                                        .length()
                                        && pString.equals(i_value, getValue(
                                                METADATA_TYPE.DESCRIPTION_LONG, i_group, i_all))) {
                                    i_result
                                            .addArrayJSONValue("{\"see\":\"" + METADATA_TYPE.DESCRIPTION_LONG.getUnderscoreID() + "\"}");
                                } else {
                                    i_result.addArrayValue(i_value);
                                }
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                                break;
                        }
                    }
                }
                // Unlike the document overload, these two keys are copied explicitly and are
                // trimmed before the check.
                String i_value = pString
                        .valueOf(i_group.getValue("metadata.library.title.sort"), "")
                        .trim();
                if (pString.isValid(i_value)) {
                    i_result.addArrayValue("metadata.library.title.sort".replace('.', '_'));
                    i_result.addArrayValue(i_value);
                }
                i_value = pString.valueOf(i_group.getValue("create.metadata.group"),
                        "").trim();
                if (pString.isValid(i_value)) {
                    i_result.addArrayValue("create.metadata.group".replace('.', '_'));
                    i_result.addArrayValue(i_value);
                }
                // Prefixed names are read in the same even-key, odd-output pairs as in the
                // document overload.
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i += 2) {
                    String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                    i_value = Objects.toString(i_group.getValue(i_key), "").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i + 1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                i_result.closeArray();
            }

            /**
             * Builds the "values" array straight from a file, with no library document.
             * String-valued types are filled from each type's own provider. Of the non-string
             * types only dimensions are written. The OTHER_KEYS pairs follow.
             */
            public static void getJSONValues(String i_username, pJSONObjectBuilder i_result,
                    File i_sfile, boolean i_all) {
                i_result.addArray("values");
                for (METADATA_TYPE i_type : METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    // Only string-valued types go through the type's provider. Every other type is
                    // handled by the switch below.
                    if (i_type.getValueClass().equals(String.class)) {
                        i_value = i_type.getProvider().toString(i_sfile);
                        if (pString.isValid(i_value)) {
                            i_result.addArrayValue(i_type.getUnderscoreID());
                            i_result.addArrayValue(i_value);
                        }
                    } else {
                        switch (i_type) {
                            case DIMENSIONS:
                                Object i_v = pObjectProviders.getDefaultInstance(i_type.getID())
                                        .toObject(i_sfile);
                                // A Dimension result is split into separate "width" and "height"
                                // entries. Any other result, including null, writes nothing.
                                if (i_v instanceof Dimension) {
                                    i_result.addArrayValue("width");
                                    // Dimension.getWidth returns a double, and the cast to long
                                    // drops any fraction, so 1920.0 is sent as 1920.
                                    i_result.addArrayValue((long) ((Dimension) i_v).getWidth());
                                    i_result.addArrayValue("height");
                                    i_result.addArrayValue((long) ((Dimension) i_v).getHeight());
                                }
                                break;
                            // Non-string types other than dimensions are skipped for files.
                            default:
                                break;
                        }
                    }
                }
                // The even entry names the provider and the odd entry is the output key. For
                // example, a value from provider "metadata.orientation.exif" is written under
                // "metadata_orientation_exif".
                for (int i = 0, i_len = OTHER_KEYS.length; i < i_len; i += 2) {
                    String i_value = pStringProviders.getDefaultInstance(OTHER_KEYS[i], false).toString(i_sfile);
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(OTHER_KEYS[i + 1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                i_result.closeArray();
            }

            /**
             * Passes the request, group, document and play handler unchanged to handleAdminOrOwner
             * and returns its response.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request i_request,
                    pMediaLibrary.pMediaDocumentGroup i_group, pMediaLibrary.pMediaDocument i_document,
                    pHTTPRequest_Handler_Play i_play) throws Throwable {
                return handleAdminOrOwner(i_request, i_group, i_document, i_play);
            }
        }
    }
}
