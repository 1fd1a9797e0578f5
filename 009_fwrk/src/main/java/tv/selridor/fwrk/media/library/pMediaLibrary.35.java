package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Comparator;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringBuilderUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
    public static interface pHasHandler_Counters
    {
        public pHandler_Counters getHandlerCounters();
    }

    /**
     * Common contract for library entries: naming, access control, per-object values and default
     * artwork files.
     */
    public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
    {
        public pMediaLibrary getMediaLibrary();
        public boolean userCanRemove();
        public boolean userCanRename();
        public boolean userCanPlay();
        public String getListID();
        public File getDefaultThumbnailFile();
        public Object getParent();
        public void notityUpdatedInParentList();
        public Object getValue(CharSequence p_name);
        public void putValue(String p_name, Object p_value);
        public void updated();
        public File getDefaultBackdropFile();
        public File getDefaultImageFile();
        public File getDefaultPosterFile();
        public File getDefaultScreenshotFile();
        public File getDefaultBannerFile();
        public File[] getDefaultImageFiles();
        public String getType();
    }

    // Document list group
    public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup> implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object,
                                                                                                            pHasHandler_Counters, pHasLastModified, pHasName
    {

        /**
         * The group's name. It is also the base of its display name and its custom artwork file
         * names.
         */
        private String m_key;
        protected pMediaLibrary.pMediaDocumentGroupGroupList m_parent;
        private pMediaDocumentGroupList m_docs;
        private Object m_data_lock;
        private long m_added;
        /**
         * Index of the internal flag that marks bulk loading. addElement reads it.
         */
        private static final int FLAGS_LOADING_INDEX = 0;
        private pHandler_Counters m_handler_counter;

        {
            m_data_lock = new Object();
            m_added = -1L;
            m_handler_counter = new pHandler_Counters(this);
        }

        /**
         * The counter is detached from this container before the groups are removed from it.
         * getObjectList may trigger the first custom load here. After dispose, getHandlerCounters
         * returns null, so addElement and removeElement can no longer be used. A second call skips
         * the counter block.
         */
        public void dispose()
        {
            if (m_handler_counter != null)
            {
                m_handler_counter.setContainer(null);
                for (Object i_obj : getObjectList())
                    if (i_obj instanceof pMediaDocumentGroup)
                        m_handler_counter.remove((pMediaDocumentGroup) i_obj);

                m_handler_counter = null;
            }
            super.dispose();
        }

        public boolean isPrivate()
        {
            // An absent or unconvertible property counts as not private.
            return pBooleanUtil.convert(getValue("metadata.library.private"), false);
        }

        public String getOwners()
        {
            // Null when no owner is stored.
            return pString.valueOf(getValue("metadata.library.owner"), null);
        }

        public boolean allowsDuplicates()
        {
            return false;
        }

        public Comparator<Object> getListComparator()
        {
            return null;
        }

        public Object[] getActions()
        {
            return null;
        }

        public pMediaDocumentGroupList getChildrenGroup()
        {
            return m_docs;
        }

        public pMediaLibrary getMediaLibrary()
        {
            // Null while the group is not attached. The default image file methods dereference the
            // library and need it attached.
            return (m_parent != null) ? m_parent.getMediaLibrary() : null;
        }

        public boolean userCanRemove()
        {
            return true;
        }

        public boolean userCanRename()
        {
            return false;
        }

        public boolean userCanPlay()
        {
            return true;
        }

        public String getName()
        {
            return m_key;
        }

        public String getDisplayName()
        {
            return pMediaLibrary.basename(getName());
        }

        /**
         * Lazily read from the parent's "metadata.added" property. Both the initial -1 and a
         * stored 0 count as unset, so a non-positive result is looked up again on every call.
         * Requires a parent.
         */
        public long getAdded()
        {
            synchronized (m_data_lock)
            {
                if (0L >= m_added)
                    m_added = pMediaLibraryConstants.PROP_LIST_ITEM_ADDED_DATE.getLong(m_parent.getProperty(getID(), "metadata.added"));
                return m_added;
            }
        }

        /**
         * Persists through the parent under this group's ID. Names listed in
         * COMPARABLE_STRING_IDS_MAP also keep a comparable copy as a local value, so sorting reads
         * that copy instead of the raw string.
         */
        public void setProperty(CharSequence p_name, String p_value)
        {
            m_parent.setProperty(getID(), p_name, p_value);
            // keep the comparable form of sorting properties as a value
            final String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
            if (i_comp_id != null)
                putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
        }

        public String getProperty(CharSequence p_name)
        {
            return getProperty(p_name, null);
        }

        public String getProperty(CharSequence p_name, String p_default)
        {
            String i_result = m_parent.getProperty(getID(), p_name);
            return (i_result != null) ? i_result : p_default;
        }

        /**
         * Local values win. Names starting with "tmp." are local only, and every other name falls
         * back to the parent's stored properties, returning null when both are absent.
         */
        public Object getValue(CharSequence p_name)
        {
            Object i_result = super.getValue(p_name);
            if ((i_result == null) && !pSubString.startsWith(p_name, "tmp."))
                return m_parent.getProperty(getID(), p_name);
            else
                return i_result;
        }

        public String getType()
        {
            return "Media Document Group";
        }

        /**
         * The parent's type serves as the list ID and as the folder level in the default image
         * paths.
         */
        public String getListID()
        {
            return m_parent.getType();
        }

        public File getDefaultBackdropFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.backdrop");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // The cached path is built only once per object and then stored under
                    // "internal.file.default.backdrop". Because that name has no "tmp." prefix, a
                    // miss falls through to the parent's string properties, and the instanceof
                    // File check discards such a string. The ID must be decimal or parseInt
                    // throws. IDs are bucketed by thousands: ID "12345" gives "backdrop/<list
                    // id>/12/12345.jpg" under the library folder, and IDs 0 to 999 land in bucket
                    // "0".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    // append may return a larger array when the 32 chars fill up, so the result is
                    // always reassigned.
                    i_value = pStringBuilderUtil.append(i_value, i_count, "backdrop/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.backdrop",
                                    i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File getDefaultImageFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.image");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // Same layout as the backdrop file, under "image/", for example "image/<list
                    // id>/12/12345.jpg".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    i_value = pStringBuilderUtil.append(i_value, i_count, "image/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.image", i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(),
                                                                                               pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File getDefaultPosterFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.poster");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // Same layout as the backdrop file, under "poster/".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    i_value = pStringBuilderUtil.append(i_value, i_count, "poster/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.poster",
                                    i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File getDefaultScreenshotFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.screenshot");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // Same layout as the backdrop file, under "screenshot/".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    i_value = pStringBuilderUtil.append(i_value, i_count, "screenshot/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.screenshot",
                                    i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File getDefaultBannerFile()
        {
            File i_file = null;
            synchronized (m_data_lock)
            {
                Object i_obj = getValue("internal.file.default.banner");
                i_file = (i_obj instanceof File) ? (File) i_obj : null;
                if (i_file == null)
                {
                    // Same layout as the backdrop file, under "banner/".
                    final int i_mid = Integer.parseInt(getID(), 10);
                    char[] i_value = new char[32];
                    int[] i_count = new int[1];
                    i_value = pStringBuilderUtil.append(i_value, i_count, "banner/");
                    i_value = pStringBuilderUtil.append(i_value, i_count, getListID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, i_mid / 1000);
                    i_value = pStringBuilderUtil.append(i_value, i_count, '/');
                    i_value = pStringBuilderUtil.append(i_value, i_count, getID());
                    i_value = pStringBuilderUtil.append(i_value, i_count, ".jpg");
                    putValue("internal.file.default.banner",
                                    i_file = new pFileUtil.pFile(getMediaLibrary().getFolder(), pStringBuilderUtil.toString(i_value, i_count)));
                }
            }
            return i_file;
        }

        public File[] getDefaultImageFiles()
        {
            // Fixed order: backdrop, image, poster, screenshot, banner. Each call fills the
            // per-type cache if it is empty.
            return new File[] { getDefaultBackdropFile(), getDefaultImageFile(), getDefaultPosterFile(), getDefaultScreenshotFile(), getDefaultBannerFile() };
        }

        /**
         * '/' in the group name becomes '-' so the name stays a single path component. The jpg
         * candidate comes before the png: name "A/B" with types "poster" gives
         * artwork/poster/A-B.jpg, then the same with .png.
         */
        public static File[] createCustomThumbnailFiles(pMediaLibrary.pMediaDocumentGroupGroup p_ggroup, String p_types)
        {
            return new File[] { new File(p_ggroup.getMediaLibrary().getFolder(), new StringBuilder("artwork/").append(p_types).append('/')
                            .append(p_ggroup.getName().replace('/', '-')).append(".jpg").toString()),
                            new File(p_ggroup.getMediaLibrary().getFolder(), new StringBuilder("artwork/").append(p_types).append('/')
                                            .append(p_ggroup.getName().replace('/', '-')).append(".png").toString()) };
        }

        public File[] getCustomThumnailFiles()
        {
            return null;
        }

        public File getDefaultThumbnailFile()
        {
            return (m_parent != null) ? m_parent.getDefaultThumbnailFile(this) : null;
        }

        public Object getParent()
        {
            return m_parent;
        }

        public boolean empty()
        {
            if (size() == 0)
                return true;
            else
                return false;
        }

        /**
         * Case-insensitive ordering by name. A null name throws.
         */
        public int compareTo(pMediaLibrary.pMediaDocumentGroupGroup p_object)
        {
            return getName().compareToIgnoreCase((p_object).getName());
        }

        public pHandler_Counters getHandlerCounters()
        {
            return m_handler_counter;
        }

        public boolean isLoading()
        {
            return getInternalFlag(FLAGS_LOADING_INDEX);
        }

        /**
         * The loading flag is read before the element is added. While loading, the group is only
         * added and counted, and the persisted "content" list and the parent notification are
         * skipped.
         */
        public void addElement(pMediaDocumentGroup p_group)
        {
            final boolean i_loading = isLoading();
            pMediaDocumentGroup.reportUpdatedObject(p_group, this);
            super.addElement(p_group, i_loading);
            getHandlerCounters().add(p_group, !i_loading);
            if (i_loading)
                return;

            // A group from another list is stored qualified by its list ID, for example "<list
            // id>.42", so that equal IDs from different lists stay distinct.
            String i_id = p_group.getID();
            if (!p_group.getListID().equals(m_docs.getType()))
                i_id = new StringBuilder().append(p_group.getListID()).append('.').append(p_group.getID()).toString();
            String i_content = m_parent.getProperty(getID(), "content", "");
            // Removing any earlier entry before appending keeps "content" free of duplicates and
            // moves a re-added ID to the end: "3,7,9" plus 7 gives "3,9,7".
            StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',');
            if (i_ncontent.length() > 0)
                i_ncontent.append(',');
            i_ncontent.append(i_id);
            m_parent.setProperty(getID(), "content", i_ncontent.toString());

            notityUpdatedInParentList();
        }

        public void notityUpdatedInParentList()
        {
            m_parent.getMedias().updated(this);
        }

        /**
         * Counters, "content" and the parent notification are touched only when the group was
         * actually in the list.
         */
        public boolean removeElement(pMediaDocumentGroup p_doc)
        {
            boolean i_result = super.removeElement(p_doc);
            if (i_result)
            {
                pMediaDocumentGroup.reportUpdatedObject(p_doc, this);
                getHandlerCounters().remove(p_doc);

                String i_id = p_doc.getID();
                if (!p_doc.getListID().equals(m_docs.getType()))
                    i_id = new StringBuilder().append(p_doc.getListID()).append('.').append(p_doc.getID()).toString();
                String i_content = m_parent.getProperty(getID(), "content", "");
                StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',', false);
                m_parent.setProperty(getID(), "content", i_ncontent.toString());

                m_parent.m_medias.updated(this);
            }
            return i_result;
        }

        /**
         * Stores the new lastModified value as the persisted "updated" property when attached.
         */
        public void updated()
        {
            super.updated();
            if (m_parent != null)
                m_parent.setProperty(getID(), "updated", pString.toString(lastModified()));
        }

        public pBaseSimpleList getChildren()
        {
            return null;
        }

        public boolean isChildren(pMediaLibrary.pMediaDocumentGroupGroup p_group)
        {
            return false;
        }

        public void setName(String p_name)
        {
            m_key = p_name;
        }

        /**
         * The flag is set after onCustomLoad returns, and also when there is no library, so custom
         * content is never loaded again later.
         */
        public Object[] getObjectList()
        {
            // let the library load custom content once, on first access
            if (!customLoaded())
            {
                pMediaLibrary i_lib = getMediaLibrary();
                if (i_lib != null)
                    i_lib.onCustomLoad(this);
                setCustomLoaded(true);
            }
            return super.getObjectList();
        }

    }

}
