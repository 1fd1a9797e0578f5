package tv.selridor.fwrk.document.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import tv.selridor.fwrk.document.pCanSaveDocumentAs;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pObjectProviders;

/**
 * The Class pFileDocument.
 */
public class pFileDocument extends pObjectDocument implements Cloneable, pFileUtil.pFileContainer, pCanSaveDocumentAs {

	public static final String TRACE_PREFIX = "FileDocument"; //$NON-NLS-1$

	/** The Constant FILEDOCUMENTS_EMPTY_ARRAY. */
	public static final pFileDocument[] FILEDOCUMENTS_EMPTY_ARRAY = new pFileDocument[0];

	static {
		// Lets the "source.file" object providers resolve a document to its underlying File.
		pObjectProviders.getDefaultInstance("source.file").addObjectProvider(pFileDocument.class,
				new pObjectProviders.pObjectProvider<pFileDocument>() {

					@Override
					public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
							final pFileDocument p_object) {
						return p_object.getFile();
					}
				});
	}

	/** The Constant TOSTRING_TRANSFORMER. */
	public static pStringProviders.pStringProvider<pFileDocument> TOSTRING_TRANSFORMER = new pStringProviders.pStringProvider<pFileDocument>() {

		@Override
		public String toString(final pStringProviders.pMainStringProvider<Object> p_parent,
				final pFileDocument p_file) {
			// Renders the document as its File, so both render the same text.
			return p_parent.toString(p_file.getFile());
		}
	};

	/** The Constant TOOBJECT_TRANSFORMER. */
	public static pObjectProviders.pObjectProvider<pFileDocument> TOOBJECT_TRANSFORMER = new pObjectProviders.pObjectProvider<pFileDocument>() {

		@Override
		public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent, final pFileDocument p_file) {
			// Converts the File rather than the document itself.
			return p_parent.toObject(p_file.getFile());
		}
	};

	/**
	 * Instantiates a new file document.
	 * 
	 * @param p_file
	 *            The file
	 */
	public pFileDocument(final File p_file) {
		this(null, p_file, null);
	}

	/**
	 * Instantiates a new file document.
	 * 
	 * @param p_file
	 *            The file
	 * @param p_encoding
	 *            The encoding
	 */
	public pFileDocument(final File p_file, final String p_encoding) {
		this(null, p_file, p_encoding);
	}

	/**
	 * Instantiates a new file document.
	 * 
	 * @param p_id
	 *            The id
	 * @param p_file
	 *            The file
	 * @param p_encoding
	 *            The file encoding to use
	 */
	public pFileDocument(final String p_id, final File p_file, final String p_encoding) {
		// The superclass gets the file before the null check, so the check below runs after the
		// superclass constructor has seen it.
		super(p_id, p_file);
		if (p_file == null) {
			throw new IllegalArgumentException("File cannot be null"); //$NON-NLS-1$
		}
		// A null encoding is stored as is, and getEncoding then returns null.
		setEncoding(p_encoding);
	}

	/**
	 * <p>
	 * Getter for the field <code>file</code>.
	 * </p>
	 * 
	 * @return a {@link java.io.File} object.
	 */
	@Override
	public File getFile() {
		return (File) getObject();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		// A "name" value overrides the file name. Any non-null value is turned into text by the
		// default string provider.
		final Object i_value = getValue("name"); //$NON-NLS-1$
		if (i_value != null) {
			return pStringProviders.getDefaultInstance().toString(i_value);
		}
		return getFile().getName();
	}

	/**
	 * Gets the encoding.
	 * 
	 * @return The encoding
	 */
	public String getEncoding() {
		// Reads back what setEncoding stored. A missing value gives null.
		return pString.valueOf(getValue("internal.encoding"), null); //$NON-NLS-1$
	}

	/**
	 * Sets the encoding.
	 * 
	 * @param p_encoding
	 *            The p_encoding
	 */
	public void setEncoding(final String p_encoding) {
		putValue("internal.encoding", p_encoding); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	@Override
	public pFileDocument clone() throws CloneNotSupportedException {
		return (pFileDocument) super.clone();
	}

	private File getContentFile() {
		// Any value that is not a File counts as absent.
		final Object i_obj = getValue("internal.content.file"); //$NON-NLS-1$
		return i_obj instanceof File ? (File) i_obj : null;
	}

	/**
	 * <p>
	 * download.
	 * </p>
	 *
	 * @throws java.lang.Exception
	 *             if any.
	 * @return a {@link java.io.File} object.
	 */
	public synchronized File download() throws Exception {
		if (getFile() == null) {
			return getFile();
		}
		if (!pFilenameUtil.extensionMatches(getFile(), ".gz")) { //$NON-NLS-1$
			return getFile();
		}
		File m_content = getContentFile();
		if (m_content == null) {
			FileOutputStream i_os = null;
			FileInputStream i_stream = null;
			GZIPInputStream i_gz = null;
			try {
				String i_name = getFile().getName();
				i_name = pFilenameUtil.removeExtension(i_name);
				m_content = pFileUtil.createTempFile("gzp/gzp", i_name != null ? pFilenameUtil.getExtension(i_name) : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				m_content.deleteOnExit();
				i_os = new FileOutputStream(m_content);
				final byte[] buffer = new byte[1024];

				int n;

				fireStatusChange(pStringUtil.concat("Decrompressing ", getFile().getAbsolutePath(), "...")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				i_stream = new FileInputStream(getFile());
				i_gz = new GZIPInputStream(i_stream);
				while (-1 < (n = i_gz.read(buffer, 0, buffer.length))) {
					i_os.write(buffer, 0, n);
				}
				i_os.flush();
				i_gz.close();
				i_gz = null;
				i_os.close();
				i_os = null;
				i_stream.close();
				i_stream = null;
				fireStatusChange(pStringUtil.concat("Decrompressing ", getFile().getAbsolutePath(), "... Done.")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} finally {
				pCloseableUtil.close(i_os, m_content);
				if (i_gz != null) {
					try {
						i_gz.close();
					} catch (final IOException ex) {
						if (pStaticTraceImpl.isErrorEnabled()) {
							pStaticTraceImpl.error(TRACE_PREFIX,
									"Failed to close GZIP input stream", getFile().getAbsolutePath(), ex); //$NON-NLS-1$
						}
					}
				}
				pCloseableUtil.close(i_stream, getFile());
			}
		}
		return m_content;
	}

	/**
	 * Fire status change.
	 * 
	 * @param p_status
	 *            The p_status
	 */
	private void fireStatusChange(final String p_status) {
		// The old value is always null, so each status message is sent as a change even if it
		// repeats the previous one.
		firePropertyChange("notify.status", null, p_status); //$NON-NLS-1$
		if (pStaticTraceImpl.isDebugEnabled()) {
			pStaticTraceImpl.debug(p_status);
		}
	}

	/**
	 * Create a file document.
	 * 
	 * @param p_id
	 *            The id
	 * @param p_object
	 *            The file to base the document on
	 * @return a file document or <code>null</code>
	 */
	public static pFileDocument create(final String p_id, final Object p_object) {
		// An existing document is returned as is, and p_id is ignored in that case.
		if (p_object instanceof pFileDocument) {
			return (pFileDocument) p_object;
		}
		if (p_object instanceof File) {
			// Any object other than a document or a File gives null, so callers must check the
			// result.
			return new pFileDocument(p_id, (File) p_object, null);
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void saveDocumentAs(final File p_file, final boolean p_catchExceptions) throws Exception {
		if (pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info(TRACE_PREFIX,
					"Copying document into: ", p_file.getAbsolutePath(), "..."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		pUnix.copyFile(getFile(), p_file);
		if (pStaticTraceImpl.isInfoEnabled()) {
			pStaticTraceImpl.info(TRACE_PREFIX,
					"Copying document into: ", //$NON-NLS-1$
					p_file.getAbsolutePath(), "... Done."); //$NON-NLS-1$
		}
	}
}
