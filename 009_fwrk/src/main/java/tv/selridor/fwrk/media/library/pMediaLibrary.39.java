package tv.selridor.fwrk.media.library;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pListenerEvent;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    /**
     * This is the key for the root group of hierarchy lists: name "(Root)" with an empty
     * additional part.
     */
    public final pGroupKey ROOT = new pGroupKey(this, "(Root)", "");

    /**
     * Holds the groups whose list's loadToBin returned true during load().
     */
    private ArrayList<Object> m_bin=new ArrayList<Object>();

    public static class pMediaDocumentGroupList extends pMediaLibrary_ObjectList implements pHasLastModified {
        protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup> m_medias;
        private HashMap<pGroupKey, pMediaDocumentGroup> m_medias_index;
        private HashMap<pGroupKey, pMediaDocumentGroup> m_data_recycled=new HashMap<pGroupKey, pMediaDocumentGroup>();
        private int i_medias_max_index = 0;

        protected pMediaDocumentList m_parent;

        /**
         * In this class the hook always returns false, so base lists add nothing to m_bin.
         */
        protected boolean loadToBin( pMediaDocumentGroup p_group ) {
            return false;
        }

        protected String getNameKeyName() {
            return "name";
        }
        protected String getNameKey2Name() {
            return "key2";
        }

        /**
         * A configured group class must have a constructor taking (group list, document list, key,
         * id). If creating it fails, the error is logged and a plain pMediaDocumentGroup is
         * returned.
         */
        public pMediaDocumentGroup newGroup(pGroupKey p_key, String p_id ) {
            if ( getGroupClass()!=null ) {
                try {
                    pMediaDocumentGroup i_group =  (pMediaDocumentGroup) pReflect.newInstance( getGroupClass(),
                            new Class<?>[]{pMediaDocumentGroupList.class, pMediaDocumentList.class, pGroupKey.class, String.class},
                            new Object[]{this, m_parent, p_key, p_id });
                    return i_group;
                } catch ( Throwable ex ) {
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error( "MediaLibrary", "Failed to create group: ", p_key.toString(), ": ", p_id, ex);
                }
            }
            return new pMediaDocumentGroup(this, m_parent, p_key, p_id );
        }

        public final pMediaDocumentGroup getRecycled( pGroupKey p_key, File p_folder, pMediaDocument p_doc ) {
            pMediaDocumentGroup i_result = m_medias_index.get( p_key );
            if ( i_result!=null ) {
                setProperty( i_result.getID(), "deleted", "false" );
                return i_result;
            } else {
                // Recycled groups are keyed by p_key.caseSensitive(), the same form remove()
                // stores them under. A revived group keeps its ID and the properties stored under
                // it.
                i_result = m_data_recycled.get( p_key.caseSensitive() );
                if ( i_result!=null ) {
                    if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( "MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key.toString(), "...");
                    m_data_recycled.remove( p_key );
                    // This passes true so "metadata.added" keeps the time the group was first
                    // created rather than the time it was revived.
                    add( i_result, p_folder, true);
                    pMediaDocument.reportCreatedObject( p_doc, i_result);
                    // Metadata lookup is queued only if no async update was ever recorded for this
                    // ID.
                    if ( getProperty( i_result.getID(), "metadata.asyncupdated" )==null ) {
                        getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_result, false, true );
                    }
                    if ( pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug( "MediaLibrary", "Re-using recycled ", i_result.getListID(), ": ", p_key.toString(), "... Done.");
                    return i_result;
                }
            }
            return null;
        }

        /**
         * This returns true only when storeArtFile reports the refer mode. Errors are logged and
         * give false.
         */
        public boolean updateArtwork( pMediaDocumentGroup p_group, File p_folder ) {
            if ( p_folder!=null ) {
                Object i_obj = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_folder);
                if ( i_obj instanceof File ) {
                    try {
                        return storeArtFile( p_group, (File) i_obj );
                    } catch (Throwable ex ) {
                        if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error( "MediaLibrary", "Failed to update artwork: ", ((File)i_obj).getAbsolutePath(), ex );
                    }
                }
            }
            return false;
        }

        protected Collection<pMediaDocumentGroup> values() {
            return (Collection<pMediaDocumentGroup>) m_medias.values();
        }
        protected boolean contains( pMediaDocumentGroup p_group ) {
            return m_medias.containsValue(p_group);
        }
        /**
         * A group already present is returned unchanged and no properties are written.
         */
        public pMediaDocumentGroup add( final pMediaDocumentGroup p_group, File p_folder, boolean p_recycled ) {
            if ( m_medias.containsValue(p_group) )
                return p_group;
            // The default thumbnail is reset before any artwork found in the folder is applied.
            setDefaultThumbnailFile(p_group, null);
            updateArtwork(p_group, p_folder );
            m_medias.put( p_group.getID(), p_group );
            m_medias_index.put( p_group.m_key, p_group );
            // The name and key2 are stored so load() can rebuild the key. key2 is written only
            // when the key has an additional part.
            setProperty(p_group.getID(), getNameKeyName(), p_group.m_key.getName());
            if ( p_group.m_key.m_additional!=null )
                setProperty(p_group.getID(), getNameKey2Name(), p_group.m_key.getAdditionalName());
            // The "metadata.added" time is set only for new groups, never for recycled ones.
            if ( !p_recycled ) {
                setProperty( p_group.getID(), "metadata.added", pString.toString( System.currentTimeMillis() ) );
            }
            setProperty( p_group.getID(), "deleted", "false" );
            // A revived ID leaves the deleted set.
            removeDeletedId(p_group.getID());
            // Hierarchy names use '\\' as a separator. Adding "A\\B\\C" also adds "A\\B" through
            // the recursive call, which adds "A". Each parent gets the parent folder. Recursion
            // stops at a name with no backslash or at a parent already in the index.
            if ( supportsHierarchy() ) {
                if ( p_folder!=null )
                    setProperty( p_group.getID(), "file", p_folder.getAbsolutePath() );
                String i_name = p_group.getName();
                p_group.setProperty("metadata.title.sort", i_name);
                p_group.setProperty("metadata.title", basename( i_name ) );
                if ( i_name.indexOf('\\')>=0 ) {
                    i_name = dirname(i_name);
                    pGroupKey i_key = new pGroupKey( getMediaLibrary(), i_name, p_group.m_key.m_additional );
                    if ( m_medias_index.get(i_key)==null ) {
                        add(newGroup( i_key, null ), p_folder!=null ? p_folder.getParentFile() : (File) null, false );
                    }
                }
            }
            updated();
            return p_group;
        }

        protected boolean storeArtFile( pMediaDocumentGroup p_group, File i_art ) throws pIOException, pFileNotFoundException, IOException {
            File i_artf = getDefaultThumbnailFile(p_group.getID());
            // Nothing happens when there is no thumbnail file or the artwork already is that file.
            if ( i_artf!=null && !i_artf.equals(i_art) ) {
                // In refer mode only the path is stored and the local thumbnail copy is deleted.
                // This is the only case that returns true.
                if ( getMediaLibrary().getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_THUMBNAIL_REFER_ENABLED, getID() ) ) {
                    setProperty( p_group.getID(), "metadata.artwork", i_art.getAbsolutePath());
                    getMediaLibrary().delete( i_artf, false, false );
                    p_group.getMediaLibrary().putValue( new StringBuilder("session_t_").append(p_group.getListID()).append('_').append(p_group.getID()).toString(), UUID.randomUUID().toString());
                    return true;
                }
                pUnix.createFileFolder(i_artf);
                pUnix.copyFile(i_art, i_artf);
                i_artf.setLastModified(System.currentTimeMillis());
                // A failed backup is only logged; the copied thumbnail is kept.
                try {
                    if ( pUnix.testFileExists(i_artf)  ) {
                        File i_backup = getMediaLibrary().getBackupFile(i_artf);
                        if ( i_backup!=null ) {
                            pUnix.copyFile(i_artf, i_backup);
                        }
                    }
                } catch (Exception ex ) {
                    if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error( "MediaLibrary", "Failed to backup file: ", i_artf.getAbsolutePath(), ex);
                }
                p_group.getMediaLibrary().putValue( new StringBuilder("session_t_").append(p_group.getListID()).append('_').append(p_group.getID()).toString(), UUID.randomUUID().toString());
            }
            return false;
        }
        /**
         * The runnable is told before anything changes. The group then moves to the recycled map
         * and is marked deleted with its content cleared. Its name and key2 properties stay, so
         * load() still reserves the ID.
         */
        public pMediaDocumentGroup remove( pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group ) {
            if ( !m_medias.containsValue(p_group) )
                return null;
            if (p_runnable!=null ) p_runnable.reportRemovedObject( p_group );
            pMediaDocumentGroup i_group = (pMediaDocumentGroup) m_medias.remove( p_group.getID() );
            if ( i_group!=null ) {
                getMediaLibrary().m_handler_findMetadata.remove(i_group);
                m_medias_index.remove( i_group.m_key );
                m_data_recycled.put( i_group.m_key.caseSensitive(), i_group );
                setProperty( i_group.getID(), "deleted", "true" );
                setProperty( i_group.getID(), "content", "" );
                addDeletedId( i_group.getID() );

                setProperty( i_group.getID(), "metadata.artwork", null );
                setDefaultThumbnailFile(i_group, null);
                for ( File i_af : i_group.getDefaultImageFiles() ) {
                    getMediaLibrary().delete(i_af, false, false);
                }
                // Clearing the session value to null mirrors storeArtFile, which sets a fresh UUID
                // under the same key whenever the artwork changes.
                p_group.getMediaLibrary().putValue( new StringBuilder("session_t_").append(p_group.getListID()).append('_').append(p_group.getID()).toString(), null);
                updated();
                return i_group;
            } else {
                return i_group;
            }
        }
        public void remove( pMediaDocument p_doc ) {
            // Empty groups are collected first and removed after the loop, so no group is removed
            // while the values are being iterated.
            ArrayList<pMediaDocumentGroup> i_emptys = null;
            for ( pMediaDocumentGroup i_group : getMedias().values() ) {
                if ( i_group.removeElement(p_doc) ) {
                    if ( i_group.size()==0 ) {
                        if ( i_emptys==null ) i_emptys = new ArrayList<pMediaDocumentGroup>(1);
                        i_emptys.add(i_group);
                    }
                }
            }
            if ( i_emptys!=null ) {
                for ( pMediaDocumentGroup i_group : i_emptys ) {
                    remove( pMediaDocument.getRunnableMediaLibrary(p_doc), i_group );
                }
            }
        }
        /**
         * IDs are the indices 0 to max-1 as strings. Indices with no stored name are skipped.
         * Deleted entries are recorded in the deleted set so their IDs stay reserved.
         */
        protected void load() {
            if (pStaticTraceImpl.isDebugEnabled()) pStaticTraceImpl.debug("MediaLibrary", "Loading ", this.getType(), " into library..." );
            // The stored maximum index also sizes both maps.
            i_medias_max_index = pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getInteger( getProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null) );
            m_medias = new pSwingUtil.pDefaultHashtableSimpleList<String,pMediaDocumentGroup>( i_medias_max_index ) {
                public File getFile() {
                    return pMediaDocumentGroupList.this.getFile();
                }
            };
            m_medias_index = new HashMap<pGroupKey, pMediaDocumentGroup>(i_medias_max_index);
            for ( int i=0; i<i_medias_max_index; i++ ) {
                String i_id = pString.toString(i);
                String i_name = getProperty( i_id, getNameKeyName());
                if ( i_name!=null ) {
                    if ( pBooleanUtil.convert( getProperty(i_id, "deleted") ) ) {
                        addDeletedId(i_id);
                        setProperty(i_id, "content", "");
                    } else {
                        String i_additional = getProperty( pString.toString(i), getNameKey2Name());
                        pGroupKey i_key = new pGroupKey( getMediaLibrary(), i_name, i_additional );
                        pMediaDocumentGroup i_doc = newGroup( i_key, pString.toString(i) );
                        if ( i_doc==null ) i_doc = newGroup(i_key, pString.toString(i) );
                        m_medias.put(i_doc.getID(), i_doc );
                        m_medias_index.put( i_key, i_doc );
                        if ( loadToBin( i_doc ) )
                            getMediaLibrary().m_bin.add(i_doc);
                    }
                }
            }
            if (pStaticTraceImpl.isDebugEnabled() ) pStaticTraceImpl.debug("MediaLibrary", "Loading ", this.getType(), " into library... Done.");
        }

        public List<String> search( pMediaDocument p_doc ) {
            String i_id = new StringBuilder(String.valueOf(p_doc.getListID())).append('.').append(p_doc.getID() ).toString();
            if ( p_doc.getParent().getID().equals( m_parent.getID() ) )
                i_id = p_doc.getID();
            return pString.STRINGS_EMPTY_LIST;
        }
        /**
         * The caller's list is reused and cleared. Keys are deduplicated with contains(), so each
         * ID appears once in first-match order.
         */
        public List<String> search( pString.pTextMatch p_text, pString.pTextMatch p_compare, List<String> i_result, final List<pString.pTextMatch.pMatch> p_matches) {
            if ( i_result==null ) {
                i_result = new ArrayList<String>();
            } else {
                i_result.clear();
            }
            for ( String i_id : pMediaLibraryConstants.MNAME_SEARCH ) {
                List<pString.pTextMatch.pMatch> i_matches = m_medias_storage.search( i_id, p_text, p_compare, p_matches );
                if ( i_matches!=null ) {
                    int i_len = i_matches.size();
                    for ( int i=0; i<i_len; i++ ) {
                        pString.pTextMatch.pMatch i_match = i_matches.get(i);
                        String i_skey = Objects.toString(i_match.getUserObject(), null);
                        if ( !i_result.contains( i_skey ) ) {
                            i_result.add(i_skey);
                        }
                    }
                }
            }
            return i_result;
        }
    }

    public static class pMediaDocumentGroupList_Genres extends pMediaDocumentGroupList {
        pMediaUtil.METADATA_TYPE m_metadata_type;
        pSimpleListListener m_listener_docs_list = new pSimpleListListener() {
            public boolean handle(pListenerEvent p_event) {
                // A document unloaded from the parent list is taken out of every genre group.
                if ( p_event.getAction()==pListenerEvent.EVENT_LOADED_OUT ) {
                    pMediaDocumentGroupList_Genres.this.remove( (pMediaDocument) p_event.getMessageObject() );
                    return true;
                }
                return false;
            }
        };
        private PropertyChangeListener m_listener_docs_properties = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Only events whose new value is the document itself are handled.
                if ( !(evt.getNewValue() instanceof pMediaDocument) ) {
                    return;
                }
                pMediaDocument i_doc = (pMediaDocument) evt.getNewValue();
                // Moves the document into the group matching its updated metadata value
                remove( i_doc );
                String i_val = i_doc.getProperty( m_metadata_type.getID() );
                // Empty values and values starting with "{" get no group; the document stays out
                // of every group.
                if ( !pString.isEmpty(i_val) && !i_val.startsWith("{") ) {
                    pGroupKey i_key = new pGroupKey( getMediaLibrary(), i_val, null );
                    // An active or recycled group for the value is reused before a new one is
                    // created.
                    pMediaDocumentGroup i_group = getRecycled( i_key, null, i_doc );
                    if ( i_group==null ) {
                        i_group = add( newGroup(i_key, null), null, false );
                    }
                    i_group.addElement( i_doc );
                }
            }
        };

        public pMediaDocumentGroupList_Genres(String p_type, pMediaDocumentList p_parent, pMediaUtil.METADATA_TYPE p_metadata_type, Class<? extends pMediaDocumentGroup> p_group_class, boolean p_load) {
            // The group class is set and load() is called only after super() returns, because the
            // overridden newGroup reads m_metadata_type, so it must be assigned before load()
            // runs.
            super( p_type, p_parent, null, false);
            setGroupClass(p_group_class);
            m_metadata_type=p_metadata_type;
            load();
            p_parent.getList().addSimpleListListener(m_listener_docs_list);
            // Both the direct and the async metadata IDs trigger regrouping.
            getMediaLibrary().addPropertyChangeListener("updated."+ m_metadata_type.getID(), m_listener_docs_properties);
            getMediaLibrary().addPropertyChangeListener("updated."+ m_metadata_type.getAsyncID(), m_listener_docs_properties);
        }

        /**
         * The key name becomes both the metadata value for this type and the title of the new
         * group.
         */
        public pMediaDocumentGroup newGroup( pGroupKey p_key, String p_id ) {
            pMediaDocumentGroup i_group = super.newGroup(p_key, p_id);
            i_group.getMetaData().putValue( m_metadata_type.getID(), p_key.getName() );
            i_group.getMetaData().putValue("metadata.title", p_key.getName() );
            return i_group;
        }

        /**
         * This unregisters the same three listeners the constructor registered, before clearing
         * the list.
         */
        public void clear() {
            getMediaLibrary().removePropertyChangeListener("updated."+ m_metadata_type.getAsyncID(), m_listener_docs_properties);
            getMediaLibrary().removePropertyChangeListener("updated."+ m_metadata_type.getID(), m_listener_docs_properties);
            m_parent.getList().removeSimpleListListener(m_listener_docs_list);
            super.clear();
        }
    }

    public static class pMediaDocumentGroupList_Groups extends pMediaDocumentGroupList {
        private pMediaDocumentGroup m_group_root;

        /**
         * This keeps the root group in step with documents loaded into or out of the parent list.
         */
        private pSimpleListListener m_listener_docs = new pSimpleListListener() {
            public boolean handle(pListenerEvent p_event) {
                if ( p_event.getAction()== pListenerEvent.EVENT_LOADED_IN ) {
                    m_group_root.addElement((pMediaDocument) p_event.getMessageObject());
                    return true;
                } else if (p_event.getAction() == pListenerEvent.EVENT_LOADED_OUT) {
                    return m_group_root.removeElement((pMediaDocument) p_event.getMessageObject());
                }
                return false;
            }
        };

        public pMediaDocumentGroupList_Groups(String p_type, pMediaDocumentList p_parent, Class<? extends pMediaDocumentGroup> p_group_class, boolean p_load) {
            super( p_type, p_parent, p_group_class, p_load);
            setHierarchy(true);
            // A root group is created only for an empty list or one without a root. All documents
            // already in the parent list are put into it.
            if ( empty() || getRootGroup()==null ) {
                add(m_group_root = newGroup( getMediaLibrary().ROOT, null ), null, false);
                for ( Object i_obj : p_parent.getList().getObjectList() ) {
                    if ( i_obj instanceof pMediaDocument )
                        m_group_root.addElement( (pMediaDocument) i_obj );
                }
            }
            p_parent.getList().addSimpleListListener(m_listener_docs);
        }

        /**
         * The listener is removed and the cached root is dropped so getRootGroup resolves it again
         * after a clear.
         */
        public void clear() {
            m_parent.getList().removeSimpleListListener(m_listener_docs);
            if ( m_group_root!=null ) {
                m_group_root = null;
            }
            super.clear();
        }

        /**
         * The root is looked up once from the superclass and then cached.
         */
        public pMediaDocumentGroup getRootGroup() {
            if ( m_group_root==null )
                return m_group_root = super.getRootGroup();
            return m_group_root;
        }

        /**
         * A reflection failure is printed and falls back to an anonymous base group whose title is
         * the key name.
         */
        public pMediaDocumentGroup newGroup( pGroupKey p_key, String p_id ) {
            if ( getGroupClass()!=null ) {
                try {
                    return (pMediaDocumentGroup) pReflect.newInstance(getGroupClass(),
                            new Class<?>[]{pMediaDocumentGroupList.class, pMediaDocumentList.class, pGroupKey.class, String.class },
                            new Object[]{this, m_parent, p_key, p_id } );
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            pMediaDocumentGroup i_group = new pMediaDocumentGroup(this, m_parent, p_key, p_id ) {
            };
            setProperty(i_group.getID(), "metadata.title", p_key.getName());
            return i_group;
        }

        /**
         * Child groups are removed first, depth first. Then each document of this group is removed
         * from the parent document list by its file, and only then is the group itself removed.
         */
        public pMediaDocumentGroup remove( pRunnable_MediaLibrary p_runnable, pMediaDocumentGroup p_group ) {
            if ( !contains(p_group) ) return null;
            pBaseSimpleList i_children = (pBaseSimpleList) p_group.getChildren();
            if ( i_children!=null ) {
                for ( Object i_obj : p_group.getChildren().getObjectList() ) {
                    if ( i_obj instanceof pMediaDocumentGroup  )
                        remove( p_runnable, (pMediaDocumentGroup) i_obj );
                }
            }
            for ( Object i_obj : p_group.getObjectList() ) {
                if ( i_obj instanceof pMediaDocument ) {
                    m_parent.remove( p_runnable,((pMediaDocument) i_obj).getFile() );
                }
            }
            return super.remove( p_runnable, p_group );
        }

        /**
         * This is the later of the list's own time and the root group's time.
         */
        public long lastModified() {
            long i_result = super.lastModified();
            if ( getRootGroup()!=null ) {
                i_result = Math.max( getRootGroup().lastModified(), i_result );
            }
            return i_result;
        }
    }

    private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();

}
