package tv.selridor.fwrk.plugin;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pURLUtil;

/**
 * License.
 */

public class pLicense implements Serializable, pString.pHasJSONString {
    private static final long serialVersionUID = -8912883921613409201L;
    /**
     * Trace prefix: {@code &quot;License&quot;}.
     */
    public static final String TRACE_PREFIX = "License";
    /**
     * Empty list of licenses.
     */
    public static final pLicense[] LICENSES_EMPTY_ARRAY = new pLicense[0];
// data section:
    private File m_file;
    private String m_name;
    private String m_filename;


    /**
     * Creates instance by file and name.
     *
     * @param   p_file  file.
     * @param   p_name  name.
     * @param   p_filename  file name.
     */

    public pLicense(File p_file, String p_name, String p_filename) {
        m_file = p_file;
        m_name = p_name;
        m_filename = p_filename;
    }   // constructor pLicense


    /**
     * Returns file.
     *
     * @return  file.
     */

    public File getFile() {
        return m_file;
    }   // method getFile


    /**
     * Returns name.
     *
     * @return  name.
     */

    public String getName() {
        return m_name;
    }   // method getName


    /**
     * Returns hash code.
     *
     * @return  hash code.
     */

    @Override
    public int hashCode() {
        // Equality and hash code depend only on the file, which must be non-null; licenses built
        // by getLicenses always have one.
        return m_file.hashCode();
    }   // method hashCode


    /**
     * Checks if this license object is equal to a specified object.
     *
     * @param   obj an object to compare to.
     * @return  {@code true}, if the specified object is also a license and it has equal to this one file; {@code false} otherwise.
     */

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof pLicense) {
            return m_file.equals(((pLicense) obj).getFile());
        }   // if
        return super.equals(obj);
    }   // method equals


    /**
     * Returns JSON string.
     *
     * @return  JSON string.
     */

    @Override
    public String toJSONString() {
        pJSONObjectBuilder result = new pJSONObjectBuilder();
        this.append(result);
        return result.toJSONString();
    }   // method toJSONString


    /**
     * Appends this license to specified JSON object builder.
     *
     * @param   p_builder   JSON object builder to append to.
     */

    @Override
    public void append(pJSONObjectBuilder p_builder) {
        p_builder.addMember("name", this.getName());   // NON-NLS
        p_builder.addMember("filename", m_filename);    // NON-NLS
        p_builder.addFilepathMember("file", this.getFile());   // NON-NLS
    }   // method append


    /**
     * Returns licenses list.
     *
     * @param  p_jar jar.
     * @param  p_manifest manifest.
     * @return  licenses list.
     */

    public static pLicense[] getLicenses(JarFile p_jar, Manifest p_manifest) {
        if ((p_jar == null) || (p_manifest == null)) {
            return LICENSES_EMPTY_ARRAY;
        }   // if
        // Licenses are read only from the "licenses" attribute of the manifest section named
        // "pFramework".
        Attributes i_attrs_fwrk = p_manifest.getAttributes("pFramework");  // NON-NLS
        if (i_attrs_fwrk == null) {
            return LICENSES_EMPTY_ARRAY;
        }   // if
        String i_libs = i_attrs_fwrk.getValue("licenses");  // NON-NLS
        if (i_libs == null) {
            return LICENSES_EMPTY_ARRAY;
        }   // if
        ArrayList<pLicense> i_licenses = null;
        String i_token = null;
        String i_name = null;
        // The value holds name and file pairs, and i_data carries the tokenizer position between
        // calls. "GPL|gpl.txt|MIT|mit.txt" yields two licenses. In "GPL|gpl.txt|MIT", the trailing
        // name has no file and is dropped.
        int[] i_data = new int[1];
        // the value holds pairs of license name and file name, separated by '|'
        while (((i_token = pStringTrimTokenizer.nextToken(i_libs, '|', i_data)) != null) && ((i_name = pStringTrimTokenizer.nextToken(i_libs, '|', i_data)) != null)) {
            // The list is created lazily; when there are no complete pairs, the shared empty array
            // is returned.
            if (i_licenses == null) {
                i_licenses = new ArrayList<pLicense>(1);
            }   // if
            // The license file is resolved in the directory that contains the jar. For example,
            // jar /opt/lib/x.jar with "mit.txt" gives /opt/lib/mit.txt.
            pLicense i_license = new pLicense(new File(new File(p_jar.getName()).getParent(), i_name), i_token, i_name);
            // Duplicates are detected by file only, so the first name listed for a file wins.
            if (!(i_licenses.contains(i_license))) {
                i_licenses.add(i_license);
            }   // if
        }   // while
        if (i_licenses != null) {
            return i_licenses.toArray(LICENSES_EMPTY_ARRAY);
        }   // if
        return LICENSES_EMPTY_ARRAY;
    }   // method getLicenses


    /**
     * Returns licenses registered for specified class.
     *
     * @param p_class class.
     * @return  licenses registered for specified class.
     */

    public static pLicense[] getLicenses(Class<?> p_class) {
        String i_location = null;
        // This looks up the class file resource, for example "a.b.C" becomes "a/b/C.class". Only
        // classes loaded from a jar can carry licenses.
        URL i_url = p_class.getClassLoader().getResource(p_class.getName().replace('.', '/').concat(".class")); // NON-NLS
        if ((i_url == null) || !(i_url.getProtocol().equals("jar"))) {  // NON-NLS
            return LICENSES_EMPTY_ARRAY;
        }   // if
        JarFile i_jar = null;
        File i_file = null;
        try {
            // The path of a jar URL looks like "file:/opt/lib/x.jar!/a/b/C.class"; everything from
            // '!' onwards is cut, leaving the jar file.
            i_file = pURLUtil.getFile(new URL(i_url.getPath()));
            i_location = i_file.getAbsolutePath();
            int i_pos = i_location.indexOf('!', 0);
            i_location = i_location.substring(0, i_pos);
            i_file = new File(i_location);
            try {
                i_jar = new JarFile(i_file);
                Manifest i_manifest = i_jar.getManifest();
                if (i_manifest == null) {
                    return LICENSES_EMPTY_ARRAY;
                }   // if
                return getLicenses(i_jar, i_manifest);
            }
            catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load manifest from JAR file: ", i_file.getAbsolutePath(), ex);  // NON-NLS
                }   // if
            }   // catch
        }   // try
        catch (MalformedURLException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Malformed URL: ", i_url.getPath(), ex);  // NON-NLS
            }   // if
        }   // catch
        catch (pUnsupportedEncodingException ex) {
            pUnsupportedEncodingException.trace(TRACE_PREFIX, ex);
        }   // catch
        finally {
            // The jar is closed on every path, including the early returns inside the try.
            pCloseableUtil.close(i_jar, TRACE_PREFIX, i_file);
        }   // finally
        return LICENSES_EMPTY_ARRAY;
    }   // method getLicenses


    /**
     * Returns license file name.
     *
     * @return  license file name.
     */

    public String getFileName() {
        return m_filename;
    }   // method getFileName


}   // class pLicense
