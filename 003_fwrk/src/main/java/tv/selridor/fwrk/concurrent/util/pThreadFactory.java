/*
 * Creates threads of a nested Thread subclass that can describe itself as JSON and carries its own
 * pRunnableExecutionContext. Each thread joins the factory's group if one was set, gets the name
 * prefix put in front of its default name, and takes the configured daemon setting.
 */
package tv.selridor.fwrk.concurrent.util;

import java.util.concurrent.ThreadFactory;

import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasTitle;

/**
 * Lightweight Thread-factory.
 */
public class pThreadFactory implements ThreadFactory
{
  private static class pThread extends Thread implements pString.pHasJSONString, pRunnableExecutionContext.pHasRunnableExecutionContext
  // Thread with JSON-representation and "RunnableExecutionContext".
  {
  // Data
    private Runnable m_runnable;
    /**
     * One context per thread, created with the thread and handed out by
     * getRunnableExecutionContext.
     */
    private final pRunnableExecutionContext m_context = new pRunnableExecutionContext();

  // Ctor.
    public pThread(Runnable p_runnable) {super(p_runnable); m_runnable = p_runnable;}
    public pThread(ThreadGroup p_group, Runnable p_runnable) {super(p_group, p_runnable); m_runnable = p_runnable;}

    public String toJSONString() {
      pJSONObjectBuilder i_result = new pJSONObjectBuilder();
      append(i_result);
      return i_result.toJSONString();
    }

    /**
     * Adds name and state, plus the runnable's title when the runnable provides one.
     */
    public void append(pJSONObjectBuilder p_builder) {
      p_builder.addMember("name", getName());
      p_builder.addMember("state", getState());
      if (m_runnable instanceof pHasTitle) p_builder.addMember("title", ((pHasTitle)m_runnable).getTitle());
    }

  // pRunnableExecutionContext.pHasRunnableExecutionContext impl.
    public pRunnableExecutionContext getRunnableExecutionContext() {return m_context;}
  }//class pThread

// Data
  private ThreadGroup m_data_group;
  private String m_data_name_prefix;
  private boolean m_flag_daemon = true;

// Ctor.
  public pThreadFactory(String p_prefix, boolean p_daemon) {this(null, p_prefix, p_daemon);}

  public pThreadFactory(ThreadGroup p_group, String p_prefix, boolean p_daemon) {
    m_data_group = p_group;
    m_data_name_prefix = p_prefix;
    m_flag_daemon = p_daemon;
  }

  public pThreadFactory(ThreadGroup p_group, boolean p_daemon) {
    m_data_group = p_group;
    // The group must not be null here; its trimmed name becomes the prefix.
    m_data_name_prefix = p_group.getName().trim().concat("");
    m_flag_daemon = p_daemon;
  }

// General
  public String getNamePrefix() {return m_data_name_prefix;}
  public ThreadGroup getThreadGroup() {return m_data_group;}

  public Thread newThread(Runnable r) {
    // Without a group, the Thread constructor assigns the default group.
    Thread i_result = (m_data_group != null) ? new pThread(m_data_group, r) : new pThread(r);
    String i_name_prefix = getNamePrefix();
    // The prefix goes in front of the default name, e.g. "Pool-" and "Thread-3" give
    // "Pool-Thread-3"; a null prefix leaves the name unchanged.
    if (i_name_prefix != null) i_result.setName(i_name_prefix.concat(i_result.getName()));
    i_result.setDaemon(m_flag_daemon);
    return i_result;
  }
}//pThreadFactory
