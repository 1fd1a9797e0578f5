/*
 * Hands out per-File read and write locks, so threads in this JVM coordinate their access to the
 * same File. One ReentrantReadWriteLock per File is kept in the shared m_cache. getLock creates it
 * on demand and pins the entry with m_cache.lock. Every unlock, and every failed tryLock, releases
 * that pin through releaseLock, so each pin is matched by one release. Keys compare by
 * File.equals, so two different path strings for the same file get separate locks.
 */
package tv.selridor.ptools.io;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pObjectCache;

public class pFileReadWriteLock
{
    public static class pReadLock implements pFileUtil.pFileContainer
    {
        private File                        m_data_file;
        private ReentrantReadWriteLock.ReadLock m_data_lock;

        public pReadLock(final File p_file, final ReentrantReadWriteLock.ReadLock p_lock)
        {
            m_data_file = p_file;
            m_data_lock = p_lock;
        }
        
        public void unlock()
        {
            pFileReadWriteLock.unlock(this);
        }

        public File getFile()
        {
            return m_data_file;
        }
    }
    
    public static class pWriteLock implements pFileUtil.pFileContainer
    {
        private File                        m_data_file;
        private ReentrantReadWriteLock.WriteLock m_data_lock;

        public pWriteLock(final File p_file, final ReentrantReadWriteLock.WriteLock p_lock)
        {
            m_data_file = p_file;
            m_data_lock = p_lock;
        }
        
        public void unlock()
        {
            pFileReadWriteLock.unlock(this);
        }

        public File getFile()
        {
            return m_data_file;
        }
    }

    /**
     * Accessed only inside synchronized (m_cache) blocks, which makes lookup, creation and pinning
     * atomic across threads.
     */
    private static final pObjectCache m_cache = new pObjectCache();

    static
    {
        m_cache.setRemoveObsoleteObjects(false);
        m_cache.setRemoveUnlockedObjects(true);
    }

    private pFileReadWriteLock()
    {
    }

    private static ReentrantReadWriteLock getLock(final File p_file)
    {
        Object i_lock = null;
        // Lookup, creation and pin happen in one block. Two threads asking for the same File
        // therefore get the same lock, and an entry cannot be dropped between creation and pin.
        synchronized (m_cache)
        {
            i_lock = m_cache.get(p_file);
            if (i_lock == null)
            {
                m_cache.put(p_file, (i_lock = new ReentrantReadWriteLock()));
            }
            // The pin is taken before the caller blocks on the lock, so the entry stays in place
            // while threads wait.
            m_cache.lock(p_file);
        }
        return (ReentrantReadWriteLock)i_lock;
    }
    
    private static void releaseLock(final File p_file)
    {
        synchronized (m_cache)
        {
            m_cache.unlock(p_file);
        }
    }
    
    /**
     * Blocks until the read lock is free, without responding to interrupts. The caller must call
     * unlock on the result exactly once.
     */
    public static pReadLock getReadLock(final File p_file)
    {
        ReentrantReadWriteLock i_lock = pFileReadWriteLock.getLock(p_file);
        i_lock.readLock().lock();
        
        return new pReadLock(p_file, i_lock.readLock());
    }
    
    /**
     * Returns null on timeout. An interrupt propagates as InterruptedException; in both cases the
     * pin was already released by tryLock.
     */
    public pReadLock tryReadLock(final File     p_file,
                                 final long     timeout,
                                 final TimeUnit unit
                                )
    throws InterruptedException
    {
        ReentrantReadWriteLock i_lock = pFileReadWriteLock.getLock(p_file);
        
        if (pFileReadWriteLock.tryLock(p_file, i_lock.readLock(), timeout, unit))
        {
            return new pReadLock(p_file, i_lock.readLock());
        }
        
        return null;
    }
    
    /**
     * Tries p_lock. On timeout or interrupt, the pin taken by getLock for p_file is released.
     */
    private static boolean tryLock(final File p_file, final Lock p_lock, final long timeout, final TimeUnit unit)
    throws InterruptedException
    {
        boolean i_locked = false;
        try
        {
            i_locked = p_lock.tryLock(timeout, unit);
        }
        finally
        {
            // The finally block covers both a false result and an InterruptedException, so a
            // failed attempt never leaves a pin behind.
            if (!i_locked) pFileReadWriteLock.releaseLock(p_file);
        }
        return i_locked;
    }
    
    private static void unlock(pReadLock p_lock)
    {
        if (p_lock == null) return;
        
        // ReentrantReadWriteLock throws IllegalMonitorStateException when the current thread does
        // not hold the lock. In that case the pin below is not released.
        p_lock.m_data_lock.unlock();
        pFileReadWriteLock.releaseLock(p_lock.getFile());
    }
    
    /**
     * Blocks until no reader or writer holds the lock. Release must come from the same thread
     * through pWriteLock.unlock.
     */
    public static pWriteLock getWriteLock(final File p_file)
    {
        ReentrantReadWriteLock i_lock = pFileReadWriteLock.getLock(p_file);
        i_lock.writeLock().lock();
        
        return new pWriteLock(p_file, i_lock.writeLock());
    }
    
    public pWriteLock tryWriteLock(final File     p_file,
                                   final long     timeout,
                                   final TimeUnit unit
                                  )
    throws InterruptedException
    {
        ReentrantReadWriteLock i_lock = pFileReadWriteLock.getLock(p_file);
        
        if (pFileReadWriteLock.tryLock(p_file, i_lock.writeLock(), timeout, unit))
        {
            return new pWriteLock(p_file, i_lock.writeLock());
        }
        
        return null;
    }
    
    private static void unlock(pWriteLock p_lock)
    {
        if (p_lock == null) return;
        
        p_lock.m_data_lock.unlock();
        pFileReadWriteLock.releaseLock(p_lock.getFile());
    }
}
