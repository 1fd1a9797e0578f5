/*
 * Base for transcoders that keep their progress in a transcoder.cfg file inside their output
 * folder, so a transcoder built over an existing folder reloads its URI, input file, times and
 * completion flag instead of starting over. A pStateHandler tracks the lifecycle: start moves
 * CREATED through STARTING to RUNNING and hands off to the subclass's startImpl, while stop,
 * setAsCompleted and setAsFailed lead to STOPPING, STOPPED, COMPLETED or FAILED. Each write opens
 * the cfg, sets values, then re-enables autosave and closes it in a finally block. Status and
 * state changes reach listeners through the state handler, and toLongString and append expose the
 * same fields as text and JSON.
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
import tv.selridor.ptools.util.pLongProperty;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pURIUtil;

/**
 * Subclasses must supply startImpl and may override stopImpl and setAsCompletedImpl; the rest is
 * shared bookkeeping around those hooks.
 */
public abstract class pDefaultMediaTranscoder
        extends pChangeSupportHost
        implements pString.pHasLongString, pMediaTranscoder, pString.pHasJSONString {
    // ===========================================================================
    // =======================     Constants and definitions
    // ===========================================================================
    public static final String TRACE_PREFIX = "Transcoder";
    /**
     * Keys written to transcoder.cfg; loadExistingProperties switches on these same strings, so
     * renaming one stops existing cfg files from being read back for that field.
     */
    private static final String PROP_NAME_COMPLETED = "completed";
    private static final String PROP_NAME_CLASS = "class";
    private static final String PROP_NAME_STOP_DATE = "stop.date";
    private static final String PROP_NAME_END_DATE = "end.date";
    private static final String PROP_NAME_START_DATA = "start.data";
    private static final String PROP_NAME_DURATION = "duration";
    private static final String PROP_NAME_URI = "uri";
    // ===========================================================================
    // =======================     Constants
    // ===========================================================================
    protected static final pProperty PROP_CLASSNAME = new pProperty(PROP_NAME_CLASS, null);
    /**
     * Typed wrappers over the key names above, used both to write values and, in
     * loadExistingProperties, to parse them back.
     */
    protected static final pBooleanProperty PROP_COMPLETED =
            new pBooleanProperty(PROP_NAME_COMPLETED, false);
    protected static final pLongProperty PROP_START_DATE = new pLongProperty(PROP_NAME_START_DATA,
            0L);
    protected static final pLongProperty PROP_END_DATE = new pLongProperty(PROP_NAME_END_DATE, 0L);
    protected static final pLongProperty PROP_STOP_DATE = new pLongProperty(PROP_NAME_STOP_DATE,
            0L);
    protected static final pLongProperty PROP_DURATION_MS = new pLongProperty(PROP_NAME_DURATION,
            0L);
    protected static final pProperty PROP_URI = new pProperty(PROP_NAME_URI, null);
    // ===========================================================================
    // =======================     Attributes
    // ===========================================================================
    private File m_data_input;
    private File m_data_output;
    private Object m_data_doc;
    /**
     * Lifecycle state shared by start, stop and the completion paths; it also holds the listeners
     * registered through addChangeListener.
     */
    private pStateHandler m_handler_state = new pStateHandler(this, "Video Transcoder");
    /**
     * Set by stop as well as by setAsCompleted, so completed() is true after either.
     */
    private boolean m_flag_done = false;
    /**
     * Epoch milliseconds; 0 means not started, which toLongString and append use to leave the
     * start time out.
     */
    private long m_data_start = 0L;
    /**
     * Stays -1 until stop or completion records a time or a loaded end.date replaces it; only
     * positive values are shown.
     */
    private long m_data_end = -1L;
    private pURIAndQueryParameters m_uri;
    private pTranscoderManager m_data_manager;
    /**
     * Free-form progress value; changing it through setStatus is what notifies listeners.
     */
    private Object m_status;
    /**
     * Timer keys 00.start to 15.start and 00.end to 15.end, filled by the static block below and
     * used by writeTimers.
     */
    protected static final String[] START_TIME = new String[16];
    protected static final String[] END_TIME = new String[16];
    /**
     * Raw "output" value read from an existing cfg; nothing here writes it, so it stays null for a
     * transcoder created in this run.
     */
    private String m_data_output_str;

    // ===========================================================================
    // =======================     Constructors
    // ===========================================================================
    protected pDefaultMediaTranscoder(String p_id, pTranscoderManager p_manager, File p_output,
            File p_input, pQueryParameters p_params) throws Exception {
        super(p_id);
        m_data_manager = p_manager;
        m_data_output = p_output;
        // A missing output folder marks a new job: the class, canonical URI and id are recorded so
        // a later load can rebuild it. An existing folder means the cfg is read back instead, and
        // the input file then comes from the stored URI.
        if (!m_data_output.exists()) {
            pFilePersistentProperties m_data_props =
                    pFilePersistentProperties.open(new File(m_data_output, "transcoder.cfg"));
            try {
                m_uri = pVideoTranscoder_HLS.createURI(p_manager, p_input, p_params);
                m_data_props.setProperty(PROP_CLASSNAME, this.getClass().getName());
                m_data_props.setProperty(PROP_URI, m_uri.canonicalize());
                m_data_props.setProperty("id", p_id);
                m_data_input = p_input;
                m_flag_done = false;
            } finally {
                // Runs even when createURI throws, so the cfg is closed on every path.
                m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
                pFilePersistentProperties.close(m_data_props);
            }
        } else {
            loadExistingProperties();
        }
    }

    // ===========================================================================
    // =======================     Methods
    // ===========================================================================
    private void loadExistingProperties() throws Exception {
        // Properties subclass whose put copies each recognised key into a field and returns null
        // without storing anything, so the map itself stays empty. Keys such as id, class,
        // stop.date and duration are dropped. The fields are filled only as a side effect of
        // entries being put into i_props.
        Properties i_props = new Properties() {
            private static final long serialVersionUID = -1796717817449724736L;

            @Override
            public Object put(Object p_key, Object p_value) {
                switch (p_key.toString()) {
                    case PROP_NAME_COMPLETED:
                        m_flag_done = PROP_COMPLETED.getBoolean(p_value.toString());
                        // A saved completed=true puts the handler straight into COMPLETED, so the
                        // restored job reports completed and start's completed() check keeps it
                        // from running again.
                        if (m_flag_done) {
                            m_handler_state.setState(pStateHandler.STATE.COMPLETED);
                        }
                        break;
                    case PROP_NAME_START_DATA:
                        m_data_start = PROP_START_DATE.getLong(p_value.toString());
                        break;
                    case PROP_NAME_END_DATE:
                        m_data_end = PROP_END_DATE.getLong(p_value.toString());
                        break;
                    case "output":
                        m_data_output_str = p_value.toString();
                        break;
                    case PROP_NAME_URI:
                        // The input file is derived from the saved URI; if that conversion fails
                        // only a warning is logged and m_data_input stays unset.
                        m_uri = new pURIAndQueryParameters(p_value.toString());
                        try {
                            m_data_input = pURIUtil.getFile(new URI(m_uri.toString()));
                        } catch (Exception ex) {
                            if (pStaticTraceImpl.isWarningEnabled()) {
                                pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to create input file from uri: ", m_uri.toString());
                            }
                        }
                        break;
                }
                return null;
            }
        };
        pPropertiesUtil.load(i_props, new File(m_data_output, "transcoder.cfg"));
    }

    /**
     * Returns the "output" value loaded from an existing cfg, or p_default when it fails
     * pString.isValid. A transcoder created in this run always gets the default.
     */
    public String getOutputProp(String p_default) {
        return pString.isValid(m_data_output_str) ? m_data_output_str : p_default;
    }

    @Override
    public pTranscoderManager getManager() {
        return m_data_manager;
    }

    public File getInputFile() {
        return m_data_input;
    }

    @Override
    public boolean completed() {
        return m_flag_done;
    }

    @Override
    public pURIAndQueryParameters getURI() {
        return m_uri;
    }

    @Override
    public File getOutputFolder() {
        return m_data_output;
    }

    @Override
    public Object getDocument() {
        return m_data_doc;
    }

    @Override
    public void setDocument(Object p_doc) {
        m_data_doc = p_doc;
    }

    public pStateHandler.STATE getState() {
        return m_handler_state.getState();
    }

    /**
     * Opens the cfg and lets the protected overload write the completion fields. Autosave is
     * re-enabled and the cfg closed even when the overload or a subclass hook throws.
     */
    public final void setAsCompleted(Object p_data) throws Throwable {
        pFilePersistentProperties m_data_props =
                pFilePersistentProperties.open(new File(m_data_output, "transcoder.cfg"));
        try {
            setAsCompleted(m_data_props, p_data);
        } finally {
            m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
            pFilePersistentProperties.close(m_data_props);
        }
    }

    /**
     * Order matters: end time, STOPPING, done flag and cleared status come first; then end date,
     * duration and completed flag are set on p_props; then the subclass hook runs; only then
     * STOPPED and COMPLETED. Listeners therefore see COMPLETED after every value is in place.
     * Duration is end minus start, e.g. start 1000 and end 61000 give 60000 ms.
     */
    protected final void setAsCompleted(pProperties p_props, Object p_data) throws Throwable {
        m_data_end = System.currentTimeMillis();
        m_handler_state.setState(pStateHandler.STATE.STOPPING);
        m_flag_done = true;
        // Setting "" rather than null still fires a status change whenever the old status differs.
        setStatus("");
        p_props.setProperty(PROP_END_DATE, pString.toString(m_data_end));
        p_props.setProperty(PROP_DURATION_MS, pString.toString(m_data_end - m_data_start));
        p_props.setProperty(PROP_COMPLETED, "true");
        setAsCompletedImpl(p_props, p_data);
        m_handler_state.setState(pStateHandler.STATE.STOPPED);
        m_handler_state.setState(pStateHandler.STATE.COMPLETED);
    }

    /**
     * Hook run while p_props is still open and the state is STOPPING, so subclasses can add their
     * own keys to the same cfg.
     */
    protected void setAsCompletedImpl(pProperties p_props, Object p_data) {
        // do nothing as default
    }

    protected void setAsFailed() {
        m_handler_state.setState(pStateHandler.STATE.FAILED);
    }

    @Override
    public boolean failed() {
        // Only the FAILED state counts. COMPLETED, or a stopped job that stopImpl did not mark
        // failed, returns false.
        switch (m_handler_state.getState()) {
            case FAILED:
            return true;
            default:
            return false;
        }
    }

    /**
     * Null unless the attached document implements pHasMetadata; start persists this value as
     * metadata.length.
     */
    public pDuration getDuration() {
        return m_data_doc instanceof pHasMetadata ? ((pHasMetadata) m_data_doc).getMetadata().getDuration() : null;
    }

    @Override
    public void stop() throws Throwable {
        // Only a RUNNING transcoder is stopped; in any other state the call does nothing and
        // writes nothing.
        switch (m_handler_state.getState()) {
            case RUNNING:
            m_data_end = System.currentTimeMillis();
            m_handler_state.setState(pStateHandler.STATE.STOPPING);
            m_flag_done = true;
            pFilePersistentProperties m_data_props =
                    pFilePersistentProperties.open(new File(m_data_output, "transcoder.cfg"));
            try {
                // A stop writes stop.date, not end.date, so a later load does not restore this end
                // time.
                m_data_props.setProperty(PROP_STOP_DATE, pString.toString(m_data_end));
                m_data_props.setProperty(PROP_DURATION_MS, pString.toString(m_data_end - m_data_start));
                stopImpl(m_data_props);
            } finally {
                m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
                pFilePersistentProperties.close(m_data_props);
            }
            break;
            default:
        }
    }

    /**
     * By default a stop counts as a failure: STOPPED and then FAILED, so failed() becomes true.
     * Overrides run with the cfg still open.
     */
    protected void stopImpl(pProperties p_props) {
        m_handler_state.setState(pStateHandler.STATE.STOPPED);
        setAsFailed();
    }

    @Override
    public void start() throws Throwable {
        // Proceeds only if the state handler accepts the change from CREATED to STARTING;
        // otherwise start returns without writing anything.
        if (!m_handler_state.setState(pStateHandler.STATE.CREATED, pStateHandler.STATE.STARTING)) {
            return;
        }
        // A job loaded as completed is not run again.
        if (completed()) {
            return;
        }
        setStatus("Starting...");
        String i_path = getInputFile().getAbsolutePath();
        pFilePersistentProperties m_data_props =
                pFilePersistentProperties.open(new File(m_data_output, "transcoder.cfg"));
        try {
            if (pStaticTraceImpl.isInfoEnabled()) {
		pStaticTraceImpl.info(TRACE_PREFIX, "Transcoding ", i_path, ": Starting...");
	    }
            // Autosave stays off while the metadata and start fields are written and is switched
            // back on in finally, before close.
            m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);
            pDuration i_duration = getDuration();
            // Length is the document's duration in milliseconds, or the literal string "null" when
            // no duration is known.
            m_data_props.setProperty("metadata.length",
                    i_duration != null ? pString.toString(i_duration.getMilliseconds())
                            : "null");
            Dimension i_dimension = m_data_doc instanceof pHasMetadata ? ((pHasMetadata)m_data_doc).getMetadata().getDimension() : null;
            if (i_dimension != null) {
                m_data_props.setProperty("metadata.dimension", Objects.toString(i_dimension, null));
            }
            // Start time is assigned to the field and persisted in one step; later duration values
            // subtract it.
            m_data_props.setProperty(PROP_START_DATE, pString.toString(m_data_start = System.currentTimeMillis()));
            if (pStaticTraceImpl.isInfoEnabled()) {
		pStaticTraceImpl.info(TRACE_PREFIX, "Transcoding ", i_path, ": Starting... Done.");
	    }
            // RUNNING is set before startImpl, so stop can act during it and size() reports 0
            // meanwhile.
            m_handler_state.setState(pStateHandler.STATE.RUNNING);
            startImpl(m_data_props, i_duration, i_dimension);
        } catch (Throwable ex) {
            setAsFailed();
            if (pStaticTraceImpl.isErrorEnabled()) {
		pStaticTraceImpl.error(TRACE_PREFIX, "Transcoding ", i_path, ": Failure", ex);
	    }
            m_data_props.setProperty("exception.start", pThrowableUtil.stackTrace(ex));
            m_handler_state.setState(pStateHandler.STATE.FAILED);
            throw ex;
        } finally {
            m_data_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
            pFilePersistentProperties.close(m_data_props);
        }
    }

    // ===========================================================================
    // =======================     Abstract Methods
    // ===========================================================================
    protected abstract void startImpl(pProperties p_props, pDuration p_duration, Dimension p_dimension) throws Throwable;

    // ===========================================================================
    // =======================     Interface Methods
    // ===========================================================================
    @Override
    public boolean delete() {
        // Deletes through pTranscoderManager on the output folder, which also holds the cfg.
        return pTranscoderManager.delete(getOutputFolder(),true);
    }

    @Override
    public void addChangeListener(ChangeListener p_listener) {
        // Listeners register on the state handler, so they hear state changes and, through
        // setStatus, status changes too.
        m_handler_state.addChangeListener(p_listener);
    }

    @Override
    public void removeChangeListener(ChangeListener p_listener) {
        m_handler_state.removeChangeListener(p_listener);
    }

    @Override
    public double size() {
        // While RUNNING the size is reported as 0 instead of measuring files still being written.
        // Otherwise it sums the lengths of the folder's direct children plus File.length of the
        // folder itself. Subfolders are not descended into, and a missing folder makes listFiles
        // return null, so only the folder's own length counts.
        switch (m_handler_state.getState()) {
            case RUNNING:
                return 0;
            default:
                double i_total = 0;
                File[] i_files = getOutputFolder().listFiles();
                if (i_files != null) {
                    for (File i_file : i_files) {
                        i_total += i_file.length();
                    }
                }
                return i_total + getOutputFolder().length();
        }
    }
    
    public Object getStatus() {
        return m_status;
    }
    
    protected void setStatus(Object p_status) {
        Object i_old = m_status;
        m_status = p_status;
        // Fires only on an actual change, but if either side is null it fires anyway, including
        // null to null.
        if (i_old == null || p_status == null || !i_old.equals(p_status)) {
            firePropertyChange("notify.status", i_old, p_status);
            // Also fires a state change, so listeners on the state handler pick up the new status.
            m_handler_state.fireStateChange();
        }
    }
    
    static {
        // Builds zero-padded keys: index 3 gives "03.start" and index 12 gives "12.start".
        for (int i = 0; i < START_TIME.length; i++) {
            START_TIME[i] = (i < 10 ? "0" : "") + i + ".start";
        }
        for (int i = 0; i < END_TIME.length; i++) {
            END_TIME[i] = (i < 10 ? "0" : "") + i + ".end";
        }
    }

    /**
     * i_times holds start/end pairs, and the pair at index i uses START_TIME[i] and END_TIME[i],
     * so keys advance in steps of two. For example, {a,b,c,d} writes 00.start=a, 00.end=b,
     * 02.start=c, 02.end=d. The length must be even and at most 16, or an index goes out of
     * bounds.
     */
    protected void writeTimers(Properties i_props, long[] i_times) {
        for (int i = 0; i < i_times.length; i = i + 2) {
            i_props.setProperty(START_TIME[i], pString.toString(i_times[i]));
            i_props.setProperty(END_TIME[i], pString.toString(i_times[i + 1]));
        }
    }

    @Override
    public String toLongString() {
        StringBuilder i_result = new StringBuilder();
        i_result.append("Media Transcoder:");
        i_result.append("\n\tfile: ");
        i_result.append(getInputFile().getAbsolutePath());
	i_result.append("\n\turi: ");
	i_result.append(getURI());
        i_result.append("\noutput: ");
        i_result.append(getOutputFolder().getAbsolutePath());
        i_result.append("\nstate: ");
        i_result.append(getState());
        i_result.append("\nstatus: ");
        i_result.append(getStatus());
        i_result.append("\n\tcompleted: ");
        i_result.append(completed());
        // Start and end appear only once positive, so an unstarted job shows neither and the
        // initial -1 end stays hidden.
        if (m_data_start > 0) {
            i_result.append("\n\tstart: ");
            i_result.append(pDateUtil.getThreadLocalDate(m_data_start));
        }
        if (m_data_end > 0) {
            i_result.append("\n\tend: ");
            i_result.append(pDateUtil.getThreadLocalDate(m_data_end));
        }
        return i_result.toString();
    }

    @Override
    public String toJSONString() {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }

    @Override
    public void append(pJSONObjectBuilder p_builder) {
        p_builder.addMember("id", this.getID());
	p_builder.addFilepathMember("filepath", getInputFile());
	p_builder.addMember("file", getInputFile().getName());
	p_builder.addMember("uri", getURI());
        p_builder.addFilepathMember("outputpath", getOutputFolder().getAbsolutePath());
        p_builder.addMember("output", getOutputFolder().getName());
        p_builder.addMember("state", getState());
        p_builder.addMember("status", getStatus());
        p_builder.addMember("completed", completed());
        // Same positivity test as toLongString, applied to the JSON date members.
        if (m_data_start > 0) {
            p_builder.addDateMember("start", m_data_start);
        }
        if (m_data_end > 0) {
            p_builder.addDateMember("end", m_data_end);
        }
        Object i_obj = getDocument();
        // A nested doc object is added only for media library documents, and library_id only when
        // that document has a library.
        if (i_obj instanceof pMediaLibrary.pMediaDocument) {
            p_builder.addObject("doc");
            p_builder.addMember("id", ((pMediaLibrary.pMediaDocument)i_obj).getID());
            p_builder.addMember("lid",((pMediaLibrary.pMediaDocument)i_obj).getListID());
            if (((pMediaLibrary.pMediaDocument)i_obj).getMediaLibrary() != null) {
                p_builder.addMember("library_id",((pMediaLibrary.pMediaDocument)i_obj).getMediaLibrary().getID());
            }
            p_builder.closeObject();
        }
    }

}
