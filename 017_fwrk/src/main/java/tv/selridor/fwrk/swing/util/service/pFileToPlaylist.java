/*
 * Turns a media file into playlist documents by asking the providers registered under one shared
 * object-provider id. A caller gets an instance from newInstance and calls invoke, which clears
 * the result list and passes the instance to the default provider registry. A registered
 * pServiceProvider receives it through toObject, which calls provide with the source file and the
 * defaults. The built-in provider, registered when the class loads, reads a sibling cue sheet and
 * adds one document per track to the instance's own list, which getResult then exposes.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pMediaFileDocument;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.document.pMediaDocument;
import tv.selridor.fwrk.media.cue.pCUESheet;
import tv.selridor.fwrk.media.cue.pCUETrack;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pAbstractCanRegister;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileToPlaylist
    extends pFrameworkObject {

  /**
   * toObject maps the boolean from provide onto the registry's contract: the source file is
   * returned as a non-null success marker, and null means this provider produced nothing.
   */
  public abstract static class pServiceProvider
      extends pAbstractCanRegister
      implements pObjectProviders.pObjectProvider<pFileToPlaylist>, pCanRegister {

    @Override
    public final Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileToPlaylist p_object) {
      List<pMediaDocument> i_result = p_object.getResult();
      // The list is the instance's own, so provide fills it in place, and anything from an earlier
      // run is dropped first.
      i_result.clear();

      File i_file = p_object.getSource();
      if (provide(i_file, i_result, p_object.getDefaultTitle(), p_object.getDefaultLength())) {
        return i_file;
      }

      return null;
    }

    public abstract boolean provide(
        File p_file,
        List<pMediaDocument> p_result,
        String p_default_title,
        long p_default_duration);

    /**
     * Providers are keyed by the pFileToPlaylist class under the shared service id, so register
     * and unregister must be called on the same instance.
     */
    protected void registerImpl() {
      pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_PLAYLIST).addObjectProvider(pFileToPlaylist.class, this);
    }

    protected void unregisterImpl() {
      pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_PLAYLIST).removeObjectProvider(pFileToPlaylist.class, this);
    }
  }
  public static final pServiceProvider OP_SERVICE_FILE_CUE_TO_PLAYLIST = new pServiceProvider() {

    @Override
    public boolean provide(
        File i_file,
        List<pMediaDocument> i_result,
        String p_default_title,
        long p_default_duration) {

      String i_name = i_file.getName();
      int i_ext = pFilenameUtil.indexOfExtension(i_name);
      if (i_ext < 0) {
        return false;
      }

      // The cue path is the media file's name up to the index returned by indexOfExtension,
      // followed by ".cue", in the same directory.
      File i_file_cue = new File(i_file.getParent(), pStringUtil.concat(i_name, 0, i_ext, ".cue"));
      if (!i_file_cue.exists() || !i_file_cue.canRead() || !i_file_cue.isFile()) {
        return false;
      }

      try {
        pCUESheet i_cue = new pCUESheet(i_file_cue, p_default_duration);
        // With no default title, the media file's name becomes the sheet title.
        i_cue.getMetadata().put("metadata.title", (p_default_title == null ? i_file.getName() : p_default_title));

        pFileDocument i_first_doc = null;
        for (pCUETrack i_track : i_cue.getTracks()) {
          // Every document points at the media file, not at the cue sheet; the track's start and
          // end select its fragment.
          pMediaFileDocument i_doc = new pMediaFileDocument(i_file);
          
          pFragmentPosition i_position = new pFragmentPosition();
          i_position.setStartPosition(i_track.getStart());
          i_position.setEndPosition(i_track.getEnd());
          i_doc.setFragment(i_position);
          
          i_doc.setMetadata(i_track.getMetadata());
          i_doc.setID(i_track.getID());

          // The track duration is stored both as a document value and as the metadata duration.
          pDuration i_duration = pDuration.getInstance(i_track.getDuration());
          i_doc.putValue("metadata.length", i_duration);
          i_doc.getMetadata().setDuration(i_duration);
          i_doc.getMetadata().put("metadata.tracks.file", i_file_cue.getAbsolutePath());
          
          if (i_first_doc == null) {
            i_first_doc = i_doc;
          }

          i_result.add(i_doc);
        }

        // A sheet with no tracks reports failure and adds nothing.
        if (i_first_doc != null) {

          return true;
        }
        else {
          return false;
        }
      }
      catch (Exception ex) {
        // Any parse or build error reports failure, but documents added for earlier tracks stay in
        // the list.
        ex.printStackTrace();
        return false;
      }
    }
  };
  // Private part
  //
  private static final String OPID_SERVICE_FILE_TO_PLAYLIST = "service.file.to.playlist";

  static {
    // Registering during class initialization makes the cue provider available before any instance
    // can call invoke.
    OP_SERVICE_FILE_CUE_TO_PLAYLIST.register();
  }

  private File m_file;

  private String m_default_title;

  private long m_default_length;

  private ArrayList<pMediaDocument> m_documents = new ArrayList<pMediaDocument>();

  /**
   * Shared by all instances, so each one built by newInstance gets its own id.
   */
  private static pLongUtil.pID m_id_next = new pLongUtil.pID();

  private pFileToPlaylist(String p_id, File p_file, String p_default_title, long p_default_length) {
    super(p_id);
    m_file = p_file;
    m_default_title = p_default_title;
    m_default_length = p_default_length;
  }

  public File getSource() {
    return m_file;
  }

  public List<pMediaDocument> getResult() {
    return m_documents;
  }

  public String getDefaultTitle() {
    return m_default_title;
  }

  public long getDefaultLength() {
    return m_default_length;
  }

  /**
   * Synchronized so that overlapping calls on one instance do not interleave on its result list;
   * any Throwable is traced, kept through addException, and reported as false.
   */
  public synchronized boolean invoke() {
    this.getResult().clear();

    try {
      if (pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_PLAYLIST).toObject(this) != null) {
        return true;
      }
      else {
        return false;
      }
    }
    catch (Throwable ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error(
            "Object",
            "Failed to invoke ",
            this.getClass().getSimpleName(),
            " service",
            ex);
      }
      this.addException(ex);
      return false;
    }
  }

  public static pFileToPlaylist newInstance(File p_file, String p_default_title, long p_default_length) {
    return new pFileToPlaylist(m_id_next.next(), p_file, p_default_title, p_default_length);
  }
}
