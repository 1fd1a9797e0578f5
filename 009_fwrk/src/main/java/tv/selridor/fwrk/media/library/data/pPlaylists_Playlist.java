/*
 * A playlist of media documents drawn from the media lists in LISTIDS, kept in a 1-based position
 * order. Each add stores a clone numbered after the current last entry. Adds are capped by the
 * "maxsize" property under one of two overflow policies, and duplicates are allowed. Moving an
 * entry renumbers all entries and writes the new order to the parent list's "content" property. A
 * lazily created pDeletedFiles set remembers the files of documents that left their media list,
 * saved as the "deleted.files" property, which lets pPlaylists_Medias put them back. A listener on
 * each media list marks the playlist updated when a document it holds changes; dispose detaches
 * it.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.fwrk.document.file.pPlaylistFileListDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

public class pPlaylists_Playlist extends pMediaLibrary.pMediaDocumentGroup {
    /**
     * Two preset metadata maps for playlists owned by "$admin"; they differ only in the private
     * flag.
     */
    public final static Map<String,Object> METADATA_PLAYLIST_ADMIN_PUBLIC = new HashMap<String,Object>();
    public final static Map<String,Object> METADATA_PLAYLIST_ADMIN_PRIVATE = new HashMap<String,Object>();
    static {
        METADATA_PLAYLIST_ADMIN_PUBLIC.put("metadata.library.owner", "$admin");
        METADATA_PLAYLIST_ADMIN_PUBLIC.put("metadata.library.private", "false");
        METADATA_PLAYLIST_ADMIN_PRIVATE.put("metadata.library.owner", "$admin");
        METADATA_PLAYLIST_ADMIN_PRIVATE.put("metadata.library.private", "true");

        // Each of these keys resolves for a playlist by reading its property of the same name,
        // with the name taken from p_parent.getID().
        for (String i_id: new String[]{"type", "maxsize", "metadata.library.owner", "metadata.library.private"}) {
            pStringProviders.getDefaultInstance(i_id, false).addStringProvider(pPlaylists_Playlist.class, new pStringProviders.pStringProvider<pPlaylists_Playlist>() {
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pPlaylists_Playlist p_object) {
                    return p_object.getProperty(p_parent.getID());
                }
            });
        }
    }
    /**
     * Documents from any other list are ignored by addElement. This class and pPlaylists_Medias
     * both listen on each of these lists.
     */
    public final static String[] LISTIDS = new String[] {"books.medias", "music.medias", "movies.medias", "tvshows.medias", "podcasts.medias", "pictures.medias"};

    /**
     * setOverflowPolicy accepts only these two values and ignores any other, keeping the current
     * policy. Under POLICY_OVERFLOW_EXCEPTION an add beyond the limit returns without adding and
     * without throwing.
     */
    private final static int POLICY_OVERFLOW_EXCEPTION = 0;
    protected final static int POLICY_OVERFLOW_DISCARD_OLD = 1;

    private int m_policy_overflow = POLICY_OVERFLOW_EXCEPTION;
    /**
     * Created on first use by getDeletedFiles and dropped by clear, so the next use reloads it
     * from the stored property.
     */
    private pDeletedFiles m_deleted_files;

    public pPlaylists_Playlist(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id) {
        this(p_list, p_docs, p_key, p_id, true);
    }

    public pPlaylists_Playlist(pMediaLibrary.pMediaDocumentGroupList p_list, pMediaLibrary.pMediaDocumentList p_docs, pMediaLibrary.pGroupKey p_key, String p_id, boolean p_load) {
        super(p_list, p_docs, p_key, p_id, p_load);
        // Field initializers run once super returns, so m_listener_list_updates, though declared
        // further down, is already set here. dispose must see the same getListIDs result to detach
        // it.
        for (String i_listid: getListIDs()) {
            getMediaLibrary().getList(i_listid).addSimpleListListener(m_listener_list_updates);
        }
    }

    public String getType() {
        return "Playlist";
    }

    @Override
    public void dispose() {
        for (String i_listid: getListIDs()) {
            getMediaLibrary().getList(i_listid).removeSimpleListListener(m_listener_list_updates);
        }
        m_listener_list_updates = null;
        super.dispose();
    }

    private pSimpleListListener m_listener_list_updates = new pSimpleListListener() {
        public void removed(pSimpleList p_list, Object p_value) {}
        public void added(pSimpleList p_list, Object p_value) {}
        // Stored entries are clones, so a changed document is matched by list id and document id
        // rather than by identity.
        public void updated(pSimpleList p_list, Object p_value) {
            if (p_value instanceof pMediaLibrary.pMediaDocument) {
                pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)p_value;
                if (pPlaylists_Playlist.this.contains(i_doc.getListID(), i_doc.getID())) {
                    pPlaylists_Playlist.this.updated();
                }
            }
        }
        public void cleared(pSimpleList p_list) {}
        public void closed(pSimpleList p_list) {}
    };

    public Comparator<? super Object> getListComparator() {
        return pMediaLibrary.pMediaDocument.COMPARATOR_POSISION_ASCENDING;
    }

    @Override
    public void clear() {
        // pDeletedFiles.clear does not call save, so the stored "deleted.files" property survives
        // and is read back the next time the set is needed.
        if (m_deleted_files != null) {
            m_deleted_files.clear();
        }
        m_deleted_files = null;
        super.clear();
    }

    public int getOverflowPolicy() {
        return m_policy_overflow;
    }

    public void setOverflowPolicy(int p_policy) {
        switch(p_policy) {
            case POLICY_OVERFLOW_EXCEPTION:
            case POLICY_OVERFLOW_DISCARD_OLD:
                break;
            default:
                return;
        }
        m_policy_overflow = p_policy;
    }

    @Override
    public boolean allowsDuplicates() {
        return true;
    }

    public String[] getListIDs() {
        return LISTIDS;
    }

    @Override
    public void addElement(pMediaLibrary.pMediaDocument p_doc) {
        // A null document, or one from a list outside getListIDs, is ignored without notice.
        if (p_doc == null) {
            return;
        }
        String i_type = p_doc.getListID();
        if (pString.equals(i_type, getListIDs())) {
            // The limit is read from the parent list's "maxsize" property on every add, so a
            // change to that property applies to the next add.
            int i_maxsize = pMediaLibraryConstants.PROP_PLAYLIST_MAXSIZE.getInteger(m_parent.getProperty(getID(), "maxsize"));
            // At most maxsize entries are kept. With maxsize 5, the sixth add is dropped
            // without notice, or it first evicts the first entries until four remain.
            if (size() >= i_maxsize) {
                switch(m_policy_overflow) {
                    case POLICY_OVERFLOW_EXCEPTION:
                        return;
                    case POLICY_OVERFLOW_DISCARD_OLD:
                        // Each eviction goes through this class's removeElement. That renumbers
                        // the remaining entries and clears the evicted file's deleted mark.
                        while(size() >= i_maxsize) {
                            this.removeElement(this.firstElement());
                        }
                        break;
                }
            }

            pMediaLibrary.pMediaDocument i_doc = null;
            try {
                // Storing a clone lets the same document appear several times, each copy with its
                // own position. After an eviction down to four entries, the new clone gets
                // position 5. If cloning fails, the original is stored and keeps its own position.
                i_doc = (pMediaLibrary.pMediaDocument)p_doc.createClone();
                i_doc.setPosition(size() + 1);
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                i_doc = p_doc;
            }
            super.addElement(i_doc);

            // deleted-files bookkeeping is skipped while loading.
            if (isLoading()) {
                return;
            }

            // The original p_doc is passed here, because the deleted mark is matched by file and
            // not by entry.
            removeFileFromDeletedFiles(p_doc);
        }
    }

    /**
     * Matching is by the entry's parent list type and id, not by identity, because stored entries
     * are clones.
     */
    public boolean contains(String p_parentID, String p_id) {
        for (Object i_obj: this.getObjectList()) {
            if (i_obj instanceof pMediaLibrary.pMediaDocument) {
                pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)i_obj;
                if (i_doc.m_data_parent_list.getType().equals(p_parentID) && i_doc.getID().equals(p_id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the first matching entry is removed; the method returns false when nothing matches.
     */
    public boolean removeElement(String p_parentID, String p_id) {
        for (Object i_obj: this.getObjectList()) {
            if (i_obj instanceof pMediaLibrary.pMediaDocument) {
                pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)i_obj;
                if (i_doc.m_data_parent_list.getType().equals(p_parentID) && i_doc.getID().equals(p_id)) {
                    return removeElement((pMediaLibrary.pMediaDocument)i_obj);
                }
            }
        }
        return false;
    }

    /**
     * Both positions are 1-based. The move is refused for an empty list, an out-of-range position,
     * or the same position. Example: with A,B,C,D, setPosition(4,2) turns indexes 3 and 1 into
     * A,D,B,C, and the entries are renumbered 1 to 4.
     */
    public boolean setPosition(int p_old, int p_new) {
        if (this.size() < 1) {
            return false;
        }
        p_old--;
        p_new--;
        if (p_old < 0 || p_old >= this.size()) {
            return false;
        }
        if (p_new < 0 || p_new >= this.size()) {
            return false;
        }
        if (p_new == p_old) {
            return false;
        }
        pMediaLibrary.pMediaDocument i_old = super.elementAt(p_old);
        super.removeElementAt(p_old);
        super.insertElementAt(i_old, p_new);
        int n = 1;
        StringBuilder i_ncontent = new StringBuilder();
        for (Object i_obj: getObjectList()) {
            // Every entry is cast without a check, so the list is expected to hold only media
            // documents.
            pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument)i_obj;
            i_doc.setPosition(n++);

            if (i_ncontent.length() > 0) {
                i_ncontent.append(',');
            }
            i_ncontent.append(i_doc.getListID());
            i_ncontent.append('.');
            i_ncontent.append(i_doc.getID());
        }
        // The new order is saved as comma-separated "listID.id" pairs, then updated() signals the
        // change.
        m_parent.setProperty(getID(), "content", i_ncontent.toString());
        updated();
        return true;
    }

    @Override
    public boolean removeElement(pMediaLibrary.pMediaDocument p_doc) {
        // Entries after the removed one shift down by one index, so each is renumbered to its
        // index plus one. Removing position 2 of 4 turns old positions 3 and 4 into 2 and 3. The
        // file's deleted mark is also cleared here, which is why pPlaylists_Medias checks the mark
        // first.
        int i = super.indexOf(p_doc);
        if (i < 0) {
            return false;
        }
        super.removeElement(p_doc, i);
        for (; i < this.size(); i++) {
            Object i_obj = super.elementAt(i);
            if (i_obj instanceof pMediaLibrary.pMediaDocument) {
                ((pMediaLibrary.pMediaDocument)i_obj).setPosition(i + 1);
            }
        }

        removeFileFromDeletedFiles(p_doc);
        return true;
    }

    private pDeletedFiles getDeletedFiles() {
        if (m_deleted_files == null) {
            m_deleted_files = new pDeletedFiles();
        }
        return m_deleted_files;
    }

    /**
     * Returns true only when the file was in the set. A null document or one without a file
     * returns false. Otherwise the call may create the set, loading it from the stored property.
     */
    public boolean removeFileFromDeletedFiles(pMediaLibrary.pMediaDocument p_doc) {
        if (p_doc == null) {
            return false;
        }
        File i_file = p_doc.getFile();
        if (i_file != null) {
            return getDeletedFiles().remove(i_file);
        }
        return false;
    }

    /**
     * Every successful add rewrites the stored property.
     */
    public void addFileIntoDeletedFiles(pMediaLibrary.pMediaDocument p_doc) {
        if (p_doc == null) {
            return;
        }
        File i_file = p_doc.getFile();
        if (i_file != null) {
            getDeletedFiles().add(i_file);
        }
    }

    public boolean userCanRemove() {
        return true;
    }

    @Override
    public boolean userCanRename() {
        return true;
    }

    @Override
    public pPlaylistFileListDocument toFileListDocument(Map<String,Object> p_options) {
        // The exported document lists the entries in position order.
        return new pPlaylistFileListDocument(getObjectList(getListComparator()));
    }

    /**
     * Set of files kept under this playlist's id as the parent list's "deleted.files" property.
     * Each file is wrapped by pFileUtil.pFileIgnoresDrive, so adds and removes compare the same
     * wrapped form.
     */
    private class pDeletedFiles {
        private pArrayListUtil.pArraySet<File> m_data_files = new pArrayListUtil.pArraySet<File>();

        public pDeletedFiles() {
            String i_content = pPlaylists_Playlist.this.getParentList().getProperty(pPlaylists_Playlist.this.getID(), "deleted.files", "");
            String i_token = null;
            // The one-element array is handed to every nextToken call so the tokenizer continues
            // where it stopped. The loop ends when it returns null. Loading uses addImpl, so
            // reading the property does not write it back.
            int[] i_data = new int[1];
            while ((i_token = pStringTrimTokenizer.nextToken(i_content, '|', i_data)) != null) {
                this.addImpl(new pFileUtil.pFileIgnoresDrive(i_token));
            }
        }

        public void add(File p_file) {
            addImpl(p_file);
            save();
        }

        private void addImpl(File p_file) {
            if (m_data_files == null) {
                m_data_files = new pArrayListUtil.pArraySet<File>();
            }
            m_data_files.add(pFileUtil.pFileIgnoresDrive.create(p_file));
        }

        /**
         * The property is saved only when something was actually removed.
         */
        public boolean remove(File p_file) {
            if (m_data_files == null) {
                return false;
            }
            if (m_data_files.remove(pFileUtil.pFileIgnoresDrive.create(p_file))) {
                save();
                return true;
            }
            return false;
        }

        /**
         * The whole set is rewritten each time as absolute paths joined by '|'. Example: two files
         * give "/a/x.mp3|/b/y.mp3".
         */
        private void save() {
            if (m_data_files != null) {
                StringBuilder i_ncontent = new StringBuilder();
                for (int i = 0, i_len = m_data_files.size(); i < i_len; i++) {
                    File i_file = m_data_files.get(i);
                    if (i_ncontent.length() > 0) {
                        i_ncontent.append('|');
                    }
                    i_ncontent.append(i_file.getAbsolutePath());
                }
                pPlaylists_Playlist.this.getParentList().setProperty(pPlaylists_Playlist.this.getID(), "deleted.files", i_ncontent.toString());
            } else {
                pPlaylists_Playlist.this.getParentList().setProperty(pPlaylists_Playlist.this.getID(), "deleted.files", "");
            }
        }

        /**
         * Empties only the in-memory set; the stored property is left as it was.
         */
        public void clear() {
            if (m_data_files != null) {
                m_data_files.clear();
            }
        }
    }
}
