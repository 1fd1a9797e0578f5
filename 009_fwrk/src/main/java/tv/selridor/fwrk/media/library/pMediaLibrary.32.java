package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.Comparator;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified
{



	//*********************************************************************************************	
	
	/**
	 * Apply handler on a media library/list
	 */
	public static interface pHasHandler_Counters
	{
		
		pHandler_Counters getHandlerCounters();
	}
	
	/**
	 * Contract for objects/groups having back link to their library (or found somewhere in a library)
	 *
	 */
	public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport,
		pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID
	{
		/**
		 * 
		 * @return root library
		 */
		pMediaLibrary getMediaLibrary(); //can be null, for instance during doc/primary key creation
		
		/**
		 * 
		 * @return true of user should be able to remove it
		 */
		boolean userCanRemove();
		
		/**
		 * 
		 * @return true if user can rename it (and for files, relocate it)
		 */
		boolean userCanRename();
		
		/**
		 * 
		 * @return true if user with sufficient privilege can play (watch) it - for docs.
		 */
		boolean userCanPlay();
		
		/**
		 * 
		 * @see pMediaDocument#getListID()
		 */
		String getListID();
	
		/**
		 * @return Thumbnail file. Can be null
		 */
		public File getDefaultThumbnailFile();
		
		/**
		 * 
		 * @return Parent folder or list (call updated/reported on it)
		 */
		Object getParent();
		
		/**
		 * Should be called when being updated in its parent container
		 */
		void notityUpdatedInParentList();
		
		/**
		 * Property must take into account cascading (inheritance of value) and can look in passed providers
		 * @return value 
		 * @param p_name property name (can be dot separated to form a path)
		 */
		Object getValue(final CharSequence p_name); 

		void putValue(String name, Object value);

		/**
		 * Should be called whenever a sub object is changed (so event is propagated to parent). Can also be called for own change
		 */
		void updated();	
		
		/**
		 * 
		 * @return Backdrop file. can be null
		 */
		public File getDefaultBackdropFile();
		
		/**
		 * 
		 * @return Images file. Can be null
		 */
		public File getDefaultImageFile();
		
		/**
		 * 
		 * @return Posters file.  Can be null
		 */
		public File getDefaultPosterFile();
		
		/**
		 * 
		 * @return ScreenShots file. Can be null
		 */
		public File getDefaultScreenshotFile();
		
		/**
		 * 
		 * @return banner file. Can be null
		 */
		public File getDefaultBannerFile();
		
		/**
		 * 
		 * @return all the files that can be accessed (through getProperty).
		 * Note: some should not be exposed in API due to hidden ancestors for backdrop...
		 */
		public File[] getDefaultImageFiles();
		
		/**
		 * 
		 * @return return the type of the object (folder, movie, documentary...)
		 */
		String getType();
	}
	
	/** A movie collection 
	 *  
	 */
	public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID,
				pMediaLibrary_Object, pHasHandler_Counters, Comparable<Object>, pHasLastModified, pHasName,
				pObject.pCanDispose
	{
		private pGroupKey m_key;
		protected pMediaDocumentGroupList m_parent;
		private pMediaDocumentList m_docs;
		/**
		 * Reserves a flag bit past the base list's next free index, so this flag never shares a
		 * bit with the base list's own flags.
		 */
		private static final int FLAGS_CUSTOM_LOADED_INDEX = pSwingUtil.pDefaultSimpleList.c_NEXT_FREE_FLAG_INDEX + 1;
		static
		{
			// Raises the shared next free index past this flag, so any flag reserved after this
			// class loads cannot reuse its bit.
			if (c_NEXT_FREE_FLAG_INDEX <= FLAGS_CUSTOM_LOADED_INDEX)
			{
				c_NEXT_FREE_FLAG_INDEX = FLAGS_CUSTOM_LOADED_INDEX + 1;
			}
		}
		
		private pHandler_Counters m_handler_counter = new pHandler_Counters(this);

		@Override
		public int compareTo(final Object p_object)
		{
			if (p_object instanceof pMediaDocumentGroup)
			{
				return getName().compareToIgnoreCase(((pMediaDocumentGroup) p_object).getName());
			}
			else if (p_object instanceof String)
			{
				return getName().compareToIgnoreCase((String) p_object);
			}
			// Objects that are neither groups nor strings compare as equal.
			return 0;
		}
		
		@Override
		public pHandler_Counters getHandlerCounters()
		{
			return m_handler_counter;
		}
		
		@Override
		public void addElement(final pMediaDocument i_doc) 
		{
			// While loading, the counters are not notified and the stored "content" property is
			// not rewritten, because the content is the source being loaded.
			boolean i_loading = isLoading();
			pMediaDocument.reportUpdatedObject(i_doc, this);
			super.addElement(i_doc, i_loading);
			getHandlerCounters().add(i_doc, !i_loading);
			
			if (i_loading)
				return;
			
			String i_id = i_doc.getID();
			// Documents from another list are stored with their list prefix, e.g. list "tv" and id
			// "42" give "tv.42", so they stay distinct from local ids.
			if (!i_doc.getListID().equals(m_docs.getType())) {
				i_id = i_doc.getListID()+"."+i_doc.getID(); //save external id (other list/domain)
			}
			
			final String i_content = m_parent.getProperty(getID(), "content", "");
			// Removing before appending keeps each id once and puts it last. For example, adding
			// "b" to "a,b,c" gives "a,c,b", and adding "b" to "" gives "b".
			final StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ','); //Make sure it is not present (e.g to put it by top )
			if (i_ncontent.length() > 0)
				i_ncontent.append(',');
			i_ncontent.append(i_id);
			
			m_parent.setProperty(getID(), "content", i_ncontent.toString());
			pStringProviders.getDefaultInstance("clear.temp.data.all", false).toStrings(i_doc);
			
			clearUserRating(); //provider score will rebuilt it during next get (async)
			
			notityUpdatedInParentList();
			
			sort(i_doc);
		}
		
		private void sort(final Object p_obj) {
		}
		
		@Override
		public void notityUpdatedInParentList()
		{
			m_parent.getMedias().updated(this);
		}
		
		@Override
		public boolean removeElement(final pMediaDocument i_doc) {
			return removeElement(i_doc, -1);
		}
		
		/**
		 * A non-negative i removes the element at that position, and i_doc is still what gets
		 * reported, counted and disposed. Pass -1 to remove by equality.
		 */
		public boolean removeElement(final pMediaDocument i_doc, final int i) {
			boolean i_result = false;
			
			if (i >= 0) {
				super.removeElementAt(i);
				i_result = true;
			}
			else {
				i_result = super.removeElement(i_doc);
			}
			
			if (i_result) {
				pMediaDocument.reportUpdatedObject(i_doc, this);
				getHandlerCounters().remove(i_doc);
				
				String i_id = i_doc.getID();
				if (!i_doc.getListID().equals(m_docs.getType())) {
					i_id = i_doc.getListID()+"."+i_doc.getID(); //save external id (other list/domain)
				}
				final String i_content = m_parent.getProperty(getID(), "content", "");
				final StringBuilder i_ncontent = pStringList.removeFromList(i_content, i_id, ',', false); 
				
				m_parent.setProperty(getID(), "content", i_ncontent.toString());
				m_parent.getMedias().updated(this);
				
				clearUserRating(); //provider score will rebuilt it during next get (async)
				
				// The document is disposed once removed, so callers must not reuse it afterwards.
				i_doc.dispose();
			}
			return i_result;
		}
		
		@Override
		public void updated()
		{
			// The rating is cleared before the base update so listeners reached from it see no
			// stale rating.
			clearUserRating();
			super.updated();
			
			// The timestamp is written after the base update and stored as a string.
			setProperty("metadata.updated", pString.toString(lastModified()));
		}
		
		public pBaseSimpleList getChildren() {
			return null;
		}

		public boolean isChildren(final pMediaDocumentGroup p_group) {
			return false;
		}

		public void setName(final String p_name) 
		{
			//Not called/Changed in storage (through setProperty) but directly in default simple list (there is dual storage)
			m_key.setName(p_name);
		}
		
		public boolean isObjectListSorted() {
			return false;
		}
		
		/**
		 * The custom load runs once per group, only for groups with an external id. The flag is
		 * set only after onCustomLoad returns, so a load that throws is tried again on the next
		 * call.
		 */
		@Override
		public Object[] getObjectList() {
			
			//important as all the children may not have been loaded
			if (m_parent.getProperty(getID(), pMediaUtil.EXT_MNAME_EXTERNAL_ID) != null && !getInternalFlag(FLAGS_CUSTOM_LOADED_INDEX))
			{
				getMediaLibrary().onCustomLoad(this);
				setInternalFlag(FLAGS_CUSTOM_LOADED_INDEX, true);
			}
			
			return super.getObjectList();
		}

		/**
		 * Lookup order is the cascaded value, then the group's raw property in its parent, then
		 * the children's joined names. The last step may trigger a custom load through
		 * getObjectList.
		 */
		public static String getProvider(final pStringProviders.pMainStringProvider<Object> p_parent, final pMediaDocumentGroup p_object) 
		{
			//OK: root only, it will cascade for others
			String i_svalue = null; //allow to obtained unwanted attached value (e.g file).  
			Object i_value = p_object.getValue(p_parent.getID()); //take cascading into account
			if (i_value != null && pString.isValid(i_svalue = i_value.toString())) {
				return basename(i_value.toString());
			}
			else if (p_object.m_parent != null && (i_value = basename(p_object.m_parent.getProperty(p_object.getID(), p_parent.getID()))) != null 
						&& pString.isValid(i_svalue = i_value.toString()))
			{
				return i_svalue;
			}
				
			return pMediaUtil.pProvider_SimpleList_String2.toString(p_parent, p_object.getObjectList());
		}
		
		/**
		 * Returns null for a null group or when "tmp.transaction" holds no pMediaLibrary runnable.
		 * The report methods below then do nothing.
		 */
		public static pRunnable_MediaLibrary getRunnableMediaLibrary(final pMediaDocumentGroup p_doc)
		{
			if (p_doc == null) 
				return null;
			
			final Object i_obj = p_doc.getValue("tmp.transaction");
			if (i_obj instanceof pRunnable_MediaLibrary) {
				return (pRunnable_MediaLibrary) i_obj;
			}
			return null;
		}
		
		public static void reportCreatedObject(final pMediaDocumentGroup p_doc, final pMediaDocumentGroupGroup p_group)
		{
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null)
				i_runnable.reportCreatedObject(p_group);
		}
		
		public static void reportUpdatedObject(final pMediaDocumentGroup p_doc, final pMediaDocumentGroupGroup p_group)
		{
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null)
				i_runnable.reportUpdatedObject(p_group);
		}
		
		public static void reportRemovedObject(final pMediaDocumentGroup p_doc, final pMediaDocumentGroupGroup p_group)
		{
			final pRunnable_MediaLibrary i_runnable = getRunnableMediaLibrary(p_doc);
			if (i_runnable != null)
				i_runnable.reportRemovedObject(p_group);
		}
		
		public Comparator<? super Object> getListComparator()
		{
			return null;
		}
		
		/**
		 * The path comes from the parent's "file" property, and an invalid or absent value gives
		 * null.
		 */
		public File getFile()
		{
			final String i_file = m_parent.getProperty(getID(), "file");
			if (pString.isValid(i_file))
				return new File(i_file);
			return null;
		}
		
		/**
		 * Returns null unless the resolved path exists on disk.
		 */
		public File getResolvedFile()
		{
			File i_file = getFile();
			if (i_file != null)
			{
				i_file = pFileUtil.resolveFile(i_file);
				if (i_file.exists())
				{
					return i_file;
				}
			}
			return null;
		}
	}

}
