/*
 * Converts between URIs, File objects and file names through static helpers. getFile strips a
 * query, whether written as '?' or as "%3F", before building a File. It traces and wraps syntax
 * errors in pURISyntaxException and turns other failures into null. toURI builds file URIs from
 * Files, and toFilename derives a file name from a URI path, including jar entries. equals
 * compares two URIs as Files when both resolve, falling back to URI equality.
 */
package tv.selridor.ptools.util;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Utility class for URI's & Filenames<br>
 */
public class pURIUtil {
    public static final String   TRACE_PREFIX       = "URIUtil";
    /**
     * Shared zero-length array for callers needing an empty URI array.
     */
    public static final URI[]    URIS_EMPTY_ARRAY   = new URI[0];

    /**
     * Constructor. Kann nicht instanziiert werden
     */
    private pURIUtil() {
    }

    /**
     * Filenames for Url mit dem default-EncodingType "UTF-8"
     * 
     * @param p_url
     * @return a File or null
     * @throws pURISyntaxException
     */
    public static File getFile(URI p_url) throws pURISyntaxException {
        return getFile(p_url, pUseEncoding.CHARSET_UTF_8);
    }

    /**
     * Filenames for Url mit dem default-EncodingType "UTF-8"
     * 
     * @param p_uri
     * @return a File or null
     * @throws pURISyntaxException
     */
    public static File getFile(String p_uri) throws pURISyntaxException {
        // A string that fails to parse is traced with the string itself and rethrown wrapped.
        try {
            return getFile(new URI(p_uri), pUseEncoding.CHARSET_UTF_8);

        } catch (URISyntaxException ex) {
            pURISyntaxException.trace(TRACE_PREFIX, ex, p_uri);
            throw new pURISyntaxException(ex, true);
        }
    }

    /**
     * Filenames for Url
     * 
     * @param p_uri
     * @param p_encoding
     * @return a File or null
     * @throws pURISyntaxException
     */
    public static File getFile(URI p_uri, Charset p_encoding) throws pURISyntaxException {
        if (p_uri == null) {
            return null;
        }
        String i_url = p_uri.toString();
        try {
            // cut off a query part (e.g. ?test=123) before building the file
            int i_pos = i_url.indexOf('?');
            // The check is > 0, so a '?' at index 0 is not cut; e.g. "file:/tmp/a.txt?x=1" becomes
            // "file:/tmp/a.txt".
            if (i_pos > 0) {
                return new File(new URI(i_url.substring(0, i_pos)));
            } else {
                // Handles an encoded '?', e.g. "file:/tmp/a%3Fb" is cut to "file:/tmp/a".
                i_pos = i_url.indexOf("%3F");
                if (i_pos > 0) {
                    return new File(new URI(i_url.substring(0, i_pos)));
                } else {
                    return new File(p_uri);
                }
            }
        } catch (URISyntaxException ex) {
            pURISyntaxException.trace(TRACE_PREFIX, ex, i_url);
            throw new pURISyntaxException(ex, true);
        } catch (Exception e) {
            // File(URI) throws IllegalArgumentException for URIs that are not absolute
            // hierarchical file URIs, such as http ones; such failures give null.
            return null;
        }
    }

    /**
     * Uses '/' as the separator, adds a leading '/' and, for directories, a trailing '/'; e.g.
     * "C:\\dir" on Windows with a directory becomes "/C:/dir/". The path must not be empty, since
     * charAt(0) is read.
     */
    private static String slashify(String path, boolean isDirectory) {
        String p = path;
        if (File.separatorChar != '/') {
            p = p.replace(File.separatorChar, '/');
        }
        if (p.charAt(0) != '/') {
            p = "/" + p;
        }
        if (!p.endsWith("/") && isDirectory) {
            p = p + "/";
        }
        return p;
    }

    public static URI toURI(File p_file, boolean p_isDirectory) {
        try {
            String sp = slashify(p_file.getPath(), p_isDirectory);
            // A path already starting with "//" gets two more slashes, so the URI has an empty
            // authority and keeps the full path.
            if (sp.startsWith("//")) {
                sp = "//" + sp;
            }

            // This URI constructor quotes characters that are illegal in a path, such as spaces.
            return new URI("file", null, sp, null);

        } catch (URISyntaxException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to transform file into URI: ", p_file.getAbsolutePath(), ex);
            }
            return null;
        }
    }

    public static URI toURI(File p_file) {
        // Lokale Filenamen fehlerfrei transformieren.....
        try {
            // Builds the URI from the absolute path through File.toURI and reparses its string
            // form.
            return new URI(new File(p_file.getAbsolutePath()).toURI().toString());

        } catch (URISyntaxException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to transform file into URI: ", p_file.getAbsolutePath(), ex);
            }
            // After logging, retries with the File as given, returning null if that also fails.
            try {
                return new URI(p_file.toURI().toString());
            } catch (URISyntaxException ex1) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to transform file into URI: ", p_file.getAbsolutePath(), ex1);
                }
                return null;
            }
        }
    }

    /**
     * Filename aus einer URI machen
     * 
     * @param p_url
     * @param p_withExtension
     * @return Filename / Othwerwise...
     */
    public static String toFilename(URI p_url, boolean p_withExtension) {
        if (p_url == null) {
            return null;
        }
        String i_path = p_url.getPath();
        // For jar URIs getPath is null, so the entry path after "!/" is used; e.g.
        // "jar:file:/x.jar!/a/b.txt" gives "a/b.txt" and then "b.txt".
        if ("jar".equals(p_url.getScheme())) {
            i_path = p_url.getSchemeSpecificPart();
            int i_pos = i_path.indexOf("!/");
            if (i_pos > 0) {
                i_path = i_path.substring(i_pos + "!/".length());
            }
        }
        if (i_path != null) {
            int i_pos = i_path.lastIndexOf('/');
            // Also true for an empty path, where both sides are -1; then the host name stands in
            // for the file name.
            if (i_pos == (i_path.length() - 1)) {
                // no file name in the path: use the host name
                return p_url.getHost() + (p_withExtension ? ".html" : "");
            } else {
                i_path = i_path.substring(i_pos + 1);
                i_pos = i_path.lastIndexOf('.');
                // A name that already has a dot is returned as is; e.g. "/docs/index" gives
                // "index" or "index.html".
                if (i_pos >= 0) {
                    return i_path;
                } else {
                    return i_path + (p_withExtension ? ".html" : "");
                }
            }
        } else {
            // Opaque URIs, such as mailto ones, have no path and give null.
            return null;
        }
    }

    /**
     * Both null gives false; a URI that can't be resolved to a File is compared as a URI.
     */
    public static boolean equals(URI p_a, URI p_b) {
        if (p_a != null && p_b != null) {
            File i_filea = null;
            try {
                i_filea = getFile(p_a);
            } catch (Exception e) {
                i_filea = null;
            }
            File i_fileb = null;
            try {
                i_fileb = getFile(p_b);
            } catch (Exception e) {
                i_fileb = null;
            }
            if (i_filea != null && i_fileb != null) {
                return i_filea.equals(i_fileb);
            }
            return p_a.equals(p_b);
        } else {
            return false;
        }
    }

    /**
     * pURIContainer
     */
    public static interface pURIContainer {
        /**
         * getURI
         * 
         * @return URI
         */
        public URI getURI();
    }
}
