/*
 * Stand-in for the Cling UPnP library's class org.fourthline.cling.support.contentdirectory
 * .ContentDirectoryException (Cling is served by no package registry), written from its callers
 * (pDirectoryService and the stand-in's control handler in UpnpServiceImpl): a failed
 * ContentDirectory action, answered to the client as a SOAP fault with its UPnP error code.
 */
package org.fourthline.cling.support.contentdirectory;

public class ContentDirectoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ContentDirectoryException(final ContentDirectoryErrorCode errorCode, final String message)
	{
		super(errorCode.getDescription() + ". " + message + ".");
		this.errorCode = errorCode.getCode();
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
