package tv.selridor.fwrk.media.library;

import java.util.ArrayList;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified {

	private class pHandler_SetMetadata {

		protected class pRunnable_RemoveValueFromMetadata extends pRunnable_MediaLibrary {

			@Override
			public void run() {
				try {
					// Data slots are fixed: 0 holds the documents, 1 the metadata type, 2 the
					// values to remove.
					final Object[] p_docs = (Object[]) getData(0);
					final pMediaUtil.METADATA_TYPE p_type = (pMediaUtil.METADATA_TYPE) getData(1);
					final Object[] p_values = (Object[]) getData(2);
					if (p_docs != null) {
						for (final Object i_doc : p_docs) {
							removeValueFromMetadataImpl(i_doc, p_type, p_values);
						}
					}
					// Saves and reports once, after every document has been processed.
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				} catch (final Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibrary", "Failed to remove value from metadata...", ex);
					}
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}

			/*
			 * Removes the given values from a '|'-separated metadata field of a document, or of every
			 * document in a group, and notifies listeners of the change.
			 */
			private void removeValueFromMetadataImpl(final Object p_doc, final pMediaUtil.METADATA_TYPE p_type,
					final Object[] p_values) {
				if (p_doc == null) {
					return;
				}
				if (p_doc instanceof pMediaLibrary.pMediaDocument) {
					final pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) p_doc;
					String p_value = null;
					switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[p_type.ordinal()]) {
					case 3:
					case 15:
					case 27:
					case 42:
					case 56:
					case 86: {
						final ArrayList<String> i_result = new ArrayList<String>();
						final String i_ovalue = i_doc.m_data_parent_list.getProperty(i_doc.getID(),
								p_type.getLibraryName());
						String i_genre = null;
						final int[] i_data = new int[1];
						while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
							// Drops the "(Unknown)" placeholder and repeated entries while keeping
							// first-seen order, so "Rock|Pop|Rock|(Unknown)" becomes [Rock, Pop].
							if (i_genre.equals("(Unknown)") || i_result.contains(i_genre)) {
								continue;
							}
							i_result.add(i_genre);
						}
						for (final Object i_value : p_values) {
							String i_svalue = null;
							if (i_value instanceof pMediaLibrary.pMediaDocumentGroup) {
								i_svalue = ((pMediaLibrary.pMediaDocumentGroup) i_value).getName();
							} else if (i_value != null) {
								i_svalue = i_value.toString();
							}
							if (!pString.isValid(i_svalue) || i_svalue.equals("(Unknown)")
									|| !i_result.contains(i_svalue)) {
								continue;
							}
							// Entries are already unique, so removing the first match clears the
							// value completely. Values not in the list are skipped, which leaves
							// it unchanged.
							i_result.remove(i_svalue);
						}
						// Rejoins what remains, so "Rock|Pop" minus "Pop" stores "Rock". When the
						// joined result is not valid, "(Unknown)" is stored instead.
						p_value = pString.selectValid(pString.format(i_result, "|"), "(Unknown)");
					}
						break;
					default:
						break;
					}
					// The value is written under both the library name and the type ID so lookups
					// by either key see it.
					i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getLibraryName(), p_value);
					i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getID(), p_value);
					i_doc.changeMetadata(p_type, p_value);
					i_doc.m_data_parent_list.m_medias.updated(i_doc);
					// Listeners get "" rather than null.
					i_doc.firePropertyChange(p_type.getID(), null, p_value == null ? "" : p_value);
				}
				// A group's value is computed once from the group's combined string, then written
				// to every member document, so all members end up with the same list.
				if (p_doc instanceof pMediaLibrary.pMediaDocumentGroup) {
					final pMediaLibrary.pMediaDocumentGroup i_group = (pMediaLibrary.pMediaDocumentGroup) p_doc;
					String p_value = null;
					switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[p_type.ordinal()]) {
					case 3:
					case 27:
					case 42:
					case 56:
					case 86: {
						final ArrayList<String> i_result = new ArrayList<String>();
						final String i_ovalue = pStringProviders.getDefaultInstance(p_type.getLibraryName(), false)
								.toString(i_group);
						String i_genre = null;
						final int[] i_data = new int[1];
						while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
							if (i_genre.equals("(Unknown)") || i_result.contains(i_genre)) {
								continue;
							}
							i_result.add(i_genre);
						}
						for (final Object i_value : p_values) {
							String i_svalue = null;
							if (i_value instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
								i_svalue = ((pMediaLibrary.pMediaDocumentGroupGroup) i_value).getName();
							} else if (i_value != null) {
								i_svalue = i_value.toString();
							}
							if (!pString.isValid(i_svalue) || i_svalue.equals("(Unknown)")
									|| !i_result.contains(i_svalue)) {
								continue;
							}
							i_result.remove(i_svalue);
						}
						p_value = pString.selectValid(pString.format(i_result, "|"), "(Unknown)");
					}
						break;
					default:
						break;
					}
					for (final Object i_object : i_group.values()) {
						if (i_object instanceof pMediaLibrary.pMediaDocument) {
							final pMediaLibrary.pMediaDocument i_doc = (pMediaLibrary.pMediaDocument) i_object;
							i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getLibraryName(), p_value);
							i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getID(), p_value);
							i_doc.changeMetadata(p_type, p_value);
							i_doc.m_data_parent_list.m_medias.updated(i_doc);
							i_doc.firePropertyChange(p_type.getID(), null, p_value == null ? "" : p_value);
						}
					}
					// The parent's list is updated for the group only after all its members.
					i_group.m_parent.m_medias.updated(i_group);
					i_group.firePropertyChange(p_type.getID(), null, p_value == null ? "" : p_value);
					return;
				}
			}
		}
	}
}
