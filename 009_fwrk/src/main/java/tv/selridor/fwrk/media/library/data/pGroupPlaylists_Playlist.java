/*
 * A playlist group that accepts only document groups whose list ID is one of LISTIDS. It also
 * remembers, by group key, the members that were dropped when they left their library list. That
 * deleted-keys list is built lazily from the "deleted.groups" and "deleted.groups.alt" properties,
 * and every change to it rewrites both properties. Adding or removing a member erases its record.
 * clear drops the cached list, so the next use rereads it from the properties.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.StringTokenizer;
import java.util.Vector;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.ptools.string.pString;

public class pGroupPlaylists_Playlist extends pMediaLibrary.pMediaDocumentGroupGroup {
	
	public static final String[] LISTIDS = pMediaLibraryConstants.LISTIDS;
	
	public pGroupPlaylists_Playlist(pMediaLibrary.pMediaDocumentGroupGroupList p_list,
	                                pMediaLibrary.pMediaDocumentGroupList p_docs,
	                                String p_key, String p_id) {
		super(p_list, p_docs, p_key, p_id);
	}
	
	public String getType() {
		return "Group Playlist";
	}
	
	public void clear() {
		if (m_deleted_files != null) m_deleted_files.clear();
		m_deleted_files = null;
		super.clear();
	}
	
	public String[] getListIDs() {
		return LISTIDS;
	}
	
	public void addElement(pMediaLibrary.pMediaDocumentGroup p_doc) {
		if (p_doc == null) return;
		String i_type = p_doc.getListID();
		// A group from any other list is ignored without error.
		if (pString.equals(i_type,getListIDs())) {
			super.addElement(p_doc);
			// While loading, the record is kept and the deleted list is neither built from the
			// properties nor saved back to them.
			if (isLoading()) return;
			removeFileFromDeletedFiles(p_doc);
		}
	}
	
	public boolean removeElement(pMediaLibrary.pMediaDocumentGroup p_doc) {
		boolean i_result = super.removeElement(p_doc);
		if (i_result) {
			removeFileFromDeletedFiles(p_doc);
		}
		return i_result;
	}
	
	// Keys of the groups deleted from this playlist, persisted in the "deleted.groups" properties
	private class pDeletedFiles extends Vector<pMediaLibrary.pGroupKey> {
		private static final long serialVersionUID = 8762003632249739059L;
		
		/**
		 * The two properties are parallel lists separated by '|'. A name and the additional name
		 * at the same index form one key. The limit of -1 keeps trailing empty fields so that
		 * indexes stay aligned. A missing additional name becomes "", and blank names are skipped.
		 * For example, "a|b" with "x" gives the keys (a,x) and (b,"").
		 */
		public pDeletedFiles() {
			String i_content     = getProperty("deleted.groups",    "");
			String i_content_alt = getProperty("deleted.groups.alt","");
			String[] i_names = i_content.split("\\|", -1);
			String[] i_alts  = i_content_alt.split("\\|", -1);
			for (int i = 0; i < i_names.length; i++) {
				String i_token     = i_names[i].trim();
				String i_token_alt = (i < i_alts.length) ? i_alts[i].trim() : "";
				if (pString.isValid(i_token) == false) continue;
				// This resolves to Vector.add on a key, not the document overload, so loading does
				// not call save.
				add(new pMediaLibrary.pGroupKey(getMediaLibrary(),i_token,i_token_alt));
			}
		}
		
		public void add(pMediaLibrary.pMediaDocumentGroup p_file) {
			super.add(p_file.getGroupKey());
			save();
		}
		
		/**
		 * Vector.remove drops only the first equal key. The properties are rewritten only when a
		 * key was actually removed.
		 */
		public Boolean remove(pMediaLibrary.pMediaDocumentGroup p_file) {
			Boolean i_result = super.remove(p_file.getGroupKey());
			if (i_result) {
				save();
			}
			return i_result;
		}
		
		/**
		 * A '|' goes into both strings before every entry after the first, so names and additional
		 * names stay index-aligned. An empty list writes two empty strings.
		 */
		private void save() {
			StringBuilder i_ncontent     = new StringBuilder();
			StringBuilder i_ncontent_alt = new StringBuilder();
			for (pMediaLibrary.pGroupKey i_key : this) {
				if (i_ncontent.length() > 0) {
					i_ncontent.append('|');
					i_ncontent_alt.append('|');
				}
				i_ncontent.append(i_key.getName());
				i_ncontent_alt.append(i_key.getAdditionalName());
			}
			setProperty("deleted.groups",    i_ncontent.toString());
			setProperty("deleted.groups.alt",i_ncontent_alt.toString());
		}
	}
	
	private pDeletedFiles m_deleted_files;
	
	private pDeletedFiles getDeletedFiles() {
		if (m_deleted_files == null) {
			m_deleted_files = new pDeletedFiles();
		}
		return m_deleted_files;
	}
	
	public boolean removeFileFromDeletedFiles(pMediaLibrary.pMediaDocumentGroup p_doc) {
		if (p_doc == null) return false;
		if (getDeletedFiles().remove(p_doc)) {
			return true;
		}
		return false;
	}
	
	public void addFileIntoDeletedFiles(pMediaLibrary.pMediaDocumentGroup p_doc) {
		if (p_doc == null) return;
		getDeletedFiles().add(p_doc);
	}
}
