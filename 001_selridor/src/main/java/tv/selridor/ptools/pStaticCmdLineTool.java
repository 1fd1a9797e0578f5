/*
 * Base for command-line tools: it parses arguments, routes text output through writer lists and
 * loads property files into system or given properties. The constructor registers the option
 * groups and derives a script name and directory. parseArgs then handles the options that print
 * and exit, applies -setprop, tracer levels, property files and libraries, and on its first call
 * builds the stdout, user and log writer lists and installs them. Later pushes and pops add or
 * remove counted files on those lists. loadAutoConfig reads .cfg files from a folder resolved
 * against the script directory, then any -loadcfg files, and loadPropertyFile merges "@append@"
 * keys into existing values.
 */
package tv.selridor.ptools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Properties;

import tv.selridor.ptools.config.pHasComponentProperties;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.io.pExtendedFileOutputStream;
import tv.selridor.ptools.io.pWriterList;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pCharSequenceUtil_NoRangeCheck;
import tv.selridor.ptools.runtime.pBooleanUsageArg;
import tv.selridor.ptools.runtime.pRuntime;
import tv.selridor.ptools.runtime.pStringListUsageArg;
import tv.selridor.ptools.runtime.pStringUsageArg;
import tv.selridor.ptools.runtime.pUsage;
import tv.selridor.ptools.runtime.pUsageArg;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pArrayListUtil;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasChangeSupportHost;
import tv.selridor.ptools.util.pPrintProperties;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * Shared state lives in the writer lists and in m_flag_parsed_args, which splits parseArgs into
 * first-call setup and steps repeated on every call.
 */
public class pStaticCmdLineTool
extends pStaticEngine
implements pHasComponentProperties, pHasChangeSupportHost
{
    
    /**
     * When set, setAutoScriptPath takes the script base name and directory from this path instead
     * of from the class name and the user directory.
     */
    public static final String
        SCRIPT_PATH_PROP_NAME           = "tv.selridor.ptools.pStaticCmdLineTool.script.path";
    
    /**
     * The dirname is resolved against the script directory in getAutoConfigFolder unless it is
     * absolute.
     */
    public static final String
        AUTOCONFIG_DIRNAME_PROP_NAME    = "tv.selridor.ptools.pStaticCmdLineTool.autoconfig.dirname",
        AUTOCONFIG_DIRNAME_DEFAULT      = "../config";
    
    /**
     * Read from the component properties in setUsageArgs to set the usage object's compact flag;
     * false when absent.
     */
    public static final pBooleanProperty
        PNAME_USAGE_COMPACT_CMDLINE = new pBooleanProperty(pStaticCmdLineTool.class.getName() + ".usage.cmdline.compact", false);
    
    /**
     * Both names are filled by setScriptPath or setAutoScriptPath and feed the usage command name
     * and the auto-config folder.
     */
    private String                  m_scriptBaseName;
    private String                  m_scriptDirName;
    
    /**
     * Taken from -silent; when true, no console writer is added to m_stdout.
     */
    private boolean                 m_nostdout = false;
    /**
     * Holds the -out files and pushed user files; the count covers only files pushed with counting
     * on, so pops cannot remove the -out files added by parseArgs while pushes and pops pair up.
     */
    private pWriterList             m_usrout;
    private int                     m_usrout_count = 0;
    
    /**
     * Holds the console writer unless silent; it is itself added as a writer of m_logout, so log
     * text also reaches the console.
     */
    private pWriterList             m_stdout;
    /**
     * Receives the tracer output: m_stdout and m_usrout unless -nolog, plus every -log file and
     * pushed log file.
     */
    private pWriterList             m_logout;
    private int                     m_logout_count = 0;
    
    /**
     * Becomes true after the first non-null parseArgs call; later calls skip clearing the
     * collected other arguments, the -affprop check and the writer setup.
     */
    private boolean                 m_flag_parsed_args = false;
    
    /**
     * Last array given to parseArgs; read by getCommandLine and getCommandLineArgs.
     */
    private String[]                m_args;
    
    private pUsage                  m_usageArgs = new pUsage();
    
    /**
     * These are matched against the whole array rather than parsed in order; all but UARG_AFFPROP
     * are checked before any option takes effect and end the process.
     */
    private pUsageArg
        UARG_HELP       = new pUsageArg(new String[]{"h","help","?","usage"},"[-h]","Prints out command line usage and help and exits."),
        UARG_XHELP      = new pUsageArg(new String[]{"xh","xhelp","xusage"},"[-xh]","Prints out advanced and export command line usage and help and exits."),
        UARG_VERSION    = new pUsageArg(new String[]{"version","v"},"[-version]","Prints the component versions and exits."),
        UARG_DEFPROP    = new pUsageArg(new String[]{"defprop","defprops","debug:defprop","debug:defprops"},"[-defprop]","Prints out the default system properties (before the command line is parsed) and exits."),
        UARG_AFFPROP    = new pUsageArg(new String[]{"affprop","affprops","debug:affprop","debug:affprops"},"[-affprop]","Prints out the current system properties (after the command line is parsed) and exits.");
    
    /**
     * Handled apart from the other options because its value is split on the first '=' into a
     * system property name and value.
     */
    private pStringUsageArg
        UARG_SETPROP    = new pStringUsageArg("setprop","[-setprop name=value]","Setup one system property.");
        
    /**
     * The stack-trace flag is passed on as a system property after parsing; the two trace flags
     * are only registered for usage here.
     */
    private pBooleanUsageArg
        UARG_DEBUG_PRINTSTACKTRACE = new pBooleanUsageArg("debug:printStackTrace","[-debug:printStackTrace]","Prints out stack trace when an exception occurs."),
        UARG_DEBUG_TRACEINSTRUCTIONS = new pBooleanUsageArg("debug:traceInstructions","[-debug:traceInstructions]","Prints out tracing instructions."),
        UARG_DEBUG_TRACEMETHODCALLS  = new pBooleanUsageArg("debug:traceMethodCalls","[-debug:traceMethodCalls]","Prints out method calls.");
        
    
    /**
     * On the first parse its value replaces the script path set at construction.
     */
    private pStringUsageArg
        UARG_SCRIPT     = new pStringUsageArg("script","[-script filename]","Name of the script or executable.");
    
    /**
     * These files are loaded into system properties on every parseArgs call, in command-line
     * order, after -setprop has been applied.
     */
    private pStringListUsageArg
        UARG_LOADPROP   = new pStringListUsageArg(new String[]{"loadprop","loadprops"},"[-loadprop filename]","Loads an additional property file into system properties. This option can be repeated to load several files.");
    
    /**
     * Only loadAutoConfig reads these, after the folder's .cfg files, so their values override
     * those files.
     */
    protected pStringListUsageArg
        UARG_LOADCONFIG = new pStringListUsageArg(new String[]{"loadcfg","loadcfgs","loadconfig"},"[-loadcfg filename]","Loads an additional property file into system properties. this is done only when the auto-configuration happens. This option can be repeated to load several files.");
    
    /**
     * Each parse feeds these values to the tracer's enable methods; -silent is read only on the
     * first parse.
     */
    protected pBooleanUsageArg
        UARG_DEBUG      = new pBooleanUsageArg("debug","[-debug]","Turns debug tracing on."),
        UARG_INFO       = new pBooleanUsageArg("info","[-info]","Turns information tracing on",true),
        UARG_WARN       = new pBooleanUsageArg("warn","[-warn]","Turns warning tracing on.",true),
        UARG_ERROR      = new pBooleanUsageArg("error","[-error]","Turns error tracing on.",true),
        UARG_SILENT     = new pBooleanUsageArg("silent","[-silent]","Do not print anything on standard output (if -out option is present).");
    
    /**
     * A -out value equal to "stdout" by streamNamesEqual selects the name used to open the console
     * stream; all -out values are also pushed, uncounted, as user output files.
     */
    protected pStringListUsageArg
        UARG_OUT        = new pStringListUsageArg("out","[-out filename]","A text file where standard output will be copied. This option can be repeated to write simultaneously into several files."),
        UARG_LOG        = new pStringListUsageArg("log","[-log filename]","A text file where log will be written. This option can be repeated to write simultaneously into several files.");
    
    /**
     * When set, m_stdout and m_usrout are not attached to m_logout, so logs reach only the -log
     * files.
     */
    protected pBooleanUsageArg
        UARG_NOLOG      = new pBooleanUsageArg("nolog", "[-nolog]", "Prevents logs from being written into standard output and output files specified by the -out options. However logs are still written into files specified by -log options.", false);
    
    /**
     * Each -lib file is passed to pRuntime.loadLibrary on every parse.
     */
    protected pStringListUsageArg
        UARG_LIB        = new pStringListUsageArg("lib", "[-lib filename]", "A library or JAR file to upload at runtime. This option can be repeated to load several files."),
        UARG_IGNORE     = new pStringListUsageArg("ignore", "[-ignore xxx]", "An argument to ignore. ");
    

    
    /**
     * All field initializers, including the usage args and m_properties_component_default declared
     * further down, run after super() and before this body, so setUsageArgs finds them set.
     */
    public pStaticCmdLineTool()
    {
        super();
        
        setUsageArgs(m_usageArgs);
        setAutoScriptPath();
    }
    
    public void setScriptBaseName(String p_name)
    {
        m_scriptBaseName = p_name;
    }
    
    public String getScriptBaseName()
    {
        return m_scriptBaseName;
    }
    
    public String getScriptDirName()
    {
        return m_scriptDirName;
    }
    
    /**
     * A null path is ignored; the path is made absolute first, so a bare file name gets the
     * current working directory as its directory part.
     */
    public void setScriptPath(String p_path)
    {
        if (p_path != null)
        {
            String  i_apath = new File(p_path).getAbsolutePath();
            
            setScriptBaseName( pFilenameUtil.basename(i_apath) );
            m_scriptDirName = pFilenameUtil.dirname(i_apath);
        }
    }
    
    /**
     * Order matters: an explicit SCRIPT_PATH_PROP_NAME wins; otherwise the base name comes from
     * the class name and the directory from pConfigUtil.SYSTEM_USER_DIR when that is non-null.
     */
    public void setAutoScriptPath()
    {
        String      i_path = System.getProperty(SCRIPT_PATH_PROP_NAME);

        if (i_path != null) setScriptPath(i_path);
        else
        {
            String  i_name = getClass().getName();
            
            if (i_name != null)
            {
                // Keeps the part after the last dot, e.g. "tv.selridor.ptools.pStaticCmdLineTool"
                // gives "pStaticCmdLineTool".
                int i_pos = i_name.lastIndexOf('.');
                
                setScriptBaseName( (i_pos >= 0) ?
                    i_name.substring(i_pos+1):
                        i_name
                );
            }
            if ( (i_path=pConfigUtil.SYSTEM_USER_DIR) != null)
            {
                m_scriptDirName = i_path;
            }
        }
    }
    
    /**
     * Joins the arguments with single spaces and wraps any argument holding a space in double
     * quotes, e.g. {"-out","my file.txt"} gives -out "my file.txt"; returns an empty string before
     * any parse.
     */
    public String getCommandLine()
    {
        pBaseStringBuilder      i_result = new pBaseStringBuilder();
        
        if (m_args != null)
        {
            for (int i = 0; i < m_args.length; i++)
            {
                if (i > 0) i_result.append(' ');
                
                if (pCharSequenceUtil_NoRangeCheck.indexOfSpace(m_args[i], 0, m_args[i].length()) >= 0)
                {
                    i_result.append('\"');
                    i_result.append(m_args[i]);
                    i_result.append('\"');
                }
                else
                {
                    i_result.append(m_args[i]);
                }
            }
        }
        
        return i_result.toString();
    }
    
    /**
     * Returns the stored array itself when present, or the shared empty array before any parse.
     */
    public String[] getCommandLineArgs() {
        if (m_args != null) return m_args; else return pString.STRINGS_EMPTY_ARRAY;
    }
    
    /**
     * Replaces the usage object and registers the two option groups on it, so each call adds them
     * to the object passed in; a null argument throws IllegalArgumentException.
     */
    public void setUsageArgs(pUsage p_usage)
    {
        if (p_usage != null)
        {
            m_usageArgs = p_usage;
            m_usageArgs.m_compact = PNAME_USAGE_COMPACT_CMDLINE.getBoolean(getComponentProperties());
            
            m_usageArgs.add("Advanced Options",
                new pUsageArg[]{
                    UARG_DEBUG,
                    UARG_SILENT,
                    UARG_OUT,
                    UARG_LOG,
                    UARG_NOLOG,
                }
            );
            
            m_usageArgs.add("!Expert Options",
                new pUsageArg[]{
                    UARG_INFO,
                    UARG_WARN,
                    UARG_ERROR,
                    UARG_DEBUG_PRINTSTACKTRACE,
                    UARG_DEBUG_TRACEINSTRUCTIONS,
                    UARG_DEBUG_TRACEMETHODCALLS,
                    UARG_SCRIPT,
                    UARG_LOADPROP,
                    UARG_LIB,
                    UARG_LOADCONFIG,
                    UARG_IGNORE,
                }
            );
        }
        else throw new IllegalArgumentException("Usage object cannot be null");
    }
    
    public pUsage getUsageArgs() {
        return m_usageArgs;
    }
    
    public String getVersion()
    {
        return "pStaticCmdLineTool - pTools " + pVersion.getVersion();
    }
    
    /**
     * Uses the script base name when set, otherwise the fully qualified class name.
     */
    public String getUsageCommandName()
    {
        String      i_name = getClass().getName();
        return (getScriptBaseName() != null) ? getScriptBaseName() : i_name;
    }
    
    /**
     * With the defaults here an empty array prints usage and exits, and the help, version and
     * property options are honoured.
     */
    public void parseArgs(String[] p_args)
    throws Exception {
        parseArgs(p_args, true);
    }
    
    public void parseArgs(String[] p_args, boolean p_allowNoParams)
    throws Exception {
        parseArgs(p_args, p_allowNoParams, true);
    }
    
    /**
     * A null array does nothing and leaves the first-parse flag unchanged.
     */
    public void parseArgs(String[] p_args, boolean p_allowNoParams, boolean p_askusage)
    throws Exception {
        
        if (p_args != null)
        {
            m_args = p_args;
            
            // Clearing only on the first call lets later calls add to the arguments collected
            // earlier.
            if (m_flag_parsed_args == false)
            {
                m_usageArgs.UARG_OTHERS.clear();
            }
            
            // An empty array with p_allowNoParams set prints usage and exits before any option is
            // applied.
            if ((p_args.length == 0) && (p_allowNoParams == true) )
            {
                m_usageArgs.usage( getUsageCommandName() );
                System.exit( pRuntime.EXIT_CODE_ASK_USAGE );
            }
            
            // Because these checks scan the whole array they win wherever they appear, and
            // -defprop shows properties before -setprop or -loadprop change them.
            if (p_askusage)
            {
                if ( UARG_HELP.matches(p_args) )
                {
                    m_usageArgs.usage( getUsageCommandName() );
                    System.exit( pRuntime.EXIT_CODE_ASK_USAGE );
                }
                
                if ( UARG_XHELP.matches(p_args) )
                {
                    m_usageArgs.usage( getUsageCommandName(), true );
                    System.exit( pRuntime.EXIT_CODE_ASK_USAGE );
                }
                
                if ( UARG_VERSION.matches(p_args) )
                {
                    System.out.println( getVersion() );
                    System.exit( pRuntime.EXIT_CODE_ASK_VERSION );
                }
                
                if ( UARG_DEFPROP.matches(p_args) )
                {
                    pPrintProperties.print( System.getProperties() );
                    System.exit( pRuntime.EXIT_CODE_ASK_PROPERTIES );
                }
            }
            
            String      i_cmd = getUsageCommandName();
            
            int         i = 0;
            // Each pass either advances i to the index returned by parseArg, which returns the
            // same index when nothing was consumed, or hands the argument to rejectOtherArg.
            while (i < p_args.length)
            {
                if (UARG_SETPROP.matches(p_args[i]))
                {
                    int         i_next = m_usageArgs.parseArg(i_cmd, p_args, i, UARG_SETPROP);
                    if (i_next != i)
                    {
                        String      i_name = UARG_SETPROP.getValue();
                        int         i_pos = i_name.indexOf('=', 0);
                        // Only a '=' after the first character counts: "a=b=c" sets a to "b=c",
                        // while "=x" or a value without '=' sets nothing.
                        if (i_pos > 0) System.setProperty(i_name.substring(0,i_pos), i_name.substring(i_pos+1));
                        i = i_next;
                    }
                }
                else
                {
                    int i_next = m_usageArgs.parseArg(i_cmd, p_args, i);
                    if (i_next != i) i = i_next;
                    else
                    {
                        // -affprop is not registered with the usage object, so it is stepped over
                        // here and handled after the properties are applied.
                        if ( !UARG_AFFPROP.matches(p_args[i]) )
                        {
                            m_usageArgs.rejectOtherArg(getUsageCommandName(), p_args, i);
                        }
                        else i ++;
                    }
                }
            }
            
            // Tracer levels are applied on every call, so a later parse can change them.
            getTracer().enableDebug( UARG_DEBUG.getValue() );
            getTracer().enableInfo ( UARG_INFO.getValue() );
            getTracer().enableWarn ( UARG_WARN.getValue() );
            getTracer().enableError( UARG_ERROR.getValue() );
            
            System.setProperty("tv.selridor.ptools.trace.pTraceImpl.exception.printStackTrace", (UARG_DEBUG_PRINTSTACKTRACE.getValue() ? "true":"false"));
            
            // Loaded after -setprop, so a file value replaces a -setprop value for the same key.
            for (String i_filename : UARG_LOADPROP.getValues())
            {
                loadPropertyFile( new File(i_filename) );
            }
            
            for (String i_filename : UARG_LIB.getValues())
            {
                pRuntime.loadLibrary( new File(i_filename) );
            }
            
            // Writer setup runs once; later calls only add further -out and -log files.
            if (m_flag_parsed_args == false)
            {
                // Checked after -setprop and -loadprop are applied, so the printed properties show
                // their effect.
                if ( UARG_AFFPROP.matches(p_args) )
                {
                    pPrintProperties.print( System.getProperties() );
                    System.exit( pRuntime.EXIT_CODE_ASK_PROPERTIES );
                }
                
                if ( UARG_SCRIPT.getValue() != null )
                {
                    setScriptPath( UARG_SCRIPT.getValue() );
                }
                
                m_nostdout = UARG_SILENT.getValue();
                
                // Lists are created only when absent; the push methods throw until this point has
                // run.
                if (m_stdout == null) m_stdout = new pWriterList();
                
                if (m_usrout == null) m_usrout = new pWriterList();
                if (m_logout == null) m_logout = new pWriterList();
                
                if (m_nostdout == false)
                {
                    String      i_outName = null;
                    for (String i_name : UARG_OUT.getValues())
                    { if ( pExtendedFileOutputStream.streamNamesEqual(i_name, "stdout") ) { i_outName = i_name; } }
                    
                    pExtendedFileOutputStream
                        i_stdout = new pExtendedFileOutputStream(
                            i_outName != null ? i_outName: "stdout"
                        );
                    m_stdout.add("stdout", new OutputStreamWriter(i_stdout,i_stdout.getEncoding()));
                }
                
                if (!UARG_NOLOG.getValue())
                {
                    // The lists are added as writers of m_logout, so log text is copied to the
                    // console and to every -out file.
                    m_logout.add("pStaticCmdLineTool.stdout", m_stdout);
                    m_logout.add("pStaticCmdLineTool.usrout", m_usrout);
                }
                
                // Both print writers wrap the lists, so files pushed later receive output without
                // rewrapping.
                setStdOutput( new PrintWriter(m_stdout) );
                setUsrOutput( new PrintWriter(m_usrout) );
                
                if (getTracer() != null)
                {
                    getTracer().setOutputWriter(m_logout);
                }
            }
            
            // Pushed uncounted so pop calls cannot close them; the name check in the push methods
            // keeps a repeated parse from adding the same file twice.
            for ( String i_name : UARG_OUT.getValues() )
            {
                pushUserOutputFile(i_name, false);
            }
            
            for ( String i_name : UARG_LOG.getValues() )
            {
                pushLogOutputFile(i_name, false);
            }
            
            m_flag_parsed_args = true;
        }
    }
    
    public void pushLogOutputFile(String p_filename)
    throws Exception
    {
        pushLogOutputFile(p_filename, true);
    }
    
    /**
     * A file already on the list is skipped without touching the count; the file is opened as a
     * pExtendedFileOutputStream with the second argument true and its writer added under the file
     * name.
     */
    public void pushLogOutputFile(String p_filename, boolean p_count)
    throws Exception
    {
        if (m_logout != null)
        {
            if (m_logout.get(p_filename) == null)
            {
                pExtendedFileOutputStream   i_stream = new pExtendedFileOutputStream(p_filename, true);
                m_logout.add(p_filename, i_stream.getWriter());
                
                if (p_count) m_logout_count ++;
            }
        }
        else throw new Exception("Failed to retrieve the log output stream...");
    }
    
    /**
     * Pops, flushes and closes the last writer only while counted pushes remain, and does nothing
     * when the count is zero or the list is absent.
     */
    public void popLogOutputFile()
    throws IOException {
        
        if (m_logout != null)
        {
            if (m_logout_count > 0)
            {
                Writer i_last = m_logout.pop();
                m_logout_count --;
                i_last.flush();
                i_last.close();
            }
        }
    }
    
    public void pushUserOutputFile(String p_filename)
    throws Exception
    {
        pushUserOutputFile(p_filename, true);
    }
    
    /**
     * Same rules as pushLogOutputFile, applied to the user output list.
     */
    public void pushUserOutputFile(String p_filename, boolean p_count)
    throws Exception
    {
        if (m_usrout != null)
        {
            if (m_usrout.get(p_filename) == null)
            {
                m_usrout.add(p_filename, new pExtendedFileOutputStream(p_filename, true).getWriter());
                if (p_count) m_usrout_count ++;
            }
        }
        else throw new Exception("Failed to retrieve the user output stream...");
    }
    
    /**
     * Same rules as popLogOutputFile, applied to the user output list.
     */
    public void popUserOutputFile()
    throws IOException {
        
        if (m_usrout != null)
        {
            if (m_usrout_count > 0)
            {
                Writer i_last = m_usrout.pop();
                m_usrout_count --;
                i_last.flush();
                i_last.close();
            }
        }
    }
    
    /**
     * With script directory /opt/app/bin and the default "../config", the folder is
     * "/opt/app/bin/../config"; returns null unless pUnix.testFolderExists accepts the path.
     */
    public File getAutoConfigFolder()
    throws Exception
    {
        File                    i_folder = null;
        File                    i_config = new File(System.getProperty(AUTOCONFIG_DIRNAME_PROP_NAME, AUTOCONFIG_DIRNAME_DEFAULT));
        
        if (getScriptDirName() == null || i_config.isAbsolute())
        {
            i_folder = i_config;
        }
        else
        {
            i_folder = new File(getScriptDirName() + "/" + System.getProperty(AUTOCONFIG_DIRNAME_PROP_NAME, AUTOCONFIG_DIRNAME_DEFAULT));
        }
        
        if ( (i_folder != null) && pUnix.testFolderExists(i_folder.getPath()) )
        {
            return i_folder;
        }
        else return null;
    }
    
    public void loadAutoConfig()
    throws Exception
    {
        loadAutoConfig(getAutoConfigFolder());
    }
    
    public void loadAutoConfig(Properties p_properties)
    throws Exception
    {
        loadAutoConfig(getAutoConfigFolder(), p_properties);
    }
    
    /**
     * A null, missing or non-directory folder only skips the .cfg scan; the -loadcfg files are
     * still loaded, after any folder files.
     */
    public void loadAutoConfig(File i_folder)
    throws Exception {
        
        if (i_folder != null)
        {
            if (i_folder.exists())
            {
                if (i_folder.isDirectory())
                {
                    // File.list gives no fixed order, so when .cfg files share a key, which value
                    // wins is not fixed.
                    String[]      i_files = i_folder.list();
                    if (i_files != null)
                    {
                        for (String i_name : i_files)
                        {
                            if (i_name.endsWith(".cfg"))
                            {
                                loadPropertyFile( new File(i_folder,i_name) );
                            }
                        }
                    }
                }
            }
        }
        
        for (String i_filename : UARG_LOADCONFIG.getValues())
        {
            loadPropertyFile( new File(i_filename) );
        }
    }
    
    /**
     * Same steps as the single-argument form, but loads into the given properties instead of
     * system properties.
     */
    public void loadAutoConfig(File i_folder, Properties p_properties)
    throws Exception
    {
        if (i_folder != null)
        {
            if (i_folder.exists())
            {
                if (i_folder.isDirectory())
                {
                    String[]      i_files = i_folder.list();
                    if (i_files != null)
                    {
                        for (String i_name : i_files)
                        {
                            if (i_name.endsWith(".cfg"))
                            {
                                loadPropertyFile( new File(i_folder,i_name) , p_properties );
                            }
                        }
                    }
                }
            }
        }
        
        for (String i_filename : UARG_LOADCONFIG.getValues())
        {
            loadPropertyFile( new File(i_filename) , p_properties );
        }
    }
    
    public void loadPropertyFile(File p_file)
    throws FileNotFoundException,
           IOException {
        loadPropertyFile(p_file, System.getProperties());
    }
    
    public void loadPropertyFile(File p_file, Properties p_properties)
    throws FileNotFoundException,
           IOException {
        
        if (isDebugEnabled()) debug("Loading \"", p_file.getAbsolutePath(), "\" property file...");
        pPropertiesUtil.load(p_properties, new FileInputStream(p_file), null);
        pArrayListUtil.pArrayList<String>      i_to_remove = null;
        HashMap<String,String>  i_to_set = null;
        
        for (Object     i_name : p_properties.keySet())
        {
            String      i_sname = i_name.toString();
            if (i_sname.startsWith("@append@"))
            {
                String          i_tname = i_sname.substring("@append@".length());
                String          i_tvalue = null;
                
                if (p_properties.containsKey(i_tname))
                {
                    String      i_value = p_properties.getProperty(i_tname);
                    if ( (i_value != null) && (i_value.length() >= 1) )
                    {
                        i_tvalue = i_value + "," + p_properties.getProperty(i_sname);
                    }
                    else
                    {
                        i_tvalue = p_properties.getProperty(i_sname);
                    }
                }
                else i_tvalue = p_properties.getProperty(i_sname);
                
                if (i_to_set == null)     i_to_set    = new HashMap<String,String>();
                if (i_to_remove == null)  i_to_remove = new pArrayListUtil.pOptimizedArrayList<String>();
                
                i_to_set.put(i_tname, i_tvalue);
                i_to_remove.add(i_sname);
            }
        }
        
        if (i_to_set != null)
        {
            for (String i_name : i_to_set.keySet())
            {
                p_properties.setProperty(i_name, i_to_set.get(i_name));
            }
        }
        
        if (i_to_remove != null)
        {
            for (int i = 0, i_len = i_to_remove.size(); i < i_len; i++)
            {
                p_properties.remove(i_to_remove.get(i));
            }
        }
    }
    
    /** For pChangeSupportHost. */
    
    private pChangeSupportHost
        m_data_change_support_host = new pChangeSupportHost();
    
    @Override
    public pChangeSupportHost getChangeSupport() {
        return m_data_change_support_host;
    }
    
    /**
     * The first read installs pProperties.DEFAULT through setComponentProperties, which also fires
     * a change event and runs applyComponentProperties.
     */
    @Override
    public pProperties getComponentProperties() {
        if (m_properties_component == null) setComponentProperties(pProperties.DEFAULT);
        return m_properties_component;
    }
    
    public pConfigUtil.pComponentProperties getDefaultComponentProperties() {
        return m_properties_component_default;
    }
    
    /**
     * Stores the new properties before firing the change with old and new values, then runs the
     * apply hook; a null argument throws IllegalArgumentException.
     */
    @Override
    public void setComponentProperties(pProperties p_properties) {
        if (p_properties != null)
        {
            pProperties i_properties_old = m_properties_component;
            m_properties_component = p_properties;
            m_data_change_support_host.firePropertyChange("properties.component", i_properties_old, m_properties_component);
            applyComponentProperties();
        }
        else throw new IllegalArgumentException("Component properties cannot be null");
    }
    
    /**
     * Empty hook that runs after every component property change.
     */
    protected void applyComponentProperties() {
    }
    
    private pProperties
        m_properties_component;
    private pConfigUtil.pComponentProperties
        m_properties_component_default = pConfigUtil.getDefaultComponentProperties(this);
        


    
    /**
     * Parses with p_allowNoParams false, so an empty command line does not print usage; any
     * exception is traced and the process exits with the failure code.
     */
    public static void main(String[] p_args)
    {
        try
        {
            pStaticCmdLineTool i_engine = new pStaticCmdLineTool();
            i_engine.setAutoScriptPath();
            i_engine.parseArgs(p_args, false);
        }
        catch (Exception ex)
        {
            pStaticTraceImpl.error(ex.toString(), ex);
            System.exit(pRuntime.EXIT_CODE_FAILURE);
        }
    }
}
