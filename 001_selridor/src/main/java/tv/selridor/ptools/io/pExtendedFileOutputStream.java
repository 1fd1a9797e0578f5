package tv.selridor.ptools.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Objects;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pUseEncoding;
import tv.selridor.ptools.util.pUseEncodingImpl;

/**
 * Class that extends the <CODE>pRollOverFileOutputStream</CODE> class to enable
 * handling of a "parameter string" in the filename of the output file. The
 * "parameter string" starts with the colon character (:) at the end of the
 * filename according to the following syntax.<BR>
 * <BLOCKQUOTE>
 * <CODE>
 * [filename] ::= [realFilename] [paramString]<BR>
 * [realFilename] ::= [path] [name]<BR>
 * [path] ::= [sourcePath]<BR>
 * [name] ::= [sourceName]<BR>
 * [paramString] ::= ":" [param]<BR>
 * [param] ::= [item]<BR>
 * 		| [param] ":" [item]<BR>
 * [item] ::= [fileEncoding]
 *		| [rollOverEnable]
 *		| [appendEnable]
 *		| [folderEnable]
 *		| [rollOverCondMaxsizeParam]
 *		| [rollOverFileNumberParam]
 *		| [rollOverNaming]
 *		| [rollOverCondMaxsecondParam]
 * [fileEncoding] ::= "fileEncoding" "=" [encoding]<BR>
 * 		| [item] ":" "fileEncoding" "=" [encoding]<BR>
 * [rollOverEnable] ::= "roll" "=" {"true" | "yes" | "false" | "no"}
 * [appendEnable] ::= "append" "=" {"true" | "yes" | "false" | "no"}
 * [folderEnable] ::= "folder" "=" {"true" | "yes" | "false" | "no"}
 * [rollOverCondMaxsizeParam] ::= "maxsize" "=" [numeric]
 * [rollOverFileNumberParam] ::= "maxfiles" "=" [numeric]
 * [rollOverNaming] ::= "rollnaming" "=" [string]
 * [rollOverCondMaxsecondParam] ::= "maxseconds" "=" [numeric]
 * [encoding] ::= [string]
 * </CODE>
 * </BLOCKQUOTE>
 * For <code>[path]</code> and <code>[name]</code> the actual format depends on
 * the argument given to <code>init</code>. The standard format is the native
 * pathname and filename format. If this is used the <CODE>[sourceName]</CODE> part
 * of <code>[name]</code> may not contain the colon character. <BR>
 * <STRONG>NOTE:</STRONG> The <code>append</code> parameter will always have
 * priority over a separately given parameter <code>pAppend</code>.
 * <BR>
 * The <CODE>[sourcePath]</CODE> is always required in the filename, it is used
 * to find the file in the filesystem.
 * @see tv.selridor.ptools.io.pRollOverFileOutputStream
 */
public class pExtendedFileOutputStream extends pRollOverFileOutputStream implements pUseEncoding
{

	/** Name of the parameter "append". Allows overriding the "append" parameter of the "init" call. */
	public static final String PARAM_NAME_APPEND_FLAG = "append";

	/** Name of the parameter "roll" that controls whether roll-over is enabled. */
	public static final String PARAM_NAME_ROLLOVER_ENABLE = "roll";

	/** Name of the parameter "maxsize" that controls roll-over. */
	public static final String PARAM_NAME_ROLLOVER_MAXSIZE = "maxsize";

	/** Name of the parameter "maxfiles" that controls roll-over. */
	public static final String PARAM_NAME_ROLLOVER_MAXFILES = "maxfiles";

	/** Name of the parameter "rollnaming" that controls roll-over naming. */
	public static final String PARAM_NAME_ROLLOVER_NAMING = "rollnaming";

	/** Name of the parameter for the maximum number of seconds per file. */
	public static final String PARAM_NAME_ROLLOVER_MAXSECONDS = "maxseconds";

	/** Name of the parameter "folder" that controls folder autocreation. */
	public static final String PARAM_NAME_FOLDER = "folder";

	/** List of valid keys for the file.encoding parameter. */
	public static final String[] PARAM_NAME_FILE_ENCODING = new String[]{"fileEncoding", "file.encoding", "encoding"};

	/** The name given to <code>init</code>. */
	protected String m_fullName;

	/**
	 * The encoding used by the file. <P>
	 * Implementation of encoding manipulation.
	 */
	protected pUseEncodingImpl m_encoding;

	/** Whether this stream appends to existing data. */
	private boolean m_append = false;

	/** Was the encoding marker written once to the stream. */
	private boolean m_markerDone = false;

	/** Constructor. */
	public pExtendedFileOutputStream()
	{
	}

	/**
	 * Constructor that initializes the stream with the given filename.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param p_name Name of the file.
	 * @exception java.io.FileNotFoundException If the output file for some reason cannot be created.
	 * @exception IOException if there is an I/O system problem.
	 */
	public pExtendedFileOutputStream(String p_name) throws Exception
	{
		// The default is not to append. An "append" item in the name can still override this.
		this(p_name, false);
	}

	/**
	 * Constructor that initializes the stream with the given filename.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param p_name Name of the file.
	 * @param p_append Flag controlling the creation of the file.
	 * @exception java.io.FileNotFoundException If the output file for some reason cannot be created.
	 * @exception IOException if there is an I/O system problem.
	 */
	public pExtendedFileOutputStream(String p_name, boolean p_append) throws Exception
	{
		init(p_name, p_append);
	}

	/**
	 * Constructor for a file stream that can be used only
	 * with file sink operations.
	 * @param p_name Name of the file.
	 * @param p_append Flag controlling the creation of the file.
	 * @param p_fileSinkOnly Add the file but only use this
	 * stream as input to a <code>pFileSink</code>.
	 * @exception java.io.FileNotFoundException If the output file for some reason cannot be created.
	 * @exception IOException if there is an I/O system problem.
	 * @see tv.selridor.ptools.io.pFileSink
	 */
	public pExtendedFileOutputStream(String p_name, boolean p_append, boolean p_fileSinkOnly) throws Exception
	{
		init(p_name, p_append, p_fileSinkOnly);
	}

	/**
	 * Initialize the stream with the given filename.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param p_name Name of the file.
	 * @param p_append Flag controlling the creation of the file.
	 * @exception java.io.FileNotFoundException If the output file for some reason cannot be created.
	 * @exception IOException if there is an I/O system problem.
	 */
	public void init(String p_name, boolean p_append) throws Exception
	{
		init(p_name, p_append, false);
	}

	/**
	 * Initialize the stream with the given filename.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param p_name Name of the file.
	 * @param p_append Flag controlling the creation of the file.
	 * @param p_fileSinkOnly Add the file but only use this
	 * stream as input to a <code>pFileSink</code>.
	 * @exception java.io.FileNotFoundException If the output file for some reason cannot be created.
	 * @exception IOException if there is an I/O system problem.
	 * @see tv.selridor.ptools.io.pFileSink
	 */
	public void init(String p_name, boolean p_append, boolean p_fileSinkOnly) throws Exception
	{
		// The encoding is reset to the platform default on every init, before parameters are read.
		// An encoding item then replaces it and marks it as user-set.
		m_encoding = new pUseEncodingImpl(Charset.forName(System.getProperty("file.encoding")));
		m_fullName = p_name;
		String params = getFileParameters(p_name);
		if (params != null)
		{
			int[] i_data = pStringTrimTokenizer.nextSubstringData();
			// Unlike the input stream, name and value are not trimmed here. A space before '='
			// therefore keeps an item from matching any known name, and values keep their spaces.
			while (pStringTrimTokenizer.nextSubstring(params, ':', i_data))
			{
				int i_equal;
				if ((i_equal = pString.indexOf(params, '=', i_data[1], i_data[2])) != -1)
				{
					String i_name = params.substring(i_data[1], i_equal);
					String i_value = params.substring(i_equal+1, i_data[2]);
					
					if (allowParameter(i_name, i_value))
					{
						// For each item the order is: subclass hook, base roll-over and encoding
						// handling, then append and folder. The last two are handled here because
						// they change init's own argument and fields.
						processParameter(i_name, i_value);
						baseProcessParameter(i_name, i_value);
						// Only a recognised true or false value overrides p_append. Any other
						// value leaves the passed argument in force.
						if (i_name.equalsIgnoreCase(PARAM_NAME_APPEND_FLAG)) {
							if (pExtendedFileInputStream.paramValueIsTrue(i_value)) {
								p_append = true;
							}
							else if (pExtendedFileInputStream.paramValueIsFalse(i_value)) {
								p_append = false;
							}
						}
						// Folder creation follows the same rule: unrecognised values leave the
						// current setting unchanged.
						if (i_name.equalsIgnoreCase(PARAM_NAME_FOLDER)) {
							if (pExtendedFileInputStream.paramValueIsTrue(i_value)) {
								m_createFolder = true;
							}
							else if (pExtendedFileInputStream.paramValueIsFalse(i_value)) {
								m_createFolder = false;
							}
						}
					}
				}
			}
		}
		// This must hold the final flag, because writeEncodingMarker reads it to skip the byte
		// order mark when appending.
		m_append = p_append;
		m_markerDone = false;
		super.init(getRealFilename(m_fullName), p_append, p_fileSinkOnly);
	}

	/**
	 * Obtain the file encoding used for the name.
	 */
	public Charset getFileEncoding()
	{
		return m_encoding.getEncoding();
	}

	/**
	 * Get the encoding that is used for writing data to the
	 * file.
	 * @return The encoding used to write data to the file.
	 */
	public Charset getEncoding()
	{
		return m_encoding.getEncoding();
	}

	/**
	 * Set the encoding used to write data to the file.
	 * @param p_encoding The encoding to use.
	 * @return The earlier set encoding or <code>null</code>
	 * if none was set.
	 */
	public Charset setEncoding(Charset p_encoding)
	{
		return m_encoding.setEncoding(p_encoding);
	}

	/**
	 * Remember whether the encoding was set by user or is default.
	 * @param p_set The user-set flag.
	 */
	public void setUserSetEncoding(boolean p_set)
	{
		m_encoding.setUserSetEncoding(p_set);
	}

	/**
	 * Get the user-set flag.
	 * @return The user-set flag.
	 */
	public boolean getUserSetEncoding()
	{
		return m_encoding.getUserSetEncoding();
	}

	/**
	 * For a full filename, obtain the realfilename part of it, that is anything
	 * before the colon used to separate filename and parameters.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param fullName Name of the file.
	 */
	public static String getRealFilename(String fullName)
	{
		int colon;

		colon = fullName.indexOf(':');
		// Skip drive colon
		if (colon == 1)
		{
			colon = fullName.indexOf(':', 2);
		}
		// Unlike the input stream's version, escape processing in the resolver is turned off here,
		// so the two classes may expand the same name differently. A null expansion result gives
		// null.
		pStringResolver i_resolver = new pStringResolver(pStringResolver.VARIABLES_SYSTEM_PROPERTIES);
		i_resolver.setEscape(false);
		if (colon > 0)
		{
			return Objects.toString(i_resolver.expand(fullName, 0, colon), null);
		}
		else
		{
			return Objects.toString(i_resolver.expand(fullName), null);
		}
	}

	/**
	 * For a full filename, this method will return the parameter string
	 * part of it, that is anything behind the colon used to separate filename
	 * and parameters.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param fullName Name of the file.
	 */
	public static String getFileParameters(String fullName)
	{
		int colon;

		colon = fullName.indexOf(':');
		// Skip drive colon
		if (colon == 1)
		{
			colon = fullName.indexOf(':', 2);
		}
		if (colon != -1)
		{
			return fullName.substring(colon+1);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Test if two file names refer to the same target file, ignoring
	 * any parameter strings.
	 * @param first First file name.
	 * @param second Second file name.
	 * @return <code>true</code> if the files are considered identical
	 * and <code>false</code> if not.
	 */
	public static boolean streamNamesEqual(String first, String second)
	{
		// Parameters are stripped before comparing. For example, "log.txt:roll=yes" and
		// "log.txt:append=yes" are compared as "log.txt".
		return pRollOverFileOutputStream.streamNamesEqual(getRealFilename(first), getRealFilename(second));
	}

	/**
	 * Determine if a parameter is allowed when processing parameters.
	 * If the parameter is not allowed it will not be processed by
	 * <code>processParameter</code>. This function is called before the base
	 * parameters are processed.
	 * @param p_name Name of the parameter.
	 * @param p_value Value of the parameter.
	 * @return <code>true</code> if the parameter is allowed and <code>false</code>
	 * if it is not allowed.
	 */
	public boolean allowParameter(String p_name, String p_value)
	{
		return true;
	}

	/**
	 * Process a parameter. Processing parameters that are not accepted
	 * by this function can be done in its backup, <code>baseProcessParameter</code>.
	 * @param p_name Name of the parameter.
	 * @param p_value Value of the parameter.
	 */
	public void processParameter(String p_name, String p_value)
	{

	}

	/**
	 * Process the <CODE>[filename]:roll=x:maxsize=y:maxfiles=z:rollnaming=m:fileEncoding=n:...</code>
	 * parameter(s).
	 * @param p_name Name of the parameter.
	 * @param p_value Value of the parameter.
	 * @throws UnsupportedEncodingException if encoding information processing goes wrong.
	 */
	protected void baseProcessParameter(String p_name, String p_value) throws UnsupportedEncodingException
	{
		int i;

		// Is the parameter "roll"
		if (p_name.equalsIgnoreCase(PARAM_NAME_ROLLOVER_ENABLE)) {
			if (pExtendedFileInputStream.paramValueIsTrue(p_value)) {
				doRollOver = true;
			}
			else if (pExtendedFileInputStream.paramValueIsFalse(p_value)) {
				doRollOver = false;
			}
		}

		// Is the parameter "maxsize"
		else if (p_name.equalsIgnoreCase(PARAM_NAME_ROLLOVER_MAXSIZE)) {
			try {
				Long i_maxsize;
				// A non-numeric value is silently ignored, and zero or negative limits add
				// nothing. For example, maxsize=1048576 adds a size condition of 1048576, while
				// maxsize=0 or maxsize=1MB adds none.
				i_maxsize = new Long(p_value);
				if (i_maxsize > 0) addCondition(new pSizeRollOverCondition(i_maxsize.longValue()));
			} catch (Exception _ex) {}
		}

		// Is the parameter "maxseconds"?
		else if (p_name.equalsIgnoreCase(PARAM_NAME_ROLLOVER_MAXSECONDS)) {
			try {
				Long i_maxseconds;
				// Same rule as maxsize: only a positive whole number of seconds adds a time
				// condition.
				i_maxseconds = new Long(p_value);
				if (i_maxseconds > 0) addCondition(new pTimeRollOverCondition(i_maxseconds.longValue()));
			} catch (Exception _ex) {}
		}

		// Is the parameter "maxfiles"
		else if (p_name.equalsIgnoreCase(PARAM_NAME_ROLLOVER_MAXFILES)) {
			try {
				Long i_maxfiles;
				// Only a positive count replaces the current number of roll-over files. Bad or
				// non-positive values keep the previous value.
				i_maxfiles = new Long(p_value);
				if (i_maxfiles > 0) rollOverFileNumber = i_maxfiles;
			} catch (Exception _ex) {}
		}

		// Is the parameter "rollnaming"
		else if (p_name.equalsIgnoreCase(PARAM_NAME_ROLLOVER_NAMING)) {
			// Stored as given, without any check.
			rollOverNaming = p_value;
		}

		// Is the parameter a file encoding parameter?
		else {
			for (i = 0; i < PARAM_NAME_FILE_ENCODING.length; i++) {
				if (p_name.equalsIgnoreCase(PARAM_NAME_FILE_ENCODING[i])) {
					// Charset.forName throws for an unknown or illegal name. That exception is not
					// caught here and leaves init before the file is opened.
					setEncoding(Charset.forName(p_value));
					setUserSetEncoding(true);
				}
			}
		}
	}

	/**
	 * Get the bytes of a string. Use the encoding currently
	 * set for the file.
	 * @param p_str String to get bytes from.
	 * @throws UnsupportedEncodingException if the encoding is not supported.
	 */
	protected byte[] getBytes(String p_str) throws UnsupportedEncodingException
	{
		// With no encoding set, the platform default charset is used.
		if (getEncoding() != null)
		{
			return p_str.getBytes(getEncoding());
		}
		else
		{
			return p_str.getBytes();
		}
	}


	/**
	 * Get a <CODE>Writer</code> that can be used to write text to the file.
	 * @return <code>Writer</code> that can be used to write text to the file.
	 * @exception UnsupportedEncodingException if the encoding
	 * for the file cannot be handled.
	 * @see java.io.UnsupportedEncodingException
	 */
	public Writer getWriter() throws UnsupportedEncodingException
	{
		if (getEncoding() != null)
		{
			return new BufferedWriter(new OutputStreamWriter(this, getEncoding()));
		}
		else
		{
			return new BufferedWriter(new OutputStreamWriter(this));
		}
	}

	/**
	 * Write the endianess marker whenever UTF-16 type
	 * marker is implied.
	 * @throws IOException if there is an io problem.
	 */
	private void writeEncodingMarker() throws IOException
	{
		// Runs once per stream, before the first byte of any write, and never when appending, so
		// existing data gets no second marker. The UTF-16LE and UTF-16BE charsets write no byte
		// order mark themselves. For them, 255,254 (LE) or 254,255 (BE) is written here, and for
		// other encodings only the flag is set.
		if ((!m_append) && (!m_markerDone)) {
			Charset i_encoding;
			i_encoding = getEncoding();
			if (i_encoding != null) {
				if (i_encoding.equals(CHARSET_UTF_16LE)) {
					// super.write is used so that the marker bytes do not re-enter this class's
					// write methods and call writeEncodingMarker again.
					super.write(255);
					super.write(254);
				}
				if (i_encoding.equals(CHARSET_UTF_16BE)) {
					super.write(254);
					super.write(255);
				}
			}
			m_markerDone = true;
		}
	}

	/**
	 * Write a number of bytes to the file. Takes care of writing the
	 * endian marker once (if not appending). 
	 * @param b Bytes to write.
	 * @throws IOException if there is an io problem.
	 */
	@Override
	public void write(byte[] b) throws IOException
	{
		writeEncodingMarker();
		super.write(b);
	}

	/**
	 * Write a number of bytes to the file. Takes care of writing the
	 * endian marker once (if not appending). 
	 * @param b Bytes to write.
	 * @param off Byte offset into <code>b</code>.
	 * @param len Number of bytes to write.
	 * @throws IOException if there is an io problem.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		writeEncodingMarker();
		super.write(b, off, len);
	}

	/**
	 * Write one byte to the file. Takes care of writing the
	 * endian marker once (if not appending). 
	 * @param b Bytes to write.
	 * @throws IOException if there is an io problem.
	 */
	@Override
	public void write(int b) throws IOException
	{
		writeEncodingMarker();
		super.write(b);
	}

}
