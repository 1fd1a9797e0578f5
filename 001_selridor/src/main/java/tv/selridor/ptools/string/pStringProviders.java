/*
 * Keeps named registries that turn objects into display strings by asking formatters registered
 * per class. getDefaultInstance lazily builds each named main provider in a shared static map and
 * chains it to a parent, so objects it cannot format fall through to the parent's formatters. The
 * static block seeds the "default" and "tooltip" entries and registers List, URL and URI
 * formatters on "default". A lookup tries formatters for the exact class, then its directly
 * implemented interfaces, then each superclass in turn, then unwraps containers, asks the parent
 * and finally may use Object.toString. Formatters join a registry through register or
 * addStringProvider, and each add or remove fires a "swing.notify.repaint" change.
 */
package tv.selridor.ptools.string;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.data.pClassHashMap;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.io.pUnsupportedEncodingException;
import tv.selridor.ptools.lang.util.pStringBuilderUtil2;
import tv.selridor.ptools.net.pURISyntaxException;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pObjectContainer;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.ptools.util.pURLUtil;

public class pStringProviders
{
	////////////////////////////////////////////////////////////////
	// inner classes
	public interface pStringProvider <T>
	{
		/** get string */
		public String toString ( pMainStringProvider<Object> p_parent, T p_object );
	}

	/**
	 * A registry of formatters keyed by class that also formats objects itself;
	 * pDefaultMainStringProvider passes itself as the parent argument, so formatters can format
	 * nested values through it.
	 */
	public interface pMainStringProvider < T > extends pStringProvider<T>, pHasChangeSupport, pHasID
	{
		public void addStringProvider ( Class<?> p_class, pStringProvider<?> p_provider );

		public void removeStringProvider ( Class<?> p_class, pStringProvider<?> p_provider );

		public Map<Class<?>, ?> getStringProviders ( ) throws CloneNotSupportedException;

		public String toString ( T p_object );

		/**
		 * Returns p_default in place of a null result.
		 */
		public String toString ( T p_object, String p_default );

		/**
		 * Get this object string/s including all the parent ones
		 */
		public List<String> toStrings ( T p_object );

	}

	public interface pHasStringProvider
	{
		public static final String PNAME_NOTIFY_STRING_PROVIDER = "swing.stringProvider";

		public pMainStringProvider<Object> getStringProvider ( );

		public void setStringProvider ( pMainStringProvider<Object> p_main_provider );
	}

	/**
	 * Base for formatters tied to one input class. register adds the formatter to the main
	 * provider named by the parent id, which is created on demand with no parent and no
	 * Object.toString fallback. The flag keeps repeated register or unregister calls from adding
	 * or removing it twice.
	 */
	public abstract static class pDefaultStringProvider<T> implements pStringProvider<T>, pCanRegister
	{
		private final String m_parent_id;
		private final Class<T> m_class;
		private boolean m_flag_registered = false;

		public pDefaultStringProvider ( Class<T> p_class )
		{
			this("default", p_class);
		}

		public pDefaultStringProvider ( String p_parent_id, Class<T> p_class )
		{
			m_parent_id = p_parent_id;
			m_class = p_class;
		}

		public String getParentID ( )
		{
			return m_parent_id;
		}

		public Class<T> getInputClass ( )
		{
			return m_class;
		}

		@Override
		public synchronized void register ( )
		{
			if (!m_flag_registered) {
				pStringProviders.getDefaultInstance(m_parent_id, false).addStringProvider(m_class, this);
				m_flag_registered = true;
			}
		}

		@Override
		public synchronized void unregister ( )
		{
			if (m_flag_registered) {
				pStringProviders.getDefaultInstance(m_parent_id, false).removeStringProvider(m_class, this);
				m_flag_registered = false;
			}
		}

		public synchronized boolean isRegistered ( )
		{
			return m_flag_registered;
		}

		@Override
		public abstract String toString ( pMainStringProvider<Object> p_parent, T p_object );

		/**
		 * Formats p_object directly, outside any registry, when its runtime class is the input
		 * class or a subtype; other objects give null. The parent passed is null, so subclasses
		 * that use the parent argument see null here.
		 */
		public String test ( Object p_object )
		{
			if (getInputClass( ).isAssignableFrom(p_object.getClass( ))) {
				return toString(null, (T) p_object);
			}

			return null;
		}

	}

	/**
	 * Formatter that calls a public no-argument method of the input class, looked up by name at
	 * construction, and uses that method's result as the string.
	 */
	public static class pDefaultStringProvider_Method<T> implements pStringProvider<T>, pCanRegister
	{
		private final String m_parent_id;
		private final Class<T> m_class;
		private boolean m_flag_registered = false;
		private Method m_method;

		public pDefaultStringProvider_Method ( String p_parent_id, Class<T> p_class, String p_method )
		{
			m_parent_id = p_parent_id;
			m_class = p_class;

			try {
				// If the method cannot be found, the error is logged and m_method stays null, so
				// each later toString call ends in the catch and returns null.
				m_method = p_class.getMethod(p_method, null);
			} catch (final SecurityException ex) {
				if (pStaticTraceImpl.isErrorEnabled( )) pStaticTraceImpl.error("Provider: Failed to get method: " + p_method, ex);
			} catch (final NoSuchMethodException ex) {
				if (pStaticTraceImpl.isErrorEnabled( )) pStaticTraceImpl.error("Provider: Failed to get method: " + p_method, ex);
			}
		}

		public String getParentID ( )
		{
			return m_parent_id;
		}

		@Override
		public void register ( )
		{
			if (!m_flag_registered) {
				pStringProviders.getDefaultInstance(m_parent_id, false).addStringProvider(m_class, this);
				m_flag_registered = true;
			}
		}

		@Override
		public void unregister ( )
		{
			if (m_flag_registered) {
				pStringProviders.getDefaultInstance(m_parent_id, false).removeStringProvider(m_class, this);
				m_flag_registered = false;
			}
		}

		public boolean isRegistered ( )
		{
			return m_flag_registered;
		}

		@Override
		public String toString ( pMainStringProvider<Object> p_parent, T p_object )
		{
			try {
				// Any failure, including an exception thrown by the invoked method, is logged and
				// yields null, so the main provider goes on to its next formatter.
				return pString.valueOf(m_method.invoke(p_object, null), null);
			} catch (final Throwable th) {
				if (pStaticTraceImpl.isErrorEnabled( )) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to execute method: " + m_method + ": " + p_object, th);
				}
			}

			return null;
		}

	}

	/**
	 * Main provider backed by a class-keyed map of formatter lists, guarded by m_data_lock. Lists
	 * are handed to readers and iterated outside the lock, so once any reader has fetched a list,
	 * writers copy a list before changing it.
	 */
	public static class pDefaultMainStringProvider extends pChangeSupportHost implements pMainStringProvider<Object>
	{
		/**
		 * Each list is ordered newest first, and the first formatter that returns non-null wins.
		 */
		private pClassHashMap<ArrayList<pStringProvider<?>>> m_providers = new pClassHashMap<ArrayList<pStringProvider<?>>>( );

		/** true, if the values from this map are read */
		private boolean m_flag_read = false;

		/**
		 * Forwards "swing.notify.repaint" changes of registered formatters as changes of this
		 * provider.
		 */
		private PropertyChangeListener m_listener_properties = new pDefaultMainStringProviderListener(this);

		/**
		 * Asked when no formatter of this registry answers; null for a root registry.
		 */
		private final pMainStringProvider<Object> m_parent;

		/**
		 * Whether a root registry falls back to Object.toString; with a parent, the fallback is
		 * the parent's answer instead.
		 */
		private boolean m_useToString = true;

		private ReentrantReadWriteLock m_data_lock = new ReentrantReadWriteLock( );

		public pDefaultMainStringProvider( String p_id, pMainStringProvider<Object> p_parent )
		{
			this(p_id, p_parent, true);
		}

		public pDefaultMainStringProvider( String p_id, pMainStringProvider<Object> p_parent, boolean p_useToString )
		{
			super(p_id);
			m_parent = p_parent;

			m_useToString = p_useToString;
		}

		@Override
		public void addStringProvider ( Class<?> p_class, pStringProvider<?> p_provider )
		{
			if (p_class == null) return;
			if (p_provider == null) return;

			m_data_lock.writeLock( ).lock( );
			try {
				// The first formatter for a class gets a fresh one-slot list; later ones are
				// inserted at index 0, so the most recently added formatter is asked first. A
				// formatter already in the list is ignored.
				ArrayList<pStringProvider<?>> i_providers = m_providers.get(p_class, false);
				if (i_providers == null) {
					m_providers.put(p_class, i_providers = new ArrayList<pStringProvider<?>>(1));
					i_providers.add(p_provider);

					if (p_provider instanceof pHasChangeSupport) {
						((pHasChangeSupport) p_provider).addPropertyChangeListener("swing.notify.repaint", m_listener_properties);
					}
				} else if (!i_providers.contains(p_provider)) {
					if (m_flag_read) {// list may be in use by readers, so modify a copy
						i_providers = (ArrayList<pStringProvider<?>>) i_providers.clone( );
						m_providers.put(p_class, i_providers);
					}
					i_providers.add(0, p_provider);

					if (p_provider instanceof pHasChangeSupport) {
						((pHasChangeSupport) p_provider).addPropertyChangeListener("swing.notify.repaint", m_listener_properties);
					}
				}
			} finally {
				m_data_lock.writeLock( ).unlock( );
			}
			// Fired after the lock is released, and also when the formatter was already present.
			firePropertyChange("swing.notify.repaint", null, null);

		}

		@Override
		public Map<Class<?>, ?> getStringProviders ( ) throws CloneNotSupportedException
		{
			// The write lock keeps add and remove out while the map is cloned.
			m_data_lock.writeLock( ).lock( );
			try {
				return m_providers.createClone( );
			} finally {
				m_data_lock.writeLock( ).unlock( );
			}
		}

		@Override
		public void removeStringProvider ( Class<?> p_class, pStringProvider<?> p_provider )
		{
			if (p_class == null) return;
			if (p_provider == null) return;

			m_data_lock.writeLock( ).lock( );
			try {
				ArrayList<pStringProvider<?>> i_providers = m_providers.get(p_class, false);
				// Returning here still releases the lock through finally, but fires no change
				// event.
				if (i_providers == null) return;

				if (i_providers.contains(p_provider)) {
					if (m_flag_read) {// list may be in use by readers, so modify a copy
						i_providers = (ArrayList<pStringProvider<?>>) i_providers.clone( );
						m_providers.put(p_class, i_providers);
					}
					i_providers.remove(p_provider);
				}

				// The listener is detached even when the formatter was not in the list.
				if (p_provider instanceof pHasChangeSupport) {
					((pHasChangeSupport) p_provider).removePropertyChangeListener("swing.notify.repaint", m_listener_properties);
				}
			} finally {
				m_data_lock.writeLock( ).unlock( );
			}

			firePropertyChange("swing.notify.repaint", null, null);
		}

		/**
		 * Looks up formatters for p_class itself and then for each interface p_class declares
		 * directly. Interfaces of superclasses are reached only when toStringImpl moves on to the
		 * class that declares them, and interfaces extended by other interfaces are not checked.
		 * The lock is held only while fetching a list, and setting m_flag_read makes later writers
		 * copy that list rather than change it under this loop.
		 */
		private String toString ( Object p_object, Class<?> p_class )
		{
			ArrayList<pStringProvider<?>> i_list = null;
			m_data_lock.readLock( ).lock( );
			try {
				i_list = m_providers.get(p_class, false);
				if (i_list != null) m_flag_read = true;
			} finally {
				m_data_lock.readLock( ).unlock( );
			}

			// Formatters get this provider as parent, so nested values go back through the whole
			// lookup.
			if (i_list != null) {
				int i_len = i_list.size( );
				for (int i = 0; i < i_len; ++i) {
					pStringProvider i_iprovider = i_list.get(i);

					String i_str = i_iprovider.toString((pMainStringProvider<Object>) this, p_object);
					if (i_str != null) return i_str;
				}
			}

			// check interfaces
			Class<?>[] i_interfaces = p_class.getInterfaces( );
			if (i_interfaces != null) {
				// Example: an ArrayList has no entry of its own, but it directly implements List,
				// so the List formatter registered in the static block answers here.
				for (Class<?> i_interface : i_interfaces) {
					m_data_lock.readLock( ).lock( );
					try {
						i_list = m_providers.get(i_interface, false);
						if (i_list != null) m_flag_read = true;
					} finally {
						m_data_lock.readLock( ).unlock( );
					}
					if (i_list == null) continue;

					int i_len = i_list.size( );
					for (int i = 0; i < i_len; ++i) {
						pStringProvider i_iprovider = i_list.get(i);

						String i_str = i_iprovider.toString((pMainStringProvider<Object>) this, p_object);
						if (i_str != null) return i_str;
					}
				}
			} else return null;

			return null;
		}

		/** get the object string from the referenced class or interfaces */
		private String toStringImpl ( Object p_object, Class<?> p_class )
		{
			String i_result = toString(p_object, p_class);
			if (i_result != null) return i_result;

			// Walks up the superclass chain, checking each class and its declared interfaces,
			// until a formatter answers or a null superclass ends the search; an interface passed
			// as p_class ends after its own check.
			for (;;) {
				p_class = p_class.getSuperclass( );
				if (p_class == null) return null;// <<==========

				i_result = toString(p_object, p_class);
				if (i_result != null) return i_result;
			}
		}

		@Override
		public String toString ( Object p_object, String p_default )
		{
			String i_result = toString(p_object);
			return (i_result != null) ? i_result : p_default;
		}

		@Override
		public String toString ( Object p_object )
		{
			if (p_object == null) return null;

			// Order: class chain, then the wrapped object of a pObjectContainer (formatted
			// recursively), then the parent, then Object.toString unless disabled. Any exception
			// from a formatter is logged and gives null.
			try {

				// normal
				String i_result = toStringImpl(p_object, p_object.getClass( ));
				if (i_result != null) return i_result;

				if (p_object instanceof pObjectContainer) {
					return toString(((pObjectContainer) p_object).getObject( ));
				}

				// With a parent, m_useToString is not consulted here. For example, a registry made
				// with useToString true asks "default", which ends with Object.toString.
				if (m_parent != null) return m_parent.toString(p_object);
				// The "tooltip" registry takes this path and returns null for objects that have no
				// formatter.
				if (!m_useToString) return null;

				return p_object.toString( );
			} catch (final Throwable th) {
				if (pStaticTraceImpl.isErrorEnabled( )) {
					pStaticTraceImpl.error(TRACE_PREFIX, "Failed to execute provider", th);
				}
			}

			return null;
		}

		@Override
		public String toString ( pMainStringProvider<Object> p_parent, Object p_object )
		{
			// Used when this registry is itself registered as a formatter; the parent passed in is
			// ignored.
			return toString(p_object);
		}

		/**
		 * Get this object string/s including all the parent ones
		 */
		@Override
		public List<String> toStrings ( Object p_object )
		{
			if (p_object == null) return null;
			ArrayList<String> i_result = new ArrayList<String>(1);

			// ////////////////////////////////////////
			// my values
			m_data_lock.readLock( ).lock( );
			try {
				m_flag_read = true;// whenever put new values here, make sure the creation maps are cloned

				// Unlike toString, this collects the non-null result of every formatter whose key
				// class the object is an instance of, across superclasses and all interfaces. It
				// keeps going when a formatter throws.
				for (final Class<?> i_class : m_providers.keySet( )) {
					if (i_class.isInstance(p_object)) {
						final ArrayList<pStringProvider<?>> i_providers = m_providers.get(i_class);
						for (int i = 0; i < i_providers.size( ); ++i) {
							final pStringProvider i_provider = i_providers.get(i);
							try {
								final String i_str = i_provider.toString(this, p_object);
								if (i_str != null) i_result.add(i_str);
							} catch (final Throwable th) {
								if (pStaticTraceImpl.isErrorEnabled( )) {
									pStaticTraceImpl.error(TRACE_PREFIX, "Failed to execute provider", th);
								}
							}
						}
					}
				}
			} finally {
				m_data_lock.readLock( ).unlock( );
			}

			// ////////////////////////////////////////
			// parent values
			if (m_parent != null) {
				// Parent strings follow this registry's own, and only a registry without a parent
				// adds Object.toString.
				for (final String i_str : m_parent.toStrings(p_object)) {
					i_result.add(i_str);
				}
			}

			if (m_useToString && m_parent == null) {// add default 'toString'.
				i_result.add(p_object.toString( ));
			}

			return i_result;
		}
	}

	////////////////////////////////////////////////////////////////
	// pStringProviders
	public static final String TRACE_PREFIX = "StringUtil";

	public static final String ID_DEFAULT = "default";

	public static final String ID_CLEAR_TEMP_DATA = "clear.temp.data";
	public static final String ID_CLEAR_TEMP_DATA_ALL = "clear.temp.data.all";

	/**
	 * Guards DEFAULT: lookups take the read lock and creation takes the write lock.
	 */
	private static ReentrantReadWriteLock m_default_lock = new ReentrantReadWriteLock( );
	private static HashMap<CharSequence, pDefaultMainStringProvider> DEFAULT = new HashMap<CharSequence, pDefaultMainStringProvider>( );

	static
	{ // init
		// "default" uses Object.toString as a last resort; "tooltip" has no parent and returns
		// null instead.
		DEFAULT.put(ID_DEFAULT, new pDefaultMainStringProvider(ID_DEFAULT, null));
		DEFAULT.put("tooltip", new pDefaultMainStringProvider("tooltip", null, false));

		// common
		getDefaultInstance( ).addStringProvider(List.class, new pStringProvider<List<?>>() {
			@Override
			public String toString ( pMainStringProvider<Object> p_parent, List<?> p_object )
			{
				// Joins element strings with ", ", each formatted through the parent registry, and
				// "null" when the parent gives none; for example, a list of 1 and "a" gives "1,
				// a". i_count is the number of chars used in i_result, which starts at 16 chars
				// and is replaced by the array each append returns.
				char[] i_result = new char[16];

				int i_count = 0;
				for (final Object i_object : p_object) {
					if (i_count > 0) {
						i_result = pStringBuilderUtil2.append(i_result, i_count, ',');
						++i_count;
						i_result = pStringBuilderUtil2.append(i_result, i_count, ' ');
						++i_count;
					}

					String i_str = p_parent.toString(i_object, "null");
					i_result = pStringBuilderUtil2.append(i_result, i_count, i_str);

					i_count += i_str.length( );
				}

				return pStringBuilderUtil2.toString(i_result, i_count);
			}
		});

		// file + url
		getDefaultInstance( ).addStringProvider(URL.class, new pStringProvider<URL>() {
			// A URL that maps to a local file is shown as that file's absolute path; otherwise, or
			// when decoding fails, the URL's own text is used.
			@Override
			public String toString ( pMainStringProvider<Object> p_parent, URL p_object )
			{
				try {
					File i_file = pURLUtil.getFile(p_object);
					if (i_file != null) return i_file.getAbsolutePath( );
				} catch (final pUnsupportedEncodingException ex) {
					if (pStaticTraceImpl.isErrorEnabled( )) pStaticTraceImpl.error(TRACE_PREFIX, "Failed to get file from URL: ", p_object.toString( ), ex);
				}

				return p_object.toString( );
			}
		});
		// The container is formatted as its URL through the parent, so the URL formatter above
		// applies.
		getDefaultInstance( ).addStringProvider(pURLUtil.pURLContainer.class, new pStringProvider<pURLUtil.pURLContainer>() {
			@Override
			public String toString ( pMainStringProvider<Object> p_parent, pURLUtil.pURLContainer p_object )
			{
				return p_parent.toString(p_object.getURL( ));
			}
		});

		// uri
		getDefaultInstance( ).addStringProvider(URI.class, new pStringProvider<URI>() {
			// Same rule as for URL: a file URI shows as an absolute path, and anything else, or a
			// traced syntax failure, shows as the URI text.
			@Override
			public String toString ( pMainStringProvider<Object> p_parent, URI p_object )
			{
				try {
					File i_file = pURIUtil.getFile(p_object);
					if (i_file != null) return i_file.getAbsolutePath( );
				} catch (final pURISyntaxException ex) {
					pURISyntaxException.trace(TRACE_PREFIX, ex, p_object.toString( ));
				}

				return p_object.toString( );
			}
		});
		getDefaultInstance( ).addStringProvider(pURIUtil.pURIContainer.class, new pStringProvider<pURIUtil.pURIContainer>() {
			@Override
			public String toString ( pMainStringProvider<Object> p_parent, pURIUtil.pURIContainer p_object )
			{
				return p_parent.toString(p_object.getURI( ));
			}
		});
	}

	protected pStringProviders ( )
	{
		// no instance
	}

	/////
	public static pMainStringProvider<Object> getDefaultInstance ( )
	{
		return getDefaultInstance(ID_DEFAULT);
	}

	public static pMainStringProvider<Object> getDefaultInstance ( CharSequence p_id )
	{
		return getDefaultInstance(p_id, ID_DEFAULT);
	}

	public static pMainStringProvider<Object> getDefaultInstance ( CharSequence p_id, boolean p_useToString )
	{
		return getDefaultInstance(p_id, ID_DEFAULT, p_useToString);
	}

	public static pMainStringProvider<Object> getDefaultInstance ( CharSequence p_id, String p_parent )
	{
		return getDefaultInstance(p_id, p_parent, true);
	}

	/**
	 * Double-checked lookup: the read lock serves the common case, and the write lock checks again
	 * because another thread may have created the entry in between.
	 */
	public static pMainStringProvider<Object> getDefaultInstance ( CharSequence p_id, String p_parent, boolean p_useToString )
	{
		pDefaultMainStringProvider i_provider = null;

		m_default_lock.readLock( ).lock( );
		try {
			i_provider = DEFAULT.get(p_id.toString( ));
		} finally {
			m_default_lock.readLock( ).unlock( );
		}

		if (i_provider == null) {
			m_default_lock.writeLock( ).lock( );
			try {
				if ((i_provider = DEFAULT.get(p_id.toString( ))) == null) {
					// Lookups use the String form of the id. The stored key is the interned String
					// form.
					String i_id = p_id.toString( ).intern( );
					// A parent is linked only when p_useToString is true, so
					// getDefaultInstance(id, false) makes a root that returns null for objects it
					// cannot format. The nested getDefaultInstance call takes m_default_lock
					// again, which ReentrantReadWriteLock allows for the thread holding the write
					// lock. Example: getDefaultInstance("x") creates "x" with parent "default".
					DEFAULT.put(i_id, i_provider = new pDefaultMainStringProvider(i_id, (p_useToString ? getDefaultInstance(p_parent) : null), p_useToString));
				}
			} finally {
				m_default_lock.writeLock( ).unlock( );
			}
		}

		return i_provider;
	}

}
