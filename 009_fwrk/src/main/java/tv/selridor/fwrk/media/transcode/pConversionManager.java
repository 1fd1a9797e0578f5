/*
 * Runs media conversions through ffmpeg as background jobs on a four-thread executor, with a
 * singleton manager handing out a string id for each job. Each public convert or optimize call
 * validates its inputs and builds a pRequest. Under a lock on m_index it then returns the id of an
 * equal request that is still unfinished, or registers a new UUID for it. The job is a pRunnable
 * subclass that takes file read/write locks, builds the ffmpeg arguments, runs ffmpeg and then
 * calls the caller's end runnable. Failures are stored as the runnable's output data for
 * isCompleted to rethrow, and a lazily started local HTTP server turns ffmpeg -progress posts into
 * the runnable's status.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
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
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.concurrent.util.pThreadPoolExecutor;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.event.pDefaultErrorEvent;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.io.pFileReadWriteLock;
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
import tv.selridor.swing.util.pSwingObject;
import tv.selridor.swing.util.pSwingUtil;

/**
 * Manager to handle a request to transcoder/desktop.
 * <br>
 * @see pTranscoderManager
 */
public class pConversionManager extends pFrameworkObject {
    // --------------------------------------------------------------------------- //
    // ---- Constants Section ---------------------------------------------------- //
    // --------------------------------------------------------------------------- //
    /** Trace prefix */
    public static final    String       TRACE_PREFIX                                          = "ConversionManager";
    /** Property name under which the conversion id is given to the end runnable */
    public static final    String       RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME           =
    	new StringBuilder(pConversionManager.class.toString()).append(".id").toString();
    // --------------------------------------------------------------------------- //
    // ---- Types Section -------------------------------------------------------- //
    // --------------------------------------------------------------------------- //
    /**
     * Request.
     */
    public static class pRequest {
        // --- Data members --------------------------------------------------- //
        /** Datum input: file(s) to transcode */
        private ArrayList<File>             m_data_infiles   = new ArrayList<>();
        /** Datum input: output file(s) */
        private ArrayList<File>             m_data_outfiles  = new ArrayList<>();
        /** Datum cache: hashcode */
        private int                         m_data_hashcode  = -1;
        /** Flag: check that input and output files do not overlap */
        private boolean						m_flag_check_output	= true;

        // --- Constructor section -------------------------------------------- //
        /**
         * Create request.
         * @param p_in
         *    input (file) to transcode
         * @param p_out
         *    output (file) of transcode
         * @throws IllegalArgumentException
         *    if an argument is invalid
         */
        public pRequest(final File p_in, final File p_out) {
            // Both files go through addInputFile/addOutputFile so the duplicate and overlap checks
            // apply; here m_flag_check_output still holds its default true.
            addInputFile(p_in);
            addOutputFile(p_out);
        }

        /**
         * Create request.
         * @param p_in
         *    input (file) to transcode
         * @param p_out
         *    output (file) of transcode
         * @param p_check_output
         *    <code>true</code> to check that input and output files do not overlap
         * @throws IllegalArgumentException
         *    if an argument is invalid
         */
        public pRequest(final File p_in, final File p_out, final boolean p_check_output) {
        	// The flag must be set before any file is added, because addInputFile and
        	// addOutputFile read it; with false, one file may be both input and output, which
        	// optimize relies on for in-place runs.
        	m_flag_check_output		= p_check_output;
        	addInputFile(p_in);
            addOutputFile(p_out);
        }

        /**
         * Create request.
         * @param p_in
         *    input (file) to transcode
         * @param p_out
         *    output (file) of transcode
         * @throws IllegalArgumentException
         *    if an argument is invalid
         */
        public pRequest(final List<pMetadata> p_in, final File p_out) {
        	// Every element is cast to pFileUtil.pFileContainer, so an entry of another type fails
        	// with ClassCastException; the public convert methods run checkInputMetadata on each
        	// element first, turning that case into an IllegalArgumentException.
        	final int i_len = p_in.size();
        	for (int i = 0; i < i_len; i++) {
                addInputFile(((pFileUtil.pFileContainer) p_in.get(i)).getFile());
            }
            addOutputFile(p_out);
        }

        /**
         * Create request.
         * @param p_in
         *    input (file) to transcode
         * @param p_out
         *    output (file) of transcode
         * @throws IllegalArgumentException
         *    if an argument is invalid
         */
        public pRequest(final List<pMetadata> p_in, final List<File> p_out) {
        	// Outputs are added in list order so that output i pairs with input i; check() later
        	// requires either one output or exactly as many outputs as inputs.
        	final int i_len = p_in.size();
        	for (int i = 0; i < i_len; i++) {
                addInputFile(((pFileUtil.pFileContainer) p_in.get(i)).getFile());
            }
        	final int i_olen = p_out.size();
        	for (int i = 0; i < i_olen; i++) {
        		addOutputFile(p_out.get(i));
        	}
        }

        /**
         * Check for consistency.
         * @throws IllegalStateException
         *    if data member is invalid
         */
        public void check() throws IllegalStateException {
        	// Checks run in this order: at least one input, no input also listed as output, at
        	// least one output, output count equal to 1 or to the input count, no output also
        	// listed as input. Example: 3 inputs with 2 outputs fails with "Output file list is
        	// invalid", while 3 inputs with 1 or 3 outputs passes. Both overlap loops are skipped
        	// when the request was built with p_check_output false.
        	final int in	= inputFileSize();
            if (in < 1) {
                throw new IllegalStateException("No input file");
            }
            if (m_flag_check_output) {
            	for (int i = 0; i < in; i++) {
            		if (m_data_outfiles.contains(m_data_infiles.get(i))) {
                        throw new IllegalStateException(
                        	new StringBuilder("Input file cannot be output file as well: ")
                        		.append(m_data_infiles.get(i).getName()).toString()
                    	);
                    }
            	}
            }
            final int on = outputFileSize();
            if (on < 1) {
                throw new IllegalStateException("No output file");
            }
            if (on != 1 && on != in) {
            	throw new IllegalStateException("Output file list is invalid");
            }
            if (m_flag_check_output) {
            	for (int i = 0; i < on; i++) {
            		if (m_data_infiles.contains(m_data_outfiles.get(i))) {
                		throw new IllegalStateException(
                        	new StringBuilder("Output file cannot be input file as well: ")
                        		.append(m_data_outfiles.get(i).getName()).toString()
                    	);
            		}
            	}
            }
        }// check

        // --------------------------------------------------------------------------- //
        // ---- Accessor Section ----------------------------------------------------- //
        // --------------------------------------------------------------------------- //
        /**
         * Add an input file to transcode.
         * @param p_in
         *    input (file) to transcode
         * @throws IllegalArgumentException
         *    if file is already in list
         */
        public void addInputFile(final File p_in) {
        	// Duplicates are found with File.equals, which compares abstract pathnames, so a
        	// relative and an absolute path to the same file count as different entries.
        	if (m_data_infiles.contains(p_in)) {
        		throw new IllegalArgumentException(
                	new StringBuilder("File is already in the input list: ")
                		.append(p_in.getName()).toString()
            	);
        	}
        	if (m_flag_check_output &&m_data_outfiles.contains(p_in)) {
        		throw new IllegalArgumentException(
                	new StringBuilder("Input file cannot be output file as well: ")
                		.append(p_in.getName()).toString()
            	);
        	}
        	// Resetting the cached hash to -1 makes the next hashCode call rebuild it from the
        	// changed lists.
        	m_data_infiles.add(p_in);
        	m_data_hashcode        = -1;
        }

        /**
         * Add an ouput file to transcode.
         * @param p_in
         *    output (file) where transcoder output to be stored
         */
        public void addOutputFile(final File p_in) {
        	if (m_data_outfiles.contains(p_in)) {
        		throw new IllegalArgumentException(
                	new StringBuilder("File is already in the output list: ")
                		.append(p_in.getName()).toString()
            	);
        	}
        	if (m_flag_check_output && m_data_infiles.contains(p_in)) {
        		throw new IllegalArgumentException(
                	new StringBuilder("Output file cannot be input file as well: ")
                		.append(p_in.getName()).toString()
            	);
        	}
        	m_data_outfiles.add(p_in);
        	m_data_hashcode        = -1;
        }

        /**
         * Get number of input files to transcode.
         * @return number of input files
         */
        public int inputFileSize() {
            return m_data_infiles.size();
        }
        
        /**
         * Get input file to transcode at given index.
         * @return input file
         */
        public File getInputFile(final int n) {
        	// The index goes straight to ArrayList.get, so any value outside 0 to
        	// inputFileSize()-1 throws IndexOutOfBoundsException.
        	return m_data_infiles.get(n);
        }

        /**
         * Get number of output files where transcoded output is stored.
         * @return number of output files
         */
        public int outputFileSize() {
            return m_data_outfiles.size();
        }
        
        /**
         * Get output file where transcoded output is stored at given index.
         * @return output file
         */
        public File getOutputFile(final int n) {
            return m_data_outfiles.get(n);
        }
                
        // --------------------------------------------------------------------------- //
        // ---- Override Section ----------------------------------------------------- //
        // --------------------------------------------------------------------------- //
        /** {@inheritDoc} */
        @Override            
        public int hashCode() {
            // The hash is folded over absolute paths in order: inputs joined by "|", then ">",
            // then outputs joined by "|", so inputs {a,b} with output {c} hash differently from
            // input {a} with outputs {b,c}. The result is cached in m_data_hashcode, and only a
            // negative cached value triggers a rebuild, so a computed hash that is itself negative
            // is rebuilt on each call.
            if (m_data_hashcode < 0) {
                int h                    = 0;
                final int in				= inputFileSize();
        		for (int i = 0; i < in; i++) {
        			if (i > 0) {
        				h                        = pString.hashCode(h, "|");
        			}
        			h                        = pString.hashCode(h, getInputFile(i).getAbsolutePath());
                }
        		h                        = pString.hashCode(h, ">");
        		final int on				= outputFileSize();
        		for (int i = 0; i < on; i++) {
        			if (i > 0) {
        				h                        = pString.hashCode(h, "|");
        			}
        			h                        = pString.hashCode(h, getOutputFile(i).getAbsolutePath());
                }
                m_data_hashcode        = h;
            }
            return m_data_hashcode;
        }// hashCode

        /** {@inheritDoc} */
        @Override            
        public boolean equals(final Object obj) {
            // Two requests are equal when their input lists and their output lists both match
            // under pListUtil.equals; the check-output flag takes no part in the comparison.
            if (obj instanceof pRequest) {
                if ( 
                	pListUtil.equals(m_data_infiles, ((pRequest) obj).m_data_infiles)
                    && pListUtil.equals(m_data_outfiles, ((pRequest) obj).m_data_outfiles)
            	) {
                    return true;
                }
                return false;
            }
            // For any argument that is not a pRequest this falls back to Object.equals, which
            // yields false.
            return super.equals(obj);
        }// equals
    }// pRequest

    /**
     * Runnable
     */
    private abstract class pRunnable extends pSwingUtil.pRunnable implements pHasStatus {
    	/**
    	 * Progress server shared from the manager; it is null for optimize jobs, and also when the
    	 * server could not be constructed, in which case prepareProgressServer produces no
    	 * -progress arguments.
    	 */
    	private pHTTPServer			m_data_progress_server;
    	/**
    	 * Handler currently registered on the progress server for this runnable; both
    	 * convertImpl's finally block and setAsCompletedImpl unregister it.
    	 */
    	private pHTTPPayloadHandler	m_data_progress_handler;
    	/**
    	 * Latest progress text received from ffmpeg, read through getStatus; it is null before the
    	 * first chunk and reset to an empty string once progress=end arrives.
    	 */
    	private Object						m_data_status;
    	 
    	public pRunnable(final String p_id, final Object[] p_data, final pHTTPServer p_progress_server) {
    		// An id that pString.isValid rejects is replaced by a random UUID; the same id keys
    		// the executor entry, the m_index entry and the progress URL path.
    		super(pString.isValid(p_id)? p_id: UUID.randomUUID().toString(), p_data);
    		
    		m_data_progress_server	= p_progress_server;
    	}
    	
    	/**
    	 * Register the progress handler on the progress server.
    	 * @return ffmpeg <code>-progress</code> arguments, <code>null</code> if there is no progress server
    	 */
    	protected String[] prepareProgressServer() {
    		// Each call builds and registers a fresh handler and overwrites
    		// m_data_progress_handler. The returned pair is placed right after -y in the ffmpeg
    		// arguments, so ffmpeg posts its progress to this local server under
    		// /transcode/progress/ followed by the runnable id.
    		if (m_data_progress_server != null) {
    			m_data_progress_handler	= new pHTTPPayloadHandler() {
					@Override
					public void setEnabled(final boolean p_set) { }
					
					@Override
					public boolean isEnabled() { return true; }
					
					@Override
					public void handleBodyChunk(final pHTTPMessage_Request p_request, final byte[] p_chunk) throws Throwable {
						// Chunks whose request path is not exactly /transcode/progress/ plus this
						// runnable's id are ignored, which lets several concurrent jobs share one
						// server.
						if (
    						!pString.equals(
    							p_request.getPath(), 
    							new StringBuilder("/transcode/progress/").append(pRunnable.this.getID()).toString()
    						)
						) return;
						// The bytes are decoded with the platform default charset, and line ends
						// become spaces so the status is one line of ffmpeg's key=value progress
						// fields.
						final String	i_chunk	= new String(p_chunk);
						pRunnable.this.setStatus(pPattern.replaceEOL(i_chunk, " "));
						// ffmpeg ends its last progress block with progress=end; seeing that entry
						// clears the status and unregisters this handler.
						if (pStringList.contains(i_chunk, "\n", "progress=end")) pRunnable.this.setAsCompleted();
					}
    			};
    			m_data_progress_server.addHandler(m_data_progress_handler);
    			
    			return new String[] {
    				"-progress", 
    				new StringBuilder("http://localhost:").append(pHTTPServerUtil.getPort(m_data_progress_server))
    					.append("/transcode/progress/").append(getID()).toString()
    			};
    		}
    		return null;
    	}
    	
    	/**
    	 * The status is cleared before unregistering, so anyone polling getStatus sees an empty
    	 * string once ffmpeg has reported the end.
    	 */
    	protected void setAsCompleted() throws Throwable {
    		setStatus("");
    		setAsCompletedImpl();
    	}
    	protected void setAsCompletedImpl() { 
    		final pHTTPPayloadHandler	i_handler	= m_data_progress_handler;
    		// Removal runs on a new thread, outside the server thread that is currently inside
    		// handleBodyChunk. The field is cleared only if it still holds the same handler, so a
    		// handler registered by a later prepareProgressServer call is not dropped.
    		new Thread() { public void run() {
    			if (m_data_progress_server != null) {
    				m_data_progress_server.removeHandler(i_handler);
    				if (m_data_progress_handler == i_handler) m_data_progress_handler	= null;
    			}
			}}.start();
    	}
    	
    	@Override
    	public Object getStatus() {
    		return m_data_status;
    	}
        
    	/**
    	 * Set status.
    	 * @param p_status
    	 *    new status
    	 */
    	private void setStatus(final Object p_status) {
    		m_data_status	= p_status;
    	}
    	
    	protected void convertImpl(
    		final pMetadata p_infile, 
    		final File p_outfile, 
    		final Runnable p_runnable
    	) throws pDesktop.pDesktopExecutionException {
    		// Runs one ffmpeg conversion from the metadata's file to p_outfile, holding a read
    		// lock on the input and a write lock on the output for the whole run. The kind of
    		// conversion is chosen from the types of both files. Every failure, including a
    		// non-zero ffmpeg return code or an unsupported picture case, is turned into a
    		// pDesktopExecutionException by handle and thrown. The end runnable runs on this
    		// worker thread only after ffmpeg has succeeded.
    		pConversionManager.checkInputMetadata(p_infile);
    		
    		final File 					i_infile		= ((pFileUtil.pFileContainer) p_infile).getFile();
    		pExternalProcessResult 	pr              = null;
    		// The locks are taken before the try so the finally block can release them in every
    		// case; the input read lock is taken first and released last.
    		final pFileReadWriteLock.pReadLock 	i_ilock		= pFileReadWriteLock.getReadLock(i_infile);
    		final pFileReadWriteLock.pWriteLock	i_olock		= pFileReadWriteLock.getWriteLock(p_outfile);
    		try {
    			String[] 		i_args          = null;
    			// Each file is classified by the default document type filters; a .webp name also
    			// counts as a picture, in addition to whatever pWebImageFileDocumentType accepts.
    			final boolean	i_in_audio		= pAudioFileDocumentType.getDefaultInstance().accept(i_infile);
    			final boolean	i_out_audio		= pAudioFileDocumentType.getDefaultInstance().accept(p_outfile);
    			final boolean	i_in_picture	= 
    				pWebImageFileDocumentType.getDefaultInstance().accept(i_infile) 
        			|| pFilenameUtil.extensionMatches(i_infile.getName(), ".webp");
    			final boolean	i_out_picture	= 
    				pWebImageFileDocumentType.getDefaultInstance().accept(p_outfile) 
        			|| pFilenameUtil.extensionMatches(p_outfile.getName(), ".webp");
    			File			i_tmp			= null;
    			
    			// Images
    			if (i_in_picture && i_out_picture) {
    				// Picture to picture is a plain ffmpeg re-encode that keeps the metadata of
    				// input 0; a picture on only one side is rejected by the two branches below.
    				i_args		= new String[] { 
    					"-y", 
    					"-i", i_infile.getAbsolutePath(), 
    					"-map_metadata", "0", 
    					p_outfile.getAbsolutePath() 
    				};
    			} else if (i_in_picture) {
    				// This exception is caught by this method's own catch and wrapped by handle,
    				// so callers receive it as a pDesktopExecutionException.
    				throw new IllegalArgumentException(
            			"Unsupported Conversion (picture to video/audio)..."
                    );
    			} else if (i_out_picture) {
    				throw new IllegalArgumentException(
            			"Unsupported Conversion (video/audio to picture)..."
                    );
    			}
    			
    			// Progress arguments are prepared after the picture checks. The picture arguments
    			// built above are kept because the video-to-video branch runs only while i_args is
    			// still null, so picture runs carry no -progress pair.
    			final String[] i_pserver	= prepareProgressServer();
    			// Audio in and audio out uses the audio builder. Any other input with an audio
    			// output is treated as video to audio. Otherwise, when no picture arguments exist
    			// yet, the job is video to video.
    			if (i_in_audio && i_out_audio) {	// Audio to Audio
    				i_args                   = prepareAudioToAudioArgs(p_infile, p_outfile, i_infile, i_pserver);
    			} else if (i_out_audio) {	// Video to Audio
    				// An mp3 taken from a video is first written to a temporary .mp3 file and then
    				// trimmed into p_outfile by pAudioTranscoder_TrimmedMP3 after ffmpeg returns.
    				if (pFilenameUtil.extensionMatches(p_outfile.getName(), "mp3")) {
                		i_tmp        = pFileUtil.createTempFile("mp3", ".mp3");
    					i_args                = prepareVideoToMP3Args(p_infile, i_tmp, i_infile, i_pserver);
    				} else {
    					i_args                = prepareVideoToAudioArgs(p_infile, p_outfile, i_infile, i_pserver);
    				}
                } else if (i_args == null) {	// Video to video
                    i_args                   = prepareVideoToVideoArgs(p_infile, p_outfile, i_infile, i_pserver);
                }
    			
                // Creates the output's parent folder so that ffmpeg can write the file.
                pUnix.createFileFolder(p_outfile);
                
                // Every .mp3 output takes this branch, whether the source is audio or video; the
                // trim step runs only when a temp file was created, which happens only for video
                // to mp3.
                if (pFilenameUtil.extensionMatches(p_outfile.getName(), ".mp3")) {
                	// Trimmed MP3
                    pr                       = pTranscoderManager.getDefaultInstance().execFFMpeg(
                        i_args, 
                        DESKTOP_SCREENSHOT_OPTIONS
                    );
                	if (i_tmp != null) pAudioTranscoder_TrimmedMP3.trim(i_tmp, p_outfile);
                } else if (i_in_picture && i_out_picture) {
                	// Image Copy
                	pr                       = pTranscoderManager.getDefaultInstance().execFFMpeg(
                        i_args, 
                        DESKTOP_SCREENSHOT_OPTIONS
                    );
                	// Exif data is copied from the original picture onto the new one right after
                	// ffmpeg returns, before its return code is checked.
                	pSanselanClient.copyExifData(i_infile, p_outfile);
                } else {
                    pr                       = pTranscoderManager.getDefaultInstance().execFFMpeg(
                        i_args, 
                        DESKTOP_SCREENSHOT_OPTIONS
                    );
                }
                // The exec options turn off the library's own zero-return-code check, so failure
                // is detected here. The bare Exception only carries control into the catch, where
                // handle builds the message from ffmpeg's stderr lines.
                if (pr.getReturnCode() != 0) {
                    throw new Exception();
                }
                // An end runnable that is a pSwingObject receives this job's id under
                // RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, which is Class.toString plus ".id",
                // i.e. "class tv.selridor.fwrk.media.transcode.pConversionManager.id", so it can
                // look up its own job.
                if (p_runnable != null) {
                	if (p_runnable instanceof pSwingObject) {
                		((pSwingObject) p_runnable).putValue(RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, getID());
                	}
                    p_runnable.run();
                }
            } catch (Throwable ex) {
                // handle traces the failure and reports it to the error event handler, then
                // returns the exception so it can be thrown here; exceptions thrown by the end
                // runnable are wrapped the same way.
                throw handle(ex, i_infile, p_outfile, pr);
            } finally {
            	i_olock.unlock();
            	i_ilock.unlock();
            	// The handler field is read once into a local and removed here as well as on
            	// progress=end, so a failed or aborted ffmpeg run does not leave its handler on
            	// the server.
            	final pHTTPPayloadHandler	i_handler	= m_data_progress_handler;
            	if (m_data_progress_server != null && i_handler != null) {
            		m_data_progress_server.removeHandler(i_handler);
            	}
            }
    	}
    	private String[] prepareVideoToAudioArgs(
    		final pMetadata 	p_infile, 
    		final File 			p_outfile, 
    		final File			i_infile,
    		final String[]		p_args
    	) {
    		// Prepare variables
            final ArrayList<String>	i_targs	= new ArrayList<>();
            // Builds the arguments in this order: -y, the optional progress pair, an optional -ss
            // from start.ms, -i with the input, -q:a 0, -map_metadata 0:g, -map a, an optional -t,
            // then the output. Putting -ss before -i makes ffmpeg seek in the input before
            // decoding.
            String 					i_startms     = null;
            String 					i_value;
            
            i_targs.add("-y");
            if (p_args != null) {
            	for (final String i_arg: p_args) {
            		i_targs.add(i_arg);
            	}
            }
            // The assignment inside the test keeps start.ms for the two -t checks below, which
            // only apply when a start was given.
            if (pString.isValid(i_startms = p_infile.getString("start.ms"))) {
                i_targs.add("-ss");
                i_targs.add(i_startms);
            }
            i_targs.add("-i");
            i_targs.add(i_infile.getAbsolutePath());
            // Variable bitrate, highest quality audio
            i_targs.add("-q:a");
            i_targs.add("0");
            // -map_metadata 0:g copies the global metadata of input 0, and -map a keeps only the
            // audio streams in the output.
            i_targs.add("-map_metadata");
            i_targs.add("0:g");
            i_targs.add("-map");
            i_targs.add("a");
            if (
            	pString.isValid(i_startms) 
            	&& pString.isValid(i_value = p_infile.getString("end.ms"))
        	) {
                // The clip length is end.ms minus start.ms as parsed by pDuration.parseDuration,
                // divided by 1000 and then formatted by toClockString; for example, parsed values
                // 25000 and 10000 give 15 before formatting.
                i_targs.add("-t");
                i_targs.add(
                	pDuration.toClockString(
                		(pDuration.parseDuration(i_value) - pDuration.parseDuration(i_startms)) / 1000L)
                	.toString()
                );
            }
            // When both end.ms and time.ms are present, two -t pairs are emitted, with the time.ms
            // pair last.
            if (
            	pString.isValid(i_startms) 
            	&& pString.isValid(i_value = p_infile.getString("time.ms"))
            ) {
                i_targs.add("-t");
                i_targs.add(i_value);
            }
            i_targs.add(p_outfile.getAbsolutePath());
            
            return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
    	}
    	private String[] prepareVideoToMP3Args(
        	final pMetadata 	p_infile, 
        	final File 			p_outfile, 
        	final File			i_infile,
    		final String[]		p_args
    	) {
    		// Prepare variables
            final ArrayList<String>	i_targs	= new ArrayList<>();
            // Uses the same layout as the video-to-audio builder but without -q:a, -map_metadata
            // and -map, which leaves stream choice and quality to ffmpeg's defaults for mp3; here
            // p_outfile is the temporary file that is trimmed afterwards.
            String 					i_startms     = null;
            String 					i_value;
            
            i_targs.add("-y");
            if (p_args != null) {
            	for (final String i_arg: p_args) {
            		i_targs.add(i_arg);
            	}
            }
            if (pString.isValid(i_startms = p_infile.getString("start.ms"))) {
                i_targs.add("-ss");
                i_targs.add(i_startms);
            }
            i_targs.add("-i");
            i_targs.add(i_infile.getAbsolutePath());
            if (
            	pString.isValid(i_startms) 
            	&& pString.isValid(i_value = p_infile.getString("end.ms"))
        	) {
                i_targs.add("-t");
                i_targs.add(
                	pDuration.toClockString(
                		(pDuration.parseDuration(i_value) - pDuration.parseDuration(i_startms)) / 1000L)
                	.toString()
                );
            }
            if (
            	pString.isValid(i_startms) 
            	&& pString.isValid(i_value = p_infile.getString("time.ms"))
            ) {
                i_targs.add("-t");
                i_targs.add(i_value);
            }
            i_targs.add(p_outfile.getAbsolutePath());
            
            return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
    	}
    	private String[] prepareAudioToAudioArgs(
        	final pMetadata 	p_infile, 
        	final File 			p_outfile, 
        	final File			i_infile,
    		final String[]		p_args
    	) {
    		// Prepare variables
            final ArrayList<String>	i_targs	= new ArrayList<>();
            // Builds the arguments in this order: -y, an optional -ss from start.ms, -i with the
            // input, an optional -t, then the output, with codec and quality left to ffmpeg's
            // defaults for the output extension.
            String 					i_startms     = null;
            String 					i_value;
            
            i_targs.add("-y");
            if (pString.isValid(i_startms = p_infile.getString("start.ms"))) {
                i_targs.add("-ss");
                i_targs.add(i_startms);
            }
            i_targs.add("-i");
            i_targs.add(i_infile.getAbsolutePath());
            if (
            	pString.isValid(i_startms) 
            	&& pString.isValid(i_value = p_infile.getString("end.ms"))
        	) {
                i_targs.add("-t");
                i_targs.add(
                	pDuration.toClockString(
                		(pDuration.parseDuration(i_value) - pDuration.parseDuration(i_startms)) / 1000L)
                	.toString()
                );
            }
            if (
            	pString.isValid(i_startms) 
            	&& pString.isValid(i_value = p_infile.getString("time.ms"))
            ) {
                i_targs.add("-t");
                i_targs.add(i_value);
            }
            i_targs.add(p_outfile.getAbsolutePath());
            
            return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
    	}
    	private String[] prepareVideoToVideoArgs(
        	final pMetadata 		p_infile, 
        	final File 			p_outfile, 
        	final File			i_infile,
        	final String[]		p_args
        ) {
        	// Prepare variables
            final ArrayList<String>		i_targs	= new ArrayList<>();
            // Video to video reads the keys start, end and time, not the .ms keys that the audio
            // builders read.
            String 					i_startms     = null;
            String 					i_value;
            
            i_targs.add("-y");
            if (p_args != null) {
            	for (final String i_arg: p_args) {
            		i_targs.add(i_arg);
            	}
            }
            if (pString.isValid(i_startms = p_infile.getString("start"))) {
                i_targs.add("-ss");
                i_targs.add(i_startms);
            }
            
            i_targs.add("-i");
            i_targs.add(i_infile.getAbsolutePath());
            // Variable bitrate, highest quality audio and video
            i_targs.add("-q:a");
            // Quality 0 is requested for both the audio and the video encoder.
            i_targs.add("0");
            i_targs.add("-q:v");
            i_targs.add("0");
            // A crop filter is added only when the metadata knows the frame size and pFFMPEGUtil
            // returns a valid crop argument for that size.
            final Dimension	i_dim	= p_infile.getDimension();
            if (i_dim != null) {
            	final String	i_crop	= pFFMPEGUtil.getCroppingArg("", i_dim);
            	if (pString.isValid(i_crop)) {
            		i_targs.add("-filter:v");
            		i_targs.add(i_crop);
            	}
            }
            if (
            	pString.isValid(i_startms) 
            	&& pString.isValid(i_value = p_infile.getString("end"))
        	) {
                i_targs.add("-t");
                // Same end-minus-start arithmetic as the audio builders: the parsed difference is
                // divided by 1000 and then formatted with toClockString.
                i_targs.add(
                	pDuration.toClockString(
                		(pDuration.parseDuration(i_value) - pDuration.parseDuration(i_startms)) / 1000L)
                	.toString()
            	);
            }
            if (
            	pString.isValid(i_startms) 
            	&& pString.isValid(i_value = p_infile.getString("time"))
            ) {
                i_targs.add("-t");
             	i_targs.add(i_value);
            }
            i_targs.add(p_outfile.getAbsolutePath());
            
            return i_targs.toArray(pString.STRINGS_EMPTY_ARRAY);
        }
    	
    	protected void optimizeImpl(
			final pMetadata 	p_infile, 
			final File 			p_outfile, 
			final Runnable		p_runnable
		) throws pDesktop.pDesktopExecutionException {
    		// Remuxes the file without re-encoding: -map 0 takes every stream and -c copy copies
    		// each one, while -movflags faststart moves the MP4 index to the front for progressive
    		// playback. When the input and output are the same file, the work goes to the in-place
    		// variant, which writes through a temp file instead.
    		pConversionManager.checkInputMetadata(p_infile);
    		
    		final File 					i_infile		= ((pFileUtil.pFileContainer) p_infile).getFile();
    		if (i_infile.equals(p_outfile)) {
    			optimizeImpl(p_infile, p_runnable);
    		} else {
	    		pExternalProcessResult 		pr              = null;
	    		// Lock order matches convertImpl: read lock on the input, then write lock on the
	    		// output.
	    		final pFileReadWriteLock.pReadLock 	i_ilock		= pFileReadWriteLock.getReadLock(i_infile);
	    		final pFileReadWriteLock.pWriteLock	i_olock		= pFileReadWriteLock.getWriteLock(p_outfile);
	    		try {
	    			final String[] i_args	= new String[] { 
	    				"-y", 
	                    "-i", i_infile.getAbsolutePath(),
	                    "-movflags", "faststart",
	                    "-map", "0",	// Make sure we map everything (audio/video/subtitles) form input to output video
	                    "-c", "copy",
	                    p_outfile.getAbsolutePath()
	                };
	                pUnix.createFileFolder(p_outfile);
	                pr               = pTranscoderManager.getDefaultInstance().execFFMpeg(
	                    i_args, 
	                    DESKTOP_SCREENSHOT_OPTIONS
	                );
	                // A non-zero return code goes to handle, which pulls the error text from
	                // ffmpeg's stderr lines.
	                if (pr.getReturnCode() != 0) {
	                    throw new Exception();
	                }
	                if (p_runnable != null) {
	                	if (p_runnable instanceof pSwingObject) {
	                		((pSwingObject) p_runnable).putValue(RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, getID());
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
        }
    	
    	protected void optimizeImpl(
    		final pMetadata 	p_infile, 
    		final Runnable		p_runnable
    	) throws pDesktop.pDesktopExecutionException {
    		// Only a write lock on the input is taken, since the input is both read and replaced.
    		// ffmpeg writes to "tmp-" plus the file name in the same folder; for movie.mp4 that is
    		// tmp-movie.mp4 beside it.
    		pConversionManager.checkInputMetadata(p_infile);
    		
    		final File 					i_infile		= ((pFileUtil.pFileContainer) p_infile).getFile();
    		pExternalProcessResult 		pr              = null;
    		final pFileReadWriteLock.pWriteLock	i_olock		= pFileReadWriteLock.getWriteLock(i_infile);
    		try {
    			final File	i_tmp		= new File(i_infile.getParentFile(), "tmp-".concat(i_infile.getName()));
    			final String[] i_args	= new String[] { 
    				"-y", 
                    "-i", i_infile.getAbsolutePath(),
                    "-movflags", "faststart",
                    "-map", "0",	// Make sure we map everything (audio/video/subtitles) form input to output video
                    "-c", "copy",
                    i_tmp.getAbsolutePath()
                };
                pUnix.createFileFolder(i_tmp);
                pr               = pTranscoderManager.getDefaultInstance().execFFMpeg(
                    i_args, 
                    DESKTOP_SCREENSHOT_OPTIONS
                );
                // On failure the partial temp file is deleted before throwing, so the original
                // file stays untouched.
                if (pr.getReturnCode() != 0) {
                	if (i_tmp.exists()) {
                		pFileUtil.delete(i_tmp, false, false);
                	}
                    throw new Exception();
                }
                // Moving the temp file over the input replaces it with the remuxed copy; the end
                // runnable runs only after the move.
                pFileUtil.move(i_tmp, i_infile);
                if (p_runnable != null) {
                	if (p_runnable instanceof pSwingObject) {
                		((pSwingObject) p_runnable).putValue(RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, getID());
                	}
                    p_runnable.run();
                }
            } catch (Throwable ex) {
                // The output is passed as null because the input file itself was the target.
                throw handle(ex, i_infile, null, pr);
            } finally {
            	i_olock.unlock();
            }
        }
    	
    	
        /**
         * Scans ffmpeg's stderr lines for the first non-blank line that starts with "[" and uses
         * the text after the closing "]" as the reason, so "[aac] Invalid data" yields "Invalid
         * data". Two messages are built, one with the raw path and one with
         * pFilenameUtil.toSafeText of the path, and both keep ex and the process result.
         */
        private pDesktop.pDesktopExecutionException handle(final Throwable ex, final File p_infile, final File p_outfile, final pExternalProcessResult p_pr) {
    		if (
    			p_pr != null 
    			&& pReflect.isListOf(p_pr.m_errorLines, String.class)
    		) {
    			for (final String i_line: p_pr.m_errorLines) {
    				if (pString.isValid(i_line)) {
    					String i_line2	= i_line.trim();
    	    			if (i_line2.charAt(0) == '[') {
    	    				// With no "]" in the line, indexOf returns -1 and substring(0) keeps
    	    				// the whole line.
    	    				final int pos = i_line2.indexOf(']');
    	    				i_line2	= i_line2.substring(pos + 1).trim();
    	    				if (pString.isValid(i_line2)) {
    	    					final String 	i_path	= p_infile.getAbsolutePath();
    		    				return handle(
    			        			new pDesktop.pDesktopExecutionException(
    	    			    			new StringBuilder("Media conversion failed: ")
    	    			    				.append(i_path).append(": ").append(i_line2).toString(),
    			    			    	new StringBuilder("Media conversion failed: ")
    			    			    		.append(pFilenameUtil.toSafeText(i_path)).append(": ").append(i_line2).toString(),
    			    			    	ex,
    			    			    	p_pr
    		        				),
    		        				p_infile,
    		        				p_outfile
			        			);
    	    				}
    	    			}
    				}
    			}
    		}
    		// Used when there is no process result or no stderr line of the bracketed form; the
    		// exception then carries ex and the process result without a custom message.
    		return handle(new pDesktop.pDesktopExecutionException(ex, p_pr), p_infile, p_outfile);
    	}
        /**
         * Traces the failure with the input path and, when the runnable has an error event
         * handler, posts an event with the runnable id, title and data of input, output and
         * process result. It returns ex so the caller can throw it or store it.
         */
        private pDesktop.pDesktopExecutionException handle(final pDesktop.pDesktopExecutionException ex, final File p_infile, final File p_outfile) {
        	if (pStaticTraceImpl.isErrorEnabled()) {
        		pStaticTraceImpl.error(TRACE_PREFIX, "Media conversion failed: ", p_infile.getAbsolutePath(), ex);
        	}
        	final pErrorEventHandler	i_handler	= getErrorEventHandler();
        	if (i_handler != null) {
        		i_handler.addError(
        			new pDefaultErrorEvent(
        				getID(),
        				ex,
        				getTitle(),
        				new Object[] { p_infile, p_outfile, ex.getProcessResult() }
        			)
        		);
        	}
        
            return ex;
        }
    }// pRunnable
    
    // --------------------------------------------------------------------------- //
    // ---- Constants Section ---------------------------------------------------- //
    // --------------------------------------------------------------------------- //
    public static final HashMap<String, Object> DESKTOP_SCREENSHOT_OPTIONS = new HashMap<>(5);
    static {
        // Shared exec options for every execFFMpeg call in this class: run in the foreground, with
        // stdout parsing off, stderr parsing on and the CMD_C option off.
        DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), false);
        DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_PARSE_STDOUT.getName(), false);
        DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_PARSE_STDERR.getName(), true);
        DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CMD_C.getName(), false);
        // The library's zero-return-code check is off because every caller tests getReturnCode
        // itself and routes failures through its own error path.
        DESKTOP_SCREENSHOT_OPTIONS.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), false);
    }
    
    // --------------------------------------------------------------------------- //
    // ---- Members Section ------------------------------------------------------ //
    // --------------------------------------------------------------------------- //
    /** Default instance of this type */
    private static final pConversionManager  DEFAULT             = new pConversionManager();
    /** Index (string Id) => request */
    private final pHashMapUtil.pConcurrentBidiMap<String, pRequest>	m_index	= 
    	new pHashMapUtil.pConcurrentBidiMap<>();
    /** Datum: media conversions */
    private final pManagedThreadPoolExecutor    	m_executor_conversion	=
    	(pManagedThreadPoolExecutor) pThreadPoolExecutor.configure(
    		new pManagedThreadPoolExecutor(
    			"conversion",
	    		4,
	    		4,
	    		10000L, TimeUnit.MILLISECONDS, 
	    		new pThreadFactory(new ThreadGroup("Media Converter"), true)
	    		
    		) {
				// When the executor drops a pRunnable, its id is also removed from m_index, so an
				// old request no longer maps to a job that no longer exists.
				protected void beforeRemove(final Runnable r) {
					if (r instanceof pRunnable) {
						pConversionManager.this.m_index.removeByKey(((pRunnable) r).getID());
					}
				};
			}, 
    		new pConfigHandler(pTranscoderManager.class)
	);
    /** Datum: HTTP Server for real time progress */
    private pHTTPServer			m_data_server;
    /** Flag: initialization */
    private boolean             m_flag_initialized  = false;

    // --------------------------------------------------------------------------- //
    // ---- Constructor Section -------------------------------------------------- //
    // --------------------------------------------------------------------------- //
    /**
     * Cnstr.
     */
    private pConversionManager() {
        // Initialize data members with default value
        m_executor_conversion.setFinishedMaxsize(100);
    }

    /**
     * Create and start the HTTP server receiving ffmpeg progress.
     */
    private void createProgressServer() {
    	// Any failure is traced as a warning and swallowed, so conversions still run; if the
    	// server constructor itself throws, m_data_server stays null and prepareProgressServer
    	// adds no -progress arguments.
    	try {
	    	m_data_server	= new pHTTPServer(getConfigHandler());
	    	m_data_server.setDaemon(true);
	    	m_data_server.init();
	    	m_data_server.start();
    	} catch (Throwable ex) {
    		if (pStaticTraceImpl.isWarningEnabled()) {
    			pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to start HTTP progress server", ex.getMessage());
    		}
    	}
    }
    
    /**
     * Create the progress server once.
     */
    private synchronized void start() {
        // One-shot initialisation under the instance lock; the flag is set even when creation
        // failed, so creation is not attempted again.
        if (!m_flag_initialized) {
            createProgressServer();
            m_flag_initialized  = true;
        }
    }

    /**
     * Get conversion end runnable.
     * @param p_id
     *    conversion id
     * @return conversion end runnable (may be <code>null</code>)
     */
    public Runnable getConversionEndRunnable(final String p_id) {
    	// Every job built by this class stores {input, output, end runnable} as its data, so slot
    	// 2 is the end runnable. Ids that the executor does not hold return null.
    	pSwingUtil.pRunnable i_runnable = (pRunnable) m_executor_conversion.getByID(p_id);
    	if (i_runnable == null) return null;
    	return (Runnable) i_runnable.getData()[2];
    }
    
    /**
     * Check whether a conversion is completed.
     * @param p_id
     *    conversion id
     * @return <code>true</code> if conversion is completed (or unknown), <code>false</code> if still running
     * @throws pSwingUtil.pRunnable.pExecutionFailure
     *    if something wrong happen while waiting for the conversion
     * @throws pDesktop.pDesktopExecutionException 
     *    if execution failed
     */
    public boolean isCompleted(final String p_id) 
    throws pSwingUtil.pRunnable.pExecutionFailure, pDesktop.pDesktopExecutionException {
    	// Unknown ids, including those already dropped by the executor, count as completed. The
    	// future is polled with a 1 ms timeout, and a timeout means the job is still running. Any
    	// other wait failure is traced and rethrown as pExecutionFailure. After completion, a
    	// stored output datum is rethrown as a pDesktopExecutionException.
    	pSwingUtil.pRunnable i_runnable = (pRunnable) m_executor_conversion.getByID(p_id);
    	if (i_runnable == null) return true;
    	try {
    		final Future<?> i_future = i_runnable.getFuture();
			if (p_id == null) return true;
	    	i_future.get(1L, TimeUnit.MILLISECONDS);
		} catch (final TimeoutException ex) { 
			return false;
		} catch (final Exception ex) {
	    	if (pStaticTraceImpl.isErrorEnabled()) {
	    		// Data slot 0 holds a single pMetadata for one-file jobs and a List of pMetadata
	    		// for the list variants, so the trace prints either the file path or the joined
	    		// list.
	    		Object p_infile = i_runnable.getData(0);
	    		if (p_infile instanceof pFileUtil.pFileContainer) p_infile = ((pFileUtil.pFileContainer) p_infile).getFile();
	    		if (p_infile instanceof File) {
	    			pStaticTraceImpl.error(
		        		TRACE_PREFIX, 
		        		"Waiting for media conversion failed: ", 
		        		((File) p_infile).getAbsolutePath(),
		        		ex
		        	);
	    		} else {
	    			pStaticTraceImpl.error(
			        	TRACE_PREFIX, 
			        	"Waiting for media conversion failed: ", 
			        	pStringList.toString((List<pMetadata>) p_infile, ", ", false),
			        	ex
		        	);    		
	    		}
	        }
	    	throw new pSwingUtil.pRunnable.pExecutionFailure();
		}
    	// A finished job whose output data is null succeeded; a stored pDesktopExecutionException
    	// is rethrown as it is, and any other throwable is wrapped.
    	if (i_runnable.getOutputData(0) instanceof pDesktop.pDesktopExecutionException) {
    		throw (pDesktop.pDesktopExecutionException) i_runnable.getOutputData(0);
    	} else if (i_runnable.getOutputData(0) != null) {
    		throw new pDesktop.pDesktopExecutionException((Throwable) i_runnable.getOutputData(0), (pExternalProcessResult) null);
    	}
	    return true;
	}
    
    /**
     * Convert data [infile] to a specific redding format.
     * <br>
     * Only audio & video file are accepted as input.
     * <br>
     * [outfile] extension indicates desired conversion format,
     * ex. ".mp4", ".ogv", ".flv", ...
     * <br>
     * This method returns immedialtely to caller; user should check <code>p_runnable</code>
     * to get notified when user input is converted (i.e. redding format is ready);
     * exception are handles using error event handler
     * @param p_infile
     *    input file
     * @param p_outfile
     *    output file
     * @param p_runnable
     *    feedback runnable which will be execute on end of conversion (may be <code>null</code>)
     * @param p_handler
     *    exceptions handler
     * @return run id, to retrieve error on future
     * @throws IllegalArgumentException
     *    if in argument is invalid
     * @see pErrorEventHandler
     */
    public String convert(
    	final pMetadata p_infile, 
    	final File p_outfile, 
    	final Runnable p_runnable, 
    	final pErrorEventHandler p_handler
    ) {
    	// Validates the inputs and returns at once, while the work runs on the executor. A second
    	// call with the same input and output while the first job is unfinished returns the first
    	// id instead of starting another ffmpeg run.
    	checkInputMetadata(p_infile);
    	
    	final File 							i_infile	= ((pFileUtil.pFileContainer) p_infile).getFile();
    	String 								i_id       	= null;
    	final pConversionManager.pRequest	i_value		= new pConversionManager.pRequest(
    		i_infile, 
    		p_outfile
    	);
    	// check() throws IllegalStateException on invalid file lists before any index entry is
    	// made.
    	i_value.check();
    	// The lookup, the removal of a stale entry and the insert all happen under one lock on
    	// m_index, so concurrent submissions of the same request share one id.
    	synchronized (m_index) {
    		i_id 	= m_index.getKey(i_value);
	    	if (i_id != null && !m_executor_conversion.isFinished(m_executor_conversion.getByID(i_id))) {
	    		return i_id;
	    	} else if (i_id != null) {
	    		// A finished job for the same request is forgotten and a new id is created, so
	    		// calling again after completion runs ffmpeg again.
	    		m_index.removeByKey(i_id);
	    	}
	    	
	    	i_id = UUID.randomUUID().toString();
	    	m_index.put(i_id, i_value);
        }
        // The progress server is created on the first conversion and handed to the runnable, which
        // may receive null if creation failed.
        start();
        final pRunnable	i_runnable	= new pRunnable(i_id, new Object[] { p_infile, p_outfile, p_runnable }, m_data_server) {
            @Override
            public void run() {
                // The run reads its arguments back from the data slots, using the same layout that
                // getConversionEndRunnable and isCompleted read.
                final pMetadata p_infile    = (pMetadata) getData(0);
                final File   	p_outfile = (File) getData(1);
                final Runnable 	p_runnable 	= (Runnable) getData(2);
                
                try {
                	// On failure, handle inside convertImpl has already traced and reported the
                	// error; the exception is kept only so isCompleted can rethrow it.
                	convertImpl(p_infile, p_outfile, p_runnable);
                } catch (pDesktop.pDesktopExecutionException ex) {
                	// The error is stored as output data for isCompleted; handle already reported
                	// it to the error handler.
                	setOutputData(ex);
                }
            }
        };
        i_runnable.setTitle(
        	new StringBuilder(
        		"Convert ").append(pFilenameUtil.toSafeText(i_infile))
        	.append(" into ").append(p_outfile.getName())
        	.toString()
        );
        i_runnable.setErrorEventHandler(p_handler);
        // The runnable is submitted under its id, which getByID resolves later; its future is
        // attached right after submit so isCompleted can wait on it.
        final Future<?> i_future	= m_executor_conversion.submit(i_runnable.getID(), i_runnable);
        i_runnable.setFuture(i_future);
        
        return i_runnable.getID();
    }// convert
    
    /**
     * Optimize for FastStart.
     * <br>
     * ex. <code>./ffmpeg -i ./source.mp4 -movflags faststart -map 0 -c copy ./target.mp4</code>
     * <br>
     * This method returns immedialtely to caller; user should check <code>p_runnable</code>
     * to get notified when user input is converted (i.e. redding format is ready);
     * exception are handles using error event handler
     * @param p_infile
     *    input file
     * @param p_outfile
     *    output file
     * @param p_runnable
     *    feedback runnable which will be execute on end of conversion (may be <code>null</code>)
     * @param p_handler
     *    exceptions handler
     * @return run id, to retrieve running runnable
     * @throws IllegalArgumentException
     *    if in argument is invalid
     * @see pErrorEventHandler
     */
    public String optimize(
    	final pMetadata p_infile, 
    	final File p_outfile, 
    	final Runnable p_runnable, 
    	final pErrorEventHandler p_handler
    ) {
    	pConversionManager.checkInputMetadata(p_infile);
    	
    	final File							i_infile	= ((pFileUtil.pFileContainer) p_infile).getFile();
    	String 								i_id       	= null;
    	// The request is built with the overlap check off and check() is not called, so the input
    	// may be its own output, and optimizeImpl then remuxes in place.
    	final pConversionManager.pRequest	i_value		= new pConversionManager.pRequest(
    		i_infile,
    		p_outfile,
    		false
    	);
    	synchronized (m_index) {
        	i_id 			= m_index.getKey(i_value);
        	if (i_id != null && !m_executor_conversion.isFinished(m_executor_conversion.getByID(i_id))) {
	    		return i_id;
        	} else if (i_id != null) {
        		m_index.removeByKey(i_id);
        	}
	    	
	    	i_id = UUID.randomUUID().toString();
	    	m_index.put(i_id, i_value);
        }
        // No progress server is passed and start() is not called, so optimize jobs publish no
        // progress status.
        final pRunnable i_runnable = new pRunnable(i_id, new Object[] { p_infile, p_outfile, p_runnable }, null) {
            @Override
            public void run() {
                final pMetadata p_infile	= (pMetadata) getData(0);
                final File		p_outfile = (File) getData(1);
                final Runnable 	p_runnable 	= (Runnable) getData(2);
                
                try {
                	optimizeImpl(p_infile, p_outfile, p_runnable);
                } catch (pDesktop.pDesktopExecutionException ex) {
                	// Stored for isCompleted; optimizeImpl has already reported the failure
                	// through handle.
                	setOutputData(ex);
                }
            }
        };
        i_runnable.setTitle(
        	new StringBuilder(
        		"Optimize ").append(pFilenameUtil.toSafeText(i_infile))
        	.append(" into ").append(p_outfile.getName())
        	.toString()
        );
        i_runnable.setErrorEventHandler(p_handler);
        final Future<?> i_future	= m_executor_conversion.submit(i_runnable.getID(), i_runnable);
        i_runnable.setFuture(i_future);
        
        return i_runnable.getID();
    }// optimize
    
    /**
     * Get <code>pMediaTrackList</code> for file.
     * @param p_file
     *    media file
     * @return
     *    <code>null</code> if file has no info
     */
    private pMediaTrackList getTracks(final File p_file) {
    	// Track information comes from the "metadata.tracks" string provider; a string that
    	// pString.isValid rejects gives null, which the concatenation job treats as an error.
    	final String i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(p_file);
    	if (pString.isValid(i_tracks)) {
    		return new pMediaTrackList(i_tracks);
    	}
    	return null;
    }
    
    /**
     * Concatenate data [infile] into a specific redding format.
     * <br>
     * Only audio & video file are accepted as input.
     * <br>
     * [outfile] extension indicates desired conversion format,
     * ex. ".mp4", ".ogv", ".flv", ...
     * <br>
     * This method returns immedialtely to caller; user should check <code>p_runnable</code>
     * to get notified when user input is converted (i.e. redding format is ready);
     * exception are handles using error event handler
     * @param p_infile
     *    input file
     * @param p_outfile
     *    output file
     * @param p_runnable
     *    feedback runnable which will be execute on end of conversion
     * @param p_handler
     *    exceptions handler
     * @return run id, to retrieve running runnable
     * @throws IllegalArgumentException
     *    if in argument is invalid
     * @see pErrorEventHandler
     */
    public String convert(
    	final List<pMetadata> p_infile, 
    	final File p_outfile, 
    	final Runnable p_runnable, 
    	final pErrorEventHandler p_handler
    ) {
    	// Concatenates all inputs, in list order, into one output with ffmpeg's concat filter.
    	// Every input is validated before the request is built, and check() accepts the single
    	// output for many inputs.
    	final int i_llen = p_infile.size();
    	for (int i = 0; i < i_llen; i++) {
    		final pMetadata i_in = p_infile.get(i);
    		checkInputMetadata(i_in);
    	}
    	
    	String 								i_id       	= null;
    	final pConversionManager.pRequest	i_value		= new pConversionManager.pRequest(
    		p_infile, 
    		p_outfile
    	);
    	i_value.check();
    	synchronized (m_index) {
    		i_id	= m_index.getKey(i_value);
	    	if (i_id != null && !m_executor_conversion.isFinished(m_executor_conversion.getByID(i_id))) {
	    		return i_id;
	    	} else if (i_id != null) {
	    		m_index.removeByKey(i_id);
	    	}
	    	i_id = UUID.randomUUID().toString();
	    	m_index.put(i_id, i_value);
        }
        start();
        final pRunnable	i_runnable	= new pRunnable(i_id, new Object[] { p_infile, p_outfile, p_runnable }, m_data_server) {
            @Override
            public void run() {
                final List<pMetadata> 	p_infile    	= (List<pMetadata>) getData(0);
                final File   			p_outfile	 	= (File) getData(1);
                final Runnable 			p_runnable 		= (Runnable) getData(2);
                
                final int i_llen = p_infile.size();
                // Read locks on every input are collected before the try so the finally block
                // releases each one; the output write lock is taken after them.
                final ArrayList<pFileReadWriteLock.pReadLock>	i_locks	= new ArrayList<>(i_llen);
                for (int i = 0; i < i_llen; i++) {
                	i_locks.add(pFileReadWriteLock.getReadLock(((pFileUtil.pFileContainer) p_infile.get(i)).getFile()));
                }
                final pFileReadWriteLock.pWriteLock	i_olock		= pFileReadWriteLock.getWriteLock(p_outfile);
                try {
                	try {
	                	// Inputs are listed with -i in list order, so index i in the filter refers
	                	// to the i-th list element.
	                	final ArrayList<String>	p_args = new ArrayList<>();
                        p_args.add("-y");
                        int i_len = p_infile.size();
                        for (int i = 0; i < i_len; i++) {
                        	final File i_infile = ((pFileUtil.pFileContainer) p_infile.get(i)).getFile();
                        	p_args.add("-i");
                        	p_args.add(i_infile.getAbsolutePath());
                        }
                        p_args.add("-filter_complex");
                        final StringBuilder	i_filter	= new StringBuilder();
                        int					i_a			= 0;
                        int					i_v			= 0;
                        // Counts the inputs that have at least one video track and at least one
                        // audio track; a stream kind is concatenated only when every input has it.
                        for (int i = 0; i < i_len; i++) {
                        	final File i_infile = ((pFileUtil.pFileContainer) p_infile.get(i)).getFile();
                        	final pMediaTrackList	i_tracks	= pConversionManager.this.getTracks(i_infile);
                        	if (i_tracks == null) {
                        		throw new Exception(
	                        		new StringBuilder("Cannot get track list for file: ").append(i_infile).toString()
                        		);
                        	}
                        	if (i_tracks.countVideoMediaTrack() > 0) {
                        		i_v++;
                        	}
                        	if (i_tracks.countAudioMediaTrack() > 0) {
                        		i_a++;
                        	}
                        }
                        // When no input has an audio or a video track, the job fails before ffmpeg
                        // is started.
                        if (i_a < 1 && i_v < 1) {
                        	throw new Exception("No audio or video track list for files");
                        }
                        // Example with 2 inputs that both have video and audio:
                        // [0:v:0][0:a:0][1:v:0][1:a:0]concat=n=2:v=1:a=1[outv][outa], mapped with
                        // -map [outv] -map [outa]. With 2 video inputs of which only one has
                        // audio: [0:v:0][1:v:0]concat=n=2:v=1[outv].
                        for (int i = 0; i < i_len; i++) {
                        	if (i_v == i_len) {
                        		i_filter.append('[').append(i).append(":v:0]");
                        	}
                        	if (i_a == i_len) {
                        		i_filter.append('[').append(i).append(":a:0]");
                        	}
                        }
                        i_filter.append("concat=n=");
                        i_filter.append(i_len);
                        if (i_v == i_len) {
                        	i_filter.append(":v=1");
                        } else {
                        	i_filter.append(":v=0");
                        }
                        if (i_a == i_len) {
                        	i_filter.append(":a=1");
                        }
                        if (i_v == i_len) {
                        	i_filter.append("[outv]");
                        }
                        if (i_a == i_len) {
                        	i_filter.append("[outa]");
                        }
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
                        final pExternalProcessResult i_pr = pTranscoderManager.getDefaultInstance().execFFMpeg(
                            p_args, 
                            DESKTOP_SCREENSHOT_OPTIONS
                        );
                        // A non-zero return code is raised with the process result attached and
                        // ends up in the catch below.
                        if (i_pr.getReturnCode() != 0) {
                        	throw new pDesktop.pDesktopExecutionException(new Exception("Media conversion failed"), i_pr);
                        }
                       
                        if (p_runnable != null) {
                        	if (p_runnable instanceof pSwingObject) {
	                    		((pSwingObject) p_runnable).putValue(RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, getID());
	                    	}
	                        p_runnable.run();
                        }
                	} catch (Throwable ex) {
                		// Errors here do not go through pRunnable.handle: they are traced with the
                		// output path, stored as output data for isCompleted, and posted to the
                		// runnable's error event handler with its title and data.
                		if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error(
	                            TRACE_PREFIX, 
	                            "Media conversion failed: ", 
	                            p_outfile.getAbsolutePath(),
	                            ex
                            );
                        }
	            		setOutputData(ex);
	                    getErrorEventHandler().addError(ex, getTitle(), getData());
	                }
                } finally {
                	// The output lock is released first, then each input lock in the order it was
                	// taken.
                	i_olock.unlock();
                	for (int i = 0, i_len2 = i_locks.size(); i < i_len2; i++) {
                		i_locks.get(i).unlock();
                	}
                }
	        }
	    };
	    i_runnable.setTitle(
	    	new StringBuilder(
	    		"Convert ").append(pStringList.toShortString(p_infile, ", ", false))
	    	.append(" into ").append(p_outfile.getName())
	    	.toString()
	    );
	    i_runnable.setErrorEventHandler(p_handler);
        final Future<?> i_future	= m_executor_conversion.submit(i_runnable.getID(), i_runnable);
        i_runnable.setFuture(i_future);
        
        return i_runnable.getID();
    }// convert

    /**
     * Convert a list of data to a list of data.
     * @param p_infile
     *    input files
     * @param p_outfiles
     *    output files
     * @param p_runnable
     *    feedback runnable which will be execute once all conversions succeeded
     * @param p_handler
     *    exceptions handler
     * @return run id, to retrieve running runnable
     */
    public String convert(
    	final List<pMetadata> p_infile, 
    	final List<File> p_outfiles, 
    	final Runnable p_runnable, 
    	final pErrorEventHandler p_handler
    ) {
    	// Converts input i to output i, one pair after another on a single worker thread, each
    	// through convertImpl with its own locks and progress handler. It stops at the first
    	// failure and stores that exception, and outputs written before the failure stay on disk.
    	// The end runnable runs only when every pair succeeded.
    	for (final pMetadata i_metadata: p_infile) {
    		checkInputMetadata(i_metadata);
    	}
    	
    	String 								i_id       	= null;
    	final pConversionManager.pRequest	i_value		= new pConversionManager.pRequest(
    		p_infile, 
    		p_outfiles
    	);
    	i_value.check();
    	// check() also accepts a single output for many inputs; this test requires exactly one
    	// output per input and runs before any index entry is made.
    	if (p_outfiles.size() != p_infile.size()) {
    		throw new IllegalArgumentException("Output file list is invalid");
    	}
    	synchronized (m_index) {
    		i_id	= m_index.getKey(i_value);
	    	if (i_id != null && !m_executor_conversion.isFinished(m_executor_conversion.getByID(i_id))) {
	    		return i_id;
	    	} else if (i_id != null) {
	    		m_index.removeByKey(i_id);
	    	}
	    	i_id = UUID.randomUUID().toString();
	    	m_index.put(i_id, i_value);
        }
        start();
        final pRunnable	i_runnable	= new pRunnable(i_id, new Object[] { p_infile, p_outfiles, p_runnable }, m_data_server) {
            @Override
            public void run() {
                final List<pMetadata> 	p_infile    	= (List<pMetadata>) getData(0);
                final List<File>   		p_outfiles	 	= (List<File>) getData(1);
                final Runnable 			p_runnable 		= (Runnable) getData(2);
                
                final int 	i_len 	= p_infile.size();
                int 	i_done 	= 0;
                for (int i = 0, i_len2 = i_len; i < i_len2; i++) {
                	final pMetadata 	i_in 		= p_infile.get(i);
                	final File				i_infile 	= ((pFileUtil.pFileContainer) i_in).getFile();
                	final File 			i_out 		= p_outfiles.get(i); 
		        	try {
		        		// A null end runnable is passed so that nothing runs per file; the
		        		// caller's end runnable runs once below, after the whole list.
		        		convertImpl(i_in, i_out, null);
		        		// Each success is recorded on the runnable as input absolute path mapped
		        		// to output file.
		        		putValue(i_infile.getAbsolutePath(), i_out);
		        		i_done++;
			   		} catch (pDesktop.pDesktopExecutionException ex) {
		                // convertImpl has already reported this failure through handle; the break
		                // leaves i_done below i_len, so the end runnable is skipped.
		                setOutputData(ex);
		                break;
		            }
                }
                if (
                	i_done == i_len 	// All doc successfully converted
                	&& p_runnable != null
				) {
                	if (p_runnable instanceof pSwingObject) {
                		((pSwingObject) p_runnable).putValue(RUNNABLE_TO_RUNNABLE_CONVERSION_ID_PROPNAME, getID());
                	}
                    p_runnable.run();
                }
	        }
	    };
	    i_runnable.setTitle(
	    	new StringBuilder(
	    		"Convert ").append(pStringList.toShortString(p_infile, ", ", false))
	    	.toString()
	    );
	    i_runnable.setErrorEventHandler(p_handler);
        final Future<?> i_future	= m_executor_conversion.submit(i_runnable.getID(), i_runnable);
        i_runnable.setFuture(i_future);
        
        return i_runnable.getID();
    }// convert
    
    /**
     * Get the list of runnable.
     * @return list of runnable
     */
    public pString.pHasJSONString getMediaConversions() {
        // The executor itself is returned as the JSON source that lists the conversion jobs.
        return m_executor_conversion;
    }

    // --------------------------------------------------------------------------- //
    // ---- Assertion methods ---------------------------------------------------- //
    // --------------------------------------------------------------------------- //
    /**
     * Check if input metadata can be processed.
     * Warning - metadata MUST implement <code>pFileUtil.pFileContainer</code> and
     * containing container must returns not-null file reference
     * @param p_metadata
     *    input metadata to check
     * @throws IllegalArgumentException
     *    if input metadata is invalid
     * @see pFileUtil.pFileContainer
     */  
    private static void checkInputMetadata(final pMetadata p_metadata) {
    	// Checks run in this order: the metadata is a pFileUtil.pFileContainer, its file is
    	// non-null, exists, is a regular file and is readable, and each failure throws
    	// IllegalArgumentException. Every public entry point and each Impl method calls this
    	// before casting the metadata to pFileContainer.
    	if (!(p_metadata instanceof pFileUtil.pFileContainer)) {
			throw new IllegalArgumentException(
            	"Input metadata has not file information"
            );
		}
    	final File i_infile	= ((pFileUtil.pFileContainer) p_metadata).getFile();
    	if (i_infile == null) {
    		throw new IllegalArgumentException(
            	"Input metadata has not file information"
            );
    	}
    	if (!i_infile.exists()) {
    		throw new IllegalArgumentException(
            	"Input metadata file cannot be found"
            );
    	}
    	if (!i_infile.isFile()) {
    		throw new IllegalArgumentException(
            	"Input metadata file is not a file"
            );
    	}
    	if (!i_infile.canRead()) {
    		throw new IllegalArgumentException(
            	"Input metadata file cannot be read"
            );
    	}
    }// checkInputMetadata
    
    // --------------------------------------------------------------------------- //
    // ---- Operation Section ---------------------------------------------------- //
    // --------------------------------------------------------------------------- //
    /**
     * Default instance of this type.
     * @return default instance of this
     */
    public static pConversionManager getDefaultInstance() { return DEFAULT; }
}// pConversionManager
