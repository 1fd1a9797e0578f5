/*
 * Lists the actors of a library object, taken from its '|'-separated "metadata.actors" property.
 * The first getActors call creates the list, subscribes to that property on the source, and fills
 * the list once. After that, every change to the property clears the list and rebuilds it. Each
 * trimmed token is resolved in the "movies.actors" group list.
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

public class pHandler_ObjectActors implements pHasMovies_Actors {
	
	public pHandler_ObjectActors(pMediaLibrary.pMediaLibrary_Object p_source) {
		m_data_source  = p_source;
	}
	
	public pSimpleList getActors() {
		if (m_data_actors == null) {
			m_data_actors = new pSwingUtil.pDefaultSimpleList<pMovies_Actor>();
			m_data_source.addPropertyChangeListener(m_main_uris_id,m_listener_actors);
			// The listener ignores its event, so calling it with null fills the list the first
			// time.
			m_listener_actors.propertyChange(null);
		}
		return m_data_actors;
	}
	
	private static final String m_main_uris_id = "metadata.actors";
	private pMediaLibrary.pMediaLibrary_Object                                                                 m_data_source;
	private pSwingUtil.pDefaultSimpleList<pMovies_Actor>                                      m_data_actors;
	private PropertyChangeListener m_listener_actors = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent p_event) {
			m_data_actors.clear();
			String i_uris = pStringProviders.getDefaultInstance(m_main_uris_id,false).toString(m_data_source);
			if (pString.isValid(i_uris)) {
				m_data_actors.ensureCapacity(pStringTrimTokenizer.countTokens(i_uris,'|'));
				String i_token  = null;
				int[]  i_data   = new int[1];
				while ((i_token = pStringTrimTokenizer.nextToken(i_uris,'|',i_data)) != null) {
					// Each lookup result is cast to pMovies_Actor. A result of any other type
					// throws ClassCastException, while a null passes the cast and is added as an
					// entry.
					m_data_actors.addElement((pMovies_Actor)m_data_source.getMediaLibrary().getMediaDocumentGroupGroup("movies.actors",i_token));
				}
			}
		}
	};
}
