/*
 * A thread pool that follows each task through up to three stages: waiting in the queue, executing
 * in m_list_executed, and finished in m_list_finished. The executing list is filled in
 * beforeExecute and emptied in afterExecute; the finished list exists only after
 * setFinishedMaxsize is called with zero or more. Tasks started through execute(id, r) or
 * submit(id, r) are indexed by ID in a two-way map, and the entry is dropped when the task leaves
 * tracking. Start and end times are stamped both on each task and on the runnable that a
 * pFutureTask wraps. toJSONString reports every tracked task, and setFinishedMaxsize should come
 * before the first getAllList, because the union keeps whichever finished list existed at that
 * moment.
 */
package tv.selridor.fwrk.concurrent.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.concurrent.util.pFutureTask;
import tv.selridor.ptools.concurrent.util.pThreadPoolExecutor;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.pHasStatus;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pDefaultSimpleList;
import tv.selridor.ptools.util.pHasChangeSupportHost;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.swing.util.pSwingUtil;

public class pManagedThreadPoolExecutor extends pThreadPoolExecutor implements pString.pHasJSONString
{
    /**
     * A no-op task that append leaves out of the JSON output.
     */
    public static final Runnable DO_NOTHING = new Runnable() {
        public void run()
        {
        }
    };

    /**
     * Tasks currently running; reads and writes go through m_lock_executed.
     */
    private final pDefaultSimpleList m_list_executed = new pDefaultSimpleList();
    private final ReentrantReadWriteLock m_lock_executed = new ReentrantReadWriteLock();

    /**
     * Stays null, along with its lock, until setFinishedMaxsize receives zero or more.
     */
    private pDefaultSimpleList m_list_finished;
    private ReentrantReadWriteLock m_lock_finished;
    /**
     * data_finished_maxsize (-1=no track / 0=track all / >0=track last)
     */
    private volatile int m_data_finished_maxsize = -1;

    /**
     * Two-way ID-to-task map: getByID looks up by key, while removal after completion works from
     * the task value alone.
     */
    private final pHashMapUtil.pConcurrentBidiMap<String, Runnable> m_data_index = new pHashMapUtil.pConcurrentBidiMap<String, Runnable>();

    /**
     * @param corePoolSize
     * @param maximumPoolSize
     * @param keepAliveTime
     * @param unit
     */
    public pManagedThreadPoolExecutor (int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit)
    {
        // Each constructor without a queue argument uses pRunnableQueue; getWaitingList casts the
        // queue to pSimpleList.
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new pRunnableQueue());
    }

    /**
     * @param p_id
     * @param corePoolSize
     * @param maximumPoolSize
     * @param keepAliveTime
     * @param unit
     */
    public pManagedThreadPoolExecutor (String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit)
    {
        this(p_id, corePoolSize, maximumPoolSize, keepAliveTime, unit, new pRunnableQueue());
    }

    /**
     * @param p_id
     * @param corePoolSize
     * @param maximumPoolSize
     * @param keepAliveTime
     * @param unit
     * @param p_queue
     */
    public pManagedThreadPoolExecutor (String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> p_queue)
    {
        // A queue passed in here must also be a pSimpleList, or getWaitingList and getAllList fail
        // on their cast.
        super(p_id, corePoolSize, maximumPoolSize, keepAliveTime, unit, p_queue);
    }

    /**
     * @param corePoolSize
     * @param maximumPoolSize
     * @param keepAliveTime
     * @param unit
     * @param p_factory
     */
    public pManagedThreadPoolExecutor (int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, ThreadFactory p_factory)
    {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new pRunnableQueue(), p_factory);
    }

    /**
     * @param p_id
     * @param corePoolSize
     * @param maximumPoolSize
     * @param keepAliveTime
     * @param unit
     * @param p_factory
     */
    public pManagedThreadPoolExecutor (String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            ThreadFactory p_factory)
    {
        super(p_id, corePoolSize, maximumPoolSize, keepAliveTime, unit, new pRunnableQueue(), p_factory);
    }

    /**
     * @param p_id
     * @param corePoolSize
     * @param maximumPoolSize
     * @param keepAliveTime
     * @param unit
     * @param p_queue
     * @param p_factory
     */
    public pManagedThreadPoolExecutor (String p_id, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
            BlockingQueue<Runnable> p_queue, ThreadFactory p_factory)
    {
        super(p_id, corePoolSize, maximumPoolSize, keepAliveTime, unit, p_queue, p_factory);
    }

    /**
     * Attached to running tasks in beforeExecute and detached in afterExecute; each change event
     * makes the executing list re-post the source's container through updateElement.
     */
    private PropertyChangeListener m_listener = new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent evt)
        {
            m_list_executed.updateElement(((pChangeSupportHost)evt.getSource()).getContainer());
        }
    };

    @Override
    public void dispose()
    {
        if (m_listener != null)
        {
            m_listener = null;
        }
        super.dispose();
    }

    /**
     * removes a finished runnable by its id; running ones are kept
     * 
     * @param p_id
     * @return
     */
    public boolean remove(String p_id)
    {
        // Returns false for an unknown ID and for a task that is still executing; beforeRemove
        // runs before the ID mapping is dropped.
        Runnable r = getByID(p_id);
        if (r == null) return false;
        m_lock_executed.readLock().lock();
        try
        {
            if (isExecuted(r))
            {
                return false;
            }
        }
        finally
        {
            m_lock_executed.readLock().unlock();
        }
        // With finished tracking never enabled, only the index entry has to go.
        if (m_lock_finished == null)
        {
            beforeRemove(r);
            m_data_index.removeByValue(r);
            return true;
        }
        // The write lock stops afterExecute from adding or evicting entries while this removal
        // runs.
        m_lock_finished.writeLock().lock();
        try
        {
            m_list_finished.removeElement(r);
            // A task given to submit finished as its future task, so the list holds the future.
            if ((r instanceof pSwingUtil.pRunnable) && (((pSwingUtil.pRunnable)r).getFuture() != null))
            {
                m_list_finished.removeElement(((pSwingUtil.pRunnable)r).getFuture());
            }
            beforeRemove(r);
            m_data_index.removeByValue(r);
        }
        finally
        {
            m_lock_finished.writeLock().unlock();
        }
        return true;
    }

    /**
     * 
     * @param r
     * @return
     */
    public boolean contains(Runnable r)
    {
        // Checks only the executing list and the queue, using the object as given; finished
        // entries and wrapping futures are not looked up.
        m_lock_executed.readLock().lock();
        try
        {
            if (m_list_executed.contains(r)) return true;
        }
        finally
        {
            m_lock_executed.readLock().unlock();
        }
        if (getQueue().contains(r)) return true;
        return false;
    }

    /**
     * @param r
     * @return
     */
    public boolean isExecuted(Runnable r)
    {
        // When the task itself is not in the list, the future it was submitted under is checked,
        // since the pool hooks receive the future.
        m_lock_executed.readLock().lock();
        try
        {
            boolean i_result = m_list_executed.contains(r);
            if (!i_result && (r instanceof pSwingUtil.pRunnable))
            {
                Future<?> i_future = ((pSwingUtil.pRunnable)r).getFuture();
                if (i_future != null)
                {
                    i_result = m_list_executed.contains(i_future);
                }
            }
            return i_result;
        }
        finally
        {
            m_lock_executed.readLock().unlock();
        }
    }

    /**
     * @param r
     * @return
     */
    public boolean isWaiting(Runnable r)
    {
        // No lock is taken because BlockingQueue.contains is thread-safe; the future fallback
        // matches isExecuted.
        boolean i_result = getQueue().contains(r);
        if (!i_result && (r instanceof pSwingUtil.pRunnable))
        {
            Future<?> i_future = ((pSwingUtil.pRunnable)r).getFuture();
            if (i_future != null)
            {
                i_result = getQueue().contains(i_future);
            }
        }
        return i_result;
    }

    /**
     * @param r
     * @return
     */
    public boolean isFinished(Runnable r)
    {
        // A negative max means no tracking, and m_lock_finished may still be null, so the answer
        // is false without touching it.
        if (getFinishedMaxsize() >= 0)
        {
            m_lock_finished.readLock().lock();
            try
            {
                boolean i_result = m_list_finished.contains(r);
                if (!i_result && (r instanceof pSwingUtil.pRunnable))
                {
                    Future<?> i_future = ((pSwingUtil.pRunnable)r).getFuture();
                    if (i_future != null)
                    {
                        i_result = m_list_finished.contains(i_future);
                    }
                }
                return i_result;
            }
            finally
            {
                m_lock_finished.readLock().unlock();
            }
        }
        return false;
    }

    /**
     * @return the m_list_waiting
     */
    public pSimpleList getWaitingList()
    {
        // Valid only while the queue is a pSimpleList, as pRunnableQueue is.
        return (pSimpleList)getQueue();
    }

    /**
     * @return the m_list_executed
     */
    public pSimpleList getExecutionList()
    {
        // Returns the live list itself, so any caller sees the same changes the pool hooks make.
        return m_list_executed;
    }

    private pSimpleListUnion m_list_all;
    /**
     * @return the m_list_all
     */
    public synchronized pSimpleList getAllList()
    {
        // Built once, in the order executing, waiting, finished; synchronized prevents two unions
        // from being built.
        if (m_list_all == null)
        {
            m_list_all = new pSimpleListUnion();
            m_list_all.getLists().addElement(m_list_executed);
            m_list_all.getLists().addElement(getWaitingList());
            m_list_all.getLists().addElement(m_list_finished);
        }
        return m_list_all;
    }
    /**
     * @return the data_finished_maxsize
     */
    public int getFinishedMaxsize()
    {
        return m_data_finished_maxsize;
    }

    /**
     * @param m_data_finished_maxsize the data_finished_maxsize to set
     */
    public void setFinishedMaxsize(int m_data_finished_maxsize)
    {
        // The lock and list are created once and never released, so setting -1 later stops further
        // additions but leaves the entries already recorded.
        if (m_data_finished_maxsize >= 0)
        {
            if (m_lock_finished == null)
            {
                m_lock_finished = new ReentrantReadWriteLock();
            }
            if (m_list_finished == null)
            {
                m_list_finished = new pDefaultSimpleList();
            }
        }
        this.m_data_finished_maxsize = m_data_finished_maxsize;
    }

    /**
     * {@inheritDoc}
     */
    protected void afterExecute(Runnable r, Throwable t)
    {
        // A single timestamp is shared by the task and the runnable it wraps.
        long i_now = System.currentTimeMillis();
        super.afterExecute(r, t);
        if (r instanceof pHasEndTime)
        {
            ((pHasEndTime)r).setEndTime(i_now);
        }
        if (r instanceof pFutureTask)
        {
            // The wrapped runnable is what append reads times from when it reports a future.
            Runnable r0 = ((pFutureTask<?>)r).getRunnable();
            if (r0 instanceof pHasEndTime)
            {
                ((pHasEndTime)r0).setEndTime(i_now);
            }
        }
        m_lock_executed.writeLock().lock();
        try
        {
            // The task is removed from the executing list before it joins the finished list, so it
            // briefly sits in neither.
            m_list_executed.removeElement(r);
        }
        finally
        {
            m_lock_executed.writeLock().unlock();
        }
        int m_fsize = getFinishedMaxsize();
        if (m_fsize >= 0)
        {
            m_lock_finished.writeLock().lock();
            try
            {
                // A max of 0 means unbounded; with max 2 and list [a,b], finishing c evicts a,
                // calls beforeRemove(a), drops its ID and leaves [b,c].
                if (m_fsize > 0 && m_list_finished.size() >= m_fsize)
                {
                    Runnable r0 = (Runnable)(m_list_finished.firstElement());
                    beforeRemove(r0);
                    m_list_finished.removeElementAt(0);
                    removeIndex(r0);
                }
                m_list_finished.addElement(r);
            }
            finally
            {
                m_lock_finished.writeLock().unlock();
            }
        }
        else
        {
            // Without tracking, the ID mapping goes at completion, so getByID returns null
            // afterwards.
            removeIndex(r);
        }
        if (r instanceof pHasChangeSupportHost)
        {
            ((pHasChangeSupportHost)r).getChangeSupport().removePropertyChangeListener(m_listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void beforeExecute(Thread t, Runnable r)
    {
        // The listener is attached before the task enters the executing list, so no change is
        // missed once it is visible there.
        if (r instanceof pHasChangeSupportHost)
        {
            ((pHasChangeSupportHost)r).getChangeSupport().addPropertyChangeListener(m_listener);
        }
        m_lock_executed.writeLock().lock();
        try
        {
            m_list_executed.addElement(r);
        }
        finally
        {
            m_lock_executed.writeLock().unlock();
        }
        // The base hook runs only after the task is registered as executing.
        super.beforeExecute(t, r);
        if (r instanceof pHasStartTime)
        {
            ((pHasStartTime)r).setStartTime(System.currentTimeMillis());
        }
        if (r instanceof pFutureTask)
        {
            Runnable r0 = ((pFutureTask<?>)r).getRunnable();
            if (r0 instanceof pHasStartTime)
            {
                ((pHasStartTime)r0).setStartTime(System.currentTimeMillis());
            }
        }
    }

    /**
     * 
     * @param r
     */
    protected void beforeRemove(Runnable r)
    {
    }

    /**
     * Removes both the future and its wrapped runnable, because submit(id, r) maps the ID to the
     * caller's runnable while afterExecute receives the future.
     */
    private void removeIndex(Runnable r)
    {
        m_data_index.removeByValue(r);
        if (r instanceof pFutureTask)
        {
            m_data_index.removeByValue(((pFutureTask<?>)r).getRunnable());
        }
    }

    /**
     * @param p_id
     * @return
     */
    public Runnable getByID(String p_id)
    {
        return m_data_index.get(p_id);
    }

    /**
     * @param p_id
     * @param r
     */
    public void execute(String p_id, Runnable r)
    {
        // IDs that pString.isValid rejects run without an index entry; a task given an ID already
        // in use replaces the old mapping, as with any map put.
        if (pString.isValid(p_id))
        {
            m_data_index.put(p_id, r);
        }
        try
        {
            super.execute(r);
        }
        catch (RuntimeException e)
        {
            // If the pool rejects the task, the mapping is undone before the exception is
            // rethrown, so no stale ID remains.
            m_data_index.removeByValue(r);
            throw e;
        }
    }

    /**
     * @param p_id
     * @param p_runnable
     * @return
     */
    public Future<?> submit(String p_id, Runnable p_runnable)
    {
        // The ID maps to the raw runnable, not to the returned future, so getByID gives back what
        // the caller passed.
        if (pString.isValid(p_id))
        {
            m_data_index.put(p_id, p_runnable);
        }
        try
        {
            return submit(p_runnable);
        }
        catch (RuntimeException e)
        {
            m_data_index.removeByValue(p_runnable);
            throw e;
        }
    }

    /**
     * @see tv.selridor.ptools.string.pString.pHasJSONString#toJSONString()
     */
    public String toJSONString()
    {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }

    /**
     * @see tv.selridor.ptools.string.pString.pHasJSONString#append(tv.selridor.ptools.string.pJSONObjectBuilder)
     */
    @Override
    public void append(pJSONObjectBuilder p_builder)
    {
        Runnable i_run;
        // Writes one "threads" array; each tracked entry becomes one object in the order of
        // getAllList.
        p_builder.addArray("threads");
        for (Object i_obj : getAllList().getObjectList())
        {
            if (i_obj == DO_NOTHING) continue;
            // Entries that can write their own JSON do so; futures report the fields of their
            // wrapped runnable, and any other entry reports its own fields.
            if (i_obj instanceof pString.pHasJSONString)
            {
                p_builder.addArrayObject((pString.pHasJSONString)i_obj);
            }
            else if (i_obj instanceof pFutureTask)
            {
                p_builder.addArrayObject();
                i_run = ((pFutureTask<?>)i_obj).getRunnable();
                if (i_run instanceof pHasID)
                {
                    p_builder.addMember("id", ((pHasID)i_run).getID());
                }
                if (i_run instanceof pHasTitle)
                {
                    p_builder.addMember("title", ((pHasTitle)i_run).getTitle());
                }
                // Executed and finished state is checked on the future itself, which is the object
                // held in the lists.
                if (isExecuted((Runnable)i_obj))
                {
                    p_builder.addMember("executed", true);
                }
                if (isFinished((Runnable)i_obj))
                {
                    p_builder.addMember("finished", true);
                }
                if (i_run instanceof pHasStartTime)
                {
                    long i_start = ((pHasStartTime)i_run).getStartTime();
                    // Times of zero or less are left out, so a task that has not started shows no
                    // "started" field.
                    if (i_start > 0) p_builder.addDateMember("started", i_start);
                }
                if (i_run instanceof pHasEndTime)
                {
                    long i_end = ((pHasEndTime)i_run).getEndTime();
                    if (i_end > 0) p_builder.addDateMember("ended", i_end);
                }
                if (i_run instanceof pHasStatus)
                {
                    p_builder.addMember("status", ((pHasStatus)i_run).getStatus());
                }
                if (i_run instanceof pHasValues)
                {
                    // "taskid" is reported only for wrapped runnables; the plain-runnable branch
                    // has no such field.
                    p_builder.addMember("taskid", ((pHasValues)i_run).getValue("taskid"));
                }
                p_builder.closeObject();
            }
            else
            {
                p_builder.addArrayObject();
                if (i_obj instanceof pHasID)
                {
                    p_builder.addMember("id", ((pHasID)i_obj).getID());
                }
                if (i_obj instanceof pHasTitle)
                {
                    p_builder.addMember("title", ((pHasTitle)i_obj).getTitle());
                }
                // Entries here are cast to Runnable, which holds for everything the pool's lists
                // and queue contain.
                if (isExecuted((Runnable)i_obj))
                {
                    p_builder.addMember("executed", true);
                }
                if (isFinished((Runnable)i_obj))
                {
                    p_builder.addMember("finished", true);
                }
                if (i_obj instanceof pHasStartTime)
                {
                    long i_start = ((pHasStartTime)i_obj).getStartTime();
                    if (i_start > 0) p_builder.addDateMember("started", i_start);
                }
                if (i_obj instanceof pHasEndTime)
                {
                    long i_end = ((pHasEndTime)i_obj).getEndTime();
                    if (i_end > 0) p_builder.addDateMember("ended", i_end);
                }
                if (i_obj instanceof pHasStatus)
                {
                    p_builder.addMember("status", ((pHasStatus)i_obj).getStatus());
                }
                p_builder.closeObject();
            }
        }
        p_builder.closeArray();
    }
}
