package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.concurrent.util.pManagedThreadPoolExecutor;
import tv.selridor.fwrk.concurrent.util.pPriorityBlockingQueue;
import tv.selridor.fwrk.concurrent.util.pSequencedThreadPoolExecutor;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	private static String[] MNAME_CANNOTCHANGE_FILTER = new String[] { "metadata.copyright", "metadata.purchase.account", "metadata.purchase.account.type", "metadata.purchase.country", "metadata.purchase.date" };
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");
	pHandler_Update m_handler_update = new pHandler_Update();

	private class pHandler_SetMetadata {

		private Map<String, Object> getFilteredValues(final Map<String, Object> p_values) {
			for (final String i_key : MNAME_CANNOTCHANGE_FILTER) {
				if (p_values.containsKey(i_key)) {
					if (p_values.size() == 1) {
						return null;
					}
					final HashMap<String, Object> i_values = new HashMap<>(p_values.size());
					for (final String i_skey : p_values.keySet()) {
						if (pString.equalsIgnoreCase(i_skey, MNAME_CANNOTCHANGE_FILTER) || i_skey.startsWith("metadata.library.")) {
							continue;
						}
						i_values.put(i_skey, p_values.get(i_skey));
					}
					return i_values;
				}
			}
			// This pass runs only when no protected key was present. It copies the map only if
			// some key has the "metadata.library." prefix.
			for (final String i_skey : p_values.keySet()) {
				if (i_skey.startsWith("metadata.library.")) {
					final HashMap<String, Object> i_values = new HashMap<>(p_values.size());
					for (final String i_key : p_values.keySet()) {
						if (i_key.startsWith("metadata.library.")) {
							continue;
						}
						i_values.put(i_key, p_values.get(i_key));
					}
					return i_values;
				}
			}
			return p_values;
		}

		public pMediaLibrary_FutureTask changeMetadata(final String p_username, final Object m_target, Map<String, Object> p_values, final File p_rename, final boolean p_replace, final boolean p_addvalues) {
			if (m_target == null) {
				return null;
			}
			m_handler_update.checkParameters(m_target);
			if ((p_values == null) || (p_values.size() < 1)) {
				return null;
			}
			p_values = getFilteredValues(p_values);
			// Filtering can leave an empty map, as with {"metadata.library.x": 1}. It can also
			// give null, so both are checked again.
			if ((p_values == null) || (p_values.size() < 1)) {
				return null;
			}
			// The RUNNING check and the queuing happen under one monitor, so a task is queued only
			// after the assertion passes.
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				final pRunnable_SetMetadata i_runnable = new pRunnable_SetMetadata(p_username, m_target, p_values, p_rename, p_replace, p_addvalues);
				return m_handler_threads.start(i_runnable, 0);
			}
		}

		public pMediaLibrary_FutureTask changeMetadata(final String p_username, final Object[] m_targets, Map<String, Object> p_values, final File p_rename, final boolean p_replace, final boolean p_addvalues) {
			if (m_targets == null) {
				return null;
			}
			m_handler_update.checkParameters(m_targets);
			if ((p_values == null) || (p_values.size() < 1)) {
				return null;
			}
			p_values = getFilteredValues(p_values);
			if ((p_values == null) || (p_values.size() < 1)) {
				return null;
			}
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				final pRunnable_SetMetadata_Multiple i_runnable = new pRunnable_SetMetadata_Multiple(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
				return m_handler_threads.start(i_runnable, 0);
			}
		}

		public pMediaLibrary_FutureTask addValueToMetadata(final Object[] m_targets, final pMediaUtil.METADATA_TYPE p_type, final Object[] p_values) {
			if (m_targets == null) {
				return null;
			}
			m_handler_update.checkParameters(m_targets);
			if ((p_values == null) || (p_values.length < 1)) {
				return null;
			}
			// Some null entries are passed on unchanged. The call is dropped only when every value
			// is null.
			int i_null = 0;
			for (final Object i_value : p_values) {
				if (i_value == null) {
					i_null++;
				}
			}
			if (p_values.length == i_null) {
				return null;
			}
			// A type whose ID matches a protected name is refused. The call to getID means p_type
			// must not be null.
			if (pString.equals(p_type.getID(), MNAME_CANNOTCHANGE_FILTER)) {
				return null;
			}
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				final pRunnable_AddValueToMetadata i_runnable = new pRunnable_AddValueToMetadata(m_targets, p_type, p_values);
				return m_handler_threads.start(i_runnable, 0);
			}
		}

		public pMediaLibrary_FutureTask removeValueFromMetadata(final Object[] m_targets, final pMediaUtil.METADATA_TYPE p_type, final Object[] p_values) {
			if (m_targets == null) {
				return null;
			}
			m_handler_update.checkParameters(m_targets);
			if ((p_values == null) || (p_values.length < 1)) {
				return null;
			}
			int i_null = 0;
			for (final Object i_value : p_values) {
				if (i_value == null) {
					i_null++;
				}
			}
			if (p_values.length == i_null) {
				return null;
			}
			if (pString.equals(p_type.getID(), MNAME_CANNOTCHANGE_FILTER)) {
				return null;
			}
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				final pRunnable_RemoveValueFromMetadata i_runnable = new pRunnable_RemoveValueFromMetadata(m_targets, p_type, p_values);
				return m_handler_threads.start(i_runnable, 0);
			}
		}

	}

	class pHandler_Update {

		private pHandler_Update() {
		}

	}

	static class pHandler_Threads implements pObject.pCanDispose, pString.pHasJSONString {

		private static int MAX_THREAD_LEVEL = 3;

		/**
		 * This wraps each queued task. Construction opens the library for this wrapper and
		 * dispose() closes it, so every wrapper must be disposed exactly once.
		 */
		static class pHandler_Threads_Runnable extends pSwingUtil.pRunnable {

			pMediaLibrary m_library;
			private pSwingUtil.pRunnable m_runnable;
			pMediaLibrary_FutureTask m_data_task;

			public pHandler_Threads_Runnable(final pMediaLibrary p_library, final ThreadGroup p_group, final pSwingUtil.pRunnable p_runnable) {
				super(UUID.randomUUID().toString(), null);
				this.m_library = p_library;
				this.m_runnable = p_runnable;
				setTitle(p_runnable.getTitle());
				this.getChangeSupport().forwardChanges("notify.status", p_library);
				// A failure to open is only traced. The wrapper is still built and can be queued.
				try {
					openLibrary(this.m_library.getFolder(), this, true);
				}
				catch (final Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibrary", "Failed to open library for task: ", this.toString(), ex);
					}
				}
			}

			public void dispose() {
				closeLibrary(this.m_library, this);
				this.getChangeSupport().stopForwardChanges("notify.status", this.m_library);
				// After this, getValue returns null and putValue does nothing.
				this.m_runnable = null;
				pFramework.getDefaultInstance().getDefaultTimer().schedule(new TimerTask() {
					@Override
					public void run() {
						this.cancel();
					}
				}, new Date(System.currentTimeMillis() + (5 * 60 * 1000)));
			}

			public void setFutureTask(final pMediaLibrary_FutureTask p_task) {
				this.m_data_task = p_task;
			}

			@Override
			public final void run() {
				try {
					if (pStaticTraceImpl.isInfoEnabled()) {
						pStaticTraceImpl.info("MediaLibrary", "Locking library for task: ", this.getTitle());
					}
					if (pStaticTraceImpl.isDebugEnabled()) {
						pStaticTraceImpl.debug("MediaLibrary", "Running task: " + this.m_runnable.getID(), "... ", (this.m_runnable instanceof pHasSequencingID) ? ((pHasSequencingID) this.m_runnable).getSequencingID() : null);
					}
					// The end time is set only when the task returns normally. dispose() still
					// runs from the finally block either way.
					this.m_runnable.setStartTime(System.currentTimeMillis());
					this.m_runnable.run();
					this.m_runnable.setEndTime(System.currentTimeMillis());
					if (pStaticTraceImpl.isDebugEnabled()) {
						pStaticTraceImpl.debug("MediaLibrary", "Running task: " + this.m_runnable.getID(), "... ", (this.m_runnable instanceof pHasSequencingID) ? ((pHasSequencingID) this.m_runnable).getSequencingID() : null, "Done.");
					}
				}
				finally {
					this.dispose();
				}
			}

			@Override
			public String toString() {
				return this.getTitle();
			}

			public Object getValue(final String p_key) {
				return (this.m_runnable != null) ? this.m_runnable.getValue(p_key) : null;
			}

			@Override
			public void putValue(final String p_key, final Object p_value) {
				if (this.m_runnable != null) {
					this.m_runnable.putValue(p_key, p_value);
				}
			}

		}

		private Object m_data_lock = new Object();
		private pSimpleListUnion m_list_tasks;
		private ThreadFactory m_factory_threads = new pThreadFactory(this.getThreadGroup(), "Media Library ", true);
		private ThreadFactory[] m_factory_old;
		private pSequencedThreadPoolExecutor[] m_executor;
		private ThreadGroup m_threads;
		private pMediaLibrary m_library;

		public pHandler_Threads(final pMediaLibrary p_library) {
			this.m_library = p_library;
		}

		/**
		 * The task list is kept while any executor queue still holds waiting entries.
		 */
		private void close() {
			synchronized (this.m_data_lock) {
				// 1. If the executor queue contains threads that are waiting then ignore, do not dispose.
				boolean i_busy = false;
				if (this.m_executor != null) {
					for (final pSequencedThreadPoolExecutor i_executor : this.m_executor) {
						if (i_executor != null) {
							if (i_executor.getQueue().size() > 0) {
								i_busy = true;
								break;
							}
						}
					}
				}
				// 2. If there are no threads on the library executor queue then dispose the task list.
				if (!i_busy && (this.m_list_tasks != null)) {
					this.m_list_tasks.close();
				}
			}
		}

        @Override
        public void dispose() {
            if (m_executor != null) {
                for (int i = 0; i < m_executor.length; i++) {
                    pManagedThreadPoolExecutor i_executor = m_executor[i];
                    if (i_executor != null) {
                        // The factory saved in getExecutor is restored before dispose. Clearing
                        // the arrays lets a later getExecutor build fresh executors.
                        i_executor.shutdown();
                        i_executor.setThreadFactory(m_factory_old[i]);
                        i_executor.dispose();
                    }
                }
                m_executor = null;
                m_factory_old = null;
            }
            if (m_factory_threads != null) {
                m_factory_threads = null;
            }
        }

		/**
		 * The list is built once and then reused. Each level adds the all-list of the executor
		 * that getExecutor returns for it.
		 */
		public pSimpleList getTaskList() {
			synchronized (this.m_data_lock) {
				if (this.m_list_tasks == null) {
					this.m_list_tasks = new pSimpleListUnion();
					for (int i = 0; i <= MAX_THREAD_LEVEL; i++) {
						this.m_list_tasks.getLists().addElement(this.getExecutor(i).getAllList());
					}
				}
				return m_list_tasks;
			}
		}

		public ThreadGroup getThreadGroup() {
			synchronized (this.m_data_lock) {
				if (this.m_threads == null) {
					this.m_threads = new ThreadGroup("Media Library");
				}
				return this.m_threads;
			}
		}

		/**
		 * The level is clamped to 0..MAX_THREAD_LEVEL and then overridden to 0. Both arrays have
		 * MAX_THREAD_LEVEL + 1 = 4 slots.
		 */
		private pSequencedThreadPoolExecutor getExecutor(int n) {
			if (n < 0) {
				n = 0;
			}
			if (n > MAX_THREAD_LEVEL) {
				n = MAX_THREAD_LEVEL;
			}
			n = 0; // all tasks run on the first executor
			synchronized (this.m_data_lock) {
				if (this.m_executor == null) {
					this.m_executor = new pSequencedThreadPoolExecutor[MAX_THREAD_LEVEL + 1];
				}
				if (this.m_factory_old == null) {
					this.m_factory_old = new ThreadFactory[MAX_THREAD_LEVEL + 1];
				}
				if (this.m_executor[n] == null) {
					// The pool has 2 core and 2 maximum threads, a 10000 ms keep-alive and a
					// priority queue.
					this.m_executor[n] = new pSequencedThreadPoolExecutor(UUID.randomUUID().toString(), 2, 2, 10000, TimeUnit.MILLISECONDS, new pPriorityBlockingQueue());
					// The executor's own factory is kept so dispose() can put it back before
					// disposing.
					this.m_factory_old[n] = this.m_executor[n].getThreadFactory();
					this.m_executor[n].setThreadFactory(this.m_factory_threads);
				}
				return this.m_executor[n];
			}
		}

		/**
		 * Tasks started this way get priority 0.
		 */
		public pMediaLibrary_FutureTask start(final pSwingUtil.pRunnable p_runnable, final int n) {
			return this.start(p_runnable, n, 0);
		}

		public pMediaLibrary_FutureTask start(final pSwingUtil.pRunnable p_runnable, final int n, final int p_priority) {
			// The wrapper opens the library here, before the duplicate check. That is why a
			// rejected duplicate must be disposed below.
			final pHandler_Threads_Runnable i_runnable = new pHandler_Threads_Runnable(this.m_library, this.getThreadGroup(), p_runnable);
			final pMediaLibrary_FutureTask i_task = new pMediaLibrary_FutureTask(i_runnable);
			i_task.setPriority(p_priority);
			i_runnable.setFutureTask(i_task);
			synchronized (this.m_data_lock) {
				if (this.m_executor != null) {
					for (final pSequencedThreadPoolExecutor i_executor : this.m_executor) {
						// A task ID already present in any executor is not queued again. The
						// caller gets null.
						if ((i_executor != null) && i_executor.contains(i_task.getTaskID())) {
							i_runnable.dispose();
							return null;
						}
					}
				}
				// The task ID is passed along with the task so that contains() can find it later.
				this.getExecutor(n).execute(i_task, i_task.getTaskID());
				return i_task;
			}
		}

		public void remove(final pSwingUtil.pRunnable p_runnable) {
		}

		public void clear() {
			this.m_library = null;
		}

		@Override
		public String toJSONString() {
			final pJSONObjectBuilder i_result = new pJSONObjectBuilder();
			this.append(i_result);
			return i_result.toJSONString();
		}

		@Override
		public void append(final pJSONObjectBuilder p_builder) {
			p_builder.addArray("threads");
			synchronized (this.m_data_lock) {
				// Threads are listed only while the task list has not been built. Otherwise the
				// "threads" array is written empty.
				if (this.m_list_tasks == null) {
					// Only executor 0 is read, which matches getExecutor sending every level
					// there.
					for (int i = 0; i <= 0; i++) {
						final pManagedThreadPoolExecutor i_executor = this.getExecutor(i);
						for (final Object i_obj : i_executor.getAllList().getObjectList()) {
							// The executor's DO_NOTHING marker is not a task and is skipped.
							if (i_obj == pSequencedThreadPoolExecutor.DO_NOTHING) {
								continue;
							}
							if (i_obj instanceof pString.pHasJSONString) {
								p_builder.addArrayJSONValue(((pString.pHasJSONString) i_obj).toJSONString());
							} else if (i_obj instanceof pMediaLibrary_FutureTask) {
								p_builder.addArrayObject();
								final Runnable i_run = ((pMediaLibrary_FutureTask) i_obj).getRunnable();
								if (i_run instanceof pHasID) {
									p_builder.addMember("id", ((pHasID) i_run).getID());
								}
								if (i_run instanceof pHasTitle) {
									p_builder.addMember("title", ((pHasTitle) i_run).getTitle());
								}
								// A task counts as started or ended only when its time is above 0.
								// Its times are passed unscaled.
								if (i_executor.isExecuted((Runnable) i_obj)) {
									p_builder.addMember("executed", true);
								}
								if (i_run instanceof pHasStartTime) {
									final long i_start = ((pHasStartTime) i_run).getStartTime();
									if (i_start > 0) {
										p_builder.addDateMember("started", i_start);
									}
								}
								if (i_run instanceof pHasEndTime) {
									final long i_end = ((pHasEndTime) i_run).getEndTime();
									if (i_end > 0) {
										p_builder.addDateMember("ended", i_end);
									}
								}
								if (i_run instanceof pSwingUtil.pRunnable) {
									// "notify.status" reaches the inner runnable through the
									// forwarding set up in the wrapper constructor.
									final Object i_status = ((pSwingUtil.pRunnable) i_run).getValue("notify.status");
									if (i_status != null) {
										p_builder.addMember("status", i_status.toString());
									}
								}
								p_builder.closeObject();
							} else {
								p_builder.addArrayObject();
								if (i_obj instanceof pHasTitle) {
									p_builder.addMember("title", ((pHasTitle) i_obj).getTitle());
								}
								if (i_executor.isExecuted((Runnable) i_obj)) {
									p_builder.addMember("executed", true);
								}
								// These times are divided by 1,000,000 before being written as
								// dates. For example, 3,000,000,000 becomes 3,000.
								if (i_obj instanceof pHasStartTime) {
									final long i_start = ((pHasStartTime) i_obj).getStartTime();
									if (i_start > 0) {
										p_builder.addDateMember("started", i_start / 1000000);
									}
								}
								if (i_obj instanceof pHasEndTime) {
									final long i_end = ((pHasEndTime) i_obj).getEndTime();
									if (i_end > 0) {
										p_builder.addDateMember("ended", i_end / 1000000);
									}
								}
								if (i_obj instanceof pHasValues) {
									final Object i_status = ((pHasValues) i_obj).getValue("notify.status");
									if (i_status != null) {
										p_builder.addMember("status", i_status.toString());
									}
								}
								p_builder.closeObject();
							}
						}
					}
				}
			}
			p_builder.closeArray();
			p_builder.addMember("paused", this.paused());
		}

		public void pause() {
			if (this.m_executor == null) {
				return;
			}
			for (int i = 0; i < this.m_executor.length; i++) {
				final pSequencedThreadPoolExecutor i_executor = this.m_executor[i];
				if (i_executor != null) {
					i_executor.pause();
				}
			}
		}

		/**
		 * The result reflects only the first non-null executor.
		 */
		public boolean paused() {
			if (this.m_executor == null) {
				return false;
			}
			for (int i = 0; i < this.m_executor.length; i++) {
				final pSequencedThreadPoolExecutor i_executor = this.m_executor[i];
				if (i_executor != null) {
					return i_executor.paused();
				}
			}
			return false;
		}

		public void resume() {
			if (this.m_executor == null) {
				return;
			}
			for (int i = 0; i < this.m_executor.length; i++) {
				final pSequencedThreadPoolExecutor i_executor = this.m_executor[i];
				if (i_executor != null) {
					i_executor.resume();
				}
			}
		}

		public void purge() {
			if (this.m_executor == null) {
				return;
			}
			for (int i = 0; i < this.m_executor.length; i++) {
				final pSequencedThreadPoolExecutor i_executor = this.m_executor[i];
				if (i_executor != null) {
					// The executor is paused so waiting entries cannot start while they are
					// removed. It is resumed only if it was running before.
					final boolean i_paused = i_executor.paused();
					i_executor.pause();
					for (final Object i_obj : i_executor.getWaitingList().getObjectList()) {
						i_executor.remove((Runnable) i_obj);
					}
					if (!i_paused) {
						i_executor.resume();
					}
				}
			}
		}

	}

}
