/*
 * Routes errors from running code to an error handler chosen per thread: a thread that implements
 * pHasRunnableExecutionContext supplies a context, and that context's handler receives the errors.
 * The static exception methods trace the error when error tracing is on and then pass the
 * throwable to the current thread's handler, if there is one. The warning method only traces.
 * getContextOrDefault asks a given object rather than the thread, and falls back to a shared
 * default whose handler can never be set.
 */
package tv.selridor.fwrk.concurrent.util;

import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pRunnableExecutionContext {
    /**
     * The handler of this shared fallback can never be set, so it stays null for every caller that
     * receives it.
     */
    private static final pRunnableExecutionContext DEFAULT = new pRunnableExecutionContext() {
        @Override
        public void setErrorEventHandler(pErrorEventHandler p_handler) {
        }
    };

    private pErrorEventHandler m_error_event_handler;

    /**
     * Returns null when the current thread does not implement pHasRunnableExecutionContext, or
     * when that thread reports no context.
     */
    public static pRunnableExecutionContext getContext() {
        Thread i_thread = Thread.currentThread();
        if (i_thread instanceof pHasRunnableExecutionContext) {
            return ((pHasRunnableExecutionContext)i_thread).getRunnableExecutionContext();
        }
        return null;
    }

    /**
     * Never returns null: a null container, a container of another type, or one that reports no
     * context all yield DEFAULT.
     */
    public static pRunnableExecutionContext getContextOrDefault(Object p_container) {
        pRunnableExecutionContext i_result = null;
        if (p_container instanceof pHasRunnableExecutionContext) {
            i_result = ((pHasRunnableExecutionContext)p_container).getRunnableExecutionContext();
        }
        return i_result != null ? i_result : DEFAULT;
    }

    /**
     * The error goes to the current thread's handler, not to any container's, and p_context
     * becomes the error's label.
     */
    public static void exception(String p_trace_prefix, String p_context, Throwable ex) {
        if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error(p_trace_prefix, p_context, ": ", ex.getMessage());
        }

        pRunnableExecutionContext i_context = getContext();
        if (i_context != null) {
            pErrorEventHandler i_handler = i_context.getErrorEventHandler();

            if (i_handler != null) {
                i_handler.addError(ex, p_context, null);
            }
        }
    }

    /**
     * The two context parts are joined with no separator, so "load" and "File" give the label
     * "loadFile".
     */
    public static void exception(String p_trace_prefix, String p_c1, String p_c2, Throwable ex) {
        if (pStaticTraceImpl.isErrorEnabled()) {
            pStaticTraceImpl.error(p_trace_prefix, p_c1, p_c2, ": ", ex.getMessage());
        }

        pRunnableExecutionContext i_context = getContext();
        if (i_context != null) {
            pErrorEventHandler i_handler = i_context.getErrorEventHandler();

            if (i_handler != null) {
                i_handler.addError(ex, p_c1.concat(p_c2), null);
            }
        }
    }

    /**
     * Warnings are traced only and never reach an error handler.
     */
    public static void warning(String p_trace_prefix, String p_context, Throwable ex) {
        if (pStaticTraceImpl.isWarningEnabled()) {
            pStaticTraceImpl.warn(p_trace_prefix, p_context, ": ", ex.getMessage());
        }
    }

    public pErrorEventHandler getErrorEventHandler() {
        return m_error_event_handler;
    }

    public void setErrorEventHandler(pErrorEventHandler p_handler) {
        m_error_event_handler = p_handler;
    }

    public static interface pHasRunnableExecutionContext {
        public pRunnableExecutionContext getRunnableExecutionContext();
    }
}
