/*
 * Formats and writes timestamped trace lines at four built-in levels and at any custom level
 * names, to a writer when one is set and otherwise to System.out. Each public level method first
 * checks its on/off flag, then calls a traceIt overload. traceIt puts the formatted time, an
 * optional "[LEVEL] " tag and the instance prefix in front of the message and hands the pieces to
 * a forceTrace overload, which writes the non-null pieces in order and ends the line. Writes to
 * the writer are serialized on the instance, while date formatting is serialized on a separate
 * lock. When a Throwable reaches the sixteen-slot forceTrace, traceException may print its stack
 * trace to the same destination right after the line.
 */
package tv.selridor.ptools.trace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import tv.selridor.ptools.io.util.pWriterUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pSubString;

public class pTraceImpl implements pTrace {

    /**
     * Level tags are all four characters wide, so the ERROR tag is padded with a space and message
     * text starts in the same column for every level.
     */
    private static final CharSequence DEBUG_TEXT = "DEBG";
    private static final CharSequence INFO_TEXT = "INFO";
    private static final CharSequence WARN_TEXT = "WARN";
    private static final CharSequence ERROR_TEXT = "ERR ";

    /**
     * System property naming the SimpleDateFormat pattern; it is read once in the constructor, and
     * setDateFormat can replace the pattern later.
     */
    public static final String TIMESTAMP_FORMAT_PROP_NAME = "tv.selridor.ptools.pTraceImpl.timestamp.format";
    public static final String TIMESTAMP_FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * If either of these two system properties is "true", traceException prints stack traces even
     * with debug off; both are read with Boolean.getBoolean on every exception, so they can change
     * at run time.
     */
    public static final String EXCEPTION_PRINT_STACK_TRACE_PROP_NAME = "tv.selridor.ptools.trace.pTraceImpl.exception.printStackTrace";
    public static final String EXCEPTION_PRINT_STACK_TRACE_PROP_NAME2 = "jash.exception.stackTrace";

    /**
     * The four level switches are plain fields with no locking. Info, warn and error start on,
     * while the constructor overwrites debug from a system property, so debug is off unless that
     * property is "true".
     */
    private boolean debug = true;
    private boolean info = true;
    private boolean warn = true;
    private boolean error = true;
    /**
     * Names of enabled custom levels, kept without duplicates; lookups use List.contains, so
     * unlike the built-in names they match case-sensitively.
     */
    private ArrayList<String> m_custom = new ArrayList<String>(4);

    /**
     * The stream last given to setOutputStream, returned by getOutputStream; setOutputWriter
     * leaves it unchanged.
     */
    private OutputStream outputStream;
    /**
     * Destination for trace lines; when null, every forceTrace overload prints to System.out
     * instead.
     */
    private Writer m_writer;
    /**
     * Line ending written after each line on the writer path; the System.out path ends lines with
     * println instead.
     */
    private String NEWLINE = System.getProperty("line.separator", "\r\n");
    /**
     * When false, traceIt leaves out the "[LEVEL] " tag and puts a single space between the time
     * and the prefix.
     */
    private boolean m_flag_trace_level = true;
    /**
     * Shared formatter; every format call and every replacement happens while m_date is held,
     * since SimpleDateFormat keeps mutable state and is not safe for concurrent use.
     */
    private SimpleDateFormat m_dateFormat;
    /**
     * A single Date is reused for every timestamp. It is only touched inside formatDateTime while
     * m_date itself is locked.
     */
    private Date m_date = new Date();

    /**
     * Targets for stack traces, tried by traceException in the order m_pw_output, m_ps_output,
     * m_ps_stdout.
     */
    private PrintStream m_ps_stdout;
    private PrintStream m_ps_output;
    private PrintWriter m_pw_output;

    /**
     * Written right before the message text with no separator, so any spacing has to be part of
     * the prefix; null writes nothing.
     */
    private String m_prefix;

    public pTraceImpl() {
        this(null);
    }

    public pTraceImpl(String p_prefix) {
        m_prefix = p_prefix;
        // The property is read only here; an invalid pattern in it makes the constructor throw
        // IllegalArgumentException.
        m_dateFormat = new SimpleDateFormat(System.getProperty(TIMESTAMP_FORMAT_PROP_NAME, TIMESTAMP_FORMAT_DEFAULT));
        // Wraps the System.out stream as it is at this moment, so a later System.setOut does not
        // redirect stack traces printed through m_ps_stdout.
        m_ps_stdout = new PrintStream(System.out);
        debug = Boolean.getBoolean("tv.selridor.ptools.trace.pTraceImpl.debug");
    }

    /**
     * Builds like the no-argument constructor, then applies the date format pattern when it is not
     * null and sets whether the level tag is written.
     */
    public pTraceImpl(String dtformat, boolean level) {
        // Chaining leaves the prefix null and first takes the pattern from the property or the
        // default; an explicit pattern then replaces it.
        this();
        if (dtformat != null) {
            setDateFormat(dtformat);
        }
        setLevelTracing(level);
    }

    public void setLevelTracing(boolean set) {
        m_flag_trace_level = set;
    }

    public boolean xgetLevelTracing() {
        return m_flag_trace_level;
    }

    /**
     * The new formatter is built before the lock is taken, so an invalid pattern throws
     * IllegalArgumentException and leaves the current format in place. The swap is made under
     * m_date, so it never lands between setTime and format in formatDateTime.
     */
    public void setDateFormat(String dtformat) {
        SimpleDateFormat i_format = new SimpleDateFormat(dtformat);
        synchronized (m_date) {
            m_dateFormat = i_format;
        }
    }

    /**
     * Returns the shared instance without taking m_date, so callers that format with it run
     * outside the lock that formatDateTime uses.
     */
    public SimpleDateFormat getDateFormat() {
        return m_dateFormat;
    }

    /**
     * Converts epoch milliseconds to text with the current pattern; with the default pattern and a
     * UTC default time zone, a time of 0 gives "1970-01-01 00:00:00.000".
     */
    public String formatDateTime(long p_time) {
        synchronized (m_date) {
            m_date.setTime(p_time);
            return m_dateFormat.format(m_date);
        }
    }

    /**
     * With the tag on, level INFO, prefix "db: " and text "up", the line is the time followed by "
     * [INFO] db: up". With the tag off, it is the time, one space, then "db: up". The trailing
     * nulls fill the unused slots of the six-slot forceTrace.
     */
    protected void traceIt(CharSequence level, String text) {
        if (m_flag_trace_level) {
            forceTrace(formatDateTime(System.currentTimeMillis()), " [", level, "] ", m_prefix, text);
        } else {
            forceTrace(formatDateTime(System.currentTimeMillis()), " ", m_prefix, text, null, null);
        }
    }

    /**
     * Same layout, with part2 appended directly after text; both branches resolve to forceTrace
     * overloads whose trailing parameters are String, so those pieces go through Writer.write.
     */
    protected void traceIt(CharSequence level, String text, String part2) {
        if (m_flag_trace_level) {
            forceTrace(formatDateTime(System.currentTimeMillis()), " [", level, "] ", m_prefix, text, part2);
        } else {
            forceTrace(formatDateTime(System.currentTimeMillis()), " ", m_prefix, text, part2, null);
        }
    }

    /**
     * General form used by every multi-part level method: up to ten message pieces and an optional
     * Throwable go to the sixteen-slot forceTrace. With the tag off, the pieces shift two slots
     * left and the two freed slots become null, so the line is the same apart from the tag. A
     * StringIndexOutOfBoundsException is printed with printStackTrace and not rethrown.
     */
    protected void traceIt(CharSequence level, CharSequence text, CharSequence part2, CharSequence part3, CharSequence part4, CharSequence part5, CharSequence part6, CharSequence part7, CharSequence part8, CharSequence part9, CharSequence part10, Throwable ex) {
        try {  
            if (m_flag_trace_level) {
                forceTrace(formatDateTime(System.currentTimeMillis()), " [", level, "] ", m_prefix, text, part2, part3, part4, part5, part6, part7, part8, part9, part10, ex);
            } else {
                forceTrace(formatDateTime(System.currentTimeMillis()), " ", m_prefix, text, part2, part3, part4, part5, part6, part7, part8, part9, part10, null, null, ex);
            }
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Traces the entry
     * 
     */
    @Override
    public void debug(String text) {
        // The level check comes first, so nothing is formatted or written while debug is off.
        if (isDebugEnabled()) {
            traceIt(DEBUG_TEXT, text);
        }
    }

    /**
     * Pieces are concatenated with no separators, and forceTrace skips any that are null.
     */
    public void debug(String text, String part2, String part3, String part4, String part5, String part6, String part7, String part8, String part9, String part10) {
        if (isDebugEnabled()) {
            traceIt(DEBUG_TEXT, text, part2, part3, part4, part5, part6, part7, part8, part9, part10, null);
        }
    }

    public void debug(String text, Throwable ex) {
        if (isDebugEnabled()) {
            // For a plain java.lang.Exception only its message is used; any subclass or other
            // Throwable contributes toString(), which is the class name plus message. The test
            // compares exact classes, so subclasses never take the message-only path.
            String i_ex = null;
            if (ex instanceof Exception) {
                if (((Exception) ex).getClass().equals(Exception.class)) {
                    i_ex = ex.getMessage();
                } else {
                    i_ex = ex.toString();
                }
            } else {
                i_ex = ex.toString();
            }
            if (text != null) {
                // Non-blank text is cut to the span between pString.trimStart and pString.trimEnd,
                // and a trailing colon is dropped so the fixed ": Exception: " does not double it.
                // For example, if those indexes bound "Load failed:", the colon is excluded and
                // the line reads "Load failed: Exception: " followed by the exception text.
                int i_start = pString.trimStart(text);
                int i_end = pString.trimEnd(text);
                if (i_end - i_start > 0) {
                    if (text.charAt(i_end - 1) == ':') {
                        i_end = pString.trimEnd(text, 0, i_end - 1);
                    }
                    // Reuses this thread's pSubString from m_data_substring instead of allocating
                    // a new string. It is re-pointed on each call and only read while traceIt runs
                    // on this thread, so one instance per thread is enough.
                    pSubString i_sstring = m_data_substring.get();
                    i_sstring.init(text, i_start, i_end);
                    traceIt(DEBUG_TEXT, i_sstring, ": Exception: ", i_ex, null, null, null, null, null, null, null, ex);
                } else {
                    // A blank span falls back to the same line without the caller's text.
                    traceIt(DEBUG_TEXT, "Exception: ", i_ex, null, null, null, null, null, null, null, null, ex);
                }
            } else {
                // Null text takes the same fallback as blank text.
                traceIt(DEBUG_TEXT, "Exception: ", i_ex, null, null, null, null, null, null, null, null, ex);
            }
        }
    }

    /**
     * Traces the entry
     * 
     */
    @Override
    public void info(String text) {
        if (isInfoEnabled()) {
            traceIt(INFO_TEXT, text);
        }
    }

    /**
     * The info overloads differ only in arity; each fills the unused traceIt slots with null,
     * which forceTrace skips.
     */
    public void info(String text, String part2, String part3, String part4, String part5) {
        if (isInfoEnabled()) {
            traceIt(INFO_TEXT, text, part2, part3, part4, part5, null, null, null, null, null, null);
        }
    }

    public void info(String text, String part2, String part3, String part4, String part5, String part6) {
        if (isInfoEnabled()) {
            traceIt(INFO_TEXT, text, part2, part3, part4, part5, part6, null, null, null, null, null);
        }
    }

    public void info(String text, String part2, String part3, String part4, String part5, String part6, String part7) {
        if (isInfoEnabled()) {
            traceIt(INFO_TEXT, text, part2, part3, part4, part5, part6, part7, null, null, null, null);
        }
    }

    public void info(String text, String part2, String part3, String part4, String part5, String part6, String part7, String part8) {
        if (isInfoEnabled()) {
            traceIt(INFO_TEXT, text, part2, part3, part4, part5, part6, part7, part8, null, null, null);
        }
    }

    public void info(String text, String part2, String part3, String part4, String part5, String part6, String part7, String part8, String part9) {
        if (isInfoEnabled()) {
            traceIt(INFO_TEXT, text, part2, part3, part4, part5, part6, part7, part8, part9, null, null);
        }
    }

    public void info(String text, String part2, String part3, String part4, String part5, String part6, String part7, String part8, String part9, String part10) {
        if (isInfoEnabled()) {
            traceIt(INFO_TEXT, text, part2, part3, part4, part5, part6, part7, part8, part9, part10, null);
        }
    }

    /**
     * Traces the entry
     * 
     */
    @Override
    public void warn(String text) {
        if (isWarningEnabled()) {
            traceIt(WARN_TEXT, text);
        }
    }

    /**
     * The two arguments are written back to back with no separator, so prefix must carry its own
     * trailing space or punctuation.
     */
    public void warn(String prefix, String text) {
        if (isWarningEnabled()) {
            traceIt(WARN_TEXT, prefix, text, null, null, null, null, null, null, null, null, null);
        }
    }

    /**
     * Accepts any CharSequence, such as a StringBuilder, for the first four pieces; on the writer
     * path these reach the writer through pWriterUtil.write.
     */
    public void warn(CharSequence text, CharSequence part2, CharSequence part3, CharSequence part4, String part5, String part6, String part7, String part8, String part9, String part10) {
        if (isWarningEnabled()) {
            traceIt(WARN_TEXT, text, part2, part3, part4, part5, part6, part7, part8, part9, part10, null);
        }
    }

    /**
     * Traces the entry
     * 
     */
    @Override
    public void error(String text) {
        if (isErrorEnabled()) {
            traceIt(ERROR_TEXT, text);
        }
    }

    /**
     * No Throwable is passed here, so no stack trace can follow this line.
     */
    public void error(CharSequence text, CharSequence part2, CharSequence part3, CharSequence part4, CharSequence part5, CharSequence part6, CharSequence part7, CharSequence part8, CharSequence part9, CharSequence part10) {
        if (isErrorEnabled()) {
            traceIt(ERROR_TEXT, text, part2, part3, part4, part5, part6, part7, part8, part9, part10, null);
        }
    }

    /**
     * The properties and the debug flag are checked on each call, and the listed types match only
     * by exact class, so their subclasses do not qualify on their own. Called only from the
     * sixteen-slot forceTrace, inside its lock, after the line itself is written.
     */
    private void traceException(Throwable ex) {
        // Stack traces are printed when enabled, and always for a few selected exception types
        if (isDebugEnabled() || Boolean.getBoolean(EXCEPTION_PRINT_STACK_TRACE_PROP_NAME) || Boolean.getBoolean(EXCEPTION_PRINT_STACK_TRACE_PROP_NAME2) ||
            ex.getClass().equals(NoSuchMethodError.class) ||
            ex.getClass().equals(ExecutionException.class) ||
            ex.getClass().equals(UnsupportedOperationException.class)
            ) {
            // The PrintWriter wraps m_writer, so the trace goes to the same destination as the
            // line, and it is flushed so the trace is not left in the buffer. With no output set,
            // both output fields are null and m_ps_stdout receives the trace.
            if (m_pw_output != null) {
                ex.printStackTrace(m_pw_output);
                m_pw_output.flush();
            } else if (m_ps_output != null) {
                ex.printStackTrace(m_ps_output);
            } else if (m_ps_stdout != null) {
                ex.printStackTrace(m_ps_stdout);
            }
        }
    }

    /**
     * part9 is written only when ex is null. Otherwise its slot holds ": " and the next slot holds
     * the exception text: the message alone for a plain Exception, toString() for anything else.
     * For example, text "save" with new IOException("disk") gives "save: java.io.IOException:
     * disk". ex is also passed on, so traceException may print its stack trace.
     */
    public void error(CharSequence text, CharSequence part2, CharSequence part3, CharSequence part4, CharSequence part5, CharSequence part6, CharSequence part7, CharSequence part8, CharSequence part9, Throwable ex) {
        if (isErrorEnabled()) {
            if (ex instanceof Exception) {
                if (((Exception) ex).getClass().equals(Exception.class)) {
                    traceIt(ERROR_TEXT, text, part2, part3, part4, part5, part6, part7, part8, ": ", ex.getMessage(), ex);
                } else {
                    traceIt(ERROR_TEXT, text, part2, part3, part4, part5, part6, part7, part8, (ex != null ? ": " : part9), (ex != null ? ex.toString() : null), ex);
                }
            } else {
                traceIt(ERROR_TEXT, text, part2, part3, part4, part5, part6, part7, part8, (ex != null ? ": " : part9), (ex != null ? ex.toString() : null), ex);
            }
        }
    }

    /**
     * Same layout as the previous overload, but ex reaches traceIt only when stack is true, so
     * only then can traceException run for this message.
     */
    public void error(String text, String part2, String part3, String part4, String part5, String part6, String part7, String part8, String part9, Throwable ex, boolean stack) {
        if (isErrorEnabled()) {
            if (ex instanceof Exception) {
                if (((Exception) ex).getClass().equals(Exception.class)) {
                    traceIt(ERROR_TEXT, text, part2, part3, part4, part5, part6, part7, part8, ": ", ex.getMessage(), (stack ? ex : null));
                } else {
                    traceIt(ERROR_TEXT, text, part2, part3, part4, part5, part6, part7, part8, (ex != null ? ": " : part9), (ex != null ? ex.toString() : null), (stack ? ex : null));
                }
            } else {
                traceIt(ERROR_TEXT, text, part2, part3, part4, part5, part6, part7, part8, (ex != null ? ": " : part9), (ex != null ? ex.toString() : null), (stack ? ex : null));
            }
        }
    }

    /**
     * As in the other Object overloads, toString() is called only after the level check, so
     * disabled levels skip its cost.
     */
    public void debug(Object p_obj) {
        if (isDebugEnabled()) {
            traceIt(DEBUG_TEXT, p_obj.toString());
        }
    }

    public void info(Object p_obj) {
        if (isInfoEnabled()) {
            traceIt(INFO_TEXT, p_obj.toString());
        }
    }

    public void warn(Object p_obj) {
        if (isWarningEnabled()) {
            traceIt(WARN_TEXT, p_obj.toString());
        }
    }

    public void error(Object p_obj) {
        if (isErrorEnabled()) {
            traceIt(ERROR_TEXT, p_obj.toString());
        }
    }

    // Exception
    @Override
    public void error(String text, Throwable ex) {
        // Follows the same steps as debug(String, Throwable) at ERROR level, including the colon
        // trimming and the thread-local substring.
        if (isErrorEnabled()) {
            String i_ex = null;
            if (ex instanceof Exception) {
                if (((Exception) ex).getClass().equals(Exception.class)) {
                    i_ex = ex.getMessage();
                } else {
                    i_ex = ex.toString();
                }
            } else {
                i_ex = ex.toString();
            }
            if (text != null) {
                int i_start = pString.trimStart(text);
                int i_end = pString.trimEnd(text);
                if (i_end - i_start > 0) {
                    if (text.charAt(i_end - 1) == ':') {
                        i_end = pString.trimEnd(text, 0, i_end - 1);
                    }
                    pSubString i_sstring = m_data_substring.get();
                    i_sstring.init(text, i_start, i_end);
                    traceIt(ERROR_TEXT, i_sstring, ": Exception: ", i_ex, null, null, null, null, null, null, null, ex);
                } else {
                    traceIt(ERROR_TEXT, "Exception: ", i_ex, null, null, null, null, null, null, null, null, ex);
                }
            } else {
                traceIt(ERROR_TEXT, "Exception: ", i_ex, null, null, null, null, null, null, null, null, ex);
            }
        }
    }

    /**
     * Traces the entry
     * 
     */
    @Override
    public void trace(String level, String text) {
        // A null level is ignored. Built-in names match case-insensitively and go through the
        // level methods, which apply their own flags. Any other name is written only if it is in
        // m_custom, with the name itself as the tag. So after setLevel("AUDIT", true),
        // trace("AUDIT", "x") writes a line tagged [AUDIT], while trace("audit", "x") writes
        // nothing.
        if (level != null) {
            if (level.equalsIgnoreCase("DEBUG")) {
                debug(text);
            }
            else
                if (level.equalsIgnoreCase("INFO")) {
                info(text);
            } else
                    if (level.equalsIgnoreCase("WARN")) {
                warn(text);
            } else
                        if (level.equalsIgnoreCase("ERROR")) {
                error(text);
            } else
                            if (m_custom.contains(level)) {
                traceIt(level, text);
            }
        }
    }

    /**
     * Forces tracing
     * 
     */
    @Override
    public void forceTrace(String text) {
        // Writer output is locked on this instance so concurrent lines do not interleave, while
        // the System.out path takes no lock here. Any Exception, including an IOException from the
        // writer, is printed and swallowed, so a failing writer does not throw to the caller.
        try {
            if (m_writer != null) {
                synchronized (this) {
                    m_writer.write(text);
                    m_writer.write(NEWLINE);                
                    m_writer.flush();
                }
            }
            else {
                // println here ends the line with System.out's own line separator rather than
                // NEWLINE.
                System.out.println(text);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** 
     * Forces tracing
     * 
     */
    public void forceTrace(CharSequence part1, CharSequence part2, CharSequence part3, String part4, String part5, String part6) {
        // CharSequence pieces go through pWriterUtil.write and String pieces through Writer.write.
        // Null pieces are skipped on both paths, and the line ends with NEWLINE on the writer or
        // with println on System.out.
        try {
            if (m_writer != null) {
                synchronized (this) {
                    if (part1 != null) {
                        pWriterUtil.write(m_writer, part1);
                    }
                    if (part2 != null) {
                        pWriterUtil.write(m_writer, part2);
                    }
                    if (part3 != null) {
                        pWriterUtil.write(m_writer, part3);
                    }
                    if (part4 != null) {
                        m_writer.write(part4);
                    }
                    if (part5 != null) {
                        m_writer.write(part5);
                    }
                    if (part6 != null) {
                        m_writer.write(part6);
                    }
                    m_writer.write(NEWLINE);
                    m_writer.flush();
                }
            } else {
                if (part1 != null) {
                    System.out.print(part1);                
                }
                if (part2 != null) {
                    System.out.print(part2);                
                }
                if (part3 != null) {
                    System.out.print(part3);                
                }
                if (part4 != null) {
                    System.out.print(part4);                
                }
                if (part5 != null) {
                    System.out.print(part5);                
                }
                if (part6 != null) {
                    System.out.print(part6);                
                }
                System.out.println("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forces tracing
     * 
     */
    public void forceTrace(CharSequence part1, CharSequence part2, CharSequence part3, CharSequence part4, CharSequence part5, CharSequence part6) {
        // Writes every piece through pWriterUtil.write, so all six slots accept any CharSequence
        // type.
        try {
            if (m_writer != null) {
                synchronized (this) {
                    if (part1 != null) {
                        pWriterUtil.write(m_writer, part1);
                    }
                    if (part2 != null) {
                        pWriterUtil.write(m_writer, part2);
                    }
                    if (part3 != null) {
                        pWriterUtil.write(m_writer, part3);
                    }
                    if (part4 != null) {
                        pWriterUtil.write(m_writer, part4);
                    }
                    if (part5 != null) {
                        pWriterUtil.write(m_writer, part5);
                    }
                    if (part6 != null) {
                        pWriterUtil.write(m_writer, part6);
                    }
                    m_writer.write(NEWLINE);
                    m_writer.flush();
                }
            } else {
                if (part1 != null) {
                    System.out.print(part1);                
                }
                if (part2 != null) {
                    System.out.print(part2);                
                }
                if (part3 != null) {
                    System.out.print(part3);                
                }
                if (part4 != null) {
                    System.out.print(part4);                
                }
                if (part5 != null) {
                    System.out.print(part5);                
                }
                if (part6 != null) {
                    System.out.print(part6);                
                }
                System.out.println("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forces tracing
     * 
     */
    public void forceTrace(String part1, String part2, String part3, String part4, String part5, String part6, int p_start, int p_end, String part7, String part8) {
        // Only part6 is cut to the range from p_start inclusive to p_end exclusive; for example,
        // "abcdef" with 1 and 4 writes "bcd". Both paths use the same range, as Writer.write with
        // length p_end - p_start and as substring.
        try {
            if (m_writer != null) {
                synchronized (this) {
                    if (part1 != null) {
                        m_writer.write(part1);
                    }
                    if (part2 != null) {
                        m_writer.write(part2);
                    }
                    if (part3 != null) {
                        m_writer.write(part3);
                    }
                    if (part4 != null) {
                        m_writer.write(part4);
                    }
                    if (part5 != null) {
                        m_writer.write(part5);
                    }
                    if (part6 != null) {
                        m_writer.write(part6, p_start, p_end - p_start);
                    }
                    if (part7 != null) {
                        m_writer.write(part7);
                    }
                    if (part8 != null) {
                        m_writer.write(part8);
                    }
                    m_writer.write(NEWLINE);
                    m_writer.flush();
                }
            } else {
                if (part1 != null) {
                    System.out.print(part1);                
                }
                if (part2 != null) {
                    System.out.print(part2);                
                }
                if (part3 != null) {
                    System.out.print(part3);                
                }
                if (part4 != null) {
                    System.out.print(part4);                
                }
                if (part5 != null) {
                    System.out.print(part5);                
                }
                if (part6 != null) {
                    System.out.print(part6.substring(p_start, p_end));                
                }
                if (part7 != null) {
                    System.out.print(part7);                
                }
                if (part8 != null) {
                    System.out.print(part8);                
                }
                System.out.println("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forces tracing
     * 
     */
    public void forceTrace(CharSequence part1, CharSequence part2, CharSequence part3, String part4, String part5, String part6, pSubString part7) {
        // On the writer path, part7 contributes only the range of its backing string from
        // startIndex to endIndex; the System.out path prints part7.toString().
        try {
            if (m_writer != null) {
                synchronized (this) {
                    if (part1 != null) {
                        pWriterUtil.write(m_writer, part1);
                    }
                    if (part2 != null) {
                        pWriterUtil.write(m_writer, part2);
                    }
                    if (part3 != null) {
                        pWriterUtil.write(m_writer, part3);
                    }
                    if (part4 != null) {
                        m_writer.write(part4);
                    }
                    if (part5 != null) {
                        m_writer.write(part5);
                    }
                    if (part6 != null) {
                        m_writer.write(part6);
                    }
                    if (part7 != null) {
                        m_writer.write(part7.getString(), part7.startIndex(), part7.endIndex() - part7.startIndex());
                    }
                    m_writer.write(NEWLINE);
                    m_writer.flush();
                }
            } else {
                if (part1 != null) {
                    System.out.print(part1);                
                }
                if (part2 != null) {
                    System.out.print(part2);                
                }
                if (part3 != null) {
                    System.out.print(part3);                
                }
                if (part4 != null) {
                    System.out.print(part4);                
                }
                if (part5 != null) {
                    System.out.print(part5);                
                }
                if (part6 != null) {
                    System.out.print(part6);                
                }
                if (part7 != null) {
                    System.out.print(part7.toString());                
                }
                System.out.println("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forces tracing
     * 
     */
    public void forceTrace(CharSequence part1, CharSequence part2, CharSequence part3, String part4, String part5, String part6, String part7) {
        // Target of the two-piece traceIt, which passes the time, tag pieces, prefix, text and
        // part2 in that order.
        try {
            if (m_writer != null) {
                synchronized (this) {
                    if (part1 != null) {
                        pWriterUtil.write(m_writer, part1);
                    }
                    if (part2 != null) {
                        pWriterUtil.write(m_writer, part2);
                    }
                    if (part3 != null) {
                        pWriterUtil.write(m_writer, part3);
                    }
                    if (part4 != null) {
                        m_writer.write(part4);
                    }
                    if (part5 != null) {
                        m_writer.write(part5);
                    }
                    if (part6 != null) {
                        m_writer.write(part6);
                    }
                    if (part7 != null) {
                        m_writer.write(part7);
                    }
                    m_writer.write(NEWLINE);
                    m_writer.flush();
                }
            } else {
                if (part1 != null) {
                    System.out.print(part1);                
                }
                if (part2 != null) {
                    System.out.print(part2);                
                }
                if (part3 != null) {
                    System.out.print(part3);                
                }
                if (part4 != null) {
                    System.out.print(part4);                
                }
                if (part5 != null) {
                    System.out.print(part5);                
                }
                if (part6 != null) {
                    System.out.print(part6);                
                }
                if (part7 != null) {
                    System.out.print(part7);                
                }
                System.out.println("");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Forces tracing, then prints the stack trace of the given exception if required
     * 
     */
    public void forceTrace(CharSequence part1, CharSequence part2, CharSequence part3, CharSequence part4, CharSequence part5, CharSequence part6, CharSequence part7, CharSequence part8, CharSequence part9, CharSequence part10, CharSequence part11, CharSequence part12, CharSequence part13, CharSequence part14, CharSequence part15, Throwable ex) {
        // Unlike the smaller overloads, both branches hold the instance lock, and the stack trace
        // is printed inside it right after the line. Another line from this instance therefore
        // cannot land between the two.
        try {
            if (m_writer != null) {
                synchronized (this) {
                    if (part1 != null) {
                        pWriterUtil.write(m_writer, part1);
                    }
                    if (part2 != null) {
                        pWriterUtil.write(m_writer, part2);
                    }
                    if (part3 != null) {
                        pWriterUtil.write(m_writer, part3);
                    }
                    if (part4 != null) {
                        pWriterUtil.write(m_writer, part4);
                    }
                    if (part5 != null) {
                        pWriterUtil.write(m_writer, part5);
                    }
                    if (part6 != null) {
                        pWriterUtil.write(m_writer, part6);
                    }
                    if (part7 != null) {
                        pWriterUtil.write(m_writer, part7);
                    }
                    if (part8 != null) {
                        pWriterUtil.write(m_writer, part8);
                    }
                    if (part9 != null) {
                        pWriterUtil.write(m_writer, part9);
                    }
                    if (part10 != null) {
                        pWriterUtil.write(m_writer, part10);
                    }
                    if (part11 != null) {
                        pWriterUtil.write(m_writer, part11);
                    }
                    if (part12 != null) {
                        pWriterUtil.write(m_writer, part12);
                    }
                    if (part13 != null) {
                        pWriterUtil.write(m_writer, part13);
                    }
                    if (part14 != null) {
                        pWriterUtil.write(m_writer, part14);
                    }
                    if (part15 != null) {
                        pWriterUtil.write(m_writer, part15);
                    }
                    m_writer.write(NEWLINE);
                    m_writer.flush();
                    // Only a non-null ex reaches traceException, which then decides whether to
                    // print anything.
                    if (ex != null) {
                        traceException(ex);
                    }
                }
            } else {
                synchronized (this) {
                    if (part1 != null) {
                        System.out.print(part1);                
                    }
                    if (part2 != null) {
                        System.out.print(part2);                
                    }
                    if (part3 != null) {
                        System.out.print(part3);                
                    }
                    if (part4 != null) {
                        System.out.print(part4);                
                    }
                    if (part5 != null) {
                        System.out.print(part5);                
                    }
                    if (part6 != null) {
                        System.out.print(part6);                
                    }
                    if (part7 != null) {
                        System.out.print(part7);                
                    }
                    if (part8 != null) {
                        System.out.print(part8);                
                    }
                    if (part9 != null) {
                        System.out.print(part9);                
                    }
                    if (part10 != null) {
                        System.out.print(part10);                
                    }
                    if (part11 != null) {
                        System.out.print(part11);                
                    }
                    if (part12 != null) {
                        System.out.print(part12);                
                    }
                    if (part13 != null) {
                        System.out.print(part13);                
                    }
                    if (part14 != null) {
                        System.out.print(part14);                
                    }
                    if (part15 != null) {
                        System.out.print(part15);                
                    }
                    System.out.println("");
                    if (ex != null) {
                        traceException(ex);
                    }
                }
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Sets the output stream
     * 
     */
    @Override
    public void setOutputStream( OutputStream outputStream ) {
        // The old writer is closed before it is replaced; a close failure is reported through
        // pStaticTraceImpl and does not stop the swap.
        if ( m_writer != null ) {
            try {
                m_writer.close();
            } catch ( IOException ex ) {
                if ( pStaticTraceImpl.isErrorEnabled() ) { pStaticTraceImpl.error( "Trace: Failed to close write", ex ); }
            }
        }
        
        this.outputStream = outputStream;
        if (outputStream != null) {
            // OutputStreamWriter uses the platform default charset. The PrintWriter wraps the new
            // writer so stack traces share its buffer, while the PrintStream writes to the raw
            // stream.
            m_writer = new OutputStreamWriter(outputStream);
            m_ps_output = new PrintStream(outputStream);
            m_pw_output = new PrintWriter(m_writer);
        } else {
            // A null stream clears all three fields, so lines go back to System.out and stack
            // traces to m_ps_stdout.
            m_writer = null;
            m_ps_output = null;
            m_pw_output = null;
        }
    }

    /**
     * Retrieves the output stream
     * 
     */
    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Sets the output writer
     * 
     */
    @Override
    public void setOutputWriter(Writer outputWriter) {
        // Unlike setOutputStream, this does not close the previous writer, and outputStream and
        // m_ps_output keep their old values.
        m_writer = outputWriter;
        m_pw_output = new PrintWriter(m_writer);
    }

    /**
     * Retrieves the output writer
     * 
     */
    @Override
    public Writer getOutputWriter() {
        return m_writer;
    }

    /**
     * Sets the desired logging level to ON (true) or OFF (false)
     * 
     */
    @Override
    public void setLevel( String level, boolean set ) {
        // Built-in names set their flag whatever their case. Any other name is added to m_custom
        // at most once when set is true and removed when set is false, with case-sensitive
        // matching. A null level changes nothing.
        if ( level != null ) {
            if (level.equalsIgnoreCase("DEBUG")) {
                debug = set;
            } else if (level.equalsIgnoreCase("INFO")) {
                info = set;
            } else if (level.equalsIgnoreCase("WARN")) {
                warn = set;
            } else if (level.equalsIgnoreCase("ERROR")) {
                error = set;
            } else {
                if ( set ) {
                    if ( m_custom.contains( level ) == false ) {
                        m_custom.add( level );
                    }
                } else {
                    m_custom.remove( level );
                }
            }
        }
    }

    /**
     * Same lookup as getLevel: null gives false, built-in names match case-insensitively, and
     * other names are looked up in m_custom case-sensitively.
     */
    public boolean isLevelSet(String level) {
        if ( level == null ) {
            return false; 
        } else if (level.equalsIgnoreCase("DEBUG")) {
            return debug;
        } else if (level.equalsIgnoreCase("INFO")) {
            return info;
        } else if (level.equalsIgnoreCase("WARN")) {
            return warn;
        } else if (level.equalsIgnoreCase("ERROR")) {
            return error;
        } else {
            return m_custom.contains(level);
        }
    }

    /**
     * Retrieves the desired logging level
     * 
     */
    @Override
    public boolean getLevel( String level ) {
        if ( level != null ) {
            if (level.equalsIgnoreCase("DEBUG")) {
                return debug;
            } else if (level.equalsIgnoreCase("INFO")) {
                return info;
            } else if (level.equalsIgnoreCase("WARN")) {
                return warn;
            } else if (level.equalsIgnoreCase("ERROR")) {
                return error;
            } else {
                return m_custom.contains( level );
            }
        } else {
            return false;
        }
    }

    /**
     * These accessors and the enable methods read and write the same flags that setLevel, getLevel
     * and isLevelSet use for the four built-in names.
     */
    public boolean isDebugEnabled() {
        return debug;
    }

    public boolean isInfoEnabled() { 
        return info;
    }

    public boolean isWarningEnabled() {
        return warn;
    }

    public boolean isErrorEnabled() {
        return error;
    }

    public void enableDebug(boolean set) {
        debug = set;
    }

    public void enableInfo(boolean set) {        
        info = set;
    }

    public void enableWarn(boolean set) {
        warn = set;
    }

    public void enableError(boolean set) {
        error = set;
    }

    /**
     * Holds one reusable substring per thread, created lazily over an empty string. debug(String,
     * Throwable) and error(String, Throwable) re-point it at the caller's text before each use, so
     * calls on different threads never share an instance.
     */
    private static final ThreadLocal<pSubString.pSubString_CompareIgnoreCase> m_data_substring = new ThreadLocal<pSubString.pSubString_CompareIgnoreCase>() {
        @Override
        protected pSubString.pSubString_CompareIgnoreCase initialValue() { return new pSubString.pSubString_CompareIgnoreCase( "", 0, 0 ); } } ;

}
