/*
 * Periodic check that stops and restarts the owner when the Wi-Fi address changes.
 */
package tv.selridor.fwrk.media.library;

import java.util.concurrent.TimeUnit;

import tv.selridor.ptools.string.pString;

class pMediaLibraryHTTPViewer$pJmDNS$1 implements Runnable
{
final pMediaLibraryHTTPViewer.pJmDNS	owner;

	/*package*/ pMediaLibraryHTTPViewer$pJmDNS$1(pMediaLibraryHTTPViewer.pJmDNS p_owner) { owner = p_owner; }

	@Override	public void run()
	{
		// Check the address:
		String i_wifi = pMediaLibraryHTTPViewer.getWifiAddressAsString();

		// Restart only when the addresses differ and at least one is non-null, so two nulls count
		// as unchanged.
		if((owner.m_wifi_address != null || i_wifi != null) && !pString.equals(i_wifi, owner.m_wifi_address))
		{
			// Stop the JMDNS:
			owner.stop();

			// Start the new JMDNS:
			owner.start();
		}
		// Re-scheduling itself keeps the check repeating every 30 seconds.
		pMediaLibraryHTTPViewer.m_main_timer.schedule(this, 30, TimeUnit.SECONDS);
	}
}
