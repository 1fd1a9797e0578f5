package tv.selridor.fwrk.media.library;
import java.io.File;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pGroupPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder
    implements pHasBackup, pMediaLibrary_ObjectImages,
               pHasSimpleAccessControl, pHasLastModified
{
    /**
     * All update tasks of this library are started through this handler, which is bound to this
     * library.
     */
    private pHandler_Threads m_handler_threads = new pHandler_Threads( this ) ;

    /* Inner interfaces
     **********************************************************************/
    public         static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport,
                                                                 pMediaLibrary_ObjectImages,
                                                                 pHasName, pHasSimpleAccessControl,
                                                                 pHasID
    {
        public        pMediaLibrary               getMediaLibrary            () ;
        public        boolean                     userCanRemove              () ;
        public        boolean                     userCanRename              () ;
        public        boolean                     userCanPlay                () ;
        public        String                      getListID                  () ;
        public        File                        getDefaultThumbnailFile    () ;
        public        Object                      getParent                  () ;
        public        void                        notityUpdatedInParentList  () ;
        public        Object                      getValue                   ( CharSequence p_name                                      ) ;
        public        void                        putValue                   ( String p_name, Object p_value                            ) ;
        public        void                        updated                    (                                                          ) ;
        public        File                        getDefaultBackdropFile     (                                                          ) ;
        public        File                        getDefaultImageFile        (                                                          ) ;
        public        File                        getDefaultPosterFile       (                                                          ) ;
        public        File                        getDefaultScreenshotFile   (                                                          ) ;
        public        File                        getDefaultBannerFile       (                                                          ) ;
        public        File[]                      getDefaultImageFiles       (                                                          ) ;
        public        String                      getType                    (                                                          ) ;
    }

    /* Object update implementation
     **********************************************************************/
    class pHandler_Update
    {
        /* checkParameters
         ***********************/
        public void checkParameters( Object p_object )
        {
            // Both checks throw the same message: the object must be a pMediaLibrary_Object, and
            // its getMediaLibrary() must be this very library instance (an identity check).
            if ( !( p_object instanceof pMediaLibrary_Object ) )
                throw new IllegalArgumentException( "parameter objects are not from this media library" );
            if ( pMediaLibrary.this != ( (pMediaLibrary_Object)p_object ).getMediaLibrary() )
                throw new IllegalArgumentException( "parameter objects are not from this media library" );
        }
        public void checkParameters( Object[] p_objects )
        {
            // isListOf must accept the array before the loop casts each element. The cast would
            // otherwise throw ClassCastException instead of IllegalArgumentException.
            if ( !pReflect.isListOf( p_objects, pMediaLibrary_Object.class ) )
                throw new IllegalArgumentException( "parameter objects are not from this media library" );
            for ( Object i_object : p_objects )
                if ( pMediaLibrary.this != ( (pMediaLibrary_Object)i_object ).getMediaLibrary() )
                    throw new IllegalArgumentException( "parameter objects are not from this media library" );
        }

        /* CopyToGroup
         ***********************/
        public pMediaLibrary_FutureTask copyToGroup( final Object m_target, final pMediaDocumentGroup p_group )
        {
            // A null target starts no task and returns null. p_group must not be null, because the
            // title calls toString on it before the task starts.
            if ( m_target == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_target,p_group} )
            {
                // Runs on the task started below. The arguments travel in getData() as [target,
                // group] and are cast back in that order. The library is saved once, after all
                // changes, and only then is the status event fired.
                public void run()
                {
                    copyToGroupImpl( (Object)getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Copy to group "+p_group.toString()+": "+m_target ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        /**
         * Array form of copyToGroup. The same null rules apply, and each element is copied in
         * array order.
         */
        public pMediaLibrary_FutureTask copyToGroup( final Object[] m_targets, final pMediaDocumentGroup p_group )
        {
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    copyToGroupImpl( (Object[])getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Copy to group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void copyToGroupImpl( Object[] p_docs, pMediaDocumentGroup p_group )
        {
            // A null array is a no-op, and null elements are skipped one by one in the
            // single-object form.
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                copyToGroupImpl( i_doc, p_group );
        }
        private void copyToGroupImpl( Object p_doc, pMediaDocumentGroup p_group )
        {
            if ( p_doc == null ) return;
            if ( p_doc instanceof pMediaDocument )
            {
                pMediaDocument i_doc = (pMediaDocument)p_doc ;
                // When duplicates are not allowed, a document already in the group is skipped.
                // Otherwise it is added again.
                if ( p_group.allowsDuplicates() == false && p_group.contains( i_doc ) ) return ;
                p_group.addElement( i_doc ) ;
            }
            // Groups and group-groups are expanded into their documents only when the target is a
            // pPlaylists_Playlist. For other targets only documents are copied, and anything else
            // is ignored.
            if ( p_group instanceof pPlaylists_Playlist )
            {
                if ( p_doc instanceof pMediaDocumentGroup )
                {
                    pMediaDocumentGroup i_group = ( (pMediaDocumentGroup)p_doc ) ;
                    // Copying a playlist into itself is skipped.
                    if ( i_group == p_group ) return ;
                    // Elements are taken in the group's list-comparator order, so they are
                    // appended to the playlist in that order.
                    for ( Object i_doc:i_group.getObjectList(i_group.getListComparator()) )
                        copyToGroupImpl( i_doc, p_group ) ;
                }
                if ( p_doc instanceof pMediaDocumentGroupGroup )
                {
                    pMediaDocumentGroupGroup i_group = ( (pMediaDocumentGroupGroup)p_doc ) ;
                    for ( Object i_doc:i_group.getObjectList(i_group.getListComparator()) )
                        copyToGroupImpl( i_doc, p_group ) ;
                    return ;
                }
            }
        }
        
        /* MoveToGroup
         ***********************/
        public pMediaLibrary_FutureTask moveToGroup( final Object[] m_targets, final pMediaDocumentGroup p_group )
        {
            // A null array starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pRunnable_MediaLibrary i_runnable = new pRunnable_MediaLibrary( null, null, new Object[]{m_targets,p_group} )
            {
                // The move passes this task down so that merged-away groups can be removed under
                // it.
                public void run()
                {
                    moveToGroupImpl( this, (Object[])getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Move to group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void moveToGroupImpl( pRunnable_MediaLibrary p_runnable, Object[] p_docs, pMediaDocumentGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                moveToGroupImpl( p_runnable, i_doc, p_group );
        }
        protected void moveToGroupImpl( pRunnable_MediaLibrary p_runnable, Object p_doc, pMediaDocumentGroup p_group )
        {
            if ( p_doc == null ) return;
            // These type checks are separate ifs, not else-ifs, so an object that is both kinds
            // gets both treatments.
            if ( p_doc instanceof pMediaDocument )
            {
                pMediaDocument i_doc = (pMediaDocument)p_doc ;
                // A document already in the target is left untouched, including its membership in
                // other groups.
                if ( p_group.contains( i_doc ) ) return ;
                // The document is removed from every group in the target's parent list before it
                // is added. After the move it is in the target and in none of that list's other
                // groups.
                for ( Object i_obj : p_group.m_parent.getList().getObjectList() )
                    if ( i_obj instanceof pMediaDocumentGroup )
                        ( (pMediaDocumentGroup)i_obj ).removeElement( i_doc ) ;
                p_group.addElement( i_doc ) ;
                // The target group's name is recorded on the document under
                // "create.metadata.group".
                i_doc.setProperty( "create.metadata.group", p_group.getName() ) ;
            }
            if ( p_doc instanceof pMediaDocumentGroup )
            {
                pMediaDocumentGroup i_group = (pMediaDocumentGroup)p_doc ;
                // Nothing happens when the target is the group itself or when
                // p_group.isChildren(i_group) is true.
                if ( p_group == i_group ) return ;
                if ( p_group.isChildren( i_group ) ) return ;
                // The new name is the target group's name, a backslash, then basename of the moved
                // group's name. It serves both as the lookup key for an existing group and as the
                // new name when there is none.
                pGroupKey i_key = new pGroupKey( pMediaLibrary.this, p_group.getName()+"\\"+basename(i_group.getName()), "" );
                // A group with that name already exists in the moved group's parent, so the two
                // are merged: the moved group's children and entries go into the existing group,
                // and then the moved group is removed. Otherwise the group is only renamed within
                // its parent, which is how a whole group gets moved.
                if (i_group.m_parent.get( i_key )!=null)
                {
                    // p_group is pointed at the existing group so that every recursive move below
                    // lands in it, not in the original target.
                    p_group = i_group.m_parent.get( i_key ) ;
                    // Children are moved before the group's own entries. Each child goes through
                    // the same merge-or-rename rules against the existing group.
                    pBaseSimpleList i_children = i_group.getChildren() ;
                    if ( i_children != null )
                        for (Object i_obj : i_children.getObjectList() )
                            moveToGroupImpl( p_runnable, i_obj, p_group );
                    for (Object i_obj : i_group.getObjectList() )
                        moveToGroupImpl( p_runnable, i_obj, p_group );
                                            
                    // Artwork already set on the existing group wins. The moved group's artwork is
                    // copied only when the existing group has none, and must be read before the
                    // group is removed below.
                    if ( p_group.m_parent.getProperty( p_group.getID(), "metadata.artwork" ) == null)
                    {
                        String i_iart = i_group.m_parent.getProperty( i_group.getID(), "metadata.artwork" );
                        if ( i_iart != null )
                        p_group.m_parent.setProperty( p_group.getID(), "metadata.artwork", i_iart ) ;
                    }
                    // The running task is passed on to remove. This is why the move methods build
                    // a pRunnable_MediaLibrary rather than a plain pSwingUtil.pRunnable.
                    i_group.m_parent.remove( p_runnable, i_group );
                    return;
                }
                else try
                {
                    // A failed rename is only traced. That group stays where it was, but the task
                    // goes on with the other targets and still saves.
                    i_group.m_parent.rename( i_group, i_key.getName() ) ;
                }
                catch (Exception ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error( "MediaLibrary", "Failed to rename group: ",i_group.toString(),", to: ",i_key.getName(), ex );
                }
            }
        }
        
        /* moveToGroupGroup
         ***********************/
        public pMediaLibrary_FutureTask moveToGroupGroup( final Object[] m_targets, final pMediaDocumentGroupGroup p_group )
        {
            // A null array starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pRunnable_MediaLibrary i_runnable = new pRunnable_MediaLibrary( null, null, new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    moveToGroupGroupImpl( this, (Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Move to group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void moveToGroupGroupImpl( pRunnable_MediaLibrary p_runnable, Object[] p_docs, pMediaDocumentGroupGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                moveToGroupGroupImpl( p_runnable, i_doc, p_group );
        }
        private void moveToGroupGroupImpl( pRunnable_MediaLibrary p_runnable, Object p_doc, pMediaDocumentGroupGroup p_group )
        {
            if ( p_doc == null ) return;
            if ( p_doc instanceof pMediaDocumentGroup )
            {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc ;
                if ( p_group.contains( i_doc ) ) return ;
                // Same rule as for documents: after the move a group belongs to at most one
                // group-group of the target's parent list.
                for ( Object i_obj : p_group.m_parent.getList().getObjectList() )
                    if ( i_obj instanceof pMediaDocumentGroupGroup )
                        ( (pMediaDocumentGroupGroup)i_obj ).removeElement( i_doc ) ;
                p_group.addElement( i_doc ) ;
            }
            if ( p_doc instanceof pMediaDocumentGroupGroup )
            {
                pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)p_doc ;
                if ( p_group == i_group ) return ;
                if ( p_group.isChildren( i_group ) ) return ;
                // Same merge-or-rename scheme as moveToGroupImpl, but the key is a plain String,
                // not a pGroupKey.
                String i_key = p_group.getName()+"\\"+basename(i_group.getName()) ;
                if (i_group.m_parent.get( i_key )!=null)
                {
                    p_group = i_group.m_parent.get( i_key ) ;
                    pBaseSimpleList i_children = i_group.getChildren() ;
                    if ( i_children != null )
                        for (Object i_obj : i_children.getObjectList() )
                            moveToGroupGroupImpl( p_runnable, i_obj, p_group );
                    for (Object i_obj : i_group.getObjectList() )
                        moveToGroupGroupImpl( p_runnable, i_obj, p_group );
                                            
                    if ( p_group.m_parent.getProperty( p_group.getID(), "metadata.artwork" ) == null)
                    {
                        String i_iart = i_group.m_parent.getProperty( i_group.getID(), "metadata.artwork" );
                        if ( i_iart != null )
                        p_group.m_parent.setProperty( p_group.getID(), "metadata.artwork", i_iart ) ;
                    }
                    i_group.m_parent.remove( p_runnable, i_group );
                    return;
                }
                else try
                {
                    i_group.m_parent.rename( i_group, i_key ) ;
                }
                catch (Exception ex)
                {
                    if ( pStaticTraceImpl.isErrorEnabled() )
                        pStaticTraceImpl.error( "MediaLibrary", "Failed to rename group: ",i_group.toString(),", to: ",i_key, ex );
                }
            }
        }
        
        /* removeFromGroup
         ***********************/
        public pMediaLibrary_FutureTask removeFromGroup( final Object m_target, final pMediaDocumentGroup p_group )
        {
            // A null target starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_target == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_target,p_group} )
            {
                public void run()
                {
                    removeFromGroupImpl( (Object)getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Remove from group "+p_group.toString()+": "+m_target ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        public pMediaLibrary_FutureTask removeFromGroup( final Object[] m_targets, final pMediaDocumentGroup p_group )
        {
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    removeFromGroupImpl( (Object[])getData()[0], (pMediaDocumentGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Remove from group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void removeFromGroupImpl( Object[] p_docs, pMediaDocumentGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                removeFromGroupImpl( i_doc, p_group );
        }
        private void removeFromGroupImpl( Object p_doc, pMediaDocumentGroup p_group )
        {
            if ( p_doc == null ) return;
            // Only documents are removed. Any other object in the targets is ignored.
            if ( p_doc instanceof pMediaDocument )
            {
                pMediaDocument i_doc = (pMediaDocument)p_doc ;
                p_group.removeElement( i_doc ) ;
            }
        }
        
        /* copyToGroupGroup
         ***********************/
        public pMediaLibrary_FutureTask copyToGroupGroup( final Object[] m_targets, final pMediaDocumentGroupGroup p_group )
        {
            // A null array starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    copyToGroupGroupImpl( (Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Copy to group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void copyToGroupGroupImpl( Object[] p_docs, pMediaDocumentGroupGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                copyToGroupGroupImpl( i_doc, p_group );
        }
        private void copyToGroupGroupImpl( Object p_doc, pMediaDocumentGroupGroup p_group )
        {
            if ( p_doc == null ) return;
            if ( p_doc instanceof pMediaDocumentGroup )
            {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc ;
                if ( p_group.allowsDuplicates() == false && p_group.contains( i_doc ) ) return ;
                p_group.addElement( i_doc ) ;
            }
            // This if has no braces and governs the whole block below. Group-groups are expanded
            // only when the target is a pGroupPlaylists_Playlist.
            if ( p_group instanceof pGroupPlaylists_Playlist )
            if ( p_doc instanceof pMediaDocumentGroupGroup )
            {
                pMediaDocumentGroupGroup i_group = ( (pMediaDocumentGroupGroup)p_doc ) ;
                if ( i_group == p_group ) return ;
                // Unlike copyToGroupImpl, the elements are taken in getObjectList() order with no
                // comparator.
                for ( Object i_doc:i_group.getObjectList() )
                    copyToGroupGroupImpl( i_doc, p_group ) ;
                return ;
            }
        }
        
        /* removeFromGroupGroup
         ***********************/
        public pMediaLibrary_FutureTask removeFromGroupGroup( final Object[] m_targets, final pMediaDocumentGroupGroup p_group )
        {
            // A null array starts no task and returns null. p_group must not be null, because it
            // is used in the title.
            if ( m_targets == null ) return null;
             
            /* Create runnable
             ************************************************************/
            pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable( new Object[]{m_targets,p_group} )
            {
                public void run()
                {
                    removeFromGroupGroupImpl( (Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1] );
                    pMediaLibrary.this.save() ;
                    pMediaLibrary.this.firePropertyChange( "notify.status", null, "Library update completed." );
                }
            };
            i_runnable.setTitle( "Remove from group "+p_group.toString()+": "+pString.toString(m_targets) ) ;
            
            /* Run it
             ************************************************************/
            return m_handler_threads.start( i_runnable, 0 ) ;
        }
        private void removeFromGroupGroupImpl( Object[] p_docs, pMediaDocumentGroupGroup p_group )
        {
            if ( p_docs == null ) return;
            for ( Object i_doc : p_docs )
                removeFromGroupGroupImpl( i_doc, p_group );
        }
        private void removeFromGroupGroupImpl( Object p_doc, pMediaDocumentGroupGroup p_group )
        {
            if ( p_doc == null ) return;
            // Only groups are removed from a group-group. Any other object is ignored.
            if ( p_doc instanceof pMediaDocumentGroup )
            {
                pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc ;
                p_group.removeElement( i_doc ) ;
            }
        }
    }

}
