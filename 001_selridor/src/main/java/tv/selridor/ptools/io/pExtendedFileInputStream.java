package tv.selridor.ptools.io;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Objects;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringResolver;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.string.pSubString;

/**
 * Class that extends the <CODE>pFileInputStream</CODE> class to enable handling
 * of a "parameter string" in the filename of the input file. The "parameter string"
 * starts with the colon character (:) at the end of the filename according to the
 * following syntax.<BR>
 * <BLOCKQUOTE>
 * <CODE>
 * [filename] ::= [realFilename] [paramString]<BR>
 * [realFilename] ::= [path] [name]<BR>
 * [path] ::= [sourcePath]<BR>
 * [name] ::= [sourceName]<BR>
 * [paramString] ::= ":" [param]<BR>
 * [param] ::= [item]<BR>
 * 		| [param] ":" [item]<BR>
 * [item] ::= {"fileEncoding" | "file.encoding" | "encoding"} "=" [encoding]<BR>
 * [encoding] ::= [string]
 * </CODE>
 * </BLOCKQUOTE>
 * For <code>[path]</code> and <code>[name]</code> the actual format depends on
 * the argument given to <code>init</code>. The standard format is the native
 * pathname and filename format. If this is used the <CODE>[sourceName]</CODE> part
 * of <code>[name]</code> may not contain the colon character. <BR>
 * The real filename is expanded for system properties by <code>pStringResolver</code>.
 * <BR>
 * The <CODE>[sourcePath]</CODE> is always required in the filename, it is used
 * to find the file in the filesystem.
 * @see tv.selridor.ptools.io.pFileInputStream
 */
public class pExtendedFileInputStream extends pFileInputStream
{

	/** List of valid keys for the file.encoding parameter. */
	public static final String[] PARAM_NAME_FILE_ENCODING = new String[]{"fileEncoding", "file.encoding", "encoding"};

	/** The name given to <code>init()</code>. */
	protected String m_fullName;
		
	/** The encoding used by the file. */
	protected String m_fileEncoding;
		
	/** Constructor. */
	public pExtendedFileInputStream()
	{
		// The default comes from the file.encoding property. If it is null, getReader falls back
		// to the platform default charset.
		m_fileEncoding = System.getProperty("file.encoding");
	}

	/**
	 * Constructor that initializes the stream with the given filename.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param p_name Name of the file.
	 * @exception java.io.FileNotFoundException if a file with the given name cannot be found.
	 * @exception java.io.IOException if there is an I/O system problem.
	 */
	public pExtendedFileInputStream(String p_name) throws Exception
	{
		// this() runs first, so the default encoding is in place before init's parameters can
		// override it.
		this();
		init(p_name);
	}

	/**
	 * Constructor for a file stream that can be used only
	 * with file sink operations.
	 * @param p_name Name of the file.
	 * @param p_fileSinkOnly Add the file but only use this
	 * stream as input to a <code>pFileSink</code>.
	 * @exception java.io.FileNotFoundException if a file with the given name cannot be found.
	 * @exception java.io.IOException if there is an I/O system problem.
	 * @see tv.selridor.ptools.io.pFileSink
	 */
	public pExtendedFileInputStream(String p_name, boolean p_fileSinkOnly) throws Exception
	{
		this();
		init(p_name, p_fileSinkOnly);
	}

	/**
	 * Initialize the stream with the given filename.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param p_name Name of the file.
	 * @exception java.io.FileNotFoundException if a file with the given name cannot be found.
	 * @exception java.io.IOException if there is an I/O system problem.
	 */
	public void init(String p_name) throws Exception
	{
		init(p_name, false);
	}

	/**
	 * Initialize the stream with the given filename.
	 * At this level the filename can contain path specifiers in the
	 * native pathname format.
	 * @param p_name Name of the file.
	 * @param p_fileSinkOnly Add the file but only use this
	 * stream as input to a <code>pFileSink</code>.
	 * @exception java.io.FileNotFoundException if a file with the given name cannot be found.
	 * @exception java.io.IOException if there is an I/O system problem.
	 * @see tv.selridor.ptools.io.pFileSink
	 */
	public void init(String p_name, boolean p_fileSinkOnly) throws Exception
	{
		// Parameters are applied before super.init opens the file, so an encoding item is set
		// before any read. m_fullName keeps the parameter string, and only the real filename is
		// passed on.
		m_fullName = p_name;
		String params = getFileParameters(p_name);
		if (params != null) {
			int[] i_data = pStringTrimTokenizer.nextSubstringData();
			while (pStringTrimTokenizer.nextSubstring(params, ':', i_data)) {
				int i_equal;
				// Items without '=' are skipped. Name and value are trimmed, so "encoding = UTF-8"
				// is recognised.
				if ((i_equal = pString.indexOf(params, '=', i_data[1], i_data[2])) > 0) {
					String i_name = pSubString.trimSubstring(params, i_data[1], i_equal);
					String i_value = pSubString.trimSubstring(params, i_equal+1, i_data[2]);
					
					// For each allowed item, the subclass hook runs first and then the base
					// handler. Both see the same name and value, and unknown names are ignored by
					// the base handler.
					if (allowParameter(i_name, i_value)) {
						processParameter(i_name, i_value);
						baseProcessParameter(i_name, i_value);
					}
				}
			}
		}
		super.init(getRealFilename(m_fullName), p_fileSinkOnly);
	}

	/**
	 * Obtain the file encoding used for the name.
	 */
	public String getFileEncoding()
	{
		return m_fileEncoding;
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

		// A colon at index 1 is taken as a drive letter, and the search resumes at index 2. For
		// example, "C:\d\in.txt:encoding=UTF-8" gives "C:\d\in.txt", while "C:\in.txt" has no
		// separator and is expanded whole.
		colon = fullName.indexOf(':');
		// Skip drive colon
		if (colon == 1)
		{
			colon = fullName.indexOf(':', 2);
		}
		if (colon > 0)
		{
		    return Objects.toString(pStringResolver.expand(fullName, 0, colon, pStringResolver.VARIABLES_SYSTEM_PROPERTIES));
		}
		else
		{
		    return Objects.toString(pStringResolver.expand(fullName, pStringResolver.VARIABLES_SYSTEM_PROPERTIES));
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
		// Returns null when there is no separator, and an empty string when the name ends in the
		// separator colon.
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
		// Allows every item. Subclasses override this to veto items before either processing step.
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
	 * Process the <CODE>[filename]:fileEncoding=xyz</code>
	 * parameter(s).
	 * @param p_name Name of the parameter.
	 * @param p_value Value of the parameter.
	 */
	protected void baseProcessParameter(String p_name, String p_value)
	{
		int i;

		// Is the parameter a file encoding parameter?
		for (i = 0; i < PARAM_NAME_FILE_ENCODING.length; i++) {
			// The loop does not stop at a match, and items are handled in order, so the last
			// encoding item in the name wins. The value is not checked here. An unknown encoding
			// only surfaces in getReader as UnsupportedEncodingException.
			if (p_name.equalsIgnoreCase(PARAM_NAME_FILE_ENCODING[i])) {
				m_fileEncoding = p_value;
			}
		}
	}

	/**
	 * Verify if a paramter value is "yes" or "true".
	 * @param p_value Parameter value to verify.
	 * @return <code>true</code> if the value is "yes" or "true" and <code>false</code>
	 * otherwise.
	 */
	public static boolean paramValueIsTrue(String p_value)
	{
		// Case and surrounding whitespace are ignored, so " Yes " counts. A value that is neither
		// true nor false makes both tests return false, letting callers keep their current
		// setting.
		int i_start = pString.trimStart(p_value);
		int i_end = pString.trimEnd(p_value);

		if (pString.equalsIgnoreCase(p_value, i_start, i_end, "true")) {
			return true;
		}
		else if (pString.equalsIgnoreCase(p_value, i_start, i_end, "yes")) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Verify if a paramter value is "no" or "false".
	 * @param p_value Parameter value to verify.
	 * @return <code>true</code> if the value is "no" or "false" and <code>false</code>
	 * otherwise.
	 */
	public static boolean paramValueIsFalse(String p_value)
	{
		int i_start = pString.trimStart(p_value);
		int i_end = pString.trimEnd(p_value);

		if (pString.equalsIgnoreCase(p_value, i_start, i_end, "false")) {
			return true;
		}
		else if (pString.equalsIgnoreCase(p_value, i_start, i_end, "no")) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Get a <CODE>Reader</code> that can be used to read text from the file.
	 * @return <code>Reader</code> that can be used to read text from the file.
	 * @exception UnsupportedEncodingException if the encoding
	 * for the file cannot be handled.
	 * @see java.io.UnsupportedEncodingException
	 */
	public Reader getReader() throws UnsupportedEncodingException
	{
		// With no encoding, the reader uses the platform default charset.
		if (getFileEncoding() == null)
		{
			return new BufferedReader(new InputStreamReader(this));
		}
		else
		{
			return new BufferedReader(new InputStreamReader(this, getFileEncoding()));
		}
	}

	/**
	 * Read a text file's textual contents into a string, using the
	 * platform's default encoding. Each line is terminated by a newline
	 * character in the result.
	 * @param p_xfilename Filename, possibly with parameters.
	 * @return File contents as a Java string.
	 */
	public static String readTextFile(String p_xfilename) throws Exception
	{
		StringBuilder i_text = new StringBuilder();
		// Parameters in the name are processed for the stream, but this reader always uses the
		// platform default charset, not the encoding item. Every line, including the last, ends
		// with '\n' in the result.
		BufferedReader i_reader = new BufferedReader(new InputStreamReader(new pExtendedFileInputStream(p_xfilename)));
		try {
			String i_line;
			while ((i_line = i_reader.readLine()) != null) {
				i_text.append(i_line);
				i_text.append('\n');
			}
		}
		finally {
			i_reader.close();
		}
		return i_text.toString();
	}

}
