package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl, pHasLastModified {

    private class pHandler_SetMetadata {

        private class pRunnable_SetMetadata_Multiple extends pRunnable_SetMetadata {
            /**
             * Runnable task to set metadata, it uses this form:
             * 
             * <pre>
             * data[0] - the targets
             * data[1] - the values to set
             * data[2] - an eventual file to rename along
             * data[3] - is replace mode
             * data[4] - is add values
             * </pre>
             */
            public pRunnable_SetMetadata_Multiple(String p_username,
                    Object[] m_targets, Map<String, Object> p_values,
                    File p_rename, boolean p_replace, boolean p_addvalues) {
                super(p_username, m_targets, p_values, p_rename, p_replace,
                        p_addvalues);
                setTitle(new StringBuilder("Change metadata for ").append(
                        pString.toString(m_targets)).toString());
            }

            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public void run() {
                // gather all relevant parameters
                Object[] p_docs = (Object[]) getData()[0];
                Map<String, Object> p_values = (Map<String, Object>) getData()[1];
                File p_rename = (File) getData()[2];
                // Index 3 is the replace flag and index 4 the add flag, matching the order passed
                // to the constructor.
                boolean p_replace = (Boolean) getData(3);
                boolean p_addvalues = (Boolean) getData()[4];
                // A null target array still saves and reports completion.
                if (p_docs != null) {
                    for (Object i_doc : p_docs) {
                        // The checks are independent rather than else-if, so a target matching
                        // several types is changed once per matching type; targets of other types
                        // are skipped.
                        if (i_doc instanceof pMediaDocument) {
                            changeMetadataImpl(this, (pMediaDocument) i_doc,
                                    p_values, p_rename, p_replace, p_addvalues);
                        }
                        if (i_doc instanceof pMediaDocumentGroup) {
                            changeMetadataImpl(this, (pMediaDocumentGroup) i_doc,
                                    p_values, p_addvalues);
                        }
                        if (i_doc instanceof pMediaDocumentGroupGroup) {
                            changeMetadataImpl(this,
                                    (pMediaDocumentGroupGroup) i_doc, p_values,
                                    p_addvalues);
                        }
                    }
                }
                // Saved once after every target has been changed; this task has no catch, so an
                // exception on one target skips the save and the completion status.
                pMediaLibrary.this.save();
                pMediaLibrary.this.firePropertyChange("notify.status", null,
                        "Library update completed.");
            }
        }

        /**
         * Adds values to a list-valued metadata field of documents or groups.
         */
        private class pRunnable_AddValueToMetadata extends pRunnable_MediaLibrary {
            /**
             * Runnable task to add value to metadata, it uses this form:
             * 
             * <pre>
             * data[0] - the targets
             * data[1] - the metadata type to change
             * data[2] - the values to add
             * </pre>
             * 
             */
            public pRunnable_AddValueToMetadata(Object[] m_targets,
                    pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                // No username is given; the three parameters travel as data[0..2] and are read
                // back by index in run.
                super(null, null, new Object[] {m_targets, p_type, p_values});
                setTitle(new StringBuilder("Change metadata for ").append(
                        pString.toString(m_targets)).toString());
            }

            @Override
            public void run() {
                // Any failure, including a null p_values, is logged and reported as a failed
                // status instead of escaping the task.
                try {
                    // get all the required parameters
                    Object[] p_docs = (Object[]) getData(0);
                    pMediaUtil.METADATA_TYPE p_type = (pMediaUtil.METADATA_TYPE) getData(1);
                    Object[] p_values = (Object[]) getData(2);
                    if (p_docs != null) {
                        for (Object i_doc : p_docs) {
                            addValueToMetadataImpl(i_doc, p_type, p_values);
                        }
                    }
                    // send the update notification for the rest
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null,
                            "Library update completed.");
                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary",
                                "Failed to add value to metadata...", ex);
                    }
                    pMediaLibrary.this.firePropertyChange("notify.status", null,
                            "Library update failed.");
                }
            }

            // **********************************************************************
            // Private
            // **********************************************************************

            /**
             * This method applies the add to the metadata
             */
            private void addValueToMetadataImpl(Object p_doc,
                    pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                // Null targets are ignored so one empty slot does not stop the rest.
                if (p_doc == null) {
                    return;
                }
                if (p_doc instanceof pMediaDocument) {
                    pMediaDocument i_doc = (pMediaDocument) p_doc;
                    String p_value = null;
                    // list-valued metadata types: merge old and new values
                    switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[p_type.ordinal()]) {
                        case 3 :
                        case 15 :
                        case 27 :
                        case 42 :
                        case 56 :
                        case 86 :
                            {
                                ArrayList<String> i_result = new ArrayList<String>();
                                // first add old values
                                String i_ovalue = i_doc.m_data_parent_list.getProperty(
                                        i_doc.getID(), p_type.getLibraryName());
                                String i_genre = null;
                                // Carries the tokenizer position between calls; a fresh array
                                // starts reading from the beginning of i_ovalue.
                                int[] i_data = new int[1];
                                while ((i_genre = pStringTrimTokenizer.nextToken(
                                        i_ovalue, '|', i_data)) != null) {
                                    // "(Unknown)" is the placeholder for an empty list and is
                                    // never kept as a real value, so merging into an unset field
                                    // does not keep it.
                                    if (i_genre.equals("(Unknown)")) {
                                        continue;
                                    }
                                    if (!i_result.contains(i_genre)) {
                                        i_result.add(i_genre);
                                    }
                                }
                                // now add the new values
                                for (Object i_value : p_values) {
                                    String i_svalue = null;
                                    // A group passed as a value contributes its name, so a
                                    // document can be linked to a group by name.
                                    if (i_value instanceof pMediaDocumentGroup) {
                                        i_svalue = ((pMediaDocumentGroup) i_value).getName();
                                    } else {
                                        if (i_value != null) {
                                            i_svalue = i_value.toString();
                                        }
                                    }
                                    // Skips null, invalid, placeholder and duplicate values, so
                                    // applying the same add twice leaves the field unchanged.
                                    if (pString.isValid(i_svalue)
                                            && !i_svalue.equals("(Unknown)")
                                            && !i_result.contains(i_svalue)) {
                                        i_result.add(i_svalue);
                                    }
                                }
                                // now create the string
                                p_value = pString.selectValid(
                                        pString.format(i_result, "|"), "(Unknown)");
                            }
                            break;
                        default :
                            break;
                    }
                    // first change the default field
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                            p_type.getLibraryName(), p_value);
                    // The value is stored under both the library name and the type ID, so both
                    // keys stay in step.
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                            p_type.getID(), p_value);
                    // The library listeners are notified before the document itself and its list
                    // are updated.
                    pMediaLibrary.this.firePropertyChange(p_type.getUpdateID(), null, i_doc);
                    i_doc.changeMetadata(p_type, p_value);
                    i_doc.m_data_parent_list.m_medias.updated(i_doc);
                    i_doc.firePropertyChange(p_type.getID(), null,
                            p_value == null ? "" : p_value);
                }
                if (p_doc instanceof pMediaDocumentGroup) {
                    pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_doc;
                    String p_value = null;
                    // list-valued metadata types: merge old and new values
                    switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[p_type.ordinal()]) {
                        // This case list is shorter than the one in the document branch, so a type
                        // merged for documents can reach the group branch unmerged and write null
                        // to every member.
                        case 3 :
                        case 27 :
                        case 42 :
                        case 56 :
                        case 86 :
                            {
                                ArrayList<String> i_result = new ArrayList<String>();
                                // first add old values
                                String i_ovalue = pStringProviders.getDefaultInstance(
                                        p_type.getLibraryName(), false).toString(
                                        i_group);
                                String i_genre = null;
                                int[] i_data = new int[1];
                                while ((i_genre = pStringTrimTokenizer.nextToken(
                                        i_ovalue, '|', i_data)) != null) {
                                    if (i_genre.equals("(Unknown)")) {
                                        continue;
                                    }
                                    if (!i_result.contains(i_genre)) {
                                        i_result.add(i_genre);
                                    }
                                }
                                // now add the new values
                                for (Object i_value : p_values) {
                                    String i_svalue = null;
                                    // In the group branch a group of groups contributes its name,
                                    // one level up from the document branch.
                                    if (i_value instanceof pMediaDocumentGroupGroup) {
                                        i_svalue = ((pMediaDocumentGroupGroup) i_value).getName();
                                    } else {
                                        if (i_value != null) {
                                            i_svalue = i_value.toString();
                                        }
                                    }
                                    if (pString.isValid(i_svalue)
                                            && !i_svalue.equals("(Unknown)")
                                            && !i_result.contains(i_svalue)) {
                                        i_result.add(i_svalue);
                                    }
                                }
                                // now create the string
                                p_value = pString.selectValid(
                                        pString.format(i_result, "|"), "(Unknown)");
                            }
                            break;
                        default :
                            break;
                    }
                    // for each media
                    for (Object i_object : i_group.values()) {
                        if (i_object instanceof pMediaDocument) {
                            pMediaDocument i_doc = (pMediaDocument) i_object;
                            // first change the default field
                            i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                                    p_type.getLibraryName(), p_value);
                            i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                                    p_type.getID(), p_value);
                            pMediaLibrary.this.firePropertyChange(p_type.getUpdateID(), null, i_doc);
                            i_doc.changeMetadata(p_type, p_value);
                            i_doc.m_data_parent_list.m_medias.updated(i_doc);
                            i_doc.firePropertyChange(p_type.getID(), null,
                                    p_value == null ? "" : p_value);
                        }
                    }
                    // then the group itself
                    i_group.m_parent.m_medias.updated(i_group);
                    i_group.firePropertyChange(p_type.getID(), null,
                            p_value == null ? "" : p_value);
                    return;
                }
            }
        }

    }
}
