/*
 * Abstract base for a media transcoder that keeps its progress in a "transcoder.cfg" file inside
 * its output folder, so a later instance can pick the job up again. The constructor either writes
 * the identity keys (class, canonical URI, id) for a new output folder, or reads the stored state
 * back through loadExistingProperties. start, stop and setAsCompleted each open the config, record
 * timestamps and durations, call a subclass hook (startImpl, stopImpl, setAsCompletedImpl) and
 * close it again in a finally block. Lifecycle state lives in a shared pStateHandler, which also
 * carries the change listeners; setStatus fires "notify.status" events through it.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.net.URI;
import java.util.Objects;
import java.util.Properties;

import javax.swing.event.ChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.lang.util.pThrowableUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pLongProperty;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pURIUtil;

@SuppressWarnings("serial")
public abstract class pDefaultMediaTranscoder extends pChangeSupportHost implements pString.pHasLongString, pMediaTranscoder, pString.pHasJSONString {

  /**
   * Category passed to every pStaticTraceImpl call in this class.
   */
  public static final String TRACE_PREFIX = "Transcoder"; //$NON-NLS-1$

  // ---------------------------------------------------------------------
  // Section: Properties
  // ---------------------------------------------------------------------

  private static final String            PROP_NAME_COMPLETED  = "completed"; //$NON-NLS-1$
  private static final String            PROP_NAME_CLASS      = "class";     //$NON-NLS-1$
  private static final String            PROP_NAME_STOP_DATE  = "stop.date"; //$NON-NLS-1$
  private static final String            PROP_NAME_END_DATE   = "end.date";  //$NON-NLS-1$
  private static final String            PROP_NAME_START_DATA = "start.data";//$NON-NLS-1$
  private static final String            PROP_NAME_DURATION   = "duration";  //$NON-NLS-1$
  private static final String            PROP_NAME_URI        = "uri";       //$NON-NLS-1$

  /**
   * Each descriptor pairs a config key with its default; they are used both to write values and,
   * in loadExistingProperties, to parse stored text back. The switch there matches the raw
   * PROP_NAME_* strings, so a renamed key must change in both places.
   */
  protected static final pProperty       PROP_CLASSNAME       = new pProperty(PROP_NAME_CLASS, null);
  protected static final pBooleanProperty PROP_COMPLETED      = new pBooleanProperty(PROP_NAME_COMPLETED, false);
  protected static final pLongProperty   PROP_START_DATE      = new pLongProperty(PROP_NAME_START_DATA, 0L);
  protected static final pLongProperty   PROP_END_DATE        = new pLongProperty(PROP_NAME_END_DATE, 0L);
  protected static final pLongProperty   PROP_STOP_DATE       = new pLongProperty(PROP_NAME_STOP_DATE, 0L);
  protected static final pLongProperty   PROP_DURATION_MS     = new pLongProperty(PROP_NAME_DURATION, 0L);
  protected static final pProperty       PROP_URI             = new pProperty(PROP_NAME_URI, null);

  // ---------------------------------------------------------------------
  // Section: Instance data
  // ---------------------------------------------------------------------

  private File                           m_data_input;
  /**
   * Folder whose transcoder.cfg holds the persisted state; every open and close of the config
   * builds its path from this field.
   */
  private File                           m_data_output;
  /**
   * Media document given by setDocument; start, getDuration and append inspect it with instanceof
   * checks against pHasMetadata, pHasValues and pMediaDocument, so a null or other type simply
   * skips those branches.
   */
  private Object                         m_data_doc;

  /**
   * Holds the lifecycle state; change listeners are registered here rather than on the host, and
   * its two-argument setState is used in start as a guarded transition.
   */
  private pStateHandler                  m_handler_state      = new pStateHandler(this, "Video Transcoder"); //$NON-NLS-1$

  /**
   * Set by setAsCompleted, by stop on a running job, or by a stored "completed" key; start returns
   * early when it is true.
   */
  private boolean                        m_flag_done          = false;
  /**
   * Set only by delete after the output folder has been removed.
   */
  private boolean                        m_flag_deleted       = false;

  /**
   * A start of 0 and an end of -1 mean "not recorded"; toLongString and append print a timestamp
   * only when it is above 0.
   */
  private long                           m_data_start         = 0L;
  private long                           m_data_end           = -1L;
  /**
   * Built by pVideoTranscoder_HLS.createURI for a new job, or rebuilt from the stored "uri" key
   * when resuming.
   */
  private pURIAndQueryParameters         m_uri;
  private pTranscoderManager                m_data_manager;

  /**
   * Free-form status object compared with equals in setStatus.
   */
  private Object                         m_status;

  // ---------------------------------------------------------------------
  // Section: Static data (timers)
  // ---------------------------------------------------------------------

  
  protected static final String             START_TIME[]         = new String[16];
  protected static final String             END_TIME[]           = new String[16];

  static {
    // Builds the timer key names padded to two digits, e.g. index 3 gives "03.start" and index 12
    // gives "12.start".
    for (int i = 0; i < START_TIME.length; i++)
      START_TIME[ i ] = new StringBuilder( (i < 10 ? "0" : "") ).append( i ).append( ".start" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
    // Same padding for end keys, e.g. index 3 gives "03.end".
    for (int i = 0; i < END_TIME.length; i++)
      END_TIME[ i ] = new StringBuilder( (i < 10 ? "0" : "") ).append( i ).append( ".end" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
  } // static

  // ---------------------------------------------------------------------
  // Section: Constructors
  // ---------------------------------------------------------------------
  
  /**
   * Creates a new transcoder base class with the following arguments:
   * @param p_id the media transcoder id
   * @param p_manager the transcoder manager
   * @param p_output the output location of transcoded files
   * @param p_input the input file to transcode
   * @param p_params further query parameters for the transcoding process.
   */
  @SuppressWarnings("boxing")
  protected pDefaultMediaTranscoder(final String p_id, final pTranscoderManager p_manager, final File p_output, final File p_input, final pQueryParameters p_params) throws Exception {
    super(p_id);
    
    m_data_manager = p_manager;
    m_data_output = p_output;
    
    // A missing output folder means a new job, so the identity keys are written. An existing
    // folder means resuming, and p_input and p_params are then ignored: the input file comes from
    // the stored uri instead.
    if (!m_data_output.exists()) {
      final pFilePersistentProperties m_data_props = pFilePersistentProperties.open(new File(m_data_output, "transcoder.cfg")); //$NON-NLS-1$
      try {
        // The canonical form is stored so that reloading the "uri" key rebuilds the same query
        // parameters.
        m_uri = pVideoTranscoder_HLS.createURI(p_manager, p_input, p_params);
        m_data_props.setProperty(PROP_CLASSNAME, getClass().getName());
        m_data_props.setProperty(PROP_URI, m_uri.canonicalize());
        m_data_props.setProperty("id", p_id); //$NON-NLS-1$
        m_data_input = p_input;
        
        m_flag_done = false;
      } finally {
        // Autosave is switched on before close in a finally block, the same pattern as in start,
        // stop and setAsCompleted, so the config is closed even when createURI or a setter throws.
        m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
        pFilePersistentProperties.close(m_data_props);
      } // finally
    } else {
      loadExistingProperties();
    } // if
  }

  // ---------------------------------------------------------------------
  // Section: Implementation
  // ---------------------------------------------------------------------

  /** Loads the state of a previous transcoding operation from the transcoder configuration file
   * in the output folder.
   * @throws Exception */
  private void loadExistingProperties() throws Exception {
    // Properties subclass used purely as a parser: put copies each recognized key into a field and
    // returns null without storing anything, so i_props itself stays empty.
    final Properties i_props = new Properties(){
      private static final long serialVersionUID = -1796717817449724736L;

      @Override
      public Object put(Object p_key, Object p_value) {
        switch (p_key.toString()) {
          case PROP_NAME_URI :
            final String i_svalue = p_value.toString();
            m_uri = new pURIAndQueryParameters(i_svalue);
            try {
              m_data_input = pURIUtil.getFile(new URI(m_uri.toString()));
              if (pFilenameUtil.hasWindowsDrive(m_data_input.toString())) {
                // For a path with a Windows drive, the URI is rebuilt as "file:" plus the stored
                // text from offset "file:/c:".length() (8), which drops the scheme and drive;
                // "file:/c:/media/a.mkv" becomes "file:/media/a.mkv".
                m_uri = new pURIAndQueryParameters(pStringUtil.concat("file:", i_svalue, "file:/c:".length(), i_svalue.length()));
              }
            } catch (final Exception ex) {
              // A URI that cannot be turned into a file only logs a warning and leaves
              // m_data_input unchanged.
              if (pStaticTraceImpl.isWarningEnabled())
                pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to create input file from uri: ", m_uri.toString()); //$NON-NLS-1$
            }
            break;
          case PROP_NAME_COMPLETED :
            // A stored "true" also moves the state handler to COMPLETED, which makes the
            // CREATED-to-STARTING transition in start fail.
            m_flag_done = PROP_COMPLETED.getBoolean( p_value.toString() );
            if (m_flag_done) m_handler_state.setState(pStateHandler.STATE.COMPLETED);
            break;
          // The stop.date and duration keys are written elsewhere but fall to the default case
          // here and are not read back.
          case PROP_NAME_END_DATE  : m_data_end = PROP_END_DATE.getLong( p_value.toString() ); break;
          case PROP_NAME_START_DATA: m_data_start = PROP_START_DATE.getLong( p_value.toString() ); break;
          // No method in this class writes "output"; getOutputProp is the only reader of the
          // value.
          case "output"            : m_data_output_str = p_value.toString(); break;
          default: break;
        } // switch
        return null;
      }
    };
    
    // pPropertiesUtil.load calls put once for each entry in the file, and that call is what fills
    // the fields above.
    pPropertiesUtil.load( i_props, new File(m_data_output, "transcoder.cfg") ); //$NON-NLS-1$
  }

  private String m_data_output_str;
  
  public String getOutputProp(String p_default) {
    // Falls back to p_default when no valid "output" value was loaded, including for a new job.
    return pString.isValid(m_data_output_str) ? m_data_output_str : p_default;
  }
  
  @Override
  public pTranscoderManager getManager() { return m_data_manager; }
  
  /**
   * Null after a reload whose stored uri could not be resolved to a file.
   */
  public File getInputFile() { return m_data_input; }

  @Override
  public boolean completed() { return m_flag_done; }
  
  /** <inheritDoc/>
   * Note: If this transcoder was started from an existing transcoder, this implementation <b>may</b> return
   * a partial uri, since the old transcoder may have contained a file URI. */
  @Override
  public pURIAndQueryParameters getURI() { return m_uri; }


  @Override
  public File getOutputFolder() { return m_data_output; }

  @Override
  public Object getDocument() { return  m_data_doc; }

  @Override
  public void setDocument(Object p_doc) { m_data_doc = p_doc; }

  public pStateHandler.STATE getState() {
    return m_handler_state.getState();
  }

  /**
   * Set this transcoder as completed and store the completion data in the transcoder configuration file.
   * 
   * @param p_data a data transfer object. <b>optional</b>.
   * @throws Throwable 
   */
  public final void setAsCompleted(final Object p_data) throws Throwable {
    // Opens the config, delegates to the overload that takes a pProperties, and closes it with
    // autosave on even if the hook throws.
    final pFilePersistentProperties m_data_props = pFilePersistentProperties.open(new File(m_data_output, "transcoder.cfg")); //$NON-NLS-1$
    try {
      setAsCompleted(m_data_props, p_data);
    } finally {
      m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
      pFilePersistentProperties.close(m_data_props);
    } // finally
  } // setAsCompleted(Object)
  
  @SuppressWarnings("boxing")
  protected final void setAsCompleted(final pProperties p_props, final Object p_data) throws Throwable {
    // Same opening steps as a running stop: end time, STOPPING, done flag. Clearing the status
    // fires "notify.status" if the previous status differed from "".
    m_data_end = System.currentTimeMillis();
    m_handler_state.setState(pStateHandler.STATE.STOPPING);
    m_flag_done = true;
    setStatus(""); //$NON-NLS-1$
    p_props.setProperty(PROP_END_DATE, pString.toString(m_data_end));
    // Duration is end minus start, e.g. a start of 1000 and an end of 61000 give 60000 ms.
    p_props.setProperty(PROP_DURATION_MS, pString.toString(m_data_end - m_data_start));
    p_props.setProperty(PROP_COMPLETED, "true"); //$NON-NLS-1$
    // The hook runs after the base keys are set, so a subclass can add or overwrite keys. If it
    // calls setAsFailed, the check below skips STOPPED and COMPLETED, and the state stays FAILED.
    setAsCompletedImpl(p_props, p_data);
    if (!failed()) {
      m_handler_state.setState(pStateHandler.STATE.STOPPED);
      m_handler_state.setState(pStateHandler.STATE.COMPLETED);
    } // if
  } // setAsCompleted(pProperties, Object)
  
  /**
   * The default implementation of the method will do nothing.
   * 
   * @param p_props the properties where you should add your custom properties.
   * @param p_data a data transfer object, as passed to setAsCompleted.
   */
  protected void setAsCompletedImpl(final pProperties p_props, final Object p_data) {
    // no need to implement this method, when extending this class.
  }

  protected void setAsFailed() {
    m_handler_state.setState(pStateHandler.STATE.FAILED);
  }

  @Override
  public boolean failed() {
    // True only in the FAILED state; COMPLETED and every other state count as not failed.
    switch (m_handler_state.getState()) {
    case FAILED : return true;
    default     : return false;
    } // switch
  }

  @Override
  public boolean deleted() { return m_flag_deleted; }

  public pDuration getDuration() { 
    // Null unless the document carries metadata; start then falls back to it when no total length
    // value is present.
    return m_data_doc instanceof pHasMetadata ? ((pHasMetadata)m_data_doc).getMetadata().getDuration() : null ; 
  }

  // ---------------------------------------------------------------------
  // Section: Lifecycle
  // ---------------------------------------------------------------------

  @Override
  public boolean stop() throws Throwable {
    // The public stop always waits for a job that is still starting.
    return stop(true);
  }

  @SuppressWarnings("boxing")
  private boolean stop(boolean p_wait) throws Throwable {
    // Non-waiting calls return false while STARTING, which the polling loop below uses to retry.
    switch (m_handler_state.getState()) {
    case STARTING :
      if (p_wait) {
        // wait up to 30 seconds for the transcoder to leave the starting state
        for (int i = 0;i < 30;i += 5) {
          // Six passes (i = 0, 5, …, 25) of 5 s each. A retry returns true as soon as the state
          // has left STARTING: RUNNING is stopped and any other state counts as already stopped.
          Thread.sleep( 5000L );
          if (stop(false))
            return true;
        } // for
        return false;
      }
      return false;
    case RUNNING :
      // Mirrors setAsCompleted but writes stop.date instead of end.date and no completed key, so a
      // reload does not treat the job as completed.
      m_data_end = System.currentTimeMillis();
      m_handler_state.setState(pStateHandler.STATE.STOPPING);
      m_flag_done = true;
      final pFilePersistentProperties m_data_props = pFilePersistentProperties.open(new File(m_data_output, "transcoder.cfg")); //$NON-NLS-1$
      try {
        m_data_props.setProperty(PROP_STOP_DATE, pString.toString(m_data_end));
        m_data_props.setProperty(PROP_DURATION_MS, pString.toString(m_data_end - m_data_start));
        // The default stopImpl moves to STOPPED and then FAILED, so a stopped job reports failed()
        // unless a subclass overrides the hook.
        stopImpl(m_data_props);
      } finally {
        m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
        pFilePersistentProperties.close(m_data_props);
      } // finally
      return true;
    // Every other state counts as already stopped and needs no action.
    default :
      return true;
    } // switch
  }

  /**
   * This method is called whenever {@link #stop()} stops a running transcoder.
   * In any case, you should stop all processing, and make sure all resources are cleaned up.
   * @param p_props the transcoder configuration properties
   */
  protected void stopImpl(pProperties p_props) {
    // Subclasses that override this should still release their resources, because stop relies on
    // the hook for all cleanup.
    m_handler_state.setState(pStateHandler.STATE.STOPPED);
    setAsFailed();
  }

  @SuppressWarnings("boxing")
  @Override
  public void start() throws Throwable {
    // Only a transcoder the handler lets move from CREATED to STARTING proceeds; when the
    // transition is refused, start returns without doing anything.
    if (!m_handler_state.setState(pStateHandler.STATE.CREATED, pStateHandler.STATE.STARTING))
      return;
    if (completed())
      return;
    setStatus("Starting..."); //$NON-NLS-1$
    final String i_path = getInputFile().getAbsolutePath();
    final pFilePersistentProperties m_data_props = pFilePersistentProperties.open(new File(m_data_output, "transcoder.cfg")); //$NON-NLS-1$
    try {
      if (pStaticTraceImpl.isInfoEnabled())
        pStaticTraceImpl.info(TRACE_PREFIX, "Transcoding ", i_path, ": Starting..."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // Autosave is off while the keys are gathered and switched back on in the finally block
      // before close.
      m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);
      
      // The document's "metadata.length.total" value is parsed in base 10 with -1 as fallback. A
      // positive value is stored verbatim; otherwise the metadata duration is used, or the literal
      // "null" is stored and 0 is passed on.
      final String i_duration_total = pString.valueOf(m_data_doc instanceof pHasValues ? ((pHasValues)m_data_doc).getValue("metadata.length.total") : null , null);
      long i_duration_total_ms = pLongUtil.parseLong(i_duration_total, 10, -1L);
      if (i_duration_total_ms > 0L) {
        m_data_props.setProperty("metadata.length", i_duration_total);
      } else {
        final pDuration i_duration = getDuration();
        m_data_props.setProperty("metadata.length", i_duration != null ? pString.toString(i_duration.getMilliseconds()) : "null");
        i_duration_total_ms = i_duration != null ? i_duration.getMilliseconds() : 0L;
      }
      
      final Dimension i_dimension = m_data_doc instanceof pHasMetadata ? ((pHasMetadata)m_data_doc).getMetadata().getDimension() : null;
      if (i_dimension != null) {
        // The dimension key is written only when the metadata knows the size.
        m_data_props.setProperty("metadata.dimension", Objects.toString(i_dimension, null));
      }

      // The start time is assigned and stored in one expression, right before startImpl, so the
      // durations recorded later measure from here.
      m_data_props.setProperty(PROP_START_DATE, pString.toString(m_data_start = System.currentTimeMillis()));
      
      if (pStaticTraceImpl.isInfoEnabled()) pStaticTraceImpl.info(TRACE_PREFIX, "Transcoding ", i_path, ": Starting... Done."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      // startImpl runs while the state is still STARTING, which is what makes stop() poll; only
      // after it returns normally does the state move to RUNNING.
      startImpl( m_data_props, i_duration_total_ms, i_dimension );
      m_handler_state.setState(pStateHandler.STATE.STARTING, pStateHandler.STATE.RUNNING);
    } catch (final Throwable ex) {
      setAsFailed();
      if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error(TRACE_PREFIX, "Transcoding ", i_path, ": Failure", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      m_data_props.setProperty("exception.start", pThrowableUtil.stackTrace(ex)); //$NON-NLS-1$
      m_handler_state.setState(pStateHandler.STATE.FAILED);
      throw ex;
    } finally {
      m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
      pFilePersistentProperties.close(m_data_props);
    } // finally
  }

  /**
   * Receives the still-open config, the total length in ms (0 when unknown) and the dimension
   * (null when unknown).
   */
  protected abstract void startImpl(pProperties p_props, long i_duration_total_ms, Dimension i_dimension) throws Throwable;

  // ---------------------------------------------------------------------
  // Section: Generic media support
  // ---------------------------------------------------------------------

  @Override
  public boolean delete() {
    // The deleted flag is set only when the manager reports that the folder was removed.
    if (pTranscoderManager.delete(getOutputFolder(), true)) {
      m_flag_deleted = true;
      return true;
    } else {
      return false;
    } // if
  }
  
  @Override
  public void addChangeListener(ChangeListener p_listener) { m_handler_state.addChangeListener(p_listener); }
  
  @Override
  public void removeChangeListener(ChangeListener p_listener) { m_handler_state.removeChangeListener(p_listener); }

  @Override
  public double size_2() {
    // Reports 0 while running. Otherwise it sums the lengths of the folder's direct entries (not
    // recursive) plus the folder's own length, e.g. files of 100 and 250 bytes give 350 plus the
    // folder entry; a missing folder lists null and adds only the folder length.
    switch (m_handler_state.getState()) {
    case RUNNING : return 0.0d;
    default      : double i_total = 0.0d;
                   final File i_folder = getOutputFolder();
                   final String[] i_files = i_folder.list();
                   if (i_files != null) {
                     for (String i_file : i_files){
                       i_total += new File(i_folder, i_file).length();
                     }
                   }
                   return i_total + i_folder.length();
    } // switch
  }

  // ---------------------------------------------------------------------
  // Section: Generic status handling for controller feedback
  // ---------------------------------------------------------------------

  /**
   * Gets the status of this media transcoder in an object.
   * 
   * @return the status of the transcoder, eg. as string like &quot;Transcoding movies...&quot;
   * @see #getState()
   */
  public Object getStatus() { return m_status; }

  /**
   * Set status of this media transcoder. The status also notifies related change listeners with property <code>"notify.status"</code>.
   * 
   * @param p_status the status of the transcoder, eg. as string like &quot;Transcoding movies...&quot;
   */
  protected void setStatus(Object p_status) {
    Object i_old = m_status;
    m_status = p_status;
    // Fires when either value is null or the two differ, so two nulls in a row still fire, while
    // repeating "" does not.
    if (i_old==null || p_status ==null || !i_old.equals(p_status)) {
      firePropertyChange("notify.status", i_old, p_status); //$NON-NLS-1$
      m_handler_state.fireStateChange();
    } // if
  } // setStatus
  
  // ---------------------------------------------------------------------
  // Section: Timers
  // ---------------------------------------------------------------------

  protected void writeTimers(final Properties i_props, final long[] i_times) {
    // i_times holds start/end pairs and i steps by 2 and indexes the key arrays directly, so {a,
    // b, c, d} writes "00.start"=a, "00.end"=b, "02.start"=c, "02.end"=d. The length must be even
    // and at most 16.
    for (int i = 0;i < i_times.length;i+= 2) {
      i_props.setProperty( START_TIME[ i ], pString.toString( i_times[ i ] ) );
      i_props.setProperty( END_TIME[ i ], pString.toString( i_times[ i + 1 ] ) );
    } // for
  }

  // ---------------------------------------------------------------------
  // Section: Object Code
  // ---------------------------------------------------------------------

  public String toLongString() {
    final pBaseStringBuilder i_result = new pBaseStringBuilder();
    i_result.append( "Media Transcoder:" ); //$NON-NLS-1$
    i_result.append( "\n\tfile: " ); //$NON-NLS-1$
    i_result.append( getInputFile().getAbsolutePath() );
    i_result.append( "\n\turi: " ); //$NON-NLS-1$
    i_result.append( getURI() );
    i_result.append( "\noutput: " ); //$NON-NLS-1$
    i_result.append( getOutputFolder().getAbsolutePath() );
    i_result.append( "\nstate: " ); //$NON-NLS-1$
    i_result.append( getState() );
    i_result.append( "\nstatus: " ); //$NON-NLS-1$
    i_result.append( getStatus() );
    i_result.append( "\n\tcompleted: " ); //$NON-NLS-1$
    i_result.append( completed() );
    // Dates are shown only when recorded, i.e. above 0.
    if (m_data_start > 0L) {
      i_result.append( "\n\tstart: " ); //$NON-NLS-1$
      i_result.append( pDateUtil.getThreadLocal(m_data_start) );
    }
    if (m_data_end > 0L) {
      i_result.append( "\n\tend: " ); //$NON-NLS-1$
      i_result.append( pDateUtil.getThreadLocal(m_data_end) );
    } // if
    return i_result.toString();
  }
  
  @Override
  public String toJSONString() {
    // The JSON members are produced by append, so both outputs stay in line.
    final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
    append(i_result);
    return i_result.toJSONString();
  }
  
  @SuppressWarnings("boxing")
  @Override
  public void append(pJSONObjectBuilder p_builder) {
    // Status, start, end, the nested "doc" object (with library_id only when the document has a
    // library) and "ms" are added only when present.
    p_builder .addMember("id", getID());
    p_builder .addFilepathMember("filepath", getInputFile());
    p_builder .addMember("state", getState());
    final String s = pString.valueOf(getStatus(), null);
    if (pString.isValid(s)) {
      p_builder .addMember("status", s);
    }
    if (m_data_start > 0L) {
      p_builder.addDateMember("start", m_data_start);
    }
    if (m_data_end > 0L) {
      p_builder.addDateMember("end", m_data_end);
    }
    final Object i_obj = getDocument();
    if (i_obj instanceof pMediaLibrary.pMediaDocument) {
      p_builder.addObject("doc");
      p_builder.addMember("id", ((pMediaLibrary.pMediaDocument)i_obj).getID());
      p_builder.addMember("lid", ((pMediaLibrary.pMediaDocument)i_obj).getListID());
      if (((pMediaLibrary.pMediaDocument)i_obj).getMediaLibrary() != null) {
        p_builder.addMember("library_id", ((pMediaLibrary.pMediaDocument)i_obj).getMediaLibrary().getID());
      }
      p_builder.closeObject();
    }
    
    final pDuration i_duration = getDuration();
    if (i_duration != null) {
      p_builder.addMember("ms", i_duration.getMilliseconds());
    }
  }

}
