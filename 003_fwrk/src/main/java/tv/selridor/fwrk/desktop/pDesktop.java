/*
 * Starts external processes, copies data into files, and opens URLs through java.awt.Desktop,
 * which is loaded by reflection. Each instance exec overload builds a pExecution from an
 * executable, its arguments and an options map. pExecution fills a ProcessBuilder, rewrites the
 * command line for cmd /C, starts the process, and either waits for a pExternalProcessResult or
 * hands itself to pExternalProcess as the observer of a background run. Every failure is traced,
 * wrapped in a pException with attachments, and reported to the default instance's error event
 * handler. The download methods hold a per-file write lock while rename picks a target name and
 * the data is written or copied, then call the overridable checkValidFile and postDownload hooks.
 * Shared static state is the plugin executable cache, the lazily loaded Desktop class, and the
 * single default instance.
 */
package tv.selridor.fwrk.desktop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pBasePlugin;
import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pFileReadWriteLock;
import tv.selridor.ptools.io.pIOException;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcess;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pLongProperty;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pReflectTargetObject;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * A plugin reached through getDefaultInstance; code outside this package cannot call the
 * constructor.
 */
public class pDesktop extends pBasePlugin
{
  /**
   * Prefix for every trace message written by this class and by pExecution.
   */
  public static final String TRACE_PREFIX = "Desktop";

  /* Execution options. */
  public static final pBooleanProperty EXEC_OPTION_BACKGROUND =
    new pBooleanProperty("background", false);
    
  /**
   * When true, exec puts cmd and /C in front of the command after the arguments have been
   * rewritten.
   */
  public static final pBooleanProperty EXEC_OPTION_CMD_C =
    new pBooleanProperty("cmd/c", true);

  /**
   * Has an effect only while cmd/c is also true; the two together decide whether arguments travel
   * through JENV_ARGn environment variables.
   */
  public static final pBooleanProperty EXEC_OPTION_JENV =
    new pBooleanProperty("jenv", true);

  /**
   * The value goes through pFileUtil.convert; the result must exist, be a directory and be
   * readable, or exec throws before starting anything.
   */
  public static final pProperty EXEC_OPTION_DIRECTORY =
    new pProperty("directory");

  /**
   * When false, the inherited environment is cleared before the env.* options are copied in, so
   * only those variables reach the process.
   */
  public static final pBooleanProperty EXEC_OPTION_USE_SYSTEM_ENV =
    new pBooleanProperty("use.system.env", true);
  
  /**
   * Used only for foreground runs, where it is passed unchanged to pExternalProcess.exec.
   */
  public static final pLongProperty EXEC_OPTION_TIMEOUT_MS =
    new pLongProperty("timeout.ms", -1L);
    
  /**
   * A foreground run throws on a nonzero code, and the thrown error carries the output. A
   * background run only reports it from ended.
   */
  public static final pBooleanProperty EXEC_OPTION_CHECK_ZERO_RETURN_CODE =
    new pBooleanProperty("check.zero.return.code", false);
  
  /**
   * Chooses whether the "Done" trace line includes the result's toString or only the word Done.
   */
  public static final pBooleanProperty EXEC_OPTION_TRACE_OUTPUT =
    new pBooleanProperty("trace.output", true);

  /**
   * Read only for foreground runs; a background result never has parsed output.
   */
  public static final pBooleanProperty EXEC_OPTION_PARSE_STDOUT =
    new pBooleanProperty("parse.stdout", true);

  /**
   * Read only for foreground runs, like parse.stdout.
   */
  public static final pBooleanProperty EXEC_OPTION_PARSE_STDERR =
    new pBooleanProperty("parse.stderr", true);

  /**
   * When the options map holds an object under this name that implements pExternalProcessObserver,
   * ended forwards a background result to it.
   */
  public static final pProperty EXEC_OPTION_OBSERVER =
    new pProperty("observer", (String) null);
    
  /* Download options. */
  public static final String DOWNLOAD_OPTION_HTTP_CLIENT = "http.client";
  /**
   * Default true: postDownload sets the file's modification time to the current clock.
   */
  public static final pBooleanProperty DOWNLOAD_OPTION_REDATE_TARGET =
    new pBooleanProperty("redate.target.file", true);
  
  /**
   * Range 0 to Long.MAX_VALUE. A positive value is applied after the redate step, so it wins over
   * redate.
   */
  public static final pLongProperty DOWNLOAD_OPTION_DATE_TARGET =
    new pLongProperty("date.target.file", 0L, 0L, Long.MAX_VALUE);
  
  /**
   * Default false: when true and the target already exists, rename looks for another free name.
   */
  public static final pBooleanProperty DOWNLOAD_OPTION_RENAME_TARGET =
    new pBooleanProperty("rename.target.file", false);
  
  /**
   * Either a "|"-separated String or a String[]; each entry is compared case-insensitively with
   * candidate names, and a match makes that name count as taken.
   */
  public static final pProperty DOWNLOAD_OPTION_RENAME_EXCLUDES =
    new pProperty("rename.target.file.excludes", (String)null);
  
  public static final String DOWNLOAD_OPTION_USER_PROPERTIES =
    "user.properties";
  
  /**
   * Expects a File value; postDownload copies the finished file to it.
   */
  public static final String  DOWNLOAD_OPTION_BACKUP_FILE = "backup.file";
  
  /**
   * After a successful copy, the file is moved to the source file's name in the same folder.
   */
  public static final pBooleanProperty DOWNLOAD_OPTION_USE_LOCATION =
    new pBooleanProperty("use.location", false);
	
  public static final pBooleanProperty DOWNLOAD_OPTION_SECURITY_ENABLED =
    new pBooleanProperty("security.enabled", true);
	
  /**
   * Passed to pUnix.copyFile for both the download copy and the backup copy.
   */
  public static final pBooleanProperty DOWNLOAD_OPTION_COPY_READONLY =
    new pBooleanProperty("copy.readonly", true);

  /* Package-private constructor. */
  pDesktop()
  {
    super();
    // getClass() is the runtime class, so a subclass gets the default user properties of its own
    // class.
    setUserProperties(pFrameworkObject.defaultUserProperties(getClass()));
  }

  /**
   * Exception that keeps the pExternalProcessResult of a run, readable through getProcessResult.
   */
  public static class pDesktopExecutionException extends pException
  {
    private static final long serialVersionUID = 2944625049914302207L;

    public pDesktopExecutionException(Throwable p_cause,
      pExternalProcessResult p_pr)
    {
      super(p_cause);
      i_pr = p_pr;
    }

    public pDesktopExecutionException(String p_msg, Throwable p_cause,
        pExternalProcessResult p_pr)
    {
      super(p_msg, p_cause);
      i_pr = p_pr;
    }

    public pDesktopExecutionException(String p_msg, String p_safetext,
      Throwable p_cause, pExternalProcessResult p_pr)
    {
      super(p_msg, p_safetext, p_cause);
      i_pr = p_pr;
    }
  
    public pExternalProcessResult getProcessResult()
    {
      return i_pr;
    }

    private pExternalProcessResult i_pr;
  }

  /* Single execution of an external process. */
  private static class pExecution implements pExternalProcess.pExternalProcessObserver
  {
    /**
     * The full command line, with the executable at index 0. exec rewrites this list in place, so
     * a second exec on the same pExecution would start from entries that were already rewritten.
     */
    private ArrayList<String> m_args;
    
    /**
     * May be null; the direct map lookups below check for null before reading.
     */
    private Map<String,Object> m_options;
  
    /**
     * Cached text for traces and error reports, built lazily by getContext.
     */
    private String m_context;

    /**
     * Stays null until a foreground run returns or a background run starts; handleExecException
     * attaches it when present.
     */
    private pExternalProcessResult i_pr;

    /* Constructor; */
    public pExecution(String[] p_args, Map<String,Object> p_options)
    {
      // The elements are copied into a new list, so rewriting m_args leaves the caller's array
      // untouched.
      m_args = new ArrayList<String>(p_args.length);
      for(String i_arg : p_args)
        m_args.add(i_arg);
      
      m_options = p_options;
    }

    public pExecution(String p_exec, List<String> p_args,
      Map<String,Object> p_options)
    {
      // The caller's list is copied, and the executable is then inserted at index 0 in front of
      // its arguments.
      m_args = new ArrayList<String>(p_args);
      m_args.add(0, p_exec);
      m_options = p_options;
    }

    public pExecution(String p_exec, String[] p_args,
      Map<String,Object> p_options)
    {
      // The capacity leaves room for the executable plus every argument.
      m_args = new ArrayList<String>(p_args.length + 1);
      m_args.add(p_exec);
      for(String i_arg : p_args)
        m_args.add(i_arg);
        
      m_options = p_options;
    }

    public void setContext(String p_context)
    {
      m_context = p_context;
    }
  
    public String getContext()
    {
      // The text is built once, from m_args as they are at the first call. Example: arguments
      // [tool, -v] with background on give "Executing tool -v (in background)...". When first
      // built inside exec, it shows the rewritten command line, including cmd /C and any
      // %JENV_ARGn% references.
      if(m_context == null)
      {
        /* Check background. */
        boolean p_background = EXEC_OPTION_BACKGROUND.getBoolean(m_options);
  
        pBaseStringBuilder i_context = new pBaseStringBuilder();
        i_context.append("Executing");
  
        int i_len = m_args.size();
        for(int i = 0; i < i_len; i++)
        {
          i_context.append(' ');
          i_context.append(m_args.get(i));
        }
      
        if(p_background)
          i_context.append(" (in background)");
  
        i_context.append("...");
        setContext(i_context.toString());
      }
  
      return m_context;
    }

    /**
     * Names and references are precomputed for argument indices 0 to 99; exec builds higher
     * indices on demand.
     */
    private static final String[] JENV_ARGS =
      new String[100];

    private static final String[] JENV_ARGS_P =
      new String[100];
    
    private static final String[] JENV_ARGS_QP =
      new String[100];

    /**
     * Example for index 5: JENV_ARGS holds JENV_ARG5, JENV_ARGS_P holds %JENV_ARG5%, and
     * JENV_ARGS_QP holds the same reference wrapped in double quotes.
     */
    static
    {
      /* Initialize. */
      for(int i = 0; i < JENV_ARGS.length; i++)
      {
        JENV_ARGS[i] = "JENV_ARG" + pString.toString(i);
        JENV_ARGS_P[i] = pStringUtil.concat("%", "JENV_ARG", pString.toString(i), "%");
        JENV_ARGS_QP[i] = pStringUtil.concat("\"%", "JENV_ARG", pString.toString(i), "%\"");
      }
    }

    /**
     * Applies the environment, argument and directory options to a ProcessBuilder, then starts the
     * process and waits for it or hands it off. Any Throwable along the way is reported and
     * rethrown as a pException.
     */
    public pExternalProcessResult exec() throws Throwable
    {
      try
      {
        /* Check background. */
        boolean p_background = EXEC_OPTION_BACKGROUND.getBoolean(m_options);
        
        /* Initialize external process. */
        pExternalProcess i_process =
          new pExternalProcess(pUseEncoding.CHARSET_UTF_8);

        /* Initialize background. */
        i_process.setBackground(p_background);

        /* Build args array. */
        ProcessBuilder i_builder = new ProcessBuilder(m_args);

        // The ProcessBuilder was given m_args itself, and ProcessBuilder keeps the list it is
        // given without copying, so the argument rewriting below changes the command that start()
        // runs.
        if(!EXEC_OPTION_USE_SYSTEM_ENV.getBoolean(m_options))
          i_builder.environment().clear();

        if(m_options != null)
        {
          /* Copy "env." options into the process environment. */
          for(String i_name : m_options.keySet())
          {
            // Example: option env.PATH sets the variable PATH. Options with a null value are
            // skipped.
            if(i_name.startsWith("env."))
            {
              Object i_value = m_options.get(i_name);
              if(i_value != null)
              {
                i_builder.environment().put(
                  i_name.substring("env.".length()), i_value.toString());
              }
            }
          }
        }

        /* Do it... */
        if(pStaticTraceImpl.isInfoEnabled())
        {
          // Logs the executable as given, before any quote trimming or JENV substitution.
          pStaticTraceImpl.info(TRACE_PREFIX, "Executable: ", m_args.get(0));
        }

        /* Check command executor. */
        boolean i_cmd_c = EXEC_OPTION_CMD_C.getBoolean(m_options);
        boolean i_jenv = EXEC_OPTION_JENV.getBoolean(m_options);

        // Only index 0 is tested for a space here; arguments are handled in the loop below.
        if(i_cmd_c && i_jenv && (m_args.get(0).contains(" ")))
        {
          // Only an executable path containing a space is moved into JENV_ARG0. Its surrounding
          // double quotes are trimmed, and it is stored wrapped in one pair of double quotes.
          i_builder.environment().put("JENV_ARG0",
            pStringUtil.concat("\"", pString.trimDoubleQuotes(m_args.get(0)), "\""));
          // cmd expands this reference to the quoted path stored in the environment.
          m_args.set(0, "%JENV_ARG0%");
        }
        else
        {
          // Without the JENV route, the executable keeps its own text with only the outer double
          // quotes trimmed.
          m_args.set(0, pString.trimDoubleQuotes(m_args.get(0)));
        }

        /* Check arguments. */
        for(int i = 1; i < m_args.size(); i++)
        {
          /* Check argument. */
          String i_arg = m_args.get(i);
          // Valid arguments are rewritten only when cmd/c and jenv are both on; otherwise they are
          // passed exactly as given.
          if(pString.isValid(i_arg))
          {
           /* Pass argument through an environment variable. */
           if(i_cmd_c && i_jenv)
            {
              // With cmd/c and jenv both on, each non-empty argument travels in its own
              // environment variable and is replaced by a %JENV_ARGn% reference that cmd expands.
              // Example: ["C:\My Tools\x.exe", "a b", ""] launches cmd /C %JENV_ARG0% "%JENV_ARG1%"
              // "" with JENV_ARG0="C:\My Tools\x.exe" and JENV_ARG1=a b.
              i_builder.environment().put(
                  i < JENV_ARGS.length ? JENV_ARGS[i]
                    : "JENV_ARG" + pString.toString(i), pString.trimDoubleQuotes(i_arg));

              // Every argument gets a quoted reference, "%JENV_ARGn%". The variable holds the
              // argument with its surrounding double quotes trimmed.
              if(i_arg.charAt(0) == '\"')
              {
                // Indices below 100 use the precomputed reference; a higher index builds it on the
                // fly, for example index 150 gives "%JENV_ARG150%" with the quotes.
                m_args.set(i, i < JENV_ARGS.length ? JENV_ARGS_QP[i]
                  : pStringUtil.concat("\"%JENV_ARG",
                  pString.toString(i), "%\""));
              }
              else
              {
                m_args.set(i, i < JENV_ARGS.length ? JENV_ARGS_QP[i]
                  : pStringUtil.concat("\"%JENV_ARG", pString.toString(i), "%\""));
              }
            }
          }
          else
          {
            // An argument that pString.isValid rejects becomes a literal pair of double quotes, so
            // it still takes a position on the command line.
            m_args.set(i, "\"\"");
          }
        }
        
        // cmd and /C are inserted after the JENV numbering, so JENV_ARG1 still refers to the first
        // argument even though it now sits at index 3.
        if(i_cmd_c)
        {
          m_args.add(0, "cmd");
          m_args.add(1, "/C");
        }
        
        // With no options map there is no working directory, and the process inherits the current
        // one.
        File i_directory = m_options != null ? 
          pFileUtil.convert(m_options.get(EXEC_OPTION_DIRECTORY.getName()),
          null) : null;
          
        if(i_directory != null)
        {
          // The checks run in the order exists, is a directory, is readable; the first one that
          // fails throws, and the catch below reports it.
          if(i_directory.exists())
          {
            if(i_directory.isDirectory())
            {
              if(i_directory.canRead())
              {
                i_builder.directory(i_directory);
              }
              else
              {
                throw new Exception("Working directory cannot be read: "
                  + i_directory.getAbsolutePath());                
              }
            }
            else
            {
              throw new Exception("Working directory is not a folder: "
                + i_directory.getAbsolutePath());
            }
          }
          else
          {
            throw new Exception("Working directory does not exist: "
              + i_directory.getAbsolutePath());
          }
        }

        /* Trace command and arguments. */
        if(pStaticTraceImpl.isInfoEnabled())
        {
          // getContext is called after the rewriting, so this trace shows the final command line.
          pStaticTraceImpl.info(TRACE_PREFIX, getContext());
        }
  
        /* Launch a new process. */
        Process i_result = i_builder.start();
  
        /* No background, check return value. */
        if(!p_background)
        {
          // Only foreground runs read the timeout, and they pass it unchanged to
          // pExternalProcess.exec.
          long p_timeout = EXEC_OPTION_TIMEOUT_MS.getLong(m_options);

          /* Wait for result.... */
          i_pr = i_process.exec(i_result, EXEC_OPTION_PARSE_STDOUT.getBoolean(m_options),
        	  EXEC_OPTION_PARSE_STDERR.getBoolean(m_options), p_timeout);
          
          /* Check return code. */
          boolean i_check_zero = EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getBoolean(m_options);

          /* Check... */
          if(i_check_zero && (i_pr.getReturnCode() != 0))
          {
            // i_pr is already set when this throws, so handleExecException attaches the process
            // output to the report.
            throw new Exception("External process returned error code: "
              + pString.toString(i_pr.getReturnCode()));
          }
  
          /* Trace output. */
          if(pStaticTraceImpl.isInfoEnabled())
          {
            // The "Done" trace is written only when info tracing is on.
            if(EXEC_OPTION_TRACE_OUTPUT.getBoolean(m_options))
            {
              pStaticTraceImpl.info(TRACE_PREFIX, getContext(), " Done: ",
                i_pr.toString());
            }
            else
            {
              pStaticTraceImpl.info(TRACE_PREFIX, getContext(), " Done.");            
            }
          }
        }
        else
        {
          // Passes this pExecution as the observer, so ended runs when the background process
          // finishes.
          i_process.exec(i_result, this);

          /* In background, cannot parse string. */
          i_pr = new pExternalProcessResult();
          // The result only holds the Process handle; its return code and output are not available
          // at this point.
          i_pr.setProcess(i_result);
        }

        return i_pr;
      }
      catch (Throwable ex)
      {
        // Every failure is reported through handleExecException before the wrapper is thrown to
        // the caller.
        pException i_ex = handleExecException(ex);
        if(i_ex != null)
          throw i_ex;

        return null;
      }
    }
    
    /**
     * Traces the error and wraps it in a pException, attaching the process result and the options
     * when they exist. It then reports it, with m_args and m_options, to the default instance's
     * error event handler, whichever pDesktop started the run. Callers decide whether to throw the
     * returned wrapper.
     */
    private pException handleExecException(Throwable ex)
    {
      if (pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl
          .error(TRACE_PREFIX, "Executing Failed: ", ex, false);
      }
      
      pException i_ex = new pException(ex);
            
      // The output is present only for a failure that happens after a foreground run has returned.
      if(i_pr != null)
        i_ex.addAttachment("External Process Output", i_pr);
      
      if(m_options != null)
        i_ex.addAttachment("Options", m_options);

      // The context sent here reflects m_args at the first getContext call, which may already
      // include the rewritten form.
      pDesktop.getDefaultInstance().getErrorEventHandler().addError(
        i_ex, getContext(), new Object[]{m_args, m_options});
        
      return i_ex;
    }
    
    /* @see pExternalProcessObserver */
    @Override
    public void ended(pExternalProcessResult p_pr)
    {
      // A null result is ignored: no check, no trace and no forwarding to the observer.
      if(p_pr != null)
      {
        /* Check return code. */
        boolean i_check_zero = EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getBoolean(m_options);

        /* Check... */
        if(i_check_zero && (p_pr.getReturnCode() != 0))
        {
          // The wrapper returned here is not thrown, so a background failure reaches others only
          // through the error event handler and the observer.
          handleExecException(new Exception("External process returned error code: "
            + pString.toString(p_pr.getReturnCode())));
        }
      
        if(pStaticTraceImpl.isInfoEnabled())
        {
          if(EXEC_OPTION_TRACE_OUTPUT.getBoolean(m_options))
          {
            pStaticTraceImpl.info(TRACE_PREFIX, getContext(), " Done: ",
              p_pr.toString());
          }
          else
          {
            pStaticTraceImpl.info(TRACE_PREFIX, getContext(), " Done.");            
          }
        }
        
        if(m_options != null)
        {
          // The user observer is called after this execution's own return code check and trace.
          Object i_observer = m_options.get(EXEC_OPTION_OBSERVER.getName());
          if(i_observer instanceof pExternalProcess.pExternalProcessObserver)
          {
            try
            {
              ((pExternalProcess.pExternalProcessObserver)i_observer).ended(p_pr);
            }
            catch (Throwable ex)
            {
              // An exception from the user observer is traced, or printed when error tracing is
              // off; it never propagates back into pExternalProcess.
              if (pStaticTraceImpl.isErrorEnabled())
              {
                pStaticTraceImpl.error(TRACE_PREFIX,
                  "Failed to invoke observer", ex);
              }
              else
              {
                ex.printStackTrace();
              }
            }
          }
        }
      }
    }
  }

  /* Java desktop support state. */
  private static boolean m_flag_desktop = true;
  
  /**
   * The reflectively loaded Desktop class, or null before loadDesktop succeeds. m_flag_desktop
   * stays true until loading fails or reports no support, and once it is false loadDesktop never
   * tries again.
   */
  private static Class<?> m_class_desktop = null;

  /**
   * The Desktop instance; it is non-null whenever loading succeeded with support.
   */
  private static Object m_data_desktop = null;

  public pExternalProcessResult exec(String[] p_args,
    Map<String,Object> p_options) throws Throwable
  {
    // The first array element is taken as the executable and the rest as its arguments.
    return (new pExecution(p_args, p_options)).exec();
  }

  public pExternalProcessResult exec(String p_exec,
    String[] p_args, Map<String,Object> p_options) throws Throwable
  {
    return (new pExecution(p_exec, p_args, p_options)).exec();
  }
  
  public pExternalProcessResult exec(String p_exec,
    List<String> p_args, Map<String,Object> p_options) throws Throwable
  {
    return (new pExecution(p_exec, p_args, p_options)).exec();
  } 

  /**
   * @param p_exec
   */
  private void check(File p_exec) throws Throwable
  {
    // The checks run in the order null, exists, is a file, readable, executable; the first failure
    // throws with the absolute path in its message.
    if(p_exec == null)
    {
      throw new Exception("Cannot find executable...");
    }

    if(!p_exec.exists())
    {
      throw new Exception("Executable does not exist: "
        + p_exec.getAbsolutePath());
    }

    if(!p_exec.isFile())
    {
      throw new Exception("Executable is not a file: "
        + p_exec.getAbsolutePath());
    }

    if(!p_exec.canRead())
    {
      throw new Exception("Executable cannot be read: "
        + p_exec.getAbsolutePath());
    }
    
    if(!p_exec.canExecute())
    {
      throw new Exception("Executable cannot be executed: "
        + p_exec.getAbsolutePath());
    }
  }
  
  /**
   * @param p_exec
   * @param p_args
   * @param p_options
   * @return
   * @throws Throwable
   */
  public pExternalProcessResult exec(File p_exec,
    String[] p_args, Map<String,Object> p_options) throws Throwable
  {
    // The execution is built before the check, so a failed check is reported with its context; a
    // null executable shows up as "null" in that context.
    pExecution i_execution = new pExecution(
      p_exec != null ? p_exec.getAbsolutePath() : "null", p_args, p_options);

    try
    {
      // When the check fails, the wrapper from handleExecException is thrown and the process is
      // never started.
      check(p_exec);
    }
    catch(Throwable ex)
    {
      pException i_ex = i_execution.handleExecException(ex);
      if(i_ex != null)
        throw i_ex;
    }
      
    // The process is started with the file's absolute path as the executable.
    return i_execution.exec();    
  }

  /**
   * @param p_exec
   * @param p_args
   * @param p_options
   * @return
   * @throws Throwable
   */
  public pExternalProcessResult exec(File p_exec,
    List<String> p_args, Map<String,Object> p_options) throws Throwable
  {
    pExecution i_execution = new pExecution(
      p_exec != null ? p_exec.getAbsolutePath() : "null", p_args, p_options);

    try
    {
      check(p_exec);
    }
    catch(Throwable ex)
    {
      pException i_ex = i_execution.handleExecException(ex);
      if(i_ex != null)
        throw i_ex;
    }
      
    return i_execution.exec();    
  }

  /* Executable cache. */
  private static final HashMap<String,File> m_plugin_executables =
    new HashMap<String,File>();

  /**
   * @param p_name
   * @return
   */
  public static File findPluginExecutable(String p_name)
  {
    /* Check name. */
    if(!pString.isValid(p_name))
      return null;

    // The whole lookup runs while holding the cache lock, so concurrent callers for any name are
    // serialized.
    File i_exec = null;
    
    synchronized (m_plugin_executables)
    {
      /* Check cache. */
      i_exec = m_plugin_executables.get(p_name);
      // A cached entry is reused only while pUnix.isFile still accepts it; otherwise the folders
      // are searched again.
      if((i_exec != null) && pUnix.isFile(i_exec))
        return i_exec;
  
      /* Iterate on plugins folders in order to search the executable. */
      for(Object i_folder :
        pFramework.getDefaultInstance().getPluginFolders().getObjectList())
      { 
        // The plugin folders are tried in the order getPluginFolders lists them, and the first
        // match wins.
        i_exec = new File((File) i_folder, p_name);
  
        if(pStaticTraceImpl.isDebugEnabled())
        {
          pStaticTraceImpl.debug(TRACE_PREFIX, "Checking executable: ",
            i_exec.getAbsolutePath(), "...");
        }

        /* Check. */
        if(pUnix.isFile(i_exec))
        {
          if(pStaticTraceImpl.isInfoEnabled())
          {
            pStaticTraceImpl.info(TRACE_PREFIX, "Checking executable: ",
              i_exec.getAbsolutePath(), ": is a file...");
          }

          /* Cache executable for fast retrieve. */
          m_plugin_executables.put(p_name, i_exec);
          // A successful lookup replaces any stale cache entry for the name.
          return i_exec;
        }
        
        if(pStaticTraceImpl.isWarningEnabled())
        {
          pStaticTraceImpl.warn(TRACE_PREFIX, "Checking executable: ",
            i_exec.getAbsolutePath(), ": is not a file...");
        }
      }
      
    }

    // Returned when the name is not valid or no plugin folder holds a matching file.
    return null;
  }

  /* Gets a file name with XXX (or better ###) at the end.... */
  protected String getFilenameXXX(String i_base, int n)
  {
    /* Build string. */
    pBaseStringBuilder i_result = new pBaseStringBuilder();

    /* Append base... */
    i_result.append(i_base, 0, i_base.length() - 3);

    /* Append filler. */
    if (n < 10)
    {
      // The last three characters of i_base are dropped, and n is appended zero-padded to three
      // digits. Example: base photo005 with n 7 gives photo007, and n 42 gives photo042. An n of
      // 1000 or more is appended unpadded, as in photo1000. i_base needs at least three
      // characters.
      i_result.append('0');
      i_result.append('0');
    }
    else if (n < 100)
    {
      i_result.append('0');
    }

    /* Append number. */
    i_result.append(n);

    /* To string. */
    return i_result.toString();
  }

  /* Gets a file name with XXX (or better ###) at the end.... */
  protected void appendFilenameXXX(StringBuilder i_result, String i_base,
    int n)
  {
    /* Append base... */
    i_result.append(i_base, 0, i_base.length() - 3);

    /* Append filler. */
    if (n < 10)
    {
      // Builds the same text as getFilenameXXX, written into the caller's builder instead of a new
      // string.
      i_result.append('0');
      i_result.append('0');
    }
    else if (n < 100)
    {
      i_result.append('0');
    }

    /* Append number. */
    i_result.append(n);
  }

  /* Match exclusion. */
  protected boolean excludes(String i_name, String i_fname,
    Object i_option_excludes)
  {
    /* Check for list of excludes. */
    if (i_option_excludes instanceof String[])
    {
      /* Check every alternative. */
      for (String i_exclude : (String[]) i_option_excludes)
      {
        /* Match... */
        if (i_exclude.equalsIgnoreCase(i_fname))
        {
          // A match on the full file name, or on the name without its extension, both count as
          // excluded.
          return true;
        }
        if (i_exclude.equalsIgnoreCase(i_name))
        {
          return true;
        }
      }
    }

    // Any exclusion value that is not a String[] excludes nothing.
    return false;
  }

  /**
   * Renames a file in order to always download it in a different file.
   * 
   * @param p_file
   *          The original file.
   * @param p_options
   *          Options.
   * @return The new file.
   */
  protected File rename(File p_file, Map<String, Object> p_options)
  {
    // When renaming is off or the target does not exist yet, the file is returned unchanged.
    boolean i_rename = DOWNLOAD_OPTION_RENAME_TARGET.getBoolean(p_options);

    if (i_rename && p_file.exists())
    {
      /* Retrieve parent folder, extension and base name. */
      String i_parent = p_file.getParent();
      String i_ext = pFilenameUtil.getExtension(p_file.getName());
      String i_base = pFilenameUtil.removeExtension(p_file.getName());

      /*
       * Excludes... could be either the file name or the base name.
       */
      Object i_option_excludes = p_options != null ? p_options
        .get(DOWNLOAD_OPTION_RENAME_EXCLUDES.getName()) : null;
      if (i_option_excludes instanceof String)
      {
        // A single String is split on "|"; excludes honours the value only when it is a String[].
        i_option_excludes = pStringList.split(i_option_excludes.toString(),
          "|");
      }
      
      /* First of all, force a smart... */
      int i_blen = i_base.length();
      // The numbered-suffix search is tried only when the base name is longer than three
      // characters and its last three characters parse as a decimal number; otherwise a
      // NumberFormatException skips straight to the loop below.
      if (i_blen > 3)
      {
        try
        {
          /* Lookup similar files in parent folder. */
          int n = pIntegerUtil.parseInt(i_base, i_blen - 3, i_blen, 10) + 1;
          // n ends as the highest index from 1 to 999 whose name exists or is excluded, or as the
          // parsed suffix plus one when none is. Example: if scan007.pdf and scan001.pdf exist,
          // the last hit is 7, so the result is scan008.pdf.
          for (int i = 1; i < 1000; i++)
          {
            String i_name = getFilenameXXX(i_base, i);
            String i_fname = i_name + (i_ext != null ? i_ext : "");
            
            /* Check existance. */
            File i_file = new File(i_parent, i_fname);
            if (i_file.exists())
            {
              n = i;
            }
            else if (excludes(i_name, i_fname, i_option_excludes))
            {
              n = i;
            }
          }
          
          /* Any chance? */
          if (n < 1000)
          {
            return new File(i_parent, getFilenameXXX(i_base, n + 1)
              + (i_ext != null ? i_ext : ""));
          }
        }
        catch (NumberFormatException e)
        {
          // Giving up...
        }
      }

      // This loop has no upper bound and ends only when it finds a name that does not exist and is
      // not excluded.
      for (int i = 2; ; i++)
      {
        /* Append (XXX) at the end. (XXX) cannot go anywhere else. */
        String i_name = pStringUtil.concat(i_base, " (", pString.toString(i),
          ")");

        /* Verify if the file name contains a new digit. */
        if (i_blen > 3)
        {
          // A base with a numeric suffix is incremented on each pass instead of getting " (i)".
          // Example: report.txt tries "report (2).txt", "report (3).txt" and so on, while
          // ab123.txt tries ab124.txt, then ab125.txt.
          try
          {
            int n = pIntegerUtil.parseInt(i_base, i_blen - 3, i_blen, 10) + 1;
            i_base = getFilenameXXX(i_base, n);
            i_name = i_base;
          }
          catch (NumberFormatException e)
          {
            // Giving up...
          }
        }

        String i_fname = i_ext != null ? i_name + i_ext : i_name;

        /* Check existence. */
        p_file = new File(i_parent, i_fname);
        if(!p_file.exists() && !excludes(i_name, i_fname, i_option_excludes))
        {
          // A second existence check returns null if the candidate file appeared after the first
          // check.
          if (p_file.exists())
          {
            return null;
          }

          /* Return available file name. */
          return p_file;
        }
      }
    }

    // Reached only when renaming was off or the original target did not exist.
    return p_file;
  }

  /**
   * Download an input stream into p_file.
   * 
   * @param p_user_context
   * @param p_source
   * @param p_file
   * @param p_options
   * @return
   */
  public File download(Object p_user_context, InputStream p_source,
    File p_file, Map<String, Object> p_options)
  {
    // The lock belongs to the requested path, not to the name rename may choose. The finally block
    // releases it on every return, including the early null returns.
    pFileReadWriteLock.pWriteLock i_file_lock =
      pFileReadWriteLock.getWriteLock(p_file);

    try
    {
      /* Create file folder. */
      pUnix.createFileFolder(p_file);

      /* Lock acquired, do it... */
      synchronized (i_file_lock)
      {
        /* Check if the file target exists. */
        p_file = rename(p_file, p_options);

        /* No file? */
        if(p_file == null)
          return null;
          
        if (pStaticTraceImpl.isInfoEnabled())
        {
          pStaticTraceImpl.info(TRACE_PREFIX,
            "Download input stream into file: ", p_file.getAbsolutePath());
        }
        
        // The stream is written to the chosen file while both the write lock and the monitor on
        // the lock object are held.
        pUnix.writeFile(p_source, p_file);
      }

      /* Check file from checker. */
      if(checkValidFile("input stream", p_file, p_options) == null)
      {
        // A file rejected by checkValidFile stays on disk, but the caller gets null.
        return null;
      }

      /* Date file. */
      postDownload(p_user_context, p_file, p_options);

      return p_file;
    }
    catch (Exception ex)
    {
      if (pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX,
          "Failed to download input stream into file: ",
          p_file.getAbsolutePath(), ex);
      }

      // Failures are traced and reported as a null return, never thrown.
      return null;
    }
    finally
    {
      i_file_lock.unlock();
    }
  }

  /**
   * Download a file from <code>p_source</code> into p_file.
   * 
   * @param p_target
   * @param p_source
   * @param p_file
   * @param p_options
   * 
   * @return
   */
  public File download(Object p_target, File p_source, File p_file,
    Map<String, Object> p_options)
  {
    pFileReadWriteLock.pWriteLock i_file_lock =
      pFileReadWriteLock.getWriteLock(p_file);

    // The requested name is kept before rename can change p_file, so that use.location can compare
    // it with the source name.
    String i_target_name = p_file.getName();

    try
    {
      /* Lock acquired, do it... */
      synchronized (i_file_lock)
      {
        /* Check if the file target exists. */
        p_file = rename(p_file, p_options);
        
        /* No file? */
        if(p_file == null)
          return null;
          
        if (pStaticTraceImpl.isInfoEnabled())
        {
          pStaticTraceImpl.info(TRACE_PREFIX, "Download file: ",
            p_source.getAbsolutePath(), " into file: ", p_file.getAbsolutePath());
        }

        try
        {
          // The copy runs under the same lock and monitor as the rename that chose p_file.
          pUnix.copyFile(p_source, p_file,
            DOWNLOAD_OPTION_COPY_READONLY.getBoolean(p_options));
        }
        catch (IOException ex)
        {
          try
          {
            // After an IOException the target is deleted and the copy is retried once. A failed
            // delete or retry returns null.
            if(pFileUtil.delete(p_file, false, false))
            {
          pUnix.copyFile(p_source, p_file,
            DOWNLOAD_OPTION_COPY_READONLY.getBoolean(p_options));
            }
            else
            {
              throw ex;
            }
          }
          catch(Throwable ex2)
          {
          	// A failed retry is printed, and the download returns null.
          	ex2.printStackTrace();
            return null;
          }
        }
      }

      /* Check file from checker. */
      if(checkValidFile(p_source.getAbsolutePath(), p_file, p_options) == null)
      {
        return null;
      }

      /*
       * Use the source file name instead of the target file name?
       */
      if(DOWNLOAD_OPTION_USE_LOCATION.getBoolean(p_options))
      {
        /*
         * Retrieves source file name, if available, and move the file to
         * destination.
         */
        String i_source_name = p_source.getName();
        // The move is attempted only when the source name is valid and differs from the requested
        // name.
        if (pString.isValid(i_source_name)
          && !i_source_name.equals(i_target_name))
        {
          // The new target sits in the same folder as the copied file.
          File i_target = new File(p_file.getParent(), i_source_name);
          synchronized (i_file_lock)
          {
            /* Check file. */
            i_target = rename(i_target, p_options);
            // When rename gives null, the loop falls through, and the file keeps its copied name.
            if (i_target != null)
            {
              if (pStaticTraceImpl.isInfoEnabled())
              {
                pStaticTraceImpl.info(TRACE_PREFIX, "Download into file: ",
                  i_target.getAbsolutePath());
              }

              /* Check download with further file. */
              if ((i_target = rename(i_target, p_options)) == null)
              {
                /* Invoke post download. */
                postDownload(p_target, p_file, p_options);

                // When the second rename gives null, the copy stays under its current name, and
                // postDownload runs on it.
                return p_file;
              }

              // If the move fails, control falls through to the end, and the copy is returned
              // under its current name.
              if (pFileUtil.move(p_file, i_target, false, true))
              {
                /* Invoke post download. */
                postDownload(p_target, i_target, p_options);

                return i_target;
              }
            }
          }
        }
      }

      /* Invoke post download. */
      postDownload(p_target, p_file, p_options);

      // postDownload runs on the file under its final name.
      return p_file;
    }
    catch (Throwable ex)
    {
      if (pStaticTraceImpl.isErrorEnabled())
      {
        pStaticTraceImpl.error(TRACE_PREFIX, "Failed to copy file: ",
          p_source.getAbsolutePath(), p_file.getAbsolutePath(), ex);
      }

      // Any Throwable, including one thrown from postDownload, is traced and turns into a null
      // return.
      return null;
    }
    finally
    {
      i_file_lock.unlock();
    }
  }
  
  /**
   * @param p_source
   * @param p_file
   * @param p_options
   * @return
   */
  protected File checkValidFile(String p_source, File p_file, Map<String, Object> p_options)
  {
    // A hook for subclasses: returning null makes download return null. This default accepts every
    // file.
    return p_file;
  }
   
  /**
   * 
   * @param p_user_context
   * @param p_file
   * @param p_options
   * @throws IOException
   * @throws pFileNotFoundException
   * @throws pIOException
   * @throws Exception
   */
  protected void postDownload(Object p_user_context, File p_file,
    Map<String, Object> p_options) throws IOException, pFileNotFoundException,
    pIOException, Exception
  {
    /* Redate to now. */
    if (DOWNLOAD_OPTION_REDATE_TARGET.getBoolean(p_options))
    {
      // The redate runs first, so a positive date.target.file value overrides it.
      p_file.setLastModified(System.currentTimeMillis());
    }

    /* Set explicit date. */
    if (DOWNLOAD_OPTION_DATE_TARGET.getLong(p_options) > 0)
    {
      // Both reads use the same option, so the tested value and the applied value are the same.
      p_file.setLastModified(DOWNLOAD_OPTION_DATE_TARGET.getLong(p_options));
    }
    
    /* Set backup file. */
    Object i_backup_file =
      p_options != null ? p_options.get(DOWNLOAD_OPTION_BACKUP_FILE) : null;
    if (i_backup_file instanceof File)
    {
      if (pUnix.testFileExists(p_file))
      {
        // The backup copy is made only when the option value is a File and pUnix.testFileExists
        // accepts the downloaded file.
        pUnix.copyFile(p_file, (File) i_backup_file,
          DOWNLOAD_OPTION_COPY_READONLY.getBoolean(p_options));
      }
    }
     
  }

  /**
   * Open a browser.
   * 
   * @param p_url
   * @throws Throwable
   */
  public void browse(URL p_url) throws Throwable
  {
    // Failures, including an unsupported desktop or a bad URI, are printed and not thrown,
    // although the method declares Throwable.
    try
    {
      /* Load desktop. */
      loadDesktop();

      /* Check desktop. */
      if(isDesktopSupported())
      {
        /* Retrieve desktop. */
        Object i_instance =
          pReflect.invokeMethod(
            new pReflectTargetObject(m_class_desktop, true), "getDesktop", null,
            null);
        // The URL is turned into a URI through its string form, and browse(URI) is invoked
        // reflectively on the Desktop instance.
        if(i_instance != null)
        {
          /* Invoke... */
          pReflect.invokeMethod(new pReflectTargetObject(i_instance, false),
            "browse", new String[]
            {
              URI.class.getName()
            }, new Object[]
            {
              new URI(p_url.toString())
            });
        }
      }
    }
    catch(Throwable ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Loads java.awt.Desktop by reflection, once.
   */
  protected static synchronized void loadDesktop()
  {
    // Synchronized and static, so the class is loaded and probed at most once across all
    // instances, even with concurrent calls.
    if(m_flag_desktop && (m_class_desktop == null))
    {
      try
      {
        /* Open Java Desktop. */
        m_class_desktop = pReflect.loadClass("java.awt.Desktop");
        Object i_result =
          pReflect.invokeMethod(
            new pReflectTargetObject(m_class_desktop, true),
            "isDesktopSupported", null, null);
        // Support is taken from the Boolean returned by isDesktopSupported; any other result
        // leaves the flag true.
        if((i_result != null) && (i_result instanceof Boolean))
        {
          m_flag_desktop = (Boolean) i_result;
        }
        if(m_flag_desktop)
        {
          m_data_desktop =
            pReflect.invokeMethod(
              new pReflectTargetObject(m_class_desktop, true), "getDesktop",
              null, null);
          // Support also requires getDesktop to return a non-null instance.
          m_flag_desktop = (m_data_desktop != null);
        }
      }
      catch(ClassNotFoundException excp1)
      {
        // A missing Desktop class turns support off for good.
        m_flag_desktop = false;
      }
      catch(Throwable excp2)
      {
        // Any other failure while probing also turns support off for good.
        m_flag_desktop = false;
      }
    }
  }

  /**
   * Methods....
   */
  public static boolean isDesktopSupported()
  {
    // Forces the one-time probe first, so the flag it returns is final unless a probe is still
    // possible.
    loadDesktop();
    return m_flag_desktop;
  }
  
  private static pDesktop DEFAULT;
  
  /**
   * Lazily creates the single shared instance under the class lock. pExecution also uses this
   * instance for error reporting.
   */
  public static synchronized pDesktop getDefaultInstance()
  {
    if(DEFAULT == null)
    {
      DEFAULT = new pDesktop();
    }
    
    return DEFAULT;
  }
  
  /**
   * @param p_use_default
   * @param p_default_exename
   * @param p_default_exefile 
   * @param p_user_exename
   * @param p_args
   * @param p_options
   * @return
   * @throws Throwable
   */
  public static pExternalProcessResult exec(boolean p_use_default,
    String p_default_exename, File p_default_exefile, String p_user_exename,
    String[] p_args, Map<String,Object> p_options) throws Throwable
  {
    /* Use native, or resolve into os preferences? */
    if(p_use_default)
    {
    	// With the default chosen, a given File goes through the checked File overload; otherwise
    	// the name goes unchecked to ProcessBuilder.
    	return p_default_exefile!=null ?
    	getDefaultInstance().exec(p_default_exefile, p_args, p_options) :
      getDefaultInstance().exec(p_default_exename, p_args, p_options);
    }
    else
    {
      // p_user_exename must be non-null here. A name containing / or \ is treated as a path and
      // checked as a File; for example bin/tool is checked, while a bare tool goes straight to
      // ProcessBuilder.
      String i_exec = p_user_exename;

      /* Check absolute executable path conditions. */
      return (((i_exec.indexOf('/', 0) > -1) || (i_exec.indexOf('\\', 0) > -1)) ?
        getDefaultInstance().exec(new File(i_exec), p_args, p_options) :
        getDefaultInstance().exec(i_exec, p_args, p_options));
    }
  }
  
  /**
   * @param p_use_default
   * @param p_default_exename
   * @param p_default_exefile 
   * @param p_user_exename
   * @param p_args
   * @param p_options
   * @return
   * @throws Throwable
   */
  public static pExternalProcessResult exec(boolean p_use_default,
    String p_default_exename, File p_default_exefile, String p_user_exename,
    List<String> p_args, Map<String,Object> p_options) throws Throwable
  {
    /* Use native, or resolve into os preferences? */
    if(p_use_default)
    {
      // Same choice as the array overload, for arguments given as a List.
      return p_default_exefile!=null ?
      	getDefaultInstance().exec(p_default_exefile, p_args, p_options) :
      	getDefaultInstance().exec(p_default_exename, p_args, p_options);
    }
    else
    {
      // Same path rule as the array overload: a / or \ in the name selects the checked File
      // overload.
      String i_exec = p_user_exename;

      /* Check absolute executable path conditions. */
      return (((i_exec.indexOf('/', 0) > -1) || (i_exec.indexOf('\\', 0) > -1)) ?
        getDefaultInstance().exec(new File(i_exec), p_args, p_options) :
        getDefaultInstance().exec(i_exec, p_args, p_options));
    }
  }
}
