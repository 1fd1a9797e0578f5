/*
 * Exposes, as a simple list, the document groups that a media document names in a '|'-separated
 * property. getData creates the list on its first call, subscribes to that property on the source,
 * and fills the list once by calling the listener directly. After that, each change to the
 * property clears the list and rebuilds it. Each trimmed token is looked up in the tag list
 * through a group key that has no additional name.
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

public class pHandler_MediaDocumentData {
	
	public pHandler_MediaDocumentData(pMediaLibrary.pMediaDocument p_source,
	                                       String p_main_uris_id,
	                                       String p_tag_listid) {
		m_data_source  = p_source;
		m_main_uris_id = p_main_uris_id;
		m_tag_listid   = p_tag_listid;
	}
	
	public pSimpleList getData() {
		if (m_data_tags == null) {
			m_data_tags = new pSwingUtil.pDefaultSimpleList<pMediaLibrary.pMediaDocumentGroup>();
			m_data_source.addPropertyChangeListener(m_main_uris_id,m_listener_tags);
			// The listener never reads its event, so a null event is enough for the first fill.
			m_listener_tags.propertyChange(null);
		}
		return m_data_tags;
	}
	
	private String                                                                                 m_main_uris_id;
	private String                                                                                 m_tag_listid;
	private pMediaLibrary.pMediaDocument                                                           m_data_source;
	private pSwingUtil.pDefaultSimpleList<pMediaLibrary.pMediaDocumentGroup>                       m_data_tags;
	private PropertyChangeListener m_listener_tags = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent p_event) {
			m_data_tags.clear();
			// The text is read through the default string provider registered for the property ID,
			// not from a field.
			String i_uris = pStringProviders.getDefaultInstance(m_main_uris_id,false).toString(m_data_source);
			if (pString.isValid(i_uris)) {
				m_data_tags.ensureCapacity(pStringTrimTokenizer.countTokens(i_uris,'|'));
				String i_token  = null;
				// i_data carries the tokenizer's position between nextToken calls and starts at 0.
				int[]  i_data   = new int[1];
				while ((i_token = pStringTrimTokenizer.nextToken(i_uris,'|',i_data)) != null) {
					// Each lookup result is added as returned and in token order, so a repeated
					// token gives a repeated entry.
					m_data_tags.addElement(m_data_source.getMediaLibrary().getMediaDocumentGroup(m_tag_listid,new pMediaLibrary.pGroupKey(m_data_source.getMediaLibrary(),i_token,null)));
				}
			}
		}
	};
}
