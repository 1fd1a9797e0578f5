package tv.selridor.ptools.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;

import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.net.pURLDecoder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * This class implements some useful function on URL.
 *
 */
public class pURLUtil {

    public static final String TRACE_PREFIX = "URLUtil";

    public static final URL[] URLS_EMPTY_ARRAY = new URL[] {};

    private pURLUtil() {
    }

    /**
     * A class that provides an instance of URL.
     *
     */
    public interface pURLContainer {

        /**
         * Return url.
         * @return url
         */
        public URL getURL();

    } 

    /**
     * Call getFile(pURL,pUseEncoding.CHARSET_UTF_8).
     * 	@param pURL the URL.
     *	@return File of URL.
     *	@exception pUnsupportedEncodingException is thrown in decode.
     */
	public static File getFile(URL pURL) throws pUnsupportedEncodingException {
		// Percent-decoding of the path uses UTF-8 unless the two-argument overload is called
		// directly.
		return pURLUtil.getFile(pURL, pUseEncoding.CHARSET_UTF_8);
	}

    /**
     * Return the file designated by given "file" URL.
     * The path part of the URL is decoded with pEncoding character set.
     * 	@param pURL the URL.
     *	@param pEncoding character set.
     *	@return File of URL, null when undefined.
     *	@exception pUnsupportedEncodingException is thrown in decode.
     */
	public static File getFile(URL pURL, Charset pEncoding) throws pUnsupportedEncodingException {
		if(pURL == null) {
    		return null;
    	}
    	String iProtocol = pURL.getProtocol();
    	// Only "file" URLs map to a local file; any other protocol yields null.
    	if(!pString.equals(iProtocol, "file")) {
    		return null;
    	}
    	// abstract protocol
    	String iFile = null;
        try {
        	// abstract file part
	        URI iURI = new URI(pURL.toString());
	        iFile = iURI.getPath();
        }
        catch (URISyntaxException e1) {
        	iFile = null;
        }
        // URI.getPath is already decoded; only the raw URL file part still needs decoding.
        boolean iEncoded = (iFile == null);
        if(iEncoded) {
        	iFile = pURL.getFile();
        }
    	// A path that is empty or only a query names no file.
    	if(iFile.equals("") || iFile.startsWith("?")) {
    		return null;
    	}
    	// A '?' at index 0 was already rejected, so this only strips a trailing query, e.g.
    	// "/tmp/a.txt?x=1" becomes "/tmp/a.txt".
    	int iPos = iEncoded ? iFile.indexOf('?') : -1;
    	if(iPos > 0) {
    		// eliminate useless query part
    		iFile = iFile.substring(0,iPos);
    	}
		File iResult = new File(iEncoded ? pURLDecoder.decode(iFile,pEncoding) : iFile);
    	if(iResult != null) {
    		// get absolute path after URLs analysis
			String iPath = iResult.getAbsolutePath();
			// The leading '/' is dropped only when File.equals says both forms are the same file;
			// otherwise the absolute path is kept.
			if(iPath.charAt(0) == '/') {
				// check whether the path without the beginning '/' designates the same file
				File iSFile = new File(iPath.substring(1));
				if(iResult.equals(iSFile)) {
					// change default result because it matches!
					iResult = iSFile;
				}
			}
			// return the canonical form of the file when available
			try {
	            // The canonical path resolves "." and ".." segments; on an I/O failure the
	            // absolute file is returned rather than null.
	            return new File(iResult.getCanonicalPath());
            }
            catch (IOException ex1) {
	        	if(pStaticTraceImpl.isErrorEnabled()) {
	        		pStaticTraceImpl.error(TRACE_PREFIX,"Failed to get file canonical path: ",iResult.getAbsolutePath(),ex1);
	        	}
            	return iResult;
            }
    	}
    	return null;
	}

    /**
     * Return the file designated by given "file:" URL text.
     * The path part of the URL is decoded by URI parsing.
     * 	@param pURL the URL.
     *	@param pEncoding character set.
     *	@return File of URL, null when undefined.
     *	@exception pUnsupportedEncodingException is thrown in decode.
     */
	public static File getFile(String pURL, Charset pEncoding) throws pUnsupportedEncodingException {
		if(pURL == null) {
    		return null;
    	}
    	// The prefix test is case-sensitive on the raw text, so "FILE:/x" gives null, unlike the
    	// URL overload, which compares the parsed protocol.
    	if(!pURL.startsWith("file:")) {
    		return null;
    	}
    	// abstract protocol
    	String iFile = null;
        try {
        	// abstract file part
	        URI iURI = new URI(pURL);
	        // An opaque URI such as "file:a.txt" has no path; its scheme-specific part names the file.
	        iFile = iURI.isOpaque() ? iURI.getSchemeSpecificPart() : iURI.getPath();
        }
        catch (URISyntaxException e1) {
        	// Unlike the URL overload there is no fallback parser here, so text with characters
        	// that need escaping, such as unescaped spaces, yields null.
        	return null;
        }
    	if(iFile.equals("") || iFile.startsWith("?")) {
    		return null;
    	}
    	// URI.getPath holds no query, and a '?' in it is part of the decoded file name.
		File iResult = new File(iFile);
    	if(iResult != null) {
    		// get absolute path after URLs analysis
			String iPath = iResult.getAbsolutePath();
			if(iPath.charAt(0) == '/') {
				// check whether the path without the beginning '/' designates the same file
				File iSFile = new File(iPath.substring(1));
				if(iResult.equals(iSFile)) {
					// change default result because it matches!
					iResult = iSFile;
				}
			}
			// return the canonical form of the file when available
			try {
	            return new File(iResult.getCanonicalPath());
            }
            catch (IOException ex1) {
	        	if(pStaticTraceImpl.isErrorEnabled()) {
	        		pStaticTraceImpl.error(TRACE_PREFIX,"Failed to get file canonical path: ",iResult.getAbsolutePath(),ex1);
	        	}
            	return iResult;
            }
    	}
    	return null;
	}
	
	/**
	 * Returns URL of given file if a URL can be built with it, otherwise return null. 
	 * 	@param pFile file to transform.
	 *	@return URL of given file (null if failed to transform it).
	 */
	public static URL toURL(File pFile) {
    	try {
    		// MalformedURLException is an IOException, so a failure here is logged and the file as
    		// given is tried next.
    		return new URL((new File(pFile.getAbsolutePath())).toURI().toString());
        }
        catch(IOException ex) {
        	if(pStaticTraceImpl.isErrorEnabled()) {
        		pStaticTraceImpl.error(TRACE_PREFIX,"Failed to transform file into URL: ",pFile.getAbsolutePath(),ex);		
        	}
        }
        // try another way to achieve it
    	try {
    		// Null is returned only when both attempts fail.
    		return new URL(pFile.toURI().toString());
        }
        catch (MalformedURLException ex) {
        	if(pStaticTraceImpl.isErrorEnabled()) {
        		pStaticTraceImpl.error(TRACE_PREFIX,"Failed to transform file into URL: ",pFile.getAbsolutePath(),ex);		
        	}
        	return null;
        }
	}
	
	/**
	 * This method can detect if given file can be open as an URL. 
	 * It recognizes Internet shortcut files (".url" suffix) holding a URL or a file reference.
	 * 	@param pFile the file to test.
	 *	@return true if given file matches with Internet shortcut file.
	 */
	public static boolean isInternetShortcutFile(File pFile) {
		// This reads the file content, so it costs a file read and follows the same rules as
		// getInternetShortcutFileURL.
		if(pURLUtil.getInternetShortcutFileURL(pFile) != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Get target of an Internet shortcut file. 	
	 * 	@param pFile the file to test for internet shortcut format detection.
	 *	@return target reference of shortcut file (null in case if pFile was not an internet shortcut).
	 */
	public static URL getInternetShortcutFileURL(File pFile) {
		if(pFile == null) {
			return null;
		}
         // Only regular files with a ".url" extension are opened; directories and other names give
         // null without any read.
         if(pFile.isFile() && pFilenameUtil.extensionMatches(pFile.getName(),".url")) {
        	FileReader iFReader = null;
            BufferedReader iReader = null;
            try {
                iReader = new BufferedReader(iFReader = new FileReader(pFile));
                String iLine = null;
                // Lines are scanned in order and the first "URL=" or "file=" line wins; matching
                // is case-sensitive with no trimming, and end of file without a match gives null.
                do {
                    iLine = iReader.readLine();
                    if(iLine == null) {
                    	return null;
                    }
                    if(iLine.startsWith("URL=")) {
						try {
							// Only the text after the "URL=" prefix, up to the line end, is
							// parsed.
							return tv.selridor.ptools.net.util.pURLUtil.create(iLine,"URL=".length(),iLine.length());
						}
						catch (MalformedURLException ex) {
							if(pStaticTraceImpl.isErrorEnabled()) {
								pStaticTraceImpl.error(TRACE_PREFIX,"Failed to read URL from .url file: ",pFile.getAbsolutePath(),": ",iLine,ex);
							}
							return null;
						}
                    }
                    else {
                    	if(iLine.startsWith("file=")) {
                			// A relative "file=" value resolves against the working directory, not
                			// against the shortcut's folder.
                			return pURLUtil.toURL(new File(iLine.substring("file=".length())));
                    	}
                    }
                }
                while(true);
            }
			catch (IOException ex) {
				if(pStaticTraceImpl.isErrorEnabled()) {
					pStaticTraceImpl.error(TRACE_PREFIX,"Failed to read URL from .url file: ",pFile.getAbsolutePath(),ex);
				}
				return null;
			}
			finally {
				// Both readers are closed on every exit, including the returns inside the loop.
				pCloseableUtil.close(iFReader,pFile);
				pCloseableUtil.close(iReader,pFile);
			}
         }
        return null;
	}

	
	/**
	 * Extract the filename of a given URL.
	 * 	@param pURL the url.
	 *	@param pAddExtensionWhenUndefined a flag, which permit to automatically add ".html" at the end of the filename when the filename extension was not found.
	 *	@return the filename (the host name when the path ends with '/', null when pURL is null).
	 */
	public static String toFilename(URL pURL,boolean pAddExtensionWhenUndefined) {
		if(pURL == null) {
			return null;
		}
		String iPath = pURL.getPath();
		if(iPath != null) {
			int iPos = iPath.lastIndexOf('/');
			// An empty path also lands here, since lastIndexOf gives -1 and length-1 is -1, so the
			// host name is returned.
			if(iPos == (iPath.length()-1)) {
				return pURL.getHost() + ((pAddExtensionWhenUndefined)?".html":"");				
			}
			iPath = iPath.substring(iPos+1);
			// Any dot counts as an extension, so "a.b" is returned as is while "index" becomes
			// "index.html" when the flag is set.
			iPos = iPath.lastIndexOf('.');
			if(iPos >= 0) {
				return iPath;
			}
			return iPath + ((pAddExtensionWhenUndefined)?".html":"");
		}
		return null;
	}

	
}
