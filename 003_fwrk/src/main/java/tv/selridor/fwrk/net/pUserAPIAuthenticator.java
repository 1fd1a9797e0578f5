/*
 * Named, identified source that looks up an API authenticator by id.
 */
package tv.selridor.fwrk.net;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.util.pHasName;

public interface pUserAPIAuthenticator
	extends pHasName, pHasID
{
public pAPIAuthenticator getAPIAuthenticator(String p_id) ;
}
