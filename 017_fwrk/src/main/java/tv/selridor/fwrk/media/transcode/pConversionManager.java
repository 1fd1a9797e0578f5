/*
 * Runs media jobs through ffmpeg on a shared four-thread pool: single-file conversion, multi-file
 * concatenation, per-file batch conversion and a stream-copy faststart remux. Each public entry
 * point checks its inputs, builds a pRequest, and under a lock on m_index either returns the ID of
 * an identical request still running or registers a fresh UUID. It then submits a pRunnable whose
 * run() takes file locks, builds the ffmpeg arguments and reports failures as
 * pDesktopExecutionException. Callers keep the returned ID and poll isCompleted or
 * getConversionEndRunnable with it. Conversions that use a progress server first start it lazily
 * with start(), and ffmpeg posts its progress to it.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.document.file.pAudioFileDocumentType;
import tv.selridor.fwrk.document.file.pWebImageFileDocumentType;
import tv.selridor.fwrk.img.pSanselanClient;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.util.pMetadataUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.concurrent.util.pThreadPoolExecutor;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.event.pDefaultErrorEvent;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPPayloadHandler;
import tv.selridor.ptools.net.http.server.pHTTPServer;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.pHasStatus;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pUUIDUtil;
import tv.selridor.swing.util.pSwingObject;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Used through the singleton from getDefaultInstance; the constructor is private and the static
 * block creates DEFAULT only after the exec options are filled.
 */
public class pConversionManager extends pFrameworkObject {
  public static final String TRACE_PREFIX = "ConversionManager";

  /**
   * Key under which each job stores its own ID on a caller's pSwingObject callback before running
   * it, so the callback can tell which conversion finished; the static block builds it from the
   * class's toString() plus ".id".
   */
  public static final String RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME;
  /**
   * Key under which convertImplNoLock stores the full ffmpeg argument array on a pSwingObject
   * callback.
   */
  public static final String RUNNABLE_TO_RUNNABLE_CONVERSION_ARGS_PROPNAME;

  /**
   * Identity of a job as an ordered list of input files and an ordered list of output files;
   * equals and hashCode make it the value side of the m_index map, so a second identical request
   * can find the running one.
   */
  public static class pRequest {
    private ArrayList<File> m_data_infiles = new ArrayList<File>();
    private ArrayList<File> m_data_outfiles = new ArrayList<File>();
    /**
     * Cached hash, where -1 means not yet computed; each add resets it. A computed hash that is
     * negative is not kept and gets recomputed on each call.
     */
    private int m_data_hashcode = -1;
    /**
     * When false, as optimize passes, the checks that keep input and output lists apart are
     * skipped.
     */
    private boolean m_flag_check_output = true;

    public pRequest(File p_in, File p_out) {
      this.addInputFile(p_in);
      this.addOutputFile(p_out);
    }

    public pRequest(File p_in, File p_out, boolean p_check_output) {
      m_flag_check_output = p_check_output;
      this.addInputFile(p_in);
      this.addOutputFile(p_out);
    }

    /**
     * Each element must be a pFileUtil.pFileContainer; the cast throws ClassCastException
     * otherwise, and callers run checkInputMetadata first.
     */
    public pRequest(List<pMetadata> p_in, File p_out) {
      int i_len = p_in.size();
      for (int i = 0; i < i_len; i++) this.addInputFile(((pFileUtil.pFileContainer) p_in.get(i)).getFile());
      this.addOutputFile(p_out);
    }

    public pRequest(List<pMetadata> p_in, List<File> p_out) {
      int i_len = p_in.size();
      for (int i = 0; i < i_len; i++) this.addInputFile(((pFileUtil.pFileContainer) p_in.get(i)).getFile());
      int i_olen = p_out.size();
      for (int i = 0; i < i_olen; i++) this.addOutputFile(p_out.get(i));
    }

    /**
     * Needs at least one input, and either one output or as many outputs as inputs. The overlap
     * checks run only when a list has more than one file, so a single in-place pair such as a.mp4
     * to a.mp4 passes; convertImplNoLock handles that case through a temporary output.
     */
    public void check() throws IllegalStateException {
      int in = this.inputFileSize();
      if (in < 1) throw new IllegalStateException("No input file");
      if (m_flag_check_output && (m_data_outfiles.size() > 1 || m_data_infiles.size() > 1)) {
        for (int i = 0; i < in; i++) if (m_data_outfiles.contains(m_data_infiles.get(i))) {
          throw new IllegalStateException("Input file cannot be output file as well: " + m_data_infiles.get(i).getName());
        }
      }

      int on = this.outputFileSize();
      if (on < 1) throw new IllegalStateException("No output file");
      if (on != 1 && on != in) throw new IllegalStateException("Output file list is invalid");
      if (m_flag_check_output && (m_data_outfiles.size() > 1 || m_data_infiles.size() > 1)) {
        for (int i = 0; i < on; i++) if (m_data_infiles.contains(m_data_outfiles.get(i))) {
          throw new IllegalStateException("Output file cannot be input file as well: " + m_data_outfiles.get(i).getName());
        }
      }
    }

    /**
     * Duplicates in a list are rejected outright, so positions in the input and output lists pair
     * up one to one.
     */
    public void addInputFile(File p_in) {
      if (m_data_infiles.contains(p_in)) throw new IllegalArgumentException("File is already in the input list: " + p_in.getName());
      if (m_flag_check_output && m_data_outfiles.contains(p_in)) throw new IllegalArgumentException("Input file cannot be output file as well: " + p_in.getName());
      m_data_infiles.add(p_in);
      m_data_hashcode = -1;
    }

    public void addOutputFile(File p_in) {
      if (m_data_outfiles.contains(p_in)) throw new IllegalArgumentException("File is already in the output list: " + p_in.getName());
      // The size test uses the lists before this file is added. A constructor adds the first input
      // while the outputs are still empty, and then adds the first output, so the first output may
      // equal the first input.
      if (m_flag_check_output && (m_data_outfiles.size() > 1 || m_data_infiles.size() > 1) && m_data_infiles.contains(p_in)) {
        throw new IllegalArgumentException("Output file cannot be input file as well: " + p_in.getName());
      }
      m_data_outfiles.add(p_in);
      m_data_hashcode = -1;
    }

    public int inputFileSize() {
      return m_data_infiles.size();
    }

    public File getInputFile(int n) {
      return m_data_infiles.get(n);
    }

    public int outputFileSize() {
      return m_data_outfiles.size();
    }

    public File getOutputFile(int n) {
      return m_data_outfiles.get(n);
    }

    /**
     * Hashes the absolute paths in order, with "|" between files and ">" between the input and
     * output sides. Order matters, matching equals, which compares the lists position by position.
     */
    public int hashCode() {
      if (m_data_hashcode < 0) {
        int h = 0;
        int in = this.inputFileSize();
        for (int i = 0; i < in; i++) {
          if (i > 0) h = pString.hashCode(h, "|");
          h = pString.hashCode(h, this.getInputFile(i).getAbsolutePath());
        }
        h = pString.hashCode(h, ">");
        int on = this.outputFileSize();
        for (int i = 0; i < on; i++) {
          if (i > 0) h = pString.hashCode(h, "|");
          h = pString.hashCode(h, this.getOutputFile(i).getAbsolutePath());
        }
        m_data_hashcode = h;
      }
      return m_data_hashcode;
    }

    public boolean equals(Object obj) {
      if (obj instanceof pRequest) {
        if (!pListUtil.equals(m_data_infiles, ((pRequest) obj).m_data_infiles)) return false;
        if (!pListUtil.equals(m_data_outfiles, ((pRequest) obj).m_data_outfiles)) return false;
        return true;
      }
      // A non-pRequest falls back to identity equality.
      return super.equals(obj);
    }
  }

  /**
   * Base for every job. It carries the job's ID and an Object[] of arguments, and optionally hooks
   * into the ffmpeg progress stream. Its status holds the latest progress text, exposed through
   * pHasStatus.
   */
  private abstract class pRunnable extends pSwingUtil.pRunnable implements pHasStatus {
    private pHTTPServer m_data_progress_server;
    private pHTTPPayloadHandler m_data_progress_handler;

    private Object m_data_status;

    public pRunnable(String p_id, Object[] p_data, pHTTPServer p_progress_server) {
      // A null or invalid ID is replaced by a random UUID. The public methods always pass the ID
      // they registered in m_index, so the executor ID and the index key match.
      super(pString.isValid(p_id) ? p_id : pUUIDUtil.toString(UUID.randomUUID()), p_data);
      m_data_progress_server = p_progress_server;
    }

    /**
     * Returns the ffmpeg "-progress <url>" pair, or null when no server is set. ffmpeg then sends
     * key=value progress lines to /transcode/progress/<id> on localhost, and the handler stores
     * each chunk as this job's status.
     */
    protected String[] prepareProgressServer() {
      if (m_data_progress_server != null) {
        m_data_progress_handler = new pHTTPPayloadHandler() {
          public void setEnabled(boolean p_set){}
          public boolean isEnabled() {
            return true;
          }
          public void handleBodyChunk(pHTTPMessage_Request p_request, byte[] p_chunk) throws Throwable {
            // One server serves every job, so each handler ignores bodies whose path does not end
            // in its own ID.
            if (!pString.equalsConcat(p_request.getPath(), "/transcode/progress/", pRunnable.this.getID())) return;
            String i_chunk = new String(p_chunk);
            pRunnable.this.setStatus(pPattern.replaceEOL(i_chunk, " "));
            // ffmpeg's last progress block contains "progress=end"; that line clears the status
            // and unregisters the handler.
            if (pStringList.listContains(i_chunk, "progress=end", "\n")) pRunnable.this.setAsCompleted();
          }
        };
        m_data_progress_server.addHandler(m_data_progress_handler);
        return new String[] {"-progress", pStringUtil.concat("http://localhost:", pString.toString(pHTTPServerUtil.getPort(m_data_progress_server)), "/transcode/progress/", this.getID())};
      }
      return null;
    }

    protected void setAsCompleted() throws Throwable {
      this.setStatus("");
      setAsCompletedImpl();
    }

    /**
     * The handler is removed on a separate thread rather than inside the server callback that
     * triggered it. The field is nulled only if it still refers to the handler being removed, so a
     * handler registered in the meantime stays referenced.
     */
    protected void setAsCompletedImpl() {
      final pHTTPPayloadHandler i_handler = m_data_progress_handler;
      new Thread() {
        public void run() {
          if (m_data_progress_server != null) {
            m_data_progress_server.removeHandler(i_handler);
            if (m_data_progress_handler == i_handler) m_data_progress_handler = null;
          }
        }
      }.start();
    }

    public Object getStatus() { return m_data_status; }

    private void setStatus(Object p_status) { m_data_status = p_status; }

    /**
     * Takes a read lock on the source and a write lock on the target, runs the conversion and
     * releases the locks in the finally block. An in-place conversion, where source equals target,
     * takes only the write lock.
     */
    protected void convertImpl(pMetadata p_infile, File p_target, Runnable p_runnable) throws pDesktop.pDesktopExecutionException {
      pConversionManager.checkInputMetadata(p_infile);
      File i_source = ((pFileUtil.pFileContainer) p_infile).getFile();
      pExternalProcessResult pr = null;
      pFileReadWriteLock.pReadLock i_ilock = i_source.equals(p_target) ? null : pFileReadWriteLock.getReadLock(i_source);
      pFileReadWriteLock.pWriteLock i_olock = pFileReadWriteLock.getWriteLock(p_target);
      try {
        pr = convertImplNoLock(p_infile, p_target, p_runnable, i_source);
      } catch (pDesktop.pDesktopExecutionException ex) {
        throw ex;
      } catch (Throwable ex) {
        throw handle(ex, i_source, p_target, pr);
      } finally {
        i_olock.unlock();
        if (i_ilock != null) i_ilock.unlock();
      }
    }

    /**
     * Sorts the job by whether each side is audio or a picture (web image types or .webp), picks
     * an argument builder, runs ffmpeg and then finishes up the output file. Mixing a picture with
     * audio or video is rejected before any process starts.
     */
    private pExternalProcessResult convertImplNoLock(pMetadata p_infile, File p_target, Runnable p_runnable, File i_source) throws IOException, pIOException, pFileNotFoundException, Throwable, pDesktop.pDesktopExecutionException {
      String[] i_args = null;
      boolean i_in_audio = pAudioFileDocumentType.getDefaultInstance().accept(i_source);
      boolean i_out_audio = pAudioFileDocumentType.getDefaultInstance().accept(p_target);
      boolean i_in_picture = pWebImageFileDocumentType.getDefaultInstance().accept(i_source) || pFilenameUtil.extensionMatches(i_source, ".webp");
      boolean i_out_picture = pWebImageFileDocumentType.getDefaultInstance().accept(p_target) || pFilenameUtil.extensionMatches(p_target, ".webp");
      File i_tmp = null;
      // For two pictures these args are set early, but when neither side counts as audio the chain
      // below reaches preparePictureToPictureArgs, whose args replace them.
      if (i_in_picture && i_out_picture) {
        i_args = new String[] {"-y", "-i", i_source.getAbsolutePath(), "-map_metadata", "0", p_target.getAbsolutePath()};
      } else if (i_in_picture) {
        throw new IllegalArgumentException("Unsupported Conversion (picture to video/audio)...");
      } else if (i_out_picture) {
        throw new IllegalArgumentException("Unsupported Conversion (video/audio to picture)...");
      }
      // Built once and passed to the chosen builder, which puts "-progress url" right after "-y".
      String[] i_pserver = this.prepareProgressServer();
      if (i_in_audio && i_out_audio) {
        i_args = prepareAudioToAudioArgs(p_infile, p_target, i_source, i_pserver);
      } else if (i_out_audio) {
        // MP3 output goes to a temporary .mp3 first; after ffmpeg finishes,
        // pAudioTranscoder_TrimmedMP3.trim writes the final target from it.
        if (pFilenameUtil.extensionMatches(p_target, "mp3")) {
          i_tmp = pFileUtil.createTempFile("mp3", ".mp3");
          i_args = prepareVideoToMP3Args(p_infile, i_tmp, i_source, i_pserver);
        } else {
          i_args = prepareVideoToAudioArgs(p_infile, p_target, i_source, i_pserver);
        }
      } else if (i_in_picture & i_out_picture) {
        i_args = preparePictureToPictureArgs(p_infile, p_target, i_source, i_pserver);
      } else {
        i_args = prepareVideoToVideoArgs(p_infile, p_target, i_source, i_pserver);
      }
      pUnix.createFileFolder(p_target);
      // The backup is taken only for in-place jobs whose metadata sets "backup" to true, before
      // ffmpeg writes anything.
      if (pMetadataUtil.getBoolean(p_infile, "backup", false) && p_target.equals(i_source)) {
        pMediaPlugin.backup(i_source);
      }
      pMetadataUtil.getBoolean(p_infile, "save-script", false);
      // The callback receives the job ID and the exact argument array before ffmpeg runs, so it
      // can read them when it runs on success.
      if (p_runnable != null && p_runnable instanceof pSwingObject) {
        ((pSwingObject) p_runnable).putValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, this.getID());
        ((pSwingObject) p_runnable).putValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ARGS_PROPNAME, i_args);
      }
      pExternalProcessResult pr;
      if (i_tmp != null) {
        // DESKTOP_SCREENSHOT_OPTIONS switches off the zero-return-code check in the executor, so a
        // failing ffmpeg comes back as a result and the return code test below turns it into an
        // exception.
        pr = pTranscoderManager.getDefaultInstance().execFFMpeg(i_args, pConversionManager.DESKTOP_SCREENSHOT_OPTIONS);
        pAudioTranscoder_TrimmedMP3.trim(i_tmp, p_target);
      } else if (i_in_picture && i_out_picture) {
        pr = pTranscoderManager.getDefaultInstance().execFFMpeg(i_args, pConversionManager.DESKTOP_SCREENSHOT_OPTIONS);
        // ffmpeg's output does not necessarily keep EXIF, so the EXIF block is copied from the
        // source image after the conversion.
        pSanselanClient.copyExifData(i_source, p_target);
      } else {
        pr = pTranscoderManager.getDefaultInstance().execFFMpeg(i_args, pConversionManager.DESKTOP_SCREENSHOT_OPTIONS);
      }
      // A non-zero ffmpeg exit goes through handle with a blank Exception, and the message comes
      // from ffmpeg's stderr lines.
      if (pr.getReturnCode() != 0) {
        throw handle(new Exception(), i_source, p_target, pr);
      } else {
        // Read before the move because, for an in-place job, the move below replaces the source
        // file and with it its timestamp.
        long i_lastmodified = i_source.lastModified();
        if (p_target.equals(i_source)) {
          // For in-place jobs the builders put a temporary file as the last argument; moving it
          // over the target completes the replacement.
          pFileUtil.move(new File(i_args[i_args.length - 1]), p_target);
        }
        // By default the target gets the source's modification time; metadata
        // "preserve-lastModified" set to false keeps the time of the new write instead.
        if (pMetadataUtil.getBoolean(p_infile, "preserve-lastModified", true)) p_target.setLastModified(i_lastmodified);
        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().copiedFrom(i_source, p_target);
        tv.selridor.fwrk.util.pFileUtil.getDefaultInstance().update(p_target);
        if (p_runnable != null) p_runnable.run();
      }
      return pr;
    }

    /**
     * Extracts audio from a video. "-q:a 0" asks for the best variable audio quality,
     * "-map_metadata 0:g" copies the input's global tags, and "-map a" keeps only audio streams.
     * Trimming uses the "start.ms", "end.ms" and "time.ms" metadata.
     */
    private String[] prepareVideoToAudioArgs(pMetadata p_infile, File p_outfile, File i_infile, String[] p_args) throws IOException {
      ArrayList<String> i_targs = new ArrayList<String>();
      String i_startms = null;
      String i_value;

      i_targs.add("-y");
      if (p_args != null) for (String i_arg : p_args) i_targs.add(i_arg);
      // "-ss" is placed before "-i", so ffmpeg seeks in the input before decoding.
      if (pString.isValid(i_startms = p_infile.getString("start.ms"))) {
        i_targs.add("-ss");
        i_targs.add(i_startms);
      }
      i_targs.add("-i");
      i_targs.add(i_infile.getAbsolutePath());
      i_targs.add("-q:a");
      i_targs.add("0");
      i_targs.add("-map_metadata");
      i_targs.add("0:g");
      i_targs.add("-map");
      i_targs.add("a");
      // "-t" is the end minus the start, divided by 1000 and written as a clock string; it is
      // added only when a start is set. A "time.ms" value is passed as given and adds a second
      // "-t".
      if (pString.isValid(i_startms) && pString.isValid(i_value = p_infile.getString("end.ms"))) {
        i_targs.add("-t");
        i_targs.add(pDuration.toClockString((pDuration.parseDuration(i_value) - pDuration.parseDuration(i_startms)) / 1000L).toString());
      }
      if (pString.isValid(i_startms) && pString.isValid(i_value = p_infile.getString("time.ms"))) {
        i_targs.add("-t");
        i_targs.add(i_value);
      }
      // An in-place job writes to a fresh temp file with the target's extension; convertImplNoLock
      // later moves it onto the target.
      if (p_outfile.equals(i_infile)) {
        i_targs.add(pFileUtil.createTempFile("convert", pFilenameUtil.getExtension(p_outfile.getName())).getAbsolutePath());
      } else {
        i_targs.add(p_outfile.getAbsolutePath());
      }
      return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
    }

    /**
     * Same trimming as the audio extraction, but without quality, metadata or stream-map options.
     * The caller passes a temp .mp3 as the output, which the trim step post-processes.
     */
    private String[] prepareVideoToMP3Args(pMetadata p_infile, File p_outfile, File i_infile, String[] p_args) throws IOException {
      ArrayList<String> i_targs = new ArrayList<String>();
      String i_startms = null;
      String i_value;

      i_targs.add("-y");
      if (p_args != null) for (String i_arg : p_args) i_targs.add(i_arg);
      if (pString.isValid(i_startms = p_infile.getString("start.ms"))) {
        i_targs.add("-ss");
        i_targs.add(i_startms);
      }
      i_targs.add("-i");
      i_targs.add(i_infile.getAbsolutePath());
      if (pString.isValid(i_startms) && pString.isValid(i_value = p_infile.getString("end.ms"))) {
        i_targs.add("-t");
        i_targs.add(pDuration.toClockString((pDuration.parseDuration(i_value) - pDuration.parseDuration(i_startms)) / 1000L).toString());
      }
      if (pString.isValid(i_startms) && pString.isValid(i_value = p_infile.getString("time.ms"))) {
        i_targs.add("-t");
        i_targs.add(i_value);
      }
      if (p_outfile.equals(i_infile)) {
        i_targs.add(pFileUtil.createTempFile("convert", pFilenameUtil.getExtension(p_outfile.getName())).getAbsolutePath());
      } else {
        i_targs.add(p_outfile.getAbsolutePath());
      }
      return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
    }

    /**
     * The output path is always the target itself.
     */
    private String[] prepareAudioToAudioArgs(pMetadata p_infile, File p_outfile, File i_infile, String[] p_args) {
      // Trimming options as in the other builders. Input and output are given as they are, with no
      // temporary file even when they are the same path.
      ArrayList<String> i_targs = new ArrayList<String>();
      String i_startms = null;
      String i_value;

      i_targs.add("-y");
      if (p_args != null) for (String i_arg : p_args) i_targs.add(i_arg);
      if (pString.isValid(i_startms = p_infile.getString("start.ms"))) {
        i_targs.add("-ss");
        i_targs.add(i_startms);
      }
      i_targs.add("-i");
      i_targs.add(i_infile.getAbsolutePath());
      if (pString.isValid(i_startms) && pString.isValid(i_value = p_infile.getString("end.ms"))) {
        i_targs.add("-t");
        i_targs.add(pDuration.toClockString((pDuration.parseDuration(i_value) - pDuration.parseDuration(i_startms)) / 1000L).toString());
      }
      if (pString.isValid(i_startms) && pString.isValid(i_value = p_infile.getString("time.ms"))) {
        i_targs.add("-t");
        i_targs.add(i_value);
      }
      i_targs.add(p_outfile.getAbsolutePath());
      return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
    }

    /**
     * Video-to-video re-encode. Trimming reads the "start", "end" and "time" keys without the
     * ".ms" suffix, and "-q:v 0" and "-q:a 0" ask for top quality on both streams while
     * "-map_metadata 0" copies all tags.
     */
    private String[] prepareVideoToVideoArgs(pMetadata p_infile, File p_outfile, File i_infile, String[] p_args) throws IOException {
      ArrayList<String> i_targs = new ArrayList<String>();
      String i_startms = null;
      String i_value;

      i_targs.add("-y");
      if (p_args != null) for (String i_arg : p_args) i_targs.add(i_arg);
      if (pString.isValid(i_startms = p_infile.getString("start"))) {
        i_targs.add("-ss");
        i_targs.add(i_startms);
      }
      i_targs.add("-i");
      i_targs.add(i_infile.getAbsolutePath());
      i_targs.add("-q:a");
      i_targs.add("0");
      i_targs.add("-q:v");
      i_targs.add("0");
      i_targs.add("-map_metadata");
      i_targs.add("0");
      Dimension i_dim = p_infile.getDimension();
      if (i_dim != null) {
        // A crop filter is added only when the metadata has a dimension and pFFMPEGUtil returns a
        // non-empty filter string for it.
        String i_crop = pFFMPEGUtil.getCroppingArg("", i_dim);
        if (pString.isValid(i_crop)) {
          i_targs.add("-filter:v");
          i_targs.add(i_crop);
        }
      }

      // Both values must be positive to take effect. They bound the output size while keeping the
      // aspect ratio: a 1920x1080 source with 1280 and 720 becomes 1280x720, while a 640x480
      // source stays 640x480, because min() never scales up.
      int iw = pMetadataUtil.getInteger(p_infile, "minw", 0);
      int ih = pMetadataUtil.getInteger(p_infile, "minh", 0);
      if (iw > 0 && ih > 0) {
        i_targs.add("-filter_complex");
        // The filter graph ends at the label [out], so the map below selects only that scaled
        // video; other streams are not mapped.
        i_targs.add(
            new StringBuilder()
              .append("[0:v]scale=w='min(").append(iw).append(",iw)':h='min(").append(ih).append(",ih)'")
                .append(":force_original_aspect_ratio=decrease[n0]")
              .append(";[n0]copy[out]")
              .toString()
          );
        i_targs.add("-map");
        i_targs.add("[out]");
      }

      if (pString.isValid(i_value = p_infile.getString("rotate"))) {
        i_targs.add("-vf");
        // ffmpeg's transpose=2 turns 90 degrees counterclockwise, so "22" applies it twice for a
        // 180-degree turn. Any other value is passed straight through as the transpose argument.
        switch (i_value) {
          case "22":
            i_targs.add("transpose=2,transpose=2");
            break;
          default:
            i_targs.add(new StringBuilder(9).append("transpose=").append(i_value).toString());
            break;
        }
      }
      if (pString.isValid(i_startms) && pString.isValid(i_value = p_infile.getString("end"))) {
        i_targs.add("-t");
        i_targs.add(pDuration.toClockString((pDuration.parseDuration(i_value) - pDuration.parseDuration(i_startms)) / 1000L).toString());
        // A clip whose length renders as 00:00 is rejected before ffmpeg is started.
        if (i_targs.get(i_targs.size() - 1).equals("00:00")) throw new IllegalArgumentException("End time for conversion is invalid: 00:00");
      }
      if (pString.isValid(i_startms) && pString.isValid(i_value = p_infile.getString("time"))) {
        i_targs.add("-t");
        i_targs.add(i_value);
        if (i_targs.get(i_targs.size() - 1).equals("00:00")) throw new IllegalArgumentException("End time for conversion is invalid: 00:00");
      }
      if (p_outfile.equals(i_infile)) {
        i_targs.add(pFileUtil.createTempFile("convert", pFilenameUtil.getExtension(p_outfile.getName())).getAbsolutePath());
      } else {
        i_targs.add(p_outfile.getAbsolutePath());
      }
      return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
    }

    /**
     * Picture resize and rotate. The -vf chain always ends with a scale, with rotation first when
     * it is set. A dimension given neither as a percent nor in pixels becomes -1, which in
     * ffmpeg's scale keeps the aspect ratio: width-percent "50" alone gives scale='iw*50/100:-1'.
     */
    private String[] preparePictureToPictureArgs(pMetadata p_infile, File p_outfile, File i_infile, String[] p_args) throws IOException {
      ArrayList<String> i_targs = new ArrayList<String>();
      pBaseStringBuilder i_vf = new pBaseStringBuilder();
      String v1, v2;

      i_targs.add("-y");
      if (p_args != null) for (String i_arg : p_args) i_targs.add(i_arg);
      i_targs.add("-i");
      i_targs.add(i_infile.getAbsolutePath());
      i_targs.add("-map_metadata");
      i_targs.add("0");

      if (pString.isValid(v1 = p_infile.getString("rotate"))) {
        if (v1.equals("22")) {
          i_vf.append("transpose=2,transpose=2");
        } else {
          i_vf.append("transpose=");
          i_vf.append(v1);
        }
      }

      v1 = p_infile.getString(OPTIONS_NAME_WIDTH_PERCENT);
      v2 = p_infile.getString(OPTIONS_NAME_HEIGHT_PERCENT);
      // The comma separates the rotation from the scale only when a rotation was added.
      if (i_vf.length() > 0) i_vf.append(',');
      i_vf.append("scale='");
      // A percent value is divided by 100, so "50" gives iw*50/100, which is half, and "5" gives
      // iw*5/100, a twentieth.
      if (pString.isValid(v1)) {
        i_vf.append("iw*");
        i_vf.append(v1, "/100");
      } else {
        i_vf.append(pMetadataUtil.getInteger(p_infile, OPTIONS_NAME_WIDTH, -1));
      }
      i_vf.append(':');
      if (pString.isValid(v2)) {
        i_vf.append("ih*");
        i_vf.append(v2, "/100");
      } else {
        i_vf.append(pMetadataUtil.getInteger(p_infile, OPTIONS_NAME_HEIGHT, -1));
      }
      i_vf.append('\'');
      if (i_vf.length() > 0) {
        i_targs.add("-vf");
        i_targs.add(i_vf.toString());
      }

      if (p_outfile.equals(i_infile)) {
        i_targs.add(pFileUtil.createTempFile("convert", pFilenameUtil.getExtension(p_outfile.getName())).getAbsolutePath());
      } else {
        i_targs.add(p_outfile.getAbsolutePath());
      }
      return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
    }

    /**
     * Remux without re-encoding. "-map 0" keeps every stream, "-c copy" copies them, and
     * "-movflags faststart" puts the MP4 index at the front of the file so playback can start
     * before the whole file has loaded. When the output equals the input, the work goes to the
     * in-place overload.
     */
    protected void optimizeImpl(pMetadata p_infile, File p_outfile, Runnable p_runnable) throws pDesktop.pDesktopExecutionException {
      pConversionManager.checkInputMetadata(p_infile);
      File i_infile = ((pFileUtil.pFileContainer) p_infile).getFile();
      if (i_infile.equals(p_outfile)) {
        optimizeImpl(p_infile, p_runnable);
        return;
      }
      pExternalProcessResult pr = null;
      pFileReadWriteLock.pReadLock i_ilock = pFileReadWriteLock.getReadLock(i_infile);
      pFileReadWriteLock.pWriteLock i_olock = pFileReadWriteLock.getWriteLock(p_outfile);
      try {
        String[] i_args = new String[] {
          "-y", "-i", i_infile.getAbsolutePath(),
          "-movflags", "faststart",
          "-map", "0",
          "-c", "copy",
          p_outfile.getAbsolutePath()
        };
        pUnix.createFileFolder(p_outfile);
        pr = pTranscoderManager.getDefaultInstance().execFFMpeg(i_args, pConversionManager.DESKTOP_SCREENSHOT_OPTIONS);
        if (pr.getReturnCode() != 0) {
          throw handle(new Exception(), i_infile, p_outfile, pr);
        } else if (p_runnable != null) {
          if (p_runnable instanceof pSwingObject) {
            ((pSwingObject) p_runnable).putValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, this.getID());
          }
          p_runnable.run();
        }
      } catch (Throwable ex) {
        throw handle(ex, i_infile, p_outfile, pr);
      } finally {
        i_olock.unlock();
        if (i_ilock != null) i_ilock.unlock();
      }
    }

    /**
     * In-place remux. ffmpeg writes a sibling named with the "tmp-" prefix, and only a zero exit
     * moves it over the input; on failure the partial temp file is deleted. Only the input's write
     * lock is held throughout.
     */
    protected void optimizeImpl(pMetadata p_infile, Runnable p_runnable) throws pDesktop.pDesktopExecutionException {
      pConversionManager.checkInputMetadata(p_infile);
      File i_infile = ((pFileUtil.pFileContainer) p_infile).getFile();
      pExternalProcessResult pr = null;
      pFileReadWriteLock.pWriteLock i_olock = pFileReadWriteLock.getWriteLock(i_infile);
      try {
        File i_tmp = new File(i_infile.getParent(), pFilenameUtil.getName("tmp-", i_infile).toString());
        String[] i_args = new String[] {
            "-y", "-i", i_infile.getAbsolutePath(),
            "-movflags", "faststart",
            "-map", "0",
            "-c", "copy",
            i_tmp.getAbsolutePath()
        };
        pUnix.createFileFolder(i_tmp);
        pr = pTranscoderManager.getDefaultInstance().execFFMpeg(i_args, pConversionManager.DESKTOP_SCREENSHOT_OPTIONS);
        if (pr.getReturnCode() != 0) {
          if (i_tmp.exists()) pFileUtil.delete(i_tmp, false, false);
          throw handle(new Exception(), i_infile, null, pr);
        }
        pFileUtil.move(i_tmp, i_infile);
        if (p_runnable != null) {
          if (p_runnable instanceof pSwingObject) {
            ((pSwingObject) p_runnable).putValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, this.getID());
          }
          p_runnable.run();
        }
      } catch (Throwable ex) {
        throw handle(ex, i_infile, null, pr);
      } finally {
        i_olock.unlock();
      }
    }

    /**
     * Builds the error message from ffmpeg's stderr. The first line that starts with "[" and has
     * text after its closing "]" becomes the reason. For example, "[mp3 @ ctx] Invalid data found"
     * gives "Media conversion failed: <path>: Invalid data found". Without such a line the
     * original throwable is wrapped as it is.
     */
    private pDesktop.pDesktopExecutionException handle(Throwable ex, File p_infile, File p_outfile, pExternalProcessResult p_pr) {
      if (p_pr != null && pReflect.isListOf(p_pr.m_errorLines, String.class)) {
        for (String i_line : p_pr.m_errorLines) {
          if (pString.isValid(i_line)) {
            i_line = i_line.trim();
            if (i_line.charAt(0) == '[') {
              int pos = i_line.indexOf(']');
              i_line = i_line.substring(pos + 1).trim();
              if (pString.isValid(i_line)) {
                String i_path = p_infile.getAbsolutePath();
                // Two messages are built: one with the raw path and one with the path passed
                // through pFilenameUtil.toSafeText.
                return handle(
                    new pDesktop.pDesktopExecutionException(
                        new StringBuilder()
                        .append("Media conversion failed: ").append(i_path).append(": ").append(i_line)
                        .toString(),
                        new StringBuilder()
                        .append("Media conversion failed: ").append(pFilenameUtil.toSafeText(i_path)).append(": ").append(i_line)
                        .toString(),
                        ex, p_pr
                      ),
                    p_infile, p_outfile
                  );
              }
            }
          }
        }
      }
      return handle(new pDesktop.pDesktopExecutionException(ex, p_pr), p_infile, p_outfile);
    }

    /**
     * Logs the failure and, when the job has an error handler, adds an event holding the input,
     * the output and the process result. It returns the exception so callers can write "throw
     * handle(...)".
     */
    private pDesktop.pDesktopExecutionException handle(pDesktop.pDesktopExecutionException ex, File p_infile, File p_outfile) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        pStaticTraceImpl.error(TRACE_PREFIX, "Media conversion failed: ", p_infile.getAbsolutePath(), ex);
      }
      pErrorEventHandler i_handler = getErrorEventHandler();
      if (i_handler != null) {
        i_handler.addError(
            new pDefaultErrorEvent(
                this.getID(),
                ex,
                this.getTitle(),
                new Object[] {p_infile, p_outfile, ex.getProcessResult()}
              )
          );
      }
      return ex;
    }
  }

  public static final String OPTIONS_NAME_WIDTH = "width";
  public static final String OPTIONS_NAME_WIDTH_PERCENT = "width-percent";
  public static final String OPTIONS_NAME_HEIGHT = "height";
  public static final String OPTIONS_NAME_HEIGHT_PERCENT = "height-percent";

  /**
   * Exec options shared by every ffmpeg call here; the static block fills them.
   */
  public static final HashMap<String, Object> DESKTOP_SCREENSHOT_OPTIONS = new HashMap<String, Object>(5);

  private static final pConversionManager DEFAULT;

  /**
   * Two-way map between job ID and pRequest. A lookup by request finds the ID of an identical job,
   * and beforeRemove drops entries by ID when the executor removes a job.
   */
  private final pHashMapUtil.pConcurrentBidiMap<String, pRequest> m_index = new pHashMapUtil.pConcurrentBidiMap<String, pRequest>();

  /**
   * Four core and four maximum threads with a keep-alive of 10000 ms. Threads come from a factory
   * in the "Media Converter" thread group, and the settings pass through
   * pThreadPoolExecutor.configure with the transcoder manager's config.
   */
  private final pManagedThreadPoolExecutor m_executor_conversion = (pManagedThreadPoolExecutor)
                                                                       pThreadPoolExecutor.configure(
                                                                           new pManagedThreadPoolExecutor(
                                                                               "conversion",
                                                                               4, 4,
                                                                               10000L,
                                                                               TimeUnit.MILLISECONDS,
                                                                               new pThreadFactory(
                                                                                   new ThreadGroup("Media Converter"),
                                                                                   true
                                                                                 )
                                                                             ) {
                                                                             // Keeps m_index in step with the executor, so a job
                                                                             // the executor forgets can no longer be returned as
                                                                             // a duplicate.
                                                                             protected void beforeRemove(Runnable r) {
                                                                               if (r instanceof pRunnable) {
                                                                                 pConversionManager.this.m_index.removeByKey(((pRunnable) r).getID());
                                                                               }
                                                                             }
                                                                           },
                                                                           new pConfigHandler(pTranscoderManager.class)
                                                                         );

  private pHTTPServer m_data_server;

  private boolean m_flag_initialized = false;

  private pConversionManager() {
    // Sets the executor's finished-task limit to 100.
    m_executor_conversion.setFinishedMaxsize(100);
  }

  /**
   * A failure is only logged as a warning; conversions are still submitted afterwards.
   */
  private void createProgressServer() {
    try {
      m_data_server = new pHTTPServer(this.getConfigHandler());
      m_data_server.setDaemon(true);
      m_data_server.init();
      m_data_server.start();
    } catch (Throwable ex) {
      if (pStaticTraceImpl.isWarningEnabled()) {
        pStaticTraceImpl.warn(
            TRACE_PREFIX,
            "Failed to start HTTP progress server",
            ex.getMessage()
          );
      }
    }
  }

  /**
   * Runs at most once per instance. The flag is set even if the server failed to start, so no
   * second attempt is made.
   */
  private synchronized void start() {
    if (!m_flag_initialized) {
      this.createProgressServer();
      m_flag_initialized = true;
    }
  }

  /**
   * Index 2 of the data array is the success callback in every job type here. Returns null for an
   * unknown ID.
   */
  public Runnable getConversionEndRunnable(String p_id) {
    pSwingUtil.pRunnable i_runnable = (pRunnable) m_executor_conversion.getByID(p_id);
    if (i_runnable == null) return null;
    return (Runnable) (i_runnable.getData()[2]);
  }

  /**
   * Polls without blocking: an unknown ID counts as done, and a 1 ms timeout on the future means
   * still running. A failure the job caught and stored with setOutputData is rethrown here, as it
   * is or wrapped.
   */
  public boolean isCompleted(String p_id) throws pSwingUtil.pRunnable.pExecutionFailure, pDesktop.pDesktopExecutionException {
    pSwingUtil.pRunnable i_runnable = (pRunnable) m_executor_conversion.getByID(p_id);
    if (i_runnable == null) return true;
    try {
      Future<?> i_future = i_runnable.getFuture();
      if (p_id == null) return true;
      i_future.get(1L, TimeUnit.MILLISECONDS);
    } catch (TimeoutException ex) {
      return false;
    } catch (Exception ex) {
      if (pStaticTraceImpl.isErrorEnabled()) {
        // Data index 0 is one pMetadata for single jobs and a List for list jobs, so both forms
        // are handled when logging.
        Object p_infile = i_runnable.getData(0);
        if (p_infile instanceof pFileUtil.pFileContainer) p_infile = ((pFileUtil.pFileContainer) p_infile).getFile();
        if (p_infile instanceof File) {
          pStaticTraceImpl.error(
              TRACE_PREFIX,
              "Waiting for media conversion failed: ",
              ((File) p_infile).getAbsolutePath(), ex
            );
        } else {
          pStaticTraceImpl.error(
              TRACE_PREFIX,
              "Waiting for media conversion failed: ",
              pStringList.toString((List) p_infile, ", ", false), ex
            );
        }
      }
      throw new pSwingUtil.pRunnable.pExecutionFailure();
    }
    if (i_runnable.getOutputData(0) instanceof pDesktop.pDesktopExecutionException) throw (pDesktop.pDesktopExecutionException) i_runnable.getOutputData(0);
    if (i_runnable.getOutputData(0) != null) throw new pDesktop.pDesktopExecutionException((Throwable) i_runnable.getOutputData(0), (pExternalProcessResult) null);
    return true;
  }

  /**
   * Queues one conversion and returns its ID. If an identical input and output pair is still
   * running, its ID is returned and nothing new is queued. The error callback runs only when the
   * conversion throws; the success callback runs inside convertImplNoLock.
   */
  public String convert(pMetadata p_infile, File p_outfile, Runnable p_runnable, Runnable p_runnable_error, pErrorEventHandler p_handler) {
    pConversionManager.checkInputMetadata(p_infile);
    File i_infile = ((pFileUtil.pFileContainer) p_infile).getFile();
    String i_id = null;
    pRequest i_value = new pRequest(i_infile, p_outfile);
    i_value.check();
    // Lookup, stale removal and registration happen under one lock, so two concurrent calls with
    // the same request cannot both register a job.
    synchronized (m_index) {
      i_id = m_index.getKey(i_value);
      if (i_id != null && !m_executor_conversion.isFinished(m_executor_conversion.getByID(i_id))) return i_id;
      if (i_id != null) m_index.removeByKey(i_id);
      i_id = pUUIDUtil.toString(UUID.randomUUID());
      m_index.put(i_id, i_value);
    }
    this.start();
    pRunnable i_runnable = new pRunnable(i_id, new Object[] {p_infile, p_outfile, p_runnable, p_runnable_error}, m_data_server) {
      public void run() {
        pMetadata p_infile = (pMetadata) this.getData(0);
        File p_outfile = (File) this.getData(1);
        Runnable p_runnable = (Runnable) this.getData(2);
        Runnable p_runnable_error = (Runnable) this.getData(3);
        try {
          convertImpl(p_infile, p_outfile, p_runnable);
        } catch (pDesktop.pDesktopExecutionException ex) {
          setOutputData(ex);
          if (p_runnable_error != null) {
            if (p_runnable_error instanceof pSwingObject) {
              ((pSwingObject) p_runnable_error).putValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, this.getID());
            }
            p_runnable_error.run();
          }
        }
      }
    };
    // The title also names the job in error events and status listings.
    i_runnable.setTitle(new StringBuilder().append("Convert ").append(pFilenameUtil.toSafeText(i_infile)).append(" into ").append(p_outfile.getName()).toString());
    i_runnable.setErrorEventHandler(p_handler);
    // The future is stored on the runnable afterwards, for isCompleted to poll.
    Future<?> i_future = m_executor_conversion.submit(i_runnable.getID(), i_runnable);
    i_runnable.setFuture(i_future);
    return i_runnable.getID();
  }

  /**
   * Queues a faststart remux. Unlike convert it skips check(), allows input to equal output, and
   * passes no progress server, so it does not call start(). Failures go to the error handler set
   * below.
   */
  public String optimize(pMetadata p_infile, File p_outfile, Runnable p_runnable, pErrorEventHandler p_handler) {
    pConversionManager.checkInputMetadata(p_infile);
    File i_infile = ((pFileUtil.pFileContainer) p_infile).getFile();
    String i_id = null;
    pRequest i_value = new pRequest(i_infile, p_outfile, false);
    synchronized (m_index) {
      i_id = m_index.getKey(i_value);
      if (i_id != null && !m_executor_conversion.isFinished(m_executor_conversion.getByID(i_id))) return i_id;
      if (i_id != null) m_index.removeByKey(i_id);
      i_id = pUUIDUtil.toString(UUID.randomUUID());
      m_index.put(i_id, i_value);
    }
    pRunnable i_runnable = new pRunnable(i_id, new Object[] {p_infile, p_outfile, p_runnable}, null) {
      public void run() {
        pMetadata p_infile = (pMetadata) this.getData(0);
        File p_outfile = (File) this.getData(1);
        Runnable p_runnable = (Runnable) this.getData(2);
        try {
          optimizeImpl(p_infile, p_outfile, p_runnable);
        } catch (pDesktop.pDesktopExecutionException ex) {
          setOutputData(ex);
          this.getErrorEventHandler().addError(ex, this.getTitle(), this.getData());
        }
      }
    };
    i_runnable.setTitle(new StringBuilder().append("Optimize ").append(pFilenameUtil.toSafeText(i_infile)).append(" into ").append(p_outfile.getName()).toString());
    i_runnable.setErrorEventHandler(p_handler);
    Future<?> i_future = m_executor_conversion.submit(i_runnable.getID(), i_runnable);
    i_runnable.setFuture(i_future);
    return i_runnable.getID();
  }

  /**
   * Reads the track description from the "metadata.tracks" string provider; an empty result gives
   * null, which the concatenation job treats as an error.
   */
  private pMediaTrackList getTracks(File p_file) {
    String i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(p_file);
    if (pString.isValid(i_tracks)) return new pMediaTrackList(i_tracks);
    return null;
  }

  /**
   * Concatenates all inputs, in list order, into one output. Every input is read-locked and the
   * output write-locked for the whole run, with all locks released in the finally block.
   */
  public String convert(List<pMetadata> p_infile, File p_outfile, Runnable p_runnable, pErrorEventHandler p_handler) {
    int i_llen = p_infile.size();
    for (int i = 0; i < i_llen; i++) pConversionManager.checkInputMetadata(p_infile.get(i));
    String i_id = null;
    pRequest i_value = new pRequest(p_infile, p_outfile);
    i_value.check();
    synchronized (m_index) {
      i_id = m_index.getKey(i_value);
      if (i_id != null && !m_executor_conversion.isFinished(m_executor_conversion.getByID(i_id))) return i_id;
      if (i_id != null) m_index.removeByKey(i_id);
      i_id = pUUIDUtil.toString(UUID.randomUUID());
      m_index.put(i_id, i_value);
    }
    this.start();
    pRunnable i_runnable = new pRunnable(i_id, new Object[] {p_infile, p_outfile, p_runnable}, m_data_server) {
      public void run() {
        List<pMetadata> p_infile = (List<pMetadata>) this.getData(0);
        File p_outfile = (File) this.getData(1);
        Runnable p_runnable = (Runnable) this.getData(2);
        int i_llen = p_infile.size();
        ArrayList<pFileReadWriteLock.pReadLock> i_locks = new ArrayList<pFileReadWriteLock.pReadLock>(i_llen);
        for (int i = 0; i < i_llen; i++) i_locks.add(pFileReadWriteLock.getReadLock(((pFileUtil.pFileContainer) p_infile.get(i)).getFile()));
        pFileReadWriteLock.pWriteLock i_olock = pFileReadWriteLock.getWriteLock(p_outfile);
        try {
          try {
            ArrayList<String> p_args = new ArrayList<String>();
            p_args.add("-y");
            int i_len = p_infile.size();
            for (int i = 0; i < i_len; i++) {
              File i_infile = ((pFileUtil.pFileContainer) p_infile.get(i)).getFile();
              p_args.add("-i");
              p_args.add(i_infile.getAbsolutePath());
            }
            p_args.add("-filter_complex");
            pBaseStringBuilder i_filter = new pBaseStringBuilder();
            int i_a = 0;
            int i_v = 0;
            // For each input, its first video and first audio stream are added to the concat input
            // list only when such tracks exist. Two files that both have video and audio give
            // "[0:v:0][0:a:0][1:v:0][1:a:0]concat=n=2:v=1:a=1[outv][outa]".
            for (int i = 0; i < i_len; i++) {
              File i_infile = ((pFileUtil.pFileContainer) p_infile.get(i)).getFile();
              pMediaTrackList i_tracks = pConversionManager.this.getTracks(i_infile);
              if (i_tracks == null) throw new Exception(new StringBuilder().append("Cannot get track list for file: ").append(i_infile).toString());
              if (i_tracks.countVideoMediaTrack() > 0) {
                i_filter.append('[');
                i_filter.append(i);
                i_filter.append(":v:0]");
                i_v++;
              }
              if (i_tracks.countAudioMediaTrack() > 0) {
                i_filter.append('[');
                i_filter.append(i);
                i_filter.append(":a:0]");
                i_a++;
              }
            }
            if (i_a >= 1 || i_v >= 1) {
              i_filter.append("concat=n=");
              i_filter.append(i_len);
              // A stream type is asked for and mapped only when every input has it, so one input
              // without audio leaves ":a=1" and "[outa]" out.
              if (i_v == i_len) i_filter.append(":v=1");
              if (i_a == i_len) i_filter.append(":a=1");
              if (i_v == i_len) i_filter.append("[outv]");
              if (i_a == i_len) i_filter.append("[outa]");
              p_args.add(i_filter.toString());
              if (i_v == i_len) {
                p_args.add("-map");
                p_args.add("[outv]");
              }
              if (i_a == i_len) {
                p_args.add("-map");
                p_args.add("[outa]");
              }
              p_args.add(p_outfile.getAbsolutePath());
              pUnix.createFileFolder(p_outfile);
              pTranscoderManager.getDefaultInstance().execFFMpeg(p_args, pConversionManager.DESKTOP_SCREENSHOT_OPTIONS);
              if (p_runnable != null) {
                if (p_runnable instanceof pSwingObject) {
                  ((pSwingObject) p_runnable).putValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, this.getID());
                }
                p_runnable.run();
              }
            } else {
              throw new Exception("No audio or video track list for files");
            }
          } catch (Throwable ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
              pStaticTraceImpl.error(
                  TRACE_PREFIX,
                  "Media conversion failed: ",
                  p_outfile.getAbsolutePath(), ex
                );
            }
            this.setOutputData(ex);
            this.getErrorEventHandler().addError(ex, this.getTitle(), this.getData());
          }
        } finally {
          i_olock.unlock();
          int i_len = i_locks.size();
          for (int i = 0; i < i_len; i++) i_locks.get(i).unlock();
        }
      }
    };
    i_runnable.setTitle(new StringBuilder().append("Convert ").append(pStringList.toShortString(p_infile, ", ", false)).append(" into ").append(p_outfile.getName()).toString());
    i_runnable.setErrorEventHandler(p_handler);
    Future<?> i_future = m_executor_conversion.submit(i_runnable.getID(), i_runnable);
    i_runnable.setFuture(i_future);
    return i_runnable.getID();
  }

  /**
   * Converts input i to output i one after another inside a single job. Each step takes its own
   * locks through convertImpl. The first failure is stored and reported, and the remaining files
   * are skipped.
   */
  public String convert(List<pMetadata> p_infile, List<File> p_outfiles, Runnable p_runnable, pErrorEventHandler p_handler) {
    for (pMetadata i_metadata : p_infile) pConversionManager.checkInputMetadata(i_metadata);
    String i_id = null;
    pRequest i_value = new pRequest(p_infile, p_outfiles);
    i_value.check();
    synchronized (m_index) {
      i_id = m_index.getKey(i_value);
      if (i_id != null && !m_executor_conversion.isFinished(m_executor_conversion.getByID(i_id))) return i_id;
      if (i_id != null) m_index.removeByKey(i_id);
      i_id = pUUIDUtil.toString(UUID.randomUUID());
      m_index.put(i_id, i_value);
    }
    this.start();
    pRunnable i_runnable = new pRunnable(i_id, new Object[] {p_infile, p_outfiles, p_runnable}, m_data_server) {
      public void run() {
        List<pMetadata> p_infile = (List<pMetadata>) this.getData(0);
        List<File> p_outfiles = (List<File>) this.getData(1);
        Runnable p_runnable = (Runnable) this.getData(2);
        int i_len = p_infile.size();
        int i_done = 0;
        for (int i = 0; i < i_len; i++) {
          pMetadata i_in = p_infile.get(i);
          File i_infile = ((pFileUtil.pFileContainer) i_in).getFile();
          File i_out = p_outfiles.get(i);
          try {
            convertImpl(i_in, i_out, null);
            // Records on the job which output each finished input produced, keyed by the input's
            // absolute path.
            this.putValue(i_infile.getAbsolutePath(), i_out);
            i_done++;
          } catch (pDesktop.pDesktopExecutionException ex) {
            this.setOutputData(ex);
            this.getErrorEventHandler().addError(ex, new StringBuilder().append("Convert ").append(pFilenameUtil.toSafeText(i_infile)).append(" into ").append(i_out.getName()).toString(), new Object[] {i_in, i_out});
            break;
          }
        }
        // The success callback runs only when every pair converted.
        if (i_done == i_len && p_runnable != null) {
          if (p_runnable instanceof pSwingObject) {
            ((pSwingObject) p_runnable).putValue(pConversionManager.RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, this.getID());
          }
          p_runnable.run();
        }
      }
    };
    i_runnable.setTitle(new StringBuilder().append("Convert ").append(pStringList.toShortString(p_infile, ", ", false)).toString());
    i_runnable.setErrorEventHandler(p_handler);
    Future<?> i_future = m_executor_conversion.submit(i_runnable.getID(), i_runnable);
    i_runnable.setFuture(i_future);
    return i_runnable.getID();
  }

  /**
   * Exposes the executor, which lists the queued, running and finished jobs.
   */
  public pString.pHasJSONString getMediaConversions() { return m_executor_conversion; }

  /**
   * Fails fast with IllegalArgumentException unless the metadata is a pFileContainer whose file
   * exists, is a regular file and can be read; every public entry point runs it before queueing.
   */
  private static void checkInputMetadata(pMetadata p_metadata) {
    if (!(p_metadata instanceof pFileUtil.pFileContainer)) throw new IllegalArgumentException("Input metadata has not file information");
    File i_infile = ((pFileUtil.pFileContainer) p_metadata).getFile();
    if (i_infile == null) throw new IllegalArgumentException("Input metadata has not file information");
    if (!i_infile.exists()) throw new IllegalArgumentException("Input metadata file cannot be found");
    if (!i_infile.isFile()) throw new IllegalArgumentException("Input metadata file is not a file");
    if (!i_infile.canRead()) throw new IllegalArgumentException("Input metadata file cannot be read");
  }

  public static pConversionManager getDefaultInstance() {
    return DEFAULT;
  }

  static {
    RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME = pStringUtil.concat(pConversionManager.class.toString(), ".id");
    RUNNABLE_TO_RUNNABLE_CONVERSION_ARGS_PROPNAME = pStringUtil.concat(pConversionManager.class.toString(), ".args");

    // ffmpeg runs in the foreground through no command shell, and only stderr is parsed, which is
    // where ffmpeg writes its diagnostics and where handle looks for them.
    DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), Boolean.FALSE);
    DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_PARSE_STDOUT.getName(), Boolean.FALSE);
    DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_PARSE_STDERR.getName(), Boolean.TRUE);
    DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), Boolean.FALSE);
    // The return code is left to the callers, which test getReturnCode themselves.
    DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), Boolean.FALSE);

    // Created last, because the instance initializer and the jobs rely on the options and property
    // names set above.
    DEFAULT = new pConversionManager();
  }
}
