/*
 * Exposes, as a simple list, the group groups that a document group names in a '|'-separated
 * property. The first getData call creates the list, subscribes to that property on the source,
 * and fills the list once by calling the listener directly. Each later change to the property
 * clears the list and rebuilds it. Each trimmed token is looked up by its plain string in the list
 * named m_tag_listid.
 */
package tv.selridor.fwrk.media.library.data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

public class pHandler_MediaDocumentGroupData {
	
	public pHandler_MediaDocumentGroupData(pMediaLibrary.pMediaDocumentGroup p_source,
	                                       String p_main_uris_id,
	                                       String p_tag_listid) {
		m_data_source  = p_source;
		m_main_uris_id = p_main_uris_id;
		m_tag_listid   = p_tag_listid;
	}
	
	public pSimpleList getData() {
		if (m_data_tags == null) {
			m_data_tags = new pSwingUtil.pDefaultSimpleList<pMediaLibrary.pMediaDocumentGroupGroup>();
			m_data_source.addPropertyChangeListener(m_main_uris_id,m_listener_tags);
			// A null event is enough for this first fill, because the listener ignores its
			// argument.
			m_listener_tags.propertyChange(null);
		}
		return m_data_tags;
	}
	
	private String                                                                                 m_main_uris_id;
	private String                                                                                 m_tag_listid;
	private pMediaLibrary.pMediaDocumentGroup                                                      m_data_source;
	private pSwingUtil.pDefaultSimpleList<pMediaLibrary.pMediaDocumentGroupGroup>                  m_data_tags;
	private PropertyChangeListener m_listener_tags = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent p_event) {
			m_data_tags.clear();
			// The property text comes from the default string provider for the ID. An invalid
			// result leaves the list empty.
			String i_uris = pStringProviders.getDefaultInstance(m_main_uris_id,false).toString(m_data_source);
			if (pString.isValid(i_uris)) {
				m_data_tags.ensureCapacity(pStringTrimTokenizer.countTokens(i_uris,'|'));
				String i_token  = null;
				// i_data keeps the tokenizer's position from one nextToken call to the next,
				// starting at 0.
				int[]  i_data   = new int[1];
				while ((i_token = pStringTrimTokenizer.nextToken(i_uris,'|',i_data)) != null) {
					// Unlike the document handler, the token is passed as a string rather than
					// wrapped in a group key.
					m_data_tags.addElement(m_data_source.getMediaLibrary().getMediaDocumentGroupGroup(m_tag_listid,i_token));
				}
			}
		}
	};
}
