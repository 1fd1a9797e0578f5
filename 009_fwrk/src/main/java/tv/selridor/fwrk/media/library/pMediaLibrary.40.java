package tv.selridor.fwrk.media.library;

import java.io.File;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPictures_Group;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.swing.util.service.pFileToPlaylist;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pStaticFile;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pDateTimeParser;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

@SuppressWarnings({"serial","unchecked"})
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup,pMediaLibrary_ObjectImages,pHasSimpleAccessControl,pHasLastModified {

  public static interface pHasHandler_Counters {
    public pHandler_Counters              getHandlerCounters();
  }

  // Documents are held by string ID, and a second index maps each file to one document or to an
  // array of fragment documents.
  public static class pMediaDocumentList extends pMediaLibrary_ObjectList implements pHasHandler_Counters {
    private static final String PROP_POSITION_START_TIME = "start-time";
    private static final String PROP_POSITION_END_TIME = "stop-time";

    private pSwingUtil.pDefaultHashtableSimpleList<String,pMediaDocument> m_medias;
    private HashMap<File,Object> m_medias_index;
    /**
     * This is the next ID to hand out; it is persisted under PROP_LIST_INDEX_MAX each time it
     * grows.
     */
    private int                m_medias_max_index = 0;
    private Class<? extends pMediaDocument>         m_doc_class;
    private pHandler_Counters                       m_handler_counter = new pHandler_Counters(null);

    public pMediaDocumentList(String p_type,pMediaLibrary p_library) {
      this(p_type,p_library,true);
    }
    public pMediaDocumentList(String p_type,pMediaLibrary p_library,boolean p_load) {
      this(p_type,p_library,null,p_load);
    }
    public pMediaDocumentList(String p_type,pMediaLibrary p_library,Class<? extends pMediaDocument> p_document_class,boolean p_load) {
      super(p_type,p_library);

      // The class is set before load() so that documents created during loading can use it.
      setDocumentClass(p_document_class);

      if (p_load) {
        load();
      }
    }
    /**
     * The counters are detached from their container before documents are removed from them, and a
     * null handler marks the list as already disposed.
     */
    public void dispose() {
      if (m_handler_counter != null) {
        m_handler_counter.setContainer(null);
        for (Object i_obj : m_medias.getObjectList()) {
          if (i_obj instanceof pMediaDocument) {
            m_handler_counter.remove((pMediaDocument)i_obj);
            ((pMediaDocument)i_obj).dispose();
          }
        }
        m_handler_counter = null;
      }
      if (m_medias != null) {
        m_medias.clear();
      }
      if (m_medias_index != null) {
        m_medias_index.clear();
      }
      super.dispose();
    }
    public int size() {
      return m_medias.size();
    }
    public Comparator<Object> getListComparator() {
      return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
    }
    public pSwingUtil.pDefaultHashtableSimpleList<String,pMediaDocument> getMedias() {
      return m_medias;
    }
    public pSimpleList getList() {
      return m_medias;
    }
    public void updated(pMediaDocument p_doc) {
      // Only documents held by this list trigger a per-item update, but the list-level update
      // always fires.
      if ((p_doc != null) && (m_medias.containsValue(p_doc))) {
        m_medias.updated(p_doc);
      }
      updated();
    }
    public Class<? extends pMediaDocument> getDocumentClass() {
      return m_doc_class;
    }
    public void setDocumentClass(Class<? extends pMediaDocument> p_class) {
      m_doc_class = p_class;
    }
    public String indexOf(File p_file) {
      // Returns the document's ID, "multiples" for a file split into fragments, or null for an
      // unknown file.
      Object i_doc = m_medias_index.get(p_file);
      if (i_doc instanceof pMediaDocument) {
        return ((pMediaDocument)i_doc).getID();
      } else
      if (i_doc instanceof pMediaDocument[]) {
        return "multiples";
      } else {
        return null;
      }
    }
    public int getNextID(File p_file) {
      // Reuse the ID of a deleted document that pointed to the same file
      for (String i_id : getDeletedIds()) {
        String i_file = getProperty(i_id,"file");
        if ((i_file != null) && (i_file.startsWith("#"))) {
          File i_mfile = new File(i_file.substring(1));
          if (i_mfile.equals(p_file)) {
            // This assumes deleted IDs are decimal numbers; a non-numeric one throws
            // NumberFormatException out of this method.
            return Integer.parseInt(i_id,10);
          }
        }
      }
      // Post-increment hands out the current counter and persists the next one, e.g. a counter of
      // 41 returns ID 41 and stores "42" as the list maximum.
      int i_aid = m_medias_max_index++;
      setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(),null,pString.toString(m_medias_max_index));
      // A fresh ID may have been used before, so its user thumbnail and every persisted metadata
      // value are cleared to keep old values from showing on the new document.
      setUserThumbnailFile(null,pString.toString(i_aid),null);
      for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
        if (i_type.persists()) {
          setProperty(pString.toString(i_aid),i_type.getID(),null);
        }
      }
      for (String i_name : new String[]{
                                    "metadata.added",
                                    "metadata.library.genre",
                                    "metadata.played.count",
                                    "metadata.played",
                                    "metadata.rating.library",
                                    "metadata.track.library",
                                    "metadata.updated"
                                   }) {
        setProperty(pString.toString(i_aid),i_name,null);
      }
      return i_aid;
    }
    public pHandler_Counters getHandlerCounters() {
      return m_handler_counter;
    }
    public pMediaDocument createNewDocument(File p_file,String p_id) {
      if (getDocumentClass() != null) {
        try {
          // The class needs a public (pMediaDocumentList, File, String) constructor; if it is
          // missing or fails, a plain pMediaDocument is built instead.
          return getDocumentClass().getConstructor(new Class[]{pMediaDocumentList.class,File.class,String.class}).newInstance(new Object[]{this,p_file,p_id});
        } catch (Throwable ex) {
          if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("MediaLibrary","Error creating new document (file:",p_file.getAbsolutePath(),",id:",p_id,")",ex);
          }
        }
      }
      return new pMediaDocument(this,p_file,p_id);
    }

    protected pMediaDocument add(pMediaLibrary.pRunnable_Add p_transaction,File p_file,String i_id,int i_mid,pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata,String p_type) {
      // Split the file into one document per fragment if it maps to a playlist.
      pStaticFile i_sfile = new pStaticFile(p_file.getAbsolutePath());
      Object i_title = p_transaction != null ? p_transaction.prepareObjectMetaData(p_file,"metadata.title",null) : null;
      pFileToPlaylist i_service = pFileToPlaylist.newInstance(p_file,Objects.toString(i_title,null),pMediaUtil.getDurationMS(p_file));
      if ((i_service.invoke()) &&
          (i_service.getResult().size() > 0)) {
        pMediaDocument[] i_docs = new pMediaDocument[i_service.getResult().size()];
        pMediaDocument i_first_doc = null;
        int n = 0;
        for (tv.selridor.fwrk.document.pMediaDocument i_pdoc : i_service.getResult()) {
          if (i_id == null) {
            i_mid = getNextID(p_file);
          }
          pMediaDocument i_doc = createNewDocument(p_file,pString.toString(i_mid));
          i_docs[n] = i_doc;
          setProperty(i_doc.getID(),"metadata.artwork",null);
          i_doc.setFragment(i_pdoc.getFragment());
          prepareMetaData(p_transaction,i_doc,i_mid,i_sfile,i_sfile,i_pdoc.getMetadata());
          if (i_doc instanceof pTVShows_Episode) {
            prepareImage(p_transaction,i_doc,p_file);
          }

          i_doc.setID(pString.toString(i_mid));
          i_doc.m_data_parent_list = this;
          // The transaction is attached only while the document is reported and inserted into the
          // list, and is detached right after the put.
          i_doc.putValue("tmp.transaction",p_transaction);
          if (p_transaction != null) {
            p_transaction.reportCreatedObject(i_doc);
          }
          m_medias.put(i_doc.getID(),i_doc);
          i_doc.putValue("tmp.transaction",null);
          // A fragmented file is indexed by the whole array, which indexOf reports as "multiples";
          // slots for fragments not yet created stay null until the loop finishes.
          m_medias_index.put(p_file,i_docs);
          setProperty(i_doc.getID(),"file",p_file.getAbsolutePath());
          // Fragments record the current time as their added time, while a single document stores
          // it in "metadata.added" and calls setAdded(0).
          i_doc.setAdded(System.currentTimeMillis());
          getHandlerCounters().add(i_doc,true);
          removeDeletedId(i_doc.getID());
          saveDocumentPositionFragment(i_doc);

          // Setting video release date
          if (i_doc.getListID().equals("homevideos.medias")) {
            String i_rdate = i_doc.getParent().getProperty(i_doc.getID(),"metadata.release.date");
            if (!pString.isValid(i_rdate)) {
              i_doc.setProperty("metadata.release.date",new pDateUtil.pDateFormat("yyyy-MM-dd").format(p_file.lastModified()));
            }
          }
          if (i_first_doc == null) {
            i_first_doc = i_doc;
          }
          n++;
        }
        // This is non-null whenever the playlist had at least one entry, so the single-document
        // path below runs only when the service fails or returns nothing.
        if (i_first_doc != null) {
          updated(null);
          return i_first_doc;
        }
      }

      // Create the document
      if (i_id == null) {
        i_mid = getNextID(p_file);
      }
      String p_id = pString.toString(i_mid);
      // The type is written before the document is built and again further down, because the
      // clearing loop below resets every METADATA_TYPE property.
      if (p_type != null) {
        setProperty(p_id,"metadata.type",p_type);
      }
      pMediaDocument i_doc = createNewDocument(p_file,p_id);
      getProperty(p_id,"file");
      for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.values()) {
        String i_key = i_type.getID();
        setProperty(p_id,i_key,null);
      }
      for (String i_pname : pMediaUtil.MNAME_NOTYPE) {
        setProperty(p_id,i_pname,null);
      }
      for (String i_pname : pObjectDocument.MNAMES_THUMBNAIL) {
        setProperty(p_id,i_pname,null);
      }
      setProperty(p_id,"metadata.artwork",null);

      // The ID may be reused, so image files left by an earlier document with that ID are removed
      // first; any failure while deleting is ignored.
      try {
        pFileUtil.delete(i_doc.getDefaultBackdropFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultBannerFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultImageFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultPosterFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultScreenshotFile(),false,false);
        pFileUtil.delete(i_doc.getDefaultThumbnailFile(),false,false);
      } catch (Throwable ex) {
      }

      prepareMetaData(p_transaction,i_doc,i_mid,i_sfile,i_sfile,p_metadata);
      prepareBackdrop(p_transaction,i_doc,p_file);
      preparePoster(p_transaction,i_doc,p_file);
      if (i_doc instanceof pTVShows_Episode) {
        prepareImage(p_transaction,i_doc,p_file);
      }

      // Setting video release date
      if (i_doc.getListID().equals("homevideos.medias")) {
        String i_rdate = i_doc.getParent().getProperty(i_doc.getID(),"metadata.release.date");
        if (!pString.isValid(i_rdate)) {
          // The encoded date is tried first and the file's modification time is the fallback; an
          // unparseable encoded date falls through to that fallback.
          i_rdate = pStringProviders.getDefaultInstance("metadata.encoded.date",false).toString(p_file);
          if (pString.isValid(i_rdate)) {
            try {
              Date i_date = new pDateTimeParser().parse(i_rdate);
              i_doc.setProperty("metadata.release.date",new pDateUtil.pDateFormat("yyyy-MM-dd").format(i_date));
            } catch (ParseException ex) {
              i_rdate = null;
            }
          }
        }
        if (!pString.isValid(i_rdate)) {
          i_doc.setProperty("metadata.release.date",new pDateUtil.pDateFormat("yyyy-MM-dd HH:mm:ss").format(p_file.lastModified()));
        }
      }

      if (p_type != null) {
        setProperty(p_id,"metadata.type",p_type);
      }

      i_doc.m_data_parent_list = this;
      i_doc.putValue("tmp.transaction",p_transaction);
      if (p_transaction != null) {
        p_transaction.reportCreatedObject(i_doc);
      }
      m_medias.put(i_doc.getID(),i_doc);
      i_doc.putValue("tmp.transaction",null);
      m_medias_index.put(p_file,i_doc);
      setProperty(i_doc.getID(),"file",p_file.getAbsolutePath());
      setProperty(i_doc.getID(),"metadata.added",pString.toString(System.currentTimeMillis()));
      i_doc.setAdded(0);
      i_doc.updated();

      getHandlerCounters().add(i_doc,true);
      removeDeletedId(i_doc.getID());

      setProperty(i_doc.getID(),PROP_POSITION_START_TIME,null);
      setProperty(i_doc.getID(),PROP_POSITION_END_TIME  ,null);
      setProperty(i_doc.getID(),"thumbnail.uri",null);
      if (p_metadata != null) {
        Object i_turi = p_metadata.get("thumbnail.uri");
        if (i_turi != null) {
          setProperty(i_doc.getID(),"thumbnail.uri",i_turi.toString());
        }
      }

      // Only "ext." keys are copied, both as in-memory values and as persisted properties; a null
      // value clears the property.
      if (p_metadata != null) {
        int i_len = p_metadata.size();
        for (int i = 0;i < i_len;i++) {
          CharSequence i_pname = (CharSequence)p_metadata.getKey(i);
          if (pSubString.startsWith(i_pname,"ext.")) {
            Object i_value = p_metadata.get(i_pname);
            i_doc.putValue(i_pname.toString(),i_value);
            if (i_value == null) {
              setProperty(i_doc.getID(),i_pname.toString(),null);
            } else {
              setProperty(i_doc.getID(),i_pname.toString(),i_value.toString());
            }
          }
        }
      }
      // When a URL is present it replaces both the short and the full display name.
      if (i_doc.getValue(pMediaUtil.EXT_MNAME_URL) != null) {
        i_doc.putValue("name"      ,i_doc.getValue(pMediaUtil.EXT_MNAME_URL));
        i_doc.putValue("fullName"  ,i_doc.getValue(pMediaUtil.EXT_MNAME_URL));
      }

      updated(null);
      return i_doc;
    }
  }

  public static class pMediaDocumentGroup_Group extends pMediaDocumentGroup {
    private pFastListUnion m_children;

    static {
      for (String i_key : new String[]{
                                       "metadata.book.count"
                                      ,"metadata.episode.count"
                                      ,"metadata.image.count"
                                      ,"metadata.movie.count"
                                      ,"metadata.musicVideo.count"
                                      ,"metadata.pictureFolder.count"
                                      ,"metadata.playlist.count"
                                      ,"metadata.songs.count"
                                      ,"metadata.track.count"
                                      ,"metadata.video.count"
                                      }) {

        // Each count for a picture group is the sum of the handler counters, every direct document
        // and every child group, e.g. "3" + "1" + "1" + "5" gives "10"; a value that fails to
        // parse adds nothing.
        pStringProviders.getDefaultInstance(i_key,false).addStringProvider(pPictures_Group.class,new pStringProviders.pStringProvider<pPictures_Group>() {
          public String toString(pStringProviders.pMainStringProvider<Object> p_parent,pPictures_Group p_object) {
            long i_total = 0;

            String i_value = p_parent.toString(p_object.getHandlerCounters());
            if (i_value != null) {
              try {
                i_total += pLongUtil.parsePositiveLong(i_value,0,i_value.length(),10);
              } catch (NumberFormatException ex) {
                // Do nothing
              }
            }
            for (Object i_object : p_object.getObjectList()) {
              if (i_object instanceof pMediaDocument) {
                i_value = p_parent.toString(i_object);
                if (i_value != null) {
                  try {
                    i_total += pLongUtil.parsePositiveLong(i_value,0,i_value.length(),10);
                  } catch (NumberFormatException ex) {
                    // Do nothing
                  }
                }
              }
            }
            pBaseSimpleList i_children = p_object.getChildren();
            if (i_children != null) {
              for (Object i_group : i_children.getObjectList()) {
                if (i_group instanceof pMediaDocumentGroup) {
                  i_value = p_parent.toString(i_group);
                  if (i_value != null) {
                    try {
                      i_total += pLongUtil.parsePositiveLong(i_value,0,i_value.length(),10);
                    } catch (NumberFormatException ex) {
                      // Do nothing
                    }
                  }
                }
              }
            }
            return pString.toString(i_total);
          }
        });
      }
    }
    public pMediaDocumentGroup_Group(pMediaDocumentGroupList p_list,pMediaDocumentList p_docs,pMediaLibrary.pGroupKey p_key,String p_id) {
      super(p_list,p_docs,p_key,p_id);
    }
    /**
     * Inside a hierarchy, every group except the root takes the later of its own time and the
     * parent list's time, so a change anywhere in the list counts as a change here.
     */
    public long lastModified() {
      long i_result = super.lastModified();
      if (m_parent == null) {
        return i_result;
      }
      if (m_parent.supportsHierarchy() == false) {
        return i_result;
      }
      if (this == m_parent.getRootGroup()) {
        return i_result;
      }
      i_result = Math.max(m_parent.lastModified(),i_result);
      return i_result;
    }
    /**
     * Returns null for a flat list; otherwise the union is built once and cached, following the
     * parent list.
     */
    public pBaseSimpleList getChildren() {
      if (m_parent == null) {
        return null;
      }
      if (m_parent.supportsHierarchy() == false) {
        return null;
      }
      if (m_children == null) {
        // Keeps only the groups of the parent list that sit directly below this one
        m_children = new pFastListUnion() {
          protected pSimpleList newList() {
            pSimpleList i_result = super.newList();
            pMediaDocumentGroupList i_parent = pMediaDocumentGroup_Group.this.m_parent;
            if (i_parent != null) {
              if (i_parent.supportsHierarchy()) {
                for (Object i_object : i_parent.getList().getObjectList()) {
                  if ((i_object instanceof pMediaDocumentGroup) && (pMediaDocumentGroup_Group.this.isChildren((pMediaDocumentGroup)i_object))) {
                    i_result.add(i_object);
                  }
                }
              }
            }
            return i_result;
          }
        };
        m_children.addList(m_parent.getList());
      }
      return m_children;
    }
    /**
     * A group is never its own child, the root's children are names without a backslash, and any
     * other name goes to dirnameEquals with the candidate's name first.
     */
    public boolean isChildren(pMediaDocumentGroup p_group) {
      if (p_group == null) {
        return false;
      }
      String i_name  = getName();
      String i_gname = p_group.getName();
      if (i_name.equals(i_gname)) {
        return false;
      }
      if (i_name.equals("(Root)")) {
        if (i_gname.indexOf('\\') < 0) {
          return true;
        }
        return false;
      }
      return pMediaLibrary.dirnameEquals(i_gname,i_name);
    }
  }
}
