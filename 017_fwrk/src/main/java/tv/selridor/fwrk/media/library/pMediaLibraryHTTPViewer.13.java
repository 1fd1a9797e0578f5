/*
 * Declares a framework object subclass whose only member is a nested handler subclass with an
 * empty constructor, adding no fields or logic.
 */
package tv.selridor.fwrk.media.library;

import tv.selridor.fwrk.pFrameworkObject;

/**
 * The nested handler is static, so it can be constructed without an instance of this outer class.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

	// ==============================================================================
	public static class pHTTPRequest_Handler_Play extends pHTTPRequest_Handler {

		// ------------------------------------------------------------------------------
		public pHTTPRequest_Handler_Play() {}
	}
}
