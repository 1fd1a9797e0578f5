package tv.selridor.fwrk.document.file;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.beans.pAbstractPropertyChangeListener;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pDefaultManagerView;
import tv.selridor.ptools.util.pDefaultSimpleList;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pObjectCache;

/**
 * The Class pFileDocumentTypeImpl.
 */
public class pFileDocumentTypeImpl extends pFrameworkObject
		implements pFileDocumentType, FilenameFilter, FileFilter {

	/**
	 * The Class pFileResource.
	 */
	public static class pFileResource
			extends pStringProviders.pDefaultStringProvider<File> {

		/**
		 * When true, m_data_reply names a value to look up on m_data_type instead of being the
		 * text returned.
		 */
		private final boolean m_flag_value;
		private final String m_data_reply;

		private final pFileDocumentTypeImpl m_data_type;

		public pFileResource(final String p_parent_id, final pFileDocumentTypeImpl p_type, final String p_reply) {
			this(p_parent_id, p_type, false, p_reply);
		}

		/**
		 * @param p_parent_id
		 *            The parent id
		 * @param p_type
		 *            The file type to match
		 * @param p_value
		 *            <code>true</code> to reply the type's value named by the reply
		 * @param p_reply
		 *            The reply, or the name of the value to reply
		 */
		public pFileResource(final String p_parent_id, final pFileDocumentTypeImpl p_type, final boolean p_value,
				final String p_reply) {
			super(p_parent_id, File.class);
			m_data_type = p_type;
			m_flag_value = p_value;
			m_data_reply = p_reply;
		}

		/** {@inheritDoc} */
		@Override
		public String toString(
				final pStringProviders.pMainStringProvider<Object> p_parent,
				final File p_file) {
			// Returns null for files the type rejects, so this resource gives no text for them.
			if (m_data_type.accept(p_file)) {
				// With m_flag_value set, a missing value gives null rather than the text "null".
				return m_flag_value ? Objects.toString(m_data_type.getValue(m_data_reply), null) : m_data_reply;
			}
			return null;
		}
	}

	public static final pFileDocumentTypeImpl[] TYPE_EMPTY_ARRAY = new pFileDocumentTypeImpl[0];

	/**
	 * Property -> <code>ext.(${ID}).enabled</code>.
	 */
	public static final pConfigProperty PROP_ENABLED_EXTENSIONS = new pConfigProperty(
			"ext.(${ID}).enabled", null, true, true, true, false); //$NON-NLS-1$

	/**
	 * Property -> <code>ext.(${ID}).disabled</code>.
	 */
	public static final pConfigProperty PROP_DISABLED_EXTENSIONS = new pConfigProperty(
			"ext.(${ID}).disabled", null, true, true, true, false); //$NON-NLS-1$

	/**
	 * The list Id of the enabled file extensions.
	 */
	public static final String LISTID_EXTENSIONS_ENABLED = "listid.extensions.enabled"; //$NON-NLS-1$
	/**
	 * The list Id of the runtime list in the default manager view which
	 * holds all disabled file extensions.
	 */
	public static final String LISTID_EXTENSIONS_DISABLED = "listid.extensions.disabled"; //$NON-NLS-1$

	/**
	 * Property -> <code>ext.(${ID}).mime.type</code>.
	 */
	public static final pConfigProperty PROP_MIME_TYPE = new pConfigProperty(
			"ext.(${ID}).mime.type", null, true, true, true, true); //$NON-NLS-1$

	public static class pFileDocumentTypeInclusion implements pCanRegister {

		private boolean m_flag_registered = false;

		private final pFileDocumentTypeImpl m_source;

		private final pFileDocumentTypeImpl m_target;

		public pFileDocumentTypeInclusion(final pFileDocumentTypeImpl p_source, final pFileDocumentTypeImpl p_target) {
			m_source = p_source;
			m_target = p_target;
		}

		/** {@inheritDoc} */
		@Override
		public void register() {
			if (!m_flag_registered) {
				m_target.addFileExtension(m_source);
				m_flag_registered = true;
			}
		}

		/** {@inheritDoc} */
		@Override
		public void unregister() {
			if (m_flag_registered) {
				m_target.m_lock_extensions_all.writeLock().lock();
				try {
					m_target.m_extensions_all.remove(m_source);
				} finally {
					m_target.m_lock_extensions_all.writeLock().unlock();
				}
				m_flag_registered = false;
			}

		}

		/**
		 * <p>
		 * isRegistered.
		 * </p>
		 *
		 * @return a boolean.
		 */
		public boolean isRegistered() {
			return m_flag_registered;
		}
	}

	/**
	 * Every instance adds itself here during init, and the cache is published under this class in
	 * the default object cache.
	 */
	private static final pObjectCache m_data_cache = new pObjectCache("0", //$NON-NLS-1$
			"File Types"); //$NON-NLS-1$

	static {
		pObjectCache.getDefaultInstance().put(pFileDocumentTypeImpl.class, m_data_cache);
	}

	/**
	 * Holds a mix of pFileExtension entries and included pFileDocumentTypeImpl instances. Included
	 * types are asked live on each lookup, so later changes to them show through. Guarded by
	 * m_lock_extensions_all.
	 */
	private final ArrayList<Object> m_extensions_all = new ArrayList<Object>();

	private final ReentrantReadWriteLock m_lock_extensions_all = new ReentrantReadWriteLock();

	private pDefaultSimpleList m_extensions_disabled;

	/** The m listener disabled. */
	private pAbstractPropertyChangeListener m_listener_disabled;

	/**
	 * Instantiates a new file document type impl.
	 */
	public pFileDocumentTypeImpl() {
		// Starts with no extensions. Only the configured enabled list can add some.
		this((String[]) null);
	}

	/**
	 * Instantiates a new file document type impl.
	 * 
	 * @param p_id
	 *            The id
	 */
	public pFileDocumentTypeImpl(final String p_id) {
		super(p_id);
		// No extensions are added. Only the configuration can supply them.
		init(null, false);
	}

	/**
	 * Instantiates a new file document type impl.
	 * 
	 * @param p_list
	 *            The list
	 */
	public pFileDocumentTypeImpl(final String[] p_list) {
		// By default the list is read as extension/description pairs.
		this(p_list, true);
	}

	/**
	 * Instantiates a new file document type impl.
	 * 
	 * @param p_list
	 *            The p_list
	 * @param p_double
	 *            The p_double
	 */
	public pFileDocumentTypeImpl(final String[] p_list, final boolean p_double) {
		init(p_list, p_double);
	}

	/**
	 * Initialize a new file document type impl.
	 * 
	 * @param p_list
	 *            The p_list
	 * @param p_double
	 *            The p_double
	 */
	private void init(final String[] p_list, final boolean p_double) {
		setName(getConfigHandler().getString(PROP_NAME));
		m_data_cache.put(this, this);
		if (p_list != null) {
			if (p_double) {
				// p_list must hold pairs, e.g. {"jpg", "JPEG image", "png", "PNG image"}. An odd
				// length makes p_list[i + 1] go past the end of the array.
				for (int i = 0; i < p_list.length; i += 2) {
					addFileExtension(new pFileExtension("ext." //$NON-NLS-1$
							+ pFileExtension.canonicalize(p_list[i]), p_list[i], p_list[i + 1]));
				}
			} else {
				// The last element is the description shared by all the others, e.g. {"jpg",
				// "png", "Images"} gives two extensions. A one-element list adds nothing.
				for (int i = 0; i < p_list.length - 1; i++) {
					addFileExtension(new pFileExtension("ext." //$NON-NLS-1$
							+ pFileExtension.canonicalize(p_list[i]), p_list[i], p_list[p_list.length - 1]));
				}
			}
		}
		// The listener must exist before applyAnyProperties, which only reapplies the
		// configuration when a listener is present.
		getDisabledListener().register(getConfigHandler(), PROP_DISABLED_EXTENSIONS.getName());
		getDisabledListener().register(getConfigHandler(), PROP_ENABLED_EXTENSIONS.getName());
		applyAnyProperties();
	}

	/**
	 * Instantiates a new file document type impl.
	 * 
	 * @param p_list
	 *            The list
	 * @param p_description
	 *            The description
	 */
	public pFileDocumentTypeImpl(final String[] p_list, final String p_description) {
		init(p_list, p_description);
	}

	/**
	 * Initialize a new file document type impl.
	 * 
	 * @param p_list
	 *            The list
	 * @param p_description
	 *            The description
	 */
	private void init(final String[] p_list, final String p_description) {
		setName(getConfigHandler().getString(PROP_NAME));

		m_data_cache.put(this, this);

		if (p_list != null) {
			// Every element is an extension and all of them share p_description.
			for (int i = 0; i < p_list.length; i++) {
				addFileExtension(new pFileExtension("ext." //$NON-NLS-1$
						+ pFileExtension.canonicalize(p_list[i]), p_list[i], p_description));
			}
		}
		getDisabledListener().register(getConfigHandler(), PROP_DISABLED_EXTENSIONS.getName());
		getDisabledListener().register(getConfigHandler(), PROP_ENABLED_EXTENSIONS.getName());
		applyAnyProperties();
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		if (m_listener_disabled != null) {
			m_listener_disabled.dispose();
		}
		m_listener_disabled = null;
		super.dispose();
	}

	/**
	 * Lazy creation and return of a disable property listener.
	 * 
	 * @return the created listener
	 */
	private pAbstractPropertyChangeListener getDisabledListener() {
		if (m_listener_disabled == null) {
			m_listener_disabled = new pAbstractPropertyChangeListener() {

				private static final long serialVersionUID = -6618708396020825534L;

				@Override
				public void propertyChange(final PropertyChangeEvent p_event) {
					// A valid enabled list replaces every entry, included types as well.
					String i_enabled = getConfigHandler().getString(PROP_ENABLED_EXTENSIONS);
					if (pString.isValid(i_enabled)) {
						clearFileExtension();
						final StringTokenizer i_st = new StringTokenizer(i_enabled, ","); //$NON-NLS-1$
						while (i_st.hasMoreTokens()) {
							// Tokens are read in pairs of extension and description. For example,
							// "jpg, JPEG image, png" gives jpg described as "JPEG image", and png
							// with a null description.
							final String i_ext = i_st.nextToken().trim();
							final String i_des = i_st.hasMoreTokens() ? i_st.nextToken().trim() : null;
							// An empty extension is skipped, but its description token has already
							// been used.
							if (!pString.isValid(i_ext)) {
								continue;
							}
							addFileExtension(new pFileExtension("ext." //$NON-NLS-1$
									+ pFileExtension.canonicalize(i_ext), i_ext, i_des));
						}
					}
					// Extensions disabled earlier are put back first, so that the disabled list
					// below is applied to a fresh state.
					if (m_extensions_disabled != null) {
						for (final Object i_ext : m_extensions_disabled.getObjectList()) {
							setFileExtensionEnabled((pFileExtension) i_ext, true);
						}
					}
					i_enabled = getConfigHandler().getString(PROP_DISABLED_EXTENSIONS);
					if (pString.isValid(i_enabled)) {
						String i_ext = null;
						final int[] i_data = new int[1];
						// Each token is trimmed. All of them are disabled regardless of how they
						// were added.
						while ((i_ext = pStringTrimTokenizer.nextToken(i_enabled, ',', i_data)) != null) {
							setFileExtensionEnabled(i_ext, false);
						}
						return;
					}
				}
			};
		}
		return m_listener_disabled;
	}

	/**
	 * Hook for creating the list of all file extensions; the list is already
	 * created with the instance.
	 */
	private void createExtensionsAllTable() {
	}

	/**
	 * Creates the disabled extensions table.
	 */
	private void createDisabledExtensionsTable() {
		if (m_extensions_disabled == null) {
			// Created on first disable and published as a runtime list in the manager view.
			m_extensions_disabled = new pDefaultSimpleList(LISTID_EXTENSIONS_DISABLED, 1);
			m_extensions_disabled.setName("Disabled File Extensions"); //$NON-NLS-1$
			pDefaultManagerView.addRuntimeList(getManagerView(), LISTID_EXTENSIONS_DISABLED, m_extensions_disabled);
		}
	}

	/**
	 * Add a new file extensions.
	 * 
	 * @param p_extension The p_extension
	 */
	public void addFileExtension(final String p_extension) {
		addFileExtension(new pFileExtension("ext." + pFileExtension.canonicalize(p_extension), p_extension, null)); //$NON-NLS-1$
	}

	/**
	 * Add a new file extensions.
	 * 
	 * @param p_extension The p_extension
	 */
	public void addFileExtension(final pFileExtension p_extension) {
		if (p_extension == null) {
			return;
		}
		createExtensionsAllTable();

		m_lock_extensions_all.writeLock().lock();
		try {
			// Duplicates are not checked, so the same extension can be listed twice.
			m_extensions_all.add(p_extension);
		} finally {
			m_lock_extensions_all.writeLock().unlock();
		}
	}

	/**
	 * Add a new file extensions.
	 * 
	 * @param p_type The p_type
	 */
	public void addFileExtension(final pFileDocumentTypeImpl p_type) {
		if (p_type == null) {
			return;
		}
		createExtensionsAllTable();

		m_lock_extensions_all.writeLock().lock();
		try {
			// The included type is kept by reference, not copied. A type that includes itself,
			// directly or through others, would make every lookup recurse without end.
			m_extensions_all.add(p_type);
		} finally {
			m_lock_extensions_all.writeLock().unlock();
		}
	}

	/**
	 * Clear the list of all file extensions.
	 */
	public void clearFileExtension() {
		m_lock_extensions_all.writeLock().lock();
		try {
			// Included types are removed as well.
			m_extensions_all.clear();
		} finally {
			m_lock_extensions_all.writeLock().unlock();
		}
	}

	/**
	 * Enable/disable a new file extensions.
	 * 
	 * @param p_extension The p_extension
	 * @param p_set The p_set
	 */
	public void setFileExtensionEnabled(final String p_extension, final boolean p_set) {
		if (p_extension == null) {
			return;
		}
		// Built fresh, so finding and removing it depends on pFileExtension.equals.
		setFileExtensionEnabled(new pFileExtension("ext." + pFileExtension.canonicalize(p_extension), p_extension, //$NON-NLS-1$
				null), p_set);
	}

	/**
	 * Enable/disable a new file extensions.
	 * 
	 * @param p_extension The p_extension
	 * @param p_set The p_set
	 */
	public void setFileExtensionEnabled(final pFileExtension p_extension, final boolean p_set) {
		if (p_extension == null) {
			return;
		}
		if (p_set) {
			// Enabling adds the extension to the list of all extensions as well as removing it
			// from the disabled list.
			addFileExtension(p_extension);
			if (m_extensions_disabled != null) {
				m_extensions_disabled.removeElement(p_extension);
			}
		} else {
			createDisabledExtensionsTable();
			m_extensions_disabled.addElement(p_extension);
			m_lock_extensions_all.writeLock().lock();
			try {
				// Every equal entry is dropped.
				m_extensions_all.removeAll(Collections.singleton(p_extension));
			} finally {
				m_lock_extensions_all.writeLock().unlock();
			}
		}
	}

	/**
	 * <p>
	 * getFileExtensions.
	 * </p>
	 *
	 * @return an array of {@link pFileExtension} objects.
	 */
	public pFileExtension[] getFileExtensions() {
		final ArrayList<pFileExtension> i_result = new ArrayList<pFileExtension>();

		m_lock_extensions_all.readLock().lock();
		try {
			final int i_len = m_extensions_all.size();
			for (int i = 0; i < i_len; i++) {
				final Object i_extension = m_extensions_all.get(i);
				// Included types are flattened recursively. Their extensions appear alongside this
				// type's own extensions.
				if (i_extension instanceof pFileDocumentTypeImpl) {
					for (final pFileExtension i_ext : ((pFileDocumentTypeImpl) i_extension).getFileExtensions()) {
						i_result.add(i_ext);
					}
				}
				if (i_extension instanceof pFileExtension) {
					i_result.add((pFileExtension) i_extension);
				}
			}
		} finally {
			m_lock_extensions_all.readLock().unlock();
		}

		// Sorted by pFileExtension ordering. Lookups such as accept and getDescription still use
		// insertion order.
		Collections.sort(i_result);

		return i_result.toArray(pFileExtension.FILEEXTENSION_EMPTY_ARRAY);
	}

	/**
	 * <p>
	 * accept.
	 * </p>
	 *
	 * @param p_file
	 *            a {@link tv.selridor.ptools.util.pFileUtil.pFileContainer} object.
	 * @return a boolean.
	 */
	public boolean accept(final pFileUtil.pFileContainer p_file) {
		// Throws if p_file is null.
		return accept(p_file.getFile());
	}

	/** {@inheritDoc} */
	@Override
	protected void applyAnyProperties() {
		super.applyAnyProperties();
		if (m_listener_disabled != null) {
			// Passing a null event is accepted, because the listener rereads the configuration and
			// ignores the event.
			m_listener_disabled.propertyChange(null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void clearCache() {
		super.clearCache();
		// Reapplies the enabled and disabled extension configuration after the cache is cleared.
		applyAnyProperties();
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(final File p_file) {
		m_lock_extensions_all.readLock().lock();
		try {
			final int i_len = m_extensions_all.size();
			// Returns true on the first entry that accepts, whether an extension or an included
			// type. An empty list accepts nothing.
			for (int i = 0; i < i_len; i++) {
				final Object i_extension = m_extensions_all.get(i);
				if ((i_extension instanceof pFileDocumentTypeImpl)
						&& ((pFileDocumentTypeImpl) i_extension).accept(p_file)) {
					return true;
				}
				if ((i_extension instanceof pFileExtension) && ((pFileExtension) i_extension).accept(p_file)) {
					return true;
				}
			}
			return false;
		} finally {
			m_lock_extensions_all.readLock().unlock();
		}
	}

	/** {@inheritDoc} */
	@Override
	public File getRootFolder() {
		// This type has no root folder.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(final File p_dir, final String p_name) {
		m_lock_extensions_all.readLock().lock();
		try {
			final int i_len = m_extensions_all.size();
			for (int i = 0; i < i_len; i++) {
				final Object i_extension = m_extensions_all.get(i);
				if ((i_extension instanceof pFileDocumentTypeImpl)
						&& ((pFileDocumentTypeImpl) i_extension).accept(p_dir, p_name)) {
					return true;
				}
				if ((i_extension instanceof pFileExtension) && ((pFileExtension) i_extension).accept(p_dir, p_name)) {
					return true;
				}
			}
			return false;
		} finally {
			m_lock_extensions_all.readLock().unlock();
		}
	}

	/**
	 * Gets the description.
	 * 
	 * @param p_file The p_file
	 * @return The description
	 */
	public String getDescription(final File p_file) {
		m_lock_extensions_all.readLock().lock();
		try {
			final int i_len = m_extensions_all.size();
			// The first entry that accepts wins. An included type answers with its own description
			// lookup.
			for (int i = 0; i < i_len; i++) {
				final Object i_extension = m_extensions_all.get(i);
				if ((i_extension instanceof pFileDocumentTypeImpl)
						&& ((pFileDocumentTypeImpl) i_extension).accept(p_file)) {
					return ((pFileDocumentTypeImpl) i_extension).getDescription(p_file);
				}
				if ((i_extension instanceof pFileExtension) && ((pFileExtension) i_extension).accept(p_file)) {
					return ((pFileExtension) i_extension).getDescription();
				}
			}
			return null;
		} finally {
			m_lock_extensions_all.readLock().unlock();
		}
	}

	/**
	 * Gets the value.
	 * 
	 * @param p_file The p_file
	 * @param p_name The p_name
	 * @return The value
	 */
	public Object getValue(final File p_file, final String p_name) {
		m_lock_extensions_all.readLock().lock();
		try {
			final int i_len = m_extensions_all.size();
			for (int i = 0; i < i_len; i++) {
				final Object i_extension = m_extensions_all.get(i);
				if ((i_extension instanceof pFileDocumentTypeImpl)
						&& ((pFileDocumentTypeImpl) i_extension).accept(p_file)) {
					// An included type that accepts answers entirely for this lookup, even when
					// its value is null.
					return ((pFileDocumentTypeImpl) i_extension).getValue(p_file, p_name);
				}
			}
		} finally {
			m_lock_extensions_all.readLock().unlock();
		}
		// Falls back to this type's own value only when one of its entries accepts the file. The
		// read lock is taken again inside accept.
		if (accept(p_file)) {
			return getValue(p_name);
		}
		return null;
	}
}
