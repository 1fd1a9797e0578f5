package tv.selridor.ptools.event.util;

import java.io.File;

import tv.selridor.ptools.event.pDefaultErrorEvent;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.util.pFileUtil;

/**
 * This class contains extension methods for the <code>pErrorEventHandler</code>
 * interface.
 */
public class pErrorEventHandlerUtil {
	
	/**
	 * Constructor is declared private so the class cannot be instantiated.
	 */
	private pErrorEventHandlerUtil() {
	}

	/**
	 * Add a file with its context and error information to the error handler.
	 * @param p_handler Error handler where the error is logged. Can be <code>null</code> in
	 * which case nothing is logged.
	 * @param p_file File to be logged.
	 * @param p_context Context of the error.
	 * @param p_error Error text explaining the error.
	 */
	public static void addFileError(pErrorEventHandler p_handler, File p_file, String p_context, String p_error) {
		// Verify if there is a handler object
		if (p_handler != null) {
			// The event is keyed by the file's UUID string, wraps the error text in a new
			// Exception, and carries the file as its only attached object. Nothing is logged when
			// p_handler is null.
			p_handler.addError(new pDefaultErrorEvent(
				pFileUtil.getFileUUID(p_file).toString(),
				new Exception(p_error),
				p_context,
				new Object[]{p_file}
			));
		}
	}

}
