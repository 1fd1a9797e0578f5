/*
 * Asks the providers registered under the "service.file.to.mediafilelist" key of pObjectProviders
 * to produce a list of files for a source file. Instances come from newInstance, each with an id
 * from a shared counter. invoke clears the result list and any recorded exceptions, then passes
 * this object to the default provider instance. Providers extend pServiceProvider, whose
 * registerImpl and unregisterImpl add or remove it under that key.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.data.pAbstractCanRegister;
import tv.selridor.ptools.data.pCanRegister;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pObjectProviders;

public class pFileToMediaFilelist extends pFrameworkObject {

	public static final String OPID_SERVICE_FILE_TO_MEDIAFILELIST = "service.file.to.mediafilelist";

	public static abstract class pServiceProvider extends pAbstractCanRegister implements pObjectProviders.pObjectProvider<pFileToMediaFilelist>, pCanRegister {

		@Override
		public abstract Object toObject(pObjectProviders.pMainObjectProvider<Object> p_parent, pFileToMediaFilelist p_object);

		@Override
		protected void registerImpl() {
			pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_MEDIAFILELIST).addObjectProvider(pFileToMediaFilelist.class, this);
		}

		@Override
		protected void unregisterImpl() {
			pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_MEDIAFILELIST).removeObjectProvider(pFileToMediaFilelist.class, this);
		}

	}

	private static pLongUtil.pID m_id_next = new pLongUtil.pID();

	private File m_file;

	private ArrayList<File> m_documents = new ArrayList<File>();

	private pFileToMediaFilelist(String p_id, File p_file) {
		super(p_id);
		m_file = p_file;
	}

	public File getSource() {
		return m_file;
	}

	/**
	 * Returns the live list rather than a copy; invoke empties it at the start of every call.
	 */
	public List<File> getResult() {
		return m_documents;
	}

	public synchronized boolean invoke() {
		getResult().clear();
		clearExceptions();
		try {
			Object i_result = pObjectProviders.getDefaultInstance(OPID_SERVICE_FILE_TO_MEDIAFILELIST).toObject(this);
			// Only a non-null result counts as success; the contents of the list are not checked.
			if (i_result == null) return false;
		} catch (Throwable ex) {
			if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object", "Failed to invoke ", this.getClass().getSimpleName(), " service", ex);
			addException(ex);
			return false;
		}
		return true;
	}

	public static pFileToMediaFilelist newInstance(File p_source) {
		return new pFileToMediaFilelist(m_id_next.next(), p_source);
	}

}
