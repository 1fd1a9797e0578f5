/*
 * Turns a media file into a list of playlist documents through pluggable providers kept in a
 * shared registry under one service key. A caller builds an instance with newInstance and then
 * calls invoke, which asks the registry to run the registered providers against the instance. Each
 * provider's toObject clears the instance's result list and passes it to provide, which fills it.
 * The built-in provider splits a media file into one document per track of a cue sheet beside it,
 * and the static initializer registers it when the class is first loaded.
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
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileToPlaylist
   extends pFrameworkObject {
   //: SERVICES
   public static abstract class pServiceProvider
      implements pObjectProviders.pObjectProvider<pFileToPlaylist>, pCanRegister {

      @Override
      public final Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileToPlaylist p_object) {
         // The list is cleared here as well as in invoke, so a provider always starts from an
         // empty result, even when it is called directly.
         final List<pMediaDocument> i_result=p_object.getResult();
            i_result.clear();
         
         final File i_file=p_object.getSource();
            
         // On success the source file itself is returned as the non-null result object, and null
         // signals that this provider produced nothing.
         if (provide(i_file, i_result, p_object.getDefaultTitle(), p_object.getDefaultLength())) {
            return i_file;
         }
         
         return null;
      }

      public abstract boolean provide(final File p_file, final List<pMediaDocument> p_result,
         final String p_default_title, final long p_results_duration);
      
      /**
       * Guarded by the instance lock, so repeated register or unregister calls add or remove this
       * provider in the registry only once.
       */
      private boolean m_flag_registered=false;
      
      @Override
      public synchronized void register() {
         if (!m_flag_registered) {
            pObjectProviders
               .getDefaultInstance(pFileToPlaylist.OPID_SERVICE_FILE_TO_PLAYLIST)
               .addObjectProvider(pFileToPlaylist.class, this);

            m_flag_registered=true;
         }
      }

      @Override
      public synchronized void unregister() {
         if (m_flag_registered) {
            pObjectProviders
               .getDefaultInstance(pFileToPlaylist.OPID_SERVICE_FILE_TO_PLAYLIST)
               .removeObjectProvider(pFileToPlaylist.class, this);

            m_flag_registered=false;
         }
      }
      
      public synchronized boolean isRegistered() {
         return m_flag_registered;
      }
   }
   
   /** This assumes that the cue sheet has a track per file track,
    *  and that they are exactly the same size. If the index positions
    *  do not match the file length then it will (certainly) not work.
    */
   public static final pServiceProvider
      OP_SERVICE_FILE_CUE_TO_PLAYLIST=new pServiceProvider() {
      @Override
      public boolean provide(final File p_file, final List<pMediaDocument> p_result,
            final String p_default_title, final long p_default_duration) {
         final String i_name=p_file.getName();
         final int i_ext=pFilenameUtil.indexOfExtension(i_name);
         
         // A name without an extension gives no base name to look up a cue sheet, so the provider
         // declines.
         if (i_ext<0) {
            return false;
         }
         
         // cue sheet next to the media file, same base name
         File i_file_cue=new File(p_file.getParentFile(),
               pSubString.concat(i_name, 0, i_ext, ".cue"));
         
         if (i_file_cue.exists() && i_file_cue.canRead() && i_file_cue.isFile()) {
            try {
               final pCUESheet i_cue=new pCUESheet(i_file_cue, p_default_duration);
                  // The sheet-level title falls back to the media file name when no default title
                  // is supplied.
                  i_cue.getMetadata().put("metadata.title", 
                        p_default_title==null? p_file.getName() : p_default_title);
               
               pFileDocument i_first_doc=null;
               
               for (final pCUETrack i_track:i_cue.getTracks()) {
                  // Every track becomes its own document on the same media file, told apart only
                  // by its start and end fragment positions.
                  final pMediaFileDocument i_doc=new pMediaFileDocument(p_file);
                  final pFragmentPosition i_position=new pFragmentPosition();
                     i_position.setStartPosition(i_track.getStart());
                     i_position.setEndPosition(i_track.getEnd());
                  
                  i_doc.setFragment(i_position);
                  i_doc.setMetadata(i_track.getMetadata());
                  i_doc.setID(i_track.getID());
                  
                  final pDuration i_duration=pDuration.getInstance(i_track.getDuration());
                     
                  // The track duration is stored both as a document value and as the metadata
                  // duration, and the cue path is kept in the metadata.
                  i_doc.putValue("metadata.length", i_duration);
                     i_doc.getMetadata().setDuration(i_duration);
                     i_doc.getMetadata().put("metadata.tracks.file", i_file_cue.getAbsolutePath());
                  
                  // The first document is kept only to detect that at least one track was added,
                  // so a cue sheet with no tracks yields false.
                  if (i_first_doc==null) {
                     i_first_doc=i_doc;
                  }
                  
                  p_result.add(i_doc);
               } 
               
               if (i_first_doc!=null) {
                  return true;
               }
            }
            catch (Exception ex) {
               // Any parse or build failure is printed and then falls through to return false.
               ex.printStackTrace();
            }
         }

         return false;
      }
   };
   ///: CALLERS
   private static final String OPID_SERVICE_FILE_TO_PLAYLIST="service.file.to.playlist";
   
   static {
      // register built-in default & core service providers
      pFileToPlaylist.OP_SERVICE_FILE_CUE_TO_PLAYLIST.register();
   }
   //: SERVICE
   private static Integer m_id_next=new Integer(0);
   
   // source
   private File m_file;
   private String m_default_title;
   private long m_default_length;
   
   // target
   private ArrayList<pMediaDocument> m_documents=new ArrayList<pMediaDocument>();
   
   //: INSTANCE CONSTRUCTOR
   private pFileToPlaylist(
         final String p_id, final File p_file,
         final String p_default_title, final long p_default_length) {
      super(p_id);
      
      this.m_file=p_file;
      this.m_default_title=p_default_title;
      this.m_default_length=p_default_length;
   }
   
   //: ACCESSORS
   public File getSource() {
      return this.m_file;
   }
   
   public List<pMediaDocument> getResult() {
      return this.m_documents;
   }
   
   public String getDefaultTitle() {
      return this.m_default_title;
   }
   
   public long getDefaultLength() {
      return this.m_default_length;
   }
   
   public synchronized boolean invoke() {
      // Clearing first means a failed or declined call leaves an empty result rather than
      // documents from an earlier run.
      getResult().clear();
      
      try {
         if (pObjectProviders
            .getDefaultInstance(OPID_SERVICE_FILE_TO_PLAYLIST)
            .toObject(this)!=null) {
            return true;
         }
      }
      catch (final Throwable ex) { // from service
         // Failures thrown from a provider are logged when error tracing is on and recorded with
         // addException, and the call then returns false.
         if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error("Object", "Failed to invoke ", getClass().getSimpleName(), " service", ex);
         }
         
         addException(ex);
      }

      return false;
   }
   
   //: UTIL
   public static synchronized pFileToPlaylist newInstance(
         final File p_file, final String p_default_title, final long p_default_length) {
      // Ids come from a class-wide counter under the class lock, so the first instance gets id
      // "0", the next "1", and so on.
      final pFileToPlaylist i_result=new pFileToPlaylist(m_id_next.toString(), p_file, p_default_title, p_default_length);
         m_id_next=new Integer(m_id_next.intValue()+1);
      
      return i_result;
   }
}
