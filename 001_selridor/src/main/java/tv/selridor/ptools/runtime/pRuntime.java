/*
 * Gathers process-wide helpers: shared exit codes, a cached Windows check, runtime loading of jar
 * and zip libraries, and a dump of all thread groups. Libraries go one of two ways, chosen by the
 * Java specification version: on 1.8 or 8 their URL is added to the system class loader through
 * its addURL method by reflection, and on any other version they are added to a private
 * URLClassLoader that loadClass then searches. Load failures are caught and only traced when debug
 * tracing is on.
 */
package tv.selridor.ptools.runtime;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pReflect;

public class pRuntime extends pStaticTraceImpl
{
    public static final String TRACE_PREFIX = "Runtime";

    public static int EXIT_CODE_SUCCESS = 0;

    /**
     * Positive codes mark informational exits, such as printing usage, version or properties; the
     * negative ones below mark failures.
     */
    public static int EXIT_CODE_ASK_USAGE = 1;
    public static int EXIT_CODE_ASK_VERSION = 2;
    public static int EXIT_CODE_ASK_PROPERTIES = 3;
    
    public static int EXIT_CODE_FAILURE = -1;

    public static int EXIT_CODE_MISSING_ARGUMENT = -2;
    public static int EXIT_CODE_EMPTY_ARGUMENT = -3;
    public static int EXIT_CODE_INVALID_ARGUMENT = -4;
    public static int EXIT_CODE_UNKNOWN_PARAMETER = -5;
    public static int EXIT_CODE_MISSING_PARAMETER = -6;
    
    public static int EXIT_CODE_REBOOT = -666;

    /**
     * Copied once at class initialisation, so it stays -6 even if EXIT_CODE_MISSING_PARAMETER is
     * reassigned later; EXIT_CODE_REBOOT sits outside the -2 to -6 run.
     */
    public static int EXIT_CODE_LAST_ERROR = EXIT_CODE_MISSING_PARAMETER;

    public static final String STRING_DONE = " Done.";
    public static final String STRING_FAILED = " Failed...";

    /**
     * A missing os.name property becomes an empty string and so reads as not Windows; otherwise
     * any lowercased name containing win counts.
     */
    private static final boolean RUNTIME_IS_WINDOWS = pString.selectValid(System.getProperty("os.name"), "").toLowerCase().contains("win");

    private static JarFileLoader m_jarfile_loader;

    /**
     * If construction fails, m_jarfile_loader stays null. Later loads through it then fail inside
     * loadLibraryImpl's catch, and loadClass throws.
     */
    static
    {
        try
        {
            m_jarfile_loader = new JarFileLoader();
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts with no URLs and gains them only through addFile, which turns a path into a file URL.
     */
    private static class JarFileLoader extends URLClassLoader
    {
        public JarFileLoader()
        {
            super(new URL[0]);
        }

        public void addFile(File p_file) throws MalformedURLException
        {
            this.addURL(p_file.toURI().toURL());
        }

        @Override
        public Class<?> loadClass(String p_name) throws ClassNotFoundException
        {
            return super.loadClass(p_name);
        }
    }

    /**
     * The canonical path is preferred, with the given path kept if canonicalisation throws. A
     * directory is scanned one level deep, not recursively: each visible, readable regular file
     * whose name passes the .jar or .zip extension check is loaded, and an unlistable directory
     * loads nothing. Any other path is passed on without checks.
     */
    public static void loadLibrary(File p_file) throws MalformedURLException
    {
        File i_file = null;

        try
        {
            i_file = p_file.getCanonicalFile();
        }
        catch(IOException e)
        {
            i_file = p_file;
        }

        if (i_file.isDirectory())
        {
            File[] i_children = i_file.listFiles();

            if (i_children != null)
            {
                for (int i = 0; i < i_children.length; i++)
                {
                    if (
                            (!i_children[i].isHidden()) &&
                            (i_children[i].isFile()) &&
                            (i_children[i].canRead())
                        )
                    {
                        if (pFilenameUtil.extensionMatches(i_children[i].getName(), ".jar"))
                        {
                            loadLibraryImpl(i_children[i]);
                        }

                        if (pFilenameUtil.extensionMatches(i_children[i].getName(), ".zip"))
                        {
                            loadLibraryImpl(i_children[i]);
                        }
                    }
                }

            return;
            }
        }
        else
        {
            loadLibraryImpl(i_file);
        }
    }

    /**
     * Through the private loader, whose parent is the system class loader, so the jars that
     * loadLibraryImpl adds to it on Java 9 and later are searched too.
     */
    public static Class<?> loadClass(String p_name) throws ClassNotFoundException
    {
        return  m_jarfile_loader.loadClass(p_name);
    }

    private static final String[] JAVA_SPEC_VERSIONS = new String[]{"1.8","8"};

    /**
     * The reported version must equal 1.8 or 8 exactly, so a value such as 11 or 17 takes the
     * private loader path. There a failed addFile is swallowed and traced only under debug.
     */
    private static void loadLibraryImpl(File p_file)
    {
        if (pString.equals(System.getProperty("java.specification.version"), JAVA_SPEC_VERSIONS))
        {
            try
            {
                pRuntime.loadLibrary(p_file.toURI().toURL());
            }
            catch(MalformedURLException e)
            {
                e.printStackTrace();
            }

            return;
        }

        String i_path = p_file.getAbsolutePath();

        info(TRACE_PREFIX, "Loading library: ", i_path, "...");

        try
        {
            m_jarfile_loader.addFile(p_file);
        }
        catch(Exception ex)
        {
            if (isDebugEnabled())
            {
                error(TRACE_PREFIX, "Failed to load library: ", i_path, ex);
            }
        }
    }

    /**
     * Works only where the system class loader is a URLClassLoader, as on Java 8; elsewhere the
     * cast throws ClassCastException, which the catch absorbs.
     */
    public static void loadLibrary(URL p_url)
    {
        if (isDebugEnabled())
        {
            debug(TRACE_PREFIX, "Loading library: ", p_url.toString());
        }

        try
        {
            URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
            Class<?> i_class = sysloader.getClass();
            boolean i_accessible = false;

            // addURL is protected on URLClassLoader, so it is made accessible for the call and its
            // previous accessibility restored afterwards.
            Method i_method = pReflect.getMethod(i_class, "addURL", new Class[] {URL.class});
            i_accessible = i_method.isAccessible();

            if (!i_accessible)
            {
                i_method.setAccessible(true);
            }

            i_method.invoke(sysloader, new Object[]{p_url});

            if (!i_accessible)
            {
                i_method.setAccessible(false);
            }
        }
        catch (Exception ex)
        {
            if (isDebugEnabled())
            {
                error(TRACE_PREFIX, "Failed to load library: ", p_url.toString(), ex);
            }
        }
    }

    /**
     * Walks from the current thread's group up through its parents to the root group, then prints
     * the whole tree from there.
     */
    public static void printThreadTree()
    {
        Thread i_thread = Thread.currentThread();
        ThreadGroup i_group = i_thread.getThreadGroup();

        if (i_group != null)
        {
            while (i_group.getParent() != null)
            {
                i_group = i_group.getParent();
            }
        }

        printThreadTree(i_group, "");
    }

    public static void printThreadTree(ThreadGroup p_group, String p_tab)
    {
        if (p_group == null)
        {
            return;
        }

        System.out.println(p_tab + "ThreadGroup [" + p_group.getName() + "]");

        // activeCount is only an estimate, so the array may hold null slots after enumerate, which
        // the loop skips; threads started meanwhile may be missed.
        Thread[] i_activeThreads = new Thread[p_group.activeCount()];

        // Non-recursive enumeration lists only this group's own threads, so each thread appears
        // once, under its own group, when the recursion below reaches it.
        p_group.enumerate(i_activeThreads, false);

        for (int i = 0; i < i_activeThreads.length; i++)
        {
            if (i_activeThreads[i] != null)
            {
                System.out.println(p_tab +
                                     "\t" +
                                     ((i_activeThreads[i].isDaemon())?"Daemon ":"") +
                                     "Thread [" +
                                     i_activeThreads[i].getName() +
                                     "]" +
                                     ((i_activeThreads[i].isAlive())?" (Running)":""));

                for (StackTraceElement i_ste : i_activeThreads[i].getStackTrace())
                {
                    System.out.println(p_tab + "\t\t" + i_ste);
                }
            }
        }

        ThreadGroup[] i_activeGroups = new ThreadGroup[p_group.activeGroupCount()];
        p_group.enumerate(i_activeGroups, false);

        for (int i = 0; i < i_activeGroups.length; i++)
        {
            printThreadTree(i_activeGroups[i], p_tab + "\t");
        }
    }

    public static boolean isWindows()
    {
        return RUNTIME_IS_WINDOWS;
    }
}
