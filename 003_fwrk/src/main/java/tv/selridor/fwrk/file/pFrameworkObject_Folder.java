/*
 * Holds a data folder and can take an operating-system file lock on a file named "lock" inside it,
 * so that only one process works in the folder at a time. lockFolder opens that file read-write,
 * tries a non-blocking lock and, on success, writes the user, time and owner into a lock.cfg
 * beside it. When the lock cannot be had, it reads the same lock.cfg back to tell the caller who
 * holds the folder. The lock file, its RandomAccessFile, channel and FileLock live in fields and
 * are released together by closeFolderLock. setFolder is refused while a lock is held, so callers
 * must close the lock before switching folders.
 */
package tv.selridor.fwrk.file;

import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.properties.pFilePersistentMap;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.swing.util.pJComponentUtil_Lite;

public class pFrameworkObject_Folder
	extends pFrameworkObject
{
	/**
	 * Tag passed to every trace call from this class.
	 */
	private static String	TRACE_PREFIX	= "Folder" ;

	private File			m_data_folder ;
	private String			m_data_folder_path ;
	/**
	 * These four fields are set together by lockFolder and cleared together by closeFolderLock; a
	 * non-null m_data_file_lock_lock means the folder is currently locked.
	 */
	private File			m_data_file_lock ;
	private RandomAccessFile	m_data_file_lock_ram ;
	private FileChannel		m_data_file_lock_channel ;
	private FileLock		m_data_file_lock_lock ;

	public pFrameworkObject_Folder(File p_folder) {
		setFolder(p_folder) ;
		}

	public File getFolder(){
		return m_data_folder ;
		}

	public String getFolderAbsolutePath() {
		return m_data_folder_path ;
		}

	/**
	 * Caches the absolute path at the same moment as the folder, so the two getters always agree.
	 */
	protected void setFolder(File p_folder) {
		if( m_data_file_lock_lock != null )
			throw new IllegalStateException("Cannot change folder whilst it is locked");

		m_data_folder = p_folder ;
		m_data_folder_path = p_folder.getAbsolutePath() ;
		}

	/**
	 * Calling this again while the lock is held just returns true. When the folder is not an
	 * existing directory, no lock is attempted and true is still returned. The owner is used for
	 * the lock.cfg "lock.owner" entry: the title of its top-level Frame if it has one, else its
	 * toString.
	 */
	protected boolean lockFolder(Object p_lock_owner) throws Exception {
		if( m_data_file_lock_lock != null ) return true ;

		if( m_data_folder.isDirectory() && m_data_folder.exists() ){
			try {
				if( pStaticTraceImpl.isInfoEnabled() )
					pStaticTraceImpl.info(TRACE_PREFIX, "Locking folder ", m_data_folder.getAbsolutePath(), "...");
				m_data_file_lock = new File(m_data_folder, "lock");
				m_data_file_lock_ram = new RandomAccessFile(m_data_file_lock, "rw");
				m_data_file_lock_channel = m_data_file_lock_ram.getChannel();
				// tryLock does not wait. It returns null when another process holds the lock and
				// throws when this JVM already holds an overlapping one; the catch below handles
				// the throw, and both cases end in the null branch further down.
				m_data_file_lock_lock = m_data_file_lock_channel.tryLock();
				if( m_data_file_lock_lock == null ){
					if( pStaticTraceImpl.isInfoEnabled() )
						pStaticTraceImpl.info(TRACE_PREFIX, "Locking folder ", m_data_folder.getAbsolutePath(), "... Failed.");
					}
				else {
					if( pStaticTraceImpl.isInfoEnabled() )
						pStaticTraceImpl.info(TRACE_PREFIX, "Locking folder ", m_data_folder.getAbsolutePath(), "... Done.");
					// Writing lock.cfg is best effort: a failure only logs a warning and the
					// folder stays locked.
					try {
						Map<String, String> i_props = new HashMap<>() ;
						i_props.put("lock.user", pConfigUtil.SYSTEM_USER_NAME);
						i_props.put("lock.datetime", pString.toString(System.currentTimeMillis()));
						Container i_top = pJComponentUtil_Lite.getTopLevelAncestor(p_lock_owner);
						if( i_top instanceof Frame ){
							i_props.put("lock.owner", ((Frame) i_top).getTitle());
							}
						else {
							i_props.put("lock.owner", Objects.toString(p_lock_owner, null));
							}
						pFilePersistentMap.save(i_props, new File(m_data_file_lock.getParent(), "lock.cfg"), null);
						}
					catch( Throwable ex ){
						if( pStaticTraceImpl.isWarningEnabled() )
							pStaticTraceImpl.warn(TRACE_PREFIX, "Failed to save locked folder info into ", m_data_folder.getAbsolutePath(), ex.getMessage());
						}
					}
				}
			catch( Exception ex ){
				if( pStaticTraceImpl.isErrorEnabled() )
					pStaticTraceImpl.error(TRACE_PREFIX, "Locking folder ", m_data_folder.getAbsolutePath(), "... Failed", ex);
				}
			// Reached both when tryLock returned null and when an exception was caught. The partly
			// opened file and channel are closed first, then lock.cfg, written by whichever
			// process holds the lock, supplies the user and application named in the error.
			if( m_data_file_lock_lock == null ){
				closeFolderLock();
				pProperties i_props = new pProperties(new File(m_data_folder, "lock.cfg"));
				String i_user = i_props.getProperty("lock.user");
				String i_owner = i_props.getProperty("lock.owner");
				if( pString.isValid(i_user) ){
					throw new Exception(
							pStringUtil.concat(
									"The folder is locked by the user '", i_user, "' and application '", i_owner, "'...\n\nPlease close the application and retry."));
					}
				else {
					throw new Exception("The folder is locked by another application...");
					}
				}
			}

		return true ;
		}

	/**
	 * Releases in reverse order of acquisition: the FileLock first, then the channel, then the
	 * RandomAccessFile. A failed release is logged and the field is still cleared, so setFolder
	 * works afterwards.
	 */
	protected void closeFolderLock(){
		if( m_data_file_lock_lock != null ){
			try {
				m_data_file_lock_lock.release();
				if( pStaticTraceImpl.isInfoEnabled() )
					pStaticTraceImpl.info(TRACE_PREFIX, "Folder lock released for: ", m_data_file_lock.getAbsolutePath());
				}
			catch( IOException ex ){
				if( pStaticTraceImpl.isErrorEnabled() )
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to release folder lock for: ", m_data_file_lock.getAbsolutePath(), ex);
				}
			m_data_file_lock_lock = null ;
			}

		pCloseableUtil.close(m_data_file_lock_channel, "channel for: ", m_data_folder.getAbsolutePath());
		m_data_file_lock_channel = null ;

		pCloseableUtil.close(m_data_file_lock_ram, "random access file for: ", m_data_folder.getAbsolutePath());
		m_data_file_lock_ram = null ;

		m_data_file_lock = null ;
		}

	}
