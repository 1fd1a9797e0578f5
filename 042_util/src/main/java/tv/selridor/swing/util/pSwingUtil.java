/*
 * Gathers Swing helpers: fixed text colours, callback and factory interfaces, a Thread with
 * generated IDs and cooperative pause and abort flags, and an abstract Runnable holding input
 * data, outputs, times and a metadata map. It also has a class vector whose lookup matches
 * superclasses, and two list containers that fire add, update, remove and clear events and keep a
 * last-modified time. pThread and pSwingObject runnables are linked through the METADATA_THREAD
 * key: the thread stores itself in such a runnable so that isAborted can find it later.
 */
package tv.selridor.swing.util;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Future;

import tv.selridor.ptools.data.pDefaultHasID;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.event.pDefaultErrorEventHandler;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.event.pHasErrorEventHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupportHost;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleListListenerHost;

/**
 * Swing utility functions
 */
public class pSwingUtil {

	/**
	 * Only static members are meant to be used, so instances are blocked.
	 */
	private pSwingUtil() {
	}

	public static Color getTextColor() {
		return Color.BLACK;
	}

	public static Color getDisabledTextColor() {
		return Color.GRAY;
	}

	/**
	 * Callback that receives a result together with a caller-supplied data object.
	 */
	public static interface pObserver<T> {
		public void finished(T p_result,Object p_data);
	}

	public static interface pObjectFactory<K, V> {
		/*
		 * creates a new instance for the given parameter
		 */
		public V createInstance(K p_param);
	}

	/**
	 * Pause and abort are cooperative: they only change flags, take effect only after setCanPause
	 * or setCanAbort, and the running code must poll isThreadPaused and isThreadAborted itself.
	 */
	public static class pThread extends Thread implements pHasChangeSupportHost,pHasID,Comparable<pThread> {

		public static final String METADATA_THREAD = "metadata.thread";

		private String m_title;

		private Object m_lock = new Object();
		private pChangeSupportHost m_host_changeSupport;
		
		private String m_id;
		/**
		 * Class-wide counter for generated IDs, guarded by m_lock_id so that two threads built at
		 * the same time never take the same number.
		 */
		private static Object m_lock_id=new Object();
		private static long m_id_next = 0;
		/**
		 * Volatile because it is written by the running thread and read from other threads through
		 * running(), for example inside compareTo.
		 */
		private volatile boolean m_flag_running = false;
		private boolean m_flag_canpause = false;
		private boolean m_flag_paused = false;
		private boolean m_flag_canabort = false;
		private boolean m_flag_aborted = false;

		public pThread(ThreadGroup p_group, Runnable p_runnable) {
			this(null, p_group, p_runnable);
		}

		public pThread(String p_id, ThreadGroup p_group, Runnable p_runnable) {
			super(p_group, p_runnable);
			if (p_id == null) {
				synchronized(m_lock_id)
				{
					p_id = pString.toString(m_id_next);
					m_id_next++;
				}
			}
			m_id = p_id;
			// This back reference lets isAborted find the thread from the runnable when it is
			// called on a thread that is not a pThread.
			if (p_runnable instanceof pSwingObject)
				((pSwingObject) p_runnable).putValue(METADATA_THREAD, this);
		}

		/**
		 * gets the title of this objects
		 */
		public String getTitle() {
			return m_title;
		}

		/**
		 * sets the title of this object
		 */
		public void setTitle(String p_title) {
			this.m_title = p_title;
		}

		/**
		 * returns whether this thread supports paused state
		 */
		public boolean canPause() {
			return m_flag_canpause;
		}

		/**
		 * sets whether this thread supports paused state
		 */
		public void setCanPause(boolean p_set) {
			m_flag_canpause = p_set;
		}

		/**
		 * returns whether this thread supports aborted state
		 */
		public boolean canAbort() {
			return m_flag_canabort;
		}

		/**
		 * sets whether this thread supports aborted state
		 */
		public void setCanAbort(boolean p_set) {
			m_flag_canabort = p_set;
		}

		/**
		 * gets the ID of this object
		 * 
		 */
		public String getID() {
			return m_id;
		}

		/* (non-Javadoc)
		 * @see tv.selridor.ptools.util.pHasChangeSupportHost#getChangeSupport()
		 */
		public pChangeSupportHost getChangeSupport() {
			// The lock ensures the change support host is created only once, even when several
			// threads ask for it at the same time.
			synchronized (m_lock) {
				if (m_host_changeSupport == null) {
					m_host_changeSupport = new pChangeSupportHost();
					m_host_changeSupport.setContainer(this);
				}
			}
			return m_host_changeSupport;
		}
		

		/**
		 * Running threads sort before stopped ones, then IDs are compared as integers, so "2"
		 * comes before "10". If either ID does not parse, the exception is caught and a string
		 * comparison is used, which puts "10" before "9".
		 */
		public int compareTo(pThread o) {
			try {
				if (!o.running() && this.running())
					return -1;
				else if(o.running() && !this.running())
						return 1;
				Integer i_a=new Integer(this.getID());
				Integer i_b=new Integer(o.getID());
				return (i_a.compareTo(i_b));
			} catch (Exception e) {
				return this.getID().compareTo(o.getID());
			}
		}

		@Override
		public void run() {
			// The flag is set inside run, so it is true only while this thread executes its body,
			// and finally clears it even when the runnable throws.
			m_flag_running = true;
			try {
				super.run();
			} finally {
				m_flag_running = false;
			}
		}

		public boolean running() {
			return m_flag_running;
		}

		/**
		 * Blocks the caller, on this thread object's monitor, for as long as the paused flag is
		 * set; an interrupt during the wait propagates as InterruptedException.
		 */
		public void isThreadPaused() throws InterruptedException {
			synchronized (this) {
				while (m_flag_paused) {
					this.wait();
				}
			}
		}

		public void pauseThread() {
			// Without setCanPause(true) the call is silently ignored, and so is resumeThread.
			if (!canPause())
				return;
			synchronized (this) {
				m_flag_paused = true;
			}
		}

		public void resumeThread() {
			if (!canPause())
				return;
			synchronized (this) {
				m_flag_paused = false;
				// notify wakes a single thread waiting in isThreadPaused.
				this.notify();
			}
		}

		public synchronized boolean isThreadAborted() {
			return m_flag_aborted;
		}

		/**
		 * Once set, the abort flag is never cleared by anything in this class.
		 */
		public synchronized void abortThread() {
			if (!canAbort())
				return;
			m_flag_aborted = true;
		}
		
		/*
		 * checks the current thread's aborted status
		 */
		public static boolean isAborted(Object p_runnable) {
			
			// The current thread's own flag takes precedence over any thread stored in the
			// runnable.
			Thread i_thread=Thread.currentThread();
			if(i_thread instanceof pThread)
			{
				return ((pThread)i_thread).isThreadAborted();
			}
			else if(p_runnable instanceof pSwingObject)
			{
				Object i_th=((pSwingObject)p_runnable).getValue(pThread.METADATA_THREAD);
				if(i_th instanceof pThread)
				{
					return ((pThread)i_th).isThreadAborted();
				}
			}

			return false;
		}
		
	}


	/**
	 * Simple Runnable object that also supports a generic {@link #getValue(CharSequence)} and {@link #putValue(String, Object)} data map
	 */
	public static abstract class pRunnable extends pDefaultHasID implements Runnable, pHasChangeSupportHost, pSwingObject,pHasTitle, pHasStartTime, pHasEndTime,pHasErrorEventHandler{
		private String m_title;
		private Object m_lock = new Object();
		private pChangeSupportHost m_host_changeSupport;
		/**
		 * Created on first putValue; a Hashtable throws NullPointerException on a null key or
		 * value, so unlike pDefaultSwingObject a null value cannot be used to remove a key.
		 */
		private Hashtable<String, Object> m_data_values;
		private Object[] m_data;
		/**
		 * Only one of m_data_output and m_data_outputs is ever set, because each setOutputData
		 * overload clears the other.
		 */
		private Object m_data_output;
		private Object[] m_data_outputs;
		/**
		 * A value of -1 means the time has not been set.
		 */
		private long m_start_time=-1;
		private long m_end_time=-1;
		private Future<?> m_data_future;
		private pErrorEventHandler m_data_error_handler=new pDefaultErrorEventHandler();
		
		public static class pExecutionFailure extends Exception
		{
			private static final long serialVersionUID = 2299463068948355429L;
		}

		public pRunnable(Object[] p_data) {
			// Every runnable built without an ID shares the ID "default".
			this("default", p_data);
		}
		
		public pRunnable(Object p_data) {
			this("default", new Object[] { p_data });
		}
		
		public pRunnable(String p_id, Object[] p_data) {
			super(p_id);
			m_data = p_data;
		}
		
		public pRunnable(String p_id, Object p_data) {
			super(p_id);
			m_data = new Object[] { p_data };
		}

		/**
		 * gets the title of this objects
		 */
		public String getTitle() {
			return m_title;
		}

		/**
		 * sets the title of this object
		 */
		public void setTitle(String p_title) {
			this.m_title = p_title;
		}
		

		/*
		 * gets the  Future of this object
		 */
		public Future<?> getFuture() {
			return m_data_future;
		}

		/**
		 * sets the Future for this object
		 */
		public void setFuture(Future<?> m_data_future) {
			this.m_data_future = m_data_future;
		}
		

		/**
		 * sets result data for this object
		 */
		public void setOutputData(Object p_data)
		{
			m_data_output=p_data;
			m_data_outputs=null;
		}
		
		/**
		 * sets result data for this object
		 */
		public void setOutputData(Object[] p_data)
		{
			m_data_output=null;
			m_data_outputs=p_data;
		}

		/**
		 * After setOutputData("x"), index 0 gives "x" and index 1 gives null; after
		 * setOutputData(new Object[]{a,b}), index 1 gives b and index 5 gives null rather than
		 * throwing.
		 */
		public Object getOutputData(int n)
		{
			if(m_data_output!=null && n==0)
				return m_data_output;
			else if(m_data_outputs!=null)
				return n>=0 && n<m_data_outputs.length?m_data_outputs[n]:null;
			else
				return null;
		}

		
		public pErrorEventHandler getErrorEventHandler()
		{
			return m_data_error_handler;
		}
		
		public void setErrorEventHandler(pErrorEventHandler p_handler)
		{
			m_data_error_handler = p_handler;
		}


		/* (non-Javadoc)
		 * @see tv.selridor.ptools.util.pHasChangeSupportHost#getChangeSupport()
		 */
		public pChangeSupportHost getChangeSupport() {
			synchronized (m_lock) {
				if (m_host_changeSupport == null) {
					m_host_changeSupport = new pChangeSupportHost() {
					};
					m_host_changeSupport.setContainer(this);
				}
			}
			return m_host_changeSupport;
		}

		public Object[] getData() {
			return m_data;
		}
		
		public Object getData(int n)
		{
			Object[] i_in = getData();
			// Returns null when no data is set or the index is out of range, instead of throwing.
			return i_in!=null && n>=0 && n<i_in.length?i_in[n]:null;
		}

		public abstract void run();

		public Object getValue(CharSequence p_key) {
			if (m_data_values != null)
				return m_data_values.get(p_key);
			else
				return null;
		}

		public void putValue(String p_key, Object p_value) {
			if (m_data_values == null)
				m_data_values = new Hashtable<String, Object>();
			m_data_values.put(p_key, p_value);
		}


		/**
		 * does nothing
		 * use getData to access data
		 * 
		 */
		public void addPropertyChangeListener(PropertyChangeListener p_listener) {
		}

		/**
		 * does nothing
		 */
		public void removePropertyChangeListener(PropertyChangeListener p_listener) {
		}

		public Set<String> getKeys() {
			// Returns the Hashtable's live key view, or a shared empty set while no value has been
			// stored.
			return (m_data_values != null ? m_data_values.keySet() : pString.STRINGS_EMPTY_SET);
		}
		
		
		
		public long getStartTime()
		{
			return m_start_time;
		}
		
		public void setStartTime(long p_time)
		{
			m_start_time = p_time;
		}

		public long getEndTime()
		{
			return m_end_time;
		}
		
		public void setEndTime(long p_time)
		{
			m_end_time = p_time;
		}



	}


	/**
	 * Vector of classes that is also used as a set of accepted types.
	 */
	public static class pClassVector extends Vector<Class<?>>
	{
		private static final long serialVersionUID = -1583796223954255974L;

		public pClassVector()
		{
			// Starts with capacity 1 and grows by one slot at a time.
			super(1,1);
			
		}
		
		/*
		 * checks whether the given class or one of its superclasses is contained
		 */
		public boolean contains(Class<?> p_class)
		{
			Class<?> i_class=p_class;
			boolean i_result=super.contains(i_class);
			while(!i_result)
			{
				i_class=i_class.getSuperclass();
				if(i_class==null)
					return false;
				i_result=super.contains(i_class);
				
			}
			return i_result;
		}
	}

	/**
	 * A generic {@link Vector}-backed list that raises events on add , update and remove
	 * 
	 */
	public static class pDefaultSimpleList<T> extends pSimpleListListenerHost implements pSwingObject
	{
		/**
		 * values() returns this vector itself, so changes made through it skip the events, the
		 * cached array and the timestamp.
		 */
		private Vector<T> m_data;
		/**
		 * Kept while the list holds exactly one element; for larger sizes getObjectList builds it
		 * on demand and cacheArray drops it after each change.
		 */
		private Object[] m_data_array;
		private long m_lastModified=System.currentTimeMillis();
		
		protected pSwingObject m_data_metadata;
			
		public pDefaultSimpleList()
		{
			this(null);
		}
		
		public pDefaultSimpleList(String p_id)
		{
			super(p_id);
			m_data=new Vector<T>();
		}

		public pDefaultSimpleList(int initCapacity)
		{
			m_data=new Vector<T>(initCapacity);
		}

		public pSwingObject getMetaData()
		{
			if(m_data_metadata==null)
				m_data_metadata=new pDefaultSwingObject();
			return m_data_metadata;
		}

		
		public void ensureCapacity(int c) {
			m_data.ensureCapacity(c);
		}
		
		public long lastModified()
		{
			return m_lastModified;
		}
		
		public void addElement(T p_value)
		{
			addElement(p_value, false);
		}
		
		/**
		 * Called after every change to the list. At size one it rewrites the existing one-element
		 * array in place, so an array already returned by getObjectList shows the new element.
		 */
		private void cacheArray()
		{
			if(m_data.size()==1)
			{
				if(m_data_array!=null && m_data_array.length==1)
					m_data_array[0]=m_data.firstElement();
				else
					m_data_array = new Object[] { m_data.firstElement() };
			}
			else
				m_data_array=null;
		}

		@SuppressWarnings("unchecked")
		public void addElement(T p_value, boolean p_loading)
		{
			m_data.addElement(p_value);
			cacheArray();

			if (!p_loading)
			{
				fireObjectAddedEvent(p_value);
				updated();
			}

		}

		
		public void insertElementAt(T p_value, int p_pos)
		{
			m_data.insertElementAt(p_value, p_pos);
			cacheArray();

			fireObjectAddedEvent(p_value);
			updated();
		}

		public int indexOf(T p_value)
		{
			return m_data.indexOf(p_value);
		}

		public T elementAt(int p_index)
		{
			return m_data.elementAt(p_index);
		}

		public T firstElement()
		{
			return m_data.firstElement();
		}

		public T lastElement()
		{
			return m_data.lastElement();
		}

		@SuppressWarnings("unchecked")
		public void updateElement(T p_value)
		{
			if (contains(p_value))
			{
				fireUpdatedEvent(p_value);
			}
		}

		@SuppressWarnings("unchecked")
		public boolean removeElement(T p_value)
		{
			boolean i_result = m_data.removeElement(p_value);
			if (i_result)
			{
				cacheArray();
			
				fireObjectRemovedEvent(p_value);
				updated();
			}
			return i_result;
		}

		@SuppressWarnings("unchecked")
		public void removeElementAt(int p_index)
		{
			// The element is read before removal so it can be sent with the event; a bad index
			// throws before anything changes.
			T i_value = m_data.elementAt(p_index);
			m_data.removeElementAt(p_index);
			cacheArray();
			fireObjectRemovedEvent(i_value);
			updated();
		}

		@SuppressWarnings("unchecked")
		public void clear()
		{
			// The cleared event fires even when the list was already empty.
			m_data.clear();
			cacheArray();
			fireClearedEvent();
			updated();
		}

		public boolean contains(T p_value)
		{
			return m_data.contains(p_value);
		}

		public Collection<T> values()
		{
			return m_data;
		}

		/**
		 * Size 0 gives a shared empty array, size 1 the cached array, and larger sizes an array
		 * built once and reused until the next change. Writing into the returned array changes
		 * what later callers receive.
		 */
		public Object[] getObjectList()
		{
			switch (m_data.size())
			{
			case 0:
				return pObject.OBJECTS_EMPTY_ARRAY;
			case 1:
				return this.m_data_array;
			default:
				final Object[] i_array;
				if(this.m_data_array!=null)
				{
					i_array= this.m_data_array;
				}
				else
				{
					this.m_data_array = i_array =  m_data.toArray(pObject.OBJECTS_EMPTY_ARRAY);
				}
				return i_array;
			}
		
		}
		
		public Object[] toArray()
		{
			// The runtime type is Object[], whatever T is, so it is declared as such.
			return m_data.toArray();
		}

		
		/**
		 * Returns the shared empty list for 0 elements and an immutable singleton for 1, so the
		 * comparator only affects larger lists; for those a new ArrayList is returned.
		 */
		public List<Object> getObjectList(Comparator p_comparator)
		{
			switch (m_data.size())
			{
			case 0:
			{
				return pObject.OBJECT_EMPTY_LIST;
			}
			case 1:
			{
				return Collections.singletonList((Object)m_data.get(0));
			}
			default:
			{
				if (p_comparator != null)
				{
					final List<Object> i_sorted = new ArrayList<Object>(m_data);
					Collections.sort(i_sorted, p_comparator);
					return i_sorted;
				}
				else
				{
					return new ArrayList<Object>(m_data);
				}
			}
			}
		}
		


		public int size()
		{
			return m_data.size();
		}

		/**
		 * shuffle, sort and setElementAt refresh the cache but fire no event and leave
		 * lastModified unchanged.
		 */
		public void shuffle()
		{
			Collections.shuffle(m_data);
			cacheArray();
		}
		
		public void sort(Comparator<? super T> c)
		{
			Collections.sort(m_data, c);
			cacheArray();
		}

		public void setElementAt(T value, int p_pos)
		{
			m_data.setElementAt(value, p_pos);
			cacheArray();
		}
		
		
		
		
		public Object getValue(CharSequence p_key)
		{
			return getMetaData().getValue(p_key);
		}
		
	
		public void putValue(String p_key, Object p_value)
		{
			getMetaData().putValue(p_key,p_value);
		}

		
		protected void updated()
		{
			m_lastModified=System.currentTimeMillis();
		}

	}

	/**
	 * A generic hashtable-backed list that raises events on add, update and remove, optionally keeps an ordered value list sorted by a {@link Comparator}
	 */
	public static class pDefaultHashtableSimpleList<K,V> extends pSimpleListListenerHost implements pSwingObject,pHasLastModified
	{
		/**
		 * Hashtable rejects null keys and values, so put and remove with null throw
		 * NullPointerException.
		 */
		private Hashtable<K, V> m_data;
		private long m_data_last_modified=System.currentTimeMillis();
		/**
		 * Read-only blocks put, remove, clear and putValue, but putFast and the protected Impl
		 * methods skip this check.
		 */
		private boolean m_data_readonly=false;
		private pDefaultSwingObject m_data_metadata;
		private boolean m_contains_duplicates=false;
		private Comparator m_sorter;
		/**
		 * Sorted copy of the values, kept only while a comparator is set.
		 */
		private Vector<V> m_values_sorted;
		
		public pDefaultHashtableSimpleList()
		{
			this(false);
		}
		
		public pDefaultHashtableSimpleList(int initialCapacity)
		{
			m_data=new Hashtable<K, V>(initialCapacity);
		}
		
		public pDefaultHashtableSimpleList(boolean p_readonly)
		{
			m_data_readonly=p_readonly;
			m_data=new Hashtable<K, V>();
		}
		
		/**
		 * A non-null comparator builds the sorted copy if needed and re-sorts it; null drops the
		 * copy, so getObjectList goes back to hashtable order.
		 */
		public void setComparator(Comparator p_sorter)
		{
			m_sorter = p_sorter;
			if(m_sorter!=null)
			{
				if(m_values_sorted==null)
				{
					if(m_data!=null)
						m_values_sorted=new Vector<V>(m_data.values());
					else
						m_values_sorted=new Vector<V>();
				}
				
				Collections.sort(m_values_sorted, m_sorter);
			}
			else
				m_values_sorted=null;

			
		}
		
		/*
		 * gets whether this list collection may contain multiple entries with the same primary key
		 */
		public boolean containsDuplicates()
		{
			return m_contains_duplicates;
		}

		/*
		 * sets whether this list collection  may contain multiple entries with the same primary key
		 */
		public void containsDuplicates(boolean p_set)
		{
			m_contains_duplicates = p_set;
		}

		public pDefaultSwingObject getMetaData()
		{
			if(m_data_metadata==null)
				m_data_metadata=new pDefaultSwingObject();
			return m_data_metadata;
		}
		
		public boolean isReadOnly()
		{
			return m_data_readonly;
		}

		public long lastModified()
		{
			return m_data_last_modified;
		}

		public V get(K p_key)
		{
			return m_data.get(p_key);
		}
		
		/**
		 * Updates the map and the sorted copy without a read-only check, event or timestamp. If
		 * key k maps "b" with sorted values [a,b,c], putFast(k,"d") removes b, adds d and re-sorts
		 * the whole vector to [a,c,d].
		 */
		public void putFast(K p_key,V p_value)
		{
			final boolean i_contains=m_data.containsKey(p_key);
			
			final V i_old=m_data.put(p_key, p_value);
			
			if(m_values_sorted!=null)
			{
				if(i_contains)
					m_values_sorted.remove(i_old);
				m_values_sorted.add(p_value);
				Collections.sort(m_values_sorted, m_sorter);
			}
		}
	
		public void put(K p_key,V p_value)
		{
			if(isReadOnly())
				return;
			putImpl(p_key, p_value);
		}
		
		/**
		 * The added event fires even when an existing key's value is being replaced.
		 */
		protected void putImpl(K p_key,V p_value)
		{
			putFast(p_key, p_value);
			
			fireObjectAddedEvent(p_value);
			
			updated();
		}
		
		public V remove(K p_key)
		{
			if(isReadOnly())
				return null;
			return removeImpl(p_key);
		}
		
		/**
		 * The event and timestamp happen only when the key was present; the sorted copy loses the
		 * first value equal to the removed one.
		 */
		protected V removeImpl(K p_key)
		{
			final V i_value=m_data.remove(p_key);
			
			if(m_values_sorted!=null)
			{
				m_values_sorted.remove(i_value);
			}
			
			if(i_value!=null)
			{
				fireObjectRemovedEvent(i_value);
				
				updated();
			}
			
			return i_value;
		}
			
		public void clear()
		{
			if(isReadOnly())
				return;
			clearImpl();
			
		}
		
		protected void clearImpl()
		{
			m_data.clear();
			
			if(m_values_sorted!=null)
			{
				m_values_sorted.clear();
			}
			
			fireClearedEvent();
			
			updated();
		}

		public Set<K> keySet()
		{
			return m_data.keySet();
		}
	
		public Collection<V> values()
		{
			return m_data.values();
		}
		
		/**
		 * Builds a new array on each call, in comparator order when a sorter is set, otherwise in
		 * the hashtable's unspecified order.
		 */
		public Object[] getObjectList()
		{
			if(m_values_sorted!=null)
			{
				return m_values_sorted.toArray(pObject.OBJECTS_EMPTY_ARRAY);
			}
			else
				return m_data.values().toArray(pObject.OBJECTS_EMPTY_ARRAY);
		}
		
		/**
		 * Ignores the stored sorter and sorts a fresh copy with the given comparator.
		 */
		public List<Object> getObjectList(Comparator p_comparator)
		{
			if(p_comparator!=null)
			{
				final List<Object> i_sorted = new ArrayList<Object>(m_data.values());
				
				Collections.sort(i_sorted, p_comparator);
				
				return i_sorted;
			}
			else
				return new ArrayList<Object>(m_data.values());
		}


		public int size()
		{
			return m_data.size();
		}
		
		public boolean containsKey(K key)
		{
			return m_data.containsKey(key);
		}
		
		public boolean containsValue(V value)
		{
			return m_data.containsValue(value);
		}

		public Object getValue(CharSequence p_key)
		{
			return getMetaData().getValue(p_key);
		}

		public void putValue(String p_key, Object p_value)
		{
			if(isReadOnly())
				return;
			getMetaData().putValue(p_key, p_value);
		}

		
		/**
		 * containsValue scans every value. The sorted copy is not re-sorted, so a changed value
		 * keeps its old position until the next put or setComparator.
		 */
		public void updated(V p_value)
		{
			if(p_value==null)
				return;
			if(!containsValue(p_value))
				return;

			fireUpdatedEvent(p_value);
		}
		
		
		/**
		 * Only stamps the time; putImpl, removeImpl and clearImpl call it after their events.
		 */
		public void updated()
		{
			m_data_last_modified=System.currentTimeMillis();
		}


	}
	
}
