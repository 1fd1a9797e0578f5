/*
 * Closes a JarFile without throwing: null is ignored, and a failed close is logged through the
 * static trace only when error tracing is enabled.
 */
package tv.selridor.ptools.jar.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pJarFileUtil {

    public static final JarFile[] OBJECT_EMPTY_ARRAY = new JarFile[0];

    private pJarFileUtil() {
        super();
    }

    public static void close(JarFile p_jar, String p_prefix) {
        // Delegates with no file, so no path is logged.
        close(p_jar, p_prefix, null);
    }

    public static void close(JarFile p_jar, String p_prefix, File p_file) {
        if (p_jar != null) {
            try {
                p_jar.close();

            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    // Without a file, both the separator and path arguments are null.
                    pStaticTraceImpl.error(p_prefix, "Failed to close JAR File",
                            (p_file != null ? ": " : null), (p_file != null ? p_file.getAbsolutePath() : null), ex);
                }
            }
        }
    }
}
