/*
 * Declares a viewer class holding a package-private nested HTTP request handler, which nests two
 * private action subclasses that add no fields or logic of their own.
 */
package tv.selridor.fwrk.media.library;
import tv.selridor.fwrk.pFrameworkObject;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
	
	static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler
	{

		
		private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action
		{

		}
		
		
		private static class pHTTPRequest_Handler_Action_SetMetadata extends pHTTPRequest_Handler_Action
		{
			/**
			 * Only calls the base action's no-argument constructor, so construction behaves
			 * exactly as for the superclass.
			 */
			public pHTTPRequest_Handler_Action_SetMetadata()
			{
				super();
			}
		}
	}
	
}
