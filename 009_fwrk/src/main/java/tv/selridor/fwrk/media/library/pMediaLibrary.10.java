package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredObjectManager;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pVolumeUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCalendarUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pURLUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{
  /**
   * Property ids listed here are copied into every job's JSON, shared by all libraries.
   */
  public static final ArrayList<String> TASK_VALUE_TECH_IDS = new ArrayList<String>();
  
// Handler: Add Files
  private class pHandler_AddFiles
  {
// Util: Add Movie URL File
    /*
     * Builds "<library|medias>/Movies/<initial>/<title> (<year>)/<title> (<year>)-<lang>-<provider>.url".
     */
    @SuppressWarnings("rawtypes")
    private File prepareMovieURLFile (pMediaLibrary p_library, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata)
    {
      pBaseStringBuilder i_filename = new pBaseStringBuilder ();
      String i_value = null;
      // metadata.library.owner
      if (p_library.isOwnerID (pString.valueOf (p_metadata.get ("metadata.library.owner"), null)))
      {
        i_filename.append ("library/Movies");
      }
      else
      {
        i_filename.append ("medias/Movies");
      }
      // metadata.title
      if (pString.isValid (i_value = pString.valueOf (p_metadata.get ("metadata.title"), null)) == false)
      {
        i_filename.append ("M/Movie");
      }
      else
      {
        i_filename.append ('/');
        
        // Lowercase ASCII initials are upper-cased and any other first character goes under '#',
        // so "alien" files under "A/" and "2001" under "#/".
        char c = i_value.charAt (0);
        if ('a' <= c && c <= 'z')
        {
          i_filename.append ((char)('A' + c - 'a'));
        }
        else
        if ('A' <= c && c <= 'Z')
        {
          i_filename.append (c);
        }
        else
        {
          i_filename.append ('#');
        }
        i_filename.append ('/');
        
        pFilenameUtil.toFilename (i_filename, i_value);
      }
      // metadata.year
      if (pString.isValid (i_value = pString.valueOf (p_metadata.get ("metadata.year"), null)) != false)
      {
        i_filename.append (' ');
        i_filename.append ('(');
        pFilenameUtil.toFilename (i_filename, i_value);
        i_filename.append (')');
      }
      i_filename.append ('/');
      // metadata.title - again
      if (pString.isValid (i_value = pString.valueOf (p_metadata.get ("metadata.title"), null)) == false)
      {
        i_filename.append ("Movie");
      }
      else
      {
        pFilenameUtil.toFilename (i_filename, i_value);
      }
      // metadata.year - again
      if (pString.isValid (i_value = pString.valueOf (p_metadata.get ("metadata.year"), null)) != false)
      {
        i_filename.append (' ');
        i_filename.append ('(');
        pFilenameUtil.toFilename (i_filename, i_value);
        i_filename.append (')');
      }
      // metadata.lang
      i_value = pString.valueOf (p_metadata.get ("metadata.lang"), null);
      if (pString.isValid (i_value))
      {
        // Only the first of several '|'-separated languages is used, so "en|fr" becomes "-en".
        i_value = pStringTrimTokenizer.firstToken (i_value, '|');
      }
      if (pString.isValid (i_value))
      {
        i_filename.append ('-');
        pFilenameUtil.toFilename (i_filename, i_value);
      }
      // metadata.provider
      i_value = pString.valueOf (p_metadata.get ("metadata.provider"), "null");
      // A missing provider is written as the literal "null", so the name always ends with
      // "-<provider>.url".
      i_filename.append ('-');
      pFilenameUtil.toFilename (i_filename, i_value);
      i_filename.append (".url");
      return new File (p_library.getFolder (), i_filename.toString ());
    }
    
    /**
     * @param p_url The URL to setup.
     */
    public File prepareMovieURLFile (pMediaLibrary p_library, URL p_url, pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, File p_reuse_file) throws Exception
    {
      File i_file_url = null;
      // A file passed in for reuse wins over any generated path; only without one is the name
      // derived from the type and title.
      if (p_reuse_file != null)
      {
        i_file_url = p_reuse_file;
      }
      if (i_file_url == null)
      {
        String i_title = pString.valueOf (p_metadata.get ("metadata.title"), "");
        String i_type = (String)p_metadata.get ("metadata.type");
        if (pString.equals (i_type, "TV Show"))
        {
          i_file_url = prepareTVShowURLFile (p_library, p_metadata);
        }
        else if (pString.isValid (i_title))
        {
          i_file_url = prepareMovieURLFile (p_library, p_metadata);
        }
        else
        {
          i_file_url = File.createTempFile ("url/url", ".url");
          // Only the unique name of the created temp file is kept, placed under medias/Movies of
          // the library.
          i_file_url = new File (p_library.getFolder (), "medias/Movies/".concat (i_file_url.getName ()));
        }
      }
      
      // The parent folders must exist before the text file is written, and the metadata is
      // attached only once the file exists.
      pUnix.createFileFolder (i_file_url);
      pUnix.writeTextFile ("[url]\nURL=".concat (p_url.toString ()), i_file_url);
      pMetadataLiteConfig.setMetadata (i_file_url, p_metadata);
      
      return i_file_url;
    }
  }
// Handler: Auto Add Files
  static class pHandler_AutoAddFiles implements pObject.pCanDispose
  {
    private pRegisteredObjectManager m_manager = new pRegisteredObjectManager.pRegisteredContainer ("tasks", "Scheduled Tasks for this library")
    {
      public void init ()
      {
        // Both default jobs are registered whenever the task container is initialised.
        append (new pDefaultAutoAddFileJob_AutoImport (this, pMediaLibraryConstants.LIBRARY_JOB_AUTOFILES_IMPORT));
        append (new pDefaultAutoAddFileJob (this, pMediaLibraryConstants.LIBRARY_JOB_AUTOFILES));
      }
    };
    private pMediaLibrary m_library;
    
    abstract class pJob extends pRegisteredObject implements pAutoAddFileJob
    {
      protected final AtomicBoolean i_continue = new AtomicBoolean (true);
      private Timer m_timer;
      private boolean m_dispose_timer = false;
      private TimerTask m_task_single;
      private TimerTask m_task;
      protected long m_last_start = 0;
      protected long m_last_end = 0;
      long m_next = 0;
      private boolean m_flag_running = false;
      public pJob (pRegisteredObjectManager p_manager, String p_id)
      {
        super (p_manager, p_id);
        setComponentProperties (p_manager.getComponentProperties ());
        setUserProperties (p_manager.getUserProperties ());
      }
      
      @SuppressWarnings("synthetic-access")
      public void dispose ()
      {
        // Only a timer created by this job itself is cancelled here; a timer handed in through
        // setTimer is left running.
        if (m_dispose_timer && m_timer != null)
        {
          m_timer.cancel ();
          m_timer = null;
          m_dispose_timer = false;
        }
        super.dispose ();
      }
      
      public boolean running ()
      {
        return m_flag_running;
      }
      protected void setRunning (boolean p_set)
      {
        m_flag_running = p_set;
      }
      
      /**
       * @return For TIMED_AND_SINGLE(1): the time of the first execution, for TIMED_DAILY(2) the time of the next daily execution.
       */
      public long getNextExecution ()
      {
        return m_next;
      }
      public long getLastExecutionStart ()
      {
        return m_last_start;
      }
      public long getLastExecutionEnd ()
      {
        return m_last_end;
      }
      public void setTimer (Timer p_timer)
      {
        // Installing a different timer cancels the previous one and marks the new one as not
        // owned, so dispose() will not cancel it.
        if (m_timer != p_timer)
        {
          if (m_timer != null)
          {
            m_timer.cancel();
            m_timer = null;
            m_dispose_timer = false;
          }
        }
        m_timer = p_timer;
      }
      
    // DELEGATES
      public boolean isEnabled ()
      {
        return pBooleanUtil.convert (getValue ("enabled"));
      }
      public void setEnabled (boolean p_set)
      {
        putValue ("enabled", Boolean.toString (p_set));
      }
      
      public boolean isVisible ()
      {
        // Jobs are visible unless "visible" says otherwise.
        return pBooleanUtil.convert (getValue ("visible"), true);
      }
      
      public boolean readonly ()
      {
        return false;
      }
      
      public void cancel ()
      {
        if (m_timer != null)
        {
          if (m_task != null)
          {
            m_task.cancel ();
            m_task = null;
          }
          if (m_task_single != null)
          {
            m_task_single.cancel ();
            m_task_single = null;
          }
          m_timer.purge ();
        }
      }
      public void update ()
      {
        // Pending tasks are cancelled first so that re-running update() never leaves two schedules
        // of the same job.
        cancel ();
        if (isEnabled ())
        {
          if (m_timer == null)
          {
            // The timer thread is a daemon, so an idle schedule does not keep the JVM alive; its
            // name is "thread.name" followed by the library name.
            m_timer = new Timer (getValue ("thread.name") + m_library.getName (), true);
            m_dispose_timer = true;
          }
          // Repeat values other than 1 and 2 schedule nothing, though the timer is still created.
          switch (getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS))
          {
            case 1: // timed and single
              {
                if (m_task_single == null)
                {
                  m_task_single = new TimerTask ()
                                    {
                                      @SuppressWarnings("synthetic-access")
                                      public void run ()
                                      {
                                        execute (false);
                                      }
                                    };
                }
                long i_delay = getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS);
                m_next = System.currentTimeMillis () + i_delay;
                // Fixed-delay repeat: delay 60000 and timer 3600000 run first after one minute,
                // then hourly; m_next keeps only the first execution time.
                m_timer.schedule (m_task_single, i_delay, getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS));
                if (pStaticTraceImpl.isInfoEnabled ())
                {
                  pStaticTraceImpl.info ("Object", "Job '", getName (), "' scheduled in: ", pString.toString (getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS)), " ms, every ", pString.toString (getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS)), " ms");
                }
              }
              break;
            case 2: // timed daily
              {
                long i_time = getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS);
                Calendar i_next = pCalendarUtil.today (i_time);
                // If today's start time has already passed, the run moves to the same time
                // tomorrow.
                if (i_next.getTimeInMillis () < System.currentTimeMillis ())
                {
                  i_next = pCalendarUtil.tomorrow (i_time);
                }
                if (m_task == null)
                {
                  m_task = new TimerTask ()
                             {
                               @SuppressWarnings("synthetic-access")
                               public void run ()
                               {
                                 execute (false);
                               }
                             };
                }
                m_next = i_next.getTimeInMillis ();
                Date i_date = new Date (i_next.getTimeInMillis ());
                // The daily task is scheduled once, without a period, so it fires again only after
                // update() is called again.
                m_timer.schedule (m_task, i_date);
                if (pStaticTraceImpl.isInfoEnabled ())
                {
                  pStaticTraceImpl.info ("Object", "Job '", getName (), "' scheduled at: ", i_date.toString ());
                }
              }
              break;
          }
        }
        else
        {
          m_timer = null;
        }
      }
      public void run ()
      {
        execute (false);
      }
      protected abstract void runImpl (boolean p_user);
      public void stop ()
      {
        synchronized (this)
        {
          // Stop only has effect while a run is in progress; a stop before the run starts is reset
          // by execute().
          if (running ())
          {
            i_continue.set (false);
          }
        }
      }
      @SuppressWarnings("synthetic-access")
      public boolean execute (boolean p_user)
      {
        synchronized (this)
        {
          // A run that arrives while the previous one is still busy is dropped, not queued, and
          // returns false.
          if (running ())
          {
            if (pStaticTraceImpl.isWarningEnabled ())
            {
              pStaticTraceImpl.warn ("Object", "This task is already running...");
            }
            return false;
          }
          setRunning (true);
        }
        
        m_last_start = System.currentTimeMillis ();
        try
        {
          // The stop flag is re-armed on every run, so a stop() from an earlier run does not
          // cancel this one; runImpl has to poll it to honour a stop.
          i_continue.set (true);
          runImpl (p_user); 
        }
        catch (Throwable e)
        {
          e.printStackTrace ();
        }
        finally
        {
          m_last_end = System.currentTimeMillis ();
          // The running flag is cleared under the same lock that set it, so stop() and execute()
          // see a consistent state.
          synchronized (this)
          {
            setRunning (false);
          }
        }
        return true;
      }
    }
    private abstract class pFolderJob extends pJob
    {
      public pFolderJob (pRegisteredObjectManager p_manager, String p_id)
      {
        super (p_manager, p_id);
      }
      
      public File getFolder ()
      {
        String i_path = pString.valueOf (getValue ("folder"), null);
        // An unset folder yields null; a relative path is resolved against the library folder.
        if (pString.isValid (i_path) == false) return null;
        
        File i_result = new File (i_path);
        if (i_result.isAbsolute () == false)
        {
          i_result = new File (m_library.getFolder (), i_path);
        }
        return i_result;
      }
      public void setFolder (File p_folder)
      {
        putValue ("folder", p_folder.getAbsolutePath ());
      }
    }
    /**
     * Can be executed: manually, and using timer.
     */
    class pDefaultAutoAddFileJob extends pFolderJob implements pString.pHasJSONString
    {
      public pDefaultAutoAddFileJob (pRegisteredObjectManager p_manager, String p_id)
      {
        super (p_manager, p_id);
        setComponentProperties (p_manager.getComponentProperties ());
        setUserProperties (p_manager.getUserProperties ());
      }
      
      @SuppressWarnings("synthetic-access")
      protected void runImpl (boolean p_user)
      {
        File i_file = getFolder ();
        // Resolve
        boolean i_resolve = pBooleanUtil.convert (getValue ("resolve"));
        String i_volume = pString.valueOf (getValue ("volume.name"), null);
        if (i_resolve)
        {
          // The first existing candidate drive whose volume name matches wins; with no volume
          // configured, any existing candidate does. If none matches, the configured path is kept.
          for (File i_rfile : pFileUtil.extrapolateFileDrive (i_file))
          {
            if (i_rfile.exists ())
            {
              if (pString.isValid (i_volume) == false || pString.equalsIgnoreCase (pVolumeUtil.getVolumeName (i_rfile), i_volume))
              {
                i_file = i_rfile;
                break;
              }
            }
          }
        }
        
        // A missing or unresolved folder ends the run quietly, without an error.
        if (i_file == null) return;
        if (i_file.exists () == false) return;
        
        pFlags_AddFiles i_flags = new pFlags_AddFiles (false);
        if (pBooleanUtil.convert (getValue ("import.files.playlist.files")))
        {
          i_flags.setImportPlaylistFiles (true);
        }
        // Files already imported are skipped unless "import.files.imported" is set.
        i_flags.setReImportFiles (false);
        if (pBooleanUtil.convert (getValue ("import.files.imported")))
        {
          i_flags.setReImportFiles (true);
        }
        // import.folders.pictures.only
        if (pBooleanUtil.convert (getValue ("import.folders.pictures.only")))
        {
          i_flags.setOnlyPictureFolders (true);
        }
        // Disable the lists that should not be imported...
        for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS)
        {
          if (pBooleanUtil.convert (getValue ("disable." + i_lid)))
          {
            i_flags.disableListID (i_lid);
          }
        }
        // import.videos.as.home.videos
        if (pBooleanUtil.convert (getValue ("import.videos.as.home.videos")))
        {
          i_flags.setImportVideosAsHomeVideos (true);
        }
        pMediaLibrary_FutureTask i_task = m_library.add (i_file, null, i_flags);
        try
        {
          // Waiting on the add keeps this job marked as running until the import is done, so timer
          // runs cannot overlap it.
          i_task.get ();
        }
        catch (Exception ex)
        {
          if (pStaticTraceImpl.isErrorEnabled ()) pStaticTraceImpl.error ("Object", "Failed to execute job: ", toString (), ex);
        }
      }
      
    // Object
      public void delete ()
      {
        // Read-only jobs, such as the auto-import job, cannot be removed from the manager.
        if (readonly ()) return;
        
        m_manager.removeRegisteredObject (this);
      }
      
    // To JSON string
      public String toJSONString ()
      {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder ();
        append (i_result);
        return i_result.toJSONString ();
      }
      public void append (pJSONObjectBuilder p_builder)
      {
        p_builder.addMember ("id", getID ());
        p_builder.addMember ("display_name", getFullName ());
        p_builder.addMember ("description", getValue ("description"));
        p_builder.addMember ("folder", getFolder ());
        p_builder.addMember ("enabled", isEnabled ());
        p_builder.addMember ("readonly", readonly ());
        p_builder.addMember ("delete_enabled", getValue ("delete.enabled"));
        p_builder.addMember ("repeats", getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS));
        p_builder.addMember ("timer_ms", getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS));
        p_builder.addMember ("delay_ms", getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS));
        p_builder.addMember ("start_ms", getValue (pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS));
        long i_v = 0;
        // "next" is omitted while no run is scheduled, and "last_end" is written only together
        // with "last_start".
        if ((i_v = getNextExecution ()) > 0)
        {
          p_builder.addMember ("next", i_v);
        }
        if ((i_v = getLastExecutionStart ()) > 0)
        {
          p_builder.addMember ("last_start", i_v);
          p_builder.addMember ("last_end", getLastExecutionEnd ());
        }
        for (String i_id : TASK_VALUE_TECH_IDS)
        {
          // Dots become underscores in the member name, so "volume.name" is written as
          // "volume_name".
          p_builder.addMember (i_id.replace ('.', '_'), getValue (i_id));
        }
        p_builder.addArray ("ui_options");
        String i_options = pString.valueOf (getValue ("ui-options"), null);
        if (pString.isValid (i_options))
        {
          int [] i_data = pStringTrimTokenizer.nextSubstringData ();
          // "ui-options" is a comma list of option ids; for id "a", the values come from
          // "ui-option.a.text", "ui-option.a.description" and so on, and the selection from
          // "ui-option.a" itself.
          while (pStringTrimTokenizer.nextSubstring (i_options, ',', i_data))
          {
            p_builder.addArrayObject ();
            p_builder.addMember ("id", i_options, i_data [1], i_data [2]);
            p_builder.addMember ("text", pString.valueOf (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".text"), true), ""));
            p_builder.addMember ("description", pString.valueOf (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".description"), true), ""));
            p_builder.addMember ("selected", pBooleanUtil.convertXMLvalue (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2])), false));
            p_builder.addMember ("radio", pBooleanUtil.convertXMLvalue (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".radio"), true), false));
            p_builder.addMember ("name", pString.valueOf (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".name"), true), ""));
            p_builder.addMember ("value", pString.valueOf (getValue (pSubString.concat ("ui-option.", i_options, i_data [1], i_data [2], ".value"), true), ""));
            p_builder.closeObject ();
          }
        }
        p_builder.closeArray ();
        p_builder.addMember ("running", running ());
      }
    }
    /**
     * Same as pDefaultAutoAddFileJob, but automatically imports the shortcuts dropped in the library's "import" folder.
     */
    class pDefaultAutoAddFileJob_AutoImport extends pDefaultAutoAddFileJob
    {
      private File i_folder;
    // CONSTRUCTORS
      public pDefaultAutoAddFileJob_AutoImport (pRegisteredObjectManager p_manager, String p_id)
      {
        super (p_manager, p_id);
      
        // The import folder is fixed to "<library folder>/import" when the job is built.
        i_folder = new File (m_library.getFolder (), "import");
      }
    // OBJECT MODEL
      public boolean readonly ()
      {
        return true;
      }
      protected void runImpl (boolean p_user)
      {
        autoImport ();
      }
      
      @SuppressWarnings("synthetic-access")
      private void autoImport ()
      {
        if (pStaticTraceImpl.isDebugEnabled ())
        {
          pStaticTraceImpl.debug ("Object", "Processing file: ", i_folder.getAbsolutePath (), "...");
        }
        if (i_folder.exists () == false)
        {
          return;
        }
        if (pStaticTraceImpl.isDebugEnabled ())
        {
          pStaticTraceImpl.debug ("Object", "Processing file: ", i_folder.getAbsolutePath (), "... Continue;");
        }
        File [] i_files = i_folder.listFiles ();
        if (i_files != null)
        {
          for (File i_file : i_files)
          {
            if (i_file.isFile () == false || i_file.canRead () == false)
            {
              continue;
            }
            // A shortcut touched less than 500 ms ago is left for a later run, so one still being
            // written is not read half-done.
            if (pFilenameUtil.extensionMatches (i_file.getName (), ".url") && i_file.lastModified () + 500 < System.currentTimeMillis ())
            {
              if (pStaticTraceImpl.isDebugEnabled ())
              {
                pStaticTraceImpl.debug ("Object", "Processing file: ", i_file.getAbsolutePath (), "...");
              }
              URL i_url = pURLUtil.getInternetShortcutFileURL (i_file);
              File i_new = null;
              try
              {
                i_new = pURLUtil.getFile (i_url);
              }
              catch (pUnsupportedEncodingException ex)
              {
                pUnsupportedEncodingException.trace ("Object", ex);
              }
              // The shortcut is deleted only when its target exists; otherwise it stays in place
              // and is tried again on each run.
              if (i_new != null && i_new.exists ())
              {
                i_file.delete ();
                pFlags_AddFiles i_flags = new pFlags_AddFiles (true);
                i_flags.setReImportFiles (true);
                // Unlike the default job, this add is not awaited.
                m_library.add (i_new, null, i_flags);
              }
              if (pStaticTraceImpl.isDebugEnabled ())
              {
                pStaticTraceImpl.debug ("Object", "Processing file: ", i_file.getAbsolutePath (), "... Done.");
              }
            }
            else
            if (pFilenameUtil.extensionMatches (i_file.getName (), ".lnk") && i_file.lastModified () + 500 < System.currentTimeMillis ())
            {
              if (pStaticTraceImpl.isDebugEnabled ())
              {
                pStaticTraceImpl.debug ("Object", "Processing file: ", i_file.getAbsolutePath (), "...");
              }
              File i_new = null;
              try
              {
                // Any parse failure of the .lnk leaves i_new null, so the shortcut is kept.
                i_new = new File (new pFileUtil.pWindowsShortcut (i_file).getRealFilename ());
              }
              catch (Exception ex)
              {
                if (pStaticTraceImpl.isErrorEnabled ())
                {
                  pStaticTraceImpl.error ("Object", "Failed to parse .lnk file: ", i_file.getAbsolutePath (), ex);
                }
              }
              if (i_new != null && i_new.exists ())
              {
                i_file.delete ();
                pFlags_AddFiles i_flags = new pFlags_AddFiles (true);
                i_flags.setReImportFiles (true);
                m_library.add (i_new, null, i_flags);
              }
              if (pStaticTraceImpl.isDebugEnabled ())
              {
                pStaticTraceImpl.debug ("Object", "Processing file: ", i_file.getAbsolutePath (), "... Done.");
              }
            }
          }
        }
      }
    }
  }
}
