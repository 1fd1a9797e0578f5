package tv.selridor.fwrk.media.library;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
    pHasSimpleAccessControl, pHasLastModified {

  public final pGroupKey    ROOT             = new pGroupKey(this, "(Root)", "");

  private pHandler_FindMetadata       m_handler_findMetadata = new pHandler_FindMetadata();

  public static class pMediaDocumentGroupGroupList_Genres extends pMediaDocumentGroupGroupList {
    pMediaUtil.METADATA_TYPE          m_metadata_type;
    private ArrayList<pFilter>        m_filters_parent_event;
    boolean                           m_flag_async_enabled = false;

    pSimpleListListener               m_listener_groups_list  =
      new pSimpleListListener() {
        @Override
        public void removed(pSimpleList p_med, Object p_item) {
          if (!(p_item instanceof pMediaDocumentGroup)) return;
          pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_item;
          Object i_value;
          try {
            if (!acceptEvent(i_doc)) return;

            // Each metadata value of the removed document names a group group. A member group is
            // kept when another document in it still maps, through the provider, to the removed
            // document's ID.
            String[] list = i_doc.getProvider(m_metadata_type).getValues(i_doc);
            if (list == null) return;

            String i_metadata_id = i_doc.getID();
            int len = list.length;
            ArrayList<String> list_remove = null;
            String i_val;
            boolean i_cancel;
            for (int i=0; i<len; i++) {
              i_val  = list[i];
              if (!pString.isValid(i_val)) continue;

              i_value  = getMetaData().getValue(i_val);
              if (!(i_value instanceof pMediaDocumentGroupGroup)) continue;

              // One scratch list is reused for every value, so it is cleared at the start of each
              // one.
              if (list_remove != null)
                list_remove.clear();

              for (Object i_group : ((pMediaDocumentGroupGroup)i_value).values()) {
                if (!(i_group instanceof pMediaDocumentGroup))
                  continue;

                i_cancel = false;
                for (Object i_obj : ((pMediaDocumentGroupGroup)i_group).getObjectList()) {
                  if (!(i_obj instanceof pMediaDocument) || (i_obj == i_doc))
                    continue;

                  if (i_metadata_id.equals(((pStringProviders.pMainStringProvider)m_metadata_type.getProvider()).toString(i_obj))) {
                    i_cancel = true;
                    break;
                  }
                }
                if (i_cancel) continue;

                if (list_remove == null)
                  list_remove = new ArrayList<String>();

                list_remove.add(((pMediaDocumentGroup)i_group).getID());
              }

              if (list_remove != null) {
                remove(null, ((pMediaDocumentGroupGroup)i_value));
              }
            }
            // Failures while updating are traced and not rethrown, so the document list's removal
            // still completes.
            save();
          } catch (Exception e) {
            if (pStaticTraceImpl.isErrorEnabled())
              pStaticTraceImpl.error("MediaLibrary", e.getMessage(), e);
          }
        }
        @Override
        public void added(pSimpleList p_med, Object p_item) {
          if (!(p_item instanceof pMediaDocumentGroup)) return;
          pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_item;
          if (!acceptEvent(i_doc)) return;

          String[] list = i_doc.getProvider(m_metadata_type).getValues(i_doc);
          if (list == null) return;

          int len = list.length;
          boolean i_changed = false;
          for (int i=0; i<len; i++) {
            if (!pString.isValid(list[i])) continue;
            addSystemNewGroupGroup(i_doc, list[i]);
            i_changed = true;
          }
          if (i_changed)
            save();
        }
        @Override
        public void changed(pSimpleList p_med, Object p_item) {
        }
      };

    private PropertyChangeListener    m_listener_groups_properties =
      new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent p_evt) {
          // While async mode is on, property events are ignored entirely.
          if (isAsyncEnabled())
              return;
          String i_prop = p_evt.getPropertyName();
          if (m_metadata_type.getUpdateID().equals(i_prop)) {
            m_listener_groups_list.changed(m_docs.getList(), m_docs);
          } else
          if (("updated." + m_metadata_type.getAsyncID()).equals(i_prop)) {
            m_listener_groups_list.added(m_docs.getList(), p_evt.getNewValue());
          }
        }
      };

    public pMediaDocumentGroupGroupList_Genres(String p_type, pMediaDocumentGroupList p_docs, pMediaUtil.METADATA_TYPE p_metadata_type, Class<? extends pMediaDocumentGroupGroup> p_group_class, boolean p_load) {
      super(p_type, p_docs, p_group_class, false);
      m_metadata_type = p_metadata_type;
      // super is given false and loading happens here, after m_metadata_type is set, because this
      // class's newGroupGroup reads that field.
      load();

      boolean i_changed = false;

      if (p_docs.size() > 0) {
        for (Object i_doc : p_docs.getList().getObjectList()) {
          // Rescan the documents that have no value for this metadata yet
          if (!pString.isValid(((pStringProviders.pMainStringProvider)m_metadata_type.getProvider()).toString(i_doc))) {
            if (pStaticTraceImpl.isDebugEnabled()) {
              pStaticTraceImpl.debug("MediaLibrary", "Rescaning ", i_doc.toString(), " for ", toString());
            }
            m_listener_groups_list.added(p_docs.getList(), i_doc);
            i_changed = true;
          }
        }
      }

      for (Object i_obj0 : getList().getObjectList()) {
        if (i_obj0 instanceof pMovies_Actor) continue;
        if (!(i_obj0 instanceof pMediaDocumentGroupGroup)) continue;
        if (((pMediaDocumentGroupGroup)i_obj0).empty()) {
          remove(null, (pMediaDocumentGroupGroup)i_obj0);
          i_changed = true;
        }
      }

      if (i_changed)
        save();

      // Listeners are attached only after the initial rescan. The rescan calls the listener
      // directly, so attaching earlier would handle the same documents twice.
      p_docs.getList().addSimpleListListener(m_listener_groups_list);
      getMediaLibrary().addPropertyChangeListener(p_metadata_type.getUpdateID(), m_listener_groups_properties);
      getMediaLibrary().addPropertyChangeListener("updated." + p_metadata_type.getAsyncID(), m_listener_groups_properties);
    }

    @Override
	public void dispose() {
      getMediaLibrary().removePropertyChangeListener(m_metadata_type.getUpdateID(), m_listener_groups_properties);
      getMediaLibrary().removePropertyChangeListener("updated." + m_metadata_type.getAsyncID(), m_listener_groups_properties);
      super.dispose();
    }

    protected boolean isAsyncEnabled() {
      return m_flag_async_enabled;
    }

    protected void setAsyncEnabled(boolean p_set) {
      m_flag_async_enabled = p_set;
    }

    public void addParentEventFilter(pFilter p_filter) {
      if (p_filter == null) return;
      if (m_filters_parent_event == null)
        m_filters_parent_event = new ArrayList<pFilter>(1);

      // A duplicate filter is ignored. A new filter is applied at once, pruning existing member
      // groups it rejects.
      if (m_filters_parent_event.contains(p_filter))
        return;

      m_filters_parent_event.add(p_filter);

      // Rejected groups are collected first and removed afterwards, so values() is not changed
      // while it is being iterated.
      ArrayList<pMediaDocumentGroup> i_toremove = null;
      for (Object i_object : getList().getObjectList()) {
        if (i_object instanceof pMediaDocumentGroupGroup) {
          if (i_toremove != null) i_toremove.clear();

          for (Object p_group : ((pMediaDocumentGroupGroup)i_object).values()) {
            if (!(p_group instanceof pMediaDocumentGroup)) continue;
            if (p_filter.accept(p_group))
              continue;

            if (i_toremove == null)
              i_toremove = new ArrayList<pMediaDocumentGroup>();

            i_toremove.add((pMediaDocumentGroup)p_group);

          }
          if (i_toremove != null) {
            int i_len = i_toremove.size();
            for (int j=0; j<i_len; j++) {
              ((pMediaDocumentGroupGroup)i_object).removeElement(i_toremove.get(j));
            }
          }
        }
      }
    }

    /**
     * Every filter must accept. With no filters, every value is accepted.
     */
    public boolean acceptEvent(Object p_value) {
      if (m_filters_parent_event != null) {
        for (pFilter i_filter : m_filters_parent_event) {
          if (!i_filter.accept(p_value))
            return false;
        }
      }

      return true;
    }

    @Override
    protected pMediaDocumentGroupGroup newGroupGroup (String p_key, String p_id) {

      pMediaDocumentGroupGroup i_group = super.newGroupGroup(p_key, p_id);
      // The key is stored both under the metadata type's id and as the title.
      i_group.getMetaData().putValue(m_metadata_type.getID(), p_key);
      i_group.getMetaData().putValue("metadata.title", p_key);

      return i_group;
    }

    @Override
    public void clear() {
      // The document listener is detached first, so removals made while clearing do not call back
      // into this list.
      m_docs.getList().removeSimpleListListener(m_listener_groups_list);
      super.clear();
    }

    /**
     * A recycled group group for the genre folder is reused when one exists. Metadata lookup and
     * adding to the list happen only for a newly created one.
     */
    final void addSystemNewGroupGroup(pMediaDocumentGroup i_group, String i_genre_name) {
      File i_folder = pMediaLibrary.getGenreFolder(i_group, m_metadata_type.getID(), i_genre_name);
      pMediaDocumentGroupGroup i_genre = getRecycled(i_genre_name, i_folder);
      boolean i_genre_new = false;
      if (i_genre == null) {
        i_genre_new = true;
        i_genre = newGroupGroup(i_genre_name, null);
      }
      // Keeps a group from being listed twice in the same genre.
      if (!i_genre.contains(i_group))
        i_genre.addElement(i_group);

      if (i_genre_new) {
        add(i_genre, i_folder, false);
        getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_genre, false, true);
      }
    }
  }

  public static class pMediaDocumentGroupGroupList_Groups extends pMediaDocumentGroupGroupList {
    private pMediaDocumentGroupGroup    m_group_root;
    private pSimpleListListener         m_listener_docs =
        new pSimpleListListener() {
          @Override
          public void added(pSimpleList p_list, Object p_item) {}
          @Override
          public void changed(pSimpleList p_list, Object p_item) {}
          @Override
          public void removed(pSimpleList p_list, Object p_item) {
            if (!(p_item instanceof pMediaDocumentGroup))
              return;
            remove(null, (pMediaDocumentGroup)p_item);
          }
        };

    public pMediaDocumentGroupGroupList_Groups(String p_type, pMediaDocumentGroupList p_parent, Class<? extends pMediaDocumentGroupGroup> p_group_class, boolean p_load) {
      super(p_type, p_parent, p_group_class, p_load);
      setHierarchy(true);

      // A root named "(Root)" is built only when loading produced nothing or no root. It is filled
      // with every group already in the parent list.
      if (empty() || (getRootGroupGroup() == null)) {
        add(m_group_root = newGroupGroup("(Root)", null), false);

        for (Object i_obj : p_parent.getList().getObjectList()) {
          if (!(i_obj instanceof pMediaDocumentGroup))
            continue;
          m_group_root.addElement((pMediaDocumentGroup)i_obj);
        }
      }

      p_parent.getList().addSimpleListListener(m_listener_docs);
    }

    @Override
    public void dispose() {
      m_docs.getList().removeSimpleListListener(m_listener_docs);
      super.dispose();
    }

    @Override
    public void clear() {
      m_docs.getList().removeSimpleListListener(m_listener_docs);
      if (m_group_root != null)
        m_group_root = null;

      super.clear();
    }

    @Override
    public pMediaDocumentGroupGroup getRootGroupGroup() {
      // The root is cached on first lookup. If none is found, the cache stays null and the next
      // call looks again.
      return (m_group_root == null) ? (m_group_root=super.getRootGroupGroup()) : m_group_root;
    }

    @Override
    protected pMediaDocumentGroupGroup newGroupGroup(final String p_key, String p_id) {
      if (getGroupGroupClass() != null) {
        try {
          // The group class must have a constructor taking (group group list, document group list,
          // key, id).
          return (pMediaDocumentGroupGroup) pReflect.newInstance(getGroupGroupClass()
              , new Class[] {pMediaDocumentGroupGroupList.class, pMediaDocumentGroupList.class, String.class, String.class}
              , new Object[] {this, m_docs, p_key, p_id});
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      // Fallback when no class is set or reflection fails. Only this path stores the title
      // property.
      pMediaDocumentGroupGroup i_group =
        new pMediaDocumentGroupGroup_Group(this, m_docs, p_key, p_id);
      setProperty(i_group.getID(), "metadata.title", p_key);
      return i_group;
    }

    @Override
    public pMediaDocumentGroupGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_group) {
      // Groups this list does not hold are ignored and give null. Child group groups are removed
      // depth-first, then the member documents, then the group itself.
      if (!m_medias.containsValue(p_group))
        return null;

      pBaseSimpleList i_children = p_group.getChildren();
      if (i_children != null) {
        for (Object i_obj : p_group.getChildren().getObjectList()) {
          if (!(i_obj instanceof pMediaDocumentGroupGroup))
            continue;
          remove(p_runnable, (pMediaDocumentGroupGroup)i_obj);
        }
      }
      for (Object i_obj : p_group.values()) {
        if (!(i_obj instanceof pMediaDocumentGroup))
          continue;
        // Removing a group group also removes its member groups from the underlying document list,
        // not just from this view.
        m_docs.remove(p_runnable, (pMediaDocumentGroup)i_obj);
      }

      return super.remove(p_runnable, p_group);
    }

    /**
     * Takes the later of the list's own time and the root group's time. The root never calls back
     * into the list, which keeps this free of recursion.
     */
    @Override
    public long lastModified() {
      long i_result = super.lastModified();
      if (getRootGroupGroup() != null)
        i_result = Math.max(getRootGroupGroup().lastModified(), i_result);

      return i_result;
    }

  }

  public static class pMediaDocumentGroupGroup_Group extends pMediaDocumentGroupGroup {
    private pFastListUnion    m_children;
    static {
      // Runs once, when the class loads, and registers one summing provider for each count key on
      // this class.
      for (String i_key : new String[] {
                                        "metadata.book.count", "metadata.episode.count", "metadata.image.count",
                                        "metadata.movie.count", "metadata.musicVideo.count", "metadata.pictureFolder.count",
                                        "metadata.playlist.count", "metadata.songs.count",
                                        "metadata.track.count", "metadata.video.count"
                                      }) {
        pStringProviders.getDefaultInstance(i_key, false).addStringProvider(pMediaDocumentGroupGroup_Group.class, new pStringProviders.pStringProvider<pMediaDocumentGroupGroup_Group>() {
          @Override
          public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup_Group p_object) {
            long i_total = 0L;
            // The count is the sum of the handler counters' value, every member document's value
            // and every child group's value. With "3", docs "2" and "5", and child "4", the result
            // is "14". Values that are null or fail to parse add nothing.
            String i_value;

            i_value = p_parent.toString(p_object.getHandlerCounters());
            if (i_value != null) {
              try {
                i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
              } catch (NumberFormatException nfe) {
              }
            }

            for (Object i_object : p_object.getObjectList()) {
              if (!(i_object instanceof pMediaDocument)) continue;
              i_value = p_parent.toString(i_object);
              if (i_value != null) {
                try {
                  i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                } catch (NumberFormatException nfe) {
                }
              }
            }

            pBaseSimpleList i_children = p_object.getChildren();
            if (i_children != null) {
              for (Object i_group : i_children.getObjectList()) {
                if (!(i_group instanceof pMediaDocumentGroup)) continue;
                i_value = p_parent.toString(i_group);
                if (i_value != null) {
                  try {
                    i_total += pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                  } catch (NumberFormatException nfe) {
                  }
                }
              }
            }

            return pString.toString(i_total);
          }
        });
      }
    }

    public pMediaDocumentGroupGroup_Group(pMediaDocumentGroupGroupList p_list, pMediaDocumentGroupList p_docs, String p_key, String p_id) {
      super(p_list, p_docs, p_key, p_id);
    }

    @Override
    public long lastModified() {
      long i_result = super.lastModified();

      if (m_parent == null) return i_result;
      if (!m_parent.supportsHierarchy()) return i_result;

      // The root must not consult the list here: the list's lastModified already takes the root's
      // value, so the two calls would recurse without end.
      if (this == m_parent.getRootGroupGroup()) return i_result;

      // A non-root group in a hierarchy reports at least the list's modification time, so any
      // change to the list marks every non-root group as modified.
      i_result = Math.max(m_parent.lastModified(), i_result);

      return i_result;
    }

    @Override
    public pBaseSimpleList getChildren() {
      // Built lazily as a union view over the whole list, filtered through isChildren and ordered
      // by the list's comparator.
      if (m_children == null) {
        m_children = new pFastListUnion() {
          @Override
          protected boolean isValid(pSimpleList p_list, Object p_item) {
            return (p_item instanceof pMediaDocumentGroupGroup) && isChildren((pMediaDocumentGroupGroup)p_item);
          }
          @Override
          public Comparator<Object> getListComparator() {
            return m_parent.getListComparator();
          }
        };
        m_children.addList(m_parent.getList());
      }

      return m_children;
    }

    @Override
    public boolean isChildren(pMediaDocumentGroupGroup p_group) {
      if (p_group == null) return false;

      String i_name  = getName();
      String i_gname = p_group.getName();

      // A group with the same name is never its own child. This also keeps the root out of its own
      // children.
      if (i_name.equals(i_gname)) return false;

      // Under the root, only names without a backslash are direct children. "Rock" qualifies but
      // "Music\\Rock" does not.
      if (i_name.equals("(Root)")) {
        if (i_gname.indexOf('\\') < 0)
          return true;

        return false;
      }

      return pMediaLibrary.dirnameEquals(i_gname, i_name);
    }
  }

  public static class pMediaDocumentGroupList extends pMediaLibrary_ObjectList implements pHasLastModified {
    protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup>  m_medias;
    private   HashMap<pGroupKey,pMediaDocumentGroup>                                m_medias_index;
    private   HashMap<pGroupKey,pMediaDocumentGroup>                                m_data_recycled  = new HashMap<pGroupKey,pMediaDocumentGroup>();
    private   int                             i_medias_max_index  = 0;
    protected pMediaDocumentList              m_parent;
    private   boolean                         m_flag_hierarchy    = false;
    private   Class<? extends pMediaDocumentGroup>  m_group_class;

    public pMediaDocumentGroupList(String p_type, pMediaDocumentList p_parent) {
      this(p_type, p_parent, null, true);
    }

    public pMediaDocumentGroupList(String p_type, pMediaDocumentList p_parent, Class<? extends pMediaDocumentGroup> p_document_class, boolean p_load) {
      super(p_type, p_parent.getMediaLibrary());
      m_parent    = p_parent;
      setGroupClass(p_document_class);
      if (p_load)
        load();
    }

    @Override
    public void dispose() {
      if (m_medias != null) {
        // Non-group values are skipped. Recycled groups are disposed as well, since they are not
        // in m_medias.
        for (Iterator i_itr = m_medias.values().iterator(); i_itr.hasNext();) {
          Object i_obj = i_itr.next();
          if (!(i_obj instanceof pMediaDocumentGroup)) continue;
          ((pMediaDocumentGroup)i_obj).dispose();
        }
        m_medias.clear();
      }
      if (m_medias_index != null) {
        m_medias_index.clear();
      }
      if (m_data_recycled != null) {
        for (Iterator<pMediaDocumentGroup> i_itr = m_data_recycled.values().iterator(); i_itr.hasNext();) {
          i_itr.next().dispose();
        }
        m_data_recycled.clear();
      }
      // The parent is released last, after all owned groups are disposed.
      m_parent = null;
      super.dispose();
    }

    @Override
    public Comparator<Object> getListComparator() {
      return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
    }

    public Class<? extends pMediaDocumentGroup> getGroupClass() {
      return m_group_class;
    }

    public void  setGroupClass(Class<? extends pMediaDocumentGroup> p_class) {
      m_group_class = p_class;
    }

    public boolean   supportsHierarchy() { return m_flag_hierarchy; }
    public void      setHierarchy(boolean p_set) { m_flag_hierarchy = p_set; }

    public int size() {
      return m_medias.size();
    }

    @Override
    public pSimpleList getList() {
      return m_medias;
    }

    public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup> getMedias() {
      return m_medias;
    }

    @Override
    public pMediaDocumentGroup getRootGroup() {
      // Looks up the library-wide ROOT key, so every list of one library shares the same root key.
      return get(getMediaLibrary().ROOT);
    }

    public boolean empty() {
      if (m_medias.size() == 0)
        return true;

      return false;
    }

    public pMediaDocumentList getParent() {
      return m_parent;
    }

    public int getNextID(pGroupKey p_key) {
      // The id of a deleted entry is reused when its stored name and secondary key match p_key. A
      // fresh index is taken only when none matches.
      for (String i_id : getDeletedIds()) {
        String i_name = getProperty(i_id, getNameKeyName());
        if (pString.isValid(i_name) && pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
          String i_additional = getProperty(i_id, getNameKey2Name());
          if (p_key.equals(i_name, 1, i_additional)) {
            return Integer.parseInt(i_id, 10);
          }
        }
      }

      // Post-increment: the current maximum becomes the id, and the stored maximum moves one past
      // it. With a maximum of 5, id 5 is returned and "6" is persisted.
      int i_aid = i_medias_max_index++;
      setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(i_medias_max_index));
      setUserThumbnailFile(null, pString.toString(i_aid), null);

      return i_aid;
    }

    public String getNextIDAsString(pGroupKey p_key) {
      for (String i_id : getDeletedIds()) {
        String i_name = getProperty(i_id, getNameKeyName());
        if (pString.isValid(i_name) && pBooleanUtil.convert(getProperty(i_id, "deleted"))) {
          String i_additional = getProperty(i_id, getNameKey2Name());
          if (p_key.equals(i_name, 1, i_additional)) {
            return i_id;
          }
        }
      }

      int i_aid = i_medias_max_index++;
      setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(i_medias_max_index));
      setUserThumbnailFile(null, pString.toString(i_aid), null);

      return pString.toString(i_aid);
    }

    public pMediaDocumentGroup getByID(String p_id) {
      return (pMediaDocumentGroup) m_medias.get(p_id);
    }

    public pMediaDocumentGroup rename(pMediaDocumentGroup p_group, String p_name) throws pUnauthorizedException {
      // Throws before anything is touched, so a refused rename leaves the index and properties
      // unchanged.
      if (!p_group.userCanRename())
        throw new pUnauthorizedException("This " + p_group.getHandlerCounters().getType() + " cannot be renamed");
      // setName changes m_key, which is the index key. The entry is removed under the old key and
      // put back under the new one, or a later get() would miss it.
      m_medias_index.remove(p_group.m_key);
      p_group.setName(p_name);
      m_medias_index.put(p_group.m_key, p_group);
      setProperty(p_group.getID(), getNameKeyName(), p_group.m_key.getName());
      m_medias.updated(p_group);
      updated();
      return p_group;
    }

    public pMediaDocumentGroup get(pGroupKey p_key) { return m_medias_index.get(p_key);  }
  }

}
