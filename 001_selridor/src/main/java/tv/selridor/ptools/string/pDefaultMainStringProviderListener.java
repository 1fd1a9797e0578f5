/*
 * Relays property changes raised by providers registered with a main string provider. Each event
 * is fired again on that main provider with the same property name, old value and new value, so
 * the main provider's own listeners hear of it.
 */
package tv.selridor.ptools.string;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Forwards property changes of registered providers to the main provider
 */
class pDefaultMainStringProviderListener implements PropertyChangeListener
{
	final pStringProviders.pDefaultMainStringProvider m_provider;

	public pDefaultMainStringProviderListener( pStringProviders.pDefaultMainStringProvider p_provider )
	{
		m_provider = p_provider;
	}

	@Override
	public void propertyChange ( PropertyChangeEvent evt )
	{
		m_provider.firePropertyChange(evt.getPropertyName( ), evt.getOldValue( ), evt.getNewValue( ));
	}

}
