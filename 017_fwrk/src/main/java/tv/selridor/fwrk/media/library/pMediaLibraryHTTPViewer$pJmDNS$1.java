/*
 * Polls the Wi-Fi address and restarts the JmDNS service when it differs from the address the
 * service last saw. Each run compares, logs, restarts if needed and then schedules itself again on
 * the framework's default timer.
 */
package tv.selridor.fwrk.media.library;

import java.util.concurrent.TimeUnit;

import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

// Restarts JmDNS whenever the Wi-Fi address changes, checking again every 30 seconds.
class pMediaLibraryHTTPViewer$pJmDNS$1 implements Runnable {
    final pMediaLibraryHTTPViewer.pJmDNS m_jmdns;

    pMediaLibraryHTTPViewer$pJmDNS$1(pMediaLibraryHTTPViewer.pJmDNS p_jmdns) {
        m_jmdns = p_jmdns;
    }

    public void run() {
        String i_wifi_address = pMediaLibraryHTTPViewer.getWifiAddressAsString();
        // No restart when both addresses are null or both are equal, so only an address that
        // appeared, vanished or changed triggers one.
        if (!(this.m_jmdns.m_wifi_address == null && i_wifi_address == null) && !pString.equals(i_wifi_address, this.m_jmdns.m_wifi_address)) {
            if (pStaticTraceImpl.isInfoEnabled()) {
                // These "null" substitutions only shape the trace text; stop and start below do
                // not use them.
                String i_old_wifi_address = (this.m_jmdns.m_wifi_address == null ? "null" : this.m_jmdns.m_wifi_address);
                if (i_wifi_address == null) {
                    i_wifi_address = "null";
                }
                pStaticTraceImpl.info("MediaLibraryHTTPViewer", "Restarting JmDNS (bonjour/zeroconf)...: ", i_old_wifi_address, " > ", i_wifi_address);
            }
            // Stop comes before start so the running instance is shut down before one is started
            // for the current address.
            this.m_jmdns.stop();
            this.m_jmdns.start();
        }
        // The same Runnable reschedules itself on every run, changed or not, which keeps the
        // 30-second loop going; an exception thrown by stop or start skips this line and ends the
        // loop.
        pFramework.getDefaultInstance().getDefaultTimer().schedule(this, 30L, TimeUnit.SECONDS);
    }
}
